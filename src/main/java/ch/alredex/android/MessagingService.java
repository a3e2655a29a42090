/*
 * Handles incoming push messages. For each message that carries a data payload, it sets or clears
 * the launcher icon badge from the unreadDocuCount field, then posts a high-priority notification.
 * The notification's title and body come from the payload, and tapping it opens LoginActivity.
 * When the messaging token changes, the new token is sent through DataManager on a background
 * thread, but only if AppAuth has an instance and it is authorized.
 */
package ch.alredex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import ch.alredex.android.appauth.AppAuth;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.login.LoginActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MessagingService extends FirebaseMessagingService {

    /**
     * The same id is used both to create the channel on newer Android versions and to build the
     * notification.
     */
    private static final String CHANNEL_ID_DOCUMENTS = "DIGITALPK_CHANNEL_DOCS";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // A message without a data payload is ignored completely: the badge stays unchanged and no
        // notification is posted.
        if (remoteMessage.getData().size() > 0) {
            if(remoteMessage.getData().containsKey("unreadDocuCount")){
                // For example, an unreadDocuCount of "3" sets the badge to 3, and a payload
                // without that key removes the badge.
                ShortcutBadger.applyCount(this, Integer.parseInt(remoteMessage.getData().get("unreadDocuCount")));
            }else{
                ShortcutBadger.removeCount(this);
            }

            createNotification(remoteMessage.getData());
        }
    }

    private void createNotification(Map<String, String> data) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT allows the pending intent to be used only once. CLEAR_TOP brings an
        // existing LoginActivity to the front and closes the activities above it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification;
        // Notification channels exist only from Android 8. Creating one with an existing id again
        // leaves that channel in place, so calling this on every message is harmless.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_name = getString(R.string.notification_channel_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_DOCUMENTS, channel_name, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        notification = new NotificationCompat.Builder(this, CHANNEL_ID_DOCUMENTS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setChannelId(CHANNEL_ID_DOCUMENTS)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .build();

        if(notificationManager != null && notification != null){
            // Every notification uses the fixed id 0, so a new notification replaces the one
            // already shown.
            notificationManager.notify(0, notification);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // When there is no AppAuth instance or it is not authorized, the new token is not sent
        // from here. AsyncTask.execute keeps the network call off the main thread.
        if(AppAuth.getInstance() != null) {
            if (AppAuth.getInstance().isAuthorized()) {
                AsyncTask.execute(() -> DataManager.getInstance().sendDeviceToken(token));
            }
        }
    }
}
