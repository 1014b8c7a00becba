/*
 * Native-driven text input: each instance is an EditText wrapped in its own FrameLayout, which is
 * added to the activity on construction and removed by Release. The field starts unfocusable and
 * becomes focusable only when tapped, which also shows the keyboard. Losing focus or confirming
 * single-line input hides the keyboard and makes it unfocusable again. Most setters post their
 * work through runOnUiThread, and input type changes build up in m_InputType before being applied.
 * Two input filters cap the length and can restrict the characters to a regular expression.
 */
package lib.smart.frame.game;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MyEditText extends EditText
{
	private GameActivity			m_Activity				 = null;
	/**
	 * Same object as this; lets the anonymous listener and Runnable bodies reach the view without
	 * qualifying this.
	 */
	private MyEditText				m_EditText				 = null;
	private MyFrameLayout 			m_Layout 				 = null;
	/**
	 * InputType bit set kept in Java and pushed with setInputType after each change, so class and
	 * flag edits combine instead of overwriting each other.
	 */
	private int						m_InputType				 = 0;
	/**
	 * Regular expression that each inserted chunk must match in full; null lets all input through.
	 */
	private String					m_FilterStr				 = null;
	/**
	 * Maximum length given to the LengthFilter; 1000 unless setViewInputLimitNum changes it.
	 */
	private int						m_InputLimitNum			 = 0;
	

	// コンストラクタ
	public MyEditText( GameActivity act )
	{
		super(act);

		// activiyの保持
		m_Activity = act;
		
		// Thisをポインタ化（スレッド内でのinnerclass参照用）
		m_EditText = this;
		
		// setting
		setBackgroundColor(Color.TRANSPARENT);
		
		// create frame layout
		m_Layout = new MyFrameLayout( m_Activity );
		m_Layout.addView( m_EditText );
		m_Layout.setForeground( m_EditText.getBackground());
		m_Layout.setBackgroundColor(Color.TRANSPARENT);
		
		// Init defaults
		m_InputType = InputType.TYPE_CLASS_TEXT;
		m_FilterStr = null;
		m_InputLimitNum = 1000;

		// create
		m_Activity.addViewLayout( m_Layout );
		
		// setting editview 
		m_EditText.setFocusable( false );
		// Both focus flags start off, so the field cannot take focus or open the keyboard until
		// the click listener turns them on.
		m_EditText.setFocusableInTouchMode( false );
		m_EditText.setInputType( m_InputType );
		m_EditText.setBackgroundColor(Color.TRANSPARENT);
		m_EditText.setPadding(0, 0, 0, 0);
		m_EditText.setSingleLine(true);
		m_EditText.setEllipsize(TextUtils.TruncateAt.END);
		m_EditText.setGravity(Gravity.START);
		
		// フォーカスチェンジイベントに反応
		this.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				// ログ
				GameSystem.DEBUG_PRINTF("MyEditText",
					"Hint = " + m_EditText.getHint()+ " : onFocusChange = " + hasFocus + "   : [" + this + "]");

				// Losing focus hides the keyboard and turns focusability off, restoring the state
				// that the click listener undoes on the next tap.
				if( hasFocus == false )
				{
					// キーボードを強制的に隠す
					InputMethodManager imm = (InputMethodManager)m_Activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					m_EditText.setFocusable( false );
					m_EditText.setFocusableInTouchMode( false );
				}
			}
		});

		// クリック時に入力開始処理
	    this.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v)
	        {
	        	// ログ
	        	GameSystem.DEBUG_PRINTF("MyEditText",
	        		"Hint = " + m_EditText.getHint()+ " : onClick = " + m_EditText.isFocused() + "   : [" + this + "]");
                    // Focus状態に
                	m_EditText.setFocusable( true );
                	// Focusability has to be enabled first, because requestFocus is refused while
                	// the view is unfocusable.
                	m_EditText.setFocusableInTouchMode( true );
                	m_EditText.requestFocus();

                	// キーボードを強制的に表示
                	InputMethodManager imm = (InputMethodManager)m_Activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(m_EditText, 0);
	        }
	    });
	    
	    // キーのイベントに反応
	    this.setOnEditorActionListener(new TextView.OnEditorActionListener(){
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	        {
	        	// エンターキーが押された場合（外部キーボードでの入力時に対応）
	            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
	            {
	            	// テキスト入力タイプの場合、外部キーから確定された場合を考慮しIMEも終了せる
	            	int multi_line = m_InputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE;
	            	// Without the multi-line flag, Enter or Done confirms the input: the keyboard
	            	// is hidden and focusability turned off, which drops focus. With the flag set,
	            	// Enter inserts a newline instead.
	            	if( multi_line != InputType.TYPE_TEXT_FLAG_MULTI_LINE )
	            	{
                    	// キーボードを強制的に隠して　Focus状態解除させる
                    	InputMethodManager imm = (InputMethodManager)m_Activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    	imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                    	imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);	
	            		// softkeyboard状態へ移行を抑制
	                    m_EditText.setFocusable( false );
	                    m_EditText.setFocusableInTouchMode( false );
	            	} 
					else
					{
	            		// keydownは無視させる
	            		if( event != null && event.getAction() == KeyEvent.ACTION_UP ){
	            			// エンター押されたときはその場に\nを入れ込む
    	        				String replaceText = "\n";
	            				// Only key-up inserts, so one Enter press adds one newline. min
	            				// and max order the selection, which can run backwards, e.g. start
	            				// 7 and end 3 replace the range 3 to 7.
	            				int start = m_EditText.getSelectionStart();
	            				int end = m_EditText.getSelectionEnd();
	    	        			Editable editable = m_EditText.getText();
	    	        			editable.replace(Math.min(start, end), Math.max(start, end),replaceText);
	            		}
	            	}
	            }
	            // Returning true consumes every editor action, including ones that matched neither
	            // branch, so the default handling never runs.
	            return true;
	        }
	    });

	    // フィルター（文字数制限・文字選択）
	    InputFilter[] filter = { new InputFilter.LengthFilter( m_InputLimitNum), new TextFilter() };
	    // The order matters: setViewInputLimitNum replaces index 0 and carries index 1 over as the
	    // TextFilter.
	    this.setFilters(filter);
	}

	/**
	 * Takes exactly the sizes in the parent's measure specs and ignores what the child wants, so
	 * the layout params set through the activity decide the field's box.
	 */
	private class MyFrameLayout extends FrameLayout
	{
		public MyFrameLayout(Context context) {
	    	super(context);
	    }
	    
	    @Override
	    protected void onMeasure(int widthMeasureSpec, 
				int heightMeasureSpec) 
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
							MeasureSpec.getSize(heightMeasureSpec));
		}
	}

	/**
	 * @brief  viewの位置・大きさを設定
	 * @param  int : X座標
	 * @param  int : Y座標
	 * @param  int : 幅
	 * @param  int : 高さ
	 * @return -
	 */
	public void setViewLayout( final int x, final int y, final int w, final int h )
	{
		// Position and size changes go through the activity on the UI thread; these four setters
		// differ only in which of x, y, width and height they update.
		m_Activity.runOnUiThread( new Runnable(){
			public void run(){
	    		m_Activity.updateViewLayoutParam( m_Layout, x, y, w, h );
			}
		});
	}


	/**
	 * @brief  オブジェクトの位置を設定
	 * @param  int : X座標
	 * @param  int : Y座標
	 * @return -
	 */
	public void setViewPos( final int x, final int y )
	{
		m_Activity.runOnUiThread( new Runnable(){
			public void run(){
				m_Activity.updateViewLayoutParamAtPos( m_Layout, x, y );
			}
		});
	}

	/**
	 * @brief  オブジェクトの幅を設定
	 * @param  int : 幅
	 * @return -
	 */
	public void setViewWidth( final int w )
	{
		m_Activity.runOnUiThread( new Runnable(){
			public void run(){
				m_Activity.updateViewLayoutParamAtWidth( m_Layout, w );
			}
		});
	}

	/**
	 * @brief  オブジェクトの高さを設定
	 * @param  int : 高さ
	 * @return -
	 */
	public void setViewHeight( final int h )
	{
		m_Activity.runOnUiThread( new Runnable(){
			public void run(){
				m_Activity.updateViewLayoutParamAtHeight( m_Layout, h );
			}
		});
	}

	
	/**
	 * @brief  オブジェクトにヒントとなるテキストを設置
	 * @param  String : ヒントテキスト
	 * @return -
	 */
	public void setViewHintText( final String hint_str )
	{
		m_Activity.runOnUiThread( new Runnable(){
			public void run(){
				m_EditText.setHint( hint_str );
			}
		});
	}

	/**
	 * @brief  オブジェクトにテキストを設置
	 * @param  String : テキスト
	 * @return -
	 */
	public void setViewText( final String str )
	{
		m_Activity.runOnUiThread( new Runnable(){
			public void run(){
				m_EditText.setText( str );
			}
		});
	}
	
	/**
	 * @brief  オブジェクトのテキスト色を設定
	 * @param  int : 色 (0xAARRGGBB)
	 * @return -
	 */
	public void setViewTextColor( final int color )
	{
		m_Activity.runOnUiThread( new Runnable(){
			public void run(){
				m_EditText.setTextColor( color );
			}
		});
	}

	/**
	 * @brief  オブジェクトのヒントテキスト色を設定
	 * @param  int : 色 (0xAARRGGBB)
	 * @return -
	 */
	public void setViewHintColor( final int color )
	{
		m_Activity.runOnUiThread( new Runnable(){
			public void run(){
				m_EditText.setHintTextColor( color );
			}
		});
	}

	/**
	 * @brief  オブジェクトのフォントサイズを設定（ピクセル）
	 * @param  float : サイズ
	 * @return -
	 */
	public void setViewTextSize( final float size )
	{
		m_Activity.runOnUiThread( new Runnable(){
			public void run(){
				// COMPLEX_UNIT_PX takes the size as raw pixels, so 24 gives 24 px whatever the
				// density or font scale.
				m_EditText.setTextSize( TypedValue.COMPLEX_UNIT_PX, size );
			}
		});
	}


	/**
	 * @brief  オブジェクトのタイプを設定（入力種類の無指定）
	 * @param  -
	 * @return -
	 */
	public void setViewInputTypeNone( )
	{
		m_Activity.runOnUiThread( new Runnable(){
			public void run(){
				// The class bits are cleared before the new class is set so text and number never
				// overlap; the capitals flag is cleared because only the alphabet setter keeps it.
				inputTypeFlgOff( InputType.TYPE_MASK_CLASS );
				inputTypeFlgOn( InputType.TYPE_CLASS_TEXT );
				inputTypeFlgOff( InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS );
				m_EditText.setInputType( m_InputType );
			}
		});
	}

	/**
	 * @brief  オブジェクトのタイプを設定（数値入力）
	 * @param  -
	 * @return -
	 */
	public void setViewInputTypeNum( )
	{
		m_Activity.runOnUiThread( new Runnable(){
			public void run(){
				inputTypeFlgOff( InputType.TYPE_MASK_CLASS );
				inputTypeFlgOn( InputType.TYPE_CLASS_NUMBER );
				inputTypeFlgOff( InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS );
				m_EditText.setInputType( m_InputType );
			}
		});
	}

	/**
	 * @brief  オブジェクトのタイプを設定（半角アルファベット大文字）
	 * @param  -
	 * @return -
	 */
	public void setViewInputTypeAlphabetBig( )
	{
		m_Activity.runOnUiThread( new Runnable(){
			public void run(){
				inputTypeFlgOff( InputType.TYPE_MASK_CLASS );
				inputTypeFlgOn( InputType.TYPE_CLASS_TEXT );
				inputTypeFlgOn( InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS );
				m_EditText.setInputType( m_InputType );
			}
		});
	}

	/**
	 * @brief  オブジェクトのタイプを設定（複数行入力）
	 * @param  boolean : 複数行チェック
	 * @return -
	 */
	public void setViewInputLineMulti( final boolean flg )
	{
		m_Activity.runOnUiThread( new Runnable(){
			public void run(){
				if( flg == true )
				{
					// The Enter handling in the editor action listener reads this same flag from
					// m_InputType, so it switches between confirming and inserting newlines.
					inputTypeFlgOn( InputType.TYPE_TEXT_FLAG_MULTI_LINE );
					m_EditText.setInputType( m_InputType );
					m_EditText.setVerticalScrollBarEnabled(true);		// スクロール可能
					m_EditText.setSingleLine(false);					// シングルライン無効
				}
				else
				{
					inputTypeFlgOff( InputType.TYPE_TEXT_FLAG_MULTI_LINE );
					m_EditText.setInputType( m_InputType );
					m_EditText.setVerticalScrollBarEnabled(false);		// スクロール不能
					m_EditText.setSingleLine(true);						// シングルライン有効
				}
			}
		});
	}

	// 入力フィルター文字列
	public void setFilterStr( String filter_str )
	{
		// Not posted to the UI thread. The new pattern applies from the next edit on, and text
		// already entered is not checked again.
		m_FilterStr = filter_str;
	}	

	// 入力フィルター文字列をクリア
	public void clearFilterStr( )
	{
		m_FilterStr = null;
	}	

	/**
	 * @brief  オブジェクトに対して入力時のパスワードマスク表示設定
	 * @param  boolean : パスワードマスク表示の有無
	 * @return -
	 */
	public void setViewPasswordMask( final boolean flg )
	{
		m_Activity.runOnUiThread( new Runnable(){
			public void run(){
				// Picks the password variation that matches the class already set, number or text;
				// any other class leaves the type as it is. The result therefore depends on
				// calling the class setters first.
				int class_type = m_InputType & InputType.TYPE_MASK_CLASS;
				int mask_type = 0;
				if( (class_type & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER ) {
						mask_type = InputType.TYPE_NUMBER_VARIATION_PASSWORD;
				} else if( (class_type & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT ) {
						mask_type = InputType.TYPE_TEXT_VARIATION_PASSWORD;
				}
				if( mask_type != 0 ) {
					if( flg == true ){
						inputTypeFlgOn( mask_type );
					}	
					else
					{
						inputTypeFlgOff( mask_type );
					}
					m_EditText.setInputType( m_InputType );
				}
			}
		});
	}

	/**
	 * @brief  オブジェクトに対して文字数制限を設ける
	 * @param  int : 制限数
	 * @return -
	 */
	public void setViewInputLimitNum( final int limit_num )
	{
		m_Activity.runOnUiThread( new Runnable(){
			public void run(){
				m_InputLimitNum = limit_num;
				// getFilters()[1] keeps the TextFilter from the constructor. LengthFilter only
				// limits new input, so text already longer than the new limit stays as it is.
				InputFilter[] input_filter = { new InputFilter.LengthFilter( m_InputLimitNum ), getFilters()[1] };
				m_EditText.setFilters( input_filter ); 
			}
		});
	}


	/**
	 * @brief  オブジェクトの表示/非表示切替
	 * @param  boolean : 表示/非表示
	 * @return -
	 */
	public void setViewDisp( final boolean flg )
	{
		m_Activity.runOnUiThread( new Runnable(){
			public void run(){
				if( flg )
				{
					// INVISIBLE hides the text field but keeps its place inside the frame layout,
					// unlike GONE.
					m_EditText.setVisibility( View.VISIBLE );
				}
				else
				{
					m_EditText.setVisibility( View.INVISIBLE );
				}
			}
		});
	}

	/**
	 * @brief  オブジェクトの入力された文字の取得
	 * @param  -
	 * @return CharSequence : オブジェクトに入力された文字列
	 */
	public CharSequence getViewInputStr()
	{
		// Reads the text directly instead of posting to the UI thread, and returns a String copy
		// of it.
		return getText().toString();
	}

	/**
	 * @brief  オブジェクト解放
	 * @param  -
	 * @return -
	 */
	public void Release( )
	{
		m_Activity.runOnUiThread( new Runnable(){
			public void run(){
	    		// The frame is detached from the activity first, then the text field is taken out
	    		// of the frame.
	    		m_Activity.removeViewLayout( m_Layout );
				m_Layout.removeView( m_EditText );
			}
		});
	}

	/**
	 * @brief  フラグON
	 * @param  int : フラグ
	 * @return None
	 */
	private void inputTypeFlgOn(int flg)
	{
		// e.g. TYPE_CLASS_TEXT (0x1) with TYPE_TEXT_FLAG_MULTI_LINE (0x20000) turned on gives
		// 0x20001.
		m_InputType |= flg;
	}

	/**
	 * @brief  フラグOFF
	 * @param  int : フラグ
	 * @return None
	 */
	private void inputTypeFlgOff(int flg)
	{
		// Clears only the given bits, e.g. turning off 0x20000 in 0x20001 leaves 0x1.
		m_InputType &= (~flg);
	}

	/**
	 * @brief  InputFilter（フィルター文字列に一致しない入力を弾く）
	 */
	public class TextFilter implements InputFilter
	{
		@Override
	    public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend )
		{
			// 通す文字
			if( m_FilterStr != null )
			{
				// String.matches needs the whole chunk to match, e.g. with "[0-9]*" typing "a"
				// becomes "". An empty source, as on deletion, falls through to return "", so the
				// deletion still happens.
				if( (source.length() > 0)
				&&	source.toString().matches(m_FilterStr))
				{
					return source;
				}
			}
			else
			{
				return source;
			}

			// 許可されない入力は「""」に置き換える
			return "";
	    }
	}

	
}
