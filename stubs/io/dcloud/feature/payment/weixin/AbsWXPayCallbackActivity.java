package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for DCloud's WeChat Pay callback page, a billing service that is not rebuilt here.
 * When the page opens it reports the payment result and closes. It answers unpaid: only a test's
 * own call to setPaid may change that. The result goes back as the Activity result (RESULT_OK
 * with paid=true, or RESULT_CANCELED with paid=false) and stays readable through lastResult.
 */
public abstract class AbsWXPayCallbackActivity extends Activity {
    private static boolean paid;
    private static Boolean lastResult;

    /** For a test's own call only. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** The result the page reported when it last opened: null before it opened. */
    public static Boolean lastResult() {
        return lastResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastResult = paid;
        setResult(paid ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra("paid", paid));
        finish();
    }
}
