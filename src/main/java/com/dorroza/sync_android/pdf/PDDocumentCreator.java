/*
 * Builds a one-page PDF from a list of SyncPaths, drawing highlighter strokes in yellow first and
 * every other stroke in black on top. Call setPaths before createDocument; setPaths also closes
 * and drops any earlier document, so getDocument returns null until createDocument runs again. A
 * path of more than three points becomes a chain of cubic Bezier segments whose control points
 * come from the midpoints of neighbouring segments; a shorter path becomes straight lines. With no
 * paths set, the page is created empty.
 */
package com.dorroza.sync_android.pdf;

import com.dorroza.sync.android.SyncPath;
import com.dorroza.sync_android.media.Bezier;
import com.dorroza.sync_android.misc.Constants;
import com.dorroza.sync_android.view.DrawingView;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PDDocumentCreator {

    private PDDocument mDocument;

    private List<SyncPath> mPaths;

    /**
     * A path counts as highlighter only when its width equals DrawingView.HIGHLIGHTER_STROKE_WIDTH
     * exactly.
     */
    private void addHighlighterPathsToStream(PDPageContentStream cs) throws IOException {
        if(mPaths == null || mPaths.size() == 0) return;

        // Sets the color of all drawings to be yellow
        cs.setStrokingColor(255, 255, 0);
        // In PDF numbering, cap style 2 is the projecting square cap and join style 1 the round
        // join.
        cs.setLineCapStyle(2);
        cs.setLineJoinStyle(1);

        for(SyncPath path : mPaths) {
            if(path.getStrokeWidth() != DrawingView.HIGHLIGHTER_STROKE_WIDTH) continue;
            drawPathToStream(path, cs);
        }
    }

    /**
     * Draws every path whose width differs from the highlighter width; running after the
     * highlighter pass puts black ink over yellow.
     */
    private void addPenAndSyncPathsToStream(PDPageContentStream cs) throws IOException {
        if(mPaths == null || mPaths.size() == 0) return;

        // Sets the color of all drawings to be black
        cs.setStrokingColor(0, 0, 0);
        // Round caps and round joins.
        cs.setLineCapStyle(1);
        cs.setLineJoinStyle(1);

        for(SyncPath path : mPaths) {
            if(path.getStrokeWidth() == DrawingView.HIGHLIGHTER_STROKE_WIDTH) continue;
            drawPathToStream(path, cs);
        }
    }

    /**
     * Returns two control points beside s2: the midpoints of s1-s2 and s2-s3, shifted together so
     * that the point dividing them in the ratio of the segment lengths sits on s2. Example:
     * s1=(0,0), s2=(2,0), s3=(2,2) give midpoints (1,0) and (2,1), k=0.5, cm=(1.5,0.5), so
     * c1=(1.5,-0.5) and c2=(2.5,0.5).
     */
    private ArrayList<SyncPath.Point> calculateCurveControlPoints(SyncPath.Point s1, SyncPath.Point s2, SyncPath.Point s3) {
        float dx1 = s1.x - s2.x;
        float dy1 = s1.y - s2.y;
        float dx2 = s2.x - s3.x;
        float dy2 = s2.y - s3.y;
        float m1x = (s1.x + s2.x) / 2.0f;
        float m1y = (s1.y + s2.y) / 2.0f;
        float m2x = (s2.x + s3.x) / 2.0f;
        float m2y = (s2.y + s3.y) / 2.0f;
        float l1 = (float) Math.sqrt(dx1 * dx1 + dy1 * dy1);
        float l2 = (float) Math.sqrt(dx2 * dx2 + dy2 * dy2);
        float dxm = (m1x - m2x);
        float dym = (m1y - m2y);
        float k = l2 / (l1 + l2);
        // When all three points coincide, k is 0/0 = NaN; 0 puts cm on m2 and both control points
        // on s2.
        if(Float.isNaN(k)) k = 0;
        float cmx = m2x + dxm * k;
        float cmy = m2y + dym * k;
        float tx1 = m1x - cmx + s2.x;
        float ty1 = m1y - cmy + s2.y;
        float tx2 = m2x - cmx + s2.x;
        float ty2 = m2y - cmy + s2.y;

        SyncPath.Point c1 = new SyncPath.Point(tx1, ty1);
        SyncPath.Point c2 = new SyncPath.Point(tx2, ty2);

        ArrayList<SyncPath.Point> curveControlPoints = new ArrayList<>();
        curveControlPoints.add(c1);
        curveControlPoints.add(c2);
        return curveControlPoints;
    }

    private void drawPathToStream(SyncPath path, PDPageContentStream cs) throws IOException {
        cs.setLineWidth(path.getStrokeWidth());

        List<SyncPath.Point> points = path.getPoints();

        // Each pass draws one Bezier from point i+1 to point i+2, using the outgoing control of
        // the triple centred on i+1 and the incoming control of the triple centred on i+2.
        // Example: five points draw the segments 1-2 and 2-3.
        if(points.size() > 3) {
            for(int i = 0; i < points.size() - 3; i++) {
                SyncPath.Point previous = points.get(i);
                SyncPath.Point middle = points.get(i + 1);
                SyncPath.Point current = points.get(i + 2);

                ArrayList<SyncPath.Point> firstCurvePoints = calculateCurveControlPoints(previous, middle, current);

                SyncPath.Point p1 = points.get(i + 1);
                SyncPath.Point p2 = points.get(i + 2);
                SyncPath.Point p3 = points.get(i + 3);

                ArrayList<SyncPath.Point> secondCurvePoints = calculateCurveControlPoints(p1, p2, p3);

                Bezier bezier = new Bezier(points.get(i + 1), firstCurvePoints.get(1), secondCurvePoints.get(0), points.get(i + 2));
                bezier.drawToStream(cs);
                // Stroking inside the loop paints each segment as its own subpath.
                cs.stroke();
            }
        } else {
            // Up to three points are joined by straight segments with coordinates truncated to
            // whole units; zero or one point draws nothing.
            for(int i = 0; i < path.getPoints().size() - 1; i++) {
                SyncPath.Point start = path.getPoints().get(i);
                SyncPath.Point end = path.getPoints().get(i + 1);

                cs.moveTo((int)start.x, (int)start.y);
                cs.lineTo((int)end.x, (int)end.y);
                cs.stroke();
            }
        }
    }

    public void createDocument() throws IOException {
        PDDocument document = new PDDocument();
        PDRectangle pageSize = new PDRectangle(Constants.PDF_WIDTH, Constants.PDF_HEIGHT);
        PDPage page = new PDPage(pageSize);
        document.addPage(page);

        // The first stream replaces any page content (append false) and is uncompressed; it only
        // sets the matrix, which the appended stream below inherits because no state is saved or
        // restored.
        PDPageContentStream cs = new PDPageContentStream(document, page, false, false);

        // Scales the page and swaps the axes so that dot ink coordinates can be used as points
        Matrix ctm = new Matrix(0.0f, Constants.PDF_SCALE, Constants.PDF_SCALE, 0.0f, 0.0f, 0.0f);
        cs.transform(ctm);
        cs.close();

        // Creates new content stream that adds on top of existing content stream
        cs = new PDPageContentStream(document, page, true, false);

        addHighlighterPathsToStream(cs);
        addPenAndSyncPathsToStream(cs);

        cs.close();

        // Set only after both streams close; if any step throws, mDocument keeps its earlier
        // value.
        mDocument = document;
    }

    public PDDocument getDocument() {
        return mDocument;
    }

    /**
     * Keeps the given list by reference and closes any built document, ignoring close errors, so
     * createDocument must run again.
     */
    public void setPaths(List<SyncPath> paths) {
        mPaths = paths;

        if(mDocument != null) {
            try {
                mDocument.close();
            } catch (IOException ignored) {}
            mDocument = null;
        }
    }
}
