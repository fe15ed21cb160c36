/*
 * Integer values for the remove deleted pages column: NO is 0, YES is 1.
 */
package com.dorroza.sync_android.provider.device;

public class RemoveDeletedPages {

    public static final int NO = 0;
    public static final int YES = 1;
}
