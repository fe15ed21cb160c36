package com.dorroza.sync_android.pdf.parser;

import android.graphics.Path;
import android.graphics.PointF;

import com.dorroza.sync.android.SyncPath;
import com.tom_roush.pdfbox.contentstream.PDFGraphicsStreamEngine;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extracts the paths from a PDPage
 */
public class PDDocumentPathParser extends PDFGraphicsStreamEngine {

    /**
     * Collects each stroked path as a SyncPath with its line width. A curve is kept as a line to
     * its end point; rectangles, fills, clips, images and shading are ignored.
     */
    private static final String TAG = "PDDocumentPathParser";

    private List<SyncPath> mPaths = new ArrayList<>();

    private SyncPath mCurrentPath = new SyncPath();

    public PDDocumentPathParser(PDPage page) {
        super(page);
    }

    @Override
    public void appendRectangle(PointF p0, PointF p1, PointF p2, PointF p3) {}

    @Override
    public void clip(Path.FillType windingRule) {}

    @Override
    public void closePath() {
        mCurrentPath.close();
    }

    @Override
    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        mCurrentPath.lineTo(x3, y3);
    }

    @Override
    public void drawImage(PDImage pdImage) {}

    @Override
    public void endPath() {
        // Discards the current path so that a new one can be built.
        mCurrentPath.reset();
    }

    @Override
    public void fillAndStrokePath(Path.FillType windingRule) {}

    @Override
    public void fillPath(Path.FillType windingRule) {}

    @Override
    public PointF getCurrentPoint() {
        List<SyncPath.Point> points = mCurrentPath.getPoints();
        if (points.isEmpty()) {
            return null;
        }
        SyncPath.Point last = points.get(points.size() - 1);
        return new PointF(last.x, last.y);
    }

    public List<SyncPath> getPaths() {
        return mPaths;
    }

    @Override
    public void lineTo(float x, float y) {
        mCurrentPath.lineTo(x, y);
    }

    @Override
    public void moveTo(float x, float y) {
        mCurrentPath.moveTo(x, y);
    }

    /**
     * Each call appends to the list from earlier calls; nothing is cleared.
     */
    public void parsePage() throws IOException {
        processPage(getPage());
    }

    @Override
    public void shadingFill(COSName shadingName) {}

    @Override
    public void strokePath() {
        float width = transformWidth(getGraphicsState().getLineWidth());

        // Add completed path to path list
        mCurrentPath.setStrokeWidth(width);
        // A new SyncPath is built from mCurrentPath because that object is reset and reused for
        // the next path.
        mPaths.add(new SyncPath(mCurrentPath));

        mCurrentPath.reset();
    }

    // Keeps the original line width instead of transforming it by the current transformation matrix
    @Override
    protected float transformWidth(float width) {
        return width;
    }

    @Override
    public PointF transformedPoint(float x, float y) {
        return new PointF(x, y);
    }
}
