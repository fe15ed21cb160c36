/*
 * Constants for the Evernote upload code: the service environment, the pixel width pages are
 * rendered at, and the app's API credentials.
 */
package com.dorroza.sync_android.integration.evernote;

import com.evernote.client.android.EvernoteSession;

public class EvernoteIntegration {
    public static final EvernoteSession.EvernoteService SERVICE = EvernoteSession.EvernoteService.PRODUCTION;
    public static final int IMAGE_WIDTH = 1647;
    public static final int IMAGE_HEIGHT = 2395;
    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
}
