/*
 * Declares the static native entry points through which the Java side drives the native game. They
 * cover app lifecycle (run, init, pause, resume, release), display setup and the per-frame loop,
 * touch and back-key input, and purchase cancellation. They also carry callbacks that hand web
 * view, font image, HTTP and object-creation results to native objects named by a long handle. No
 * method has a Java body, so the native library must be loaded before any of them is called.
 */
package lib.smart.frame.game;

import android.content.res.AssetManager;

public class GameJNILib {

    /* JNI API */
    public static native void runApp(AssetManager assetManager, GameActivity game_act);
    public static native void initDisplay( int width, int height );
    public static native void mainInit();
    public static native void mainLoop();
    public static native void termDisplay();
    public static native void setTouchDown( int touch_id, float x, float y );
    public static native void setTouchUp( int touch_id );
    public static native void setTouchUpAll();
    public static native void setTouchMove( int touch_id, float x, float y );
    public static native void setPurchaseCancel();
    /**
     * Native code returns a boolean for each GET request URL the web view reports, and receives
     * the display-complete flag for the same handle.
     */
    public static native boolean myWebViewNotifyBeforeGETRequest( long handle, String url_str );
    public static native void myWebViewNotifySetDispComplete( long handle, boolean flg_complete );
    public static native void setHWKeyButtonBack();
    public static native void pauseApp();
    public static native void resumeApp();
    public static native void releaseApp();
    public static native int getInitFPS();
    public static native void initApp();

    /* Java->GameOBJ */
    public static native void javaOBJNewCallBack( Object java_obj, long native_obj_recv, long response_tag_id );


    /* Java->C : FONT IMAGE */
    public static native void fontImageCopyImageRawData( long handle, int[] image );

    /* Java->C : HTTP */
    public static native void httpClientNotifyReceiveResponseHeaderComplete( long handle, String header_str );
    /**
     * The HTTP callbacks reach the native object through one handle: header text, received byte
     * counts, the body as a byte array, the status code and the end of the connection.
     */
    public static native void httpClientNotifyReceiveResponseDataProgress( long handle, int recv_size );
    public static native void httpClientNotifyReceiveResponseDataComplete( long handle, byte[] data );
    public static native void httpClientNotifyEndConnection( long handle );
    public static native void httpClientNotifyResponseStatusCode( long handle, int code );
}
