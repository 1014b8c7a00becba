/*
 * Parses a product-details JSON string into its ID, type, price, title and description, and keeps
 * the raw JSON for toString. The one-argument constructor sets the item type to "inapp". Missing
 * keys become empty strings, and only JSON that cannot be parsed throws JSONException.
 */
package lib.smart.frame.game;

import org.json.JSONException;
import org.json.JSONObject;

class SkuDetails {
   String    m_ItemType;        // ITEM_TYPE_INAPP or ITEM_TYPE_SUBS
   String    m_Sku;
   String    m_Type;
   String    m_Price;
   String    m_Title;
   String    m_Description;
   String    m_Json;

   public SkuDetails(String jsonSkuDetails) throws JSONException {
      this("inapp", jsonSkuDetails);
   }

   public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
      m_ItemType = itemType;
      m_Json = jsonSkuDetails;
      JSONObject o = new JSONObject(m_Json);
      m_Sku = o.optString("productId");
      m_Type = o.optString("type");
      // The price is stored exactly as the JSON gives it; PurchaseProc strips the non-digits when
      // it needs a bare number.
      m_Price = o.optString("price");
      m_Title = o.optString("title");
      m_Description = o.optString("description");
   }

	public String getSku() {
		return m_Sku;
	}
	public String getType() {
		return m_Type;
	}
	public String getPrice() {
		return m_Price;
	}

	public String getTitle() {
		return m_Title;
	}

	public String getDescription() {
		return m_Description;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + m_Json;
	}
}
