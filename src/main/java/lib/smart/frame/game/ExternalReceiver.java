/*
 * Receives Firebase data messages and turns each one with a non-empty message field into a
 * high-priority notification that reopens MainActivity with the message's url. A missing or empty
 * title falls back to the app name. showNotification sets icons, colour, default lights and
 * vibration, and the given sound, and adds an expanded text style when a sub text is present. It
 * then posts the notification under an ID taken from the current time.
 */
package lib.smart.frame.game;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import jp.selvonia.tologra.MainActivity;
import jp.selvonia.tologra.R;

public class ExternalReceiver extends FirebaseMessagingService {
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_URL = "url";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        Map<String, String> message = remoteMessage.getData();
        if (!TextUtils.isEmpty(message.get(EXTRA_MESSAGE))) {
            if (TextUtils.isEmpty(message.get(EXTRA_TITLE))) {
                // Writes into the map from getData, so sendNotification reads the default title
                // from the same map.
                message.put(EXTRA_TITLE, getResources().getString(R.string.app_name));
            }

            sendNotification(message);
        }
    }

    /**
     * プッシュ通知を行う
     *
     * @param context コンテキスト
     * @param title 通知のタイトル
     * @param text 通知の本文
     * @param subText 通知の補足情報
     * @param ringTone 通知音
     * @param pendingIntent 遷移先のインテント
     * @param isLargeIcon 大きいアイコンを使用するか否か
     */
    public static void showNotification(
            final Context context, final String title, final String text, final String subText,
            final Uri ringTone,
            final PendingIntent pendingIntent, final boolean isLargeIcon) {


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.drawable.icon);

        if (isLargeIcon) {
            // The large icon comes from the launcher mipmap, not from R.drawable.icon_large.
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        }

        builder.setContentTitle(title);

        builder.setContentText(text);

        builder.setTicker(text);

        builder.setAutoCancel(true);

        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

        builder.setContentIntent(pendingIntent);

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // カラーリングを行う
        builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        // 通知音を設定
        builder.setSound(ringTone);

        // サマリの指定があれば表記する
        if (subText != null && !subText.equals("")) {
            // The style attaches itself to the builder passed in, so build() includes it with no
            // further call.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
            bigTextStyle.setBigContentTitle(title);
            bigTextStyle.bigText(text);
            bigTextStyle.setSummaryText(subText);
        }

        // 通知ID取得
        int notifyId = getNotifyId();

        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        compat.notify(notifyId, builder.build());
    }

    private void sendNotification(Map<String, String> message) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(MainActivity.EXTRA_NOTIFY_URL, message.get(EXTRA_URL));

        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent, so tapping an older one delivers the newest url.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The empty sub text skips the expanded-style branch.
        showNotification(this, message.get(EXTRA_TITLE), message.get(EXTRA_MESSAGE), "", defaultSoundUri, pendingIntent, true);
    }

    /**
     * 通知IDを取得する
     * 現在時刻の日時分秒を利用する
     *
     * @return 通知ID
     */
    private static int getNotifyId() {

        final Calendar c = Calendar.getInstance();

        // At 14:03:09 on the 5th this gives 05140309, and the largest value, 31235959, fits in an
        // int. Messages in the same second share an ID and replace each other, and IDs repeat from
        // month to month.
        return Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.JAPAN).format(c.getTime()));
    }
}
