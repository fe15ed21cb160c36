// Stand-in for the writing device's SDK: one entry of a folder listing on the device.
package com.dorroza.sync.obex;

import java.util.Date;

/**
 * A file or folder in a folder listing. Folders have size 0. The data is null until the file has
 * been fetched.
 */
public class OBEXFtpFolderListingItem {
    private final String mName;
    private final long mSize;
    private final Date mTime;
    private byte[] mData;

    public OBEXFtpFolderListingItem(String name, long size, Date time) {
        mName = name;
        mSize = size;
        mTime = time;
    }

    public byte[] getData() {
        return mData;
    }

    public String getName() {
        return mName;
    }

    public long getSize() {
        return mSize;
    }

    public Date getTime() {
        return mTime;
    }

    public void setData(byte[] data) {
        mData = data;
    }
}
