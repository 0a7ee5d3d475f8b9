/*
 * Shows a three-page onboarding screen built entirely in code, then records completion in shared
 * preferences and opens the subscription screen. onCreate first asks IntroFlow whether to show
 * anything at all. If it should, onCreate restores the page index and builds the view tree once
 * with buildScreen, and bindPage refills those same views from parallel per-page arrays indexed by
 * page. After creation, every page change goes through navigate: the buttons, the back key,
 * accessibility scroll actions and horizontal swipes all call it. Swipes are detected in
 * dispatchTouchEvent, which sees each touch before the view tree does. completeIntro writes the
 * completion flag and opens the main screen unless the intro was replayed.
 */
package ir.dalvenor.nativecamera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public final class IntroActivity extends Activity {
  /**
   * Preference key that completeIntro sets to true; onCreate passes its stored value to
   * IntroFlow.shouldShow together with the replay flag.
   */
  static final String PREF_COMPLETE = "intro_complete_v1";
  /**
   * Boolean intent extra read in onCreate; when true, completeIntro only finishes instead of also
   * opening the subscription screen.
   */
  static final String EXTRA_REPLAY = "ir.dalvenor.nativecamera.REPLAY_INTRO";
  /**
   * Bundle key that keeps the current page across activity recreation, for example on rotation.
   */
  private static final String STATE_PAGE = "intro_page";
  private static final String TAG = "GuardIntro";

  private static final int BG = Color.rgb(6, 18, 27);
  private static final int BG_END = Color.rgb(10, 27, 38);
  private static final int SURFACE = Color.rgb(17, 37, 48);
  private static final int SURFACE_BORDER = Color.rgb(36, 64, 72);
  private static final int ACCENT = Color.rgb(116, 235, 199);
  private static final int WHITE = Color.rgb(239, 249, 247);
  private static final int MUTED = Color.rgb(167, 190, 192);

  /**
   * Parallel per-page arrays, one entry each for pages 0 to 2. Adding a page means extending every
   * array, IntroFlow.PAGE_COUNT and also the literal 2 used for the last page in this class.
   */
  private static final String[] IMAGE_FILES = {
      "intro_camera.jpg",
      "intro_detection.jpg",
      "intro_control.jpg"
  };
  private static final String[] IMAGE_DESCRIPTIONS = {
      "گوشی با نور سبز و حلقهٔ محافظ",
      "دوربین در حال تشخیص شکل انسان و گربه",
      "پوشهٔ ویدئو، ساعت و نماد حریم خصوصی"
  };
  private static final String[] EYEBROWS = {
      "شروعی ساده",
      "تشخیص هوشمند",
      "زمان و حریم خصوصی"
  };
  private static final String[] TITLES = {
      "آرامش بیشتر،\nبا گوشی شما",
      "فقط لحظه‌های\nمهم را ثبت کنید",
      "همه‌چیز در\nاختیار شماست"
  };
  private static final String[] DESCRIPTIONS = {
      "با اجازهٔ خودتان، گوشی را به یک دوربین حفاظتی تبدیل کنید و از لحظه‌های مهم باخبر شوید.",
      "حرکت، تغییر نور، انسان، حیوان یا چهره می‌توانند ضبط را آغاز کنند. حساسیت را خودتان تنظیم می‌کنید.",
      "ساعت و پوشهٔ ذخیره را انتخاب کنید. پایش فقط با فرمان شما و همراه با اعلان روشن آغاز می‌شود."
  };
  private static final String[] NOTES = {
      "شروع پایش فقط با انتخاب شما",
      "دقت تشخیص به شرایط دوربین و نور وابسته است",
      "مجوزها را پس از ورود، خودتان تأیید می‌کنید"
  };
  /**
   * PAGE_LABELS fills the corner badge on the image, while ACCESSIBLE_PAGES is the spoken form
   * used for the indicator description and page announcements.
   */
  private static final String[] PAGE_LABELS = {"۰۱ / ۰۳", "۰۲ / ۰۳", "۰۳ / ۰۳"};
  private static final String[] ACCESSIBLE_PAGES = {"صفحه ۱ از ۳", "صفحه ۲ از ۳", "صفحه ۳ از ۳"};

  /**
   * Illustrations cached per page and decoded lazily by bindPage. A null entry means the image is
   * not loaded yet or failed to load, so a failure is retried each time that page is bound.
   */
  private final Bitmap[] pictures = new Bitmap[IntroFlow.PAGE_COUNT];
  private SharedPreferences preferences;
  private Typeface font;
  private Typeface fontBold;
  private int page;
  /**
   * Id of the pointer that started the current gesture; INVALID_POINTER_ID means no gesture is
   * being followed.
   */
  private int touchPointer = MotionEvent.INVALID_POINTER_ID;
  private float downX;
  private float downY;
  /**
   * True from ACTION_DOWN until a second finger, a cancel, or the loss of the first pointer;
   * deltas are only measured while it is set.
   */
  private boolean tracking;
  /**
   * Set once a swipe has been claimed; from then on the children receive no further events of that
   * gesture.
   */
  private boolean horizontalCaptured;
  /**
   * Set once movement is judged vertical, so swipe detection stays off for the rest of the gesture
   * and the scroll view keeps it.
   */
  private boolean verticalLocked;
  private boolean replay;
  /**
   * Stays true after the first completion, so a double tap on skip or start cannot write the flag
   * and launch twice.
   */
  private boolean completing;

  private LinearLayout slide;
  private ImageView hero;
  private TextView pageBadge;
  private TextView eyebrow;
  private TextView headline;
  private TextView description;
  private TextView note;
  private LinearLayout indicators;
  private Button previous;
  private Button next;
  private TextView hint;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    preferences = getSharedPreferences(GuardConfig.PREFS, MODE_PRIVATE);
    Intent intent = getIntent();
    // A null intent is treated as a normal launch, not a replay.
    replay = intent != null && intent.getBooleanExtra(EXTRA_REPLAY, false);
    // Returns before any view is built; the activity only forwards and closes.
    if (!IntroFlow.shouldShow(preferences.getBoolean(PREF_COMPLETE, false), replay)) {
      openMain();
      finish();
      return;
    }
    // The saved value goes through IntroFlow.clampPage before being used as an index into the
    // per-page arrays; a fresh start begins at page 0.
    page = IntroFlow.clampPage(savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_PAGE, 0));
    // Any failure loading the font asset falls back to the default typeface, and fontBold is
    // derived from whichever typeface was chosen.
    try {
      font = Typeface.createFromAsset(getAssets(), "vazirmatn.ttf");
    } catch (Exception error) {
      font = Typeface.DEFAULT;
    }
    fontBold = Typeface.create(font, Typeface.BOLD);
    getWindow().setStatusBarColor(BG);
    getWindow().setNavigationBarColor(BG);
    View root = getWindow().getDecorView();
    // Clears both light-bar flags so the system bar icons are drawn light on the dark BG colour.
    root.setSystemUiVisibility(root.getSystemUiVisibility()
        & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
    buildScreen();
    // Initial bind without animation; the direction argument is ignored when animate is false.
    bindPage(false, 0);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putInt(STATE_PAGE, page);
    super.onSaveInstanceState(outState);
  }

  /**
   * Converts dp to pixels with rounding; for example, at density 2.75, dp(32) = round(88.0) = 88.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private GradientDrawable rounded(int color, float radiusDp, int borderColor) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radiusDp));
    // A borderColor of 0 means no stroke at all, so fully transparent black cannot be used as a
    // border colour.
    if (borderColor != 0) drawable.setStroke(dp(1), borderColor);
    return drawable;
  }

  /**
   * Every text view starts right-aligned with RTL direction and the shared font; callers override
   * the gravity where they need centring.
   */
  private TextView text(String value, float size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setTypeface(bold ? fontBold : font);
    view.setTextDirection(View.TEXT_DIRECTION_RTL);
    view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    view.setIncludeFontPadding(true);
    return view;
  }

  private StateListDrawable buttonBackground(boolean primary) {
    StateListDrawable states = new StateListDrawable();
    int normal = primary ? ACCENT : Color.rgb(22, 44, 55);
    int pressed = primary ? Color.rgb(83, 206, 169) : Color.rgb(35, 65, 75);
    int border = primary ? 0 : SURFACE_BORDER;
    // The pressed state must be added before the empty catch-all state, because StateListDrawable
    // uses the first entry that matches; in the reverse order the pressed look would never show.
    states.addState(new int[]{android.R.attr.state_pressed}, rounded(pressed, 15, border));
    states.addState(new int[]{}, rounded(normal, 15, border));
    return states;
  }

  private Button navButton(boolean primary) {
    Button button = new Button(this);
    button.setAllCaps(false);
    button.setTypeface(fontBold);
    button.setTextSize(15);
    button.setTextColor(primary ? Color.rgb(4, 41, 35) : WHITE);
    button.setGravity(Gravity.CENTER);
    button.setTextDirection(View.TEXT_DIRECTION_RTL);
    button.setBackground(buttonBackground(primary));
    button.setMinHeight(dp(52));
    button.setPadding(dp(12), 0, dp(12), 0);
    return button;
  }

  private void buildScreen() {
    FrameLayout content = new FrameLayout(this);
    content.setTag("intro_backdrop");
    // The gesture-exclusion API exists only from Android Q. The rects depend on the view's size,
    // so they are recomputed on every layout change.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      content.addOnLayoutChangeListener((view, left, top, right, bottom,
          oldLeft, oldTop, oldRight, oldBottom) -> updateGestureExclusion(view));
    }
    content.setBackground(new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM, new int[]{BG, BG_END, BG}));
    // Pads the backdrop by the system window insets and consumes them, so the system bars never
    // cover content and children do not apply the insets a second time.
    content.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    setContentView(content);

    ScrollView scroller = new ScrollView(this);
    // fillViewport stretches the content to full height on tall screens, while short screens can
    // still scroll.
    scroller.setFillViewport(true);
    scroller.setVerticalScrollBarEnabled(false);
    scroller.setClipToPadding(false);
    content.addView(scroller, new FrameLayout.LayoutParams(-1, -1));
    LinearLayout viewport = new LinearLayout(this);
    viewport.setGravity(Gravity.CENTER_HORIZONTAL);
    viewport.setOrientation(LinearLayout.VERTICAL);
    scroller.addView(viewport, new FrameLayout.LayoutParams(-1, -1));

    // Content width in dp is the screen width in dp minus 44, clamped to 240–460. For example,
    // 1080 px at density 2.625 is 411 dp, minus 44 gives 367.
    int width = Math.max(240, Math.min(460,
        Math.round(getResources().getDisplayMetrics().widthPixels
            / getResources().getDisplayMetrics().density) - 44));
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    root.setPadding(0, dp(12), 0, dp(18));
    root.setTag("intro_root");
    viewport.addView(root, new LinearLayout.LayoutParams(dp(width), -1));
    // The root's accessibility delegate exposes page flipping as scroll actions.
    installAccessibility(root);

    LinearLayout header = new LinearLayout(this);
    header.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    root.addView(header, new LinearLayout.LayoutParams(-1, dp(48)));
    LinearLayout brand = new LinearLayout(this);
    brand.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    brand.setGravity(Gravity.CENTER_VERTICAL);
    ShieldMark shield = new ShieldMark(this);
    shield.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    brand.addView(shield, new LinearLayout.LayoutParams(dp(38), dp(38)));
    LinearLayout words = new LinearLayout(this);
    words.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams wordsLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, -2);
    wordsLp.setMargins(dp(10), 0, dp(10), 0);
    brand.addView(words, wordsLp);
    TextView brandTitle = text("دوربین حفاظتی", 14, WHITE, true);
    brandTitle.setTag("intro_brand");
    words.addView(brandTitle);
    words.addView(text("پایش هوشمند", 10, MUTED, false));
    // The weight of 1 lets the brand block take the spare width, which pushes the skip button to
    // the far end of the header.
    header.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));
    TextView skip = text("رد کردن", 13, MUTED, true);
    skip.setGravity(Gravity.CENTER);
    skip.setBackground(rounded(Color.argb(70, 50, 77, 85), 12, 0));
    skip.setClickable(true);
    skip.setFocusable(true);
    skip.setContentDescription("رد کردن راهنما و ورود به برنامه");
    skip.setTag("intro_skip");
    // Skip completes the intro from any page, not just the last.
    skip.setOnClickListener(view -> completeIntro());
    header.addView(skip, new LinearLayout.LayoutParams(dp(78), dp(44)));

    slide = new LinearLayout(this);
    slide.setOrientation(LinearLayout.VERTICAL);
    slide.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    slide.setGravity(Gravity.CENTER_VERTICAL);
    // Zero height with weight 1 gives the slide whatever vertical space the header, indicators,
    // buttons and hint leave over.
    root.addView(slide, new LinearLayout.LayoutParams(-1, 0, 1));
    // Image height in dp is 0.67 of the content width, clamped to 150–250. A width of 367 gives
    // round(245.89) = 246, and the minimum width of 240 gives 161.
    int imageHeight = Math.max(150, Math.min(250, Math.round(width * 0.67f)));
    FrameLayout frame = new FrameLayout(this);
    frame.setBackground(rounded(SURFACE, 24, SURFACE_BORDER));
    // Clips the image to the frame's rounded background, so the photo gets the same 24dp corners.
    frame.setClipToOutline(true);
    LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(-1, dp(imageHeight));
    frameLp.setMargins(0, dp(14), 0, dp(19));
    slide.addView(frame, frameLp);
    hero = new ImageView(this);
    hero.setScaleType(ImageView.ScaleType.CENTER_CROP);
    hero.setTag("intro_image");
    frame.addView(hero, new FrameLayout.LayoutParams(-1, -1));
    pageBadge = text("", 11, ACCENT, true);
    pageBadge.setGravity(Gravity.CENTER);
    pageBadge.setTextDirection(View.TEXT_DIRECTION_LTR);
    pageBadge.setBackground(rounded(Color.argb(210, 8, 31, 38), 11,
        Color.argb(150, 84, 161, 147)));
    pageBadge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // Uses absolute LEFT rather than START, so the badge stays at the top-left corner even in the
    // RTL layout.
    FrameLayout.LayoutParams badgeLp =
        new FrameLayout.LayoutParams(dp(72), dp(31), Gravity.TOP | Gravity.LEFT);
    badgeLp.setMargins(dp(12), dp(12), dp(12), dp(12));
    frame.addView(pageBadge, badgeLp);
    eyebrow = text("", 12, ACCENT, true);
    LinearLayout.LayoutParams eyebrowLp = new LinearLayout.LayoutParams(-1, -2);
    eyebrowLp.setMargins(0, 0, 0, dp(5));
    slide.addView(eyebrow, eyebrowLp);
    headline = text("", 27, WHITE, true);
    headline.setTag("intro_title");
    headline.setLineSpacing(dp(1), 1.04f);
    slide.addView(headline, new LinearLayout.LayoutParams(-1, -2));
    description = text("", 14, MUTED, false);
    description.setTag("intro_description");
    description.setGravity(Gravity.RIGHT | Gravity.TOP);
    description.setLineSpacing(dp(3), 1.12f);
    LinearLayout.LayoutParams descriptionLp = new LinearLayout.LayoutParams(-1, -2);
    descriptionLp.setMargins(0, dp(8), 0, dp(12));
    slide.addView(description, descriptionLp);
    LinearLayout notice = new LinearLayout(this);
    notice.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    notice.setGravity(Gravity.CENTER_VERTICAL);
    notice.setPadding(dp(12), dp(9), dp(12), dp(9));
    notice.setBackground(rounded(Color.argb(150, 20, 45, 52), 12,
        Color.argb(110, 54, 99, 101)));
    TextView mark = text("✓", 15, ACCENT, true);
    mark.setGravity(Gravity.CENTER);
    mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    notice.addView(mark, new LinearLayout.LayoutParams(dp(22), dp(24)));
    note = text("", 11, MUTED, false);
    LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(0, -2, 1);
    noteLp.setMargins(dp(4), 0, dp(4), 0);
    notice.addView(note, noteLp);
    slide.addView(notice, new LinearLayout.LayoutParams(-1, -2));

    indicators = new LinearLayout(this);
    indicators.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    indicators.setGravity(Gravity.CENTER);
    indicators.setTag("intro_indicator");
    // Focusable, so a screen reader can land on the indicator row and read its page description.
    indicators.setFocusable(true);
    LinearLayout.LayoutParams indicatorsLp = new LinearLayout.LayoutParams(-1, dp(28));
    indicatorsLp.setMargins(0, dp(8), 0, dp(7));
    root.addView(indicators, indicatorsLp);
    LinearLayout buttons = new LinearLayout(this);
    buttons.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    buttons.setGravity(Gravity.CENTER_VERTICAL);
    previous = navButton(false);
    previous.setText("قبلی");
    previous.setTag("intro_previous");
    previous.setContentDescription("بازگشت به صفحهٔ قبل");
    previous.setOnClickListener(view -> navigate(-1));
    LinearLayout.LayoutParams prevLp = new LinearLayout.LayoutParams(dp(92), dp(54));
    prevLp.setMargins(dp(6), 0, 0, 0);
    buttons.addView(previous, prevLp);
    next = navButton(true);
    next.setTag("intro_next");
    // On the last page this button completes the intro; on any other page it advances one page.
    next.setOnClickListener(view -> {
      if (page == 2) completeIntro();
      else navigate(1);
    });
    buttons.addView(next,
        new LinearLayout.LayoutParams(0, dp(54), 1));
    root.addView(buttons, new LinearLayout.LayoutParams(-1, dp(54)));
    hint = text("", 11, MUTED, false);
    hint.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(-1, -2);
    hintLp.setMargins(0, dp(11), 0, 0);
    root.addView(hint, hintLp);
    // Asks again for insets now that the listener and content are attached, so the padding gets
    // applied.
    content.requestApplyInsets();
  }

  /**
   * Excludes two vertically centred bands at the left and right edges from system back gestures,
   * so horizontal swipes there reach this screen. Each band is at most 180dp tall and at most 32dp
   * or a third of the width wide. For example, with height 2000 px at density 2.625, the band is
   * 473 px tall, spanning 763 to 1236, and 84 px wide.
   */
  private void updateGestureExclusion(View view) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
    int width = view.getWidth();
    int height = view.getHeight();
    // Before the first layout the size is zero, so no rects are set until a real size exists.
    if (width <= 0 || height <= 0) return;
    int bandHeight = Math.min(height, dp(180));
    int top = (height - bandHeight) / 2;
    int bottom = top + bandHeight;
    int wantedWidth = Math.min(dp(32), width / 3);
    List<Rect> area = Arrays.asList(
        new Rect(0, top, wantedWidth, bottom),
        new Rect(width - wantedWidth, top, width, bottom));
    // A failure here only loses the exclusion zones; it is logged and the screen works without
    // them.
    try {
      view.setSystemGestureExclusionRects(area);
    } catch (RuntimeException error) {
      Log.w(TAG, "Gesture exclusion unavailable", error);
    }
  }

  private void bindPage(boolean animate, int direction) {
    // Does nothing until buildScreen has created the views.
    if (hero == null) return;
    // Only the current page's image is decoded. If decoding fails the entry stays null and the
    // hero simply shows no image.
    if (pictures[page] == null) {
      try (InputStream input = getAssets().open(IMAGE_FILES[page])) {
        pictures[page] = BitmapFactory.decodeStream(input);
        if (pictures[page] == null) Log.w(TAG, "Could not decode onboarding illustration: " + IMAGE_FILES[page]);
      } catch (Exception error) {
        Log.w(TAG, "Onboarding illustration unavailable: " + IMAGE_FILES[page], error);
      }
    }
    hero.setImageBitmap(pictures[page]);
    hero.setContentDescription(IMAGE_DESCRIPTIONS[page]);
    pageBadge.setText(PAGE_LABELS[page]);
    eyebrow.setText(EYEBROWS[page]);
    headline.setText(TITLES[page]);
    description.setText(DESCRIPTIONS[page]);
    note.setText(NOTES[page]);
    // On the first page the previous button is GONE rather than invisible, so the weighted next
    // button takes the whole row.
    previous.setVisibility(page == 0 ? View.GONE : View.VISIBLE);
    next.setText(page == 2 ? "شروع کار" : "ادامه  ←");
    next.setContentDescription(page == 2 ? "پایان راهنما و ورود به برنامه" : "رفتن به صفحهٔ بعد");
    hint.setText(page == 2 ? "برای بازگشت، از داخل صفحه به راست بکشید"
        : "برای ادامه، از داخل صفحه به چپ بکشید");
    drawIndicators();
    // Cancels any running animation first, so quick repeated flips always restart from 0.72 alpha.
    // The slide enters 16dp to one side, the side chosen by the sign of the direction, then
    // settles at its normal position over 220 ms.
    if (animate) {
      slide.animate().cancel();
      slide.setAlpha(0.72f);
      slide.setTranslationX(dp(direction > 0 ? 16 : -16));
      slide.animate().alpha(1f).translationX(0).setDuration(220).start();
      // Announces the page number and title, with the title's line breaks turned into spaces so it
      // reads as one phrase.
      headline.announceForAccessibility(ACCESSIBLE_PAGES[page] + "، " + TITLES[page].replace('\n', ' '));
    }
  }

  /**
   * Rebuilds the dots on every bind. The current page's dot is 25dp wide and the others are 7dp,
   * all 7dp tall.
   */
  private void drawIndicators() {
    indicators.removeAllViews();
    indicators.setContentDescription(ACCESSIBLE_PAGES[page]);
    for (int index = 0; index < IntroFlow.PAGE_COUNT; index++) {
      View dot = new View(this);
      dot.setBackground(rounded(index == page ? ACCENT : Color.rgb(51, 78, 85), 5, 0));
      LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
          dp(index == page ? 25 : 7), dp(7));
      layout.setMargins(dp(3), 0, dp(3), 0);
      indicators.addView(dot, layout);
    }
  }

  private void navigate(int direction) {
    // If IntroFlow.move returns the same page, nothing is rebound or animated.
    int target = IntroFlow.move(page, direction);
    if (target == page) return;
    page = target;
    bindPage(true, direction);
  }

  private void resetTouch() {
    tracking = false;
    horizontalCaptured = false;
    verticalLocked = false;
    touchPointer = MotionEvent.INVALID_POINTER_ID;
  }

  /**
   * Sends a copy of the event, marked ACTION_CANCEL, through the normal dispatch so children drop
   * their pressed state and their own gesture handling. The copy is recycled and the original
   * event is left unchanged.
   */
  private void cancelChildTouch(MotionEvent source) {
    MotionEvent cancelled = MotionEvent.obtain(source);
    cancelled.setAction(MotionEvent.ACTION_CANCEL);
    try {
      super.dispatchTouchEvent(cancelled);
    } finally {
      cancelled.recycle();
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    // A new gesture resets all swipe state and records its start point and pointer. The down event
    // always goes to the children so presses still work, and true is returned so the activity
    // keeps receiving the stream.
    if (action == MotionEvent.ACTION_DOWN) {
      resetTouch();
      tracking = true;
      touchPointer = event.getPointerId(0);
      downX = event.getX(0);
      downY = event.getY(0);
      super.dispatchTouchEvent(event);
      return true;
    }
    // A second finger stops swipe tracking. Once a swipe has been captured, these pointer events
    // are swallowed instead of forwarded.
    if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
      tracking = false;
      return horizontalCaptured || super.dispatchTouchEvent(event);
    }
    // Forwards the cancel only if no swipe was captured, because after a capture the children have
    // already received a cancel.
    if (action == MotionEvent.ACTION_CANCEL) {
      boolean captured = horizontalCaptured;
      resetTouch();
      return captured || super.dispatchTouchEvent(event);
    }
    if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
      return super.dispatchTouchEvent(event);
    }
    // If the starting pointer is gone from this event, tracking stops and both deltas stay 0.
    int pointer = event.findPointerIndex(touchPointer);
    if (pointer < 0) tracking = false;
    float deltaX = tracking ? event.getX(pointer) - downX : 0f;
    float deltaY = tracking ? event.getY(pointer) - downY : 0f;
    // After a capture, moves are swallowed. Only ACTION_UP decides the page change, using a 32dp
    // threshold, and a direction of 0 leaves the page as it is.
    if (horizontalCaptured) {
      if (action == MotionEvent.ACTION_UP) {
        int direction = tracking ? IntroFlow.swipeDirection(
            deltaX, deltaY, dp(32)) : 0;
        resetTouch();
        if (direction != 0) navigate(direction);
      }
      return true;
    }
    // When the helper has taken the event away from the children, nothing more is dispatched.
    if (claimsSwipe(event, action, deltaX, deltaY)) return true;

    // An uncaptured ACTION_UP resets the swipe state and is still forwarded so children can finish
    // taps; true is returned either way.
    if (action == MotionEvent.ACTION_UP) {
      resetTouch();
      super.dispatchTouchEvent(event);
      return true;
    }
    return super.dispatchTouchEvent(event);
  }

  // Decides the gesture axis on move and turns a finished horizontal swipe into page navigation.
  private boolean claimsSwipe(MotionEvent event, int action, float deltaX, float deltaY) {
    // Returns true only when it takes the event from the children. Without tracking, or after a
    // vertical lock, the children handle the whole gesture.
    if (!tracking || verticalLocked) return false;
    if (action == MotionEvent.ACTION_MOVE) {
      // The touch slop is at least 1 px. The code treats a positive axis as horizontal, which
      // captures the gesture, a negative axis as vertical, which locks it, and zero as still
      // undecided.
      int axis = IntroFlow.gestureAxis(deltaX, deltaY,
          Math.max(1, ViewConfiguration.get(this).getScaledTouchSlop()));
      if (axis > 0) {
        // Children get a single cancel at the moment of capture, before horizontalCaptured stops
        // all further dispatch to them.
        cancelChildTouch(event);
        horizontalCaptured = true;
        return true;
      }
      if (axis < 0) verticalLocked = true;
      return false;
    }
    // Here the action is ACTION_UP with no capture, for example because the moves stayed within
    // the slop. A fast flick is still checked against the 32dp threshold and can turn the page.
    int direction = IntroFlow.swipeDirection(deltaX, deltaY, dp(32));
    if (direction != 0) {
      cancelChildTouch(event);
      resetTouch();
      navigate(direction);
      return true;
    }
    return false;
  }

  /**
   * The root reports itself as scrollable and offers forward or backward actions only where a
   * neighbouring page exists, so a screen reader's scroll gestures flip pages.
   */
  private void installAccessibility(View view) {
    view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override
      public void onInitializeAccessibilityNodeInfo(View host,
          AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setScrollable(true);
        if (page < 2) {
          info.addAction(AccessibilityNodeInfo.AccessibilityAction
              .ACTION_SCROLL_FORWARD);
        }
        if (page > 0) {
          info.addAction(AccessibilityNodeInfo.AccessibilityAction
              .ACTION_SCROLL_BACKWARD);
        }
      }

      @Override
      public boolean performAccessibilityAction(View host, int action,
          Bundle arguments) {
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
            && page < 2) {
          navigate(1);
          return true;
        }
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
            && page > 0) {
          navigate(-1);
          return true;
        }
        // Any other action keeps the default handling.
        return super.performAccessibilityAction(host, action, arguments);
      }
    });
  }

  private void completeIntro() {
    if (completing) return;
    completing = true;
    // apply writes the flag in the background, so the UI thread does not wait for the disk.
    preferences.edit().putBoolean(PREF_COMPLETE, true).apply();
    // On a replay the activity only finishes and does not start a new subscription screen.
    if (!replay) openMain();
    finish();
  }

  private void openMain() {
    Intent intent = new Intent(this, SubscriptionActivity.class);
    // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the task rather than
    // stacking a second copy.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
  }

  @Override
  public void onBackPressed() {
    // Back first steps back through the pages and only leaves the activity from page 0.
    if (page > 0) navigate(-1);
    else super.onBackPressed();
  }

  /**
   * Draws the brand mark scaled to the view's size: a translucent rounded square, an accent shield
   * outline, and a dot with a dark centre. Every coordinate is a fraction of the width or height.
   */
  private static final class ShieldMark extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    ShieldMark(Activity context) { super(context); }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float width = getWidth();
      float height = getHeight();
      float size = Math.min(width, height);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.argb(180, 24, 65, 62));
      // Corner radius is 30% of the smaller side, so the square stays proportionate at any size.
      canvas.drawRoundRect(0, 0, width, height, size * 0.3f, size * 0.3f, paint);
      path.reset();
      // Traces the shield from its top point to the right shoulder, then curves down to the bottom
      // tip and back up to the left shoulder, and closes the path.
      path.moveTo(width * 0.50f, height * 0.19f);
      path.lineTo(width * 0.76f, height * 0.29f);
      path.lineTo(width * 0.74f, height * 0.52f);
      path.cubicTo(width * 0.72f, height * 0.67f,
          width * 0.61f, height * 0.77f, width * 0.50f, height * 0.83f);
      path.cubicTo(width * 0.39f, height * 0.77f,
          width * 0.28f, height * 0.67f, width * 0.26f, height * 0.52f);
      path.lineTo(width * 0.24f, height * 0.29f);
      path.close();
      paint.setColor(ACCENT);
      paint.setStyle(Paint.Style.STROKE);
      // Stroke width is 5.5% of the smaller side, so the outline thickens with the view's size.
      paint.setStrokeWidth(size * 0.055f);
      paint.setStrokeJoin(Paint.Join.ROUND);
      canvas.drawPath(path, paint);
      paint.setStyle(Paint.Style.FILL);
      // Accent dot at 49% of the height, overdrawn with a darker circle at about 40% of its
      // radius.
      canvas.drawCircle(width * 0.50f, height * 0.49f, size * 0.09f, paint);
      paint.setColor(Color.rgb(14, 50, 48));
      canvas.drawCircle(width * 0.50f, height * 0.49f, size * 0.037f, paint);
    }
  }
}
