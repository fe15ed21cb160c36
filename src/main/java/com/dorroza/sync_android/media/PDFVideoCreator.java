package com.dorroza.sync_android.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.dorroza.sync.android.SyncPath;
import com.dorroza.sync_android.misc.Constants;
import com.dorroza.sync_android.pdf.parser.PDDocumentPathParser;
import com.dorroza.sync_android.view.DrawingView;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.jcodec.api.android.AndroidSequenceEncoder;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Writes an MP4 of a page being written: its paths appear one after another in the order the page
 * holds them, and the video ends on the whole page.
 */
public class PDFVideoCreator {
    /**
     * Width of the video in pixels; the height follows the page. Both must be even for the encoder.
     */
    private static final int VIDEO_WIDTH = 320;

    private static final int FRAMES_PER_SECOND = 5;

    /**
     * The writing takes at most this many frames, so a page with many paths adds several paths
     * per frame.
     */
    private static final int MAX_WRITING_FRAMES = 20;

    private PDPage mPage;
    private String mOutputPath;

    public PDFVideoCreator(PDPage page, String outputPath) {
        mPage = page;
        mOutputPath = outputPath;
    }

    public void createVideo() throws IOException {
        PDDocumentPathParser parser = new PDDocumentPathParser(mPage);
        parser.parsePage();
        List<SyncPath> paths = parser.getPaths();

        PDRectangle mediaBox = mPage.getMediaBox();
        float scale = VIDEO_WIDTH / mediaBox.getWidth();
        int height = Math.round(mediaBox.getHeight() * scale) / 2 * 2;

        Bitmap bitmap = Bitmap.createBitmap(VIDEO_WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        // The parser returns points as the content stream gives them, in ink coordinates. This is
        // the page transform that PDDocumentCreator writes (axes swapped, scaled by PDF_SCALE),
        // followed by the flip from PDF space, whose y runs up, to bitmap rows.
        float inkScale = Constants.PDF_SCALE * scale;
        Matrix matrix = new Matrix();
        matrix.setValues(new float[]{0, inkScale, 0, -inkScale, 0, height, 0, 0, 1});
        canvas.concat(matrix);

        // Each path is drawn again from its points, as one line through them.
        Path line = new Path();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        AndroidSequenceEncoder encoder = AndroidSequenceEncoder.createSequenceEncoder(new File(mOutputPath), FRAMES_PER_SECOND);

        int pathsPerFrame = (paths.size() + MAX_WRITING_FRAMES - 1) / MAX_WRITING_FRAMES;
        for (int i = 0; i < paths.size(); i++) {
            SyncPath path = paths.get(i);
            List<SyncPath.Point> points = path.getPoints();
            line.reset();
            for (int j = 0; j < points.size(); j++) {
                if (j == 0) {
                    line.moveTo(points.get(j).x, points.get(j).y);
                } else {
                    line.lineTo(points.get(j).x, points.get(j).y);
                }
            }

            // Width 400 is the highlighter, as in PDDocumentCreator.
            paint.setColor(path.getStrokeWidth() == DrawingView.HIGHLIGHTER_STROKE_WIDTH ? Color.YELLOW : Color.BLACK);
            paint.setStrokeWidth(path.getStrokeWidth());
            canvas.drawPath(line, paint);

            if ((i + 1) % pathsPerFrame == 0 || i == paths.size() - 1) {
                encoder.encodeImage(bitmap);
            }
        }

        // The whole page stays on screen for the last second.
        for (int i = 0; i < FRAMES_PER_SECOND; i++) {
            encoder.encodeImage(bitmap);
        }

        encoder.finish();
    }
}
