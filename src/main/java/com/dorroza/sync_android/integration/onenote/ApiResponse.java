package com.dorroza.sync_android.integration.onenote;

/**
 * The result of a OneNote page request: the HTTP status and message, and the new page's links
 * when it was created.
 */
public class ApiResponse {
    private int mResponseCode;
    private String mResponseMessage;
    private String mOneNoteClientUrl;
    private String mOneNoteWebUrl;

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    public void setResponseMessage(String responseMessage) {
        mResponseMessage = responseMessage;
    }

    public void setOneNoteClientUrl(String oneNoteClientUrl) {
        mOneNoteClientUrl = oneNoteClientUrl;
    }

    public void setOneNoteWebUrl(String oneNoteWebUrl) {
        mOneNoteWebUrl = oneNoteWebUrl;
    }
}
