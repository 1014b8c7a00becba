/*
 * Runs in-app billing for a caller that polls instead of receiving callbacks. Each operation is
 * started by one method and finished by an IABHelper listener that sets a flag, and a matching
 * wait or check method reports that flag. A typical path is setup, SetSkusList, setupStep or
 * getPurchaseItemStep polled with waitSetup or waitGetPurchaseItem, then launchPurchaseFlow with
 * waitlaunchPurchaseFlow, consumeAsync with waitconsumeAsync, and endStep. Any failing stage sets
 * m_Error, m_ErrorMsg and m_ErrorCode, so after a wait ends, ChkError tells success from failure.
 * onActivityResult hands activity results to the helper.
 */
package lib.smart.frame.game;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class PurchaseProc {
	private Activity m_Activity;
	/**
	 * The request code passed with launchPurchaseFlow; the same code reaches the helper again
	 * through onActivityResult.
	 */
	static final int RC_REQUEST = 10001;    // arbitrary request code for the purchase
	static final int STEP_INIT = 0;
	static final int STEP_SETUP = 1;
	static final int STEP_WAIT_SETUP = 2;
	static final int STEP_WAIT_INVENTORY = 3;
	static final int STEP_LAUNCHPURCHASE = 4;
	static final int STEP_WAIT_LAUNCHPURCHASE = 5;
	static final int STEP_CONSUME = 6;
	static final int STEP_WAIT_CONSUME = 7;
	static final int STEP_END = 8;
	static final int STEP_ERROR = 9;
    static final String TAG = "Purchase";
	/**
	 * Static so the static purchase listener can reach the live object. setup fills it only while
	 * it is empty and endStep clears it, so only one PurchaseProc is registered at a time.
	 */
	private static PurchaseProc		m_Instance = null;				// シーンインスタンス
	int   m_Step;											// 動作ステップ
	int   m_Result;
	IABHelper   	m_Helper;								// InAppBillingHelper
	boolean      	m_RunFlg;								// 動作フラグ
	/**
	 * True while a purchase flow is outstanding; the purchase listener clears it on both success
	 * and failure.
	 */
	boolean      	m_Pause;								// 一時停止フラグ
	boolean      	m_SetUpFlg;								// Helper起動フラグ
	boolean      	m_ConsumeOkFlg;							// 消費完了フラグ
	boolean      	m_InventoryFlg;							// アイテムがあるフラグ
	/**
	 * The same kind of flag for a consume request; the consume listener clears it on both
	 * outcomes.
	 */
	boolean      	m_Pause2;								// 消費待ち一時停止フラグ

	/**
	 * Set when the product-detail query ends, or when its helper setup fails, and read by
	 * waitGetPurchaseItem.
	 */
	boolean      	m_FinishFlg;							// 購入アイテム取得完了フラグ

	Inventory		    m_Inventory;						// 課金情報
	Purchase		    m_Purchase;							// 商品情報
	Thread	    m_Thread;								// 課金スレッド
	boolean         m_ThreadStop;							// スレッド停止フラグ
	String          m_ErrorMsg = "";							// エラーメッセージ
	int				m_ErrorCode;							// Responseコード
	boolean			m_Error;								// 問題発生

	/**
	 * Filled either from the inventory or by the product-detail query; whichever listener ran last
	 * supplies the map.
	 */
	Map<String, SkuDetails> m_SkuDetailMap;					// 商品明細
	List<String>   m_SkusList;								// 問い合わせ商品ID

    /* 在庫問い合わせ完了時に呼ばれるリスナーです*/
    IABHelper.QueryInventoryFinishedListener m_GotInventoryListener = new IABHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IABResult result, Inventory inventory) {
		    // The setup-done flag is raised here, after the inventory has arrived, rather than
		    // when the helper setup finishes, so waitSetup only turns true once m_Inventory is
		    // filled or the setup has failed.
		    m_SetUpFlg = true;
            m_Inventory = inventory;
            m_SkuDetailMap = m_Inventory.getSkuDetailsMap();
        }
    };
    /* 購入アイテム問い合わせ完了時に呼ばれるリスナーです*/
    IABHelper.QuerytGetPurchaseItemFinishedListener m_GotGetPurchaseItemFinishedListener = new IABHelper.QuerytGetPurchaseItemFinishedListener() {
        @Override
        public void onQueryGetPurchaseItemFinished(IABResult result, Map<String, SkuDetails> SkuDetailMap) {
            // Replaces the detail map with the query result and signals waitGetPurchaseItem.
            m_SkuDetailMap = SkuDetailMap;
            m_FinishFlg = true;
        }
    };
    /* アイテム購入完了時に呼ばれるリスナー */
    static IABHelper.OnIABPurchaseFinishedListener m_PurchaseFinishedListener = new IABHelper.OnIABPurchaseFinishedListener() {
        @Override
        public void OnIABPurchaseFinished(IABResult result, Purchase purchase) {
		    // On failure the purchase is cleared and m_Pause lowered, so the wait ends either way
		    // and ChkError tells which outcome happened.
		    if (result.isFailure()) {
			    if(m_Instance != null){
				    m_Instance.m_Purchase =null;
				    m_Instance.m_Error = true;
				    m_Instance.m_Step = STEP_ERROR;
				    m_Instance.m_ErrorMsg = result.getMessage();
					m_Instance.m_ErrorCode = result.getResponse();
				    m_Instance.m_Pause = false;
			    }
			    return;
		    }
		    if(m_Instance != null){
			    m_Instance.m_Purchase = purchase;
			    m_Instance.m_Pause = false;
		    }
	    }
    };
    /* 消費完了時に呼ばれるリスナーです*/
    IABHelper.OnConsumeFinishedListener m_ConsumeFinishedListener = new IABHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IABResult result) {
		    GameSystem.DEBUG_PRINTF(TAG,"Consumption finished. Purchase: " + purchase + ", result: " + result);

		    if (result.isSuccess()) {
			    GameSystem.DEBUG_PRINTF(TAG,"Consumption successful. Provisioning.");
		    }
		    else {
			    m_Error = true;
			    m_Step = STEP_ERROR;
			    m_ErrorMsg = result.getMessage();
				m_ErrorCode = result.getResponse();
		    }
		    GameSystem.DEBUG_PRINTF(TAG,"End consumption flow.");
		    // Cleared on both outcomes, so the consume waits always end once this listener runs.
		    m_Pause2 = false;
	    }
    };

	//--------------------------------------------
	// Inventory内から、アイテムIDで検索をかけ合致するもののインベントリ情報を渡す
	//--------------------------------------------
	public String GetInventoryJson(String itemid) {
		// Returns "" when the inventory has no purchase for this ID; m_Inventory is expected to be
		// loaded by setupStep.
		Purchase pur = m_Inventory.getPurchase(itemid);
		return pur != null ? pur.getOriginalJson() : "";
	}

	//--------------------------------------------
	// Inventory内から、アイテムIDで検索をかけ合致するもののインベントリ署名を渡す
	//--------------------------------------------
	public String GetInventorySignature(String itemid) {
		Purchase pur = m_Inventory.getPurchase(itemid);
		return pur != null ? pur.getSignature() : "";
	}
	//--------------------------------------------
	// 購入情報のJSONを取得
	//--------------------------------------------
	public String GetPurchaseJson() {
		return m_Purchase.getOriginalJson();
	}
	//--------------------------------------------
	// 購入情報の署名を取得
	//--------------------------------------------
	public String GetSignature() {
		return m_Purchase.getSignature();
	}
	//--------------------------------------------
	// 問い合わせアイテムIDの登録
	//--------------------------------------------
	public void SetSkusList(String[] id){
        // IDs are appended to the existing list, so repeated calls accumulate them, duplicates
        // included; setup creates the list and endStep sets it to null.
        for(String value : id) {
	        m_SkusList.add(value);
        }
	}
	//------------------------------------------------------------------------------------------
	// 商品の説明をすべて取得
	//------------------------------------------------------------------------------------------
	public int GetSkuDetailNum() {
		// 0 before any product details have been loaded.
		return m_SkuDetailMap != null ? m_SkuDetailMap.size() : 0;
	}
	//------------------------------------------------------------------------------------------
	// 商品の説明の商品IDを取得
	//------------------------------------------------------------------------------------------
	public String GetSkuDetailProductID(String itemid) {
		// "" for an ID with no details.
		SkuDetails SkuDetail = m_SkuDetailMap.get(itemid);
		return SkuDetail != null ? SkuDetail.getSku() : "";
	}
	//------------------------------------------------------------------------------------------
	// 商品の説明の商品名を取得
	//------------------------------------------------------------------------------------------
	public String GetSkuDetailTitle(String itemid) {
		String s= "";
		SkuDetails SkuDetail = m_SkuDetailMap.get(itemid);

		if(SkuDetail != null){
			// 末尾の括弧書き（アプリ名）を取り除く
			Pattern pattern1 = Pattern.compile("\\(.*\\)$");
			s = pattern1.matcher(SkuDetail.getTitle()).replaceAll("");

		}
		return s;
	}

	//------------------------------------------------------------------------------------------
	// 商品の説明の商品の価格を取得
	//------------------------------------------------------------------------------------------
	public String GetSkuDetailPrice(String itemid) {
		SkuDetails SkuDetail = m_SkuDetailMap.get(itemid);
		// Keeps digits only, e.g. "¥1,200" becomes "1200" and "$1.99" becomes "199";
		// GetSkuDetailPriceStr returns the string as given.
		return SkuDetail != null ? SkuDetail.getPrice().replaceAll("[^0-9]", "") : "";
	}
	//------------------------------------------------------------------------------------------
	// 商品の説明の商品の価格を取得
	//------------------------------------------------------------------------------------------
	public String GetSkuDetailPriceStr(String itemid) {
		SkuDetails SkuDetail = m_SkuDetailMap.get(itemid);
		return SkuDetail != null ? SkuDetail.getPrice() : "";
	}
	public String GetInventoryeItemId(String itemid) {
		Purchase pur = m_Inventory.getPurchase(itemid);
		return pur != null ? pur.getSku() : "";
	}
	public String GetPurchaseItemId() {
		return m_Purchase.getSku();
	}
	public void SetInventoryFlg(boolean flg){
		m_InventoryFlg = flg;
	}
	public void SetConsumeOkFlg(boolean flg){
		m_ConsumeOkFlg = flg;
	}
	//------------------------------------------------------------------------------------------
	// Threadが動作中か？
	//------------------------------------------------------------------------------------------
	public boolean GetTreadActive() {
		return m_RunFlg;
	}
	//------------------------------------------------------------------------------------------
	// Errorが発生しているか？
	//------------------------------------------------------------------------------------------
	public boolean ChkError() {
		return m_Error;
	}
	//------------------------------------------------------------------------------------------
	// EROROR メッセージの取得
	//------------------------------------------------------------------------------------------
	public String GetErrorMsg() {
		return m_ErrorMsg;
	}
	//------------------------------------------------------------------------------------------
	// Response Code の取得
	//------------------------------------------------------------------------------------------
	public int GetErrorCode() {
		return m_ErrorCode;
	}
	//------------------------------------------------------------------------------------------
	// 問題Flagの強制変更
	//------------------------------------------------------------------------------------------
	public void SetError(boolean flg) {
		m_Error = flg;
	}
	//--------------------------------------------
	// 初期化（インスタンス未登録時のみ）
	//--------------------------------------------
	public void setup(Activity activity) {

		// While an instance is registered, a further call changes nothing, even when it comes from
		// a different object.
		if (m_Instance == null) {
        	m_Instance = this;
			m_Step = 0;
        	m_Helper = null;
       	 	m_RunFlg = false;
        	m_Pause = false;
			m_Pause2 = false;
        	m_SetUpFlg = false;

			m_Activity = activity;

        	m_Inventory = null;
			m_Purchase = null;
       	 	m_InventoryFlg = false;
        	m_ConsumeOkFlg = false;

			m_Thread = null;
        	m_ThreadStop = false;
			m_ErrorMsg = "";
			m_ErrorCode = 0;

			m_SkusList = new ArrayList<String>();
		}
	}

	//------------------------------------------------------------------------------------------
	// Helperを開いて購入アイテム情報を問い合わせる
	//------------------------------------------------------------------------------------------
	public void getPurchaseItemStep() {

		// A fresh helper is made each time. Its setup listener either records the error and ends
		// the wait at once, or goes on to query the details of the IDs in m_SkusList, and that
		// query's listener then sets m_FinishFlg.
		m_Helper = new IABHelper(m_Activity);
		m_Helper.enableDebugLogging(true);
		m_Helper.startSetup(new IABHelper.OnIABSetupFinishedListener() {
			@Override
			public void OnIABSetupFinished(IABResult result) {

				if (!result.isSuccess()) {
					if(m_Instance != null){
						m_Instance.m_Error = true;
						m_Instance.m_Step = STEP_ERROR;
						m_Instance.m_ErrorMsg = result.getMessage();
						m_Instance.m_ErrorCode = result.getResponse();
					}
					// Set on failure as well, so a caller polling waitGetPurchaseItem stops and
					// can then read ChkError.
					m_FinishFlg = true;
				}else{
					m_Helper.createHander();
					m_Helper.queryGetPurchaseItemAsync(m_SkusList,m_GotGetPurchaseItemFinishedListener);    
				}
			}
		}); 
	}
	//------------------------------------------------------------------------------------------
	// 購入商品情報の取得待ち
	//------------------------------------------------------------------------------------------
	public boolean waitGetPurchaseItem() {
		return m_FinishFlg;
	}
	//--------------------------------------------
	// Androidのゲーム内課金の下拵えになる、
	// Helperを開いてSHOP一般販売に使える商品一覧の取得
	//
	// インベントリを取得することが目的、この時点では商品購入は決まっていない。
	//--------------------------------------------
	public void setupStep() {

		// Same helper setup as getPurchaseItemStep, but it ends in an inventory query, whose
		// listener fills m_Inventory and the detail map.
		m_Helper = new IABHelper(m_Activity);
		m_Helper.enableDebugLogging(true);
		m_Helper.startSetup(new IABHelper.OnIABSetupFinishedListener() {
			@Override
			public void OnIABSetupFinished(IABResult result) {

				if (!result.isSuccess()) {
					if(m_Instance != null){
						m_Instance.m_Error = true;
						m_Instance.m_Step = STEP_ERROR;
						m_Instance.m_ErrorMsg = result.getMessage();
						m_Instance.m_ErrorCode = result.getResponse();
					}

					// Raised on failure so waitSetup stops waiting; on this path m_Inventory stays
					// null.
					m_SetUpFlg = true;

				}else{
					GameSystem.DEBUG_PRINTF("PurchaseProc.java","setupStep");
					m_Helper.createHander();
					m_Helper.queryInventoryAsync(m_GotInventoryListener);
				}
			}
		}); 
	}
	//--------------------------------------------
	// Androidのゲーム内課金のHelper起動の待ち
	//--------------------------------------------
	public boolean waitSetup() {
		return m_SetUpFlg;
	}
	//--------------------------------------------
	// 上記で取得したインベントリ情報の
	// 課金処理記録が残っているか
	// true:残っている
	// false:残っていない
	//--------------------------------------------
	public boolean emptyInventoryPurchace() {
		return m_Inventory.EmptyPurchase();
	}
	//--------------------------------------------
	// 上記で取得したインベントリ情報に
	// 指定アイテムの課金処理記録が残っているか
	// true:残っている
	// false:残っていない
	//--------------------------------------------
	public boolean emptyInventoryPurchaceItemID(String item_id) {
		Purchase pur = m_Inventory.getPurchase(item_id);
		// True when the inventory holds a purchase record for item_id.
		return pur != null;
	}
	//--------------------------------------------
	// 上記で取得したインベントリ情報の
	// 取得商品数
	//--------------------------------------------
	public int emptyInventoryPurchaceNum() {

		// Returns 0 while no inventory is loaded, that is before setupStep's query completes or
		// after endStep.
		return (m_Inventory == null) ? 0 :m_Inventory.getSkuDetailsNum();
	}
	//--------------------------------------------
	// 上記で取得したインベントリ情報の
	// 商品の商品パラメーター
	//--------------------------------------------
	public String getEmptyInventoryPurchaceProductID(int index) {

		// Returns null, not "", when no inventory is loaded; index is passed to the inventory
		// unchanged.
		return (m_Inventory == null) ? null : m_Inventory.getSkuDetailsProductID(index);

	}
	//--------------------------------------------
	// Androidのゲーム内課金の終了処理
	//--------------------------------------------
	public void endStep() {

        // The helper is disposed only if it exists, but every other field is reset regardless,
        // including the static m_Instance and the ID list, so setup has to run again before
        // SetSkusList or another flow.
        if (m_Helper != null) {
			m_Helper.dispose();
        }
		m_Helper = null;

		m_Inventory = null;
		m_Purchase = null;

		m_RunFlg = false;
		m_Step = 0;
		m_Pause = false;
		m_Pause2 = false;
		m_SetUpFlg = false;
		m_ConsumeOkFlg = false;
		m_Error = false;
		m_ErrorMsg = "";
		m_ErrorCode = 0;
		m_Instance = null;
		m_SkuDetailMap = null;
		m_SkusList = null;
	}
	//--------------------------------------------
	// 商品の購入
	//--------------------------------------------
	public void launchPurchaseFlow(String itemid,String payload) {

		// Raised before the flow starts, so waitlaunchPurchaseFlow reports false until the static
		// listener clears it.
		m_Pause = true;
		m_Helper.launchPurchaseFlow(itemid,RC_REQUEST,m_PurchaseFinishedListener,payload);

	}
	//--------------------------------------------
	// 商品の購入の待ち
	//--------------------------------------------
	public boolean waitlaunchPurchaseFlow() {
		return !m_Pause;
	}
	//--------------------------------------------
	// 購入情報があるか
	//--------------------------------------------
	public boolean emptyPurchase() {
		// True when a purchase is held; it is null after a failed flow, endStep or DestroyThread.
		return (m_Purchase != null);
	}
	//--------------------------------------------
	// 購入した商品の消費
	//--------------------------------------------
	public void consumeAsync(){
		GameSystem.DEBUG_PRINTF(TAG,"consumeAsync");
		// Raised before the asynchronous consume, so waitconsumeAsync reports false until the
		// consume listener clears it.
		m_Pause2 = true;
		m_Helper.consumeAsync(m_Purchase, m_ConsumeFinishedListener);
		GameSystem.DEBUG_PRINTF(TAG,"consumeAsync end");
	}
	//--------------------------------------------
	// 商品の消費の待ち
	//--------------------------------------------
	public boolean waitconsumeAsync() {
		return !m_Pause2;
	}	
	//--------------------------------------------
	// インベントリ内の商品の消費
	//--------------------------------------------
	public void inventoryconsumeAsync(String itemid){
		GameSystem.DEBUG_PRINTF(TAG,"inventoryconsumeAsync");
		m_Pause2 = true;
		// pur is null when the inventory has no purchase for itemid, and it is passed to the
		// helper in that state.
		Purchase pur = m_Inventory.getPurchase(itemid);
		GameSystem.DEBUG_PRINTF(TAG,"inventoryconsumeAsync" + pur);
		m_Helper.consumeAsync(pur, m_ConsumeFinishedListener);
		GameSystem.DEBUG_PRINTF(TAG,"inventoryconsumeAsync end");
	}
	//--------------------------------------------
	// インベントリ内の商品の消費の待ち
	//--------------------------------------------
	public boolean waitinventoryconsumeAsync() {
		// Reads the same m_Pause2 flag as waitconsumeAsync, since both consume paths share the
		// consume listener.
		return !m_Pause2;
	}

	//--------------------------------------------
	// スレッド停止処理
	//--------------------------------------------
	public void DestroyThread() {
		// Resets the same state as endStep but keeps m_Instance, the detail map and the ID list,
		// so the registered object and its IDs remain for another flow without calling setup
		// again.
		if (m_Helper != null) {
			m_Helper.dispose();
		}
		m_Helper = null;

		m_Inventory = null;
		m_Purchase = null;

		m_RunFlg = false;
		m_Step = 0;
		m_Pause = false;
		m_Pause2 = false;
		m_SetUpFlg = false;
		m_ConsumeOkFlg = false;
		m_Error = false;
		m_ErrorMsg = "";
		m_ErrorCode = 0;
	}

   public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
	   GameSystem.DEBUG_PRINTF(TAG,"onActivityResult(" + requestCode + "," + resultCode + "," + data);

	   // Pass on the activity result to the helper for handling
	   return m_Helper != null && m_Helper.handleActivityResult(requestCode, resultCode, data);
   }

   //--------------------------------------------
   // 現在の状態が課金ループに入って問題ないかどうかのChk
   // true:問題無し
   // false:問題あり
   //--------------------------------------------
   public boolean ChkEndSetup() {
	   // Amounts to returning m_SetUpFlg: true once setupStep's wait has ended, whether through
	   // success or failure.
	   boolean ret = false;

	   if(m_SetUpFlg)
	   {
		   ret = true;
	   }
	   return ret;
   }
   //--------------------------------------------
   // 現在の状態が課金ループに入って問題ないかどうかのChk
   // true:問題無し
   // false:問題あり
   //--------------------------------------------
   public boolean ChkNeedPayLoad() {
	   boolean ret = false;

	   // True only when setup has finished and Inventory.EmptyPurchase returns true; m_Inventory
	   // is read whenever m_SetUpFlg is set.
	   if(m_SetUpFlg)
	   {
		   if(m_Inventory.EmptyPurchase())
		   {
			   ret = true;
		   }
	   }
	   return ret;
   }
};
