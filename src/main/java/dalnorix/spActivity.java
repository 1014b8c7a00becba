/*
 * Hosts an OpenGL view in a portrait, full-screen activity and passes lifecycle, touch and
 * back-key events to native code through WrapJNI. onCreate hides the system UI, reads the real
 * display size and refresh rate, and adds the view to a RelativeLayout. It then initializes native
 * memory, the asset module and the app, in that order; onDestroy ends the app before shutting down
 * memory. Each touch first goes through a GestureDetector, which calls back onDown, onFling and
 * onSingleTapUp. The raw pointer actions are then forwarded, with every coordinate shifted so that
 * it is relative to the view's top-left corner.
 */
package dalnorix;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.adjust.sdk.Adjust;

public class spActivity extends Activity implements Runnable,
												GestureDetector.OnGestureListener,
                                                GestureDetector.OnDoubleTapListener
{
    private GestureDetector m_ges;

	protected RelativeLayout m_Layout;

    private OpenGLView m_OpenGLView;
    public static boolean m_isDebugEnabled = true;
    public static boolean IsDebugEnabled() { return m_isDebugEnabled; }

	// ステータスバーを隠す
	public void SetupSystemUI(boolean bBoot)
	{
		// noTitle対応
		if (bBoot == true) {
			// onCreate passes true before setContentView; onResume and onTouchEvent pass false.
			requestWindowFeature(Window.FEATURE_NO_TITLE);	// 毎回呼び出すと例外なので起動時のみ
		}

		int iSystemUI_Cur = getWindow().getDecorView().getSystemUiVisibility();
		int iSystemUI_Set = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
		// Flags are written only when the current value differs, so calling this on every touch
		// costs little; any extra flag set by the system also triggers the reset.
		if (iSystemUI_Cur != iSystemUI_Set) {
			getWindow().getDecorView().setSystemUiVisibility(iSystemUI_Set);
		}
	}

	/**
	 * Stays 1 until onCreate runs; it becomes 0 on KitKat (API 19) and newer.
	 */
	public static int ms_iLessOS_4_4 = 1;
	/**
	 * Frames per second of the default display, captured once in onCreate.
	 */
	public static float ms_fRefreshRate;

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

		ms_iLessOS_4_4 = 0;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			ms_iLessOS_4_4 = 1;
		}

		// 縦向きにする
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		SetupSystemUI(true);

		// スクリーンサイズの取得

		Display display = getWindowManager().getDefaultDisplay();

		Point p = new Point();
		// getRealSize includes areas covered by system decorations, so p holds the full display
		// size that initApp receives.
		display.getRealSize(p);

		ms_fRefreshRate = display.getRefreshRate();

		ms_spActivity = this;

        m_ges = new GestureDetector( this, this );

		// レイアウトマネージャを生成
		m_Layout = new RelativeLayout(this);

		// Viewを設定する
		setContentView(m_Layout);

		// GLSurfaceView
		m_OpenGLView = new OpenGLView( getApplication(), this );
        m_Layout.addView(m_OpenGLView);

        // メモリを初期化
        WrapJNI.initMemory();

        // アセットモジュールを初期化
        WrapJNI.initFileAASM( this.getAssets() );

		// Only initApp is guarded; a failure is printed and onCreate still completes.
		try {
			// サイズをJNIへ送る
			WrapJNI.initApp(p.x, p.y);

		} catch (Exception e) {

			e.printStackTrace();
		}
    }

    public spActivity	ms_spActivity;

	@Override
	public void run()
	{
	}

	public void sleep()
	{
		try {
			// 1000/60 is integer division, giving 16 ms plus 666 ns, about one 60 Hz frame of
			// 16.666 ms.
			Thread.sleep(
				// スレッドの休止時間の指定
				1000/60, 666
			);

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Teardown runs in the reverse order of onCreate's setup, so memory outlives the app.
		WrapJNI.termApp();
		WrapJNI.shutdownMemory();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
        if (m_OpenGLView != null) {
			m_OpenGLView.onPause();
		}

        WrapJNI.sleepApp();

        Adjust.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		SetupSystemUI(false);	// noTitle対応 Resumeでも呼んでおく

		if (m_OpenGLView != null) {
			m_OpenGLView.onResume();
        }

        WrapJNI.resumeApp();

        Adjust.onResume();
	}

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
		// GestureDetectorにMotionEventを渡し、独自のイベント処理を行う(GestureDetector.OnGestureListener参照)
        m_ges.onTouchEvent( event );

        // 複数の指がタッチパネル上に存在している時に行う処理を書く

        int iAction = event.getAction();
		// Receives the view's top-left in window coordinates; for example, with the view at y=48,
		// a touch at y=148 is sent as 100.
		int[] aiPos = new int[2];

		int touch_count = event.getPointerCount();
		// For DOWN and UP actions this index picks the pointer that changed.
		int index = event.getActionIndex();
        int pointerID = event.getPointerId( index );

        m_OpenGLView.getLocationInWindow( aiPos );

        // マルチタップを検出して、必要ならばステータスバーが表示されるのので隠します。
		SetupSystemUI(false);

		// Masking strips the pointer index that getAction packs in for POINTER_DOWN and
		// POINTER_UP.
		switch (iAction & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN :
			WrapJNI.onTouchDown(
				pointerID,
				(int)(event.getX(index) - aiPos[0]),
				(int)(event.getY(index) - aiPos[1])
			);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			WrapJNI.onTouchDown(
				pointerID,
				(int)(event.getX(index) - aiPos[0]),
				(int)(event.getY(index) - aiPos[1])
			);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			WrapJNI.onTouchUp(
					pointerID,
				(int)(event.getX(index) - aiPos[0]),
				(int)(event.getY(index) - aiPos[1])
			);
			break;
		// A MOVE event carries every active pointer, so each one is forwarded.
		case MotionEvent.ACTION_MOVE:
			for (int ii = 0; ii < touch_count; ii++) {
				WrapJNI.onTouchMove(
					event.getPointerId(ii),
					(int)(event.getX(ii) - aiPos[0]),
					(int)(event.getY(ii) - aiPos[1])
				);
			}
			break;
		// A cancelled gesture is reported as touch-up for every pointer still down.
		case MotionEvent.ACTION_CANCEL:
		{
			for(int ii = 0; ii < touch_count; ii++)
            {
                WrapJNI.onTouchUp(
					event.getPointerId(ii),
					(int)(event.getX(ii) - aiPos[0]),
					(int)(event.getY(ii) - aiPos[1])
				);
			}
			break;
		}
		}

        // The forwarding above does not consume the event; the result of the superclass call is
        // returned.
        return super.onTouchEvent( event );
    }

    @Override
	public void onShowPress( MotionEvent e )
	{
	}

	@Override
	public void onLongPress( MotionEvent e )
	{
	}

    @Override
	public boolean onDown( MotionEvent e )
	{
        int pointerID = e.getPointerId( e.getActionIndex() );

		int[] aiPos = new int[2];
        m_OpenGLView.getLocationInWindow( aiPos );

        WrapJNI.onDown(
            pointerID,
            (int)e.getX( e.getActionIndex() ) - aiPos[0],
			(int)e.getY( e.getActionIndex() ) - aiPos[1]
        );

		// The detector's result is discarded in onTouchEvent, so this return value has no effect.
		return false;
	}

    @Override
	public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
	{
        // Only the start position from e1 is reported, with velocities in pixels per second.
        int pointerID = e1.getPointerId( e1.getActionIndex() );

		int[] aiPos = new int[2];
        m_OpenGLView.getLocationInWindow( aiPos );

        WrapJNI.onFlick(
            pointerID,
            (int)e1.getX( e1.getActionIndex() ) - aiPos[0],
            (int)e1.getY( e1.getActionIndex() ) - aiPos[1],
            velocityX,
            velocityY
        );

		return false;
	}

    @Override
	public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) { return false; }

    @Override
	public boolean onSingleTapUp( MotionEvent e )
	{
        int pointerID = e.getPointerId( e.getActionIndex() );

		int[] aiPos = new int[2];
        m_OpenGLView.getLocationInWindow( aiPos );

        WrapJNI.onTapSingle(
            pointerID,
			(int)e.getX( e.getActionIndex() ) - aiPos[0],
			(int)e.getY( e.getActionIndex() ) - aiPos[1]
        );

		return false;
	}

    @Override
	public boolean onSingleTapConfirmed( MotionEvent e ) {
		return false;
	}

	@Override
	public boolean onDoubleTap( MotionEvent e ) { return false; }

	@Override
	public boolean onDoubleTapEvent( MotionEvent e ) { return false; }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        boolean bRet;

        if ( keyCode == KeyEvent.KEYCODE_BACK )
        {
            // Consuming the back key stops the default handling of the superclass, so native code
            // decides what back does.
            WrapJNI.onBackKeyDown();
            bRet = true;
        }

        else
        {
            bRet = super.onKeyDown( keyCode, event );
        }

        return bRet;
    }
}
