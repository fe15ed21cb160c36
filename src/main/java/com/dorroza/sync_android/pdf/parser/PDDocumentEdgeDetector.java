/*
 * Decides whether ink in a bitmap runs along one side of the page, testing TOP, LEFT, BOTTOM, then
 * RIGHT and keeping the first that passes. Each side is a band mEdgeBuffer pixels deep with the
 * same margin cut from both ends. A side passes only if every column or row along the band holds a
 * pixel with non-zero alpha. Construct, call detectEdge, then read getEdge, which stays NONE when
 * no side passes.
 */
package com.dorroza.sync_android.pdf.parser;

import android.graphics.Bitmap;
import android.graphics.Color;

public class PDDocumentEdgeDetector {

    private Bitmap mBitmap;

    private Edge mEdge;

    /**
     * 6% of the width, truncated; a 1000-pixel-wide bitmap gives a 60-pixel band and margin.
     */
    private int mEdgeBuffer;

    public PDDocumentEdgeDetector(Bitmap bitmap) {
        mBitmap = bitmap;
        mEdge = Edge.NONE;
        mEdgeBuffer = (int) (mBitmap.getWidth() * 0.06f);
    }

    private boolean pixelsContainsEdge(Edge edge) {
        int startX = 0;
        int startY = 0;
        int endX = 0;
        int endY = 0;

        switch(edge) {
            case TOP:
                startX = mEdgeBuffer;
                endX = mBitmap.getWidth() - mEdgeBuffer;
                endY = mEdgeBuffer;
                break;
            case LEFT:
                startY = mEdgeBuffer;
                endY = mBitmap.getHeight() - mEdgeBuffer;
                endX = mEdgeBuffer;
                break;
            case BOTTOM:
                startX = mEdgeBuffer;
                startY = mBitmap.getHeight() - mEdgeBuffer;
                endX = mBitmap.getWidth() - mEdgeBuffer;
                endY = mBitmap.getHeight();
                break;
            case RIGHT:
                startX = mBitmap.getWidth() - mEdgeBuffer;
                startY = mEdgeBuffer;
                endX = mBitmap.getWidth();
                endY = mBitmap.getHeight() - mEdgeBuffer;
                break;
        }

        int edgeLength = edge == Edge.TOP || edge == Edge.BOTTOM ? mBitmap.getWidth() : mBitmap.getHeight();
        // A side no longer than its two margins, such as the left of a page less than 12% as
        // high as wide, leaves nothing to check and is no edge.
        if (edgeLength <= 2*mEdgeBuffer) {
            return false;
        }
        // One flag per position between the margins. Example: width 1000, buffer 60 gives 880
        // flags for TOP, indexed i - 60.
        boolean[] hits = new boolean[edgeLength - 2*mEdgeBuffer];

        for(int i = startX; i < endX; i++) {
            for(int j = startY; j < endY; j++) {
                int pixel = mBitmap.getPixel(i, j);

                if(Color.alpha(pixel) > 0) {
                    if(edge == Edge.BOTTOM || edge == Edge.TOP) {
                        hits[i - startX] = true;
                    } else {
                        hits[j - startY] = true;
                    }
                }
            }
        }

        // One uncovered position anywhere along the band rules the side out.
        for(boolean hit : hits) {
            if(!hit) {
                return false;
            }
        }

        return true;
    }

    public void detectEdge() {
        if(mBitmap == null) return;

        // The order breaks ties: ink touching both top and left is reported as TOP.
        if (pixelsContainsEdge(Edge.TOP)) {
            mEdge = Edge.TOP;
        } else if (pixelsContainsEdge(Edge.LEFT)) {
            mEdge = Edge.LEFT;
        } else if (pixelsContainsEdge(Edge.BOTTOM)) {
            mEdge = Edge.BOTTOM;
        } else if (pixelsContainsEdge(Edge.RIGHT)) {
            mEdge = Edge.RIGHT;
        }
    }

    public Edge getEdge() {
        return mEdge;
    }
}
