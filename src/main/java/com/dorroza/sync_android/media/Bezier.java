package com.dorroza.sync_android.media;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.dorroza.sync.android.SyncPath;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;

import java.io.IOException;

/**
 * A cubic Bezier curve from a start point to an end point, shaped by two control points.
 */
public class Bezier {
    private SyncPath.Point mStartPoint;
    private SyncPath.Point mControl1;
    private SyncPath.Point mControl2;
    private SyncPath.Point mEndPoint;

    public Bezier(SyncPath.Point startPoint, SyncPath.Point control1, SyncPath.Point control2, SyncPath.Point endPoint) {
        mStartPoint = startPoint;
        mControl1 = control1;
        mControl2 = control2;
        mEndPoint = endPoint;
    }

    /**
     * Draws the curve with the canvas's current transform.
     */
    public void draw(Canvas canvas, Paint paint) {
        Path path = new Path();
        path.moveTo(mStartPoint.x, mStartPoint.y);
        path.cubicTo(mControl1.x, mControl1.y, mControl2.x, mControl2.y, mEndPoint.x, mEndPoint.y);
        canvas.drawPath(path, paint);
    }

    /**
     * Appends the curve to the stream as a moveTo and a curveTo; the caller strokes it.
     * PDDocumentPathParser reads the curve back as a line from its start to its end point.
     */
    public void drawToStream(PDPageContentStream cs) throws IOException {
        cs.moveTo(mStartPoint.x, mStartPoint.y);
        cs.curveTo(mControl1.x, mControl1.y, mControl2.x, mControl2.y, mEndPoint.x, mEndPoint.y);
    }
}
