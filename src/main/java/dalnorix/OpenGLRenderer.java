/*
 * Drives each frame of the OpenGL view by calling native code on the GL thread. It measures the
 * time between frames and how long the native draw took, and forwards surface size changes to both
 * native libraries.
 */
package dalnorix;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import lib.smart.frame.game.GameJNILib;

// OpenGL 描画用のレンダラー
class OpenGLRenderer implements GLSurfaceView.Renderer{
	// タイマー
	private long m_iSysTime_start = 0;
	private long m_iSysTime_inter = 0;	// 次のループ開時までの時間
	private long m_iSysTime_jni = 0;		// jniがかかった時間
	// 現在はゲームビューに対応するビューを指定
	OpenGLView m_ViewOwner = null;
	
	// コンストラクタ
	OpenGLRenderer( OpenGLView ViewOwner ){
		m_ViewOwner = ViewOwner;
	}
	
	@Override public void onSurfaceCreated( GL10 gl, EGLConfig config ){
		m_iSysTime_start = System.nanoTime();
		m_iSysTime_inter = 0;
	}
	
	@Override public void onDrawFrame( GL10 gl ){
		
		// 経過を取る
		long iTime_now = System.nanoTime();
		// Nanoseconds since the previous frame began, e.g. about 16666667 at 60 frames per second.
		m_iSysTime_inter = iTime_now - m_iSysTime_start;
		m_iSysTime_start = iTime_now;
		
		// 時間取得
		iTime_now = System.nanoTime();

		// 描画処理
		WrapJNI.drawApp();
		
		// タイマー取得
		m_iSysTime_jni = System.nanoTime();
		m_iSysTime_jni  -= iTime_now;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		WrapJNI.changeApp(width, height);
		GameJNILib.initDisplay(width, height);
	}
}
