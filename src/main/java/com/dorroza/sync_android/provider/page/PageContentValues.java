/*
 * Fluent builder for a page row. Setters write PageColumns keys into the inherited map, putName
 * normalizes the name, and setValuesToDelete blanks a row's content in one call. putModified and
 * putNotebookId return void, so they end a chain instead of continuing it.
 */
package com.dorroza.sync_android.provider.page;

import android.net.Uri;

import com.dorroza.sync_android.provider.base.AbstractContentValues;

public class PageContentValues extends AbstractContentValues {

    /**
     * Removes every occurrence of .PDF and .pdf, not only a suffix, and then trims: "Scan 2.pdf "
     * becomes "Scan 2 " and then "Scan 2". Mixed case such as .Pdf is kept, and a null name throws
     * NullPointerException at contains.
     */
    public PageContentValues putName(String name){
        if (name.contains(".PDF") || name.contains(".pdf")) {
            name = name.replace(".PDF","");
            name = name.replace(".pdf","");
        }
        // Trimming runs even when no extension matched, so leading and trailing spaces never reach
        // the map.
        name = name.trim();
        contentValues.put(PageColumns.NAME, name);
        return this;
    }

    public String getName() {
        return contentValues.getAsString(PageColumns.NAME);
    }

    public PageContentValues putCreated(long created){
        contentValues.put(PageColumns.CREATED, created);
        return this;
    }

    public long getCreated() {
        return contentValues.getAsLong(PageColumns.CREATED);
    }

    public void putModified(long modified){
        contentValues.put(PageColumns.MODIFIED, modified);
    }

    public long getModified() {
        return contentValues.getAsLong(PageColumns.MODIFIED);
    }

    /**
     * Puts explicit nulls rather than removing keys, so an update with these values clears the
     * data, thumbnail, name and notebook link, sets the size to zero and resets cloud to
     * DONT_TOUCH_THE_CLOUD.
     */
    public void setValuesToDelete(){
        contentValues.putNull(PageColumns.DATA);
        contentValues.putNull(PageColumns.THUMBNAIL);
        contentValues.putNull(PageColumns.NAME);
        contentValues.putNull(PageColumns.NOTEBOOK_ID);
        contentValues.put(PageColumns.SIZE, 0);
        contentValues.put(PageColumns.CLOUD, Cloud.DONT_TOUCH_THE_CLOUD);
    }

    public void putNotebookId(long notebookId){
        contentValues.put(PageColumns.NOTEBOOK_ID, notebookId);
    }

    /**
     * Unboxing throws NullPointerException if the notebook id is absent or was nulled by
     * setValuesToDelete.
     */
    public long getNotebookId() {
        return contentValues.getAsLong(PageColumns.NOTEBOOK_ID);
    }

    public PageContentValues putDeviceId(long deviceId){
        contentValues.put(PageColumns.DEVICE_ID, deviceId);
        return this;
    }

    public long getDeviceId() {
        return contentValues.getAsLong(PageColumns.DEVICE_ID);
    }

    public PageContentValues putData(String data){
        contentValues.put(PageColumns.DATA, data);
        return this;
    }

    public String getData() {
        return contentValues.getAsString(PageColumns.DATA);
    }

    public PageContentValues putThumbnail(byte[] thumbnail){
        contentValues.put(PageColumns.THUMBNAIL, thumbnail);
        return this;
    }

    /**
     * Returns null when no thumbnail was put or when it was nulled.
     */
    public byte[] getThumbnail() {
        return contentValues.getAsByteArray(PageColumns.THUMBNAIL);
    }

    public PageContentValues putCloud(int cloud){
        contentValues.put(PageColumns.CLOUD, cloud);
        return this;
    }

    public int getCloud() {
        return contentValues.getAsInteger(PageColumns.CLOUD);
    }

    public PageContentValues putSize(int size){
        contentValues.put(PageColumns.SIZE, size);
        return this;
    }

    public int getSize() {
        return contentValues.getAsInteger(PageColumns.SIZE);
    }

    /**
     * A null key is rejected with IllegalArgumentException before anything is stored.
     */
    public PageContentValues putSynchronizationKey(String synchronizationKey){
        if (synchronizationKey == null) {
            throw new IllegalArgumentException("synchronization key must not be null");
        }
        contentValues.put(PageColumns.SYNCHRONIZATION_KEY, synchronizationKey);
        return this;
    }

    public String getSynchronizationKey() {
        return contentValues.getAsString(PageColumns.SYNCHRONIZATION_KEY);
    }

    @Override
    public Uri uri() {
        return PageColumns.CONTENT_URI;
    }
}
