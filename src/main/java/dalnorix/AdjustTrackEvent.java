/*
 * Sends tracking events to the Adjust SDK, optionally with a revenue amount in yen, and switches
 * the SDK's tracking on or off.
 */
package dalnorix;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

public final class AdjustTrackEvent {
	// イベントの送信
	public static void TrackEvent(String id){
	            
	    // AdjustEvent をインスタンス化
	    AdjustEvent adjustEvent = new AdjustEvent(id);
	    // イベントを送信
	    Adjust.trackEvent(adjustEvent);
	}
	// 課金額（円）付きイベントの送信
	public static void TrackCharges(String id, int revenue){
        // AdjustEvent をインスタンス化
        AdjustEvent adjustEvent = new AdjustEvent(id);
        // The int amount goes to the SDK as a revenue value in JPY.
        adjustEvent.setRevenue(revenue, "JPY");
	    // イベントを送信
	    Adjust.trackEvent(adjustEvent);
	}
	
	public static void SetTrackEnable(Boolean enabled){
		Adjust.setEnabled(enabled);
	}
}
