package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.elveren.alert.AdminActivity;
import com.elveren.alert.MainActivity;
import com.elveren.alert.PermissionGuideActivity;
import com.elveren.alert.PricingActivity;
import com.elveren.alert.TutorialActivity;

import java.time.Instant;
import java.util.Collections;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Runs one UI action chosen by actionGroup and actionId. Group 0 expects an AdminActivity, group 1
 * a MainActivity, and any other group a TutorialActivity; a wrong pairing fails with a
 * ClassCastException when the action runs.
 */
public final class ActivityAction extends AbstractResult implements Function0 {

    public ActivityAction(Activity activity, int actionId, int actionGroup) {
        super(1);
        this.actionGroup = actionGroup;
        this.actionId = actionId;
        this.activity = activity;
    }

    public final Activity activity;

    public final int actionId;

    public final int actionGroup;

    // Tries the app's own settings screen first, then the app details page, then WeChat's details page.
    public static void openPermissionSettings(MainActivity activity) {
        // Each fallback runs only when the step before it throws; a successful startActivity ends
        // the chain.
        try {
            Checks.openAppSettings(activity);
            return;
        } catch (Exception e) {
            try {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(268435456);
                activity.startActivity(intent);
            } catch (Exception e1) {
                try {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    // Used only after opening this app's own details page has failed.
                    intent.setData(Uri.parse("package:com.tencent.mm"));
                    intent.addFlags(268435456);
                    activity.startActivity(intent);
                } catch (Exception e2) {
                    // Reached only after all three attempts have thrown; 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(activity, "无法打开权限设置，请在系统设置中手动开启", 0).show();
                }
            }
            return;
        }
    }

    /**
     * Returns Unit.INSTANCE for every action except group 1 ids 0 and 27, which return a
     * newly built object instead.
     */
    @Override
    public final Object invoke() {
        switch (this.actionGroup) {
            case 0: {
                Unit platformInfo = Unit.INSTANCE;
                // Every id is forwarded to handleAdminAction, which switches on the same id again.
                switch (this.actionId) {
                    case 0 :
                        handleAdminAction();
                        break;
                    case 1 :
                    case 9 :
                        handleAdminAction();
                        break;
                    case 2 :
                        handleAdminAction();
                        break;
                    case 3 :
                        handleAdminAction();
                        break;
                    case 4 :
                        handleAdminAction();
                        break;
                    case 5 :
                        handleAdminAction();
                        break;
                    case 6 :
                        handleAdminAction();
                        break;
                    case 7 :
                        handleAdminAction();
                        break;
                    case 8 :
                        handleAdminAction();
                        break;
                    case 10 :
                        handleAdminAction();
                        break;
                    case 11 :
                        handleAdminAction();
                        break;
                    case 12 :
                        handleAdminAction();
                        break;
                    case 13 :
                        handleAdminAction();
                        break;
                    case 14 :
                        handleAdminAction();
                        break;
                    default:
                        handleAdminAction();
                        break;
                }

                return (Object)platformInfo;
            }
            case 1: {
                Object platformInfo = Unit.INSTANCE;
                // The cast runs before the switch, so group 1 fails at once if the activity is not
                // a MainActivity, even for ids 0 and 27.
                MainActivity activity = (MainActivity) this.activity;
                switch (this.actionId) {
                    case 0:
                        // Builds and returns a new client without running any UI action.
                        platformInfo = new ElverenApiClient(activity);
                        break;
                    case 1:
                        handleMainAction();
                        break;
                    case 2:
                        handleMainAction();
                        break;
                    case 3:
                        handleMainAction();
                        break;
                    case 4:
                        handleMainAction();
                        break;
                    case 5:
                        handleMainAction();
                        break;
                    case 6:
                        handleMainAction();
                        break;
                    case 7:
                        handleMainAction();
                        break;
                    case 8:
                        handleMainAction();
                        break;
                    case 9:
                        handleMainAction();
                        break;
                    case 10:
                        handleMainAction();
                        break;
                    case 11:
                        handleMainAction();
                        break;
                    case 12:
                        handleMainAction();
                        break;
                    case 13:
                        handleMainAction();
                        break;
                    case 14:
                        handleMainAction();
                        break;
                    case 15:
                        handleMainAction();
                        break;
                    case 16:
                        handleMainAction();
                        break;
                    case 17:
                        handleMainAction();
                        break;
                    case 18:
                        handleMainAction();
                        break;
                    case 19:
                        handleMainAction();
                        break;
                    case 20:
                        handleMainAction();
                        break;
                    case 21:
                        handleMainAction();
                        break;
                    case 22:
                        handleMainAction();
                        break;
                    case 23:
                        handleMainAction();
                        break;
                    case 24:
                        handleMainAction();
                        break;
                    case 25:
                        handleMainAction();
                        break;
                    case 26:
                        handleMainAction();
                        break;
                    case 27:
                        // Wraps the activity's repository and returns it without running any UI
                        // action.
                        platformInfo = new ExecutorHolder(activity.getRepository());
                        break;
                    case 29:
                        handleMainAction();
                        break;
                    case 30:
                        handleMainAction();
                        break;
                    case 31:
                        handleMainAction();
                        break;
                    case 32:
                        handleMainAction();
                        break;
                    case 33:
                        handleMainAction();
                        break;
                    case 34:
                        handleMainAction();
                        break;
                    default:
                        handleMainAction();
                        break;
                }
                return platformInfo;
            }
            default: {
                // Both branches call the same method; openBatterySettings does the split on
                // actionId itself.
                Unit platformInfo = Unit.INSTANCE;
                if (this.actionId != 0) {
                    openBatterySettings();
                } else {
                    openBatterySettings();
                }
                return (Object)platformInfo;
            }
        }
    }

    /**
     * Id 0 opens the app settings page and lets any exception from it escape. Every other id opens
     * the battery optimization list and shows a long toast if no activity can handle that intent.
     */
    public void openBatterySettings() {
        // Unit.INSTANCE stands for success here; only the catch replaces it with a
        // Failure, and that is what makes exceptionOrNull non-null.
        Object obj = Unit.INSTANCE;
        TutorialActivity activity2 = (TutorialActivity) this.activity;
        switch (this.actionId) {
            case 0:
                Checks.openAppSettings(activity2);
                break;
            default:
                try {
                    activity2.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                } catch (Throwable th) {
                    obj = new Failure(th);
                }
                Throwable th2 = AbstractResult.exceptionOrNull(obj);
                if (th2 != null) {
                    Toast.makeText(activity2, "请在系统设置中搜索“电池优化”", 1).show();
                    break;
                }
                break;
        }
    }

    /**
     * Runs the admin screen action for actionId. Any id without its own case refreshes the user
     * list.
     */
    public void handleAdminAction() {
        AdminActivity adminActivity = (AdminActivity) this.activity;
        switch (this.actionId) {
            case 0:
                adminActivity.refreshUsers();
                return;
            case 1:
                adminActivity.refreshUsers();
                return;
            case 2:
                EditText editText = adminActivity.phoneInput;
                if (editText != null) {
                    // The phone number is trimmed but the password is sent exactly as typed, so
                    // surrounding spaces in a password are kept.
                    String obj3 = StringsKt.trim((CharSequence) editText.getText().toString()).toString();
                    EditText editText2 = adminActivity.passwordInput;
                    if (editText2 != null) {
                        adminActivity.executor.execute(new AdminTask(adminActivity, obj3, editText2.getText().toString(), 0));
                        return;
                    }
                    // If requireInitialized returns instead of throwing, the throw null raises a
                    // NullPointerException, so a missing view never lets the branch go on.
                    Intrinsics.throwUninitializedPropertyAccessException("password");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("phone");
                throw null;
            case 3:
                adminActivity.executor.execute(new AdminActionTask(adminActivity, 10));
                return;
            // Tabs 4 to 7 share one pattern. Show only the chosen panel (0 = VISIBLE, 8 = GONE),
            // give its tab the primary background with white text (-1), clear the other three tabs
            // to transparent with the secondary text color, tint the chosen tab, then load that
            // panel's data. Every view must be initialized or the branch throws.
            case 4:
                View view3 = adminActivity.usersView;
                if (view3 != null) {
                    view3.setVisibility(0);
                    View view4 = adminActivity.ordersView;
                    if (view4 != null) {
                        view4.setVisibility(8);
                        View view5 = adminActivity.paymentView;
                        if (view5 != null) {
                            view5.setVisibility(8);
                            View view6 = adminActivity.auditView;
                            if (view6 != null) {
                                view6.setVisibility(8);
                                TextView textView = adminActivity.usersTab;
                                if (textView != null) {
                                    textView.setBackgroundDrawable(adminActivity.createPrimaryBackground());
                                    TextView textView2 = adminActivity.usersTab;
                                    if (textView2 != null) {
                                        textView2.setTextColor(-1);
                                        TextView textView3 = adminActivity.ordersTab;
                                        if (textView3 != null) {
                                            textView3.setBackgroundColor(0);
                                            TextView textView4 = adminActivity.ordersTab;
                                            if (textView4 != null) {
                                                textView4.setTextColor(adminActivity.colorTextSecondary);
                                                TextView textView5 = adminActivity.paymentTab;
                                                if (textView5 != null) {
                                                    textView5.setBackgroundColor(0);
                                                    TextView textView6 = adminActivity.paymentTab;
                                                    if (textView6 != null) {
                                                        textView6.setTextColor(adminActivity.colorTextSecondary);
                                                        TextView textView7 = adminActivity.auditTab;
                                                        if (textView7 != null) {
                                                            textView7.setBackgroundColor(0);
                                                            TextView textView8 = adminActivity.auditTab;
                                                            if (textView8 != null) {
                                                                textView8.setTextColor(adminActivity.colorTextSecondary);
                                                                Button textView9 = adminActivity.usersTab;
                                                                if (textView9 != null) {
                                                                    AdminActivity.updateTabTint(adminActivity, textView9);
                                                                    adminActivity.refreshUsers();
                                                                    return;
                                                                }
                                                                Intrinsics.throwUninitializedPropertyAccessException("usersTab");
                                                                throw null;
                                                            }
                                                            Intrinsics.throwUninitializedPropertyAccessException("auditTab");
                                                            throw null;
                                                        }
                                                        Intrinsics.throwUninitializedPropertyAccessException("auditTab");
                                                        throw null;
                                                    }
                                                    Intrinsics.throwUninitializedPropertyAccessException("paymentTab");
                                                    throw null;
                                                }
                                                Intrinsics.throwUninitializedPropertyAccessException("paymentTab");
                                                throw null;
                                            }
                                            Intrinsics.throwUninitializedPropertyAccessException("ordersTab");
                                            throw null;
                                        }
                                        Intrinsics.throwUninitializedPropertyAccessException("ordersTab");
                                        throw null;
                                    }
                                    Intrinsics.throwUninitializedPropertyAccessException("usersTab");
                                    throw null;
                                }
                                Intrinsics.throwUninitializedPropertyAccessException("usersTab");
                                throw null;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("auditView");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("paymentView");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("ordersView");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("usersView");
                throw null;
            case 5:
                View view7 = adminActivity.usersView;
                if (view7 != null) {
                    view7.setVisibility(8);
                    View view8 = adminActivity.ordersView;
                    if (view8 != null) {
                        view8.setVisibility(0);
                        View view9 = adminActivity.paymentView;
                        if (view9 != null) {
                            view9.setVisibility(8);
                            View view10 = adminActivity.auditView;
                            if (view10 != null) {
                                view10.setVisibility(8);
                                TextView textView10 = adminActivity.ordersTab;
                                if (textView10 != null) {
                                    textView10.setBackgroundDrawable(adminActivity.createPrimaryBackground());
                                    TextView textView11 = adminActivity.ordersTab;
                                    if (textView11 != null) {
                                        textView11.setTextColor(-1);
                                        TextView textView12 = adminActivity.usersTab;
                                        if (textView12 != null) {
                                            textView12.setBackgroundColor(0);
                                            TextView textView13 = adminActivity.usersTab;
                                            if (textView13 != null) {
                                                textView13.setTextColor(adminActivity.colorTextSecondary);
                                                TextView textView14 = adminActivity.paymentTab;
                                                if (textView14 != null) {
                                                    textView14.setBackgroundColor(0);
                                                    TextView textView15 = adminActivity.paymentTab;
                                                    if (textView15 != null) {
                                                        textView15.setTextColor(adminActivity.colorTextSecondary);
                                                        TextView textView16 = adminActivity.auditTab;
                                                        if (textView16 != null) {
                                                            textView16.setBackgroundColor(0);
                                                            TextView textView17 = adminActivity.auditTab;
                                                            if (textView17 != null) {
                                                                textView17.setTextColor(adminActivity.colorTextSecondary);
                                                                Button textView18 = adminActivity.ordersTab;
                                                                if (textView18 != null) {
                                                                    AdminActivity.updateTabTint(adminActivity, textView18);
                                                                    // Orders load only when ordersView is set. This
                                                                    // matches cases 10 and 13, which skip silently
                                                                    // instead of throwing.
                                                                    if (adminActivity.ordersView != null) {
                                                                        adminActivity.executor.execute(new AdminActionTask(adminActivity, 0));
                                                                        return;
                                                                    }
                                                                    return;
                                                                }
                                                                Intrinsics.throwUninitializedPropertyAccessException("ordersTab");
                                                                throw null;
                                                            }
                                                            Intrinsics.throwUninitializedPropertyAccessException("auditTab");
                                                            throw null;
                                                        }
                                                        Intrinsics.throwUninitializedPropertyAccessException("auditTab");
                                                        throw null;
                                                    }
                                                    Intrinsics.throwUninitializedPropertyAccessException("paymentTab");
                                                    throw null;
                                                }
                                                Intrinsics.throwUninitializedPropertyAccessException("paymentTab");
                                                throw null;
                                            }
                                            Intrinsics.throwUninitializedPropertyAccessException("usersTab");
                                            throw null;
                                        }
                                        Intrinsics.throwUninitializedPropertyAccessException("usersTab");
                                        throw null;
                                    }
                                    Intrinsics.throwUninitializedPropertyAccessException("ordersTab");
                                    throw null;
                                }
                                Intrinsics.throwUninitializedPropertyAccessException("ordersTab");
                                throw null;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("auditView");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("paymentView");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("ordersView");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("usersView");
                throw null;
            case 6:
                View view11 = adminActivity.usersView;
                if (view11 != null) {
                    view11.setVisibility(8);
                    View view12 = adminActivity.ordersView;
                    if (view12 != null) {
                        view12.setVisibility(8);
                        View view13 = adminActivity.paymentView;
                        if (view13 != null) {
                            view13.setVisibility(0);
                            View view14 = adminActivity.auditView;
                            if (view14 != null) {
                                view14.setVisibility(8);
                                TextView textView19 = adminActivity.paymentTab;
                                if (textView19 != null) {
                                    textView19.setBackgroundDrawable(adminActivity.createPrimaryBackground());
                                    TextView textView20 = adminActivity.paymentTab;
                                    if (textView20 != null) {
                                        textView20.setTextColor(-1);
                                        TextView textView21 = adminActivity.usersTab;
                                        if (textView21 != null) {
                                            textView21.setBackgroundColor(0);
                                            TextView textView22 = adminActivity.usersTab;
                                            if (textView22 != null) {
                                                textView22.setTextColor(adminActivity.colorTextSecondary);
                                                TextView textView23 = adminActivity.ordersTab;
                                                if (textView23 != null) {
                                                    textView23.setBackgroundColor(0);
                                                    TextView textView24 = adminActivity.ordersTab;
                                                    if (textView24 != null) {
                                                        textView24.setTextColor(adminActivity.colorTextSecondary);
                                                        TextView textView25 = adminActivity.auditTab;
                                                        if (textView25 != null) {
                                                            textView25.setBackgroundColor(0);
                                                            TextView textView26 = adminActivity.auditTab;
                                                            if (textView26 != null) {
                                                                textView26.setTextColor(adminActivity.colorTextSecondary);
                                                                Button textView27 = adminActivity.paymentTab;
                                                                if (textView27 != null) {
                                                                    AdminActivity.updateTabTint(adminActivity, textView27);
                                                                    adminActivity.executor.execute(new AdminActionTask(adminActivity, 1));
                                                                    return;
                                                                }
                                                                Intrinsics.throwUninitializedPropertyAccessException("paymentTab");
                                                                throw null;
                                                            }
                                                            Intrinsics.throwUninitializedPropertyAccessException("auditTab");
                                                            throw null;
                                                        }
                                                        Intrinsics.throwUninitializedPropertyAccessException("auditTab");
                                                        throw null;
                                                    }
                                                    Intrinsics.throwUninitializedPropertyAccessException("ordersTab");
                                                    throw null;
                                                }
                                                Intrinsics.throwUninitializedPropertyAccessException("ordersTab");
                                                throw null;
                                            }
                                            Intrinsics.throwUninitializedPropertyAccessException("usersTab");
                                            throw null;
                                        }
                                        Intrinsics.throwUninitializedPropertyAccessException("usersTab");
                                        throw null;
                                    }
                                    Intrinsics.throwUninitializedPropertyAccessException("paymentTab");
                                    throw null;
                                }
                                Intrinsics.throwUninitializedPropertyAccessException("paymentTab");
                                throw null;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("auditView");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("paymentView");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("ordersView");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("usersView");
                throw null;
            case 7:
                View view15 = adminActivity.usersView;
                if (view15 != null) {
                    view15.setVisibility(8);
                    View view16 = adminActivity.ordersView;
                    if (view16 != null) {
                        view16.setVisibility(8);
                        View view17 = adminActivity.paymentView;
                        if (view17 != null) {
                            view17.setVisibility(8);
                            View view18 = adminActivity.auditView;
                            if (view18 != null) {
                                view18.setVisibility(0);
                                TextView textView28 = adminActivity.auditTab;
                                if (textView28 != null) {
                                    textView28.setBackgroundDrawable(adminActivity.createPrimaryBackground());
                                    TextView textView29 = adminActivity.auditTab;
                                    if (textView29 != null) {
                                        textView29.setTextColor(-1);
                                        TextView textView30 = adminActivity.usersTab;
                                        if (textView30 != null) {
                                            textView30.setBackgroundColor(0);
                                            TextView textView31 = adminActivity.usersTab;
                                            if (textView31 != null) {
                                                textView31.setTextColor(adminActivity.colorTextSecondary);
                                                TextView textView32 = adminActivity.ordersTab;
                                                if (textView32 != null) {
                                                    textView32.setBackgroundColor(0);
                                                    TextView textView33 = adminActivity.ordersTab;
                                                    if (textView33 != null) {
                                                        textView33.setTextColor(adminActivity.colorTextSecondary);
                                                        TextView textView34 = adminActivity.paymentTab;
                                                        if (textView34 != null) {
                                                            textView34.setBackgroundColor(0);
                                                            TextView textView35 = adminActivity.paymentTab;
                                                            if (textView35 != null) {
                                                                textView35.setTextColor(adminActivity.colorTextSecondary);
                                                                Button textView36 = adminActivity.auditTab;
                                                                if (textView36 != null) {
                                                                    AdminActivity.updateTabTint(adminActivity, textView36);
                                                                    if (adminActivity.auditView != null) {
                                                                        adminActivity.executor.execute(new AdminActionTask(adminActivity, 4));
                                                                        return;
                                                                    }
                                                                    return;
                                                                }
                                                                Intrinsics.throwUninitializedPropertyAccessException("auditTab");
                                                                throw null;
                                                            }
                                                            Intrinsics.throwUninitializedPropertyAccessException("paymentTab");
                                                            throw null;
                                                        }
                                                        Intrinsics.throwUninitializedPropertyAccessException("paymentTab");
                                                        throw null;
                                                    }
                                                    Intrinsics.throwUninitializedPropertyAccessException("ordersTab");
                                                    throw null;
                                                }
                                                Intrinsics.throwUninitializedPropertyAccessException("ordersTab");
                                                throw null;
                                            }
                                            Intrinsics.throwUninitializedPropertyAccessException("usersTab");
                                            throw null;
                                        }
                                        Intrinsics.throwUninitializedPropertyAccessException("usersTab");
                                        throw null;
                                    }
                                    Intrinsics.throwUninitializedPropertyAccessException("auditTab");
                                    throw null;
                                }
                                Intrinsics.throwUninitializedPropertyAccessException("auditTab");
                                throw null;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("auditView");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("paymentView");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("ordersView");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("usersView");
                throw null;
            case 8:
                // The session is cleared on the calling thread before task 3 is posted to the UI
                // thread, so the UI step runs after logout.
                adminActivity.getSession().logout();
                adminActivity.runOnUiThread(new AdminActionTask(adminActivity, 3));
                return;
            case 9:
                adminActivity.refreshUsers();
                return;
            case 10:
                // Orders reload only when their panel exists, but the user list is refreshed
                // either way.
                if (adminActivity.ordersView != null) {
                    adminActivity.executor.execute(new AdminActionTask(adminActivity, 0));
                }
                adminActivity.refreshUsers();
                return;
            case 11:
                // With no audit panel this is a quiet no-op, not an error.
                if (adminActivity.auditView != null) {
                    adminActivity.executor.execute(new AdminActionTask(adminActivity, 4));
                    return;
                }
                return;
            case 12:
                ViewGroup view19 = adminActivity.paymentView;
                if (view19 != null) {
                    // The enable switch sits at index 2 and the provider spinner at index 4 of the form.
                    View childAt = view19.getChildAt(0);
                    LinearLayout linearLayout = childAt instanceof LinearLayout ? (LinearLayout) childAt : null;
                    boolean isChecked;
                    if (linearLayout != null) {
                        View switchChild = linearLayout.getChildAt(2);
                        Switch enabledSwitch = switchChild instanceof Switch ? (Switch) switchChild : null;
                        // A missing form, a missing child at index 2 or a non-Switch there all
                        // count as disabled.
                        isChecked = enabledSwitch != null ? enabledSwitch.isChecked() : false;
                    } else {
                        isChecked = false;
                    }
                    ViewGroup view20 = adminActivity.paymentView;
                    if (view20 != null) {
                        View childAt2 = view20.getChildAt(0);
                        LinearLayout linearLayout2 = childAt2 instanceof LinearLayout ? (LinearLayout) childAt2 : null;
                        View spinnerChild = linearLayout2 != null ? linearLayout2.getChildAt(4) : null;
                        Spinner spinner = spinnerChild instanceof Spinner ? (Spinner) spinnerChild : null;
                        Object selectedItem;
                        String provider;
                        // A missing spinner, a missing selection or a null toString all fall back
                        // to provider "epay".
                        if (spinner == null || (selectedItem = spinner.getSelectedItem()) == null
                                || (provider = selectedItem.toString()) == null) {
                            provider = "epay";
                        }
                        JSONObject put;
                        try {
                            // Fields are read from the form by hint text, and the "merchantId"
                            // input is sent under the key "pid". The defaultType is always
                            // "wxpay". If findInputByHint gives null, org.json's put removes that
                            // key, so the field is left out of the payload.
                            put = new JSONObject().put("enabled", isChecked).put("provider", provider)
                                    .put("gatewayUrl", AdminActivity.findInputByHint(adminActivity, "gatewayUrl"))
                                    .put("pid", AdminActivity.findInputByHint(adminActivity, "merchantId"))
                                    .put("key", AdminActivity.findInputByHint(adminActivity, "key"))
                                    .put("defaultType", "wxpay")
                                    .put("notifyUrl", AdminActivity.findInputByHint(adminActivity, "notifyUrl"))
                                    .put("returnUrl", AdminActivity.findInputByHint(adminActivity, "returnUrl"))
                                    .put("sitename", AdminActivity.findInputByHint(adminActivity, "sitename"));
                        } catch (Exception e) {
                            // JSONObject.put declares a checked JSONException, so it is rethrown
                            // unchecked; this handler has no way to report it to the user.
                            throw new RuntimeException(e);
                        }
                        // The assembled payload is handed to loadInBackground, so the save runs
                        // off this call.
                        adminActivity.loadInBackground(new AdminActionTask2(adminActivity, put, 2));
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("paymentView");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("paymentView");
                throw null;
            case 13:
                if (adminActivity.ordersView != null) {
                    adminActivity.executor.execute(new AdminActionTask(adminActivity, 0));
                    return;
                }
                return;
            case 14:
                adminActivity.refreshUsers();
                return;
            default:
                adminActivity.refreshUsers();
                return;
        }
    }

    /**
     * Runs the main screen action for actionId. Preferences live in the private
     * "elveren_preferences" file (mode 0). Any id without its own case, such as 0, 28 or 35,
     * launches WeChat.
     */
    public void handleMainAction() {
        EditText editText;
        Object failure;
        Membership membership;
        MainActivity mainActivity3 = (MainActivity) this.activity;
        Executor backgroundExecutor = mainActivity3.backgroundExecutor;
        switch (this.actionId) {
            case 1:
                mainActivity3.showPage("home");
                return;
            case 2:
                mainActivity3.showPage("settings");
                return;
            case 3:
                mainActivity3.showPage("mine");
                return;
            case 4:
                mainActivity3.refreshHomeAlerts();
                return;
            case 5:
                // The filter is reset and the search text cleared before the refresh, so the list
                // is rebuilt with no filter at all.
                mainActivity3.alertFilter = "all";
                TextView searchView = mainActivity3.homeSearchInput;
                if (searchView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("homeSearch");
                    throw null;
                }
                searchView.setText("");
                mainActivity3.refreshHomeAlerts();
                return;
            case 6:
                mainActivity3.alertFilter = "unread";
                mainActivity3.refreshHomeAlerts();
                return;
            case 7:
                mainActivity3.alertFilter = "favorite";
                mainActivity3.refreshHomeAlerts();
                return;
            case 8:
                mainActivity3.showPage("settings");
                View view = mainActivity3.keywordInput;
                if (view != null) {
                    view.requestFocus();
                    EditText editText4 = mainActivity3.keywordInput;
                    if (editText4 != null) {
                        // Puts the cursor after the last character so typing continues the
                        // existing keywords.
                        editText4.setSelection(editText4.getText().length());
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("keywords");
                    throw null;
                }
                // An uninitialized keywordInput leaves the switch quietly after the page change,
                // with no error.
                break;
            case 9:
                mainActivity3.showPage("home");
                return;
            case 10:
                // The history is removed before the refresh so the list redraws empty.
                mainActivity3.getSharedPreferences("elveren_preferences", 0).edit().remove("alert_history").apply();
                mainActivity3.refreshHomeAlerts();
                Toast.makeText(mainActivity3, "提醒缓存已清空", 0).show();
                return;
            case 11:
                openPermissionSettings(mainActivity3);
                return;
            case 12:
                MainActivity.submitAuth(mainActivity3, false);
                return;
            case 13:
                MainActivity.submitAuth(mainActivity3, true);
                return;
            case 14:
                backgroundExecutor.execute(new ProcessTask(mainActivity3, true, 0));
                return;
            case 15:
                backgroundExecutor.execute(new SessionTask(4, mainActivity3));
                return;
            case 16:
                backgroundExecutor.execute(new ProcessTask(mainActivity3, true, 1));
                return;
            case 17:
                EditText editText5 = mainActivity3.keywordInput;
                if (editText5 != null) {
                    String obj = editText5.getText().toString();
                    Intrinsics.checkNotNullParameter(obj, "keywords");
                    // apply() updates the in-memory preferences at once, so a read of the same
                    // file right after this sees the new keywords even before the disk write ends.
                    mainActivity3.getSharedPreferences("elveren_preferences", 0).edit().putString("keywords", obj).apply();
                    // Keywords are always saved locally; they are sent to the server only when
                    // logged in.
                    if (mainActivity3.getRepository().isLoggedIn()) {
                        backgroundExecutor.execute(new ActivityTask(mainActivity3, KeywordStore.loadKeywords(mainActivity3), 3, 2));
                    }
                    Toast.makeText(mainActivity3, "关键词已保存", 0).show();
                    mainActivity3.refreshMembership();
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("keywords");
                throw null;
            case 18:
                CompoundButton checkBox = mainActivity3.autoOpenCheckBox;
                if (checkBox != null) {
                    // The state of autoOpenCheckBox is stored as "auto_open".
                    mainActivity3.getSharedPreferences("elveren_preferences", 0).edit().putBoolean("auto_open", checkBox.isChecked()).apply();
                    Toast.makeText(mainActivity3, "提醒设置已保存", 0).show();
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("autoOpen");
                throw null;
            case 19:
                EditText editText6 = new EditText(mainActivity3);
                editText6.setHint("开始时间 HH:mm");
                SharedPreferences sharedPreferences = mainActivity3.getSharedPreferences("elveren_preferences", 0);
                // The defaults 22:00 and 08:00 span midnight, so a start time later than the end
                // time is expected. The null check repeats the default for a stored null.
                String string = sharedPreferences.getString("quiet_start", "22:00");
                editText6.setText(string == null ? "22:00" : string);
                editText6.setSingleLine(true);
                EditText editText7 = new EditText(mainActivity3);
                editText7.setHint("结束时间 HH:mm");
                SharedPreferences sharedPreferences2 = mainActivity3.getSharedPreferences("elveren_preferences", 0);
                String string2 = sharedPreferences2.getString("quiet_end", "08:00");
                editText7.setText(string2 == null ? "08:00" : string2);
                editText7.setSingleLine(true);
                LinearLayout linearLayout = new LinearLayout(mainActivity3);
                linearLayout.setOrientation(1);
                // The form is vertical (orientation 1) with 20dp side padding, converted by dp().
                linearLayout.setPadding(mainActivity3.dp(20), 0, mainActivity3.dp(20), 0);
                linearLayout.addView(editText6);
                linearLayout.addView(editText7);
                new AlertDialog.Builder(mainActivity3).setTitle("免打扰时段").setMessage("命中消息仍会保存到提醒记录，时段内不弹通知、不播报。").setView(linearLayout).setNegativeButton("取消", null).setPositiveButton("保存", new DialogConfirmListener(editText6, editText7, mainActivity3)).show();
                return;
            case 20:
                EditText editText8 = new EditText(mainActivity3);
                editText8.setHint("可用 {群名}、{关键词}、{内容}");
                SharedPreferences sharedPreferences3 = mainActivity3.getSharedPreferences("elveren_preferences", 0);
                String string3 = sharedPreferences3.getString("speak_template", "{内容}");
                // getString returns the "{内容}" default when the key is absent, so this check fails
                // only on a stored null.
                Intrinsics.checkNotNull(string3);
                editText8.setText(string3);
                editText8.setMinLines(3);
                // 48 is Gravity.TOP, so the text of the multi-line field starts at the top.
                editText8.setGravity(48);
                new AlertDialog.Builder(mainActivity3).setTitle("播报模板").setMessage("可用 {群名}、{关键词}、{内容}。如果不填写 {内容}，系统会自动把完整消息追加到播报末尾。").setView(editText8).setNegativeButton("取消", null).setPositiveButton("保存", new MultiActionDialogListener(mainActivity3, editText8, 0, 1)).show();
                return;
            case 21:
                openPermissionSettings(mainActivity3);
                return;
            case 22:
                Checks.openAutoStartSettings(mainActivity3);
                return;
            case 23:
                try {
                    Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                    // Opens WeChat's notification settings page by package name, not this app's.
                    intent.putExtra("android.provider.extra.APP_PACKAGE", "com.tencent.mm");
                    mainActivity3.startActivity(intent);
                    failure = Unit.INSTANCE;
                } catch (Throwable th) {
                    failure = new Failure(th);
                }
                // Success leaves the Unit.INSTANCE marker, so the toast shows only when
                // startActivity threw.
                Throwable th2 = AbstractResult.exceptionOrNull(failure);
                if (th2 != null) {
                    Toast.makeText(mainActivity3, "请在系统设置中打开 微信 > 通知管理", 1).show();
                    return;
                }
                return;
            case 24:
                mainActivity3.startActivity(new Intent(mainActivity3, TutorialActivity.class));
                return;
            case 25:
                AppHelper.showKeywordMatchNotification(mainActivity3, null, "测试群", Collections.singletonList("测试"), "这是一条测试提醒", null, false);
                SharedPreferences sharedPreferences4 = mainActivity3.getSharedPreferences("elveren_preferences", 0);
                // Speech is on unless "voice_enabled" has been stored as false; the test
                // notification is sent either way.
                if (sharedPreferences4.getBoolean("voice_enabled", true)) {
                    VoiceGate.enqueue(mainActivity3, "已匹配到相关群");
                }
                Toast.makeText(mainActivity3, "已发送测试通知和语音，请检查媒体音量", 0).show();
                return;
            case 26:
                // Logout finishes before UI task 0 is posted, so the UI step sees the logged-out
                // state. The server call runs off the UI thread.
                backgroundExecutor.execute(() -> {
                    mainActivity3.getRepository().logout();
                    mainActivity3.runOnUiThread(new SessionTask(0, mainActivity3));
                });
                return;
            case 29:
                Checks.openPermissionHelp(mainActivity3);
                return;
            case 30:
                mainActivity3.startActivity(new Intent(mainActivity3, PermissionGuideActivity.class));
                return;
            case 31:
                MainActivity.copyOrSubmitInviteLink(mainActivity3, false);
                return;
            case 32:
                MainActivity.copyOrSubmitInviteLink(mainActivity3, true);
                return;
            case 33:
                if (!mainActivity3.getRepository().isLoggedIn()) {
                    Toast.makeText(mainActivity3, "请先登录账号", 0).show();
                    return;
                }
                membership = KeywordStore.loadMembership(mainActivity3);
                if (membership != null) {
                    Instant instant = membership.expiresAt;
                    String str = membership.plan;
                    // The paid-feature gate needs a login, a stored membership, an expiry still in
                    // the future and a plan other than "trial". For example, a plan "month"
                    // expiring tomorrow passes, while "trial" never passes whatever its expiry. A
                    // stored membership must carry a non-null expiresAt, or isAfter throws.
                    if (instant.isAfter(Instant.now()) && !"trial".equals(str)) {
                        backgroundExecutor.execute(new MainActivityTask(mainActivity3, 1));
                        return;
                    }
                }
                Toast.makeText(mainActivity3, "开通月会员后可添加售后群", 1).show();
                return;
            case 34:
                mainActivity3.startActivity(new Intent(mainActivity3, PricingActivity.class));
                return;

            case 36:
                mainActivity3.showPage("share");
                return;
            case 37:
                mainActivity3.showPage("settings");
                return;
            case 38:
                mainActivity3.refreshShareStatus();
                return;
            case 39:
                EditText editText9 = mainActivity3.blockedGroupsInput;
                // Both lists are saved together, and only when both inputs exist. If either is
                // missing nothing is saved and no toast is shown. The text of blockedSendersInput is
                // stored as "blocked_senders".
                if (editText9 != null && (editText = mainActivity3.blockedSendersInput) != null) {
                    mainActivity3.getSharedPreferences("elveren_preferences", 0).edit().putString("blocked_groups", editText9.getText().toString()).putString("blocked_senders", editText.getText().toString()).apply();
                    Toast.makeText(mainActivity3, "屏蔽名单已保存", 0).show();
                    return;
                }
                return;
            case 40:
                mainActivity3.showPage("forum");
                return;
            case 41:
                // Clearing happens only from the dialog's positive button, because the dialog
                // states the step cannot be undone.
                new AlertDialog.Builder(mainActivity3).setTitle("清理记录").setMessage("将清空提醒记录和共享记录，并把悬浮球计数清零。此操作不可恢复。").setNegativeButton("取消", null).setPositiveButton("清理", new MainDialogClickListener(mainActivity3, 0)).show();
                return;
            case 42:
                mainActivity3.showPage("forum");
                mainActivity3.selectTab("posts");
                return;
            case 43:
                mainActivity3.showPage("forum");
                mainActivity3.selectTab("comments");
                return;
            case 44:
                mainActivity3.showPage("settings");
                return;
            case 45:
                mainActivity3.showPage("load");
                return;
            // Reached by every unlisted id, including ones the invoke() dispatcher maps to other
            // work, when this method is called directly.
            default:
                WeChatLauncher.launchWeChat(mainActivity3);
                return;
        }
    }

}
