/*
 * Constants for the OneNote upload: the render width used by SendPageCreateTask, the Live app
 * credentials, and the Live permission scopes requested when the service authenticates.
 */
package com.dorroza.sync_android.integration.onenote;

import java.util.Arrays;

public class OneNoteIntegration {
    public static final int IMAGE_WIDTH = 1647;
    public static final int IMAGE_HEIGHT = 2395;

    public static final String LIVE_CLIENT_ID = "YOUR_LIVE_CLIENT_ID";
    public static final String LIVE_CLIENT_SECRET = "YOUR_LIVE_CLIENT_SECRET";
    public static final Iterable<String> LIVE_SCOPES = Arrays.asList("office.onenote_create", "office.onenote_update_by_app", "wl.signin", "wl.offline_access");
}
