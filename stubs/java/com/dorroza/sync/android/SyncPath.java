// Stand-in for the writing device's SDK: a stroke as the device and the app draw it. It is an
// ordinary Path that also records the points it is built from and its stroke width.
package com.dorroza.sync.android;

import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A Path that keeps its points. Every moveTo and lineTo adds a Point to getPoints() and to
 * getDrawingPoints(); the second list is for the caller to trim while it draws the stroke piece by
 * piece. Two paths are equal when their stroke widths and points are.
 */
public class SyncPath extends Path implements Parcelable {

    public static final Parcelable.Creator<SyncPath> CREATOR = new Parcelable.Creator<SyncPath>() {
        @Override
        public SyncPath createFromParcel(Parcel in) {
            SyncPath path = new SyncPath();
            path.setStrokeWidth(in.readFloat());
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                float x = in.readFloat();
                float y = in.readFloat();
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            // The drawing points are always the last ones of the points, so only their count is
            // written.
            path.mDrawingPoints.subList(0, count - in.readInt()).clear();
            return path;
        }

        @Override
        public SyncPath[] newArray(int size) {
            return new SyncPath[size];
        }
    };

    private float mStrokeWidth;
    private List<Point> mPoints;
    private List<Point> mDrawingPoints;

    public SyncPath() {
        super();
        mPoints = new ArrayList<>();
        mDrawingPoints = new ArrayList<>();
    }

    /**
     * Copies the path, its stroke width and both point lists. The Point objects are shared.
     */
    public SyncPath(SyncPath src) {
        super(src);
        mStrokeWidth = src.mStrokeWidth;
        mPoints = new ArrayList<>(src.mPoints);
        mDrawingPoints = new ArrayList<>(src.mDrawingPoints);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SyncPath)) {
            return false;
        }
        SyncPath other = (SyncPath) o;
        if (mStrokeWidth != other.mStrokeWidth || mPoints.size() != other.mPoints.size()) {
            return false;
        }
        for (int i = 0; i < mPoints.size(); i++) {
            Point point = mPoints.get(i);
            Point otherPoint = other.mPoints.get(i);
            if (point.x != otherPoint.x || point.y != otherPoint.y) {
                return false;
            }
        }
        return true;
    }

    /**
     * The live list of points not yet drawn. Callers remove points from its start as they draw.
     */
    public List<Point> getDrawingPoints() {
        return mDrawingPoints;
    }

    public List<Point> getPoints() {
        return mPoints;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(mStrokeWidth) + mPoints.size();
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        addPoint(x, y);
    }

    /**
     * The pressure is not kept.
     */
    public void lineTo(float x, float y, int pressure) {
        lineTo(x, y);
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        addPoint(x, y);
    }

    /**
     * The pressure is not kept.
     */
    public void moveTo(float x, float y, int pressure) {
        moveTo(x, y);
    }

    @Override
    public void reset() {
        super.reset();
        mPoints.clear();
        mDrawingPoints.clear();
    }

    public void setStrokeWidth(float strokeWidth) {
        mStrokeWidth = strokeWidth;
    }

    /**
     * Writes the stroke width and the points; the path is rebuilt from them as one line through
     * the points.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(mStrokeWidth);
        dest.writeInt(mPoints.size());
        for (Point point : mPoints) {
            dest.writeFloat(point.x);
            dest.writeFloat(point.y);
        }
        dest.writeInt(mDrawingPoints.size());
    }

    private void addPoint(float x, float y) {
        Point point = new Point(x, y);
        mPoints.add(point);
        mDrawingPoints.add(point);
    }

    /**
     * A point of a stroke. dx and dy are free for the caller, for example to hold a curve's
     * tangent at the point.
     */
    public static class Point {
        public float x;
        public float y;
        public float dx;
        public float dy;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
