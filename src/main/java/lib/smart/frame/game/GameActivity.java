/*
 * Abstract base activity for the game. onCreate records the WebView user agent, the external
 * storage path and the app data directory in static fields, then passes the assets and this
 * activity to GameJNILib.runApp. Later calls create custom views on the UI thread and report each
 * one back through GameJNILib.javaOBJNewCallBack. They also position views in the inherited
 * m_Layout, converting top-left coordinates to bottom margins, and launch browser, mail and share
 * intents with content URIs. The class also owns an optional PurchaseProc that sees activity
 * results first, shows a blocking alert dialog, and schedules local notifications through
 * AlarmManager using the action, icons and activity class supplied by subclasses.
 */
package lib.smart.frame.game;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import dalnorix.spActivity;

public abstract class GameActivity extends spActivity {
    private static final String LOG_TAG = "MainActivity";

    /**
     * Set to this in onCreate and used as the Context inside the runnables posted to the UI
     * thread.
     */
    private GameActivity m_Activity;
    /**
     * Static so the getters below work without an instance. These fields hold empty strings until
     * onCreate runs and are overwritten by each later onCreate.
     */
    private static String m_UserAgent = "";
    private static String m_ExternalStoragePath = "";
    private static String m_AppLocalDirPath = "";
    private static String m_AppTitleName = "";
    /**
     * Created lazily by createPurchase and cleared by deletePurchase; while it is non-null, it
     * sees every onActivityResult first.
     */
    protected PurchaseProc m_Purchase = null;

    /**
     * The four abstract methods supply what setLocalNotification puts into its intent: the action
     * (also used by cancelLocalNotification), the icon resource IDs, and the activity class sent
     * as notification_boot_class.
     */
    public abstract Class<?> getMainActivityClass();
    public abstract String getNotificationIntentAction();
    public abstract int getNotificationIconResID();
    public abstract int getNotificationLargeIconResID();

    public String getDeviceToken() {
        return RegistrationIntentService.getToken();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        m_Activity = this;

        // This WebView is created only to read the default user agent string and is never added to
        // a layout.
        WebView web_view = new WebView(this);
        WebSettings web_settings = web_view.getSettings();
        m_UserAgent = web_settings.getUserAgentString();

        //SDカードストレージのパスの取得
        m_ExternalStoragePath = getSDStoragePath();
        m_AppLocalDirPath = getApplication().getApplicationInfo().dataDir;
        // A new random UUID is generated on each onCreate and is only logged.
        GameSystem.DEBUG_PRINTF(LOG_TAG,"UUID = " + UUID.randomUUID().toString());
        GameSystem.DEBUG_PRINTF(LOG_TAG,"SDCardPath = " + m_ExternalStoragePath);
        GameSystem.DEBUG_PRINTF(LOG_TAG,"AppLocalPath = " + m_AppLocalDirPath);

        //　ﾎﾞﾘｭｰﾑｺﾝﾄﾛｰﾙﾓｰﾄﾞの設定 (Volumeﾎﾞﾀﾝだけでだせるようにするための設定)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Runs last, so the static paths and user agent are already filled when GameJNILib.runApp
        // starts.
        GameJNILib.runApp(getAssets(),this);
    }

    protected void setDebug(boolean debug_flg) {
        GameSystem.setDebug(debug_flg);
    }

    public Activity getActivity() {
        return m_Activity;
    }

    public void setAppTitleName(String app_title_name) {
        m_AppTitleName = app_title_name;
    }

    public void setSleepSuppression(final boolean flg) {
        // Window flags are changed on the UI thread, so this method can be called from any thread;
        // called from the UI thread, the runnable runs at once.
        runOnUiThread(new Runnable() {
            public void run() {
                if(flg) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    protected void onDestroy() {
        // onDestroy runs on the UI thread, so the keep-screen-on flag is cleared immediately
        // rather than posted.
        setSleepSuppression(false);

        GameSystem.DEBUG_PRINTF("GameActivity","onDestroy");
        super.onDestroy();
        GameSystem.DEBUG_PRINTF("GameActivity","onDestroy2");
        // Ends the whole process after the activity is torn down, so static fields and all other
        // process state start fresh on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // ビューのレイアウトへの追加
    public void addViewLayout(View view) {
        // A new view starts at zero width and height, pinned to the bottom-left of m_Layout; the
        // updateViewLayoutParam methods give it its real position and size.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(0,0);
        param.leftMargin = 0;
        param.bottomMargin = 0;
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);

        m_Layout.addView(view,param);
    }

    // ビューのレイアウトへの削除
    public void removeViewLayout(View view) {
        // A WebView is removed from the layout first, then stops loading, drops its clients and
        // child views, and is destroyed; it must not be reused after this call.
        m_Layout.removeView(view);
        if(view instanceof WebView) {
            WebView web_view = (WebView)view;
            web_view.stopLoading();
            web_view.setWebChromeClient(null);
            web_view.setWebViewClient(null);
            web_view.removeAllViews();
            web_view.destroy();
        }
    }

    // レイアウトパラメータの更新
    public void updateViewLayoutParam(View view,int x,int y,int w,int h) {
        // Positions use a top-left origin while the view is anchored to the parent's bottom, so
        // bottomMargin = parent height - (y + h). In a 1000-pixel parent, y 100 and h 200 give a
        // bottom margin of 700. A parent that is not a View leaves parent_height at 0, and params
        // that are not MarginLayoutParams leave the view unchanged.
        ViewGroup.LayoutParams params = view.getLayoutParams();

        if(params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margin_params = (ViewGroup.MarginLayoutParams)params;

            int parent_height = 0;
            ViewParent parent = view.getParent();
            if(parent instanceof View) {
                View parent_view = (View)parent;
                parent_height = parent_view.getHeight();
            }
            margin_params.leftMargin = x;
            margin_params.bottomMargin = parent_height - (y + h);
            margin_params.height = h;
            margin_params.width = w;

            view.setLayoutParams(margin_params);
            view.invalidate();
            view.requestLayout();
        }
    }

    /**
     * Moves the view without resizing, using its current height; height 200 with y 100 in a
     * 1000-pixel parent again gives bottom margin 700.
     */
    public void updateViewLayoutParamAtPos(View view,int x,int y) {
        ViewGroup.LayoutParams params = view.getLayoutParams();

        if(params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margin_params = (ViewGroup.MarginLayoutParams)params;

            int parent_height = 0;
            ViewParent parent = view.getParent();
            if(parent instanceof View) {
                View parent_view = (View)parent;
                parent_height = parent_view.getHeight();
            }
            margin_params.leftMargin = x;
            margin_params.bottomMargin = parent_height - (margin_params.height + y);

            view.setLayoutParams(margin_params);
            view.invalidate();
            view.requestLayout();
        }
    }

    public void updateViewLayoutParamAtWidth(View view,int w) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margin_params = (ViewGroup.MarginLayoutParams)params;

            margin_params.width = w;
            view.setLayoutParams(margin_params);
            view.invalidate();
            view.requestLayout();
        }
    }

    /**
     * Keeps the top edge fixed by shifting the bottom margin by the height change. Height 200 with
     * bottom margin 700, changed to height 300, gives bottom margin 600, so the top stays at
     * parent height - 900.
     */
    public void updateViewLayoutParamAtHeight(View view,int h) {
        ViewGroup.LayoutParams params = view.getLayoutParams();

        if(params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margin_params = (ViewGroup.MarginLayoutParams)params;

            margin_params.bottomMargin += margin_params.height - h;
            margin_params.height = h;
            view.setLayoutParams(margin_params);
            view.invalidate();
            view.requestLayout();
        }
    }

    // **********************************************************
    // JavaExtMethods_
    // **********************************************************
    public void createMyEditText(final long ptr,final long p_view_obj) {
        // The view is constructed on the UI thread, and this method returns before that happens;
        // the caller receives the view only through javaOBJNewCallBack with ptr and p_view_obj.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyEditText p = new MyEditText(m_Activity);
                GameJNILib.javaOBJNewCallBack(p,ptr,p_view_obj);
            }
        });
    }

    public void createMyTextView(final long ptr,final long p_view_obj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyTextView p = new MyTextView(m_Activity);
                GameJNILib.javaOBJNewCallBack(p,ptr,p_view_obj);
            }
        });
    }

    public void createMyWebView(final long ptr,final long p_web_view) {
        // Same pattern as createMyEditText, except the web view handle is also passed to the
        // MyWebView constructor.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyWebView p = new MyWebView(m_Activity,p_web_view);
                GameJNILib.javaOBJNewCallBack(p,ptr,p_web_view);
            }
        });
    }

    /**
     * The dialog cannot be cancelled with the back key. The positive button finishes the activity,
     * which leads to onDestroy and the process kill; the negative button only closes the dialog.
     */
    public void createAppExitDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert_dialog = new AlertDialog.Builder(m_Activity);

                // アラートダイアログの設定
                alert_dialog.setCancelable(false);
                alert_dialog.setTitle("アプリケーションの終了");
                alert_dialog.setMessage(m_AppTitleName + "を終了してよろしいですか？");
                alert_dialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_Activity.finish();
                    }
                });
                alert_dialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                // アラートダイアログの起動
                alert_dialog.show();
            }
        });
    }

    public void startExternalBrowserView(String url) {
        startIntentActivity(url);
    }

    protected void startIntentActivity(String uri_str) {
        startIntentActivity(Uri.parse(uri_str));
    }

    protected void startIntentActivity(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    public static String getWebViewUserAgent() {
        return m_UserAgent;
    }

    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Without an attachment the intent is ACTION_SENDTO to a mailto URI. With file_path it becomes
     * ACTION_SEND with the file's MIME type, and both file providers receive that type through
     * setFileType before the intent is sent.
     */
    public void startExternalMailApp(String send_mail_addr, String subject, String body, String file_path, String file_provider_type) {
        final Intent intent = new Intent();

        intent.setAction(Intent.ACTION_SENDTO);

        String data_str = "mailto:";

        String subject_str = "";
        String text_str = "";
        String set_type_str = "text/plain";
        if(file_path != null) {
            set_type_str = getMIMEType(file_path);
            intent.setAction(Intent.ACTION_SEND);
        }
        MyAssetFileProvider.setFileType(set_type_str);
        MyFileProvider.setFileType(set_type_str);

        if(send_mail_addr != null) {
            data_str += send_mail_addr;

            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{send_mail_addr});
        }

        if(subject != null) {
            subject_str = subject;
        }

        if(body != null) {
            text_str = body;
        }

        intent.setData(Uri.parse(data_str));
        intent.putExtra(Intent.EXTRA_SUBJECT,subject_str);
        intent.putExtra(Intent.EXTRA_TEXT,text_str);
        if(file_path != null) {
            String file_add_path = "/";
            String sub_check_str = file_path.substring(0,1);
            if(sub_check_str.equals("/")) {
                file_add_path = "";
            }

            String file_url = "content://" + getPackageName() + "." + file_provider_type + file_add_path + file_path;
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Intent.setType clears the mailto data set above, so with an attachment the address
            // travels only in EXTRA_EMAIL.
            intent.setType(set_type_str);                                   // intentに掲載するファイルの形式を指定する
            intent.putExtra(Intent.EXTRA_STREAM,Uri.parse(file_url));       // 実際に掲載するファイルを指定する
        }

        // If some app resolves the intent, it is started directly; otherwise startActivity gets a
        // chooser titled "select".
        final List<ResolveInfo> apps = getPackageManager().queryIntentActivities(intent, 0);
        if(apps.size() > 0) {
            startActivity(intent);
        }
        else {
            startActivity(Intent.createChooser(intent,"select"));
        }
    }

    /**
     * Shares text and an optional image through a plain ACTION_SEND that names no package, so the
     * system picks among apps handling the type. Without an image, the type stays text/plain.
     */
    public void startExternalTwitterApp(String body, String image_path, String file_provider_type) {
        final Intent intent = new Intent();
        String text_str = "";
        String set_type_str = "text/plain";
        if(body != null) {
            text_str = body;
        }
        if(image_path != null) {
            set_type_str = getMIMEType(image_path);
        }
        MyAssetFileProvider.setFileType(set_type_str);
        MyFileProvider.setFileType(set_type_str);

        intent.setAction(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Intent.EXTRA_TEXT,text_str);
        if(image_path != null) {
            String file_add_path = "/";
            String sub_check_str = image_path.substring(0,1);
            if(sub_check_str.equals("/")) {
                file_add_path = "";
            }
            String file_url = "content://" + getPackageName() + "." + file_provider_type + file_add_path + image_path;
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType(set_type_str);                                   // intentに掲載するファイルの形式を指定する
            intent.putExtra(Intent.EXTRA_STREAM,Uri.parse(file_url));       // 実際に掲載するファイルを指定する
        }
        else {
            intent.setType(set_type_str);                                   // intentに掲載するファイルの形式を指定する
        }
        startActivity(intent);
    }

    public static String getExternalStoragePath() {
        return m_ExternalStoragePath;
    }

    public static String getAppLocalDirPath() {
        return m_AppLocalDirPath;
    }

    /**
     * Checks EXTERNAL_ALT_STORAGE, then EXTERNAL_STORAGE2, and returns the first one that is set.
     * Only when both are unset does it use EXTERNAL_STORAGE or the Environment path P and then
     * probe sub-folders. If P/ext_sd exists the path becomes that, and the external_sd check then
     * runs under the new path, so P/external_sd is used only when P/ext_sd is absent.
     */
    public static String getSDStoragePath() {
        String path = System.getenv("EXTERNAL_ALT_STORAGE");
        if(path == null) {
            path = System.getenv("EXTERNAL_STORAGE2");
            if(path == null) {
                path = System.getenv("EXTERNAL_STORAGE");
                if(path == null) {
                    path = Environment.getExternalStorageDirectory().getPath();
                }
                String ext_sd_check_path = path + "/ext_sd";
                File file = new File(ext_sd_check_path);
                if(file.exists()) {
                    path = file.getPath();
                }
                String external_sd_check_path = path + "/external_sd";
                file = new File(external_sd_check_path);
                if(file.exists()) {
                    path = file.getPath();
                }
            }
        }
        return path;
    }

    /**
     * Takes the text after the last dot and lower-cases it, so "Photo.PNG" looks up "png". When
     * MimeTypeMap has no entry, the result is application/octet-stream.
     */
    public static String getMIMEType(String path) {
        MimeTypeMap type_map = MimeTypeMap.getSingleton();
        String extension = null;
        int lastDot = path.lastIndexOf('.');
        if(lastDot >= 0) {
            extension = path.substring(lastDot + 1);
        }

        if(extension != null) {
            extension = extension.toLowerCase();
        }
        String type_name = type_map.getMimeTypeFromExtension(extension);
        if(type_name == null) {
            type_name = "application/octet-stream";
        }

        return type_name;
    }

    /**
     * Returns one shared PurchaseProc, running setup with this activity only on first creation or
     * after deletePurchase.
     */
    public PurchaseProc createPurchase() {
        if(m_Purchase == null) {
            m_Purchase = new PurchaseProc();
            GameSystem.DEBUG_PRINTF(LOG_TAG, "createPurchase");
            m_Purchase.setup(this);
            GameSystem.DEBUG_PRINTF(LOG_TAG, "createPurchaseEnd");
        }

        return m_Purchase;
    }

    public void deletePurchase() {
        if(m_Purchase != null) {
            GameSystem.DEBUG_PRINTF(LOG_TAG, "deletePurchase");
            // endStep runs before the reference is dropped, and a later createPurchase builds a
            // fresh instance.
            m_Purchase.endStep();
            m_Purchase = null;
        }
    }

    // **********************************************************
    // システムコールバック関連
    // **********************************************************
    //　データが返ってくる際の処理
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(m_Purchase != null) {
            // PurchaseProc returns true when it handled the result; otherwise, and whenever no
            // purchase object exists, the base class receives it.
            if(!m_Purchase.onActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * アラートダイアログの表示(同期型)
     * @param   title	タイトル文字列
     * @param   message	メッセージ文字列
     */
    public void showAlertDialogSync ( final String title , final String message ) {
        // Runs on the UI thread to build and show the dialog. m_Show becomes true after show()
        // returns, while m_Finish becomes true only in the dismiss listener.
        class AlertDialogShow implements Runnable {
            // Written on the UI thread and polled from the calling thread.
            private volatile boolean m_Show = false;
            private volatile boolean m_Finish = false;

            @Override
            public void run () {
                // アラートダイアログの作成
                AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder ( m_Activity );
                alert_dialog_builder.setCancelable ( false );
                alert_dialog_builder.setTitle ( title );
                alert_dialog_builder.setMessage ( message );
                alert_dialog_builder.setPositiveButton ( "OK" , new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // The OK listener does nothing itself; pressing OK dismisses the dialog, and that
                // dismissal, not the click, sets m_Finish.
                AlertDialog alert_dialog = alert_dialog_builder.create();
                alert_dialog.setOnDismissListener ( new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        m_Finish = true;
                    }
                });

                // アラートダイアログの起動
                alert_dialog.show();
                m_Show = true;
            }

            public boolean isShow() {
                return m_Show;
            }
            private boolean isFinish() { return m_Finish; }
        }

        AlertDialogShow alert_dialog_show = new AlertDialogShow();

        // 処理スレッドの登録とスレッドの実行待ち
        runOnUiThread(alert_dialog_show);
        // When called on the UI thread, runOnUiThread runs the dialog at once, and the method
        // returns without blocking the thread the dialog needs. From any other thread it polls
        // every 100 ms until the dialog is dismissed, even if the UI thread has shown it already.
        // An interrupt ends the wait early.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            // UIスレッド以外から呼ばれた場合のみ処理を待つ
            try {
                while(!alert_dialog_show.isFinish()) {
                    Thread.sleep(100);
                }
            } catch(InterruptedException e) {
                GameSystem.DEBUG_PRINTF( LOG_TAG,e.getMessage());
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ローカル通知関連
    public void setLocalNotification(int id,long notification_time,String title_str,String msg_str) {
        // notification_time is in epoch milliseconds, as compared with Calendar's getTimeInMillis;
        // a time that is not in the future is ignored without error.
        Calendar cal = Calendar.getInstance();
        long now_time = cal.getTimeInMillis();

        if(now_time < notification_time) {
            Intent intent = new Intent(this,LocalNotificationBroadcastReceiver.class);
            intent.setAction(getNotificationIntentAction());
            intent.putExtra("notification_id",id);
            intent.putExtra("notification_title",title_str);
            intent.putExtra("notification_text",msg_str);
            intent.putExtra("notification_res_id_icon",getNotificationIconResID());
            intent.putExtra("notification_res_id_large_icon",getNotificationLargeIconResID());
            intent.putExtra("notification_boot_class",getMainActivityClass());

            // The id is the request code, so each id gets its own PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one. AlarmManager.set with a
            // matching PendingIntent replaces the earlier alarm, so rescheduling an id moves it.
            PendingIntent alarm_intent = PendingIntent.getBroadcast(this,id,intent,PendingIntent.FLAG_UPDATE_CURRENT);
            if(alarm_intent != null) {
                // 通知時間の設定
                AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
                alarm.set(AlarmManager.RTC_WAKEUP,notification_time,alarm_intent);
            }
        }
    }

    public void cancelLocalNotification(int id) {
        // Rebuilds an intent with the same component, action and request code id. Extras are not
        // part of PendingIntent matching, so this finds the one setLocalNotification scheduled.
        Intent intent = new Intent(this,LocalNotificationBroadcastReceiver.class);
        intent.setAction(getNotificationIntentAction());

        PendingIntent alarm_intent = PendingIntent.getBroadcast(this,id,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        if(alarm_intent != null) {
            AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            // Cancels both the scheduled alarm and the PendingIntent itself.
            alarm.cancel(alarm_intent);
            alarm_intent.cancel();
        }
    }
}
