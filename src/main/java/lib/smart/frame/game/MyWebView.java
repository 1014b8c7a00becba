/*
 * A transparent WebView overlay paired with a native object identified by the long handle
 * m_pWebView. The constructor enables JavaScript and DOM storage, turns off caching, renders in
 * software, starts hidden and adds itself to the activity layout. Setters post their work to the
 * UI thread, and the activity's layout helpers do the positioning. Two paths report back to native
 * code through GameJNILib: every change of visibility, once it is applied, and every navigation
 * request, where the native side decides whether the WebView may load it. Release zeroes the
 * handle before queuing removal from the layout.
 */
package lib.smart.frame.game;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebView extends WebView {

    private static final String LOG_TAG = "MyWebView";

    private GameActivity m_Activity;
    private MyWebView m_WebView;
    /**
     * Native-side handle sent back with every GameJNILib callback; it is 0 after Release.
     */
    private long m_pWebView;

    public MyWebView(GameActivity activity, long p_web_view) {
        super(activity);
        m_Activity = activity;
        m_WebView = this;
        m_pWebView = p_web_view;
        // Starts INVISIBLE so nothing is shown until setViewDisp(true) is called.
        m_WebView.setVisibility(View.INVISIBLE);
        m_Activity.addViewLayout(m_WebView);
        WebSettings web_settings = m_WebView.getSettings();
        web_settings.setDefaultTextEncodingName("utf-8");
        m_WebView.setWebViewClient(new MyWebViewClient(this));
        m_WebView.setWebChromeClient(new MyWebChromeClient(this));
        web_settings.setJavaScriptEnabled(true);
        m_WebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        web_settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        web_settings.setDomStorageEnabled(true);
        web_settings.setLoadWithOverviewMode(true);
        // With the wide viewport off, the page lays out to the view's own width instead of a
        // desktop-width viewport.
        web_settings.setUseWideViewPort(false);
        m_WebView.setHorizontalScrollBarEnabled(false);
        m_WebView.setBackgroundColor(Color.TRANSPARENT);
        m_WebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setViewLayout(final int x, final int y, final int w, final int h) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Activity.updateViewLayoutParam(m_WebView, x, y, w, h);
            }
        });
    }

    public void setViewPos(final int x, final int y) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Activity.updateViewLayoutParamAtPos(m_WebView, x, y);
            }
        });
    }

    public void setViewWidth(final int w) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Activity.updateViewLayoutParamAtWidth(m_WebView, w);
            }
        });
    }

    public void setViewHeight(final int h) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Activity.updateViewLayoutParamAtHeight(m_WebView, h);
            }
        });
    }

    public void loadViewUrl(final String url) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_WebView.loadUrl(url);
            }
        });
    }

    public void setViewHtmlText(final String str) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Encoding the markup as Base64 and declaring "base64" keeps characters such as
                // '#' or '%' in the HTML from being read as URL syntax by loadData; getBytes uses
                // Android's default UTF-8, which matches the declared charset.
                String base64_str = android.util.Base64.encodeToString(str.getBytes(), android.util.Base64.DEFAULT);
                m_WebView.loadData(base64_str, "text/html; charset=utf-8", "base64");
            }
        });
    }

    public void setViewDisp(final boolean flg) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (flg == true) {
                    m_WebView.setVisibility(View.VISIBLE);
                } else {
                    m_WebView.setVisibility(View.INVISIBLE);
                }
                // Visibility changes are followed by a forced redraw and relayout, and only then
                // is native code told, so the notification comes after the change is applied on
                // the UI thread.
                m_WebView.invalidate();
                m_WebView.requestLayout();
                GameJNILib.myWebViewNotifySetDispComplete(m_pWebView, flg);
            }
        });
    }

    public void Release() {
        // The handle is zeroed at once on the calling thread, before removal is queued, so any
        // WebView callback arriving afterwards passes 0 to native code instead of the old handle.
        m_pWebView = 0;
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Activity.removeViewLayout(m_WebView);
            }
        });
    }

    private static class MyWebViewClient extends WebViewClient {
        MyWebView m_MyWebView;

        MyWebViewClient(MyWebView my_web_view) {
            m_MyWebView = my_web_view;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Native code answers whether the request may proceed, while returning true from this
            // method stops the WebView from loading, hence the negation: allow true gives false
            // and the URL loads; allow false gives true and it is blocked.
            boolean allow = GameJNILib.myWebViewNotifyBeforeGETRequest(m_MyWebView.m_pWebView, url);
            return !allow;
        }
    }

    private static class MyWebChromeClient extends WebChromeClient {
        MyWebView m_MyWebView;

        MyWebChromeClient(MyWebView my_web_view) {
            m_MyWebView = my_web_view;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage console_msg) {
            // Page JavaScript console output goes to logcat with its line number; returning true
            // marks the message as handled, so the default console handling is skipped.
            Log.d(LOG_TAG, console_msg.message() + " [" + m_MyWebView + "] [" + console_msg.lineNumber() + "]");
            return true;
        }
    }
}
