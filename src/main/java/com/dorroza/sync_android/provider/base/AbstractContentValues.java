/*
 * Base for the column-value builders: subclasses fill the shared contentValues map and supply
 * uri(), and insert posts that map to that URI.
 */
package com.dorroza.sync_android.provider.base;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

public abstract class AbstractContentValues {

    protected final ContentValues contentValues = new ContentValues();

    protected abstract Uri uri();

    public Uri insert(ContentResolver resolver) {
        return resolver.insert(uri(), values());
    }

    public ContentValues values() {
        return contentValues;
    }
}
