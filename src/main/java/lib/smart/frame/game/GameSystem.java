package lib.smart.frame.game;

import android.util.Log;

public class GameSystem {

    /////// ** SYSTEM DEBUG ** ///////
    // 設定
    private static boolean DEBUG		   = false;
    private static String DEFAULT_TAG      = "GameSystem";

    // アクセッサ
    public static void setDebug( boolean flg )
    {
        DEBUG  = flg;
    }

    public static boolean isDebug( )
    {
        return DEBUG;
    }

    // ログ出力系
    public static void DEBUG_PRINTF (String tag,String str) {
        if( isDebug() ){
            // android.util.Log Class はログメッセージの priority を
            // DEBUG、ERROR、INFO、WARNING、VERBOSE 5つのパターンで分けることが出来る。
            // 通常ログは基本的に DEBUG が使えるが、以下の点に注意が必要
            //		 1. ログ出力上限が 4096バイト/回
            //		 2. ログ出力コストが極端に悪い
            //
            // 1 を回避するためTAGを常に指定し、一回のログ出力で 4096byte を越えぬよう心がけること。
            // タグはクラスごと、つまりソースファイルなど名前ごとにつけるようにし、
            // 一定間隔でログを表示することで流して読むことができる。
            // また LogCat の機能でタグ付けしたログのみソートして閲覧できる。
            //  例） MyActivity のログのみ見たい場合
            //        adb logcat -v brief MyActivity:v *:s > ./output.txt
            //
            //
            // 2 に対しては isDebug フラグでログ制御出来るようにしてたりする。
            // もしくは毎回ログの必要性のチェックをログ出力前に必ず入れるようにする。
            Log.d(tag, str);
        }
    }

    public static void DEBUG_PRINTF (String str) {
        if( isDebug() ){
            Log.d(DEFAULT_TAG, str);
        }
    }

    // エラーログ出力（isDebug に関係なく常に出力）
    public static void ERROR_PRINTF (String tag,String str) {
        Log.e(tag, str);
    }

    public static void ERROR_PRINTF (String str) {
        Log.e(DEFAULT_TAG, str);
    }

    // WARNING系
    public static void WARNING_PRINTF (String tag,String str) {
        if( isDebug() ){
            Log.w(tag, str);
        }
    }

    public static void WARNING_PRINTF (String str) {
        if( isDebug() ){
            Log.w(DEFAULT_TAG, str);
        }
    }

}
