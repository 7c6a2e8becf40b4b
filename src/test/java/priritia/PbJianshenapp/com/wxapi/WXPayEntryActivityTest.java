/*
 * Builds WXPayEntryActivity under Robolectric and checks that creating it alone records an unpaid
 * result, sets RESULT_CANCELED and finishes the activity.
 */
package priritia.PbJianshenapp.com.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    @Test
    public void reportsUnpaidAndFinishes() {
        // Only create() runs, with the default intent Robolectric supplies, so the asserts see
        // what onCreate alone leaves behind.
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        assertEquals(Boolean.FALSE, AbsWXPayCallbackActivity.lastResult());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
