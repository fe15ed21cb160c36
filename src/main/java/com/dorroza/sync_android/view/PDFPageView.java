/*
 * Shows the first page of a PDF file by rendering it off the UI thread into a Picture and drawing
 * it through one transform matrix that pinch, double-tap, scroll and fling gestures adjust.
 * setPDFFile starts the background task, and its result is drawn once it arrives. Until then, or
 * while a pinch is in progress, the fallback bitmap is drawn instead. onSizeChanged sets the
 * fit-to-view scale, which is both the starting matrix and the minimum zoom. After each zoom or
 * pan, centerImage moves the page back so it is centred or fills the view edge to edge.
 */
package com.dorroza.sync_android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.dorroza.sync_android.misc.Constants;
import com.dorroza.sync_android.misc.Logger;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

public class PDFPageView extends View {
    private static final String TAG = PDFPageView.class.getSimpleName();
    /**
     * Set by setPDFFile and cancelled by cancelPDFLoading, so setPDFFile must have been called
     * before cancelling.
     */
    PDFCanvasPictureTask pictureTask;
    private Bitmap mFallbackBitmap;
    /**
     * Written on the UI thread when the task finishes; stays null while loading or if loading or
     * rendering failed.
     */
    private Picture mPicture;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Scratch array reused by getMatrixValue so no allocation happens per call; its contents are
     * overwritten on every read.
     */
    protected final float[] matrixValues = new float[9];
    /**
     * Reused result objects: only left and top carry the x and y offsets, and a caller must read
     * them before the next call overwrites them.
     */
    protected RectF centerOffset = new RectF();
    protected RectF scrollOffset = new RectF();
    private float mMaxScale;
    private float mMinScale;
    private Paint mBackgroundPaint;
    /**
     * Becomes true once the user pans or zooms away from the minimum; while it is true,
     * onTouchEvent stops the parent from taking over touches.
     */
    private boolean mUserScaled;
    /**
     * The only mapping from page units to view pixels: onDraw applies it, and every gesture
     * post-concatenates onto it.
     */
    private Matrix mSuppMatrix;

    public PDFPageView(Context context) {
        this(context, null);
    }

    public PDFPageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PDFPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Fits the whole page by taking the smaller ratio: a view twice PDF_WIDTH wide and three times
     * PDF_HEIGHT tall gives scale 2, leaving vertical space for centerImage to split. Any earlier
     * zoom or pan is discarded.
     */
    private void calculateBaseMatrix() {
        float scale = Math.min(getWidth() / Constants.PDF_WIDTH, getHeight() / Constants.PDF_HEIGHT);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        mMinScale = scale;
        mMaxScale = 10;
        mSuppMatrix.set(matrix);
    }

    /**
     * Given in page units, because onDraw has already applied the matrix, so the fallback zooms
     * along with the page.
     */
    private Rect getFallbackDestRect() {
        return new Rect(0, 0, 395, 574);
    }

    private Rect getFallbackSrcRect() {
        return new Rect(0, 0, mFallbackBitmap.getWidth(), mFallbackBitmap.getHeight());
    }

    private float getMaxScale() {
        return mMaxScale;
    }

    private float getMinScale() {
        return mMinScale;
    }

    /**
     * Reading only MSCALE_X is enough, because the matrix only ever receives uniform postScale and
     * postTranslate calls.
     */
    private float getScale() {
        return getMatrixValue(mSuppMatrix, Matrix.MSCALE_X);
    }

    private void init(Context context) {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        ScaleListener scaleListener = new ScaleListener();
        mScaleGestureDetector = new ScaleGestureDetector(context, scaleListener);
        GestureListener gestureListener = new GestureListener();
        mGestureDetector = new GestureDetector(context, gestureListener);
        mUserScaled = false;
        mMaxScale = 0;
        mMinScale = 0;
        mSuppMatrix = new Matrix();
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(Color.WHITE);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Rasterises the picture at its recorded size; onDraw calls this on every frame on older
     * platforms, allocating a new bitmap each time.
     */
    private static Bitmap pictureDrawable2Bitmap(Picture picture) {
        PictureDrawable pictureDrawable = new PictureDrawable(picture);
        Bitmap bitmap = Bitmap.createBitmap(
                pictureDrawable.getIntrinsicWidth(),
                pictureDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawPicture(pictureDrawable.getPicture());
        return bitmap;
    }

    protected float getMatrixValue(Matrix matrix, int valueIndex) {
        matrix.getValues(matrixValues);
        return matrixValues[valueIndex];
    }

    /**
     * For each axis, a page smaller than the view is centred; otherwise a gap on the top or left
     * edge is closed first, then a gap on the bottom or right. Example: view height 1000, mapped
     * top 100, height 600 gives deltaY = (1000 - 600) / 2 - 100 = 100, moving the top to 200.
     */
    protected RectF calculateCenterOffset(Matrix matrix, boolean centerHorizontal, boolean centerVertical) {

        centerOffset.set(0, 0, 0, 0);

        RectF rect = new RectF(0, 0, Constants.PDF_WIDTH, Constants.PDF_HEIGHT);

        matrix.mapRect(rect);
        float height = rect.height();
        float width = rect.width();

        float deltaY = 0, deltaX = 0;
        if (centerVertical) {
            final int viewHeight = getHeight();
            if (height < viewHeight) {
                deltaY = (viewHeight - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = getHeight() - rect.bottom;
            }
        }

        if (centerHorizontal) {
            int viewWidth = getWidth();
            if (width < viewWidth) {
                deltaX = (viewWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }

        centerOffset.set(deltaX, deltaY, 0, 0);
        return centerOffset;
    }

    /**
     * Maps the current page bounds, trims the requested move so the edges stay on screen, then
     * recentres to fix any gap the trimmed whole-pixel offsets leave.
     */
    protected void scrollContent(double dx, double dy) {
        RectF rect = new RectF(0, 0, Constants.PDF_WIDTH, Constants.PDF_HEIGHT);
        mSuppMatrix.mapRect(rect);

        scrollOffset.set((float) dx, (float) dy, 0, 0);
        clampToBounds(rect, scrollOffset);

        translate(scrollOffset.left, scrollOffset.top);
        centerImage(true, true);
    }

    protected void translate(final float x, final float y) {
        if (x != 0 || y != 0) {
            Logger.i(TAG, "postTranslate: " + x + "x" + y);
            mSuppMatrix.postTranslate(x, y);
        }
    }

    /**
     * Turns an absolute target scale into the relative factor postScale needs. Example: current 2
     * and request 15 are capped to 10, giving a factor of 5. No lower bound is applied here, so
     * callers clamp against the minimum themselves.
     */
    protected void zoomAt(float scale, float centerX, float centerY) {
        float currentScale = getScale();
        float targetScale = scale;
        if (scale > getMaxScale())
            targetScale = getMaxScale();
        scale = targetScale / currentScale;
        scaleAbout(scale, centerX, centerY);
        centerImage(true, true);
    }

    /**
     * Offsets are truncated to whole pixels. Example: top -300, bottom 1700, view height 1000, dy
     * +400: -300 + 400 >= 0 and the bottom overflows, so dy becomes 300 and the top lands exactly
     * at 0. The rule using rect.bottom sees the already-adjusted offsets.top. The horizontal rules
     * have no overflow condition, so a move that would put the left edge at or right of 0 snaps it
     * to 0.
     */
    protected void clampToBounds(RectF rect, RectF offsets) {
        if (rect == null) {
            return;
        }
        if (rect.top >= 0 && rect.bottom <= getHeight())
            offsets.top = 0;
        if (rect.left >= 0 && rect.right <= getWidth())
            offsets.left = 0;
        if (rect.top + offsets.top >= 0 && rect.bottom > getHeight())
            offsets.top = (int) (0 - rect.top);
        if (rect.bottom + offsets.top <= getHeight() && rect.top < 0)
            offsets.top = (int) (getHeight() - rect.bottom);
        if (rect.left + offsets.left >= 0)
            offsets.left = (int) (0 - rect.left);
        if (rect.right + offsets.left <= getWidth())
            offsets.left = (int) (getWidth() - rect.right);
    }

    /**
     * Translates only when a correction is needed, so repeated calls on an aligned page leave the
     * matrix unchanged.
     */
    protected void centerImage(boolean centerHorizontal, boolean centerVertical) {
        RectF center = calculateCenterOffset(mSuppMatrix, centerHorizontal, centerVertical);
        if (center.left != 0 || center.top != 0) {
            Logger.i(TAG, "center");
            translate(center.left, center.top);
        }
    }

    protected void scaleAbout(float scale, float x, float y) {
        Logger.i(TAG, "postScale: " + scale + ", center: " + x + "x" + y);
        mSuppMatrix.postScale(scale, scale, x, y);
    }

    /**
     * With cancel(true), AsyncTask skips onPostExecute, so the current picture is kept.
     */
    public void cancelPDFLoading() {
        pictureTask.cancel(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // setMatrix replaces the canvas transform, so everything below is drawn in page units.
        canvas.setMatrix(mSuppMatrix);

        //Draw background
        canvas.drawRect(0, 0, Constants.PDF_WIDTH, Constants.PDF_HEIGHT, mBackgroundPaint);

        // While a pinch runs, only the fallback is drawn; with no fallback set, only the white
        // page background shows.
        if (mPicture != null && !mScaleGestureDetector.isInProgress()) {
            // On older platforms the picture is first turned into a bitmap and then drawn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mPicture.draw(canvas);
            } else {
                canvas.drawBitmap(pictureDrawable2Bitmap(mPicture), 0, 0, null);
            }
        } else if (mFallbackBitmap != null) {
            canvas.drawBitmap(mFallbackBitmap, getFallbackSrcRect(), getFallbackDestRect(), null);
        }
    }

    /**
     * Either axis above 800 pixels per second counts as a fling. The page then jumps by half the
     * distance between the two events, without animation.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float diffX = e2.getX() - e1.getX();
        float diffY = e2.getY() - e1.getY();

        if (Math.abs(velocityX) > 800 || Math.abs(velocityY) > 800) {
            mUserScaled = true;
            scrollBy(diffX / 2, diffY / 2);
            invalidate();
            return true;
        }
        return false;
    }

    /**
     * GestureDetector distances are previous minus current position, so they are negated to make
     * the content follow the finger.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (getScale() == 1f)
            return false;
        mUserScaled = true;
        scrollBy(-distanceX, -distanceY);
        invalidate();
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateBaseMatrix();
        centerImage(true, true);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        //Keep the parent from intercepting touches while zoomed
        if (mUserScaled)
            getParent().requestDisallowInterceptTouchEvent(true);
        mScaleGestureDetector.onTouchEvent(event);
        if (!mScaleGestureDetector.isInProgress())
            mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Takes floats, so it overloads View.scrollBy(int, int) instead of overriding it: it moves the
     * page matrix, not the view's scroll position.
     */
    public void scrollBy(float xDistance, float yDistance) {
        scrollContent(xDistance, yDistance);
    }

    public void setFallbackBitmap(Bitmap bitmap) {
        this.mFallbackBitmap = bitmap;
    }

    /**
     * Each call starts a new task; earlier tasks keep running, and whichever finishes later sets
     * the picture.
     */
    public void setPDFFile(File pdfFile) {
        pictureTask = new PDFCanvasPictureTask(pdfFile);
        pictureTask.execute(new Void[0]);
    }

    /**
     * onDown must return true, or GestureDetector stops tracking the gesture and never reports
     * scrolls, flings or double taps.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Toggles zoom: below the maximum it zooms straight to it about the tap point (fit
            // scale 2 to 10 is a factor of 5); at the maximum it returns to the fit scale.
            boolean zoomIn = getScale() < getMaxScale();
            float scale = (zoomIn ? getMaxScale() : getMinScale());
            mUserScaled = zoomIn;
            zoomAt(scale, e.getX(), e.getY());
            invalidate();
            return super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (isLongClickable()) {
                if (!mScaleGestureDetector.isInProgress()) {
                    setPressed(true);
                    performLongClick();
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean stopPropagation = false;
            if (e1 != null && e2 != null) {
                //Skip if multi finger gesture is detected
                if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                    return false;
                }

                if (mScaleGestureDetector.isInProgress())
                    return false;

                //No need to scroll if no zoom used
                if (getScale() == getMinScale())
                    return false;

                stopPropagation = PDFPageView.this.onScroll(e1, e2, distanceX, distanceY);
            }
            return stopPropagation;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            //Skip if multi finger gesture is detected
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                return false;
            }

            if (mScaleGestureDetector.isInProgress())
                return false;

            if (getScale() == getMinScale())
                return false;

            return PDFPageView.this.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * The first onScale call only sets scaleStarted and does not zoom. The flag is never cleared,
     * so later pinches act from their first event.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        protected boolean scaleStarted = false;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float spanDiff = detector.getCurrentSpan() - detector.getPreviousSpan();
            // The factor is relative to the previous event, so it multiplies the current scale: 3
            // × 1.1 = 3.3 before clamping between the minimum and 10.
            float scale = getScale() * detector.getScaleFactor();

            if (scaleStarted && spanDiff != 0) {
                scale = Math.max(scale, getMinScale());
                scale = Math.min(scale, mMaxScale);
                // Clearing mUserScaled only at exactly the minimum lets the parent intercept
                // touches again once the page is back at fit.
                mUserScaled = scale != mMinScale;
                zoomAt(scale, detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }

            if (!scaleStarted) {
                scaleStarted = true;
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            invalidate();
        }
    }

    /**
     * Runs loading and rendering on a background thread and hands the picture to the view in
     * onPostExecute on the UI thread.
     */
    private class PDFCanvasPictureTask extends AsyncTask {
        private File mFile;

        public PDFCanvasPictureTask(File pdfFile) {
            this.mFile = pdfFile;
        }

        /**
         * Returns null when the file cannot be loaded or the page fails to render, and closes the
         * document after rendering. The recording size comes from the first page's media box,
         * truncated to whole units.
         */
        protected Picture renderPdf(Void... params) {
            Picture result = new Picture();
            PDFRenderer renderer;
            PDDocument doc;
            try {
                doc = PDDocument.load(mFile);
            } catch (IOException e) {
                return null;
            }

            renderer = new PDFRenderer(doc);
            PDPage page = doc.getPage(0);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            PDRectangle mediaBox = page.getMediaBox();
            Canvas canvas = result.beginRecording((int) mediaBox.getWidth(), (int) mediaBox.getHeight());

            try {
                // Scale factors of 1 keep the recording in page points rather than pixels.
                renderer.renderPageToGraphics(0, paint, canvas, 1f, 1f);
            } catch (IOException e) {
                result = null;
            }

            try {
                doc.close();
            } catch (IOException e) {
            }

            return result;
        }

        /**
         * A null result is stored too, which leaves onDraw drawing the fallback.
         */
        protected void applyPicture(Picture result) {
            PDFPageView.this.mPicture = result;
            invalidate();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return renderPdf((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            applyPicture((Picture) o);
        }
    }
}
