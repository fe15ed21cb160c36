/*
 * Holds shared pixel sizes for thumbnails and shared images, the PDF page geometry, and the string
 * keys under which edge notebook ids and cloud sync state are stored.
 */
package com.dorroza.sync_android.misc;

/**
 * Constants used throughout the application.
 */
public class Constants {

    public static final int THUMBNAIL_WIDTH = 300;

    public static final int IMAGE_SHARE_WIDTH = 1500;

    public static final int IMAGE_SHARE_HEIGHT = 2182;

    /**
     * Multiplies ink coordinates into PDF points in the transform matrix that PDDocumentCreator
     * sets on each page.
     */
    public static final float PDF_SCALE = 0.0283464F;

    /**
     * PDF_WIDTH and PDF_HEIGHT give the page size in points, used as the PDRectangle in
     * PDDocumentCreator.createDocument.
     */
    public static final float PDF_WIDTH = 395.206F;

    public static final float PDF_HEIGHT = 574.866F;

    public static final String PREFS_TOP_EDGE_NOTEBOOK_ID = "top_edge_notebook_id";

    public static final String PREFS_RIGHT_EDGE_NOTEBOOK_ID = "right_edge_notebook_id";

    public static final String PREFS_BOTTOM_EDGE_NOTEBOOK_ID = "bottom_edge_notebook_id";

    public static final String PREFS_LEFT_EDGE_NOTEBOOK_ID = "left_edge_notebook_id";

    public static final String PREFS_CLOUD_INTEGRATION = "cloud_integration";

    public static final String PREFS_LAST_CLOUD_SYNC = "last_cloud_sync";

    public static final String PREFS_DROPBOX_ACCESS_TOKEN = "dropbox_access_token";

    public static final String PREFS_LAST_CLOUD_EXCEPTION_MESSAGE = "last_cloud_exception_message";
}
