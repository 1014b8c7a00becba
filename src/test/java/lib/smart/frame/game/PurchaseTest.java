package lib.smart.frame.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.selvonia.tologra.MainActivity;
import standin.AppStart;
import standin.AppTest;
import standin.StandInStore;

public class PurchaseTest extends AppTest {
    private MainActivity activity;
    private PurchaseProc proc;

    @Before
    public void launch() {
        activity = AppStart.launch().get();
    }

    @After
    public void end() {
        activity.deletePurchase();
    }

    private StandInStore storeSelling() throws Exception {
        StandInStore store = StandInStore.install(RuntimeEnvironment.getApplication());
        store.addProduct("gem_s", "Gem S (Tologra)", "¥120");
        store.addProduct("gem_l", "Gem L (Tologra)", "¥1,200");
        proc = activity.createPurchase();
        proc.SetSkusList(new String[] { "gem_s", "gem_l" });
        proc.getPurchaseItemStep();
        idleUntil(proc::waitGetPurchaseItem);
        return store;
    }

    @Test
    public void paidPurchaseArrivesAndIsConsumed() throws Exception {
        StandInStore store = storeSelling();
        assertFalse(proc.ChkError());
        assertEquals(2, proc.GetSkuDetailNum());
        assertEquals("Gem S ", proc.GetSkuDetailTitle("gem_s"));
        assertEquals("1200", proc.GetSkuDetailPrice("gem_l"));

        store.pay();
        proc.launchPurchaseFlow("gem_l", "payload-1");
        assertFalse(proc.waitlaunchPurchaseFlow());
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, store.purchaseResult());
        assertTrue(proc.waitlaunchPurchaseFlow());
        assertFalse(proc.ChkError());
        assertEquals("gem_l", proc.GetPurchaseItemId());
        assertTrue(proc.GetPurchaseJson().contains("\"developerPayload\":\"payload-1\""));
        assertFalse(proc.GetSignature().isEmpty());

        proc.consumeAsync();
        idleUntil(proc::waitconsumeAsync);
        assertFalse(proc.ChkError());
        assertTrue(store.owned().isEmpty());

        proc.endStep();
        assertEquals(0, proc.GetSkuDetailNum());
        assertFalse(proc.ChkError());
    }

    @Test
    public void unpaidCanceledAndForeignResultsAreFailures() throws Exception {
        StandInStore store = storeSelling();
        proc.launchPurchaseFlow("gem_s", "");
        assertTrue(proc.waitlaunchPurchaseFlow());
        assertTrue(proc.ChkError());
        assertEquals(1, proc.GetErrorCode());
        assertTrue(store.owned().isEmpty());

        proc.SetError(false);
        store.pay();
        proc.launchPurchaseFlow("gem_s", "");
        int code = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        assertFalse(proc.onActivityResult(code + 1, Activity.RESULT_OK, store.purchaseResult()));
        assertFalse(proc.waitlaunchPurchaseFlow());
        assertTrue(proc.onActivityResult(code, Activity.RESULT_CANCELED, new Intent()));
        assertTrue(proc.waitlaunchPurchaseFlow());
        assertTrue(proc.ChkError());
        assertEquals(IABHelper.IABHELPER_USER_CANCELED, proc.GetErrorCode());

        proc.SetError(false);
        proc.launchPurchaseFlow("gem_unknown", "");
        assertTrue(proc.ChkError());
        assertEquals(4, proc.GetErrorCode());
    }

    @Test
    public void ownedPurchasesShowInTheInventoryAcrossPages() throws Exception {
        StandInStore store = StandInStore.install(RuntimeEnvironment.getApplication());
        store.addProduct("gem_s", "Gem S (Tologra)", "¥120");
        store.addOwned("gem_s");
        store.addOwned("gem_m");
        store.addOwned("gem_l");
        proc = activity.createPurchase();
        proc.setupStep();
        idleUntil(proc::waitSetup);

        assertFalse(proc.ChkError());
        assertTrue(proc.emptyInventoryPurchace());
        assertTrue(proc.emptyInventoryPurchaceItemID("gem_l"));
        assertEquals(1, proc.emptyInventoryPurchaceNum());
        assertEquals("gem_s", proc.getEmptyInventoryPurchaceProductID(0));
        assertEquals("gem_m", proc.GetInventoryeItemId("gem_m"));

        proc.inventoryconsumeAsync("gem_m");
        idleUntil(proc::waitinventoryconsumeAsync);
        assertFalse(proc.ChkError());
        assertEquals(2, store.owned().size());

        proc.inventoryconsumeAsync("gem_none");
        idleUntil(proc::waitinventoryconsumeAsync);
        assertTrue(proc.ChkError());
        assertEquals(IABHelper.IABHELPER_MISSING_TOKEN, proc.GetErrorCode());
    }

    @Test
    public void noStoreIsAnError() throws Exception {
        proc = activity.createPurchase();
        proc.setupStep();
        assertTrue(proc.waitSetup());
        assertTrue(proc.ChkError());
        assertEquals(3, proc.GetErrorCode());
        assertEquals("Billing service unavailable on device. (response: 3:Billing unavailable)", proc.GetErrorMsg());
        assertEquals(0, proc.emptyInventoryPurchaceNum());
    }
}
