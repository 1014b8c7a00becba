/*
 * Checks the three engine-facing widgets that MainActivity creates: an edit box, a text label and
 * a web view. Each must be announced to the engine through javaOBJNewCallBack, attached under the
 * activity's root layout, follow its setters and detach on Release. Each test reaches its widget
 * as the first object ShadowGameJNILib recorded. That holds because JUnit runs AppTest.resetState,
 * which clears that list, before this class's launch.
 */
package lib.smart.frame.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;

import jp.selvonia.tologra.MainActivity;
import standin.AppStart;
import standin.AppTest;
import standin.ShadowGameJNILib;

public class WidgetTest extends AppTest {
    private MainActivity activity;
    private ViewGroup layout;

    @Before
    public void launch() {
        activity = AppStart.launch().get();
        // The root view is the first child of the content frame, and every bottom margin asserted
        // below is measured against its height.
        layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Positions are read as margins, so a widget whose layout params are not MarginLayoutParams
     * fails this cast.
     */
    private static ViewGroup.MarginLayoutParams params(View view) {
        return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    }

    @Test
    public void editTextIsHandedToTheEngineAndFollowsItsSetters() {
        activity.createMyEditText(11, 12);
        assertTrue(told("javaOBJNewCallBack MyEditText 11 12"));
        MyEditText edit = (MyEditText) ShadowGameJNILib.objects.get(0);
        // The edit box sits inside a wrapper frame that is the root layout's child, so position
        // and width checks read the frame's params, not the edit box's.
        View frame = (View) edit.getParent();
        assertEquals(layout, frame.getParent());

        // The y given counts from the top and becomes a bottom margin: with y 100 and height 50
        // the margin is H−150. Changing the height to 70 keeps y, giving H−170, and moving to y 30
        // with height 70 gives H−100.
        edit.setViewLayout(10, 100, 200, 50);
        assertEquals(10, params(frame).leftMargin);
        assertEquals(layout.getHeight() - 150, params(frame).bottomMargin);
        assertEquals(200, params(frame).width);
        edit.setViewHeight(70);
        assertEquals(layout.getHeight() - 170, params(frame).bottomMargin);
        edit.setViewPos(20, 30);
        assertEquals(layout.getHeight() - 100, params(frame).bottomMargin);
        edit.setViewWidth(120);
        assertEquals(120, params(frame).width);

        edit.setViewText("hello");
        edit.setViewHintText("name");
        edit.setViewTextColor(0xff112233);
        edit.setViewTextSize(24.0f);
        assertEquals("hello", edit.getViewInputStr());
        assertEquals("name", edit.getHint().toString());
        assertEquals(0xff112233, edit.getCurrentTextColor());
        assertEquals(24.0f, edit.getTextSize(), 0.0f);

        // The number class and the password mask combine into one input type; after the mask is
        // turned off, the uppercase alphabet switches to the text class with cap characters.
        edit.setViewInputTypeNum();
        edit.setViewPasswordMask(true);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, edit.getInputType());
        edit.setViewPasswordMask(false);
        edit.setViewInputTypeAlphabetBig();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, edit.getInputType());
        edit.setViewInputLineMulti(true);
        assertTrue((edit.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);

        // The filter "[0-9]+" rejects "a1" whole instead of stripping the letter, so the text ends
        // empty; with the limit 3, the digits "12345" are cut to "123".
        edit.setFilterStr("[0-9]+");
        edit.setViewText("a1");
        assertEquals("", edit.getViewInputStr());
        edit.setViewInputLimitNum(3);
        edit.setViewText("12345");
        assertEquals("123", edit.getViewInputStr());
        edit.clearFilterStr();
        edit.setViewText("abc");
        assertEquals("abc", edit.getViewInputStr());

        // Hiding gives INVISIBLE, not GONE.
        edit.setViewDisp(false);
        assertEquals(View.INVISIBLE, edit.getVisibility());
        edit.setViewDisp(true);
        assertEquals(View.VISIBLE, edit.getVisibility());
        // Release detaches both levels: the edit box from its frame and the frame from the root
        // layout.
        edit.Release();
        assertNull(frame.getParent());
        assertNull(edit.getParent());
    }

    @Test
    public void textViewIsHandedToTheEngineAndFollowsItsSetters() {
        activity.createMyTextView(13, 14);
        assertTrue(told("javaOBJNewCallBack MyTextView 13 14"));
        MyTextView text = (MyTextView) ShadowGameJNILib.objects.get(0);
        assertEquals(layout, text.getParent());

        // With y 0 and height 40 the bottom margin is H−40; the label has no wrapper frame, so its
        // own params are read.
        text.setViewLayout(5, 0, 100, 40);
        assertEquals(layout.getHeight() - 40, params(text).bottomMargin);
        text.setViewText("score");
        text.setViewTextColor(0xffff0000);
        text.setViewTextSize(18.0f);
        text.setViewDisp(false);
        assertEquals("score", text.getText().toString());
        assertEquals(0xffff0000, text.getCurrentTextColor());
        assertEquals(18.0f, text.getTextSize(), 0.0f);
        assertEquals(View.INVISIBLE, text.getVisibility());
        text.Release();
        assertNull(text.getParent());
    }

    @Test
    public void webViewLoadsAsksBeforeLinksAndReportsShowing() {
        activity.createMyWebView(15, 16);
        assertTrue(told("javaOBJNewCallBack MyWebView 15 16"));
        MyWebView web = (MyWebView) ShadowGameJNILib.objects.get(0);
        assertEquals(layout, web.getParent());
        // A new web view stays hidden until setViewDisp(true).
        assertEquals(View.INVISIBLE, web.getVisibility());

        web.loadViewUrl("https://example.com/news");
        assertEquals("https://example.com/news", shadowOf(web).getLastLoadedUrl());
        web.setViewHtmlText("<b>#1 100%</b>");
        // The markup reaches loadData base64-encoded, with the encoder's trailing newline, so the
        // '#' and '%' in it are not read as URL syntax.
        assertEquals("PGI+IzEgMTAwJTwvYj4=\n", shadowOf(web).getLastLoadData().data);
        // The engine's link question carries 16, the second number given to createMyWebView, not
        // 15. ShadowGameJNILib answers true, and the client then returns false, so the web view
        // loads the link itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/next"));
        assertTrue(told("myWebViewNotifyBeforeGETRequest 16 https://example.com/next"));

        web.setViewDisp(true);
        assertEquals(View.VISIBLE, web.getVisibility());
        // Showing the view also reports completion to the engine with true.
        assertTrue(told("myWebViewNotifySetDispComplete 16 true"));
        web.Release();
        assertNull(web.getParent());
    }
}
