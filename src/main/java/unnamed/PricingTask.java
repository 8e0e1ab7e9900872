/*
 * Runnable whose work depends on taskType. Type 0 queries membership and posts type 2, 3 or 4 back
 * through runOnUiThread. Type 1 and any type above 4 create an Alipay or WeChat Pay order and open
 * the returned web address. Types 2 to 4 show the outcome of the check: they close the page or
 * refresh prices.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.elveren.alert.PricingActivity;

import java.time.Instant;

import org.json.JSONObject;

/**
 * 价格页面任务
 * 处理多场景任务：会员状态校验、支付下单、校验结果提示
 */
public final class PricingTask implements Runnable {
    public final int taskType; // 标记任务类型
    public final PricingActivity ac;

    public PricingTask(PricingActivity activity, int taskType) {
        this.taskType = taskType;
        this.ac = activity;
    }

    @Override
    public void run() {
        // Any value other than 0 to 4 falls through to the WeChat Pay order.
        switch (taskType) {
            case 0: // 校验会员状态
                checkMembership();
                break;

            case 1: // 支付宝下单
                handleAlipayOrder();
                break;

            case 2: // 会员已过期
                handleExpiredJump();
                break;

            case 3: // 会员有效，刷新价格
                ac.refreshPrices();
                break;

            case 4: // 会员状态校验失败
                handleCheckFailedJump();
                break;

            default: // 微信支付下单
                handleWxPayCallback();
                break;
        }
    }

    // 查询会员状态，有效则保存会员信息，否则关闭页面
    private void checkMembership() {
        try {
            JSONObject response = ac.helper.requestAuthed("GET", "/api/me", null);
            // A response without membership causes a NullPointerException, which is caught and
            // posts type 4.
            JSONObject membership = response.optJSONObject("membership");
            String plan = membership.optString("plan", "trial");
            // A missing expiresAt yields an empty string, which makes Instant.parse throw, so the
            // check also ends in type 4.
            Instant expiresAt = Instant.parse(membership.optString("expiresAt"));
            membership.optInt("maxKeywords", 0);
            membership.optInt("maxGroups", 0);
            // Only a non-trial plan with a future expiry counts as valid. For example, plan
            // monthly expiring tomorrow saves the fields and posts 3, while plan trial posts 2.
            if (expiresAt != null && expiresAt.isAfter(Instant.now()) && !"trial".equals(plan)) {
                SharedPreferences.Editor editor = ac.getSharedPreferences("elveren_preferences", 0).edit();
                editor.putString("member_plan", plan);
                editor.putString("member_expires_at", membership.optString("expiresAt"));
                editor.putInt("invite_count", response.optInt("inviteCount", 0));
                editor.putString("monthly_price_yuan", response.optString("monthlyPriceYuan"));
                editor.putString("base_price_yuan", response.optString("basePriceYuan"));
                editor.putString("invite_discount_yuan", response.optString("inviteDiscountYuan"));
                // The reward days default to 3 when the response omits them.
                editor.putInt("invite_reward_days", response.optInt("inviteRewardDays", 3));
                editor.apply();
                // The flag is set on this thread before the refresh is queued to the UI thread.
                ac.isRefreshing = true;
                ac.runOnUiThread(new PricingTask(ac, 3));
            } else {
                ac.runOnUiThread(new PricingTask(ac, 2));
            }
        } catch (Exception e) {
            ac.runOnUiThread(new PricingTask(ac, 4));
        }
    }

    // 会员校验失败 跳转的具体逻辑
    private void handleCheckFailedJump() {
        Toast.makeText(
                ac,
                "会员状态校验失败，请稍后再试",
                Toast.LENGTH_LONG
        ).show();
        ac.finish(); // 关闭当前页面
    }
    // 会员已过期 跳转的具体逻辑
    private void handleExpiredJump() {
        Toast.makeText(ac, "会员已过期，价格页面已关闭", Toast.LENGTH_LONG).show();
        
        ac.finish();

    }

    // 支付宝下单
    private void handleAlipayOrder() {
        try {
            JSONObject response = ac.helper.requestAuthed("POST", "/api/payments/orders",
                    new JSONObject()
                            .put("planId", "monthly")
                            .put("type", "alipay")
                            .put("provider", "alipay")
            );

            JSONObject order = response.optJSONObject("order");
            String payUrl = response.optString("payUrl");
            // A top-level payUrl is preferred; the order object's payUrl is only a fallback.
            if (payUrl.isEmpty() && order != null) {
                payUrl = order.optString("payUrl");
            }

            if (payUrl.isEmpty()) {
                ac.showMessage("订单已创建，但支付平台没有返回支付入口");
                return;
            }

            Uri uri = Uri.parse(payUrl);
            String scheme = uri.getScheme();
            // Only http and https addresses, in any letter case, are opened as a view intent.
            // Other schemes and scheme-less strings are rejected.
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                ac.showMessage("支付入口不是网页地址，请重新下单");
                return;
            }

            ac.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            ac.showMessage("创建支付宝订单失败，请稍后再试");
        }
    }

    // 微信支付下单
    private void handleWxPayCallback() {
        try {
            JSONObject response = ac.helper.requestAuthed("POST", "/api/payments/orders",
                    new JSONObject()
                            .put("planId", "monthly")
                            .put("type", "wxpay")
                            .put("provider", "wechatpay")
            );

            JSONObject order = response.optJSONObject("order");
            String payUrl = response.optString("payUrl");
            if (payUrl.isEmpty() && order != null) {
                payUrl = order.optString("payUrl");
            }

            // Same flow as the Alipay order, but with the wxpay type, the wechatpay provider and a
            // renewal failure message.
            if (payUrl.isEmpty()) {
                ac.showMessage("订单已创建，但支付平台没有返回支付入口");
                return;
            }

            Uri uri = Uri.parse(payUrl);
            String scheme = uri.getScheme();
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                ac.showMessage("支付入口不是网页地址，请重新下单");
                return;
            }

            ac.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            ac.showMessage("创建续费订单失败，请稍后再试");
        }
    }
}
