package billing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for Google Play billing, which is not rebuilt here. There is no store behind it, so a
 * purchase never goes through: every product answers unpaid. Only a test's own call to
 * {@link #markPurchasedForTest} records a purchase.
 */
public final class PlayBilling {

    public static final String PRO = "pro";
    private static final String PREFS = "play_billing_standin";

    private PlayBilling() {
    }

    /** Asks for the product to be bought; answers whether it is paid for. */
    public static boolean purchase(Context context, String productId) {
        return isPurchased(context, productId);
    }

    public static boolean isPurchased(Context context, String productId) {
        return prefs(context).getBoolean(productId, false);
    }

    /** For tests only: records the product as bought, as the store would after a payment. */
    public static void markPurchasedForTest(Context context, String productId) {
        prefs(context).edit().putBoolean(productId, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
