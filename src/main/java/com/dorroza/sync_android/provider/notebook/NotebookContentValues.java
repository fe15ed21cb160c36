/*
 * Fluent builder for a notebook row. The put methods write NotebookColumns keys into the inherited
 * map and return this for chaining, and uri() points insert at NotebookColumns.CONTENT_URI.
 */
package com.dorroza.sync_android.provider.notebook;

import android.net.Uri;

import com.dorroza.sync_android.provider.base.AbstractContentValues;

public class NotebookContentValues extends AbstractContentValues {

    public NotebookContentValues putName(String name){
        contentValues.put(NotebookColumns.NAME, name);
        return this;
    }

    public String getName() {
        return contentValues.getAsString(NotebookColumns.NAME);
    }

    public NotebookContentValues putCreated(long created){
        contentValues.put(NotebookColumns.CREATED, created);
        return this;
    }

    /**
     * Unboxes a Long, so it throws NullPointerException unless putCreated ran first; getModified
     * and getDefault behave the same way.
     */
    public long getCreated() {
        return contentValues.getAsLong(NotebookColumns.CREATED);
    }

    public NotebookContentValues putModified(long modified){
        contentValues.put(NotebookColumns.MODIFIED, modified);
        return this;
    }

    public long getModified() {
        return contentValues.getAsLong(NotebookColumns.MODIFIED);
    }

    /**
     * The flag is stored as an int under default_notebook, and callers decide which values it
     * takes.
     */
    public NotebookContentValues putDefault(int isDefault){
        contentValues.put(NotebookColumns.DEFAULT, isDefault);
        return this;
    }

    public int getDefault() {
        return contentValues.getAsInteger(NotebookColumns.DEFAULT);
    }

    @Override
    public Uri uri() {
        return NotebookColumns.CONTENT_URI;
    }
}
