/*
 * Shows or removes an ongoing notification as the FTP service reports state changes. On the 1 to 0
 * transition it builds a notification that opens the app's launch activity with its parent stack,
 * and any other transition cancels it. Both paths use NOTIFICATION_ID, so a new notification
 * replaces the old one and cancel removes that same one. Broadcasts with other actions change
 * nothing.
 */
package com.dorroza.sync_android.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.dorroza.sync_android.R;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * The fixed id ties the shown notification to the one that removeNotification cancels.
     */
    private static final int NOTIFICATION_ID = 1313;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null) {
            return;
        }

        if (action.equals("com.dorroza.sync.android.SyncFtpService.action.STATE_CHANGED")) {
            int newState = intent.getIntExtra("EXTRA_STATE", -1);
            int oldState = intent.getIntExtra("EXTRA_PREVIOUS_STATE", -1);

            // Only a change from state 1 to state 0 shows the connection notification
            if (newState != 0 || oldState != 1) {
                removeNotification(context);
            } else {
                showConnectionNotification(context);
            }
        }
    }

    /**
     * Built as ongoing with the progress bar off, so it stays until removeNotification cancels it
     * by the same id.
     */
    private void showConnectionNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Prepare builder
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Set Icon
        builder.setSmallIcon(R.drawable.ic_stat_notify_default);

        // The app's own launcher intent becomes the activity the notification opens.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        try {
            // Adds the launch activity's declared parents so that Back from the notification goes
            // up through them. If the class cannot be loaded, the trace is printed and only the
            // launch intent is added.
            stackBuilder.addParentStack(Class.forName(launchIntent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        stackBuilder.addNextIntent(launchIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across shows and
        // refreshes its extras.
        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Finish building notification
        builder.setProgress(0, 0, false)
                .setContentTitle(context.getResources().getString(R.string.connection_notification_title))
                .setContentText(context.getResources().getString(R.string.connection_notification_text))
                .setShowWhen(false)
                .setColor(Color.rgb(255, 131, 0))
                .setContentIntent(pendingIntent)
                .setTicker(context.getResources().getString(R.string.connection_notification_ticker))
                .setOngoing(true);

        // Show the notification
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Cancelling when nothing is shown does nothing, so any transition other than a connect can
     * call this.
     */
    private void removeNotification(Context context){
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
