/*
 * Holds one purchase record parsed from the JSON string the billing service supplies, together
 * with its item type and signature. The constructor reads every field once, and the getters only
 * return them afterwards. The raw JSON and the signature are kept verbatim next to the parsed
 * values, so PurchaseProc can hand them on unchanged.
 */
package lib.smart.frame.game;

import org.json.JSONException;
import org.json.JSONObject;

class Purchase {
   String    m_ItemType;        // ITEM_TYPE_INAPP or ITEM_TYPE_SUBS
   String    m_OrderId;
   String    m_PackageName;
   String    m_Sku;
   long      m_PurchaseTime;
   int       m_PurchaseState;
   String    m_DeveloperPayload;
   String    m_Token;
   String    m_OriginalJson;
   String    m_Signature;

   public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
      m_ItemType = itemType;
      m_OriginalJson = jsonPurchaseInfo;
      JSONObject o = new JSONObject(m_OriginalJson);
      // The opt* reads give "" or 0 for missing keys instead of throwing; only JSON that cannot be
      // parsed raises JSONException.
      m_OrderId = o.optString("orderId");
      m_PackageName = o.optString("packageName");
      m_Sku = o.optString("productId");
      m_PurchaseTime = o.optLong("purchaseTime");
      m_PurchaseState = o.optInt("purchaseState");
      m_DeveloperPayload = o.optString("developerPayload");
      // The token comes from "token", falling back to "purchaseToken" when that key is absent; it
      // is "" if neither key is present.
      m_Token = o.optString("token", o.optString("purchaseToken"));
	   m_Signature = signature;
   }

	public String getItemType() {
		return m_ItemType;
	}

	public String getOrderId() {
		return m_OrderId;
	}

	public String getPackageName() {
		return m_PackageName;
	}

	public String getSku() {
		return m_Sku;
	}

	public long getPurchaseTime() {
		return m_PurchaseTime;
	}

	public int getPurchaseState() {
		return m_PurchaseState;
	}

	public String getDeveloperPayload() {
		return m_DeveloperPayload;
	}

	public String getToken() {
		return m_Token;
	}

	public String getOriginalJson() {
		return m_OriginalJson;
	}

	public String getSignature() {
		return m_Signature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + m_ItemType + "):" + m_OriginalJson;
	}
}
