package com.dorroza.sync_android.ui;

import android.app.Fragment;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.misc.Logger;
import com.dorroza.sync_android.pdf.parser.PDDocumentPathParser;
import com.dorroza.sync_android.task.BaseTask;
import com.dorroza.sync_android.task.CreatePageTask;
import com.dorroza.sync_android.task.SavePageTask;
import com.dorroza.sync_android.task.UpdatePageTask;
import com.dorroza.sync_android.view.DrawingView;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Drawing screen for a new page. When the activity was started with EXTRA_EDIT_PAGE_URI, the
 * strokes of that page are shown and saving writes over it. The activity finishes once the page is
 * stored.
 */
public class CreateFragment extends Fragment implements BaseTask.OnTaskCompleteListener {

    private static final String TAG = CreateFragment.class.getSimpleName();

    private static final String EXTRA_EDIT_PAGE_URI = "EXTRA_EDIT_PAGE_URI";

    private DrawingView mDrawingView;

    /**
     * Null when a new page is drawn.
     */
    private Uri mEditPageUri;

    /**
     * Parses the stored PDF of the edited page and hands its strokes to the drawing view.
     */
    private void loadPagePaths() {
        String[] projection = {"_data"};
        Cursor cursor = getActivity().getContentResolver().query(mEditPageUri, projection, null, null, null);
        cursor.moveToFirst();
        String pagePath = cursor.getString(cursor.getColumnIndex("_data"));
        cursor.close();

        try {
            PDDocument pdDocument = PDDocument.load(new File(pagePath));
            PDDocumentPathParser pathParser = new PDDocumentPathParser(pdDocument.getPage(0));
            pathParser.parsePage();
            pdDocument.close();

            mDrawingView.addPaths(pathParser.getPaths());
        } catch (IOException e) {
            Logger.e(TAG, "Failed to load page: " + e.getMessage());
        }
    }

    private void showErrorMessage() {
        Toast.makeText(getActivity(), getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mEditPageUri = getActivity().getIntent().getParcelableExtra(EXTRA_EDIT_PAGE_URI);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_create, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create, container, false);
        mDrawingView = (DrawingView) v.findViewById(R.id.drawing_view);

        // The page's strokes are loaded only once. After a recreation the drawing view restores
        // its own paths.
        if (mEditPageUri != null && savedInstanceState == null) {
            loadPagePaths();
        }

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_pen:
                mDrawingView.setDrawingMode(DrawingView.PEN);
                return true;
            case R.id.menu_item_highlighter:
                mDrawingView.setDrawingMode(DrawingView.HIGHLIGHTER);
                return true;
            case R.id.menu_item_undo:
                mDrawingView.undo();
                return true;
            case R.id.menu_item_erase:
                mDrawingView.erase();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTaskCompleted(BaseTask task, Object result) {
        if (task instanceof CreatePageTask) {
            // A null result means the PDF could not be built. The drawing stays as it is.
            if (result == null) {
                showErrorMessage();
            } else if (mEditPageUri != null) {
                UpdatePageTask updatePageTask = new UpdatePageTask(getActivity().getApplicationContext(), ContentUris.parseId(mEditPageUri), (byte[]) result);
                updatePageTask.setOnTaskCompleteListener(this);
                updatePageTask.execute();
            } else {
                // A null name makes the task use default_page_name.
                SavePageTask savePageTask = new SavePageTask(getActivity().getApplicationContext(), null, new Date().getTime(), (byte[]) result);
                savePageTask.setOnTaskCompleteListener(this);
                savePageTask.execute();
            }
        } else {
            // SavePageTask and UpdatePageTask report a URI with id -1 when nothing was stored.
            if (ContentUris.parseId((Uri) result) == -1) {
                showErrorMessage();
            } else {
                // The page viewer rebuilds its pages on its next resume.
                if (mEditPageUri != null) {
                    PagePagerActivity.onEditMode = true;
                }
                getActivity().finish();
            }
        }
    }

    /**
     * Builds the PDF from the drawn strokes. The result comes back through onTaskCompleted.
     */
    public void save() {
        CreatePageTask createPageTask = new CreatePageTask();
        createPageTask.setPaths(mDrawingView.getPaths());
        createPageTask.setOnTaskCompleteListener(this);
        createPageTask.execute();
    }
}
