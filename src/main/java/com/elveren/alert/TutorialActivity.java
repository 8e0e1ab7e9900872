/*
 * Builds a screen that walks the user through the phone settings this app needs, picking a setup
 * guide for the phone's maker. The constructor fills two parallel structures from the same key
 * strings: the ordered brands list shown in the spinner and guidesByBrand, which maps each key to
 * a Guide. onCreate builds every view and stores the ones showGuide and updatePermissionStatus
 * rewrite later in fields. It then guesses the maker from Build.MANUFACTURER and Build.BRAND,
 * preselects that spinner row and renders its guide. updatePermissionStatus fills a text block
 * with one line per permission check, and it runs on create and again on every resume.
 */
package com.elveren.alert;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import unnamed.ActionClickListener;
import unnamed.ActivityAction;
import unnamed.BrandEntry;
import unnamed.BrandSelectedListener;
import unnamed.Checks;
import unnamed.ClickHandler;
import unnamed.Guide;
import unnamed.TutorialView;

public final class TutorialActivity extends Activity {
    /**
     * Spinner order of the brand keys. Each string must equal a guidesByBrand key and one of the
     * matchedBrand values in onCreate character for character, because every lookup uses String
     * equality.
     */
    public final List brands;
    /**
     * Maps each brand key to its Guide in insertion order. The last key is the fallback that
     * showGuide uses for any unknown brand.
     */
    public final LinkedHashMap guidesByBrand;
    /**
     * The view fields below stay null until onCreate creates and assigns them. showGuide aborts on
     * any null one, while updatePermissionStatus simply returns.
     */
    public Spinner brandSpinner;
    public TextView titleView;
    public TextView summaryView;
    public TextView permissionStatusView;
    public TutorialView illustration;
    public LinearLayout stepsContainer;

    /**
     * All guide data is built here, so both collections are complete before onCreate can run. The
     * eighteen list entries match the eighteen BrandEntry keys one to one.
     */
    public TutorialActivity() {
        brands = Checks.listOf(
                "华为 / 荣耀",
                "小米 / 红米",
                "OPPO / 一加 / 真我",
                "vivo / iQOO",
                "三星",
                "魅族",
                "中兴 / 努比亚",
                "联想 / Motorola",
                "Google Pixel",
                "索尼",
                "ASUS / ROG",
                "HTC / LG",
                "诺基亚 / HMD",
                "TCL",
                "Nothing",
                "TECNO / Infinix",
                "夏普",
                "其他安卓手机"
        );

        // Each BrandEntry pairs a key with a Guide. showGuide later reads that Guide back through
        // its title, summary, steps and highlight fields. The array size and the loop bound below
        // both assume exactly 18 entries.
        BrandEntry[] entries = new BrandEntry[18];

        entries[0] = new BrandEntry("华为 / 荣耀", new Guide(
                "华为 / 荣耀设置方法",
                "请允许通知读取，并让应用在后台持续运行。EMUI、HarmonyOS 和 MagicOS 菜单名称可能略有不同。",
                Checks.listOf(
                        "打开系统设置 > 通知 > 更多通知设置，确认微信已开启通知和通知内容。",
                        "打开设置 > 应用 > 应用启动管理，找到“微信群提醒”，关闭自动管理并开启自启动。",
                        "打开设置 > 电池 > 更多电池设置 > 电池优化，选择“所有应用”，将“微信群提醒”设为不优化。",
                        "打开设置 > 应用 > 权限管理，允许通知权限；回到应用点“开启微信通知读取权限”。"
                ),
                2
        ));

        entries[1] = new BrandEntry("小米 / 红米", new Guide(
                "小米 / 红米设置方法",
                "MIUI、HyperOS 会限制后台应用，请同时打开自启动和后台运行权限。",
                Checks.listOf(
                        "打开设置 > 通知与控制中心 > 应用通知，开启微信通知和通知内容预览。",
                        "打开设置 > 应用设置 > 应用管理 > 微信群提醒 > 自启动，打开“自启动”。",
                        "在应用信息页进入“省电策略”，选择“无限制”；再打开“锁定”避免清理后台。",
                        "打开设置 > 更多设置 > 无障碍（如系统提示），只需开启本应用显示的通知读取权限。"
                ),
                2
        ));

        entries[2] = new BrandEntry("OPPO / 一加 / 真我", new Guide(
                "OPPO / 一加 / 真我设置方法",
                "ColorOS 的微信横幅可能先于通知监听显示。保留微信新消息通知供本应用读取，同时关闭微信自身的横幅提醒。",
                Checks.listOf(
                        "在本应用点击“打开微信通知设置（ColorOS）”，进入微信 > 通知管理 > 新消息通知。",
                        "保留“允许通知”和“通知内容”，关闭“横幅通知 / 悬浮通知 / 锁屏通知”、声音和振动；命中消息由本应用提醒。",
                        "打开设置 > 应用 > 自启动管理，开启“微信群提醒”自启动。",
                        "打开应用信息 > 电池用量，选择“允许后台活动”或“不限制”。",
                        "从最近任务界面下拉或长按本应用卡片，选择锁定，避免系统清理监听服务。"
                ),
                2
        ));

        entries[3] = new BrandEntry("vivo / iQOO", new Guide(
                "vivo / iQOO 设置方法",
                "OriginOS、FuntouchOS 请开启后台高耗电和自启动，通知读取权限仍需在系统页面确认。",
                Checks.listOf(
                        "打开设置 > 通知与状态栏 > 应用通知管理，开启微信通知和内容预览。",
                        "打开设置 > 应用与权限 > 权限管理 > 自启动，允许“微信群提醒”自启动。",
                        "打开设置 > 电池 > 后台耗电管理，选择本应用并设置为“允许后台高耗电”。",
                        "在最近任务中锁定本应用，然后回到应用点击“开启微信通知读取权限”。"
                ),
                2
        ));

        entries[4] = new BrandEntry("三星", new Guide(
                "三星设置方法",
                "One UI 通常会把未使用的应用自动休眠，需要加入永不休眠列表。",
                Checks.listOf(
                        "打开设置 > 通知 > 应用通知，开启微信通知和通知类别中的消息通知。",
                        "打开设置 > 电池和设备维护 > 电池 > 后台使用限制 > 永不自动休眠的应用。",
                        "把“微信群提醒”加入永不自动休眠，并关闭应用的省电限制。",
                        "打开应用后点击“开启微信通知读取权限”，在系统列表中允许本应用。"
                ),
                2
        ));

        entries[5] = new BrandEntry("魅族", new Guide(
                "魅族设置方法",
                "Flyme 请打开后台运行和通知权限，并将应用加入后台保护。",
                Checks.listOf(
                        "打开设置 > 通知与状态栏 > 通知管理，开启微信通知和通知详情。",
                        "打开手机管家 > 权限管理 > 后台管理，允许“微信群提醒”后台运行。",
                        "在手机管家中关闭本应用的省电限制，并加入后台保护名单。",
                        "最后在应用内开启通知读取权限，保持应用处于已登录状态。"
                ),
                2
        ));

        entries[6] = new BrandEntry("中兴 / 努比亚", new Guide(
                "中兴 / 努比亚设置方法",
                "MyOS、nubia UI 的后台管理入口通常位于电池或应用启动管理。",
                Checks.listOf(
                        "打开设置 > 通知和状态栏 > 应用通知，开启微信通知及内容预览。",
                        "打开设置 > 应用 > 应用启动管理，允许本应用自启动和后台活动。",
                        "打开设置 > 电池 > 电池优化，将本应用设置为不优化。",
                        "回到应用开启通知读取权限，并将应用锁定在最近任务中。"
                ),
                2
        ));

        entries[7] = new BrandEntry("联想 / Motorola", new Guide(
                "联想 / Motorola 设置方法",
                "请关闭电池优化，并允许本应用在后台运行。",
                Checks.listOf(
                        "打开设置 > 通知 > 应用通知，开启微信通知和通知内容。",
                        "打开设置 > 应用和通知 > 查看全部应用 > 微信群提醒 > 电池。",
                        "选择“不受限制”或关闭电池优化，并允许后台活动。",
                        "在应用内打开通知读取设置，允许本应用读取微信通知。"
                ),
                2
        ));

        entries[8] = new BrandEntry("Google Pixel", new Guide(
                "Google Pixel 设置方法",
                "原生 Android 通常不拦截通知监听，只需关闭电池优化并确保微信通知预览开启。",
                Checks.listOf(
                        "打开设置 > 通知 > 应用设置，开启微信通知及敏感内容显示。",
                        "打开设置 > 应用 > 微信群提醒 > 应用电池使用情况，选择“不受限制”。",
                        "打开应用内的通知读取设置，在系统页面允许“微信群提醒”。",
                        "保持应用登录，测试按钮能播报后即可锁屏使用。"
                ),
                1
        ));

        entries[9] = new BrandEntry("索尼", new Guide(
                "索尼 Xperia 设置方法",
                "Xperia 的 STAMINA 省电模式可能暂停后台监听，请将本应用排除。",
                Checks.listOf(
                        "打开设置 > 通知 > 应用通知，开启微信通知和通知内容预览。",
                        "打开设置 > 应用 > 微信群提醒 > 电池，选择“不受限制”。",
                        "如果开启了 STAMINA 模式，请将本应用加入例外应用。",
                        "在应用内开启通知读取权限并使用“测试语音和提醒”确认声音。"
                ),
                1
        ));

        entries[10] = new BrandEntry("ASUS / ROG", new Guide(
                "ASUS / ROG 设置方法",
                "ZenUI 和 ROG UI 请关闭电池优化，并允许通知监听服务在后台运行。",
                Checks.listOf(
                        "打开设置 > 通知与状态栏，开启微信通知和通知内容预览。",
                        "打开设置 > 应用和通知 > 微信群提醒 > 电池，选择“不受限制”。",
                        "打开设置 > 电池 > 自动启动管理，允许本应用自启动。",
                        "在应用内打开通知读取设置，并将本应用锁定在最近任务中。"
                ),
                2
        ));

        entries[11] = new BrandEntry("HTC / LG", new Guide(
                "HTC / LG 设置方法",
                "请允许应用通知、自启动和后台活动，并关闭系统电池优化。",
                Checks.listOf(
                        "打开设置 > 通知，开启微信通知及内容预览。",
                        "打开设置 > 应用 > 微信群提醒 > 电池，关闭电池优化或选择不受限制。",
                        "在设置中搜索“自启动”或“后台限制”，允许本应用运行。",
                        "回到应用开启通知读取权限，使用测试按钮确认提示音。"
                ),
                2
        ));

        entries[12] = new BrandEntry("诺基亚 / HMD", new Guide(
                "诺基亚 / HMD 设置方法",
                "接近原生 Android，请将应用电池设置改为不受限制。",
                Checks.listOf(
                        "打开设置 > 应用和通知 > 微信，确保消息通知和预览已开启。",
                        "打开设置 > 应用和通知 > 查看全部应用 > 微信群提醒 > 电池。",
                        "选择“不受限制”，并允许后台活动。",
                        "打开通知读取设置，允许本应用读取微信通知。"
                ),
                1
        ));

        entries[13] = new BrandEntry("TCL", new Guide(
                "TCL 设置方法",
                "TCL 手机管家可能会清理后台，请把本应用加入自启动和白名单。",
                Checks.listOf(
                        "打开设置 > 通知 > 应用通知，开启微信通知和内容预览。",
                        "在手机管家或设置 > 应用中开启本应用自启动。",
                        "打开电池优化设置，将本应用设为不优化。",
                        "最近任务中锁定本应用，然后开启通知读取权限。"
                ),
                2
        ));

        entries[14] = new BrandEntry("Nothing", new Guide(
                "Nothing 设置方法",
                "Nothing OS 基于原生 Android，通常只需关闭电池优化并打开通知权限。",
                Checks.listOf(
                        "打开设置 > 通知 > 应用通知，开启微信通知和通知内容。",
                        "打开设置 > 应用 > 微信群提醒 > 应用电池使用情况，选择“不受限制”。",
                        "打开通知读取设置，允许本应用读取微信通知。",
                        "测试语音后即可锁屏使用，避免手动结束本应用进程。"
                ),
                1
        ));

        entries[15] = new BrandEntry("TECNO / Infinix", new Guide(
                "TECNO / Infinix 设置方法",
                "HiOS、XOS 的后台管控较严格，请关闭省电限制并允许自启动。",
                Checks.listOf(
                        "打开设置 > 通知中心，开启微信通知和通知预览。",
                        "打开设置 > 应用管理 > 微信群提醒 > 自启动，允许自启动。",
                        "在电池或手机管家中关闭本应用的后台限制和自动清理。",
                        "开启通知读取权限，并将本应用加入后台保护列表。"
                ),
                2
        ));

        entries[16] = new BrandEntry("夏普", new Guide(
                "夏普设置方法",
                "AQUOS 通常接近原生 Android，请关闭电池优化并保留通知读取权限。",
                Checks.listOf(
                        "打开设置 > 通知，开启微信通知和通知内容预览。",
                        "打开设置 > 应用 > 微信群提醒 > 电池，选择“不受限制”。",
                        "如开启省电模式，请将本应用加入例外名单。",
                        "回到应用开启通知读取权限并测试提示音。"
                ),
                1
        ));

        entries[17] = new BrandEntry("其他安卓手机", new Guide(
                "通用安卓设置方法",
                "不同品牌的名称会变化，但核心是三项：微信通知、本应用通知读取、后台不受限制。",
                Checks.listOf(
                        "在系统设置中搜索“通知读取”或“通知使用权”，允许“微信群提醒”。",
                        "在设置 > 应用 > 微信群提醒 > 电池中选择“不受限制”或“允许后台活动”。",
                        "在设置中搜索“自启动”，允许本应用自启动；最近任务中锁定本应用。",
                        "确认微信通知内容预览已打开，然后回到应用测试语音和提醒。"
                ),
                1
        ));

        // The capacity is 18 / 0.75 + 1 = 25. It is sized so that 18 entries stay under the
        // default 0.75 load factor and the map does not resize while it is filled.
        LinkedHashMap guides = new LinkedHashMap((int) (18 / 0.75F + 1.0F));
        // Entries are inserted in array order, so the map iterates in the same order as brands. A
        // repeated brand key would silently replace the earlier guide.
        for (int i = 0; i < 18; i++) {
            BrandEntry entry = entries[i];
            guides.put(entry.brand, entry.guide);
        }
        guidesByBrand = guides;
    }

    /**
     * Creates a flat, blue-text button whose click runs the given ActivityAction through a
     * ClickHandler. onCreate uses it for the two buttons under the steps.
     */
    public final Button createActionButton(String text, ActivityAction action) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(14.0f);
        button.setTextColor(Color.rgb(22, 101, 205));
        button.setOnClickListener(new ClickHandler(action, 10, 1));
        return button;
    }

    /**
     * Renders one guide into the title, summary, illustration and steps views. It runs from
     * onCreate for the preselected brand and can be called again for a new brand, because it
     * clears the old step rows before adding new ones.
     */
    public final void showGuide(String brand) {
        Guide guide = (Guide) guidesByBrand.get(brand);
        // An unknown key, such as a spinner label carrying the match suffix, falls back to the
        // generic last entry. An exception is thrown only if that fallback key itself is missing
        // from the map.
        if (guide == null) {
            guide = (Guide) guidesByBrand.get("其他安卓手机");
            if (guide == null && !guidesByBrand.containsKey("其他安卓手机")) {
                throw new NoSuchElementException("Key 其他安卓手机 is missing in the map.");
            }
        }

        // If the field is still null, Checks.fail is called. Should it return, throw null raises a
        // NullPointerException, so the method stops here either way.
        TextView titleRef = titleView;
        if (titleRef == null) {
            Checks.fail("title");
            throw null;
        }
        titleRef.setText(guide.title);

        TextView summaryRef = summaryView;
        if (summaryRef == null) {
            Checks.fail("summary");
            throw null;
        }
        summaryRef.setText(guide.summary);

        TutorialView illustrationRef = illustration;
        if (illustrationRef == null) {
            Checks.fail("illustration");
            throw null;
        }
        // The guide's highlight number is passed to the illustration as its selected index.
        // invalidate forces a redraw so the change appears without a layout pass.
        illustrationRef.selectedIndex = guide.highlight;
        illustrationRef.invalidate();

        LinearLayout stepsRef = stepsContainer;
        if (stepsRef == null) {
            Checks.fail("steps");
            throw null;
        }
        // Clears the previous guide's rows. Without this, choosing a second brand would append its
        // steps below the first brand's steps.
        stepsRef.removeAllViews();

        // Counts from 0 while the badges show stepNumber = index + 1. For example, a four-step
        // guide shows badges 1 through 4.
        int index = 0;
        for (Object stepObj : guide.steps) {
            int stepNumber = index + 1;
            // index can only turn negative by wrapping past Integer.MAX_VALUE, so this check stops
            // step numbering from going negative.
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            String stepText = (String) stepObj;
            index = stepNumber;

            LinearLayout stepsLinearRef = stepsContainer;
            if (stepsLinearRef == null) {
                Checks.fail("steps");
                throw null;
            }

            // Sizes are given in dp and multiplied by the screen density. At density 2.0 the 12 dp
            // padding becomes 24 px.
            float density = getResources().getDisplayMetrics().density;
            int padding = (int) (12 * density);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.TOP);
            row.setPadding(padding, padding, padding, padding);

            // Each step row gets a white rounded card with a hairline border about 1 dp wide. The
            // cast truncates, so the border is 0 px at densities below 1.
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setStroke((int) density, Color.rgb(228, 232, 240));
            background.setCornerRadius(12 * density);
            row.setBackground(background);

            TextView numberView = new TextView(this);
            numberView.setText(String.valueOf(stepNumber));
            numberView.setTextSize(14.0f);
            numberView.setTextColor(Color.WHITE);
            numberView.setGravity(Gravity.CENTER);
            numberView.setTypeface(Typeface.DEFAULT_BOLD);

            // The badge is an oval filled blue. Because its width and height are both 30 dp, the
            // oval renders as a circle holding the white step number.
            GradientDrawable numberBackground = new GradientDrawable();
            numberBackground.setColor(Color.rgb(22, 119, 255));
            numberBackground.setShape(GradientDrawable.OVAL);
            numberView.setBackground(numberBackground);

            int numberSize = (int) (30 * density);
            LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(numberSize, numberSize);
            numberParams.rightMargin = padding;
            row.addView(numberView, numberParams);

            TextView textView = new TextView(this);
            textView.setText(stepText);
            textView.setTextSize(14.0f);
            textView.setTextColor(Color.rgb(41, 50, 68));
            textView.setLineSpacing(0.0f, 1.3f);

            // Width 0 with weight 1 lets the text take all space left after the number badge, so
            // long steps wrap instead of pushing the badge.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            row.addView(textView, textParams);

            // The row only gets layout params once it is attached to the container
            stepsLinearRef.addView(row);

            // Leaves half the row padding as the gap below each row. At density 2.0 that is 24 / 2
            // = 12 px. The instanceof check skips the margin if the container ever hands back a
            // different params type.
            ViewGroup.LayoutParams rowParamsGeneric = row.getLayoutParams();
            LinearLayout.LayoutParams rowParams = (rowParamsGeneric instanceof LinearLayout.LayoutParams) ? (LinearLayout.LayoutParams) rowParamsGeneric : null;
            if (rowParams != null) {
                rowParams.bottomMargin = padding / 2;
            }
        }
    }

    /**
     * Rebuilds the status text from live checks each time it runs, so a permission granted in
     * system settings shows up once the user returns. It returns quietly if called before onCreate
     * has created the view.
     */
    public final void updatePermissionStatus() {
        TextView view = permissionStatusView;
        if (view == null) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("权限状态\n");
        // Each line starts with a check mark when its check passes and a pending label when it
        // does not. The accessibility line uses a softer "recommended" label instead.
        builder.append(Checks.isNotificationListenerEnabled(this) ? "✓" : "待开启").append(" 微信通知读取\n");
        builder.append(Checks.isAccessibilityEnabled(this) ? "✓" : "建议开启").append(" 无障碍辅助监听\n");
        builder.append(Checks.isNotificationEnabled(this) ? "✓" : "待开启").append(" 应用通知 / 提醒通道\n");
        builder.append(Settings.canDrawOverlays(this) ? "✓" : "待开启").append(" 悬浮窗\n");
        builder.append(Checks.isBatteryOptimizationIgnored(this) ? "✓" : "待开启").append(" 电池优化白名单\n");
        builder.append(Checks.isAlarmPermissionGranted(this) ? "✓" : "待开启").append(" 闹钟提醒权限\n");
        // The vendor autostart, background and recent-task lock settings have no check here, so
        // this line always asks the user to confirm them manually.
        builder.append("需手动确认 厂商自启动 / 后台运行 / 最近任务锁定");

        // On API 33 and above, while the notification listener is still off, an extra line points
        // the user to the restricted-settings help button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Checks.isNotificationListenerEnabled(this)) {
            builder.append("\n开关是灰色的：点下方【开关灰色怎么办】");
        }
        view.setText(builder.toString());
    }

    /**
     * Builds the whole layout in code and stores the dynamic views in fields. It then preselects
     * the detected brand and renders its guide, so it must finish before showGuide or
     * BrandSelectedListener can do anything.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // padding16 is 16 dp in px, for example 48 px at density 3.0. The bottom padding of the
        // root is twice that, leaving extra room after the last button.
        float density = getResources().getDisplayMetrics().density;
        int padding16 = (int) (16 * density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding16, padding16, padding16, padding16 * 2);
        root.setBackgroundColor(Color.rgb(245, 247, 251));

        // The root column sits inside a ScrollView so the card, guide and steps can scroll on
        // short screens.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(root);
        setContentView(scrollView);

        TextView titleText = new TextView(this);
        titleText.setText("手机品牌设置教程");
        titleText.setTextSize(24.0f);
        titleText.setTextColor(Color.rgb(23, 32, 51));
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setPadding(0, 0, 0, padding16 / 2);
        root.addView(titleText);

        TextView subtitleText = new TextView(this);
        subtitleText.setText("选择你的安卓手机品牌，按图示完成后台权限设置");
        subtitleText.setTextSize(14.0f);
        subtitleText.setTextColor(Color.rgb(92, 102, 120));
        subtitleText.setPadding(0, 0, 0, padding16);
        root.addView(subtitleText);

        LinearLayout guideCard = new LinearLayout(this);
        guideCard.setOrientation(LinearLayout.VERTICAL);
        guideCard.setPadding(padding16, padding16, padding16, padding16);

        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(Color.WHITE);
        cardBackground.setCornerRadius(12 * density);
        cardBackground.setStroke((int) density, Color.rgb(228, 232, 240));
        guideCard.setBackground(cardBackground);
        root.addView(guideCard);

        TextView cardTitle = new TextView(this);
        cardTitle.setText("一键权限引导和通用清单");
        cardTitle.setTextSize(17.0f);
        cardTitle.setTextColor(Color.rgb(23, 32, 51));
        cardTitle.setTypeface(Typeface.DEFAULT_BOLD);
        cardTitle.setPadding(0, 0, 0, padding16 / 2);
        guideCard.addView(cardTitle);

        TextView cardText = new TextView(this);
        cardText.setText(
                "1. 微信：允许通知，并显示消息内容预览\n" +
                "2. 本应用：开启微信通知读取权限\n" +
                "3. 本应用：允许通知 / 提醒横幅\n" +
                "4. 本应用：允许悬浮窗\n" +
                "5. 本应用：加入电池优化白名单\n" +
                "6. 系统管家：允许自启动、后台运行、后台弹出\n" +
                "7. 最近任务：长按或下拉本应用卡片，选择锁定\n" +
                "8. 回到本应用：点击“测试语音和提醒”验证\n\n" +
                "Android 12 及以上需允许闹钟提醒；Android 13 及以上需允许通知权限。" +
                "系统安全机制不允许应用替用户静默点开权限，一键按钮会检测状态并打开下一个缺失项。"
        );
        cardText.setTextSize(13.0f);
        cardText.setTextColor(Color.rgb(41, 50, 68));
        cardText.setLineSpacing(0.0f, 1.35f);
        cardText.setPadding(0, 0, 0, padding16);
        guideCard.addView(cardText);

        TextView statusText = new TextView(this);
        statusText.setTextSize(13.0f);
        statusText.setTextColor(Color.rgb(22, 101, 205));
        statusText.setLineSpacing(0.0f, 1.35f);
        statusText.setPadding(0, 0, 0, padding16);
        // The status view is stored in its field before updatePermissionStatus runs. If it were
        // not, that call would return without filling the text.
        permissionStatusView = statusText;
        guideCard.addView(statusText);

        Button checkAndFixButton = new Button(this);
        checkAndFixButton.setText("一键检查并去设置");
        checkAndFixButton.setTextSize(14.0f);
        checkAndFixButton.setTextColor(Color.WHITE);
        checkAndFixButton.setTypeface(Typeface.DEFAULT_BOLD);

        GradientDrawable fixBackground = new GradientDrawable();
        fixBackground.setColor(Color.rgb(22, 119, 255));
        fixBackground.setCornerRadius(10 * density);
        checkAndFixButton.setBackground(fixBackground);
        // Each of the three card buttons gets an ActionClickListener built with this activity and
        // its own integer, 0, 1 and 2.
        checkAndFixButton.setOnClickListener(new ActionClickListener(this, 0));
        guideCard.addView(checkAndFixButton);

        Button vendorButton = new Button(this);
        vendorButton.setText("打开厂商后台 / 自启动设置");
        vendorButton.setTextSize(14.0f);
        vendorButton.setTextColor(Color.rgb(22, 101, 205));
        vendorButton.setOnClickListener(new ActionClickListener(this, 1));
        guideCard.addView(vendorButton);

        Button helpButton = new Button(this);
        helpButton.setText("开关灰色怎么办（受限设置）");
        helpButton.setTextSize(14.0f);
        helpButton.setTextColor(Color.rgb(22, 101, 205));
        helpButton.setOnClickListener(new ActionClickListener(this, 2));
        guideCard.addView(helpButton);

        updatePermissionStatus();

        brandSpinner = new Spinner(this);

        // Pick the brand entry matching this device's manufacturer / brand
        String manufacturerBrand = Build.MANUFACTURER + " " + Build.BRAND;
        // Locale.ROOT keeps the lowercasing independent of the device language, so substring
        // matching of the maker names behaves the same everywhere.
        String lower = manufacturerBrand.toLowerCase(Locale.ROOT);
        String matchedBrand;

        // Branches are tried top to bottom and the first substring hit wins. For example, "xiaomi
        // redmi" stops at the second branch. A name matching nothing gets the generic fallback
        // key.
        if (lower.contains("huawei") || lower.contains("honor") || lower.contains("hihonor")) {
            matchedBrand = "华为 / 荣耀";
        } else if (lower.contains("xiaomi") || lower.contains("redmi")) {
            matchedBrand = "小米 / 红米";
        } else if (lower.contains("oppo") || lower.contains("oneplus") || lower.contains("realme") || lower.contains("oplus")) {
            matchedBrand = "OPPO / 一加 / 真我";
        } else if (lower.contains("vivo") || lower.contains("iqoo")) {
            matchedBrand = "vivo / iQOO";
        } else if (lower.contains("samsung")) {
            matchedBrand = "三星";
        } else if (lower.contains("meizu")) {
            matchedBrand = "魅族";
        } else if (lower.contains("zte") || lower.contains("nubia")) {
            matchedBrand = "中兴 / 努比亚";
        } else if (lower.contains("lenovo") || lower.contains("motorola")) {
            matchedBrand = "联想 / Motorola";
        } else if (lower.contains("google") || lower.contains("pixel")) {
            matchedBrand = "Google Pixel";
        } else if (lower.contains("sony")) {
            matchedBrand = "索尼";
        } else if (lower.contains("asus") || lower.contains("rog")) {
            matchedBrand = "ASUS / ROG";
        } else if (lower.contains("htc") || lower.contains("lg")) {
            matchedBrand = "HTC / LG";
        } else if (lower.contains("nokia") || lower.contains("hmd")) {
            matchedBrand = "诺基亚 / HMD";
        } else if (lower.contains("tcl")) {
            matchedBrand = "TCL";
        } else if (lower.contains("nothing")) {
            matchedBrand = "Nothing";
        } else if (lower.contains("tecno") || lower.contains("infinix")) {
            matchedBrand = "TECNO / Infinix";
        } else if (lower.contains("sharp") || lower.contains("aquos")) {
            matchedBrand = "夏普";
        } else {
            matchedBrand = "其他安卓手机";
        }

        // Builds spinner labels parallel to brands. Only the matched brand gets the suffix, and
        // its position becomes the preselected index. That label no longer equals a map key, so
        // guide lookups must use the plain brands entry at the same position.
        ArrayList displayBrands = new ArrayList(brands.size());
        int selectionIndex = 0;
        for (int i = 0; i < brands.size(); i++) {
            String brand = (String) brands.get(i);
            if (brand.equals(matchedBrand)) {
                displayBrands.add(brand.concat("（当前匹配 1 条）"));
                selectionIndex = i;
            } else {
                displayBrands.add(brand);
            }
        }

        // The adapter shows the suffixed labels. The brands list keeps the plain keys at the same
        // indexes.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, displayBrands);
        brandSpinner.setAdapter(adapter);
        Spinner brandSpinnerRef = brandSpinner;
        // brandSpinner was assigned a few lines above, so this guard can only fail if the field
        // were cleared in between.
        if (brandSpinnerRef == null) {
            Checks.fail("brandSpinner");
            throw null;
        }

        brandSpinnerRef.setPadding(padding16 / 2, 0, padding16 / 2, 0);

        // The height is 52dp, for example 143 px at density 2.75.
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (52 * density));
        spinnerParams.bottomMargin = padding16;
        root.addView(brandSpinnerRef, spinnerParams);

        TutorialView illustrationView = new TutorialView(this);
        // The illustration is kept in a field so showGuide can set its selected index and redraw
        // it.
        illustration = illustrationView;

        // The illustration takes the full width and a fixed 188 dp height, about 376 px at density
        // 2.0.
        LinearLayout.LayoutParams illustrationParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (188 * density));
        illustrationParams.bottomMargin = padding16;
        root.addView(illustrationView, illustrationParams);

        TextView titleRef = new TextView(this);
        titleRef.setTextSize(18.0f);
        titleRef.setTextColor(Color.rgb(23, 32, 51));
        titleRef.setTypeface(Typeface.DEFAULT_BOLD);
        titleRef.setPadding(0, 0, 0, padding16 / 2);
        titleView = titleRef;
        root.addView(titleRef);

        TextView summaryRef = new TextView(this);
        summaryRef.setTextSize(14.0f);
        summaryRef.setTextColor(Color.rgb(92, 102, 120));
        summaryRef.setLineSpacing(0.0f, 1.35f);
        summaryRef.setPadding(0, 0, 0, padding16);
        summaryView = summaryRef;
        root.addView(summaryRef);

        LinearLayout stepsLayout = new LinearLayout(this);
        stepsLayout.setOrientation(LinearLayout.VERTICAL);
        stepsContainer = stepsLayout;
        root.addView(stepsLayout);

        LinearLayout sideButtonsLayout = new LinearLayout(this);
        sideButtonsLayout.setOrientation(LinearLayout.VERTICAL);
        sideButtonsLayout.setPadding(0, padding16, 0, 0);

        // Two actions sit below the steps, built with this activity, index 0 or 1, and 2. They
        // open the notification-listener settings and the battery-optimization settings.
        sideButtonsLayout.addView(createActionButton(
                "打开通知读取设置",
                new ActivityAction(this, 0, 2)
        ));
        sideButtonsLayout.addView(createActionButton(
                "打开电池优化设置",
                new ActivityAction(this, 1, 2)
        ));

        root.addView(sideButtonsLayout);

        Spinner brandSpinnerRef2 = brandSpinner;
        if (brandSpinnerRef2 == null) {
            Checks.fail("brandSpinner");
            throw null;
        }

        // The listener is attached before the initial selection is set, so later user choices
        // reach this activity through BrandSelectedListener.
        brandSpinnerRef2.setOnItemSelectedListener(new BrandSelectedListener(this));

        // Guards the brands.get below. With an empty list there would be no row to select and no
        // guide to show.
        if (brands.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }

        // Selects the detected brand without animation, then renders its guide directly so the
        // guide views are filled before the first frame.
        brandSpinnerRef2.setSelection(selectionIndex, false);
        showGuide((String) brands.get(selectionIndex));
    }

    @Override
    public final void onResume() {
        // Refreshes the status text every time the activity returns to the foreground, typically
        // after the user comes back from a system settings page.
        super.onResume();
        updatePermissionStatus();
    }
}
