/*
 * Builds a right-to-left subscription screen entirely in code and asks SubscriptionClient for the
 * account status each time the screen resumes while no check is pending. The check callback feeds
 * render, which either forwards to GuardActivity or fills the shared action area with continue,
 * renew and retry buttons. The fields alive, resumed, checking and generation are shared by the
 * lifecycle methods and the callback, so late results are dropped. A retry button calls check
 * again, which clears the old buttons before the next result arrives.
 */
package ir.dalvenor.nativecamera;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public final class SubscriptionActivity extends Activity {
    /**
     * Boolean intent extra. When true, an active returning user stays on this screen with a back
     * button instead of being forwarded to GuardActivity at once.
     */
    static final String EXTRA_ACCOUNT = "ir.dalvenor.nativecamera.SHOW_ACCOUNT";

    private static final int BG = Color.rgb(6, 18, 27);
    private static final int SURFACE = Color.rgb(17, 37, 48);
    private static final int BORDER = Color.rgb(40, 70, 76);
    private static final int MINT = Color.rgb(116, 235, 199);
    private static final int TEXT = Color.rgb(239, 249, 247);
    private static final int MUTED = Color.rgb(167, 190, 192);

    /**
     * Copied from EXTRA_ACCOUNT in onCreate; a missing intent or missing extra both give false.
     */
    private boolean explicitAccount;
    /**
     * Set in onCreate and cleared in onDestroy; the callback and enterMain check it so nothing
     * runs on a destroyed activity.
     */
    private boolean alive;
    /**
     * True from the start of check until a current result arrives, so onResume and check never
     * start a second request while one is pending.
     */
    private boolean checking;
    /**
     * Tracks onResume/onPause. A result that comes in while paused is dropped, and the next
     * onResume runs a fresh check.
     */
    private boolean resumed;
    /**
     * Serial number of the latest check. Each check takes ++generation and onDestroy bumps it too,
     * so a callback whose serial no longer matches is ignored.
     */
    private int generation;
    /**
     * Starts empty and is replaced by each accepted result; empty means copy and purchase do
     * nothing but show a message.
     */
    private String deviceId = "";
    private Typeface font;
    private Typeface bold;

    private LinearLayout main;
    private TextView title;
    private TextView subtitle;
    private TextView detail;
    private TextView identity;
    private ProgressBar progress;
    private LinearLayout actionArea;

    /**
     * Sets up the fonts and system bar colors before build creates the views. No check runs here;
     * the first one starts in onResume.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        alive = true;
        explicitAccount = getIntent() != null
                && getIntent().getBooleanExtra(EXTRA_ACCOUNT, false);
        try {
            // If the asset cannot be loaded, the default typeface is used, so the bold variant
            // below always has a base.
            font = Typeface.createFromAsset(getAssets(), "vazirmatn.ttf");
        } catch (Exception ignored) {
            font = Typeface.DEFAULT;
        }
        bold = Typeface.create(font, Typeface.BOLD);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        // Dark background: clear the light status/navigation bar flags.
        flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().getDecorView().setSystemUiVisibility(flags);
        build();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        if (alive && !checking) check();
    }

    @Override protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override protected void onDestroy() {
        alive = false;
        resumed = false;
        generation++;
        super.onDestroy();
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel; at density 2.75, dp(52) gives
     * round(143.0) = 143.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Rounded rectangle background. The optional 1dp stroke in BORDER is what sets secondary
     * buttons and cards apart from primary buttons.
     */
    private GradientDrawable shape(int fill, float radius, boolean stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke) drawable.setStroke(dp(1), BORDER);
        return drawable;
    }

    /**
     * Every label is right-to-left and right-aligned. Callers that need centered or left-to-right
     * text, like identity, override it after this call.
     */
    private TextView text(String value, int sp, int color, boolean semiBold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(semiBold ? bold : font);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        view.setLineSpacing(dp(3), 1.05f);
        return view;
    }

    /**
     * Primary buttons get a mint fill with dark text and no border. Secondary ones get a dark
     * fill, light text and a stroke.
     */
    private Button button(String value, boolean primary) {
        Button view = new Button(this);
        view.setAllCaps(false);
        view.setText(value);
        view.setTextSize(15);
        view.setTypeface(bold);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setTextColor(primary ? Color.rgb(4, 41, 35) : TEXT);
        view.setBackground(shape(primary ? MINT : Color.rgb(22, 44, 55), 15, !primary));
        view.setMinHeight(dp(52));
        return view;
    }

    /**
     * Each button fills the width (-1 is MATCH_PARENT), is 54dp tall and has a 9dp top gap. The
     * tag names the button's role, such as subscription_retry.
     */
    private void addButton(String value, boolean primary, String tag, View.OnClickListener action) {
        Button view = button(value, primary);
        view.setTag(tag);
        view.setOnClickListener(action);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, dp(54));
        layout.setMargins(0, dp(9), 0, 0);
        // Buttons pile up in actionArea, so callers must clear it first; check and render both
        // call removeAllViews before adding.
        actionArea.addView(view, layout);
    }

    /**
     * Builds the view tree once: scroll, then page, then main, which holds the header texts, the
     * status card, actionArea, the support row and the footer. It stores the views that check and
     * render change later in fields.
     */
    private void build() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{BG, Color.rgb(10, 27, 38), BG}));
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // Pads the scroll view by the system bar insets and consumes them, so content stays clear
        // of the bars it is drawn behind.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        setContentView(scroll);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(page, new FrameLayout.LayoutParams(-1, -1));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screen width in dp, used to size the column. For example, 1080px at density 3 gives 360.
        int widthDp = Math.round(metrics.widthPixels / metrics.density);
        main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        main.setPadding(0, dp(22), 0, dp(28));
        main.setTag("subscription_root");
        // Column width is widthDp minus 40, clamped to 240..460dp: a 360dp screen gives 320, a
        // 600dp tablet gives 460, and a 260dp screen gives 240. Height is -2, WRAP_CONTENT.
        page.addView(main, new LinearLayout.LayoutParams(
                dp(Math.max(240, Math.min(460, widthDp - 40))), -2));

        TextView kicker = text("دوربین حفاظتی  /  حساب کاربری",
                14, MINT, true);
        kicker.setGravity(Gravity.RIGHT);
        main.addView(kicker);
        TextView heading = text("حفاظت هوشمند،\nبا آرامش بیشتر", 26, TEXT, true);
        heading.setPadding(0, dp(14), 0, dp(4));
        main.addView(heading);
        TextView inspiration = text("اشتراک شما، ساده و شفاف", 13, MUTED, false);
        main.addView(inspiration);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.setPadding(dp(18), dp(20), dp(18), dp(18));
        card.setBackground(shape(SURFACE, 22, true));
        LinearLayout.LayoutParams cardLayout =
                new LinearLayout.LayoutParams(-1, -2);
        cardLayout.setMargins(0, dp(22), 0, 0);
        main.addView(card, cardLayout);

        TextView label = text("●   حساب اشتراک شما", 12, MINT, true);
        card.addView(label);

        // The title, subtitle, detail and identity views are tagged and kept in fields, because
        // every check and render rewrites their text.
        title = text("در حال بررسی اشتراک", 22, TEXT, true);
        title.setTag("subscription_title");
        title.setPadding(0, dp(10), 0, 0);
        card.addView(title);

        subtitle = text("در حال برقراری اتصال امن به سرور…", 14, MUTED, false);
        subtitle.setTag("subscription_subtitle");
        subtitle.setPadding(0, dp(9), 0, 0);
        card.addView(subtitle);

        progress = new ProgressBar(this);
        LinearLayout.LayoutParams progressLayout =
                new LinearLayout.LayoutParams(dp(34), dp(34));
        progressLayout.gravity = Gravity.CENTER;
        progressLayout.setMargins(0, dp(20), 0, dp(10));
        card.addView(progress, progressLayout);

        detail = text("", 13, MINT, true);
        detail.setTag("subscription_detail");
        detail.setPadding(0, dp(12), 0, 0);
        card.addView(detail);

        identity = text("", 11, MUTED, false);
        identity.setTag("subscription_device_id");
        // The device id is shown left-to-right and centered, unlike the other labels.
        identity.setTextDirection(View.TEXT_DIRECTION_LTR);
        identity.setGravity(Gravity.CENTER);
        identity.setPadding(dp(8), dp(10), dp(8), dp(10));
        identity.setBackground(shape(Color.rgb(10, 28, 36), 12, true));
        LinearLayout.LayoutParams identityLayout =
                new LinearLayout.LayoutParams(-1, -2);
        identityLayout.setMargins(0, dp(18), 0, 0);
        card.addView(identity, identityLayout);
        // Tapping the id copies deviceId to the clipboard. It does nothing until a result has set
        // a non-empty id, and it shows the toast even if no clipboard service is returned.
        identity.setOnClickListener(view -> {
            if (deviceId.isEmpty()) return;
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) clipboard.setPrimaryClip(
                    ClipData.newPlainText("SecureCam ID", deviceId));
            Toast.makeText(this, "شناسه کپی شد", Toast.LENGTH_SHORT).show();
        });

        actionArea = new LinearLayout(this);
        actionArea.setOrientation(LinearLayout.VERTICAL);
        main.addView(actionArea);

        LinearLayout lower = new LinearLayout(this);
        lower.setOrientation(LinearLayout.HORIZONTAL);
        lower.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        lower.setGravity(Gravity.CENTER);
        Button support = button("پشتیبانی", false);
        support.setTextSize(12);
        support.setTag("subscription_support");
        support.setOnClickListener(view -> openUrl(SubscriptionClient.SUPPORT_URL));
        Button video = button("راهنمای ویدیویی", false);
        video.setTextSize(12);
        video.setTag("subscription_video");
        video.setOnClickListener(view -> openUrl(SubscriptionClient.VIDEO_URL));
        // Both support-row buttons have weight 1 and width 0, so they split the row equally. Only
        // the first one gets 4dp side margins.
        LinearLayout.LayoutParams leftLayout =
                new LinearLayout.LayoutParams(0, dp(48), 1);
        leftLayout.setMargins(dp(4), 0, dp(4), 0);
        lower.addView(support, leftLayout);
        lower.addView(video, new LinearLayout.LayoutParams(0, dp(48), 1));
        LinearLayout.LayoutParams lowerLayout =
                new LinearLayout.LayoutParams(-1, -2);
        lowerLayout.setMargins(0, dp(18), 0, 0);
        main.addView(lower, lowerLayout);

        TextView legal = text("وضعیت اشتراک به‌صورت آنلاین بررسی می‌شود. فیلم‌ها همچنان روی دستگاه شما ذخیره می‌شوند.",
                11, MUTED, false);
        legal.setGravity(Gravity.CENTER);
        legal.setPadding(0, dp(18), 0, 0);
        main.addView(legal);
        // Asks the system to dispatch insets again, so the listener above pads the new scroll
        // view.
        scroll.requestApplyInsets();
    }

    /**
     * Resets the card to its checking state, shows the spinner and removes the old buttons, so
     * nothing can be tapped while the request is pending. Then it hands a callback to
     * SubscriptionClient.check.
     */
    private void check() {
        if (checking) return;
        checking = true;
        // Captured by the lambda; a later check or onDestroy changes generation, and the serial
        // comparison below then discards this result.
        int serial = ++generation;
        title.setText("در حال بررسی اشتراک");
        subtitle.setText("لطفاً چند لحظه صبر کنید؛ اتصال امن برقرار می‌شود.");
        detail.setText("");
        progress.setVisibility(View.VISIBLE);
        actionArea.removeAllViews();
        SubscriptionClient.check(this, result -> {
            // Drop results that arrive after the activity is gone or a newer check started.
            if (!alive || isFinishing() || serial != generation) return;
            // Cleared before the resumed test, so a result that arrives while paused still frees
            // onResume to start a new check.
            checking = false;
            if (!resumed) return;
            // deviceId is updated before render, because purchase and the copy handler read it
            // from the buttons render adds.
            deviceId = result.id;
            identity.setText(deviceId.isEmpty()
                    ? "شناسهٔ دستگاه در دسترس نیست"
                    : "شناسه دستگاه  ·  " + deviceId + "  |  لمس برای کپی");
            render(result);
        });
    }

    /**
     * An active result is handled first and returns early. Any other result is picked by its
     * status string, and each case sets the three texts and its own buttons.
     */
    private void render(SubscriptionClient.Result result) {
        progress.setVisibility(View.GONE);
        actionArea.removeAllViews();
        if (result.active()) {
            title.setText(result.newUser
                    ? "یک روز هدیه برای شروع"
                    : "اشتراک شما فعال است");
            subtitle.setText(result.newUser
                    ? "اشتراک آزمایشی این دستگاه فعال شد. تعداد روز نمایش‌داده‌شده تقریبی است."
                    : "همه‌چیز آماده است. از همراهی شما سپاسگزاریم.");
            detail.setText("اعتبار باقی‌مانده  ·  " + daysText(result.days));
            // Only an active returning user who did not open the account screen on purpose is
            // forwarded at once. New users and explicit visits get a continue button and a renew
            // button.
            if (!result.newUser && !explicitAccount) {
                enterMain();
            } else {
                addButton(explicitAccount ? "بازگشت به برنامه" : "شروع استفاده",
                        true, "subscription_continue", view -> enterMain());
                addButton("مشاهدهٔ گزینه‌های تمدید", false,
                        "subscription_upgrade", view -> purchase());
            }
            return;
        }
        // Every status except expired, banned and inactive shows a single primary retry button.
        // Banned shows only a secondary retry, and expired and inactive also offer purchase.
        switch (result.status) {
            case "expired":
                title.setText("حفاظت را ادامه دهید");
                subtitle.setText("اعتبار شما به پایان رسیده است. با انتخاب اشتراک مناسب، پایش را دوباره فعال کنید.");
                detail.setText("تمدید اشتراک با شناسهٔ همین دستگاه انجام می‌شود.");
                addButton("انتخاب و تمدید اشتراک", true,
                        "subscription_upgrade", view -> purchase());
                addButton("اشتراک خریده‌ام؛ بررسی دوباره", false,
                        "subscription_retry", view -> check());
                break;
            case "maintenance":
                title.setText("سرویس موقتاً در دسترس نیست");
                subtitle.setText("در حال آماده‌سازی سرویس هستیم. لطفاً کمی بعد دوباره امتحان کنید.");
                detail.setText("");
                addButton("تلاش دوباره", true,
                        "subscription_retry", view -> check());
                break;
            case "network":
                title.setText("اتصال برقرار نشد");
                subtitle.setText("برای شروع پایش، اتصال اینترنت و دسترسی به سرور لازم است. اتصال خود را بررسی کنید و دوباره تلاش کنید.");
                detail.setText("خطای اتصال به معنی پایان اشتراک نیست.");
                addButton("تلاش دوباره", true,
                        "subscription_retry", view -> check());
                break;
            case "security":
                title.setText("اتصال امن برقرار نشد");
                subtitle.setText("گواهی HTTPS، تاریخ و ساعت دستگاه و اتصال اینترنت را بررسی کنید یا با پشتیبانی تماس بگیرید.");
                detail.setText("این خطا به معنی پایان اشتراک نیست.");
                addButton("تلاش دوباره", true,
                        "subscription_retry", view -> check());
                break;
            case "identity":
                title.setText("شناسهٔ دستگاه در دسترس نیست");
                subtitle.setText("دریافت شناسهٔ دستگاه ممکن نشد. لطفاً با پشتیبانی تماس بگیرید.");
                detail.setText("تا زمان بررسی، پایش تازه آغاز نمی‌شود.");
                addButton("تلاش دوباره", true,
                        "subscription_retry", view -> check());
                break;
            case "rate":
                title.setText("کمی بعد دوباره تلاش کنید");
                subtitle.setText("تعداد درخواست‌ها زیاد بوده است؛ لطفاً چند لحظه صبر کنید.");
                detail.setText("");
                addButton("بررسی دوباره", true,
                        "subscription_retry", view -> check());
                break;
            case "protocol":
                title.setText("پاسخ سرور قابل بررسی نیست");
                subtitle.setText("در حال حاضر امکان بررسی حساب وجود ندارد. کمی بعد دوباره تلاش کنید یا با پشتیبانی تماس بگیرید.");
                detail.setText("این خطا به معنی پایان اشتراک نیست.");
                addButton("تلاش دوباره", true,
                        "subscription_retry", view -> check());
                break;
            case "banned":
                title.setText("حساب نیاز به بررسی دارد");
                subtitle.setText("دسترسی این حساب در حال حاضر فعال نیست. برای بررسی وضعیت و رفع مشکل با پشتیبانی تماس بگیرید.");
                detail.setText("شناسهٔ دستگاه را در اختیار پشتیبانی بگذارید.");
                addButton("بررسی دوباره", false,
                        "subscription_retry", view -> check());
                break;
            case "inactive":
                title.setText("اشتراک فعال نیست");
                subtitle.setText("سرور اعتبار این شناسه را صفر یا غیرفعال اعلام کرده است. ممکن است اعتبار پایان یافته یا حساب نیاز به بررسی داشته باشد.");
                detail.setText("در صورت تردید، شناسه را برای پشتیبانی ارسال کنید.");
                addButton("مشاهدهٔ گزینه‌های تمدید", true,
                        "subscription_upgrade", view -> purchase());
                addButton("بررسی دوباره", false,
                        "subscription_retry", view -> check());
                break;
            // An explicit server status and any unknown status share this branch, which uses the
            // same texts as protocol.
            case "server":
            default:
                title.setText("پاسخ سرور قابل بررسی نیست");
                subtitle.setText("در حال حاضر امکان بررسی حساب وجود ندارد. کمی بعد دوباره تلاش کنید یا با پشتیبانی تماس بگیرید.");
                detail.setText("این خطا به معنی پایان اشتراک نیست.");
                addButton("تلاش دوباره", true,
                        "subscription_retry", view -> check());
                break;
        }
    }

    /**
     * Package-visible helper. Values below 1 are raised to 1, so 0 or -3 both print 1, and
     * Locale.US makes %d print ASCII digits.
     */
    static String daysText(int days) {
        return String.format(Locale.US, "تا %d روز (تقریبی)", Math.max(1, days));
    }

    /**
     * Needs a device id. It adds the id as an encoded id query parameter on the upgrade URL and
     * opens it in a browser.
     */
    private void purchase() {
        if (deviceId.isEmpty()) {
            Toast.makeText(this, "شناسهٔ دستگاه در دسترس نیست.", Toast.LENGTH_LONG).show();
            return;
        }
        Uri uri = Uri.parse(SubscriptionClient.UPGRADE_URL)
                .buildUpon().appendQueryParameter("id", deviceId).build();
        openUrl(uri.toString());
    }

    /**
     * If starting the view intent fails, for example when no app handles the URL, the error is
     * caught and a toast is shown instead of crashing.
     */
    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception error) {
            Toast.makeText(this, "مرورگری برای باز کردن پیوند پیدا نشد.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The guard keeps a late button tap or callback from starting GuardActivity after this screen
     * is finishing or destroyed.
     */
    private void enterMain() {
        if (!alive || isFinishing()) return;
        // CLEAR_TOP with SINGLE_TOP reuses an existing GuardActivity in the task and removes the
        // activities above it, instead of stacking a new copy.
        startActivity(new Intent(this, GuardActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // Finishing removes this screen, so Back from GuardActivity does not return to it.
        finish();
    }
}
