/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. For a data message, the "message"
 * code is mapped to an event action. When this app's process is in the foreground, that event goes
 * out as an ordered broadcast carrying title and body. Otherwise it becomes a system notification
 * whose tap opens ActivityAutologin with the same extras plus an activityCode. A notification
 * payload additionally broadcasts UPDATE_WAITING_TARGET. A new token is reported to the server
 * together with the device id and the stored email and password.
 */
package com.solteno.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solteno.FirebaseMessageType;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.activity.ActivityAutologin;
import com.solteno.permission.Permission;
import com.solteno.requests.UpdateFirebaseInstanceId;
import com.solteno.responses.UpdateFirebaseInstanceIdResponse;
import com.solteno.util.AndroidId;
import com.solteno.util.NotificationHelper;

import java.util.List;
import java.util.Objects;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public final static String NOTIFICATION_GROUP_MESSAGING = "NOTIFICATION_GROUP_MESSAGING";
    public final static String UPDATE_WAITING_TARGET = "UPDATE_WAITING_TARGET";
    private static final String TAG = "FirebaseMessagingSvc";
    /**
     * Both permission and ctx are set in attachBaseContext, which runs before any message or token
     * callback, so onNewToken can pass ctx.
     */
    Permission permission;
    private Context ctx;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        ctx = base;
        permission = new Permission(ctx);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Messages with no data keys skip this block entirely.
        if (remoteMessage.getData().size() > 0) {
            boolean isBackground = isBackground(this);
            Log.d(TAG, "Message data payload: " + remoteMessage.getData() + " isBackground: " + isBackground);

            // The "message" value must be an integer string: a missing key throws
            // NullPointerException from requireNonNull, and text such as "abc" throws
            // NumberFormatException; neither is caught here.
            int type = Integer.valueOf(Objects.requireNonNull(remoteMessage.getData().get("message")));
            String eventName;
            switch (type) {
                case FirebaseMessageType.NEW_WAITING_TARGET_CODE:
                    eventName = FirebaseMessageType.NEW_WAITING_TARGET;
                    break;
                case FirebaseMessageType.VEHICLE_ARRIVED_CODE:
                    eventName = FirebaseMessageType.VEHICLE_ARRIVED;
                    break;
                // Any code other than the two known ones is delivered as a MESSAGE_TO_CUSTOMER
                // event.
                default:
                    eventName = FirebaseMessageType.MESSAGE_TO_CUSTOMER;
                    break;
            }
            Intent intent = new Intent(eventName);
            intent.putExtra("title", remoteMessage.getData().get("title"));
            intent.putExtra("body", remoteMessage.getData().get("body"));

            // Ordered, with no receiver permission, so receivers registered for eventName get it
            // one at a time by priority.
            if (!isBackground)
                sendOrderedBroadcast(intent, null);
            else {
                NotificationHelper notificationHelper = new NotificationHelper();
                Intent notificationIntent = new Intent(this, ActivityAutologin.class);
                // getExtras is non-null here because title and body were just put on intent, even
                // when their values are null.
                notificationIntent.putExtras(Objects.requireNonNull(intent.getExtras()));
                // Selects WAITING_TARGET_ACTIVITY only for NEW_WAITING_TARGET_CODE and
                // MAIN_ACTIVITY for every other type.
                notificationIntent.putExtra("activityCode", type == FirebaseMessageType.NEW_WAITING_TARGET_CODE ? FirebaseMessageType.WAITING_TARGET_ACTIVITY : FirebaseMessageType.MAIN_ACTIVITY);
                notificationHelper.ShowNotification(this, notificationIntent);
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Only the bare action is broadcast; the notification's body is logged but not
            // forwarded, and this happens whether or not the app is in the foreground.
            Intent intent = new Intent(UPDATE_WAITING_TARGET);
            sendOrderedBroadcast(intent, null);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);
        sendRegistrationToServer(token, ctx);
    }

    /**
     * Static so it works with any Context. The request runs on the shared AsyncTask thread pool,
     * and the callback only logs the outcome, with no retry on failure.
     */
    public static void sendRegistrationToServer(String reg, Context ctx) {
        AndroidId androidId = new AndroidId(ctx);
        String deviceId = androidId.getAndroidId();

        SendMessageTask sendMessageTask = new SendMessageTask((requestType, results) -> {
            if (results instanceof UpdateFirebaseInstanceIdResponse) {
                UpdateFirebaseInstanceIdResponse response = (UpdateFirebaseInstanceIdResponse) results;
                if (response.Success)
                    Log.d(TAG, "FirebaseInstanceID updated with " + reg);
                else
                    Log.d(TAG, "Failed to update FirebaseInstanceID");
            } else
                Log.d(TAG, "Failed to update FirebaseInstanceID");
        }, ctx);
        Settings settings = Settings.getInstance(ctx);
        UpdateFirebaseInstanceId updateFirebaseInstanceId = new UpdateFirebaseInstanceId(deviceId, reg, settings.getEmail(), settings.getPassword());
        sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updateFirebaseInstanceId);
    }

    /**
     * Returns false only when some process at IMPORTANCE_FOREGROUND lists this app's package; an
     * empty process list, or a foreground process that belongs to another app, gives true.
     */
    public static boolean isBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo>
                runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        //If your app is the process in foreground, then it's not in running in background
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
