/*
 * A single-line black text label that adds itself to the GameActivity layout as soon as it is
 * constructed. Its setters can be called from any thread: each captures its arguments as final
 * values and hands the real work to the activity's runOnUiThread, so the view itself is only
 * touched on the UI thread. Position and size changes go through the activity's
 * updateViewLayoutParam helpers rather than being set here. Release queues removal from the layout
 * the same way.
 */
package lib.smart.frame.game;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class MyTextView extends TextView {

    private GameActivity m_Activity;
    /**
     * Holds this so the anonymous Runnables can name the view without qualifying the outer
     * instance.
     */
    private MyTextView m_TextView;

    public MyTextView(GameActivity activity) {
        super(activity);
        m_Activity = activity;
        m_TextView = this;
        // Unlike the setters, this call is not posted, so it runs on whichever thread builds the
        // label.
        m_Activity.addViewLayout(m_TextView);
		m_TextView.setTextColor(Color.BLACK);
		m_TextView.setSingleLine(true);
    }

    public void setViewLayout(final int x, final int y, final int w, final int h) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Activity.updateViewLayoutParam(m_TextView, x, y, w, h);
            }
        });
    }

    public void setViewPos(final int x, final int y) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Activity.updateViewLayoutParamAtPos(m_TextView, x, y);
            }
        });
    }

    public void setViewWidth(final int w) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Activity.updateViewLayoutParamAtWidth(m_TextView, w);
            }
        });
    }

    public void setViewHeight(final int h) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Activity.updateViewLayoutParamAtHeight(m_TextView, h);
            }
        });
    }

	public void setViewText(final String str) {
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_TextView.setText(str);
			}
		});
	}

	public void setViewTextColor(final int color) {
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_TextView.setTextColor(color);
			}
		});
	}

	public void setViewTextSize(final float size) {
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Size is in raw pixels (COMPLEX_UNIT_PX), not scaled sp, so callers pass the
				// pixel height they have already computed.
				m_TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
		});
	}

	public void setViewDisp(final boolean flg) {
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                // Hiding uses INVISIBLE rather than GONE, so the label keeps its place in the
                // layout while hidden.
                if (flg == true) {
                    m_TextView.setVisibility(View.VISIBLE);
                } else {
                    m_TextView.setVisibility(View.INVISIBLE);
                }
			}
		});
	}

	/**
	 * Removal is queued like the setters, so changes posted earlier from the same thread are
	 * applied before the view leaves the layout.
	 */
	public void Release() {
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_Activity.removeViewLayout(m_TextView);
			}
		});
	}
}
