/*
 * Creates the GLSurfaceView that hosts the game. It requests an OpenGL ES 2.0 context with 8-bit
 * RGBA, a 16-bit depth buffer and no stencil, then attaches an OpenGLRenderer that draws each
 * frame. When spActivity.ms_iLessOS_4_4 is non-zero, it also listens for system UI visibility
 * changes and logs the new flags when spActivity.IsDebugEnabled() is true.
 */
package dalnorix;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

//OpenGL の表示／動作タイミング（スレッド）－－－－－－－－－－－－－－－－－
class OpenGLView extends GLSurfaceView {
	public static final String LOG_TAG = "OpenGLView";

	// ログ出力
	private void Log( String str ){
		Log.d(LOG_TAG, str );
	}
	
	// 現在はSPアクティビティを指定
	public spActivity m_Activity = null;

	// コンストラクタ
	public OpenGLView( Context context, spActivity Activity ){
		super( context );
		Init( Activity );
	}

	// コンストラクタ（ＸＭＬ経由で呼び出される）
	public OpenGLView( Context context, AttributeSet attrs ){
		super( context, attrs );
		// Inflating from XML works only inside an spActivity, since the context is cast to it.
		Init( (spActivity)context );
	}

	// 初期化
	private void Init( spActivity Activity ){
		// ＯｐｅｎＧＬ ＥＳ 2.0 を使うように設定
		setEGLContextClientVersion(2);
		
		// RGBA 各８ビット、深度16ビット、ステンシルなし
		setEGLConfigChooser( 8, 8, 8, 8, 16, 0 );
		
		m_Activity = Activity;
		
		// OpenGL 描画用のレンダラーを指定
		OpenGLRenderer Renderer = new OpenGLRenderer( this );
		// The context version and config chooser must be set before setRenderer, which starts the
		// rendering thread.
		setRenderer( Renderer );
		
		if (spActivity.ms_iLessOS_4_4 != 0){

			// ソフトバーの出し入れを監視する設定
			setOnSystemUiVisibilityChangeListener(
					// 監視対象の SYSTEM_UI_FLAG_HIDE_NAVIGATION も調べる事
					new OnSystemUiVisibilityChangeListener()
					{
						@Override
						public void onSystemUiVisibilityChange( int iFlag ){
							// デバッグ側？
							if( spActivity.IsDebugEnabled() ){
								// Flags are shown as eight hex digits; e.g. 5 gives 0x00000005 and
								// adds both the low-profile and fullscreen notes.
								String log_str = "切り替わった → " + String.format("0x%1$08x",iFlag);
								if( (iFlag & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0 ){
									log_str = log_str + "\n (_LOW_PROFILE)";
								}
								if( (iFlag & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ){
									log_str = log_str + "\n (_FULLSCREEN)";
								}
								
								// ログ出力
								Log( log_str );
							}
						}
					} );
			
		}
	}
	
	@Override
	public void onPause(){
		// The owning activity must forward its pause and resume here so that the GL thread stops
		// and restarts.
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
}
