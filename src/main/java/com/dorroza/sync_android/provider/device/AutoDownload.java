/*
 * Integer values for the device auto download column: NO is 0, YES is 1.
 */
package com.dorroza.sync_android.provider.device;

public class AutoDownload {

    public static final int NO = 0;
    public static final int YES = 1;
}
