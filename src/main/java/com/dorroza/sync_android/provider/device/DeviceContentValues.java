/*
 * Fluent builder for one device row. Each put method writes a DeviceColumns key into the inherited
 * map and returns this, so calls chain before insert(resolver) posts the map to
 * DeviceColumns.CONTENT_URI.
 */
package com.dorroza.sync_android.provider.device;

import android.net.Uri;

import com.dorroza.sync_android.provider.base.AbstractContentValues;

public class DeviceContentValues extends AbstractContentValues {

    public DeviceContentValues putAddress(String address){
        contentValues.put(DeviceColumns.ADDRESS, address);
        return this;
    }

    public String getAddress() {
        return contentValues.getAsString(DeviceColumns.ADDRESS);
    }

    public DeviceContentValues putName(String name){
        contentValues.put(DeviceColumns.NAME, name);
        return this;
    }

    public String getName() {
        return contentValues.getAsString(DeviceColumns.NAME);
    }

    public DeviceContentValues putAutoDownload(int autoDownload){
        contentValues.put(DeviceColumns.AUTO_DOWNLOAD, autoDownload);
        return this;
    }

    /**
     * Unboxes the stored Integer, so calling this before putAutoDownload throws
     * NullPointerException; getRemoveDeletedPages behaves the same way.
     */
    public int getAutoDownload() {
        return contentValues.getAsInteger(DeviceColumns.AUTO_DOWNLOAD);
    }

    /**
     * Meant for RemoveDeletedPages.NO or YES, but any int is stored unchanged.
     */
    public DeviceContentValues putRemoveDeletedPages(int removeDeletedPages){
        contentValues.put(DeviceColumns.REMOVE_DELETED_PAGES, removeDeletedPages);
        return this;
    }

    public int getRemoveDeletedPages() {
        return contentValues.getAsInteger(DeviceColumns.REMOVE_DELETED_PAGES);
    }

    @Override
    public Uri uri() {
        return DeviceColumns.CONTENT_URI;
    }
}
