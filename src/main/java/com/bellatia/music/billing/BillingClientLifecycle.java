/*
 * Keeps one process-wide Google Play Billing client and turns its callbacks into LiveData updates
 * and PurchaseListener calls. create builds the client and starts an asynchronous connection. When
 * setup reports code 0, onBillingSetupFinished queries product details and existing in-app
 * purchases. Product details land in skuDetailsMap, which getSkuPrice reads. Purchases, whether
 * queried or pushed through onPurchasesUpdated after launchBillingFlow, go through
 * processPurchases: they are posted to both purchase LiveData fields, then each one is
 * acknowledged when needed and handed to the listener. consumeAsync later reads the posted
 * purchase list back to consume each token.
 */
package com.bellatia.music.billing;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import livedata.SingleLiveEvent;
import common.Logger;

public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {

    /**
     * Volatile so the double-checked locking in getInstance never sees a partly built instance.
     */
    private static volatile BillingClientLifecycle instance;

    /**
     * Used as the context for building the BillingClient in create.
     */
    private Application application;

    // Billing client, connection, cached data
    private BillingClient billingClient;

    /**
     * Set by create and called once for each processed purchase, or once with null when an empty
     * list is processed.
     */
    private PurchaseListener purchaseListener;

    // Purchases
    // Add public LiveData for purchase flow.
    public SingleLiveEvent<List<Purchase>> purchasesEvent = new SingleLiveEvent<>();
    /**
     * Receives the same list as purchasesEvent; consumeAsync reads its current value.
     */
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();

    // SkuDetails
    public MutableLiveData<Map<String, SkuDetails>> skuDetailsMap = new MutableLiveData<>();

    private BillingClientLifecycle(Application application) {
        this.application = application;
    }

    /**
     * The Application from the first call is kept; arguments passed on later calls are ignored.
     */
    public static BillingClientLifecycle getInstance(Application application) {

        if (instance == null) {
            synchronized (BillingClientLifecycle.class) {
                if (instance == null) {
                    instance = new BillingClientLifecycle(application);
                }
            }
        }
        return instance;
    }

    /**
     * Acknowledges purchased items that are not yet acknowledged; the acknowledgement result is
     * only logged. The listener is called for every purchase whatever its state, and also when the
     * purchase is null.
     */
    private void handlePurchase(Purchase purchase) {
        if (null != purchase) {
            Logger.info("BillingLifecycle", "handlePurchase, sku: " + (purchase.getSkus().size() > 0 ? purchase.getSkus().get(0) : "none") + ", purchase state: " + purchase.getPurchaseState());
            // 1: purchased
            if (purchase.getPurchaseState() == 1) {
                Logger.info("BillingLifecycle", "handlePurchase, purchased: " + (purchase.getSkus().size() > 0 ? purchase.getSkus().get(0) : "none"));
                if (!purchase.isAcknowledged()) { // not acknowledged
                    AcknowledgePurchaseParams acknowledgeParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                            Logger.info("BillingLifecycle", "onAcknowledgePurchaseResponse: " + billingResult.getResponseCode());
                        }
                    });
                }
            }
        }
        // Runs outside the null check, so a null purchase still reaches the listener as a "no
        // purchases" signal.
        if (null != purchaseListener)
            purchaseListener.onPurchaseChanged(purchase);
    }

    /**
     * Counts are taken before handlePurchase sends any acknowledgement, so they describe the list
     * as it was received. For an empty list both counters stay 0 and the listener gets a single
     * null call; for a list of two, the listener is called twice.
     */
    private void logAcknowledgementStatus(List<Purchase> purchaseList) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchaseList) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
            handlePurchase(purchase);
        }
        Logger.info("BillingLifecycle", "logAcknowledgementStatus: acknowledged=" + ack_yes + " unacknowledged=" + ack_no);
        if (ack_yes == 0 && ack_no == 0) {
            handlePurchase(null);
        }
    }

    /**
     * Posts the list (which may be null) to both LiveData fields. postValue lets this run off the
     * main thread, and observers see the value later on the main thread.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        if (purchasesList != null) {
            Logger.info("BillingLifecycle", "processPurchases: " + purchasesList.size() + " purchase(s)");
        } else {
            Logger.info("BillingLifecycle", "processPurchases: with no purchases");
        }
        if (hasPurchasesChanged(purchasesList)) {
            Logger.info("BillingLifecycle", "processPurchases: Purchase list has not changed");
            return;
        }
        purchasesEvent.postValue(purchasesList);
        purchases.postValue(purchasesList);

        // A null list is posted but not dispatched, so the listener is not called; an empty list
        // does reach it with null.
        if (purchasesList != null) {
            logAcknowledgementStatus(purchasesList);
        }
    }

    private boolean hasPurchasesChanged(List<Purchase> purchaseList) {
        return false;
    }

    // 라이프사이클에 따라 billing client를 관리하기 위해 LifecycleObserver를 구현합니다.
    // BillingClient 객체를 생성합니다.
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create(PurchaseListener purchaseListener) {
        Logger.info("BillingLifecycle", "ON_CREATE");
        this.purchaseListener = purchaseListener;

        // This object is registered as the purchases-updated listener. Pending purchases must be
        // enabled before build for the client to be created.
        billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // The connection completes asynchronously. Queries are issued from onBillingSetupFinished once setup reports
        // code 0, not from here.
        if (!billingClient.isReady()) {
            Logger.info("BillingLifecycle", "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    // Google Play 클라이언트와 연결이 끊기면 호출됩니다.
    @Override
    public void onBillingServiceDisconnected() {
        Logger.info("BillingLifecycle", "onBillingServiceDisconnected");
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        Logger.info("BillingLifecycle", "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
        // Any other setup code is only logged, so no product details or purchases are queried
        // after a failed setup.
        if (responseCode == 0) {
            // The billing client is ready.
            // You can query product details and purchases here.
            querySkuDetails();
            queryPurchases();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Logger.info("BillingLifecycle", "ON_DESTROY");
        // endConnection runs only while the client is connected; otherwise nothing is closed.
        if (billingClient.isReady()) {
            Logger.info("BillingLifecycle", "BillingClient can only be used once -- closing connection");

            billingClient.endConnection();
        }
    }

    /**
     * This listener will report changes to the purchase asynchronously.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        if (billingResult == null) {
            Logger.error("BillingLifecycle", "onPurchasesUpdated: null BillingResult");
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage  = billingResult.getDebugMessage();
        Logger.info("BillingLifecycle", "onPurchasesUpdated: " + responseCode + " " + debugMessage);
        // Codes other than 0, 5, 1 and 7 are ignored without a log line beyond the one above.
        switch (responseCode) {
            case 0: // OK
                if (purchaseList == null) {
                    Logger.info("BillingLifecycle", "onPurchasesUpdated: null purchase list");
                    processPurchases(null);
                } else {
                    // And now, acknowledge each purchase.
                    processPurchases(purchaseList);
                }
                break;
            case 5: // developer error
                Logger.error("BillingLifecycle", "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
            case 1: // user canceled
                Logger.info("BillingLifecycle", "onPurchasesUpdated: User canceled the purchase");
                break;
            case 7: // item already owned
                Logger.info("BillingLifecycle", "onPurchasesUpdated: The user already owns this item");
                break;
        }
    }

    // querySkuDetailsAsync()로 상품정보를 가져올수 있다고 한다.
    public void querySkuDetails() {
        Logger.info("BillingLifecycle", "querySkuDetails");

        List<String> skuList = new ArrayList<>();
        // This is the only product id requested, so skuDetailsMap holds at most this one entry.
        skuList.add("music_no_ads");

        SkuDetailsParams params =
                SkuDetailsParams.newBuilder()
                .setType("inapp")
                .setSkusList(skuList)
                .build();
        Logger.info("BillingLifecycle", "querySkuDetailsAsync");
        // Runs asynchronously; the result arrives at onSkuDetailsResponse because this object is
        // the listener.
        billingClient.querySkuDetailsAsync(params, this);
    }

    // Store the SkuDetails in a local cache.
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult == null) {
            Logger.error("BillingLifecycle", "onSkuDetailsResponse: null BillingResult");
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case 0:
                Logger.info("BillingLifecycle", "onSkuDetailsResponse, code: " + responseCode + ", debugMsg: " + debugMessage);
                if (skuDetailsList == null) {
                    Logger.info("BillingLifecycle", "onSkuDetailsResponse: null SkuDetails list");
                    // Posting an empty map rather than keeping the old one makes getSkuPrice
                    // return "" for every id.
                    skuDetailsMap.postValue(Collections.emptyMap());
                } else {
                    Map<String, SkuDetails> newSkuDetailsListMap = new HashMap<>();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        // Entries are keyed by product id; if an id appears twice, the later entry
                        // wins.
                        newSkuDetailsListMap.put(skuDetails.getSku(), skuDetails);
                        Logger.info("BillingLifecycle", "onSkuDetailsResponse, skuDetails: " + skuDetails);
                    }
                    skuDetailsMap.postValue(newSkuDetailsListMap);
                    Logger.info("BillingLifecycle", "onSkuDetailsResponse: count " + newSkuDetailsListMap.size());
                }
                break;
            // On error codes the previously posted map is left unchanged.
            case -1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                Logger.error("BillingLifecycle", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case 1:
                Logger.info("BillingLifecycle", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                Logger.info("BillingLifecycle", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    /**
     * Launches the billing flow for the given parameters.
     *
     * @param activity          the current Activity
     * @param billingFlowParams the purchase flow parameters
     * @return the billing response code
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams billingFlowParams) {
        if (!billingClient.isReady()) {
            Logger.error("BillingLifecycle", "launchBillingFlow: BillingClient is not ready");
        }

        // The code returned here only says whether the flow started; the purchase result arrives
        // later at onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        Logger.info("BillingLifecycle", "launchBillingFlow: BillingResponse " + responseCode + " " + billingResult.getDebugMessage());

        return responseCode;
    }

    /**
     * Query Google Play Billing for existing purchases.
     * <p>
     * New purchases will be provided to the PurchasesUpdatedListener.
     */
    public void queryPurchases() {
        if (!billingClient.isReady()) {
            Logger.error("BillingLifecycle", "queryPurchases: BillingClient is not ready");
        }
        Logger.info("BillingLifecycle", "queryPurchases: INAPP");
        // A synchronous query of the cached in-app purchases; a null result and a null list both
        // end in processPurchases(null).
        Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
        if (null == result) {
            Logger.info("BillingLifecycle", "queryPurchases: null purchase result");
            processPurchases(null);
        } else {
            if (null == result.getPurchasesList()) {
                Logger.info("BillingLifecycle", "queryPurchases: null purchase list");
                processPurchases(null);
            } else {
                processPurchases(result.getPurchasesList());
            }
        }
    }

    /**
     * Consume all 'in app' purchases so they can be purchased again.
     */
    public void consumeAsync() {
        Logger.info("BillingLifecycle", "consumeAsync");
        // Reads the last value already delivered by postValue, so a list posted moments earlier
        // may not be visible yet. A null value means nothing is consumed.
        List<Purchase> purchaseList = purchases.getValue();
        if (purchaseList != null) {
            for (Purchase purchase : purchaseList) {
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // Consume results are only logged; the purchases LiveData is not refreshed here.
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                        Logger.info("BillingLifecycle", "consumeAsync: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    }
                });
            }
        }
    }

    /**
     * Receives either a processed purchase or null, as explained at handlePurchase.
     */
    public interface PurchaseListener {
        void onPurchaseChanged(Purchase purchase);
    }

    /**
     * Returns "" both before any product details have arrived and when productId is not in the
     * map; otherwise it returns the price string from SkuDetails.
     */
    public String getSkuPrice(String productId) {
        Map<String, SkuDetails> skuDetails = skuDetailsMap.getValue();
        if (null == skuDetails) {
            return "";
        }
        SkuDetails skuDetail = skuDetails.get(productId);
        if (null == skuDetail) {
            return "";
        }
        return skuDetail.getPrice();
    }
}
