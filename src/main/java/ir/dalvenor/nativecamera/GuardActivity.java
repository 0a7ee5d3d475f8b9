/*
 * Builds the camera-guard settings screen entirely in code, saves the user's choices to shared
 * preferences, and starts or stops GuardService on request. Starting follows a fixed chain: begin
 * validates the saved config, verifyBeforeStart checks the subscription, requestMissingPermissions
 * gathers runtime grants, and launchService starts the service. Two counters, startGeneration and
 * subscriptionGeneration, let Stop, pause or a newer check cancel replies that are still pending.
 * While resumed, the activity is published in a static weak reference, so static callers can push
 * preview frames to it. A one-second loop copies GuardService's static status into the screen.
 */
package ir.dalvenor.nativecamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GuardActivity extends Activity {
    private static final int PICK_FOLDER = 410;
    private static final int REQUEST_PERMISSIONS = 411;
    /**
     * Points at the currently resumed instance, or at nothing. It is set in onResume and cleared
     * in onPause or onDestroy only when it still points at this instance, so an older instance
     * never clears a newer one's entry. Static callers and async replies compare against it to
     * tell whether this screen is still in front.
     */
    private static volatile WeakReference<GuardActivity> active = new WeakReference<>(null);
    /**
     * Main-thread handler that runs the status refresh loop, the delayed service launch and the
     * preview posts. onDestroy clears everything queued on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Hold and clip lengths in seconds, in the same order as the labels of the hold and maxClip
     * spinners; saveSettings indexes them by the selected position.
     */
    private final int[] holds = {10, 20, 30, 60, 120};
    private final int[] clips = {60, 180, 300, 600};
    private SharedPreferences prefs;
    private boolean alive;
    /**
     * True while a permission request was made as part of starting monitoring, as opposed to the
     * plain permission-check button. It is kept in the saved instance state, so a recreation while
     * the permission dialog is open still knows to start afterwards.
     */
    private boolean startAfterPermission;
    /**
     * Incremented by stopMonitoring and before each delayed launch; pending start callbacks that
     * captured an older value do nothing.
     */
    private int startGeneration;
    /**
     * Incremented by every resume check and by onPause, so a subscription reply only applies if no
     * pause or newer check happened after its request.
     */
    private int subscriptionGeneration;
    private TextView subscriptionLabel;
    /**
     * Set once the subscription screen has been opened and this activity is finishing, so repeated
     * failing replies open it only once.
     */
    private boolean gateOpening;
    /**
     * True while a pre-start subscription check is in flight; further Start taps are ignored until
     * the reply arrives or Stop clears it.
     */
    private boolean subscriptionStartChecking;
    private TextView status, folderLabel, smsSummary;
    private ImageView preview;
    private Switch motion, sceneLight, lux, person, animal, face, wake, audio, alerts;
    private Spinner camera, quality, hold, maxClip;
    private SeekBar zoom, motionSensitivity, lightSensitivity, confidence;
    /**
     * Recording window bounds in minutes after midnight; the picker produces hour * 60 + minute,
     * e.g. 22:30 gives 1350.
     */
    private int startMinute, endMinute;
    private Button startTime, endTime;
    private LinearLayout body;
    private Typeface font;
    private static final int BG = Color.rgb(11, 20, 31), CARD = Color.rgb(19, 34, 48);
    private static final int TEXT = Color.rgb(233, 241, 244), MUTED = Color.rgb(160, 184, 190);
    private static final int ACCENT = Color.rgb(44, 209, 174), DARK = Color.rgb(4, 38, 35);
    /**
     * Redraws the status text every second by reposting itself, until alive becomes false or the
     * callbacks are removed. Inside run, the local boolean named active shadows the static field
     * of the same name. When the service is neither running nor shutting down, the status gets a
     * stopped prefix in muted colour and the preview image is cleared.
     */
    private final Runnable refresh = new Runnable() { public void run() {
        if (!alive || status == null) return;
        boolean active = GuardService.running || GuardService.shuttingDown;
        status.setText(active ? GuardService.lastStatus : "● متوقف  |  " + GuardService.lastStatus);
        status.setTextColor(active ? ACCENT : MUTED);
        if (smsSummary != null) smsSummary.setText(SmsAlerts.enabled(GuardActivity.this) ? "هشدار پیامکی خودکار: روشن" : "هشدار پیامکی خودکار: خاموش");
        if (!active && preview != null) preview.setImageDrawable(null);
        ui.postDelayed(this, 1000);
    }};

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // All settings and the chosen folder URI live in this private preferences file.
        prefs = getSharedPreferences(GuardConfig.PREFS, MODE_PRIVATE);
        if (state != null) {
            startAfterPermission = state.getBoolean("start_after_permission", false);
        }
        // Falls back to the default typeface if the bundled font asset cannot be loaded, so the UI
        // still builds.
        try { font = Typeface.createFromAsset(getAssets(), "vazirmatn.ttf"); }
        catch (Exception ignored) { font = Typeface.DEFAULT; }
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        buildUI();
        // Set only after buildUI, so the refresh loop and async callbacks that check alive never
        // see half-built views.
        alive = true;
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("start_after_permission", startAfterPermission);
        super.onSaveInstanceState(state);
    }

    @Override protected void onResume() {
        super.onResume();
        // Publishing this instance here makes wantsPreview return true and lets publishPreview
        // deliver frames.
        active = new WeakReference<>(this);
        // Removing before posting keeps a single refresh loop running; otherwise each resume would
        // add another one-second loop.
        ui.removeCallbacks(refresh);
        SmsAlerts.restore(this);
        ui.post(refresh);
        verifyOnResume();
    }

    @Override protected void onPause() {
        // Settings are saved on every pause, so changes survive even if the user never presses
        // Start.
        saveSettings();
        // Bumping the counter makes any subscription reply still in flight from verifyOnResume get
        // ignored.
        subscriptionGeneration++;
        if (active.get() == this) active = new WeakReference<>(null);
        ui.removeCallbacks(refresh);
        super.onPause();
    }

    @Override protected void onDestroy() {
        alive = false;
        // Drops the refresh loop, any delayed launch and any preview posts, since none of them
        // should touch views after destruction.
        ui.removeCallbacksAndMessages(null);
        if (active.get() == this) active = new WeakReference<>(null);
        super.onDestroy();
    }

    /**
     * True only while some instance of this screen is resumed; callers can use it to skip
     * producing preview frames.
     */
    static boolean wantsPreview() { return active.get() != null; }

    /**
     * May be called from any thread. The bitmap is handed to the main thread, and the check is
     * repeated there because the activity may have paused or been destroyed between post and run.
     * A null bitmap or no resumed instance makes it return without doing anything.
     */
    static void publishPreview(final Bitmap bitmap) {
        final GuardActivity current = active.get();
        if (current == null || bitmap == null) return;
        current.ui.post(() -> {
            if (active.get() == current && current.alive && current.preview != null)
                current.preview.setImageBitmap(bitmap);
        });
    }

    /**
     * Converts density-independent units to pixels, rounding to nearest: 16 dp at density 2.75
     * gives 44.0 + 0.5, truncated to 44 px.
     */
    private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    private GradientDrawable round(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(radius)); return drawable;
    }
    private TextView label(String text, float size, int color) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(size);
        view.setTextColor(color); view.setTypeface(font); view.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        view.setTextDirection(TextView.TEXT_DIRECTION_RTL); return view;
    }
    private void addText(LinearLayout parent, String text, float size, int color, int top, int bottom) {
        TextView view = label(text, size, color);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(top), 0, dp(bottom)); parent.addView(view, params);
    }

    /**
     * Adds a rounded card to body and returns it for the caller to fill. With an empty subtitle
     * the title gets a 12 dp bottom margin instead of 3, and no subtitle line is added. body must
     * already exist, so this only works inside buildUI.
     */
    private LinearLayout card(String title, String subtitle) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(15), dp(16), dp(16)); card.setBackground(round(CARD, 18));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, dp(12)); body.addView(card, params);
        addText(card, title, 17, TEXT, 0, subtitle.isEmpty() ? 12 : 3);
        if (!subtitle.isEmpty()) addText(card, subtitle, 12, MUTED, 0, 12);
        return card;
    }

    private Button button(String text, boolean primary) {
        Button button = new Button(this); button.setText(text); button.setAllCaps(false);
        button.setTextSize(14); button.setTypeface(font); button.setTextColor(primary ? DARK : TEXT);
        button.setBackground(round(primary ? ACCENT : Color.rgb(37, 55, 67), 11));
        button.setPadding(dp(10), dp(8), dp(10), dp(8)); button.setMinHeight(dp(46));
        return button;
    }

    private void addButton(LinearLayout parent, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(4), 0, dp(5)); parent.addView(button, params);
    }

    private Switch toggle(LinearLayout parent, String text, boolean checked) {
        Switch item = new Switch(this); item.setText(text); item.setTextColor(TEXT);
        item.setTextSize(14); item.setTypeface(font); item.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        item.setPadding(0, dp(7), 0, dp(7)); item.setChecked(checked);
        if (Build.VERSION.SDK_INT >= 23) {
            item.setThumbTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{ACCENT, Color.LTGRAY}));
        }
        parent.addView(item, new LinearLayout.LayoutParams(-1, -2)); return item;
    }

    /**
     * Adds a caption and a spinner whose collapsed view uses light text on the dark background,
     * while the dropdown rows use black text. The requested selection is clamped into
     * 0..values.length-1, so an out-of-range stored index selects the nearest end.
     */
    private Spinner spinner(LinearLayout parent, String title, String[] values, int selected) {
        addText(parent, title, 13, MUTED, 8, 3);
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values) {
            @Override public View getView(int position, View recycled, ViewGroup parent) {
                TextView text = (TextView) super.getView(position, recycled, parent);
                text.setTextColor(TEXT); text.setTypeface(font); text.setTextSize(14);
                text.setPadding(dp(10), dp(10), dp(10), dp(10)); text.setGravity(Gravity.RIGHT); return text;
            }
            @Override public View getDropDownView(int position, View recycled, ViewGroup parent) {
                TextView text = (TextView) super.getDropDownView(position, recycled, parent);
                text.setTextColor(Color.BLACK); text.setTypeface(font);
                text.setPadding(dp(12), dp(12), dp(12), dp(12)); return text;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Clamping: for a stored quality of 5 with three labels, min(5, 2) selects the last entry.
        spinner.setAdapter(adapter); spinner.setSelection(Math.max(0, Math.min(selected, values.length - 1)));
        spinner.setBackground(round(Color.rgb(29, 47, 60), 10));
        parent.addView(spinner, new LinearLayout.LayoutParams(-1, -2)); return spinner;
    }

    /**
     * Adds a caption that shows the slider's real value, not its raw progress. Mode "x" shows
     * (progress + 10) / 10 with one decimal, e.g. progress 15 gives 2.5×. Mode "confidence" adds
     * 10 and any other mode adds 1. saveSettings applies the same offsets when storing, and
     * buildUI subtracts them when loading.
     */
    private SeekBar seek(LinearLayout parent, final String title, int max, int progress, final String formatMode) {
        final TextView text = label("", 13, MUTED); parent.addView(text);
        final SeekBar bar = new SeekBar(this); bar.setMax(max); bar.setProgress(progress);
        bar.setProgressTintList(ColorStateList.valueOf(ACCENT)); bar.setThumbTintList(ColorStateList.valueOf(ACCENT));
        parent.addView(bar, new LinearLayout.LayoutParams(-1, dp(36)));
        final Runnable update = () -> {
            String value = formatMode.equals("x") ? String.format(Locale.US, "%.1f×", (bar.getProgress() + 10) / 10f) :
                String.valueOf(bar.getProgress() + (formatMode.equals("confidence") ? 10 : 1));
            text.setText(title + "  ·  " + value);
        };
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int value, boolean user) { update.run(); }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Runs once so the caption shows the initial value before any user change.
        update.run(); return bar;
    }

    /**
     * Linear search returning the position of value, or fallback if it is absent; e.g. a stored
     * hold of 45 seconds is not in holds, so index 1 (20 seconds) is selected.
     */
    private static int findIndex(int[] values, int value, int fallback) {
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i; return fallback;
    }
    /**
     * Formats minutes after midnight as 24-hour HH:MM, e.g. 545 gives 09:05.
     */
    private String clock(int minutes) { return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60); }

    /**
     * Builds every card from the loaded config and keeps references to the controls that
     * saveSettings reads back. The order of cards here is the order on screen.
     */
    private void buildUI() {
        GuardConfig c = GuardConfig.load(this);
        // Copies the window bounds into fields because the time buttons edit these fields, not the
        // config object.
        startMinute = c.startMinute; endMinute = c.endMinute;
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BG);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
	body.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        body.setPadding(dp(16), dp(20), dp(16), dp(30)); scroll.addView(body); setContentView(scroll);
        // Pads the scroll view by the system window insets, so content is not drawn under the
        // status or navigation bars, and consumes them so child views do not apply them again.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
	    view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
	    return insets.consumeSystemWindowInsets(); });
	scroll.requestApplyInsets();

        addText(body, "دوربین حفاظتی", 26, TEXT, 0, 1);
        addText(body, "فیلم‌ها محلی‌اند  ·  اشتراک با اتصال امن بررسی می‌شود", 12, MUTED, 0, 14);

	LinearLayout account = card("حساب و اشتراک", "وضعیت اشتراک در هر مراجعه بررسی می‌شود.");
	subscriptionLabel = label("در حال بررسی اشتراک…", 13, MUTED);
	account.addView(subscriptionLabel);
	Button manage = button("مدیریت اشتراک و راهنمای خرید", false);
	addButton(account, manage); manage.setTag("manage_subscription");
	// Opens the subscription screen with an extra asking it to show the account view; this does
	// not finish the current activity, unlike openSubscription.
	manage.setOnClickListener(view -> startActivity(new Intent(this,
	    SubscriptionActivity.class).putExtra(SubscriptionActivity.EXTRA_ACCOUNT, true)));

        LinearLayout statusCard = card("وضعیت پایش", "برای شروع، مجوزها و پوشه را انتخاب کنید.");
        preview = new ImageView(this); preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setBackground(round(Color.rgb(5, 14, 23), 12));
        statusCard.addView(preview, new LinearLayout.LayoutParams(-1, dp(195)));
        status = label("● متوقف", 13, MUTED); status.setPadding(0, dp(10), 0, dp(10)); statusCard.addView(status);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        Button start = button("شروع پایش", true), stop = button("توقف", false);
	start.setTag("monitor_start"); stop.setTag("monitor_stop");
        LinearLayout.LayoutParams wide = new LinearLayout.LayoutParams(0, dp(48), 1); wide.setMargins(dp(4), 0, dp(4), 0);
        row.addView(start, wide); row.addView(stop, new LinearLayout.LayoutParams(0, dp(48), 1)); statusCard.addView(row);
        // Start goes through the whole begin chain; Stop also cancels a start that is still
        // waiting on a subscription check or a permission reply.
        start.setOnClickListener(v -> begin()); stop.setOnClickListener(v -> stopMonitoring());
        addText(statusCard, "پیش‌نمایش پس از شروع نمایش داده می‌شود. اعلان سرویس باید فعال باشد.", 12, MUTED, 8, 0);

	LinearLayout sms = card("هشدار پیامکی", "ارسال مستقیم به شمارهٔ انتخابی، فقط با رضایت شما.");
	smsSummary = label("هشدار پیامکی خودکار: خاموش", 12, MUTED);
	sms.addView(smsSummary);
	Button smsSetup = button("شماره، گزارش‌ها و تست پیامک", false);
	smsSetup.setTag("sms_settings"); addButton(sms, smsSetup);
	smsSetup.setOnClickListener(v -> startActivity(new Intent(this, SmsSettingsActivity.class)));

        LinearLayout storage = card("۱  ·  محل ذخیره و دسترسی‌ها", "از پوشهٔ محلی قابل نوشتن استفاده کنید.");
        // The label is filled at once from the stored folder, and refreshed after each successful
        // folder pick.
        folderLabel = label("", 12, MUTED); storage.addView(folderLabel); updateFolderLabel();
        Button folder = button("انتخاب پوشهٔ فیلم‌ها", false); addButton(storage, folder); folder.setOnClickListener(v -> pickFolder());
        Button permissions = button("بررسی مجوزهای دوربین، صدا و اعلان", false);
        // Saves first so the audio toggle's current state decides whether microphone permission is
        // requested; false means a successful check shows a toast instead of launching.
        addButton(storage, permissions); permissions.setOnClickListener(v -> { saveSettings(); requestMissingPermissions(false); });
        Button battery = button("تنظیم بهینه‌سازی باتری", false); addButton(storage, battery); battery.setOnClickListener(v -> batterySettings());
        Button xiaomi = button("تنظیم شروع خودکار شیائومی", false); addButton(storage, xiaomi); xiaomi.setOnClickListener(v -> xiaomiSettings());

        LinearLayout detect = card("۲  ·  روش‌های تشخیص", "هر گزینهٔ فعال می‌تواند به‌تنهایی ضبط را شروع کند.");
        motion = toggle(detect, "حرکت / تغییر پیکسل", c.motion); sceneLight = toggle(detect, "تغییر روشنایی تصویر", c.sceneLight);
        lux = toggle(detect, "تغییر نور حسگر گوشی (در صورت وجود)", c.lux);
        person = toggle(detect, "تشخیص انسان با مدل آفلاین", c.person); animal = toggle(detect, "تشخیص حیوان با مدل آفلاین", c.animal);
        face = toggle(detect, "تشخیص چهرهٔ روبه‌رو", c.face);
        // Sensitivity sliders run 0..99 and stand for 1..100. Confidence runs 0..80 and stands for
        // 10..90. The stored values are converted back by subtracting the same offsets.
        motionSensitivity = seek(detect, "حساسیت حرکت", 99, c.motionSensitivity - 1, "level");
        lightSensitivity = seek(detect, "حساسیت نور و حسگر", 99, c.lightSensitivity - 1, "level");
        confidence = seek(detect, "حداقل اطمینان هوش مصنوعی / چهره", 80, c.confidence - 10, "confidence");
        addText(detect, "مدل حیوانات رایج COCO را می‌شناسد؛ تشخیص قطعی نیست.", 12, MUTED, 4, 0);

        LinearLayout window = card("۳  ·  بازهٔ مجاز ضبط", "به ساعت محلی گوشی؛ پایان شامل بازه نیست.");
        startTime = button("شروع: " + clock(startMinute), false); endTime = button("پایان: " + clock(endMinute), false);
        addButton(window, startTime); addButton(window, endTime);
        startTime.setOnClickListener(v -> chooseTime(true)); endTime.setOnClickListener(v -> chooseTime(false));
        addText(window, "زمان‌های برابر یعنی تمام شبانه‌روز؛ بازهٔ شبانه نیز پشتیبانی می‌شود.", 12, MUTED, 5, 0);

        LinearLayout recording = card("۴  ·  فیلم‌برداری", "تنظیمات پس از توقف و شروع مجدد اعمال می‌شوند.");
        // Position 1 of the camera spinner means the front camera, matching the front flag written
        // by saveSettings.
        camera = spinner(recording, "دوربین", new String[]{"پشت", "جلو"}, c.front ? 1 : 0);
        quality = spinner(recording, "کیفیت درخواستی", new String[]{"480p", "720p", "1080p"}, c.quality);
        audio = toggle(recording, "ضبط صدا با میکروفون", c.audio); alerts = toggle(recording, "اعلان هنگام شروع ضبط", c.alerts);
        // Zoom is kept in tenths: progress 0..40 stands for 10..50 tenths, that is 1.0× to 5.0×.
        zoom = seek(recording, "بزرگ‌نمایی دیجیتال درخواستی", 40, c.zoomTenths - 10, "x");
        addText(recording, "زوم و کیفیت به توان دوربین محدود می‌شوند؛ در صورت ناسازگاری کیفیت کاهش می‌یابد.", 12, MUTED, 0, 4);
        // An unknown stored hold or clip length falls back to index 1, which is 20 seconds or 3
        // minutes.
        hold = spinner(recording, "ادامهٔ ضبط بعد از آخرین تشخیص", new String[]{"۱۰ ثانیه", "۲۰ ثانیه", "۳۰ ثانیه", "۶۰ ثانیه", "۱۲۰ ثانیه"}, findIndex(holds, c.holdSeconds, 1));
        maxClip = spinner(recording, "حداکثر طول هر فایل", new String[]{"۱ دقیقه", "۳ دقیقه", "۵ دقیقه", "۱۰ دقیقه"}, findIndex(clips, c.maxSeconds, 1));
        wake = toggle(recording, "بیدار نگه‌داشتن پردازنده هنگام پایش", c.wake);
        addText(recording, "با پایان سقف، در صورت ادامهٔ رویداد فایل جدید آغاز می‌شود. قبل از تشخیص ضبطی وجود ندارد.", 12, MUTED, 4, 0);

        LinearLayout privacy = card("حریم خصوصی و پایداری", "فیلم‌ها محلی‌اند؛ بررسی اشتراک به اینترنت نیاز دارد.");
        Button support = button("پشتیبانی", false); addButton(privacy, support);
        support.setOnClickListener(v -> openHelp(SubscriptionClient.SUPPORT_URL));
        Button video = button("راهنمای ویدیویی", false); addButton(privacy, video);
        video.setOnClickListener(v -> openHelp(SubscriptionClient.VIDEO_URL));
        addText(privacy, "مجوزها و تنظیمات شیائومی را فقط خود کاربر تأیید می‌کند. پس از راه‌اندازی مجدد گوشی، برنامه را باز و پایش را دوباره شروع کنید. اندروید و سازنده ممکن است سرویس را متوقف کنند.", 13, MUTED, 0, 0);
	Button intro = button("مشاهدهٔ دوبارهٔ راهنمای آغازین", false);
	intro.setTag("replay_intro"); addButton(privacy, intro);
	intro.setOnClickListener(view -> {
	    Intent replay = new Intent(this, IntroActivity.class)
		.putExtra(IntroActivity.EXTRA_REPLAY, true);
	    startActivity(replay);
	});
    }

    /**
     * If no app can handle the view intent, a toast is shown instead of crashing.
     */
    private void openHelp(String url) {
	try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
	catch (Exception ignored) { Toast.makeText(this, "مرورگر در دسترس نیست.", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Replaces this screen with the subscription screen. It does nothing when the activity is
     * dead, already finishing, or already opening the gate, so two failing replies cannot open it
     * twice.
     */
    private void openSubscription() {
	if (!alive || isFinishing() || gateOpening) return;
	gateOpening = true;
	startActivity(new Intent(this, SubscriptionActivity.class));
	finish();
    }

    /**
     * Shows a line for an active result with its remaining days. Statuses "network" and "expired"
     * get their own messages, and any other inactive status gets a generic one.
     */
    private void showSubscription(SubscriptionClient.Result result) {
	if (subscriptionLabel == null) return;
	if (result.active()) {
	    subscriptionLabel.setText("فعال  ·  " + SubscriptionActivity.daysText(result.days));
	} else if ("network".equals(result.status)) {
	    subscriptionLabel.setText("اتصال برای بررسی اشتراک برقرار نشد.");
	} else if ("expired".equals(result.status)) {
	    subscriptionLabel.setText("اشتراک پایان یافته است.");
	} else {
	    subscriptionLabel.setText("حساب یا اتصال نیاز به بررسی دارد.");
	}
    }

    /**
     * Each resume starts a check tagged with a fresh generation and shows a checking message until
     * the reply arrives.
     */
    private void verifyOnResume() {
	final int generation = ++subscriptionGeneration;
	if (subscriptionLabel != null) subscriptionLabel.setText("در حال بررسی اشتراک…");
	SubscriptionClient.check(this, result -> {
	    // Ignore results that arrive after the activity paused or a newer check started.
	    if (!alive || isFinishing() || active.get() != this || generation != subscriptionGeneration)
		return;
	    showSubscription(result);
	    if (result.active()) return;
	    // An inactive, expired or banned status always leaves this screen. Any other failed
	    // result, such as "network", leaves only when the service is idle. For example, a network
	    // failure during active monitoring only updates the label, so the user can still reach
	    // Stop.
	    boolean strict = "inactive".equals(result.status)
		|| "expired".equals(result.status)
		|| "banned".equals(result.status)
		|| !GuardService.running && !GuardService.shuttingDown;
	    if (strict) openSubscription();
	});
    }

    /**
     * Runs allowed only if the subscription reply is active and nothing cancelled the attempt
     * meanwhile. Only one check runs at a time; a second Start tap while one is pending is
     * ignored.
     */
    private void verifyBeforeStart(final Runnable allowed) {
	if (subscriptionStartChecking) return;
	subscriptionStartChecking = true;
	final int generation = startGeneration;
	if (subscriptionLabel != null) subscriptionLabel.setText("بررسی امن پیش از شروع…");
	SubscriptionClient.check(this, result -> {
	    // A stop request bumps startGeneration and cancels this pending start.
	    if (generation != startGeneration) return;
	    // The flag is reset only for the current generation; stopMonitoring already resets it when
	    // it bumps the generation.
	    subscriptionStartChecking = false;
	    if (!alive || isFinishing() || active.get() != this) return;
	    showSubscription(result);
	    if (result.active()) allowed.run();
	    else {
		// A failed check is recorded as a subscription event for SMS reporting before the
		// subscription screen opens.
		reportSms(SmsPolicy.Event.SUBSCRIPTION.bit);
		openSubscription();
	    }
	});
    }

    private void chooseTime(final boolean isStart) {
	// Opens the picker at the current value split into hours and minutes, e.g. 1350 gives 22 and
	// 30.
	int h = (isStart ? startMinute : endMinute) / 60, m = (isStart ? startMinute : endMinute) % 60;
	new TimePickerDialog(this, (picker, hour, minute) -> {
	    int value = hour * 60 + minute;
	    if (isStart) { startMinute = value; startTime.setText("شروع: " + clock(value)); }
	    else { endMinute = value; endTime.setText("پایان: " + clock(value)); }
	    // The chosen time is saved at once, so it persists even without pressing Start.
	    saveSettings();
	}, h, m, true).show();
    }

    /**
     * Writes every control's current state to prefs. Slider and spinner positions are converted to
     * real values with the same offsets and tables used when building the UI. The null check skips
     * saving if buildUI has not created the controls yet. The display rotation at save time is
     * stored too.
     */
    private void saveSettings() {
        if (motion == null) return;
        prefs.edit().putBoolean("audio", audio.isChecked()).putBoolean("motion", motion.isChecked())
            .putBoolean("scene_light", sceneLight.isChecked()).putBoolean("lux", lux.isChecked())
            .putBoolean("person", person.isChecked()).putBoolean("animal", animal.isChecked())
            .putBoolean("face", face.isChecked()).putBoolean("wake", wake.isChecked())
	    .putBoolean("alerts", alerts.isChecked())
            .putBoolean("front", camera.getSelectedItemPosition() == 1)
            .putInt("quality", quality.getSelectedItemPosition()).putInt("zoom", zoom.getProgress() + 10)
            .putInt("motion_sensitivity", motionSensitivity.getProgress() + 1)
            .putInt("light_sensitivity", lightSensitivity.getProgress() + 1)
            .putInt("confidence", confidence.getProgress() + 10).putInt("start", startMinute)
            .putInt("end", endMinute).putInt("hold_seconds", holds[hold.getSelectedItemPosition()])
            .putInt("max_seconds", clips[maxClip.getSelectedItemPosition()])
            .putInt("rotation", getWindowManager().getDefaultDisplay().getRotation()).apply();
    }

    /**
     * Refuses to start while the service runs or is shutting down, because new settings only take
     * effect on a fresh start. Settings are saved before the config is loaded, so the checks see
     * the screen's current choices.
     */
    private void begin() {
        if (GuardService.running || GuardService.shuttingDown) {
            alert("پایش فعال یا در حال توقف است", "برای اعمال تنظیمات تازه ابتدا تا پایان توقف صبر کنید.");
            return;
        }
        saveSettings(); GuardConfig c = GuardConfig.load(this);
        if (!c.hasAnyDetector()) { alert("روش تشخیص", "حداقل یکی از روش‌های تشخیص را فعال کنید."); return; }
        // A missing folder is also reported as a storage event for SMS reporting before the user
        // is told.
        if (c.folder.isEmpty()) {
	    reportSms(SmsPolicy.Event.STORAGE.bit);
	    alert("پوشه انتخاب نشده", "ابتدا یک پوشهٔ محلی برای ذخیرهٔ فیلم‌ها انتخاب کنید.");
	    return;
	}
	// Permissions are requested only after the subscription check succeeds, and the service
	// launches only after all of them are granted.
	verifyBeforeStart(() -> requestMissingPermissions(true));
    }

    /**
     * Collects what is still missing: camera always, microphone only when audio recording is on,
     * and notifications on API 33 and later. afterGrant true means this is part of starting, so a
     * complete set launches the service; false only confirms with a toast. Before API 23 runtime
     * requests do not exist, so a missing grant can only be reported.
     */
    private void requestMissingPermissions(boolean afterGrant) {
        GuardConfig c = GuardConfig.load(this); List<String> needed = new ArrayList<>();
        if (!AndroidCompat.permission(this, Manifest.permission.CAMERA)) needed.add(Manifest.permission.CAMERA);
        if (c.audio && !AndroidCompat.permission(this, Manifest.permission.RECORD_AUDIO)) needed.add(Manifest.permission.RECORD_AUDIO);
        if (Build.VERSION.SDK_INT >= 33 && !AndroidCompat.permission(this, Manifest.permission.POST_NOTIFICATIONS)) needed.add(Manifest.permission.POST_NOTIFICATIONS);
        if (needed.isEmpty()) { if (afterGrant) launchService(); else Toast.makeText(this, "مجوزهای موردنیاز تأیید شده‌اند.", Toast.LENGTH_LONG).show(); return; }
        if (Build.VERSION.SDK_INT >= 23) {
            startAfterPermission = afterGrant;
            requestPermissions(needed.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
        else { if (afterGrant) reportSms(SmsPolicy.Event.CAMERA.bit); alert("مجوز لازم است", "مجوزهای نصب برنامه در دسترس نیستند؛ تنظیمات برنامه را بررسی کنید."); }
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        if (request != REQUEST_PERMISSIONS) return;
        // An empty grants array, which happens when the request is interrupted, counts as not
        // granted.
        boolean all = grants.length > 0; for (int grant : grants) all &= grant == PackageManager.PERMISSION_GRANTED;
        // The flag is consumed here so a later unrelated permission reply cannot trigger a start.
        boolean wasStart = startAfterPermission; startAfterPermission = false;
        if (all) {
            if (wasStart) {
                // The launch runs 250 ms later and only if no Stop or other launch changed the
                // generation. If the screen is no longer in front, or the service is shutting
                // down, only a status hint asking to press Start again is left.
                final int generation = ++startGeneration;
                ui.postDelayed(() -> {
                    if (generation != startGeneration) return;
                    if (alive && !isFinishing() && active.get() == this
                        && !GuardService.shuttingDown) launchService();
                    else GuardService.lastStatus = "مجوزها ثبت شد؛ برای شروع، دوباره دکمهٔ پایش را بزنید.";
                }, 250);
            } else Toast.makeText(this, "مجوزها ثبت شدند.", Toast.LENGTH_SHORT).show();
        }
        else {
            // A denial during a start is reported as a camera event, then the user is offered the
            // app settings page to change the denied permission.
            if (wasStart) reportSms(SmsPolicy.Event.CAMERA.bit);
            new AlertDialog.Builder(this).setTitle("مجوز لازم است").setMessage("برای پایش، دوربین و اعلان لازم‌اند؛ اگر ضبط صدا روشن باشد، میکروفون هم لازم است. از تنظیمات برنامه می‌توانید مجوز ردشده را تغییر دهید.")
                .setPositiveButton("تنظیمات برنامه", (d, w) -> appSettings()).setNegativeButton("انصراف", null).show();
        }
    }

    /**
     * Does nothing while the service runs or stops. When SubscriptionClient.freshStart() returns
     * false, another subscription check runs and this method is retried through it on success. A
     * failure to start the service is shown in the status line and an alert, and reported as a
     * camera event.
     */
    private void launchService() {
	if (GuardService.running || GuardService.shuttingDown) return;
	if (!SubscriptionClient.freshStart()) {
	    verifyBeforeStart(this::launchService);
	    return;
	}
	try {
	    GuardService.lastStatus = "در حال آماده‌سازی…";
	    Intent service = new Intent(this, GuardService.class);
	    // From API 26 on, a background-capable start needs startForegroundService.
	    if (Build.VERSION.SDK_INT >= 26) startForegroundService(service); else startService(service);
	}
	catch (Exception error) {
	    GuardService.lastStatus = "شروع سرویس ناموفق بود: " + error.getClass().getSimpleName();
	    reportSms(SmsPolicy.Event.CAMERA.bit);
	    alert("شروع ناموفق", "برنامه را در پیش‌زمینه نگه دارید و دوباره تلاش کنید. " + error.getMessage());
	}
    }

    /**
     * Any runtime error from recording the SMS event is swallowed, so reporting can never break
     * the start or permission flow.
     */
    private void reportSms(int bit) {
	try { SmsAlerts.record(this, bit); }
	catch (RuntimeException ignored) { }
    }

    private void stopMonitoring() {
	// Read before the flags are reset, so the toast can tell apart cancelling a pending start from
	// having nothing to stop.
	boolean pending = subscriptionStartChecking || startAfterPermission;
	startAfterPermission = false;
	// Bumping this invalidates both a pending pre-start subscription reply and a delayed launch
	// after permission grants.
	startGeneration++;
	subscriptionStartChecking = false;
	if (!GuardService.running && !GuardService.shuttingDown) {
	    Toast.makeText(this, pending ? "درخواست شروع لغو شد." : "پایش فعال نیست.",
		Toast.LENGTH_SHORT).show();
	    return;
	}
	try {
	    // Stopping is requested through a start command with the STOP action, so the running
	    // service itself handles shutdown and finishing the file.
	    startService(new Intent(this, GuardService.class).setAction(GuardService.ACTION_STOP));
	    Toast.makeText(this, "در حال توقف و نهایی‌سازی فایل…", Toast.LENGTH_SHORT).show();
	} catch (Exception error) {
	    alert("توقف ناموفق", "برنامه را باز نگه دارید و دوباره تلاش کنید.");
	}
    }

    /**
     * Changing the folder is blocked while the service runs or finishes, because it may still be
     * writing to the old one. The tree picker is asked for read, write, persistable and prefix
     * grants.
     */
    private void pickFolder() {
        if (GuardService.running || GuardService.shuttingDown) {
            alert("پایش فعال است", "برای تغییر پوشه، ابتدا پایش را متوقف کنید و تا پایان نهایی‌سازی صبر کنید."); return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            startActivityForResult(intent, PICK_FOLDER);
        } catch (Exception error) { alert("انتخاب پوشه", "انتخابگر پوشه روی این دستگاه در دسترس نیست."); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_FOLDER && result == RESULT_OK && data != null && data.getData() != null) {
            // Checked again because monitoring may have started while the picker was open.
            if (GuardService.running || GuardService.shuttingDown) {
                alert("پایش فعال است", "برای تغییر پوشه ابتدا پایش را متوقف کنید."); return;
            }
            // Only the read and write bits of the returned flags are kept, since
            // takePersistableUriPermission accepts only those. Without a write grant the pick is
            // rejected through the catch below.
            Uri uri = data.getData(); int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                if ((flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0)
                    throw new SecurityException("No write grant");
                getContentResolver().takePersistableUriPermission(uri, flags);
                // The previous value is read before overwriting, so its persisted grant can be
                // released once the new one is stored.
                String oldValue = prefs.getString("folder", "");
                prefs.edit().putString("folder", uri.toString()).apply();
                // Release the persisted grant of the previously selected folder.
                if (!oldValue.isEmpty() && !oldValue.equals(uri.toString())) {
                    try {
                        Uri oldUri = Uri.parse(oldValue);
                        for (UriPermission permission : getContentResolver().getPersistedUriPermissions()) {
                            if (!oldUri.equals(permission.getUri())) continue;
                            // Releases exactly the access bits the old grant holds; for example a
                            // read-only grant releases only read.
                            int releaseFlags = (permission.isReadPermission() ? Intent.FLAG_GRANT_READ_URI_PERMISSION : 0)
                                | (permission.isWritePermission() ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0);
                            if (releaseFlags != 0) getContentResolver().releasePersistableUriPermission(oldUri, releaseFlags);
                            break;
                        }
                    } catch (Exception ignored) { }
                }
                updateFolderLabel();
            }
            catch (Exception ignored) { alert("دسترسی به پوشه", "دسترسی نوشتن به پوشه ثبت نشد. یک پوشهٔ محلی دیگر انتخاب کنید."); }
        }
    }

    /**
     * Shows the decoded last path segment of the stored folder URI, or a not-chosen message when
     * nothing is stored.
     */
    private void updateFolderLabel() {
        if (folderLabel == null) return;
        String folder = prefs.getString("folder", "");
        folderLabel.setText(folder.isEmpty() ? "پوشه‌ای انتخاب نشده است." : "پوشه: " + Uri.decode(Uri.parse(folder).getLastPathSegment()));
    }

    /**
     * Below API 23 there is no system battery exemption, so only an explanation is shown. An app
     * that is already exempt just gets a note. Otherwise, after confirmation, the direct exemption
     * request is tried first, then the general optimisation list, then the app details page.
     */
    private void batterySettings() {
        if (Build.VERSION.SDK_INT < 23) {
            alert("باتری", "در این نسخه از اندروید، تنظیم بهینه‌سازی سراسری باتری وجود ندارد. تنظیمات سازنده را بررسی کنید.");
            return;
        }

        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        if (power != null && power.isIgnoringBatteryOptimizations(getPackageName())) {
            alert("باتری", "این برنامه هم‌اکنون از بهینه‌سازی باتری مستثناست؛ محدودیت‌های سازنده ممکن است همچنان وجود داشته باشند.");
            return;
        }

        new AlertDialog.Builder(this)
            .setTitle("اجازهٔ فعالیت طولانی")
            .setMessage("در صفحهٔ بعد، در صورت تمایل محدودیت باتری را برای این برنامه بردارید. این کار مصرف باتری را افزایش می‌دهد.")
            .setPositiveButton("ادامه", (dialog, which) -> {
                try {
                    startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
                } catch (Exception first) {
                    try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
                    catch (Exception second) { appSettings(); }
                }
            })
            .setNegativeButton("انصراف", null)
            .show();
    }

    /**
     * After confirmation, tries to open a vendor-specific auto-start management screen by explicit
     * component name, and falls back to the app details page if that screen cannot be started.
     */
    private void xiaomiSettings() {
        new AlertDialog.Builder(this)
            .setTitle("شروع خودکار شیائومی")
            .setMessage("این کلید فقط صفحهٔ تنظیمات سازنده را باز می‌کند؛ فعال‌سازی باید دستی انجام شود و جای آن در MIUI/HyperOS متفاوت است. شروع ضبط پس از ری‌استارت تضمین نمی‌شود.")
            .setPositiveButton("باز کردن تنظیمات", (d, w) -> {
                try {
                    Intent i = new Intent();
                    i.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                    startActivity(i);
                } catch (Exception e) { appSettings(); }
            }).setNegativeButton("انصراف", null).show();
    }

    /**
     * Opens this app's system details page; if even that fails, nothing happens.
     */
    private void appSettings() {
        try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))); } catch (Exception ignored) { }
    }

    /**
     * Shared one-button dialog used for every validation and error message on this screen.
     */
    private void alert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("متوجه شدم", null).show();
    }
}
