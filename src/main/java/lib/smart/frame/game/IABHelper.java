/*
 * Wraps version 3 of the store's in-app billing service for a single activity. startSetup binds
 * the service and hands its support check to a listener. The query and consume methods each make
 * their store calls on a fresh thread and post the outcome through m_Handler. launchPurchaseFlow
 * calls the store on the caller's thread and keeps its listener pending until handleActivityResult
 * sees the same request code. Every outcome reaches a listener as an IABResult, carrying either a
 * store response code or one of the negative helper codes, and getResponseDesc names either kind.
 */
package lib.smart.frame.game;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-app billing through version 3 of the store's billing service, for PurchaseProc. startSetup
 * binds the service; createHander must then run on the UI thread, because the async calls work in
 * a background thread and deliver their listeners through its handler.
 */
class IABHelper {
    static final String TAG = "IABHelper";
    /**
     * Sent with every store call; setup reports success only if isBillingSupported accepts this
     * version for "inapp" items.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String STORE_PACKAGE = "com.android.vending";

    // ストアの応答コード
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Setup reports 2 when the bound binder gives no service interface, and 3 when no billing
     * service matches or binding fails.
     */
    static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // このクラス独自のエラーコード
    static final int IABHELPER_ERROR_EXCEPTION = -1001;
    /**
     * The helper codes run down one at a time from -1001, so getResponseDesc can find their text
     * at index IABHELPER_ERROR_EXCEPTION - code.
     */
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_USER_CANCELED = -1003;
    static final int IABHELPER_UNKNOWN_RESULT = -1004;
    static final int IABHELPER_MISSING_TOKEN = -1005;

    /**
     * Indexed directly by a store code from 0 to 8.
     */
    private static final String[] RESPONSE_DESC = {
        "OK", "User canceled", "Service unavailable", "Billing unavailable", "Item unavailable",
        "Developer error", "Error", "Item already owned", "Item not owned" };
    /**
     * Order must follow the helper codes -1001, -1002, -1003, -1004, -1005, because the index is
     * -1001 minus the code.
     */
    private static final String[] HELPER_DESC = {
        "Exception during the store call", "Bad response from the store", "User canceled",
        "Unknown purchase result", "Purchase has no token" };

    // ストアとやり取りする Bundle のキー
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    static final String DETAILS_LIST = "DETAILS_LIST";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    /**
     * The two _LIST keys hold parallel lists from one getPurchases page, matched by index; the
     * continuation token asks for the next page.
     */
    static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Called from onServiceConnected, or straight away on the caller's thread when no binding
     * could be made.
     */
    interface OnIABSetupFinishedListener {
        void OnIABSetupFinished(IABResult result);
    }
    /**
     * Posted through m_Handler; on failure the inventory is a new, empty one.
     */
    interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IABResult result, Inventory inventory);
    }
    /**
     * Posted through m_Handler; the map is empty on failure.
     */
    interface QuerytGetPurchaseItemFinishedListener {
        void onQueryGetPurchaseItemFinished(IABResult result, Map<String, SkuDetails> SkuDetailMap);
    }
    /**
     * Called at once from launchPurchaseFlow when the launch fails, or later from
     * handleActivityResult; purchase is null unless the purchase succeeded.
     */
    interface OnIABPurchaseFinishedListener {
        void OnIABPurchaseFinished(IABResult result, Purchase purchase);
    }
    interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IABResult result);
    }

    private Activity m_Activity;
    private boolean m_DebugLog = false;
    /**
     * Null until the service connects, and again after a disconnect or dispose; a store call made
     * while it is null throws, and the catch blocks turn that into code -1001.
     */
    private IInAppBillingService m_Service = null;
    private ServiceConnection m_Connection = null;
    /**
     * Built by createHander on the thread that calls it; every async method posts through it, so
     * it must exist before the first of them runs.
     */
    private Handler m_Handler = null;
    /**
     * Only one purchase can be pending: a second launch overwrites the request code and listener
     * of the first.
     */
    private int m_RequestCode = 0;
    /**
     * Non-null only between a successful launch and the result that handleActivityResult consumes.
     */
    private OnIABPurchaseFinishedListener m_PurchaseListener = null;

    IABHelper(Activity activity) {
        m_Activity = activity;
    }

    void enableDebugLogging(boolean enable) {
        m_DebugLog = enable;
    }

    private void logDebug(String msg) {
        if (m_DebugLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * For example, 5 gives "5:Developer error"; -1003 gives index -1001 - (-1003) = 2 and so
     * "-1003:User canceled"; 9 or -1006 falls through to "Unknown response".
     */
    static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESC.length) {
            return code + ":" + RESPONSE_DESC[code];
        }
        int index = IABHELPER_ERROR_EXCEPTION - code;
        if (index >= 0 && index < HELPER_DESC.length) {
            return code + ":" + HELPER_DESC[index];
        }
        return code + ":Unknown response";
    }

    // 例外を結果に変換
    private static IABResult failure(Exception e) {
        // An IABException already carries the code and message it was thrown with.
        if (e instanceof IABException) {
            return ((IABException) e).getResult();
        }
        // A JSON parse failure counts as an unreadable store answer, code -1002.
        if (e instanceof JSONException) {
            return new IABResult(IABHELPER_BAD_RESPONSE, "Bad JSON from the store.");
        }
        // Any other exception, a RemoteException or a NullPointerException included, becomes -1001
        // with the exception's text.
        return new IABResult(IABHELPER_ERROR_EXCEPTION, e.toString());
    }

    // The store leaves the code out when it is OK, and may send it as an Integer or a Long.
    private static int getResponseCode(Bundle bundle) {
        // A null bundle and a missing key both count as OK.
        Object code = (bundle == null) ? null : bundle.get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        // A code that is present but not numeric is reported as -1002.
        return IABHELPER_BAD_RESPONSE;
    }

    //--------------------------------------------
    // ストアの課金サービスに接続する
    //--------------------------------------------
    void startSetup(final OnIABSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                m_Service = IInAppBillingService.Stub.asInterface(service);
                // Stays 2 if asInterface returned null, so the listener still gets a failure.
                int response = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
                try {
                    if (m_Service != null) {
                        response = m_Service.isBillingSupported(API_VERSION, m_Activity.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (Exception e) {
                    // A failing remote call ends setup with -1001 rather than leaving the listener
                    // uncalled.
                    response = IABHELPER_ERROR_EXCEPTION;
                }
                logDebug("Billing supported: " + response);
                // Only code 0 counts as success; any other code, such as 3, is passed on unchanged
                // with the generic "not supported" message.
                listener.OnIABSetupFinished(new IABResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing is not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later store calls then fail with -1001 until the service connects again.
                m_Service = null;
            }
        };

        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(STORE_PACKAGE);
        // Checking for a matching service first lets a device without the store get code 3 at once
        // instead of a binding that never connects.
        List<?> services = m_Activity.getPackageManager().queryIntentServices(intent, 0);
        if (services != null && !services.isEmpty()
                && m_Activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            // Recorded only when binding succeeded, so dispose unbinds only a live connection.
            m_Connection = connection;
        }
        else {
            // Delivered synchronously, before startSetup returns.
            listener.OnIABSetupFinished(new IABResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    // UIスレッドで呼ぶこと
    void createHander() {
        m_Handler = new Handler();
    }

    void dispose() {
        if (m_Connection != null) {
            m_Activity.unbindService(m_Connection);
        }
        m_Connection = null;
        m_Service = null;
        // Dropping the pending listener makes a late purchase result fall through
        // handleActivityResult, which then returns false.
        m_PurchaseListener = null;
    }

    //--------------------------------------------
    // 所有アイテムとその商品情報の問い合わせ
    //--------------------------------------------
    void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IABResult result;
                try {
                    String token = null;
                    // The first page is asked for with a null token, and the loop stops when the
                    // store returns no token or an empty one.
                    do {
                        Bundle owned = m_Service.getPurchases(API_VERSION, m_Activity.getPackageName(), ITEM_TYPE_INAPP, token);
                        int response = getResponseCode(owned);
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            throw new IABException(response, "Could not get the owned items.");
                        }
                        ArrayList<String> data_list = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                        ArrayList<String> signature_list = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                        if (data_list == null || signature_list == null) {
                            throw new IABException(IABHELPER_BAD_RESPONSE, "No owned items in the answer.");
                        }
                        for (int i = 0; i < data_list.size(); i++) {
                            // Data and signature are paired by position in the two lists.
                            Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data_list.get(i), signature_list.get(i));
                            // Keyed by product id, so a later record for the same id replaces an
                            // earlier one.
                            inventory.m_PurchaseMap.put(purchase.getSku(), purchase);
                        }
                        token = owned.getString(INAPP_CONTINUATION_TOKEN);
                    } while (!TextUtils.isEmpty(token));
                    // Details are fetched only for owned products; with none owned,
                    // querySkuDetails returns an empty map without calling the store.
                    inventory.m_SkuMap.putAll(querySkuDetails(new ArrayList<String>(inventory.m_PurchaseMap.keySet())));
                    result = new IABResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
                } catch (Exception e) {
                    // A fresh inventory stops the listener from seeing the pages read before the
                    // failure.
                    inventory = new Inventory();
                    result = failure(e);
                }
                final IABResult query_result = result;
                final Inventory query_inventory = inventory;
                // The listener runs on m_Handler's thread, not on this worker.
                m_Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(query_result, query_inventory);
                    }
                });
            }
        }).start();
    }

    //--------------------------------------------
    // 指定した商品の商品情報の問い合わせ
    //--------------------------------------------
    void queryGetPurchaseItemAsync(final List<String> skus, final QuerytGetPurchaseItemFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, SkuDetails> details;
                IABResult result;
                try {
                    details = querySkuDetails(skus);
                    result = new IABResult(BILLING_RESPONSE_RESULT_OK, "Product details received.");
                } catch (Exception e) {
                    // The listener gets an empty map on failure, never null.
                    details = new LinkedHashMap<String, SkuDetails>();
                    result = failure(e);
                }
                final IABResult query_result = result;
                final Map<String, SkuDetails> query_details = details;
                m_Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryGetPurchaseItemFinished(query_result, query_details);
                    }
                });
            }
        }).start();
    }

    private Map<String, SkuDetails> querySkuDetails(List<String> skus) throws Exception {
        Map<String, SkuDetails> details = new LinkedHashMap<String, SkuDetails>();
        // An empty list returns at once, without a store call.
        if (skus.isEmpty()) {
            return details;
        }
        Bundle query = new Bundle();
        // Copied because putStringArrayList takes an ArrayList, while the caller may pass any
        // List.
        query.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(skus));
        Bundle answer = m_Service.getSkuDetails(API_VERSION, m_Activity.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = getResponseCode(answer);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IABException(response, "Could not get the product details.");
        }
        ArrayList<String> json_list = answer.getStringArrayList(DETAILS_LIST);
        if (json_list == null) {
            throw new IABException(IABHELPER_BAD_RESPONSE, "No product details in the answer.");
        }
        for (String json : json_list) {
            SkuDetails sku_details = new SkuDetails(ITEM_TYPE_INAPP, json);
            // LinkedHashMap keeps the order of the store's answer, which
            // Inventory.getSkuDetailsProductID depends on.
            details.put(sku_details.getSku(), sku_details);
        }
        return details;
    }

    //--------------------------------------------
    // 購入画面の起動（結果は handleActivityResult へ）
    //--------------------------------------------
    void launchPurchaseFlow(String sku, int requestCode, OnIABPurchaseFinishedListener listener, String payload) {
        try {
            // Runs on the caller's thread, unlike the query and consume methods.
            Bundle buy = m_Service.getBuyIntent(API_VERSION, m_Activity.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = getResponseCode(buy);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // For example, a store answer of 7 gives the listener "7:Item already owned", with
                // no purchase.
                listener.OnIABPurchaseFinished(new IABResult(response, "Unable to buy " + sku + "."), null);
                return;
            }
            PendingIntent buy_intent = buy.getParcelable(BUY_INTENT);
            // Saved before the launch so handleActivityResult can match the result that comes back
            // to the activity.
            m_RequestCode = requestCode;
            m_PurchaseListener = listener;
            logDebug("Launching purchase of " + sku);
            // The activity must pass its activity results to handleActivityResult for the listener
            // to be called.
            m_Activity.startIntentSenderForResult(buy_intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // A failed launch, including a missing BUY_INTENT, leaves nothing pending for a stray
            // result to match.
            m_PurchaseListener = null;
            listener.OnIABPurchaseFinished(failure(e), null);
        }
    }

    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the activity handle results it started itself.
        if (requestCode != m_RequestCode || m_PurchaseListener == null) {
            return false;
        }
        OnIABPurchaseFinishedListener listener = m_PurchaseListener;
        // Cleared before the listener is called, so a repeated result with the same code is
        // ignored.
        m_PurchaseListener = null;

        Purchase purchase = null;
        IABResult result;
        // Read before the data check so it is ready for the branches below; a missing code counts
        // as OK.
        int response = getResponseCode(data == null ? null : data.getExtras());
        if (data == null) {
            result = new IABResult(IABHELPER_BAD_RESPONSE, "No data in the purchase result.");
        }
        else if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                // Parsing the purchase data can throw, and that is reported as -1002 in the catch
                // below.
                purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra(INAPP_PURCHASE_DATA),
                        data.getStringExtra(INAPP_DATA_SIGNATURE));
                result = new IABResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
            } catch (Exception e) {
                result = new IABResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
            }
        }
        else if (resultCode == Activity.RESULT_OK) {
            // The user confirmed but the store refused, so the store's own code is passed on.
            result = new IABResult(response, "Problem purchasing item.");
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            // RESULT_CANCELED is reported as -1003, whatever code the extras hold.
            result = new IABResult(IABHELPER_USER_CANCELED, "Purchase canceled.");
        }
        else {
            // Any other activity result becomes -1004, with the raw value in the message.
            result = new IABResult(IABHELPER_UNKNOWN_RESULT, "Purchase result " + resultCode + ".");
        }
        logDebug("Purchase result: " + result);
        listener.OnIABPurchaseFinished(result, purchase);
        return true;
    }

    //--------------------------------------------
    // 購入アイテムの消費
    //--------------------------------------------
    void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IABResult result;
                try {
                    // A missing purchase or token fails with -1005 before the store is contacted.
                    if (purchase == null || TextUtils.isEmpty(purchase.getToken())) {
                        throw new IABException(IABHELPER_MISSING_TOKEN, "Nothing to consume.");
                    }
                    // consumePurchase returns its code directly, not inside a Bundle.
                    int response = m_Service.consumePurchase(API_VERSION, m_Activity.getPackageName(), purchase.getToken());
                    result = new IABResult(response, response == BILLING_RESPONSE_RESULT_OK ?
                            "Consumed " + purchase.getSku() + "." : "Could not consume " + purchase.getSku() + ".");
                } catch (Exception e) {
                    result = failure(e);
                }
                final IABResult consume_result = result;
                m_Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener gets back the same purchase object it passed in, together
                        // with the outcome.
                        listener.onConsumeFinished(purchase, consume_result);
                    }
                });
            }
        }).start();
    }
}
