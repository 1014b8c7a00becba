/*
 * Builds and posts a local notification when a broadcast arrives. The id, title, text, icon
 * resource ids and the activity class to launch are all read from the intent extras. Tapping the
 * notification starts that activity through a PendingIntent keyed by the same id. Posting again
 * with an id that is already shown replaces that notification.
 */
package lib.smart.frame.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

public class LocalNotificationBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent received_intent)
	{
		// パラメータの取り出し
		int notification_provisional_id = received_intent.getIntExtra("notification_id", 0);
		String title = received_intent.getStringExtra("notification_title");
		String text = received_intent.getStringExtra("notification_text");
		int res_id_icon = received_intent.getIntExtra("notification_res_id_icon", 0);
		int res_id_large_icon = received_intent.getIntExtra("notification_res_id_large_icon", 0);
		// The launch class must be stored as a Serializable extra, which a Class object satisfies.
		Class<?> boot_class = (Class<?>) received_intent.getSerializableExtra("notification_boot_class");

		// 通知マネージャを取得
        NotificationManager notification_mgr =
        	(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// 起動アクティビティ(ゲーム本体)を生成するIntentを作成
		Intent boot_intent = new Intent(context, boot_class);

        // 通知をクリックしたときに起動するActivity
        PendingIntent content_intent = PendingIntent.getActivity(
        	context, notification_provisional_id, boot_intent, 0);

        if (content_intent != null)
        {
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
            	res_id_large_icon);

            Notification notification = new NotificationCompat.Builder(context)
	        	// 通知をクリックしたときにBootActivity を起動（必須）
                .setContentIntent(content_intent)
	        	// 通知の小さなアイコン
	            .setSmallIcon(res_id_icon)
	        	// 通知の大きなアイコン
	            .setLargeIcon(largeIcon)
	        	// 通知の時刻
	            .setWhen(System.currentTimeMillis())
	        	// 通知のタイトル
	            .setTicker(title)
	        	// 通知による表示のタイトル
	            .setContentTitle(title)
	        	// 通知による表示のテキスト
	            .setContentText(text)
	        	// 通知時のサウンドとライト
	            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
	        	// クリックで通知キャンセル
	        	.setAutoCancel(true)
	        	.build();

            // notification
            if (notification != null)
            {
            	// Auto-cancel means tapping both launches the activity and removes the
            	// notification; sound and lights use the device defaults.
            	notification_mgr.notify(notification_provisional_id, notification);
            }
		}
	}
}
