/*
 * Stand-in for the natives of GameJNILib, which live in the native game engine that is not here:
 * a Robolectric shadow. Each native that the Java side calls answers with a plain value and no
 * game logic (the web view's link question is allowed), and the call is kept in
 * ShadowWrapJNI.calls; the objects handed back, the last pixels and the last body are kept too.
 */
package standin;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.smart.frame.game.GameActivity;
import lib.smart.frame.game.GameJNILib;

@Implements(GameJNILib.class)
public class ShadowGameJNILib {
    /** The objects handed to the engine through javaOBJNewCallBack. */
    public static final List<Object> objects = new CopyOnWriteArrayList<Object>();
    /** The last pixels from fontImageCopyImageRawData. */
    public static volatile int[] pixels;
    /** The last body from httpClientNotifyReceiveResponseDataComplete. */
    public static volatile byte[] body;

    private static void told(String name, Object... args) {
        ShadowWrapJNI.told(name, args);
    }

    @Implementation protected static void runApp(AssetManager assetManager, GameActivity game_act) { told("runApp", game_act.getClass().getSimpleName()); }
    @Implementation protected static void initDisplay(int width, int height) { told("initDisplay", width, height); }
    @Implementation protected static boolean myWebViewNotifyBeforeGETRequest(long handle, String url_str) { told("myWebViewNotifyBeforeGETRequest", handle, url_str); return true; }
    @Implementation protected static void myWebViewNotifySetDispComplete(long handle, boolean flg_complete) { told("myWebViewNotifySetDispComplete", handle, flg_complete); }

    @Implementation
    protected static void javaOBJNewCallBack(Object java_obj, long native_obj_recv, long response_tag_id) {
        objects.add(java_obj);
        told("javaOBJNewCallBack", java_obj.getClass().getSimpleName(), native_obj_recv, response_tag_id);
    }

    @Implementation
    protected static void fontImageCopyImageRawData(long handle, int[] image) {
        pixels = image;
        told("fontImageCopyImageRawData", handle, image.length);
    }

    @Implementation protected static void httpClientNotifyResponseStatusCode(long handle, int code) { told("httpClientNotifyResponseStatusCode", handle, code); }
    @Implementation protected static void httpClientNotifyReceiveResponseHeaderComplete(long handle, String header_str) { told("httpClientNotifyReceiveResponseHeaderComplete", handle, header_str); }
    @Implementation protected static void httpClientNotifyReceiveResponseDataProgress(long handle, int recv_size) { told("httpClientNotifyReceiveResponseDataProgress", handle, recv_size); }

    @Implementation
    protected static void httpClientNotifyReceiveResponseDataComplete(long handle, byte[] data) {
        body = data;
        told("httpClientNotifyReceiveResponseDataComplete", handle, data.length);
    }

    @Implementation protected static void httpClientNotifyEndConnection(long handle) { told("httpClientNotifyEndConnection", handle); }
}
