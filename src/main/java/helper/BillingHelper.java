package helper;

import android.content.Context;

import settings.AppSettings;

/**
 * Answers the premium screen's reward figure.
 */
public class BillingHelper {

    public interface RewardPriceCallback {
        void onRewardPrice(String rewardPrice);
    }

    private static BillingHelper instance;

    private final Context context;

    private BillingHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BillingHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BillingHelper(context);
        }
        return instance;
    }

    /** No server serves a reward price to this app, so the answer is the reward count it holds. */
    public void queryRewardPrice(RewardPriceCallback callback) {
        callback.onRewardPrice(String.valueOf(AppSettings.getRewardCount(context)));
    }
}
