/*
 * Stand-in for the store (Google Play) and its in-app billing service (version 3), a host that is
 * not here. It answers unpaid: it knows no products and owns nothing until a test's own call adds
 * them (addProduct, addOwned), and a purchase does not go through unless a test's own call says it
 * is paid (pay). Purchases are signed with a key of its own. install registers it with Robolectric
 * so that bindService reaches it, the way a device has the store installed.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInStore extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_NOT_OWNED = 8;
    /** Owned purchases are listed this many a page, the rest behind a continuation token. */
    static final int PAGE_SIZE = 2;

    private final Application m_App;
    private final PrivateKey m_Key;
    private final Map<String, JSONObject> m_Products = new LinkedHashMap<String, JSONObject>();
    /** Owned purchases, purchase token to purchase JSON. */
    private final Map<String, String> m_Owned = new LinkedHashMap<String, String>();
    private boolean m_Paid = false;
    private Intent m_PurchaseResult = null;

    private StandInStore(Application app) throws Exception {
        m_App = app;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        m_Key = generator.generateKeyPair().getPrivate();
    }

    public static StandInStore install(Application app) throws Exception {
        StandInStore store = new StandInStore(app);
        ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(component);
        pm.addIntentFilterForService(component, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(component, store);
        return store;
    }

    /** A test's own call: the store sells this product. */
    public void addProduct(String sku, String title, String price) throws JSONException {
        m_Products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("title", title).put("price", price).put("description", title));
    }

    /** A test's own call: the user owns this product from before. */
    public void addOwned(String sku) throws Exception {
        own(m_App.getPackageName(), sku, "");
    }

    /** A test's own call: the next purchases are paid. */
    public void pay() {
        m_Paid = true;
    }

    /** What the purchase screen returned for the last paid purchase. */
    public Intent purchaseResult() {
        return m_PurchaseResult;
    }

    public Map<String, String> owned() {
        return m_Owned;
    }

    private String own(String packageName, String sku, String payload) throws Exception {
        String token = UUID.randomUUID().toString();
        String json = new JSONObject().put("orderId", "standin." + token).put("packageName", packageName)
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", token).toString();
        m_Owned.put(token, json);
        return json;
    }

    private String sign(String json) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(m_Key);
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only the "inapp" type at API 3 or above is supported here; Google Play also answers OK
        // for "subs" where subscriptions are supported, while this returns
        // RESULT_BILLING_UNAVAILABLE for them.
        return (apiVersion >= 3 && "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (m_Products.containsKey(sku)) {
                details.add(m_Products.get(sku).toString());
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!m_Products.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        // The outcome is settled here, before any purchase screen. Google Play returns a
        // BUY_INTENT with RESULT_OK and reports a cancel as RESPONSE_CODE 1 in the purchase
        // activity's result. This returns RESULT_USER_CANCELED from getBuyIntent itself unless pay
        // was called.
        if (!m_Paid) {
            return response(RESULT_USER_CANCELED);
        }
        try {
            // The purchase is owned at once, and its result is kept for purchaseResult instead of
            // being delivered to the caller's activity. An sku already owned is bought again,
            // where Google Play answers ITEM_ALREADY_OWNED (7).
            String json = own(packageName, sku, developerPayload);
            m_PurchaseResult = new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_App, 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Type and package name are ignored here: every owned purchase comes back, whatever
        // package or type was asked for.
        List<String> tokens = new ArrayList<String>(m_Owned.keySet());
        int from = (continuationToken == null) ? 0 : Integer.parseInt(continuationToken);
        int to = Math.min(from + PAGE_SIZE, tokens.size());
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        try {
            for (String token : tokens.subList(from, to)) {
                String json = m_Owned.get(token);
                skus.add(new JSONObject(json).getString("productId"));
                data.add(json);
                signatures.add(sign(json));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        if (to < tokens.size()) {
            bundle.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(to));
        }
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return (m_Owned.remove(purchaseToken) != null) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
