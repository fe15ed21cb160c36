/*
 * A custom View that records finger strokes as SyncPath objects on a fixed-size page and draws
 * that page rotated 90 degrees, scaled to fit and centered in the view. onTouchEvent converts
 * screen touches to page coordinates and builds the stroke in progress in mDrawPath. Pen and
 * highlighter strokes are painted onto two off-screen bitmaps as smoothed Bezier segments while
 * the finger moves. On finger up the stroke is copied into mPaths. Resizing, undo and erase
 * rebuild both bitmaps by replaying mPaths, and onDraw stacks the highlighter bitmap, the live
 * stroke and the ink bitmap.
 */
package com.dorroza.sync_android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorroza.sync.android.SyncPath;
import com.dorroza.sync_android.media.Bezier;

import java.util.ArrayList;
import java.util.List;

public class DrawingView extends View {
    /**
     * Keys for the Bundle built in onSaveInstanceState and read back in onRestoreInstanceState.
     */
    private final static String PATHS_KEY = "DRAWING_VIEW_PATHS_KEY";
    private final static String MODE_KEY = "DRAWING_VIEW_MODE_KEY";
    private final static String PARENT_STATE_KEY = "DRAWING_VIEW_PARENT_STATE_KEY";

    /**
     * Besides sizing strokes, the two widths act as tool tags: drawPathToCanvas and onTouchEvent
     * choose how to draw a path by comparing its stroke width exactly to these values.
     */
    public final static int PEN = 1;
    public final static int HIGHLIGHTER = 2;
    public final static int NONE = 0;
    public final static int PEN_STROKE_WIDTH = 80;
    public final static int HIGHLIGHTER_STROKE_WIDTH = 400;

    /**
     * mBitmap holds pen strokes and strokes of any other width; mHighlighterBitmap holds the white
     * page and highlighter strokes. Their canvases carry the same page-to-screen transform.
     */
    private Bitmap mBitmap;
    private Bitmap mHighlighterBitmap;
    private Canvas mCanvas;
    private Canvas mHighlighterCanvas;
    private Paint mCanvasPaint;
    private Paint mBackgroundPaint;
    private Paint mSyncPaint;
    /**
     * The stroke currently being drawn, in page units; its stroke width always reflects the
     * current mode after resetDrawPath.
     */
    private SyncPath mDrawPath;
    private Paint mPenPaint;
    private Paint mHighlighterPaint;
    private RectF mDrawingRectF;
    /**
     * Page units to screen pixels, chosen in updateDrawingRect.
     */
    private float mScale;
    private int mMode;
    /**
     * Committed strokes in drawing order; replayed whenever the bitmaps are rebuilt.
     */
    private List<SyncPath> mPaths;

    public DrawingView(Context context) {
        super(context);
        initialize();
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Given three input points p1, p2, and p3, this method calculates the control points needed to draw a smooth curve
     * from p1 to p3 passing through p2.
     *
     * @return An <code>ArrayList</code> containing two control points in the following order:
     *         <ol>
     *         <li>Control point before p2 to draw curve from p1 to p2</li>
     *         <li>Control point after p2 to draw curve from p2 to p3</li>
     *         </ol>
     */
    private ArrayList<SyncPath.Point> calculateCurveControlPoints(SyncPath.Point p1, SyncPath.Point p2, SyncPath.Point p3) {
        float dx1 = p1.x - p2.x;
        float dy1 = p1.y - p2.y;
        float dx2 = p2.x - p3.x;
        float dy2 = p2.y - p3.y;
        float m1x = (p1.x + p2.x) / 2.0f;
        float m1y = (p1.y + p2.y) / 2.0f;
        float m2x = (p2.x + p3.x) / 2.0f;
        float m2y = (p2.y + p3.y) / 2.0f;
        float l1 = (float) Math.sqrt(dx1 * dx1 + dy1 * dy1);
        float l2 = (float) Math.sqrt(dx2 * dx2 + dy2 * dy2);
        float dxm = (m1x - m2x);
        float dym = (m1y - m2y);
        // k is the fraction of the combined length l1 + l2 that lies after p2. It places point cm
        // on the line between the two midpoints, and both midpoints are then shifted so that cm
        // lands on p2.
        float k = l2 / (l1 + l2);
        // When all three points coincide, l1 + l2 is 0 and the division gives NaN, so k is forced
        // to 0.
        if (Float.isNaN(k)) {
            k = 0.0f;
        }
        float cmx = m2x + dxm * k;
        float cmy = m2y + dym * k;
        float tx = p2.x - cmx;
        float ty = p2.y - cmy;

        // Example: p1 (0,0), p2 (10,0), p3 (10,10) give m1 (5,0), m2 (10,5) and k 0.5, so cm is
        // (7.5,2.5) and the shift is (2.5,-2.5). That yields c1 (7.5,-2.5) and c2 (12.5,2.5).
        SyncPath.Point c1 = new SyncPath.Point(m1x + tx, m1y + ty);
        SyncPath.Point c2 = new SyncPath.Point(m2x + tx, m2y + ty);

        //Return an ArrayList contains the 2 control points needed to draw the curve
        ArrayList<SyncPath.Point> cPoints = new ArrayList<>();
        cPoints.add(c1);
        cPoints.add(c2);
        return cPoints;
    }

    /**
     * Paints one path onto the matching off-screen canvas and does nothing until the bitmaps
     * exist. For pen and highlighter paths with more than three drawing points, it draws only a
     * single smoothed segment per call.
     */
    private void drawPathToCanvas(SyncPath syncPath) {
        if (mCanvas == null) return;
        float strokeWidth = syncPath.getStrokeWidth();
        Canvas canvas;
        Paint paint;
        if (strokeWidth == PEN_STROKE_WIDTH) {
            List<SyncPath.Point> points = syncPath.getDrawingPoints();
            if (points.size() > 3) {
                // The segment runs from point 1 to point 2. It uses the outgoing control point of
                // the triple 0-1-2 and the incoming control point of the triple 1-2-3, so it joins
                // smoothly with its neighbours.
                ArrayList<SyncPath.Point> cPoints = calculateCurveControlPoints(points.get(0), points.get(1), points.get(2));
                SyncPath.Point c1 = cPoints.get(1);
                cPoints = calculateCurveControlPoints(points.get(1), points.get(2), points.get(3));
                SyncPath.Point c2 = cPoints.get(0);
                Bezier curve = new Bezier(points.get(1), c1, c2, points.get(2));
                curve.draw(mCanvas, mPenPaint);
                // Dropping the first drawing point slides the four-point window, so the next call
                // draws the following segment.
                points.remove(0);
                return;
            } else {
                // With three or fewer drawing points, the whole path is drawn with the tool's
                // paint.
                canvas = mCanvas;
                paint = mPenPaint;
            }
        } else if(strokeWidth == HIGHLIGHTER_STROKE_WIDTH) {
            List<SyncPath.Point> points = syncPath.getDrawingPoints();
            if (points.size() > 3) {
                ArrayList<SyncPath.Point> cPoints = calculateCurveControlPoints(points.get(0), points.get(1), points.get(2));
                SyncPath.Point c1 = cPoints.get(1);
                cPoints = calculateCurveControlPoints(points.get(1), points.get(2), points.get(3));
                SyncPath.Point c2 = cPoints.get(0);
                Bezier curve = new Bezier(points.get(1), c1, c2, points.get(2));
                curve.draw(mHighlighterCanvas, mHighlighterPaint);
                points.remove(0);
                return;
            } else {
                canvas = mHighlighterCanvas;
                paint = mHighlighterPaint;
            }
        } else {
            // Any other width shares mSyncPaint, whose width is reset for each such path before
            // drawing.
            mSyncPaint.setStrokeWidth(syncPath.getStrokeWidth());
            canvas = mCanvas;
            paint = mSyncPaint;
        }
        canvas.drawPath(syncPath, paint);
    }

    /**
     * An alternative renderer for pen paths. It builds one cubic Path through all points, with
     * each point's tangent set to a third of the chord between its neighbours, or to the single
     * adjacent chord at either end. It writes these tangents into the points' dx and dy fields.
     */
    private void drawPathToCanvasBkp(SyncPath syncPath) {
        if (mCanvas == null) return;
        float strokeWidth = syncPath.getStrokeWidth();
        Canvas canvas;
        Paint paint;
        if (strokeWidth == PEN_STROKE_WIDTH) {
            Path p = new Path();
            List<SyncPath.Point> points = syncPath.getPoints();
            if (points.size() > 1) {
                // Calculate control points
                for (int i = 0; i < points.size(); i++) {
                    if (i >= 0) {
                        SyncPath.Point point = points.get(i);
                        if (i == 0) {
                            SyncPath.Point next = points.get(i + 1);
                            point.dx = ((next.x - point.x) / 3);
                            point.dy = ((next.y - point.y) / 3);
                        } else if (i == points.size() - 1) {
                            SyncPath.Point prev = points.get(i - 1);
                            point.dx = ((point.x - prev.x) / 3);
                            point.dy = ((point.y - prev.y) / 3);
                        } else {
                            SyncPath.Point next = points.get(i + 1);
                            SyncPath.Point prev = points.get(i - 1);
                            point.dx = ((next.x - prev.x) / 3);
                            point.dy = ((next.y - prev.y) / 3);
                        }
                    }
                }
            }
            boolean first = true;
            for (int i = 0; i < points.size(); i++) {
                SyncPath.Point point = points.get(i);
                if (first) {
                    first = false;
                    p.moveTo(point.x, point.y);
                } else {
                    SyncPath.Point prev = points.get(i - 1);
                    // Each cubic leaves prev along prev's tangent and arrives at point against
                    // point's tangent, so the joins stay smooth.
                    p.cubicTo(prev.x + prev.dx, prev.y + prev.dy, point.x - point.dx, point.y - point.dy, point.x, point.y);
                }
            }
            mCanvas.drawPath(p, mPenPaint);
            return;
        } else if(strokeWidth == HIGHLIGHTER_STROKE_WIDTH) {
            canvas = mHighlighterCanvas;
            paint = mHighlighterPaint;
        } else {
            mSyncPaint.setStrokeWidth(syncPath.getStrokeWidth());
            canvas = mCanvas;
            paint = mSyncPaint;
        }
        canvas.drawPath(syncPath, paint);
    }

    private Paint getDrawPaint(int mode) {
        switch (mode) {
            case PEN:
                return mPenPaint;
            case HIGHLIGHTER:
                return mHighlighterPaint;
            default:
                return mPenPaint;
        }
    }

    private void initialize() {
        // A software layer makes the view render its content on the CPU rather than through
        // hardware acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mDrawingRectF = new RectF();
        mScale = 1.0f;
        mMode = PEN;
        mDrawPath = new SyncPath();
        mDrawPath.setStrokeWidth(PEN_STROKE_WIDTH);
        mPaths = new ArrayList<>();

        mSyncPaint = new Paint();
        mSyncPaint.setColor(Color.BLACK);
        mSyncPaint.setStrokeJoin(Paint.Join.ROUND);
        mSyncPaint.setStrokeCap(Paint.Cap.ROUND);
        mSyncPaint.setAntiAlias(true);
        mSyncPaint.setStyle(Paint.Style.STROKE);

        // Copying mSyncPaint gives the pen the same colour, round joins and caps, anti-aliasing
        // and stroke style; only the width differs. The highlighter copies the pen and changes
        // colour and width.
        mPenPaint = new Paint(mSyncPaint);
        mPenPaint.setStrokeWidth(PEN_STROKE_WIDTH);

        mHighlighterPaint = new Paint(mPenPaint);
        mHighlighterPaint.setColor(Color.YELLOW);
        mHighlighterPaint.setStrokeWidth(HIGHLIGHTER_STROKE_WIDTH);


        mCanvasPaint = new Paint(Paint.DITHER_FLAG);
        mBackgroundPaint = new Paint(Paint.DITHER_FLAG);
        mBackgroundPaint.setColor(Color.WHITE);
    }

    private void recreateBitmapCanvas() {
        // Both bitmaps cover the whole view, so the view must already have a non-zero size;
        // Bitmap.createBitmap rejects a zero width or height.
        mBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
        mHighlighterBitmap = Bitmap.createBitmap(mBitmap);
        mCanvas = new Canvas(mBitmap);
        mHighlighterCanvas = new Canvas(mHighlighterBitmap);
        // The white page rectangle is drawn before any transform is applied, so it is in screen
        // pixels.
        mHighlighterCanvas.drawRect(mDrawingRectF, mBackgroundPaint);
        // Together these steps map page point (x, y) to screen point (left + y*scale, top + (20280
        // - x)*scale), which is the inverse of the conversion in onTouchEvent.
        mCanvas.translate(mDrawingRectF.left, mDrawingRectF.top);
        mCanvas.scale(mScale, mScale);
        mCanvas.rotate(-90);
        mCanvas.translate(-20280.0f, 0);
        mHighlighterCanvas.translate(mDrawingRectF.left, mDrawingRectF.top);
        mHighlighterCanvas.scale(mScale, mScale);
        mHighlighterCanvas.rotate(-90);
        mHighlighterCanvas.translate(-20280.0f, 0);
        for (SyncPath path : mPaths) {
            drawPathToCanvas(path);
        }
    }

    private void resetDrawPath() {
        mDrawPath.reset();
        // In NONE mode the previous stroke width is kept.
        switch (getDrawingMode()) {
            case PEN:
                mDrawPath.setStrokeWidth(PEN_STROKE_WIDTH);
                break;
            case HIGHLIGHTER:
                mDrawPath.setStrokeWidth(HIGHLIGHTER_STROKE_WIDTH);
                break;
            default:
                break;
        }
    }

    private void saveDrawPath() {
        SyncPath path = new SyncPath(mDrawPath);
        switch (getDrawingMode()) {
            case PEN:
                path.setStrokeWidth(PEN_STROKE_WIDTH);
                break;
            case HIGHLIGHTER:
                path.setStrokeWidth(HIGHLIGHTER_STROKE_WIDTH);
                break;
            default:
                // A stroke finished while the mode is NONE is not stored.
                return;
        }
        mPaths.add(path);
    }

    private void updateDrawingRect(int w, int h) {
        // The drawing area is 13942 x 20280 device units, shown rotated by 90 degrees
        float wScale = w / 13942.0f;
        float hScale = h / 20280.0f;
        // The smaller scale keeps the whole rotated page visible. For a 1000 x 1000 view, wScale
        // is about 0.0717 and hScale about 0.0493, so 0.0493 is used.
        mScale = wScale > hScale ? hScale : wScale;
        float drawingWidth = 20280.0f * mScale;
        float drawingHeight = 13942.0f * mScale;
        // Because of the rotation, the page's 13942 side becomes the rectangle's width and its
        // 20280 side its height.
        mDrawingRectF = new RectF(0, 0, drawingHeight, drawingWidth);
        // Centering example: in that 1000 x 1000 view the page is about 687.5 pixels wide and 1000
        // tall, so the offset is (156.25, 0).
        mDrawingRectF.offset((w - drawingHeight) / 2, (h - drawingWidth) / 2);
    }

    public void addPaths(List<SyncPath> paths) {
        if (null != paths && paths.size() > 0) {
            // The new paths are drawn onto the existing bitmaps one at a time; the bitmaps are not
            // rebuilt.
            mPaths.addAll(paths);
            for (SyncPath path : paths) {
                drawPathToCanvas(path);
            }
            invalidate();
        }
    }

    public void erase() {
        // Clearing mPaths before the rebuild leaves only the white page.
        mPaths.clear();
        resetDrawPath();
        recreateBitmapCanvas();
        invalidate();
    }

    public int getDrawingMode() {
        return mMode;
    }

    public ArrayList<SyncPath> getPaths() {
        // Callers receive a new list, but the SyncPath objects in it are the stored ones.
        return new ArrayList<>(mPaths);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The highlighter layer, including the white page, goes underneath. Next comes the live
        // stroke, using the same transform as the bitmaps. Ink goes on top, so highlight never
        // covers pen strokes.
        canvas.drawBitmap(mHighlighterBitmap, 0, 0, mCanvasPaint);
        canvas.save();
        canvas.translate(mDrawingRectF.left, mDrawingRectF.top);
        canvas.scale(mScale, mScale);
        canvas.rotate(-90);
        canvas.translate(-20280.0f, 0);
        canvas.drawPath(mDrawPath, getDrawPaint(getDrawingMode()));
        canvas.restore();
        canvas.drawBitmap(mBitmap, 0, 0, mCanvasPaint);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        final ArrayList<SyncPath> paths = bundle.getParcelableArrayList(PATHS_KEY);
        // A missing or empty saved list leaves the current paths unchanged. A missing mode
        // restores as NONE, which turns off touch drawing.
        if (paths != null && paths.size() > 0) {
            mPaths = paths;
        }
        setDrawingMode(bundle.getInt(MODE_KEY, NONE));
        super.onRestoreInstanceState(bundle.getParcelable(PARENT_STATE_KEY));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(PARENT_STATE_KEY, super.onSaveInstanceState());
        bundle.putParcelableArrayList(PATHS_KEY, getPaths());
        bundle.putInt(MODE_KEY, mMode);
        return bundle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateDrawingRect(w, h);
        // Any new size rebuilds both bitmaps and replays every stored path at the new scale.
        recreateBitmapCanvas();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // In NONE mode touches go to other handlers.
        if(mMode == NONE) return false;

        float screenX = event.getX();
        float screenY = event.getY();

        // Returning false on a down outside the page means no later events of that gesture arrive
        // here. Moves outside the page are skipped, but an up there still ends the stroke.
        if (!mDrawingRectF.contains(screenX, screenY) && event.getAction() != MotionEvent.ACTION_UP) return false;

        screenX -= mDrawingRectF.left;
        screenY -= mDrawingRectF.top;
        // This undoes the page rotation. In the 1000 x 1000 example, a touch at the rectangle's
        // bottom-left corner gives page (0, 0), and a touch at its top-left corner gives page
        // (about 20280, 0).
        float tX = (mDrawingRectF.height() - screenY) / mScale;
        float tY = screenX / mScale;

        float strokeWidth = mDrawPath.getStrokeWidth();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // This stops parent views, such as scrolling containers, from taking over the
                // gesture while a stroke is drawn.
                getParent().requestDisallowInterceptTouchEvent(true);
                if(strokeWidth == PEN_STROKE_WIDTH || strokeWidth == HIGHLIGHTER_STROKE_WIDTH) {
                    // The three-argument moveTo and lineTo forms are used only for the two tool
                    // widths, whose paths are rendered from their drawing points.
                    mDrawPath.moveTo(tX, tY, 0);
                }
                else {
                    mDrawPath.moveTo(tX, tY);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                getParent().requestDisallowInterceptTouchEvent(true);
                if(strokeWidth == PEN_STROKE_WIDTH || strokeWidth == HIGHLIGHTER_STROKE_WIDTH) {
                    mDrawPath.lineTo(tX, tY, 0);
                    // Pen and highlighter strokes are painted one curve segment per move. The
                    // rest of the stroke, and strokes of other widths, are drawn on ACTION_UP.
                    drawPathToCanvas(mDrawPath);
                }
                else {
                    mDrawPath.lineTo(tX, tY);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Order matters here. The remaining points are painted first, then the stroke is
                // copied into mPaths, and only then is it cleared; resetting earlier would lose
                // the stroke.
                drawPathToCanvas(mDrawPath);
                saveDrawPath();
                resetDrawPath();
                break;
            default:
                // Other actions, such as cancel, are not consumed and do not redraw.
                return false;
        }
        invalidate();
        return true;
    }

    public void setDrawingMode(int mode) {
        mMode = mode;
        // Resetting discards any unfinished stroke and gives the next one the new mode's width.
        resetDrawPath();
    }

    public void undo() {
        if (mPaths.size() > 0) {
            // The bitmaps cannot remove a single stroke, so the remaining paths are replayed from
            // scratch.
            mPaths.remove(mPaths.size() - 1);
            recreateBitmapCanvas();
            invalidate();
        }
    }
}
