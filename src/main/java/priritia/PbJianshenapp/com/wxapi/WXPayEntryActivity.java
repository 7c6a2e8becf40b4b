/*
 * Empty subclass that reuses the WeChat payment callback handling from its superclass unchanged.
 */
package priritia.PbJianshenapp.com.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
