/*
 * Shows one high-priority notification built from an intent's "title" and "body" extras; tapping
 * it starts that intent as an activity. On Android O and later, each call first creates the
 * channel and channel group that the notification is posted to. Every call posts under id 0, so a
 * new notification replaces the one shown before.
 */
package com.solteno.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.solteno.service.MyFirebaseMessagingService;
import com.galdavex.netcab.R;

public class NotificationHelper {
    private final static String TAG = "NotificationHelper";
    /**
     * Overwritten with the context passed to each ShowNotification call.
     */
    Context ctx;

    public void ShowNotification(Context context, Intent intent) {
        Log.d(TAG, intent.getStringExtra("title") + ", " + intent.getStringExtra("message"));
        this.ctx = context;
        // Request code 0 with FLAG_ONE_SHOT: the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        String channelId = ctx.getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Sound, lights, vibration and priority set on the builder take effect below Android O;
        // from O on, the channel's settings govern instead.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(ctx, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(intent.getStringExtra("title"))
                        .setContentText(intent.getStringExtra("body"))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setLights(Color.CYAN, 1000, 3000)
                        .setVibrate(new long[]{500, 500})
                        .setGroup(MyFirebaseMessagingService.NOTIFICATION_GROUP_MESSAGING)
                        .setGroupSummary(true)
                        .setPriority(Notification.PRIORITY_MAX);

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    ctx.getResources().getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Raised from the constructor's DEFAULT to HIGH before the channel is created.
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLightColor(Color.CYAN);
            channel.setVibrationPattern(new long[]{500, 500});
            // PRIVATE hides the notification's content on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setGroup(MyFirebaseMessagingService.NOTIFICATION_GROUP_MESSAGING);
            if (notificationManager != null) {
                notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(MyFirebaseMessagingService.NOTIFICATION_GROUP_MESSAGING, ctx.getResources().getString(R.string.app_name)));
                notificationManager.createNotificationChannel(channel);
            }
        }
        // The fixed id 0 means each notification replaces the previous one rather than stacking.
        NotificationManagerCompat.from(ctx).notify(0, notificationBuilder.build());
    }
}
