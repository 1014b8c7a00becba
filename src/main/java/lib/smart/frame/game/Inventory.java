package lib.smart.frame.game;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The purchases the user owns and the details of those products, keyed by product id, as
 * IABHelper.queryInventoryAsync found them. Empty when the query failed.
 */
class Inventory {
    Map<String, SkuDetails> m_SkuMap = new LinkedHashMap<String, SkuDetails>();
    Map<String, Purchase>   m_PurchaseMap = new LinkedHashMap<String, Purchase>();

    public Map<String, SkuDetails> getSkuDetailsMap() {
        return m_SkuMap;
    }

    public Purchase getPurchase(String sku) {
        return m_PurchaseMap.get(sku);
    }

    public int getSkuDetailsNum() {
        return m_SkuMap.size();
    }

    // Product ids in the order the store listed them.
    public String getSkuDetailsProductID(int index) {
        return new ArrayList<String>(m_SkuMap.keySet()).get(index);
    }

    // true while a purchase record remains in the inventory.
    public boolean EmptyPurchase() {
        return !m_PurchaseMap.isEmpty();
    }
}
