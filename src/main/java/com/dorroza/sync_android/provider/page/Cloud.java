/*
 * Three integer states for a page's cloud column, numbered 0 to 2.
 */
package com.dorroza.sync_android.provider.page;

public class Cloud {

    public static final int DONT_TOUCH_THE_CLOUD = 0;
    public static final int TO_THE_CLOUD = 1;
    public static final int IN_THE_CLOUD = 2;

}
