/*
 * Shows one page full screen. onCreate reads the page id, the file path and the thumbnail bytes
 * from the arguments, and onViewCreated hands the file to a PDFPageView together with the decoded
 * thumbnail as its fallback bitmap. onStop cancels any PDF loading that is still running.
 */
package com.dorroza.sync_android.ui;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.view.PDFPageView;

import java.io.File;

public class FullPageFragment extends Fragment
{
    /**
     * Argument keys. The path and the thumbnail must both be present, because onViewCreated uses
     * each of them directly.
     */
    private static final String ARG_PAGE_ID   = "_id";
    private static final String ARG_DATA      = "_data";
    private static final String ARG_THUMBNAIL = "thumbnail";

    private long   mPageId;
    private String mPagePath;
    private byte[] mThumbnail;

    /**
     * Set in onViewCreated, so onStop relies on the view having been created first.
     */
    PDFPageView pageView;

    public static FullPageFragment newInstance()
    {
        return new FullPageFragment();
    }

    public long getPageId()
    {
        return mPageId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            mPageId = getArguments().getInt(ARG_PAGE_ID);
            mPagePath = getArguments().getString(ARG_DATA);
            mThumbnail = getArguments().getByteArray(ARG_THUMBNAIL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_full_page, container, false);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        pageView.cancelPDFLoading();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        pageView = (PDFPageView) view.findViewById(R.id.pdf_zoom_view);
        pageView.setPDFFile(new File(mPagePath));
        // Decodes the whole byte array, from offset 0 to its full length.
        pageView.setFallbackBitmap(BitmapFactory.decodeByteArray(mThumbnail, 0, mThumbnail.length));
    }
}
