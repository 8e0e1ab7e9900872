/*
 * Turns a pair of integers into one UI action on an Android screen: actionGroup picks the screen,
 * actionId picks the action, and invoke() runs it as a no-argument Kotlin function. Group 0 drives
 * an admin screen (user, order, payment and audit panels, login, logout and payment-gateway
 * settings). Group 1 drives the main screen (page switching, alert filters, saved preferences,
 * dialogs, settings intents and background tasks), and every other group drives the tutorial
 * screen's two settings shortcuts. Each handler casts the stored activity to the screen type its
 * group expects. Slow work is handed to the activity's executors as task objects, while view
 * changes, toasts and dialogs run directly in the call.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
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
 * Holds one bound action. All three fields are final and set in the constructor, so an instance
 * runs the same action every time invoke() is called, and any number of instances can be built for
 * one screen with different ids.
 */
public final class ActivityAction extends AbstractResult implements Function0 {

    /**
     * Passes 1 to the superclass constructor and records the screen and the two selectors. Nothing
     * is checked here, so a wrong activity type or an unknown id only shows up later, when
     * invoke() casts the activity or a handler's default case runs.
     */
    public ActivityAction(Activity activity, int actionId, int actionGroup) {
        super(1);
        this.actionGroup = actionGroup;
        this.actionId = actionId;
        this.activity = activity;
    }

    /**
     * Screen the action runs on. It is cast to AdminActivity for group 0, to MainActivity for
     * group 1 and to TutorialActivity for any other group, and a mismatched type throws
     * ClassCastException at that cast.
     */
    public final Activity activity;

    /**
     * Selects the action within a group. Each handler switches on it, and ids without their own
     * case fall to that handler's default branch.
     */
    public final int actionId;

    /**
     * Selects the handler: 0 is the admin screen, 1 is the main screen, and any other value,
     * negative ones included, goes to the tutorial screen.
     */
    public final int actionGroup;

    // Tries the notification-access settings first, then the app details page, then WeChat's details page.
    public static void openPermissionSettings(MainActivity activity) {
        // Each nested try is entered only when the startActivity path before it threw, so at most
        // one settings screen opens and later fallbacks are skipped after the first success.
        try {
            Checks.openNotificationListenerSettings(activity);
            return;
        } catch (Exception e) {
            try {
                // Second attempt: the system app-details page for this app's own package,
                // addressed as the "package:" scheme followed by getPackageName().
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task rather than on
                // top of the caller's back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e1) {
                try {
                    // Third attempt opens the details page of the package com.tencent.mm instead
                    // of this app's own page.
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:com.tencent.mm"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (Exception e2) {
                    // Reached only after all three attempts have thrown.
                    Toast.makeText(activity, "无法打开权限设置，请在系统设置中手动开启", Toast.LENGTH_SHORT).show();
                }
            }
            // The method returns here whether or not a fallback succeeded; every exception from
            // the three attempts is caught, so none leaves this method.
            return;
        }
    }

    /**
     * Returns Unit.INSTANCE for every action except group 1 ids 0 and 27, which return a
     * newly built object instead.
     */
    @Override
    public final Object invoke() {
        // Only three branches exist, admin, main and tutorial, and each ends in its own return, so
        // no case falls through into the next.
        switch (this.actionGroup) {
            case 0: {
                Unit result = Unit.INSTANCE;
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

                // Admin actions produce no value, so this branch returns Unit.INSTANCE whatever
                // the id.
                return result;
            }
            case 1: {
                // Starts as Unit.INSTANCE and is replaced only for ids 0 and 27, which build and
                // return an object instead of running a screen action.
                Object result = Unit.INSTANCE;
                // The cast runs before the id is examined, so even ids 0 and 27, which never call
                // handleMainAction, need the activity to be a MainActivity.
                MainActivity activity = (MainActivity) this.activity;
                switch (this.actionId) {
                    case 0:
                        // Id 0 builds a client for the activity and returns it without calling
                        // handleMainAction, whose default case would otherwise call
                        // WeChatLauncher.launchWeChat.
                        result = new ElverenApiClient(activity);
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
                        // Id 27 likewise skips handleMainAction and returns a holder wrapping the
                        // activity's repository.
                        result = new ExecutorHolder(activity.getRepository());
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
                        // Ids 28 and 35 and any other unlisted id end here; handleMainAction has
                        // no case for them either, so its default calls
                        // WeChatLauncher.launchWeChat.
                        handleMainAction();
                        break;
                }
                // Example: group 1 id 27 returns the ExecutorHolder, while group 1 id 5 returns
                // Unit.INSTANCE after handleMainAction has reset the alert filter.
                return result;
            }
            default: {
                // Both branches call the same method; openTutorialSettings does the split on
                // actionId itself.
                Unit result = Unit.INSTANCE;
                if (this.actionId != 0) {
                    openTutorialSettings();
                } else {
                    openTutorialSettings();
                }
                // Tutorial actions produce no value, so this branch always returns Unit.INSTANCE.
                return result;
            }
        }
    }

    /**
     * Id 0 opens the notification-access settings and lets any exception from it escape. Every other id opens
     * the battery optimization list and shows a long toast if no activity can handle that intent.
     */
    public void openTutorialSettings() {
        // Unit.INSTANCE stands for success here; only the catch replaces it with a
        // Failure, and that is what makes exceptionOrNull non-null.
        Object result = Unit.INSTANCE;
        // The cast means this method needs a TutorialActivity even though invoke() reaches it for
        // every group other than 0 and 1.
        TutorialActivity activity = (TutorialActivity) this.activity;
        switch (this.actionId) {
            case 0:
                Checks.openNotificationListenerSettings(activity);
                break;
            default:
                try {
                    // Opens the system list of battery optimization settings; startActivity throws
                    // ActivityNotFoundException when no installed screen handles this action.
                    activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                } catch (Throwable thrown) {
                    result = new Failure(thrown);
                }
                Throwable error = AbstractResult.exceptionOrNull(result);
                if (error != null) {
                    Toast.makeText(activity, "请在系统设置中搜索“电池优化”", Toast.LENGTH_LONG).show();
                    break;
                }
                break;
        }
    }

    /**
     * Runs the admin screen action for actionId on an AdminActivity. Each late-initialized view
     * field is null-checked before use, and a null field makes
     * Intrinsics.throwUninitializedPropertyAccessException throw, so the throw null after it is
     * never reached. Refreshes of the user list run directly, while loads and saves go to
     * adminActivity.executor as AdminActionTask objects whose second argument selects the job. Ids
     * 0, 1, 9, 14 and any unlisted id only refresh the user list.
     */
    public void handleAdminAction() {
        AdminActivity adminActivity = (AdminActivity) this.activity;
        switch (this.actionId) {
            // Ids 0 and 1 reload the user list directly in this call, with no executor task.
            case 0:
                adminActivity.refreshUsers();
                return;
            case 1:
                adminActivity.refreshUsers();
                return;
            case 2:
                // Id 2 submits the phone and password fields. The phone is trimmed but the
                // password is sent as typed, so spaces around a password are kept.
                EditText phoneInput = adminActivity.phoneInput;
                if (phoneInput != null) {
                    String phone = StringsKt.trim((CharSequence) phoneInput.getText().toString()).toString();
                    EditText passwordInput = adminActivity.passwordInput;
                    if (passwordInput != null) {
                        // The AdminTask, built with final argument 0, is run by
                        // adminActivity.executor rather than in this call, so invoke() returns
                        // before the submission finishes.
                        adminActivity.executor.execute(new AdminTask(adminActivity, phone, passwordInput.getText().toString(), 0));
                        return;
                    }
                    // The exception message names the property "password", not the field name
                    // passwordInput; the same holds for "phone" below.
                    Intrinsics.throwUninitializedPropertyAccessException("password");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("phone");
                throw null;
            case 3:
                // Id 3 only queues AdminActionTask 10 on the executor; nothing on screen changes
                // in this call.
                adminActivity.executor.execute(new AdminActionTask(adminActivity, 10));
                return;
            // Tabs 4 to 7 share one pattern. Show only the chosen panel,
            // give its tab the primary background with white text (-1), clear the other three tabs
            // to transparent with the secondary text color, tint the chosen tab, then load that
            // panel's data. Every view must be initialized or the branch throws.
            case 4:
                // Users panel: usersView is shown and the three other panel views are hidden
                // before any tab is restyled, so only one panel is visible at a time.
                View view3 = adminActivity.usersView;
                if (view3 != null) {
                    view3.setVisibility(View.VISIBLE);
                    View view4 = adminActivity.ordersView;
                    if (view4 != null) {
                        view4.setVisibility(View.GONE);
                        View view5 = adminActivity.paymentView;
                        if (view5 != null) {
                            view5.setVisibility(View.GONE);
                            View view6 = adminActivity.auditView;
                            if (view6 != null) {
                                view6.setVisibility(View.GONE);
                                TextView textView = adminActivity.usersTab;
                                if (textView != null) {
                                    // The selected tab gets a new drawable from
                                    // createPrimaryBackground on each switch, while the other tabs
                                    // only get a transparent color.
                                    textView.setBackgroundDrawable(adminActivity.createPrimaryBackground());
                                    TextView textView2 = adminActivity.usersTab;
                                    if (textView2 != null) {
                                        textView2.setTextColor(Color.WHITE);
                                        TextView textView3 = adminActivity.ordersTab;
                                        if (textView3 != null) {
                                            textView3.setBackgroundColor(Color.TRANSPARENT);
                                            TextView textView4 = adminActivity.ordersTab;
                                            if (textView4 != null) {
                                                textView4.setTextColor(adminActivity.colorTextSecondary);
                                                TextView textView5 = adminActivity.paymentTab;
                                                if (textView5 != null) {
                                                    textView5.setBackgroundColor(Color.TRANSPARENT);
                                                    TextView textView6 = adminActivity.paymentTab;
                                                    if (textView6 != null) {
                                                        textView6.setTextColor(adminActivity.colorTextSecondary);
                                                        TextView textView7 = adminActivity.auditTab;
                                                        if (textView7 != null) {
                                                            textView7.setBackgroundColor(Color.TRANSPARENT);
                                                            TextView textView8 = adminActivity.auditTab;
                                                            if (textView8 != null) {
                                                                textView8.setTextColor(adminActivity.colorTextSecondary);
                                                                // usersTab is read here as a Button; Button extends
                                                                // TextView, so this is the same field the TextView
                                                                // reads above used.
                                                                Button textView9 = adminActivity.usersTab;
                                                                if (textView9 != null) {
                                                                    AdminActivity.updateTabTint(adminActivity, textView9);
                                                                    // Unlike the other three panels, the users panel
                                                                    // reloads through refreshUsers directly instead of
                                                                    // queuing an executor task.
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
                // Orders panel: the same sequence as the users panel, with ordersView made visible
                // and ordersTab highlighted.
                View view7 = adminActivity.usersView;
                if (view7 != null) {
                    view7.setVisibility(View.GONE);
                    View view8 = adminActivity.ordersView;
                    if (view8 != null) {
                        view8.setVisibility(View.VISIBLE);
                        View view9 = adminActivity.paymentView;
                        if (view9 != null) {
                            view9.setVisibility(View.GONE);
                            View view10 = adminActivity.auditView;
                            if (view10 != null) {
                                view10.setVisibility(View.GONE);
                                TextView textView10 = adminActivity.ordersTab;
                                if (textView10 != null) {
                                    textView10.setBackgroundDrawable(adminActivity.createPrimaryBackground());
                                    TextView textView11 = adminActivity.ordersTab;
                                    if (textView11 != null) {
                                        textView11.setTextColor(Color.WHITE);
                                        TextView textView12 = adminActivity.usersTab;
                                        if (textView12 != null) {
                                            textView12.setBackgroundColor(Color.TRANSPARENT);
                                            TextView textView13 = adminActivity.usersTab;
                                            if (textView13 != null) {
                                                textView13.setTextColor(adminActivity.colorTextSecondary);
                                                TextView textView14 = adminActivity.paymentTab;
                                                if (textView14 != null) {
                                                    textView14.setBackgroundColor(Color.TRANSPARENT);
                                                    TextView textView15 = adminActivity.paymentTab;
                                                    if (textView15 != null) {
                                                        textView15.setTextColor(adminActivity.colorTextSecondary);
                                                        TextView textView16 = adminActivity.auditTab;
                                                        if (textView16 != null) {
                                                            textView16.setBackgroundColor(Color.TRANSPARENT);
                                                            TextView textView17 = adminActivity.auditTab;
                                                            if (textView17 != null) {
                                                                textView17.setTextColor(adminActivity.colorTextSecondary);
                                                                Button textView18 = adminActivity.ordersTab;
                                                                if (textView18 != null) {
                                                                    AdminActivity.updateTabTint(adminActivity, textView18);
                                                                    // ordersView was already seen non-null at the top of
                                                                    // this branch, so on the same thread this check
                                                                    // passes and AdminActionTask 0 loads the orders.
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
                // Payment panel: paymentView made visible and paymentTab highlighted, then
                // AdminActionTask 1 loads it with no second null check.
                View view11 = adminActivity.usersView;
                if (view11 != null) {
                    view11.setVisibility(View.GONE);
                    View view12 = adminActivity.ordersView;
                    if (view12 != null) {
                        view12.setVisibility(View.GONE);
                        View view13 = adminActivity.paymentView;
                        if (view13 != null) {
                            view13.setVisibility(View.VISIBLE);
                            View view14 = adminActivity.auditView;
                            if (view14 != null) {
                                view14.setVisibility(View.GONE);
                                TextView textView19 = adminActivity.paymentTab;
                                if (textView19 != null) {
                                    textView19.setBackgroundDrawable(adminActivity.createPrimaryBackground());
                                    TextView textView20 = adminActivity.paymentTab;
                                    if (textView20 != null) {
                                        textView20.setTextColor(Color.WHITE);
                                        TextView textView21 = adminActivity.usersTab;
                                        if (textView21 != null) {
                                            textView21.setBackgroundColor(Color.TRANSPARENT);
                                            TextView textView22 = adminActivity.usersTab;
                                            if (textView22 != null) {
                                                textView22.setTextColor(adminActivity.colorTextSecondary);
                                                TextView textView23 = adminActivity.ordersTab;
                                                if (textView23 != null) {
                                                    textView23.setBackgroundColor(Color.TRANSPARENT);
                                                    TextView textView24 = adminActivity.ordersTab;
                                                    if (textView24 != null) {
                                                        textView24.setTextColor(adminActivity.colorTextSecondary);
                                                        TextView textView25 = adminActivity.auditTab;
                                                        if (textView25 != null) {
                                                            textView25.setBackgroundColor(Color.TRANSPARENT);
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
                // Audit panel: auditView made visible and auditTab highlighted, then
                // AdminActionTask 4 is queued if auditView is set.
                View view15 = adminActivity.usersView;
                if (view15 != null) {
                    view15.setVisibility(View.GONE);
                    View view16 = adminActivity.ordersView;
                    if (view16 != null) {
                        view16.setVisibility(View.GONE);
                        View view17 = adminActivity.paymentView;
                        if (view17 != null) {
                            view17.setVisibility(View.GONE);
                            View view18 = adminActivity.auditView;
                            if (view18 != null) {
                                view18.setVisibility(View.VISIBLE);
                                TextView textView28 = adminActivity.auditTab;
                                if (textView28 != null) {
                                    textView28.setBackgroundDrawable(adminActivity.createPrimaryBackground());
                                    TextView textView29 = adminActivity.auditTab;
                                    if (textView29 != null) {
                                        textView29.setTextColor(Color.WHITE);
                                        TextView textView30 = adminActivity.usersTab;
                                        if (textView30 != null) {
                                            textView30.setBackgroundColor(Color.TRANSPARENT);
                                            TextView textView31 = adminActivity.usersTab;
                                            if (textView31 != null) {
                                                textView31.setTextColor(adminActivity.colorTextSecondary);
                                                TextView textView32 = adminActivity.ordersTab;
                                                if (textView32 != null) {
                                                    textView32.setBackgroundColor(Color.TRANSPARENT);
                                                    TextView textView33 = adminActivity.ordersTab;
                                                    if (textView33 != null) {
                                                        textView33.setTextColor(adminActivity.colorTextSecondary);
                                                        TextView textView34 = adminActivity.paymentTab;
                                                        if (textView34 != null) {
                                                            textView34.setBackgroundColor(Color.TRANSPARENT);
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
                // Id 8 logs out the session first, then posts AdminActionTask 3 to the UI thread,
                // so that task runs only after the logout call has returned.
                adminActivity.getSession().logout();
                adminActivity.runOnUiThread(new AdminActionTask(adminActivity, 3));
                return;
            case 9:
                adminActivity.refreshUsers();
                return;
            case 10:
                // Id 10 reloads the orders (task 0) when the orders view exists and refreshes the
                // users in every case, so both lists update in one action.
                if (adminActivity.ordersView != null) {
                    adminActivity.executor.execute(new AdminActionTask(adminActivity, 0));
                }
                adminActivity.refreshUsers();
                return;
            case 11:
                // Id 11 reloads the audit data only; if the audit view was never set it does
                // nothing at all.
                if (adminActivity.auditView != null) {
                    adminActivity.executor.execute(new AdminActionTask(adminActivity, 4));
                    return;
                }
                return;
            case 12:
                // Id 12 builds the payment gateway settings from the form held in paymentView and
                // saves them through loadInBackground.
                ViewGroup view19 = adminActivity.paymentView;
                if (view19 != null) {
                    // The enable switch sits at index 2 and the provider spinner at index 4 of the form.
                    View childAt = view19.getChildAt(0);
                    LinearLayout linearLayout = childAt instanceof LinearLayout ? (LinearLayout) childAt : null;
                    boolean isChecked;
                    if (linearLayout != null) {
                        View switchChild = linearLayout.getChildAt(2);
                        Switch enabledSwitch = switchChild instanceof Switch ? (Switch) switchChild : null;
                        // A missing form, a missing third child or a child of another type all
                        // give isChecked false, so the payload then reports the gateway as
                        // disabled.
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
                        // The assignments inside the condition run left to right and stop at the
                        // first null, so provider becomes "epay" when there is no spinner or
                        // nothing is selected.
                        if (spinner == null || (selectedItem = spinner.getSelectedItem()) == null
                                || (provider = selectedItem.toString()) == null) {
                            provider = "epay";
                        }
                        JSONObject put;
                        try {
                            // Fields are read from the form by hint text, and the "merchantId"
                            // input is sent under the key "pid". The defaultType is always
                            // "wxpay". If findInputTextByTag gives null, org.json's put removes that
                            // key, so the field is left out of the payload.
                            put = new JSONObject().put("enabled", isChecked).put("provider", provider)
                                    .put("gatewayUrl", AdminActivity.findInputTextByTag(adminActivity, "gatewayUrl"))
                                    .put("pid", AdminActivity.findInputTextByTag(adminActivity, "merchantId"))
                                    .put("key", AdminActivity.findInputTextByTag(adminActivity, "key"))
                                    .put("defaultType", "wxpay")
                                    .put("notifyUrl", AdminActivity.findInputTextByTag(adminActivity, "notifyUrl"))
                                    .put("returnUrl", AdminActivity.findInputTextByTag(adminActivity, "returnUrl"))
                                    .put("sitename", AdminActivity.findInputTextByTag(adminActivity, "sitename"));
                        } catch (Exception e) {
                            // JSONException is a checked exception, so it is rewrapped as an
                            // unchecked RuntimeException, which escapes invoke() and nothing is
                            // saved.
                            throw new RuntimeException(e);
                        }
                        // Example: switch off and no spinner give enabled false and provider
                        // "epay", plus whatever text fields were found; that object goes to
                        // loadInBackground inside AdminActionTask2 with selector 2.
                        adminActivity.loadInBackground(new AdminActionTask2(adminActivity, put, 2));
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("paymentView");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("paymentView");
                throw null;
            case 13:
                // Id 13 reloads the orders without refreshing the users, unlike id 10.
                if (adminActivity.ordersView != null) {
                    adminActivity.executor.execute(new AdminActionTask(adminActivity, 0));
                    return;
                }
                return;
            case 14:
                adminActivity.refreshUsers();
                return;
            default:
                // Unlisted ids refresh the user list, the same as ids 0, 1, 9 and 14.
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
        // sendersInput, result and membership are declared before the switch because cases 39, 23
        // and 33 assign them inside a condition or a try block.
        EditText sendersInput;
        Object result;
        Membership membership;
        MainActivity activity = (MainActivity) this.activity;
        // The tasks for ids 14, 15, 16, 17, 26 and 33 run on this executor rather than in the call
        // itself.
        Executor backgroundExecutor = activity.backgroundExecutor;
        switch (this.actionId) {
            case 1:
                // Several ids open the same page: 1 and 9 show "home", while 2, 37 and 44 show
                // "settings".
                activity.showPage("home");
                return;
            case 2:
                activity.showPage("settings");
                return;
            case 3:
                activity.showPage("mine");
                return;
            case 4:
                activity.refreshHomeAlerts();
                return;
            case 5:
                // Id 5 sets the "all" filter and empties the search text before refreshing, so the
                // refresh runs with neither a filter nor a search term applied.
                activity.alertFilter = "all";
                TextView searchView = activity.homeSearchInput;
                if (searchView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("homeSearch");
                    throw null;
                }
                searchView.setText("");
                activity.refreshHomeAlerts();
                return;
            case 6:
                // Ids 6 and 7 change only the filter value; the search text is left as it is and
                // still applies on refresh.
                activity.alertFilter = "unread";
                activity.refreshHomeAlerts();
                return;
            case 7:
                activity.alertFilter = "favorite";
                activity.refreshHomeAlerts();
                return;
            case 8:
                // Id 8 switches to settings and focuses the keyword field, placing the cursor
                // after its last character so typing appends.
                activity.showPage("settings");
                View keywordView = activity.keywordInput;
                if (keywordView != null) {
                    keywordView.requestFocus();
                    EditText keywordInput = activity.keywordInput;
                    if (keywordInput != null) {
                        keywordInput.setSelection(keywordInput.getText().length());
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("keywords");
                    throw null;
                }
                // With no keyword field the switch is left by break and the method ends after only
                // the page change, without throwing.
                break;
            case 9:
                activity.showPage("home");
                return;
            case 10:
                // Id 10 removes the stored alert history and refreshes the home list at once, so
                // the cleared state is visible before the toast.
                activity.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).edit().remove("alert_history").apply();
                activity.refreshHomeAlerts();
                Toast.makeText(activity, "提醒缓存已清空", Toast.LENGTH_SHORT).show();
                return;
            case 11:
                openPermissionSettings(activity);
                return;
            case 12:
                // Ids 12 and 13 both submit the auth form and differ only in the boolean passed to
                // submitAuth.
                MainActivity.submitAuth(activity, false);
                return;
            case 13:
                MainActivity.submitAuth(activity, true);
                return;
            case 14:
                // Ids 14 and 16 queue a ProcessTask with true and selector 0 or 1; id 15 queues
                // SessionTask 4.
                backgroundExecutor.execute(new ProcessTask(activity, true, 0));
                return;
            case 15:
                backgroundExecutor.execute(new SessionTask(4, activity));
                return;
            case 16:
                backgroundExecutor.execute(new ProcessTask(activity, true, 1));
                return;
            case 17:
                EditText keywordsField = activity.keywordInput;
                if (keywordsField != null) {
                    // Id 17 saves the keyword text locally even when no one is logged in; only the
                    // upload task depends on isLoggedIn.
                    String keywords = keywordsField.getText().toString();
                    Intrinsics.checkNotNullParameter(keywords, "keywords");
                    activity.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).edit().putString("keywords", keywords).apply();
                    if (activity.getRepository().isLoggedIn()) {
                        // The list handed to ActivityTask comes from KeywordStore.loadKeywords,
                        // called after the apply above; the task runs with arguments 3 and 2 on
                        // the background executor.
                        backgroundExecutor.execute(new ActivityTask(activity, KeywordStore.loadKeywords(activity), 3, 2));
                    }
                    Toast.makeText(activity, "关键词已保存", Toast.LENGTH_SHORT).show();
                    // refreshMembership runs after the toast whether or not an upload was queued.
                    activity.refreshMembership();
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("keywords");
                throw null;
            case 18:
                CompoundButton checkBox = activity.autoOpenCheckBox;
                if (checkBox != null) {
                    // The state of autoOpenCheckBox is stored as "auto_open".
                    activity.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).edit().putBoolean("auto_open", checkBox.isChecked()).apply();
                    Toast.makeText(activity, "提醒设置已保存", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("autoOpen");
                throw null;
            case 19:
                EditText startInput = new EditText(activity);
                startInput.setHint("开始时间 HH:mm");
                SharedPreferences sharedPreferences = activity.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE);
                // Id 19 opens a quiet-hours dialog whose start and end fields are prefilled from
                // "quiet_start" and "quiet_end", falling back to 22:00 and 08:00 when a key is
                // absent.
                String quietStart = sharedPreferences.getString("quiet_start", "22:00");
                startInput.setText(quietStart == null ? "22:00" : quietStart);
                startInput.setSingleLine(true);
                EditText endInput = new EditText(activity);
                endInput.setHint("结束时间 HH:mm");
                SharedPreferences sharedPreferences2 = activity.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE);
                String quietEnd = sharedPreferences2.getString("quiet_end", "08:00");
                endInput.setText(quietEnd == null ? "08:00" : quietEnd);
                endInput.setSingleLine(true);
                LinearLayout form = new LinearLayout(activity);
                form.setOrientation(LinearLayout.VERTICAL);
                // dp(20) pads the left and right edges only; top and bottom padding stay 0.
                form.setPadding(activity.dp(20), 0, activity.dp(20), 0);
                form.addView(startInput);
                form.addView(endInput);
                // The cancel button has no listener and only dismisses; DialogConfirmListener
                // receives both fields and the activity for the save button, so nothing is written
                // unless save is pressed.
                new AlertDialog.Builder(activity).setTitle("免打扰时段").setMessage("命中消息仍会保存到提醒记录，时段内不弹通知、不播报。").setView(form).setNegativeButton("取消", null).setPositiveButton("保存", new DialogConfirmListener(startInput, endInput, activity)).show();
                return;
            case 20:
                EditText templateInput = new EditText(activity);
                templateInput.setHint("可用 {群名}、{关键词}、{内容}");
                SharedPreferences sharedPreferences3 = activity.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE);
                // Id 20 edits the "speak_template" text, which defaults to a template holding only
                // the {内容} placeholder.
                String template = sharedPreferences3.getString("speak_template", "{内容}");
                // checkNotNull throws if getString returned null instead of a string.
                Intrinsics.checkNotNull(template);
                templateInput.setText(template);
                templateInput.setMinLines(3);
                // Gravity.TOP makes the text of the multi-line field start at the top.
                templateInput.setGravity(Gravity.TOP);
                // MultiActionDialogListener receives the activity, the field and the selectors 0
                // and 1, and is attached only to the save button.
                new AlertDialog.Builder(activity).setTitle("播报模板").setMessage("可用 {群名}、{关键词}、{内容}。如果不填写 {内容}，系统会自动把完整消息追加到播报末尾。").setView(templateInput).setNegativeButton("取消", null).setPositiveButton("保存", new MultiActionDialogListener(activity, templateInput, 0, 1)).show();
                return;
            case 21:
                // Id 21 uses the same three-step fallback as id 11.
                openPermissionSettings(activity);
                return;
            case 22:
                Checks.openAutoStartSettings(activity);
                return;
            case 23:
                try {
                    // Id 23 opens the notification settings page of the package com.tencent.mm,
                    // naming it through the APP_PACKAGE extra.
                    Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", "com.tencent.mm");
                    activity.startActivity(intent);
                    result = Unit.INSTANCE;
                } catch (Throwable thrown) {
                    result = new Failure(thrown);
                }
                // Success leaves the Unit.INSTANCE marker, so the toast shows only when
                // startActivity threw.
                Throwable error = AbstractResult.exceptionOrNull(result);
                if (error != null) {
                    Toast.makeText(activity, "请在系统设置中打开 微信 > 通知管理", Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            case 24:
                activity.startActivity(new Intent(activity, TutorialActivity.class));
                return;
            case 25:
                // Id 25 posts a test keyword-match notification built from fixed sample strings
                // and a one-item keyword list, with both null arguments and false.
                AppHelper.showKeywordMatchNotification(activity, null, "测试群", Collections.singletonList("测试"), "这是一条测试提醒", null, false);
                SharedPreferences sharedPreferences4 = activity.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE);
                // Voice output runs unless "voice_enabled" was stored as false, because the
                // default passed here is true.
                if (sharedPreferences4.getBoolean("voice_enabled", true)) {
                    VoiceGate.enqueue(activity, "已匹配到相关群");
                }
                Toast.makeText(activity, "已发送测试通知和语音，请检查媒体音量", Toast.LENGTH_SHORT).show();
                return;
            case 26:
                // Logout finishes before UI task 0 is posted, so the UI step sees the logged-out
                // state. The server call runs off the UI thread.
                backgroundExecutor.execute(() -> {
                    activity.getRepository().logout();
                    activity.runOnUiThread(new SessionTask(0, activity));
                });
                return;
            case 29:
                Checks.openPermissionHelp(activity);
                return;
            case 30:
                activity.startActivity(new Intent(activity, PermissionGuideActivity.class));
                return;
            case 31:
                // Ids 31 and 32 call copyOrSubmitInviteLink with false and true respectively.
                MainActivity.copyOrSubmitInviteLink(activity, false);
                return;
            case 32:
                MainActivity.copyOrSubmitInviteLink(activity, true);
                return;
            case 33:
                // Id 33 needs a logged-in repository, a stored membership, an expiry later than
                // now and a plan other than "trial"; only then is MainActivityTask 1 queued.
                if (!activity.getRepository().isLoggedIn()) {
                    Toast.makeText(activity, "请先登录账号", Toast.LENGTH_SHORT).show();
                    return;
                }
                membership = KeywordStore.loadMembership(activity);
                if (membership != null) {
                    Instant instant = membership.expiresAt;
                    String str = membership.plan;
                    // Example: a "trial" plan expiring tomorrow fails this test, and so does any
                    // plan that expired yesterday; both fall through to the toast below, as does a
                    // null membership.
                    if (instant.isAfter(Instant.now()) && !"trial".equals(str)) {
                        backgroundExecutor.execute(new MainActivityTask(activity, 1));
                        return;
                    }
                }
                // The duration argument 1 is the value of Toast.LENGTH_LONG.
                Toast.makeText(activity, "开通月会员后可添加售后群", 1).show();
                return;
            case 34:
                activity.startActivity(new Intent(activity, PricingActivity.class));
                return;

            case 36:
                activity.showPage("share");
                return;
            case 37:
                activity.showPage("settings");
                return;
            case 38:
                // Id 38 refreshes the share status without changing the page.
                activity.refreshShareStatus();
                return;
            case 39:
                EditText groupsInput = activity.blockedGroupsInput;
                // Both lists are saved together, and only when both inputs exist. If either is
                // missing nothing is saved and no toast is shown. The text of blockedSendersInput is
                // stored as "blocked_senders".
                if (groupsInput != null && (sendersInput = activity.blockedSendersInput) != null) {
                    activity.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).edit().putString("blocked_groups", groupsInput.getText().toString()).putString("blocked_senders", sendersInput.getText().toString()).apply();
                    Toast.makeText(activity, "屏蔽名单已保存", Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            case 40:
                activity.showPage("forum");
                return;
            case 41:
                // Id 41 clears nothing itself; the clearing is done by MainDialogClickListener 0,
                // which is attached only to the positive button.
                new AlertDialog.Builder(activity).setTitle("清理记录").setMessage("将清空提醒记录和共享记录，并把悬浮球计数清零。此操作不可恢复。").setNegativeButton("取消", null).setPositiveButton("清理", new MainDialogClickListener(activity, 0)).show();
                return;
            case 42:
                activity.showPage("forum");
                // Ids 42 and 43 show the forum page first and then pick its posts or comments tab.
                activity.selectTab("posts");
                return;
            case 43:
                activity.showPage("forum");
                activity.selectTab("comments");
                return;
            case 44:
                activity.showPage("settings");
                return;
            case 45:
                // Id 45 shows the page named "load".
                activity.showPage("load");
                return;
            // Reached by every unlisted id, including ones the invoke() dispatcher maps to other
            // work, when this method is called directly.
            default:
                WeChatLauncher.launchWeChat(activity);
                return;
        }
    }

}
