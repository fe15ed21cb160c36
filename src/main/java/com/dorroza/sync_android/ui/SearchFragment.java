/*
 * Lists pages whose display name contains the typed text, newest first, in a RecyclerView, with an
 * empty-state view when nothing matches. requestQueryUpdate debounces the text: each call replaces
 * any pending message, so only text left unchanged for 100 ms reaches HandlerCallback.
 * HandlerCallback then stores that text in mCurrentQuery and starts or restarts the cursor loader.
 * onCreateLoader builds a LIKE query from mCurrentQuery, and onLoadFinished swaps the cursor in
 * and toggles between the list and the empty view. A tapped result is resolved to its notebook and
 * opened in PagePagerActivity with both uris.
 */
package com.dorroza.sync_android.ui;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.adapter.SearchCursorAdapter;
import com.dorroza.sync_android.provider.notebook.NotebookColumns;
import com.dorroza.sync_android.provider.page.PageColumns;

public class SearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final int MESSAGE_QUERY_UPDATE = 1;
    private static final int QUERY_UPDATE_DELAY_MILLIS = 100;
    private static final int LOADER_ID = 200;

    private Handler mHandler;

    private RecyclerView mRecyclerView;
    private SearchCursorAdapter mAdapter;
    private View mEmptyView;

    private String mCurrentQuery;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_search, container, false);

        // The handler uses the looper of the thread creating the view, the main thread, so the
        // loader calls in HandlerCallback run there.
        mHandler = new Handler(new HandlerCallback());

        // The adapter starts without a cursor, and rows arrive only through onLoadFinished.
        mAdapter = new SearchCursorAdapter(getActivity(), null);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setAdapter(mAdapter);
        // Both views start hidden, so nothing shows until the first non-empty query finishes
        // loading.
        mRecyclerView.setVisibility(View.GONE);

        mEmptyView = view.findViewById(R.id.empty_view);
        mEmptyView.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A query still waiting out its delay must not reach the LoaderManager after this.
        mHandler.removeMessages(MESSAGE_QUERY_UPDATE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = PageColumns.CONTENT_URI;

        String[] projection = {
                "_id",
                "_display_name",
                "date_modified",
                "thumbnail",
                "notebook_id"
        };
        String selection = "_display_name LIKE ? AND _display_name NOT NULL";
        // The text is wrapped in % wildcards for a substring match, so typing "note" matches a
        // page named "My notes".
        String[] selectionArgs = {"%" + mCurrentQuery + "%"};
        String sortOrder = "date_modified DESC";

        return new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // updateViews runs after the swap so that the item count reflects the new cursor.
        mAdapter.changeCursor(data);
        updateViews();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its cursor on reset, while view visibility is left unchanged.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The page is queried again by its id to read notebook_id, which is then turned into the
        // notebook uri passed along with the page uri.
        Uri pageUri = ContentUris.withAppendedId(PageColumns.CONTENT_URI, id);
        Cursor cursor = getActivity().getContentResolver().query(pageUri, null, null, null, null);
        // The page may be gone before the list reloads; then the click does nothing.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        long notebookId = cursor.getLong(cursor.getColumnIndex("notebook_id"));
        cursor.close();

        Uri notebookUri = ContentUris.withAppendedId(NotebookColumns.CONTENT_URI, notebookId);

        Intent intent = new Intent(getActivity(), PagePagerActivity.class);
        intent.putExtra("EXTRA_PAGE_URI", pageUri);
        intent.putExtra("EXTRA_NOTEBOOK_URI", notebookUri);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long click unconsumed.
        return false;
    }

    public void requestQueryUpdate(String query) {
        // Clearing the pending message first makes typing "a", "ab", "abc" within 100 ms produce a
        // single load for "abc".
        mHandler.removeMessages(MESSAGE_QUERY_UPDATE);
        Message message = Message.obtain(mHandler, MESSAGE_QUERY_UPDATE, query);
        mHandler.sendMessageDelayed(message, QUERY_UPDATE_DELAY_MILLIS);
    }

    public void updateViews() {
        // Zero rows, including no cursor at all, swap the list for the empty view.
        if (mAdapter.getItemCount() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    private void hideAllViews() {
        mRecyclerView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
    }

    class HandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MESSAGE_QUERY_UPDATE) {
                String query = (String) msg.obj;
                // Empty text hides both views and stops the loader, so no later load shows the old
                // results. mCurrentQuery keeps its previous value.
                if (TextUtils.isEmpty(query)) {
                    hideAllViews();
                    getLoaderManager().destroyLoader(LOADER_ID);
                    return true;
                }
                mCurrentQuery = query;
                // initLoader on an existing loader would reuse it without calling onCreateLoader.
                // Later queries therefore restart it, so the new mCurrentQuery reaches the
                // selection.
                if (getLoaderManager().getLoader(LOADER_ID) == null) {
                    getLoaderManager().initLoader(LOADER_ID, null, SearchFragment.this);
                } else {
                    getLoaderManager().restartLoader(LOADER_ID, null, SearchFragment.this);
                }
                return true;
            }
            return true;
        }
    }
}
