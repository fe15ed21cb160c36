/*
 * Renders a PDF file to a PNG image and posts it to the OneNote pages endpoint as a
 * multipart/form-data request with an XHTML presentation part and an image part. The steps must
 * run in this order: postMultipartRequest opens the connection and sets mOutputStream,
 * writePartData appends each part, finishMultipart writes the closing boundary and closes the
 * stream, and getResponse reads the status and body. A failure at any step yields null, which the
 * caller treats as a failed page.
 */
package com.dorroza.sync_android.integration.onenote;

import android.graphics.Bitmap;
import android.text.Html;

import com.dorroza.sync_android.media.PDFBitmapCreator;
import com.dorroza.sync_android.task.BaseTask;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPageCreateTask extends BaseTask {
    private static final String PAGES_ENDPOINT = "https://www.onenote.com/api/v1.0/pages";

    private final String DELIMITER = "--";
    /**
     * Built once per task instance from the current time in milliseconds. The same value must
     * appear in the Content-Type header and in every delimiter.
     */
    private final String BOUNDARY = "Asdfs" + Long.toString(System.currentTimeMillis()) + "aBc";

    /**
     * Shared between the request steps: set by postMultipartRequest, then used by every write and
     * by getResponse. They are null until then.
     */
    private OutputStream mOutputStream = null;
    private HttpsURLConnection mUrlConnection = null;

    private String mAccessToken = null;

    private String mName;
    private long mModified;
    private File mFile;

    public SendPageCreateTask(String name, File file, long modified, String accessToken) {
        mName = name;
        mFile = file;
        mModified = modified;
        mAccessToken = accessToken;
    }

    /**
     * Writes the bytes unchanged, whereas addPart first encodes its string with the platform
     * default charset.
     */
    private void addBinaryPart(String partName, String contentType, byte[] value) throws IOException {
        writePartData(partName, contentType, value);
    }

    // Adds form data as a part
    private void addPart(String partName, String contentType, String value) throws IOException {
        writePartData(partName, contentType, value.getBytes());
    }

    /**
     * Closes the PDF before compressing, since only the Bitmap is needed after that. PNG is
     * lossless, so the quality value 100 does not change the output.
     */
    private static byte[] createImageFromFile(File file) throws IOException {
        PDDocument document = PDDocument.load(file);
        PDFBitmapCreator creator = new PDFBitmapCreator(document, OneNoteIntegration.IMAGE_WIDTH);
        creator.createBitmap();
        Bitmap bitmap = creator.getBitmap();
        document.close();

        // Create the png as bytes
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    // Writes to the end of the content and closes the stream
    private void finishMultipart() throws IOException {
        // The closing delimiter has a trailing "--" after the boundary, as in
        // "--Asdfs<millis>aBc--\r\n", which marks the end of the body.
        mOutputStream.write((DELIMITER + BOUNDARY + DELIMITER + "\r\n").getBytes());
        mOutputStream.close();
    }

    /**
     * Treats mModified as milliseconds since the epoch and formats it to the minute with a numeric
     * zone offset, giving a time part such as T14:05+0100. The default locale can change the
     * digits used.
     */
    private String getDate() {
        Date date = new Date(mModified);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.getDefault());
        return sdf.format(date);
    }

    // This method will open a connection and write the headers
    private void postMultipartRequest(String urlPath) throws IOException {

        // Open the connection and write the Output Stream
        URL url = new URL(urlPath);

        // The cast holds because the endpoint URL uses https.
        mUrlConnection = (HttpsURLConnection) url.openConnection();

        mUrlConnection.setDoOutput(true);
        mUrlConnection.setRequestMethod("POST");
        mUrlConnection.setDoInput(true);
        mUrlConnection.setRequestProperty("Connection", "Keep-Alive");
        mUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        mUrlConnection.setRequestProperty("Authorization", "Bearer " + mAccessToken);

        // Headers must be set before connect. After it, getOutputStream gives the body stream that
        // every later part writes to.
        mUrlConnection.connect();

        mOutputStream = mUrlConnection.getOutputStream();
    }

    /**
     * Each part is written as "--BOUNDARY\r\n", the Content-Type and Content-Disposition lines, a
     * blank line, the value bytes, and a final "\r\n" before the next delimiter.
     */
    private void writePartData(String partName, String contentType, byte[] value) throws IOException {
        // Write the delimiter boundary
        mOutputStream.write((DELIMITER + BOUNDARY + "\r\n").getBytes());

        // Write the Content-Type
        mOutputStream.write(("Content-Type: " + contentType + "\r\n").getBytes());
        mOutputStream.write(("Content-Disposition: form-data; name=\"" + partName + "\"\r\n").getBytes());
        mOutputStream.write(("\r\n").getBytes());

        // Write the Data
        mOutputStream.write(value);
        mOutputStream.write(("\r\n").getBytes());
    }

    /**
     * A PDF that cannot be loaded or rendered gives null without opening any connection.
     */
    protected ApiResponse createPageFromFile(String... strings) {
        byte[] image;
        try {
            image = createImageFromFile(mFile);
        } catch (IOException e) {
            return null;
        }

        return createPageWithImage(image);
    }

    // using "multipart/form-data"
    public ApiResponse createPageWithImage(byte[] image) {
        // Any exception prints its stack trace, drops the connection if one was opened, and
        // returns null.
        try {

            // Adding the entire part of the presentation. Notice we are referencing the name of the image later in the img tag.
            postMultipartRequest(PAGES_ENDPOINT);

            // The title is HTML-escaped so that characters such as < or & in a page name do not
            // break the markup. The img src "name:image1" must match the part name passed to
            // addBinaryPart.
            String presentationPart = "<html>"
                    + "<head>"
                    + "<title>" + Html.escapeHtml(mName) + "</title>"
                    + "<meta name=\"created\" content=\"" + getDate() + "\" />"
                    + "</head>"
                    + "<body>"
                    + "<img src=\"name:image1\" />"
                    + "</body>"
                    + "</html>";

            // The presentation part is written before the image part it references.
            addPart("Presentation", "application/xhtml+xml", presentationPart);

            // Add the image
            addBinaryPart("image1", "image/png", image);

            // The important close part of the multipart request
            finishMultipart();

            return getResponse();

        } catch (Exception ex) {
            ex.printStackTrace();
            if (mUrlConnection != null) {
                mUrlConnection.disconnect();
            }
            return null;
        }
    }

    /**
     * Delegates to createPageFromFile. The params are cast to String[], so the caller passes a
     * String array.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return createPageFromFile((String[]) params);
    }

    // This function will parse the response from the request.
    public ApiResponse getResponse() throws IOException {
        // Reads the status first. Only a 201 Created body is read, line by line with the system
        // line separator added back. The connection is disconnected in every branch once reading
        // ends.
        BufferedReader reader = null;

        int responseCode = mUrlConnection.getResponseCode();
        String responseMessage = mUrlConnection.getResponseMessage();
        String body = null;
        InputStream inputStream = null;

        if (responseCode == HttpURLConnection.HTTP_CREATED) {

            try {
                // Get the response stream
                inputStream = mUrlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String newLine = System.getProperty("line.separator");
                String line;
                StringBuilder result = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    result.append(newLine);
                }

                // Get the response body
                body = result.toString();

            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                mUrlConnection.disconnect();
            }
        } else {
            mUrlConnection.disconnect();
        }

        // Create the api response object
        ApiResponse response = new ApiResponse();

        // A non-201 response carries only the code and message. For a 201, the URLs come from
        // links.oneNoteClientUrl.href and links.oneNoteWebUrl.href; if either is missing, the
        // stack trace is printed and the response is returned with neither URL set.
        try {
            response.setResponseCode(responseCode);
            response.setResponseMessage(responseMessage);
            if (responseCode == HttpURLConnection.HTTP_CREATED) {

                JSONObject jo = new JSONObject(body);
                String clientUrl = jo.getJSONObject("links").getJSONObject("oneNoteClientUrl").getString("href");
                String webUrl = jo.getJSONObject("links").getJSONObject("oneNoteWebUrl").getString("href");
                response.setOneNoteClientUrl(clientUrl);
                response.setOneNoteWebUrl(webUrl);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }
}
