package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.elveren.alert.LoadOrderDetailActivity;

/** "拨打电话" on the order detail screen: opens the dialer with the number. */
public final class CallClickListener implements View.OnClickListener {
    public final LoadOrderDetailActivity activity;
    public final String phone;
    public final int kind;

    public CallClickListener(LoadOrderDetailActivity activity, String phone, int kind) {
        this.activity = activity;
        this.phone = phone;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        } catch (Throwable e) {
            activity.showToast("无法打开拨号");
        }
    }
}
