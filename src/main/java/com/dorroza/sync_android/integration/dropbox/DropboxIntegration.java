/*
 * Holds the Dropbox app key and app secret as public constants.
 */
package com.dorroza.sync_android.integration.dropbox;

public class DropboxIntegration {
    public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
}
