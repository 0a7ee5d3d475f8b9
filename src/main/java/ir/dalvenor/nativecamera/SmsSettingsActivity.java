/*
 * Builds and runs a settings screen for SMS alerts to the owner's phone number. build() creates
 * the whole view tree once in onCreate. SmsAlerts and SmsPolicy hold the stored number, the
 * enabled flag, the chosen interval and the event choices. Every control reads from and writes to
 * those stores rather than keeping its own state. While resumed, a one-second loop on the
 * main-thread handler redraws the status labels, and the `syncing` flag keeps code-driven changes
 * to the master switch from counting as user actions. Sending a test and turning on automatic
 * sending both pass through the same checks in a fixed order: saved number, then event choice
 * (auto only), then permission, then a confirm dialog.
 */
package ir.dalvenor.nativecamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/** Dedicated RTL Persian screen for owner SMS alerts. */
public final class SmsSettingsActivity extends Activity {
    /**
     * Request code that onRequestPermissionsResult matches, so results from other permission
     * requests are ignored.
     */
    private static final int REQUEST_SMS = 810;
    /**
     * Palette for the dark theme. CARD and the input or secondary-button shades sit slightly
     * lighter than BG so the cards stand out from the page.
     */
    private static final int BG = Color.rgb(11, 20, 31);
    private static final int CARD = Color.rgb(19, 34, 48);
    private static final int TEXT = Color.rgb(233, 241, 244);
    private static final int MUTED = Color.rgb(160, 184, 190);
    private static final int ACCENT = Color.rgb(44, 209, 174);
    private static final int DARK = Color.rgb(4, 38, 35);

    /**
     * Bound to the main looper, so the status refresh loop runs on the UI thread and may touch
     * views directly.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Typeface font;
    /**
     * Set true in onCreate and false in onDestroy. It stops the refresh runnable from rescheduling
     * itself after the activity is destroyed.
     */
    private boolean alive;
    /**
     * True only while syncMaster sets the master switch from code. The switch listener checks it,
     * so programmatic changes never reach masterChanged.
     */
    private boolean syncing;
    private LinearLayout body;
    private EditText phone;
    private TextView saved;
    private TextView testStatus;
    private TextView autoStatus;
    private Switch master;

    /**
     * Redraws the status labels and reposts itself every 1000 ms. It runs only between onResume
     * and onPause, because onPause removes it.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (!alive) return;
            updateStatus();
            ui.postDelayed(this, 1000);
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        alive = true;
        // If the bundled font asset cannot be loaded, the default typeface is used so the screen
        // still builds.
        try { font = Typeface.createFromAsset(getAssets(), "vazirmatn.ttf"); }
        catch (Exception ex) { font = Typeface.DEFAULT; }
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        build();
    }

    @Override protected void onResume() {
        super.onResume();
        // Reloads the stored alert state first, so the master switch and the status text show
        // values that may have changed while the screen was hidden.
        SmsAlerts.restore(this);
        syncMaster();
        updateStatus();
        // Removes any pending copy before posting, so repeated resumes never start two parallel
        // refresh loops.
        ui.removeCallbacks(refresh);
        ui.post(refresh);
    }

    @Override protected void onPause() {
        ui.removeCallbacks(refresh);
        super.onPause();
    }

    @Override protected void onDestroy() {
        alive = false;
        // A null token clears every pending callback and message on this handler, including the
        // refresh loop.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Converts density-independent pixels to pixels, rounded to nearest; for example, 16 at
     * density 2.75 gives 44.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Base text factory: right-aligned RTL text in the app font, with line spacing of 2dp extra
     * plus a 1.05 multiplier.
     */
    private TextView label(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(font);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        view.setLineSpacing(dp(2), 1.05f);
        return view;
    }

    /**
     * Adds a full-width label with vertical margins given in dp; -1 and -2 are MATCH_PARENT and
     * WRAP_CONTENT.
     */
    private void text(LinearLayout parent, String value, int sp, int color, int above, int below) {
        TextView view = label(value, sp, color);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(above), 0, dp(below));
        parent.addView(view, params);
    }

    /**
     * Appends a new rounded card to `body` and returns it so callers can add controls. `body` must
     * therefore already exist, which build() ensures by creating it before any card.
     */
    private LinearLayout card(String title, String description) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(rounded(CARD, 18));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, dp(12));
        body.addView(card, params);
        text(card, title, 17, TEXT, 0, 4);
        // An empty description adds no subtitle line; the privacy card uses this.
        if (!description.isEmpty()) text(card, description, 12, MUTED, 0, 10);
        return card;
    }

    /**
     * Primary buttons get the accent fill with dark text; secondary ones get a muted fill with
     * light text.
     */
    private Button button(String value, boolean primary) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setTypeface(font);
        button.setTextSize(14);
        button.setTextColor(primary ? DARK : TEXT);
        button.setBackground(rounded(primary ? ACCENT : Color.rgb(37, 55, 67), 11));
        button.setMinHeight(dp(48));
        return button;
    }

    /**
     * The fixed 48dp height matches the button's minimum height, with small top and bottom margins
     * between stacked buttons.
     */
    private void addButton(LinearLayout parent, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48));
        params.setMargins(0, dp(6), 0, dp(4));
        parent.addView(button, params);
    }

    private Switch toggle(LinearLayout parent, String value, boolean checked) {
        Switch view = new Switch(this);
        view.setText(value);
        view.setTextColor(TEXT);
        view.setTextSize(14);
        view.setTypeface(font);
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        view.setPadding(0, dp(7), 0, dp(7));
        view.setChecked(checked);
        // Thumb tinting needs API 23. The state list is matched in order: checked gives ACCENT,
        // and the empty state set matches every other case, giving light gray.
        if (Build.VERSION.SDK_INT >= 23) {
            view.setThumbTintList(new ColorStateList(
                    new int[][] {new int[] {android.R.attr.state_checked}, new int[0]},
                    new int[] {ACCENT, Color.LTGRAY}));
        }
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    private void build() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        body.setPadding(dp(16), dp(20), dp(16), dp(30));
        scroll.addView(body);
        setContentView(scroll);
        // Pads the scroll view by the system bar insets so content clears the status and
        // navigation bars. It then consumes them so child views don't apply them again.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        // Triggers an inset dispatch now, so the listener runs even though it was attached after
        // setContentView.
        scroll.requestApplyInsets();

        text(body, "دوربین حفاظتی  /  هشدار پیامکی", 22, TEXT, 0, 3);
        text(body, "گزارش فقط به شماره‌ای که خودتان ثبت می‌کنید ارسال می‌شود.", 12, MUTED, 0, 15);

        LinearLayout recipient = card("شمارهٔ دریافت گزارش", "یک شمارهٔ واقعی و قابل دریافت SMS وارد و ذخیره کنید.");
        phone = new EditText(this);
        phone.setSingleLine(true);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.setTextDirection(View.TEXT_DIRECTION_LTR);
        phone.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        phone.setTextColor(TEXT);
        phone.setHintTextColor(MUTED);
        phone.setTypeface(font);
        phone.setTextSize(16);
        phone.setPadding(dp(12), dp(6), dp(12), dp(6));
        phone.setBackground(rounded(Color.rgb(29, 47, 60), 10));
        phone.setHint("09…  /  +98…");
        // Each interactive view gets a string tag, so it can be found with findViewWithTag without
        // view IDs.
        phone.setTag("sms_phone");
        // The field starts with the stored number. Edits stay local until "save"; see
        // savedNumberMatches.
        phone.setText(SmsAlerts.number(this));
        recipient.addView(phone, new LinearLayout.LayoutParams(-1, dp(52)));
        saved = label("", 12, MUTED);
        saved.setTag("sms_saved_number");
        saved.setPadding(0, dp(8), 0, 0);
        recipient.addView(saved);
        Button save = button("ذخیرهٔ شماره", false);
        save.setTag("sms_save");
        addButton(recipient, save);
        save.setOnClickListener(view -> saveNumber());
        Button test = button("ارسال پیامک آزمایشی", true);
        test.setTag("sms_test");
        addButton(recipient, test);
        test.setOnClickListener(view -> requestTest());
        testStatus = label("", 12, MUTED);
        testStatus.setTag("sms_test_status");
        recipient.addView(testStatus);
        text(recipient, "دکمهٔ تست یک پیامک واقعی ارسال می‌کند و حتی در حالت خاموش بودن گزارش خودکار قابل استفاده است.",
                12, MUTED, 8, 0);

        LinearLayout automatic = card("گزارش خودکار",
                "ابتدا گزارش‌های دلخواه را انتخاب کنید، سپس ارسال خودکار را روشن کنید.");
        master = toggle(automatic, "فعال‌سازی ارسال خودکار پیامک", SmsAlerts.enabled(this));
        master.setTag("sms_enabled");
        // Only user changes reach masterChanged. syncMaster sets `syncing` around its own
        // setChecked call.
        master.setOnCheckedChangeListener((view, checked) -> { if (!syncing) masterChanged(checked); });
        autoStatus = label("", 12, MUTED);
        autoStatus.setTag("sms_auto_status");
        automatic.addView(autoStatus);
        text(automatic,
                "پیامک‌ها مستقیم با سیم‌کارت و بدون بازشدن پیام‌رسان فرستاده می‌شوند؛ هزینهٔ اپراتور بر عهدهٔ شماست.",
                12, MUTED, 8, 4);
        text(automatic, "در گوشی دو سیم‌کارته، سیم‌کارت پیش‌فرض ارسال SMS را در تنظیمات گوشی انتخاب کنید.",
                12, MUTED, 3, 6);
        text(automatic, "حداقل فاصلهٔ پیامک‌های خودکار", 13, MUTED, 8, 2);
        Spinner spinner = new Spinner(this);
        spinner.setTag("sms_interval");
        String[] labels = {"۱ دقیقه", "۵ دقیقه", "۱۰ دقیقه", "۱۵ دقیقه", "۳۰ دقیقه", "۶۰ دقیقه"};
        // Adapter subclass that restyles both the closed view (light RTL text on the dark field)
        // and the dropdown rows (black text on the platform's light popup) in the app font.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, labels) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView item = (TextView) super.getView(position, convertView, parent);
                item.setTextColor(TEXT);
                item.setTypeface(font);
                item.setPadding(dp(10), dp(10), dp(10), dp(10));
                item.setGravity(Gravity.RIGHT);
                return item;
            }
            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView item = (TextView) super.getDropDownView(position, convertView, parent);
                item.setTextColor(Color.BLACK);
                item.setTypeface(font);
                item.setPadding(dp(12), dp(12), dp(12), dp(12));
                return item;
            }
        };
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setBackground(rounded(Color.rgb(29, 47, 60), 10));
        // Falls back to position 1 when the stored interval matches no entry. If several entries
        // match, the last one wins. The labels array is assumed to line up index for index with
        // SmsPolicy.INTERVALS.
        int selected = 1;
        for (int i = 0; i < SmsPolicy.INTERVALS.length; i++) {
            if (SmsPolicy.INTERVALS[i] == SmsAlerts.interval(this)) selected = i;
        }
        spinner.setSelection(selected);
        automatic.addView(spinner, new LinearLayout.LayoutParams(-1, -2));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check keeps an adapter position beyond INTERVALS from indexing out of
                // range.
                if (position >= 0 && position < SmsPolicy.INTERVALS.length) {
                    SmsAlerts.setInterval(SmsSettingsActivity.this, SmsPolicy.INTERVALS[position]);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        text(automatic,
                "رویدادهای انتخاب‌شده در این فاصله در پیام بعدی تجمیع می‌شوند؛ خطاها نیز ممکن است تا نوبت بعدی با تأخیر برسند.",
                12, MUTED, 8, 0);

        LinearLayout reports = card("انتخاب گزارش‌ها",
                "همهٔ گزینه‌ها در ابتدا خاموش‌اند. برای هشدار تشخیص، روش تشخیص متناظر نیز باید در تنظیمات پایش روشن باشد.");
        // One switch per SmsPolicy.Event. Each is tagged with the event key and starts from that
        // event's stored selection.
        for (SmsPolicy.Event event : SmsPolicy.Event.values()) {
            Switch option = toggle(reports, event.title, SmsAlerts.selected(this, event));
            option.setTag("sms_event_" + event.key);
            option.setOnCheckedChangeListener((view, checked) -> {
                SmsAlerts.setSelected(this, event, checked);
                // Clearing the last selected event while automatic sending is on also turns
                // automatic sending off. syncMaster then flips the switch without going through
                // masterChanged.
                if (SmsAlerts.enabled(this) && !SmsAlerts.hasSelected(this)) {
                    SmsAlerts.setEnabled(this, false);
                    syncMaster();
                    Toast.makeText(this, "بدون گزارش انتخاب‌شده، ارسال خودکار خاموش شد.", Toast.LENGTH_LONG).show();
                }
            });
        }

        LinearLayout note = card("حریم خصوصی و شرایط ارسال", "");
        text(note,
                "فقط مجوز ارسال SMS درخواست می‌شود؛ برنامه مجوز خواندن پیامک یا مخاطبان نمی‌خواهد و عکس یا فیلمی پیامک نمی‌شود. شماره در حافظهٔ خصوصی برنامه ذخیره می‌شود.",
                12, MUTED, 0, 6);
        text(note,
                "پس از واگذاری پیامک به اپراتور، تحویل به گیرنده تضمین نیست. خاموشی، قطع آنتن، محدودیت باتری یا توقف اجباری برنامه می‌توانند ارسال را مختل یا به تأخیر بیندازند.",
                12, MUTED, 2, 4);
        Button back = button("بازگشت به برنامه", false);
        back.setTag("sms_back");
        addButton(note, back);
        back.setOnClickListener(view -> finish());
        // Fills the status labels right away, because the refresh loop only starts in onResume.
        updateStatus();
    }

    /**
     * Sets the master switch to the stored enabled flag. The null check covers calls made before
     * build has created the switch.
     */
    private void syncMaster() {
        if (master != null) {
            syncing = true;
            master.setChecked(SmsAlerts.enabled(this));
            syncing = false;
        }
    }

    /**
     * Rebuilds all three status lines from SmsAlerts. The test and auto results come from
     * status(..., true) and status(..., false). An empty result falls back to a placeholder, or,
     * for auto, to the current on/off state.
     */
    private void updateStatus() {
        // `saved` is assigned in build, so a null value means the views do not exist yet.
        if (saved == null) return;
        String number = SmsAlerts.number(this);
        saved.setText(number.isEmpty() ? "شمارهٔ ذخیره‌شده: ندارد"
                : "شمارهٔ ذخیره‌شده: " + number);
        String testText = SmsAlerts.status(this, true);
        String autoText = SmsAlerts.status(this, false);
        testStatus.setText(testText.isEmpty() ? "نتیجهٔ تست هنوز ثبت نشده است."
                : "آخرین تست: " + testText);
        autoStatus.setText(autoText.isEmpty() ? (SmsAlerts.enabled(this)
                ? "ارسال خودکار روشن است."
                : "ارسال خودکار خاموش است.") : "آخرین وضعیت خودکار: " + autoText);
    }

    /**
     * Normalizes the typed number, and SmsPolicy signals a rejected number with an empty string.
     * It asks for confirmation only when the number actually changes while automatic sending is
     * on. Otherwise it stores at once.
     */
    private void saveNumber() {
        final String number = SmsPolicy.normalizeNumber(phone.getText().toString());
        if (number.isEmpty()) {
            alert("شماره نامعتبر است", "شمارهٔ معمولی ۷ تا ۱۵ رقمی وارد کنید؛ کدهای کوتاه، ستاره و مربع پذیرفته نمی‌شوند.");
            return;
        }
        boolean changed = !number.equals(SmsAlerts.number(this));
        Runnable store = () -> {
            SmsAlerts.saveNumber(this, number);
            // Writes the normalized form back into the field, so the field and the stored value
            // compare equal in savedNumberMatches.
            phone.setText(number);
            // Re-reads the enabled flag after saving, so the switch shows whatever state SmsAlerts
            // now holds.
            syncMaster();
            updateStatus();
            Toast.makeText(this, "شماره ذخیره شد.", Toast.LENGTH_SHORT).show();
        };
        if (changed && SmsAlerts.enabled(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("تغییر شمارهٔ دریافت‌کننده")
                    .setMessage("با تغییر شماره، ارسال خودکار خاموش و گزارش‌های در انتظار حذف می‌شوند. پس از بررسی شمارهٔ جدید می‌توانید آن را دوباره روشن کنید.")
                    .setPositiveButton("ذخیره و خاموش‌کردن", (d, w) -> store.run())
                    .setNegativeButton("انصراف", null)
                    .show();
        } else {
            store.run();
        }
    }

    /**
     * Gate shared by the test button and the master switch. It passes only when the field's
     * normalized text equals the stored number, so a typed but unsaved number can never become a
     * send target.
     */
    private boolean savedNumberMatches() {
        String current = SmsPolicy.normalizeNumber(phone.getText().toString());
        if (current.isEmpty()) {
            alert("شماره نامعتبر است", "ابتدا شمارهٔ دریافت‌کننده را وارد و ذخیره کنید.");
            return false;
        }
        if (!current.equals(SmsAlerts.number(this))) {
            alert("شماره ذخیره نشده", "برای جلوگیری از ارسال به شمارهٔ اشتباه، ابتدا دکمهٔ ذخیرهٔ شماره را بزنید.");
            return false;
        }
        return true;
    }

    /**
     * Turning the switch off takes effect immediately. Turning it on goes through the checks in
     * order and only writes the flag inside the confirm dialog.
     */
    private void masterChanged(boolean checked) {
        if (!checked) {
            SmsAlerts.setEnabled(this, false);
            updateStatus();
            return;
        }
        // Snaps the switch back to the stored state, usually off, before any check. It then
        // appears on only if the positive button below succeeds; every failing branch simply
        // returns.
        syncMaster();
        if (!savedNumberMatches()) return;
        if (!SmsAlerts.hasSelected(this)) {
            alert("انتخاب گزارش", "حداقل یک نوع گزارش را انتخاب کنید.");
            return;
        }
        if (!SmsAlerts.hasPermission(this)) {
            requestSmsPermission();
            return;
        }
        // Captures the number shown in the dialog text, so the positive handler can confirm the
        // same number is still stored.
        final String saved = SmsAlerts.number(this);
        new AlertDialog.Builder(this)
                .setTitle("فعال‌سازی پیامک خودکار")
                .setMessage("گزارش‌های انتخابی به شمارهٔ " + saved + " از سیم‌کارت پیش‌فرض فرستاده می‌شوند و ممکن است هزینه داشته باشند. فاصلهٔ پیام‌ها قابل تنظیم است.")
                .setPositiveButton("فعال می‌کنم", (d, w) -> {
                    // Enabling fails if the stored number changed while the dialog was open, or if
                    // SmsAlerts.setEnabled returns false. Either way the generic alert is shown
                    // and the switch is synced to the real state.
                    if (!saved.equals(SmsAlerts.number(this)) || !SmsAlerts.setEnabled(this, true)) {
                        alert("فعال نشد", "شماره، مجوز و گزارش‌های انتخابی را بررسی کنید.");
                    }
                    syncMaster();
                    updateStatus();
                })
                .setNegativeButton("انصراف", (d, w) -> syncMaster())
                .setOnCancelListener(d -> syncMaster())
                .show();
    }

    /**
     * Unlike enabling, a test needs no selected events and works while automatic sending is off.
     * It still requires a saved, matching number and the SEND_SMS permission.
     */
    private void requestTest() {
        if (!savedNumberMatches()) return;
        if (!SmsAlerts.hasPermission(this)) {
            requestSmsPermission();
            return;
        }
        // Captured for the dialog text and rechecked on confirm, so the test is never sent to a
        // number that changed after the dialog opened.
        final String saved = SmsAlerts.number(this);
        new AlertDialog.Builder(this)
                .setTitle("ارسال پیامک آزمایشی")
                .setMessage("یک پیامک واقعی به " + saved + " فرستاده می‌شود و ممکن است هزینه داشته باشد. ادامه می‌دهید؟")
                .setPositiveButton("ارسال تست", (d, w) -> {
                    if (!saved.equals(SmsAlerts.number(this))) {
                        alert("شماره تغییر کرد", "شماره را دوباره بررسی کنید.");
                        return;
                    }
                    // sendTest's result only decides whether the extra toast appears. Details come
                    // from the test status label, which updateStatus refreshes first.
                    boolean submitted = SmsAlerts.sendTest(this);
                    updateStatus();
                    if (!submitted) Toast.makeText(this, "ارسال تست آغاز نشد؛ وضعیت زیر دکمه را بررسی کنید.", Toast.LENGTH_LONG).show();
                })
                .setNegativeButton("انصراف", null)
                .show();
    }

    /**
     * Shows an explanation before the system permission prompt; the result arrives in
     * onRequestPermissionsResult with REQUEST_SMS.
     */
    private void requestSmsPermission() {
        // Runtime permissions and requestPermissions exist only from API 23, so older devices get
        // an alert and no request.
        if (Build.VERSION.SDK_INT < 23) {
            alert("مجوز پیامک در دسترس نیست", "مجوز نصب و وضعیت سیم‌کارت را در تنظیمات گوشی بررسی کنید.");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("اجازهٔ ارسال پیامک")
                .setMessage("برای ارسال مستقیم از سیم‌کارت، اندروید اجازهٔ ارسال پیامک را درخواست می‌کند. خواندن پیامک‌ها یا مخاطبان لازم نیست.")
                .setPositiveButton("درخواست اجازه", (d, w) -> requestPermissions(
                        new String[] {Manifest.permission.SEND_SMS}, REQUEST_SMS))
                .setNegativeButton("انصراف", null)
                .show();
    }

    /**
     * Does not resume the action that triggered the request. On a grant, the user is told to tap
     * again, and each path reruns its checks from the start.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode != REQUEST_SMS) return;
        // Only one permission is requested, so grants[0] is its result. An empty array, as in an
        // interrupted request, counts as denied.
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "مجوز ثبت شد؛ دوباره گزینهٔ موردنظر را بزنید.", Toast.LENGTH_LONG).show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("مجوز پیامک داده نشد")
                    .setMessage("هیچ پیامکی ارسال نمی‌شود. در تنظیمات برنامه، بخش مجوزها را بررسی کنید؛ بعضی نصب‌کننده‌ها یا دستگاه‌ها این مجوز را محدود می‌کنند.")
                    .setPositiveButton("تنظیمات برنامه", (d, w) -> openAppSettings())
                    .setNegativeButton("بستن", null)
                    .show();
        }
        // Refreshes the switch and the status labels after either outcome.
        syncMaster();
        updateStatus();
    }

    /**
     * Opens this app's system details page. The RuntimeException catch covers devices where no
     * activity handles that intent, such as ActivityNotFoundException, and shows a manual hint
     * instead.
     */
    private void openAppSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException ex) {
            Toast.makeText(this, "تنظیمات مجوزهای برنامه را از تنظیمات گوشی باز کنید.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plain message dialog with a single dismiss button that needs no handler; it is used for
     * every validation failure on this screen.
     */
    private void alert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("متوجه شدم", null).show();
    }
}
