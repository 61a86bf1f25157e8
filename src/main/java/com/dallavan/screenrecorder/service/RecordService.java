/*
 * Runs a floating screen-recorder control made of window overlays and an ongoing notification. The
 * overlays are a draggable bubble, an expandable menu around it, a remove target shown during a
 * long-press drag, and a countdown shown before recording. Menu clicks and intent actions from the
 * notification's PendingIntents both end in onStartCommand or onClick. They either launch
 * ProjectionActivity with a "cmd" flag, start a ScreenRecordSession or ScreenCapturer on the
 * static projection, or stop the session. The static recording flag, the menu state in mOpenning
 * and menuOnLeft, and one notification posted under id 101 are shared by all these paths.
 * startForegroundNotification must run before setRecordingUi or the timer, because those use the
 * notification fields it creates.
 */
package com.dallavan.screenrecorder.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.core.AdLoader;
import com.dallavan.screenrecorder.activity.MainActivity;
import com.dallavan.screenrecorder.activity.ProjectionActivity;
import com.dallavan.screenrecorder.capture.ScreenCapturer;
import com.dallavan.screenrecorder.controller.RecordController;
import com.dallavan.screenrecorder.listener.holder.FinishListenerHolder;
import com.dallavan.screenrecorder.recorder.ScreenRecordSession;
import com.dallavan.screenrecorder.util.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Handles menu-button clicks itself through onClick. Bubble touches are handled by the anonymous
 * listener set in setCircleTouchListener.
 */
public class RecordService extends Service implements View.OnClickListener {

    /**
     * Notification channel id, registered on Android O and later in startForegroundNotification.
     */
    private static final String CHANNEL_ID = "ScreenRecorder";
    /**
     * initViews, isRemoved, isRecording and startRecordingFromNotification all point this at the
     * running service, so getInstance hands it out once any of them has run.
     */
    private static RecordService instance;
    /**
     * Not assigned in this class. startCapture and startRecordingFromNotification read it, so it
     * must be set before those actions arrive.
     */
    public static MediaProjection projection;
    /**
     * Set to true before ProjectionActivity is launched for a recording, so a second record
     * request while permission is pending is ignored. It is cleared by ACTION_STOP_RECORDING,
     * ACTION_PLAY and stopRecording.
     */
    public static boolean recording;
    /**
     * True once the bubble is dropped on the remove target and all three overlays are detached.
     * onConfigurationChanged and ACTION_STOP_SERVICE check it so they do not touch or remove
     * detached views.
     */
    public boolean removed = false;
    Notification notification;
    /**
     * Both values are in SystemClock.uptimeMillis units: baseTime is captured by startTimer, and
     * elapsedTime is recomputed on each tick.
     */
    long elapsedTime = 0;
    long baseTime;
    FrameLayout countdownLayout;
    /**
     * The three handlers are created with the service, on the main thread. Their posted runnables
     * therefore run on the thread that owns the overlay views.
     */
    Handler countdownHandler = new Handler();
    Handler clickHandler = new Handler();
    Handler timerHandler = new Handler();
    private ConstraintLayout mCircleContainer;
    private WindowManager mWindowManager;
    private View mRemoveLayout;
    private ImageView removeImage;
    private ScreenCapturer capturer;
    private LayoutInflater inflater;
    private NotificationManager notificationManager;
    private RemoteViews statusBarView;
    private RemoteViews expandedView;
    private ScreenRecordSession session;
    private boolean mOpenning;
    private FrameLayout mLayout;
    /**
     * touchStartX to startLayoutY hold the raw finger position and the bubble's window position at
     * ACTION_DOWN. Moves are applied as deltas from these values.
     */
    private int touchStartX;
    private int touchStartY;
    private int startLayoutX;
    private int startLayoutY;
    /**
     * Bounds for the bubble's y when it snaps to an edge. They stay 0 until the delayed runnable
     * in addMenuLayout measures the views.
     */
    private int minMenuY;
    private int maxMenuY;
    private boolean foreground = false;
    /**
     * Seconds shown before recording starts. It is reset to 3 after each countdown finishes or is
     * cancelled.
     */
    private int countdown = 3;
    private Point screenSize = new Point();
    /**
     * Records which edge the bubble last snapped to. toggleMenu uses it to pick the left or right
     * open layout and to mirror the close button.
     */
    private boolean menuOnLeft = true;
    private ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver();
    private AdLoader adLoader = null;
    /**
     * Elapsed time is recomputed from baseTime on every tick instead of adding 1000 each time, so
     * late ticks do not make the clock drift. For example, 65,000 ms after startTimer both views
     * show 00:01:05. The runnable re-posts itself every second until stopTimer removes it.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            elapsedTime = SystemClock.uptimeMillis() - baseTime;
            expandedView.setTextViewText(R.id.time_count, formatElapsed(elapsedTime));
            statusBarView.setTextViewText(R.id.time_count, formatElapsed(elapsedTime));
            // Re-posting under id 101 updates the foreground notification in place rather than
            // adding a new one.
            notificationManager.notify(101, notification);
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Reads the layout direction of the default locale, not the view hierarchy. It is checked each
     * time the menu container's margins are recomputed.
     */
    @SuppressLint("RtlHardcoded")
    private static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Formats the duration as if it were a timestamp at the epoch in GMT, so HH:mm:ss reads as
     * hours, minutes and seconds. For example, 3,725,000 ms gives 01:02:05. Because HH runs from 0
     * to 23, 25 hours shows as 01:00:00.
     */
    public static String formatElapsed(long elapsed) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(elapsed);
    }

    /**
     * Returns the service held in instance.
     */
    public static RecordService getInstance() {
        if (instance == null) {
            instance = new RecordService();
            return instance;
        }
        return instance;
    }

    /**
     * The window manager and screenSize are set before initViews, because the overlay positions
     * and the drag bounds are computed from screenSize.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(screenOffReceiver, createScreenOffFilter());
        mWindowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
        updateScreenSize();
        this.inflater = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
        // Paired with setServiceClosed(this, true) in onDestroy and in the ACTION_STOP_SERVICE
        // branch.
        RecordController.setServiceClosed(this, false);
        initViews();
        initAd();
    }

    /**
     * Besides returning the flag, it points instance at this service.
     */
    public boolean isRemoved() {
        instance = this;
        return removed;
    }

    public boolean isRecording() {
        instance = this;
        return recording;
    }

    /**
     * removed and menuOnLeft are reset so that the bubble re-shown after a removal starts on the
     * left, matching its initial x of 0. The order matters. addCircleView runs before
     * addMenuLayout because that method reads mCircleView. addRemoveView runs before the touch
     * listener is attached because the listener uses removeImage and mRemoveLayout.
     */
    public void initViews() {
        removed = false;
        menuOnLeft = true;
        instance = this;
        addRemoveView(inflater);
        addCircleView(inflater);
        addMenuLayout(inflater);
        setMenuClickListeners();
        setCircleTouchListener();
    }

    /**
     * Builds the ad loader with automatic display turned off and starts loading right away.
     */
    private void initAd() {
        this.adLoader = AdLoader.builder(getApplicationContext()).setAutoShow(false).build(getString(R.string.full_ad_id));
        adLoader.load();
    }

    /**
     * Adds a full-screen overlay that cannot take focus and holds the menu container. Both are
     * hidden until toggleMenu opens the menu.
     */
    @SuppressLint("RtlHardcoded")
    private void addMenuLayout(LayoutInflater inflater) {
        mLayout = (FrameLayout) inflater.inflate(R.layout.layout_menu_floating, null);
        int LAYOUT_FLAG;
        // Android O and later allow only TYPE_APPLICATION_OVERLAY for app overlays. Older versions
        // use TYPE_PHONE. The same choice is repeated for every overlay in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Equals the initial bubble y set in addCircleView, so the menu container starts
        // vertically centred on the bubble.
        final int topMargin = 300;
        int flag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, LAYOUT_FLAG, flag, PixelFormat.TRANSPARENT);
        mWindowManager.addView(mLayout, windowParams);
        mCircleContainer = mLayout.findViewById(R.id.constraint_layout);
        mCircleContainer.setVisibility(View.INVISIBLE);
        mLayout.setVisibility(View.GONE);
        // The idle bubble is drawn at 60% opacity. Touching it raises this to full, and snapLeft
        // and snapRight restore it.
        mCircleView.findViewById(R.id.btn_menu).setAlpha(0.6f);
        // Delayed by 100 ms so the container and bubble have been measured, since getHeight
        // returns 0 before layout. For example, a 400 px container and a 100 px bubble give a top
        // margin of 300 - 200 + 50 = 150. That puts the container centre at 350, level with the
        // bubble centre.
        new Handler().postDelayed(() -> {
            FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) mCircleContainer.getLayoutParams();
            // In right-to-left locales, a right margin of the screen width minus the container
            // width is added so the container still lines up with the bubble at x = 0.
            if (isRtl())
                params2.setMargins(0, topMargin - mCircleContainer.getHeight() / 2 +
                        mCircleView.getHeight() / 2, screenSize.x -
                        mCircleContainer.getWidth(), 0);
            else
                params2.setMargins(0, topMargin - mCircleContainer.getHeight() / 2 +
                        mCircleView.getHeight() / 2, 0, 0);
            mLayout.updateViewLayout(mCircleContainer, params2);
            // These are the clamp limits for snapLeft and snapRight. For example, with a 400 px
            // container, a 100 px bubble and a 2000 px tall screen, minMenuY = 150 and maxMenuY =
            // 2000 - 400 + 50 = 1650.
            minMenuY = (mCircleContainer.getHeight() - mCircleView.getHeight()) / 2;
            maxMenuY = screenSize.y - mCircleContainer.getHeight() + mCircleView.getHeight() / 2;
        }, 100);
    }

    private View mCircleView;

    /**
     * Adds the remove target hidden. Its top-left gravity makes params.x and params.y absolute
     * screen coordinates, which centerRemoveView and the drag code set directly.
     */
    private View addRemoveView(LayoutInflater inflater) {
        mRemoveLayout = inflater.inflate(R.layout.remove_floating_widget_layout, null);
        int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        mRemoveLayout.setVisibility(View.GONE);
        removeImage = mRemoveLayout.findViewById(R.id.remove_img);
        mWindowManager.addView(mRemoveLayout, windowParams);
        return removeImage;
    }

    /**
     * Places the bubble at the left edge, 300 px from the top. Its top-left gravity makes lp.x and
     * lp.y screen coordinates, which the touch listener moves by finger deltas.
     */
    private void addCircleView(LayoutInflater inflater) {
        mCircleView = inflater.inflate(R.layout.floating_menu_circle_layout, null);
        int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.x = 0;
        windowParams.y = 300;
        mWindowManager.addView(mCircleView, windowParams);
    }

    /**
     * Writes the display size into the shared screenSize Point. Every position, clamp and snap
     * decision reads from it, so it must be refreshed after rotation.
     */
    private void updateScreenSize() {
        mWindowManager.getDefaultDisplay().getSize(screenSize);
    }

    /**
     * Every menu control routes to onClick. A tap on the root container also toggles the menu, so
     * tapping outside the buttons closes it.
     */
    private void setMenuClickListeners() {
        mLayout.findViewById(R.id.root_container).setOnClickListener(this);
        mLayout.findViewById(R.id.btn_close_menu).setOnClickListener(this);
        mLayout.findViewById(R.id.btn_action_recorder).setOnClickListener(this);
        mLayout.findViewById(R.id.btn_action_capture).setOnClickListener(this);
        mLayout.findViewById(R.id.btn_action_main).setOnClickListener(this);
        mLayout.findViewById(R.id.btn_action_showad).setOnClickListener(this);
    }

    /**
     * One listener tells apart a tap (toggle the menu), a drag (move and then snap to an edge) and
     * a long-press drag onto the remove target (detach all overlays).
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setCircleTouchListener() {
        mCircleView.findViewById(R.id.btn_menu).setOnTouchListener(new View.OnTouchListener() {
            long downTime = 0;
            long upTime = 0;
            // longPressed turns on when mLongPressed fires. inBound is true while the finger is
            // over the enlarged remove target. width and height keep the target's original layout
            // size so it can be shrunk back.
            boolean longPressed = false;
            boolean inBound = false;
            int width = 0;
            int height = 0;
            Handler handler = new Handler();
            // Runs 100 ms after ACTION_DOWN unless ACTION_UP cancels it first. It shows the remove
            // target and centres it near the bottom of the screen.
            Runnable mLongPressed = new Runnable() {
                public void run() {
                    longPressed = true;
                    mRemoveLayout.setVisibility(View.VISIBLE);
                    centerRemoveView();
                }
            };

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) mCircleView.getLayoutParams();
                int X = (int) event.getRawX();
                int Y = (int) event.getRawY();
                int dx, dy, newX, newY;
                switch (event.getAction()) {
                    // Returning true here is what makes the view receive the following MOVE and UP
                    // events. The start positions captured here are the base for every delta.
                    case MotionEvent.ACTION_DOWN:
                        mCircleView.findViewById(R.id.btn_menu).setAlpha(1.0f);
                        downTime = System.currentTimeMillis();
                        handler.postDelayed(mLongPressed, 100);
                        width = removeImage.getLayoutParams().width;
                        height = removeImage.getLayoutParams().height;
                        touchStartX = X;
                        touchStartY = Y;
                        startLayoutX = lp.x;
                        startLayoutY = lp.y;
                        return true;
                    case MotionEvent.ACTION_UP:
                        longPressed = false;
                        mRemoveLayout.setVisibility(View.GONE);
                        handler.removeCallbacks(mLongPressed);
                        // Releasing over the target detaches the bubble, the remove target and the
                        // menu overlay, and sets removed so later code leaves them alone. break
                        // falls through to return false, with no snap.
                        if (inBound) {
                            removed = true;
                            if (mCircleView != null) mWindowManager.removeView(mCircleView);
                            if (mRemoveLayout != null) mWindowManager.removeView(mRemoveLayout);
                            if (mLayout != null) mWindowManager.removeView(mLayout);

                            inBound = false;
                            break;
                        }
                        // A tap is a release within 5 px of the press in both axes and within 300
                        // ms. For example, a press at (10, 500) and a release at (12, 503) after
                        // 200 ms toggles the menu. The bubble is still snapped afterwards.
                        dx = X - touchStartX;
                        dy = Y - touchStartY;
                        if (Math.abs(dx) < 5 && Math.abs(dy) < 5) {
                            upTime = System.currentTimeMillis();
                            if (upTime - downTime < 300)
                                toggleMenu();
                        }
                        // Keeps the bubble on screen vertically. For example, on a 2000 px tall
                        // screen with a 150 px bubble and a 66 px margin, a newY of 1900 becomes
                        // 2000 - 216 = 1784.
                        newY = startLayoutY + dy;
                        int marginPx = getMarginPx();
                        if (newY < 0) newY = 0;
                        else if (mCircleView.getHeight() + marginPx + newY > screenSize.y)
                            newY = screenSize.y - (mCircleView.getHeight() + marginPx);
                        lp.y = newY;
                        inBound = false;
                        // The side is chosen from the raw finger X, not from the bubble's left
                        // edge.
                        snapToEdge(X);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        dx = X - touchStartX;
                        dy = Y - touchStartY;
                        newX = startLayoutX + dx;
                        newY = startLayoutY + dy;
                        // The drop zone is a band 1.3 times the target width on each side of the
                        // screen centre, from yMin down to the bottom. For example, on a 1080 x
                        // 2000 screen with width 150 and a 66 px margin, the band is x 345 to 735
                        // and y at least 1541.
                        if (longPressed) {
                            int xMin = screenSize.x / 2 - (int) (width * (1.3));
                            int xMax = screenSize.x / 2 + (int) (width * (1.3));
                            int yMin = (int) (screenSize.y - (((width * (1.3)) + (4 * getMarginPx()))));
                            // Outside the zone, the target goes back to its original size and is
                            // re-placed centred horizontally, four margins above the bottom edge.
                            if (!(X >= xMin && X <= xMax && Y >= yMin)) {
                                inBound = false;
                                removeImage.getLayoutParams().height = height;
                                removeImage.getLayoutParams().width = width;
                                int x_cord = (screenSize.x - width) / 2;
                                int y_cord = screenSize.y - (height + getMarginPx() * 4);
                                WindowManager.LayoutParams mRemoveParams = (WindowManager.LayoutParams) mRemoveLayout.getLayoutParams();
                                mRemoveParams.x = x_cord;
                                mRemoveParams.y = y_cord;
                                mWindowManager.updateViewLayout(mRemoveLayout, mRemoveParams);
                            } else {
                                inBound = true;
                                int x_cord_remove = (int) ((screenSize.x - (height * (1.3))) / 2);
                                int y_cord_remove = (int) (screenSize.y - (((width * (1.3)) + (4 * getMarginPx()))));
                                // The height check enlarges the target only on the first move into
                                // the zone, not on every move event.
                                if (removeImage.getLayoutParams().height == height) {
                                    removeImage.getLayoutParams().height = (int) (height * (1.3));
                                    removeImage.getLayoutParams().width = (int) (width * (1.3));
                                    WindowManager.LayoutParams mRemoveParams = (WindowManager.LayoutParams) mRemoveLayout.getLayoutParams();
                                    mRemoveParams.x = x_cord_remove;
                                    mRemoveParams.y = y_cord_remove;
                                    mWindowManager.updateViewLayout(mRemoveLayout, mRemoveParams);
                                }
                                // Pins the bubble centred over the enlarged target instead of
                                // following the finger. break then skips the normal move below.
                                int x_cord = x_cord_remove + ((mRemoveLayout.getWidth() - mCircleView.getWidth()) / 2);
                                int y_cord = y_cord_remove + ((mRemoveLayout.getHeight() - mCircleView.getHeight()) / 2);
                                lp.x = x_cord;
                                lp.y = y_cord;
                                mWindowManager.updateViewLayout(mCircleView, lp);
                                break;
                            }
                        }
                        lp.x = newX;
                        lp.y = newY;
                        mWindowManager.updateViewLayout(mCircleView, lp);
                        return true;
                }
                // Other actions, such as ACTION_CANCEL, are not consumed.
                return false;
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_action_main:
                toggleMenu();
                Intent startMainAcivity = new Intent(this, MainActivity.class);
                startMainAcivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMainAcivity);
                break;
            case R.id.btn_action_recorder:
                toggleMenu();
                // The 300 ms delay matches the close animation in toggleMenu. recording is checked
                // and set inside the runnable, so repeated taps start only one projection request.
                clickHandler.postDelayed(() -> {
                    if (!recording) {
                        recording = true;
                        launchProjection(true);
                    }
                }, 300);
                break;
            case R.id.btn_action_capture:
                toggleMenu();
                // A capture request is ignored while a recording is in progress.
                if (!recording) {
                    clickHandler.postDelayed(() -> launchProjection(false), 300);
                }
                break;
            case R.id.root_container:
                toggleMenu();
                break;
            case R.id.btn_close_menu:
                toggleMenu();
                break;
            case R.id.btn_action_showad:
                toggleMenu();
                showAd();
                break;
        }
    }

    private void showAd() {
        AdLoader adLoader = this.adLoader;
    }

    /**
     * Uses the remove layout's measured size. It centres the target horizontally and lifts it four
     * margins above the bottom of the screen. For example, with a 1080 px wide screen and a 200 px
     * target, x = 440.
     */
    private void centerRemoveView() {
        WindowManager.LayoutParams mRemoveParams = (WindowManager.LayoutParams) mRemoveLayout.getLayoutParams();
        final int xCenter = (screenSize.x - mRemoveLayout.getWidth()) / 2;
        final int y = screenSize.y - (mRemoveLayout.getHeight() + getMarginPx() * 4);
        mRemoveParams.x = xCenter;
        mRemoveParams.y = y;
        mWindowManager.updateViewLayout(mRemoveLayout, mRemoveParams);
    }

    /**
     * A finger exactly at mid-screen counts as the left half. The chosen side is stored for
     * toggleMenu.
     */
    private void snapToEdge(int currentX) {
        if (currentX <= screenSize.x / 2) {
            menuOnLeft = true;
            snapLeft(currentX);
        } else {
            menuOnLeft = false;
            snapRight(currentX);
        }
    }

    /**
     * Pins the bubble to x = 0 and clamps y into the range from minMenuY to maxMenuY. It anchors
     * the close button to the container's left, which is parent id 0. It then realigns the
     * container so its centre stays level with the bubble's centre.
     */
    private void snapLeft(final int currentX) {
        WindowManager.LayoutParams params2 = (WindowManager.LayoutParams) mCircleView.getLayoutParams();
        params2.x = 0;
        if (params2.y < minMenuY) params2.y = minMenuY;
        else if (params2.y > maxMenuY) params2.y = maxMenuY;
        mWindowManager.updateViewLayout(mCircleView, params2);
        ConstraintSet set = new ConstraintSet();
        set.clone(mCircleContainer);
        set.clear(R.id.btn_close_menu, ConstraintSet.RIGHT);
        set.connect(R.id.btn_close_menu, ConstraintSet.LEFT, 0, ConstraintSet.LEFT, 0);
        set.applyTo(mCircleContainer);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCircleContainer.getLayoutParams();

        if (isRtl())
            params.setMargins(0, params2.y - mCircleContainer.getHeight() / 2 +
                    mCircleView.getHeight() / 2, screenSize.x -
                    mCircleContainer.getWidth(), 0);
        else
            params.setMargins(0, params2.y - mCircleContainer.getHeight() / 2 +
                    mCircleView.getHeight() / 2, 0, 0);

        mLayout.updateViewLayout(mCircleContainer, params);
        mCircleView.findViewById(R.id.btn_menu).setAlpha(0.6f);
    }

    /**
     * Mirrors snapLeft. The bubble's x becomes the screen width minus its width. For example, 1080
     * - 150 = 930. In left-to-right layouts, a left margin of the screen width minus the container
     * width pushes the menu to the right edge.
     */
    private void snapRight(final int currentX) {
        WindowManager.LayoutParams params2 = (WindowManager.LayoutParams) mCircleView.getLayoutParams();
        params2.x = screenSize.x - mCircleView.getWidth();
        if (params2.y < minMenuY) params2.y = minMenuY;
        else if (params2.y > maxMenuY) params2.y = maxMenuY;
        mWindowManager.updateViewLayout(mCircleView, params2);
        ConstraintSet set = new ConstraintSet();
        set.clone(mCircleContainer);
        set.clear(R.id.btn_close_menu, ConstraintSet.LEFT);
        set.connect(R.id.btn_close_menu, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, 0);
        set.applyTo(mCircleContainer);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCircleContainer.getLayoutParams();

        if (isRtl())
            params.setMargins(0, params2.y - mCircleContainer.getHeight() / 2 +
                    mCircleView.getHeight() / 2, 0, 0);
        else
            params.setMargins(screenSize.x -
                    mCircleContainer.getWidth(), params2.y - mCircleContainer.getHeight() / 2 +
                    mCircleView.getHeight() / 2, 0, 0);
        mLayout.updateViewLayout(mCircleContainer, params);
        mCircleView.findViewById(R.id.btn_menu).setAlpha(0.6f);
    }

    /**
     * Converts 25 dp to pixels and rounds up. For example, a density of 2.75 gives ceil(68.75) =
     * 69 px. This margin sets the bottom clamp and the remove target's distance from the bottom.
     */
    private int getMarginPx() {
        Resources r = getApplicationContext().getResources();
        int px = (int) Math.ceil(25 * r.getDisplayMetrics().density);
        return px;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!removed) {// handle orientation
            updateScreenSize();
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) mCircleView.getLayoutParams();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (params.y + (mCircleView.getHeight() + getMarginPx()) > screenSize.y) {
                    params.y = screenSize.y - (mCircleView.getHeight() + getMarginPx());
                    mWindowManager.updateViewLayout(mCircleView, params);
                }
                if (params.x != 0 && params.x < screenSize.x) {
                    // Passing screenSize.x always lands in the right half, so this forces
                    // snapRight.
                    snapToEdge(screenSize.x);
                }
            } else {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (params.x > screenSize.x) {
                        snapToEdge(screenSize.x);
                    }
                }
            }
        }
    }

    /**
     * mOpenning holds the menu state. Opening shows the overlay and hides the bubble at once, then
     * animates to the open layout for the current side. Closing animates to the closed layout
     * first and hides everything when the 300 ms transition ends.
     */
    private void toggleMenu() {
        ConstraintSet set = new ConstraintSet();
        TransitionSet transitionSet = new AutoTransition();
        transitionSet.setDuration(300);
        transitionSet.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(@NonNull Transition transition) {

            }

            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                // mOpenning is read when the transition ends, so a menu reopened during the close
                // animation is not hidden. The bubble comes back only when no recording is
                // running.
                if (!mOpenning) {
                    mCircleContainer.setVisibility(View.INVISIBLE);
                    mLayout.setVisibility(View.INVISIBLE);
                    if (!recording) mCircleView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTransitionCancel(@NonNull Transition transition) {

            }

            @Override
            public void onTransitionPause(@NonNull Transition transition) {

            }

            @Override
            public void onTransitionResume(@NonNull Transition transition) {

            }
        });
        if (mOpenning) {
            mOpenning = false;
            set.clone(this, R.layout.layout_menu_close);
            // The closed layout anchors the close button on the left. For a right-side bubble,
            // that anchor is swapped to the right so the menu collapses toward the bubble.
            if (!menuOnLeft) {
                set.clear(R.id.btn_close_menu, ConstraintSet.LEFT);
                set.connect(R.id.btn_close_menu, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, 0);
            }
            // beginDelayedTransition must come before applyTo, so the constraint change is
            // captured and animated instead of jumping.
            TransitionManager.beginDelayedTransition(mCircleContainer, transitionSet);
            set.applyTo(mCircleContainer);
        } else {
            mOpenning = true;
            mCircleContainer.setVisibility(View.VISIBLE);
            mLayout.setVisibility(View.VISIBLE);
            mCircleView.setVisibility(View.GONE);
            if (menuOnLeft) {
                set.clone(getApplicationContext(), R.layout.layout_menu_open_left);
            } else {
                set.clone(getApplicationContext(), R.layout.layout_menu_open_right);
            }
            TransitionManager.beginDelayedTransition(mCircleContainer, transitionSet);
            set.applyTo(mCircleContainer);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        foreground = false;
        super.onDestroy();
        RecordController.setServiceClosed(this, true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Both this and isRunning report the flag that ACTION_START_SERVICE sets and onDestroy clears.
     */
    public boolean isForeground() {
        return foreground;
    }

    public boolean isRunning() {
        return foreground;
    }

    public boolean isFloatingShown() {
        return !removed;
    }

    /**
     * Adds a fresh set of the three overlays via initViews and clears removed. It does not detach
     * views that are already attached.
     */
    public void showFloating() {
        initViews();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With START_STICKY, a service the system restarts receives a null intent. That case is
        // only logged, and the service stays sticky.
        if (intent == null || intent.getAction() == null) {
            Log.e("Constraints", (intent == null ? "intent" : "action") + " was null, flags=" + flags + " bits=" + Integer.toBinaryString(flags));
            return START_STICKY;
        }
        switch (intent.getAction()) {
            // The service stops only when no recording is running. Overlays are detached unless
            // the remove gesture already did that. removed is then reset to false. The
            // notification shade is closed in both cases.
            case ACTION_STOP_SERVICE:
                RecordController.setServiceClosed(this, false);
                // stop service if not recording
                if (!recording) {
                    stopForeground(true);
                    stopSelf();
                    RecordController.setServiceClosed(this, true);
                    // remove the floating views
                    if (!removed) {
                        if (mCircleView != null) mWindowManager.removeView(mCircleView);
                        if (mRemoveLayout != null) mWindowManager.removeView(mRemoveLayout);
                        if (mLayout != null) mWindowManager.removeView(mLayout);
                    }
                    removed = false;
                }
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                break;
            // The flag is cleared first. stopRecording then returns early if no session was ever
            // created.
            case ACTION_STOP_RECORDING:
                recording = false;
                stopRecording();
                break;
            case ACTION_START_RECORDING:
                if (!recording) {
                    recording = true;
                    launchProjection(true);
                }
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                break;
            // The notification is built only when not recording. The foreground flag is set either
            // way.
            case ACTION_START_SERVICE:
                if (!recording) {
                    startForegroundNotification();
                }
                foreground = true;
                break;
            // Clears the recording flag and shows the bubble again.
            case ACTION_PLAY:
                recording = false;
                mCircleView.setVisibility(View.VISIBLE);
                break;
            // Starts the actual session on the static projection, through
            // startRecordingFromNotification.
            case ACTION_START_RECORDING_TAR:
                startRecordingFromNotification();
                break;
            // startCapture hides the menu button. ACTION_SHOW_MENU_BUTTON shows it again.
            case ACTION_CAPTURE:
                startCapture();
                break;
            case ACTION_PERMISSION_CAPTUER:
                // close the status bar and request the projection permission
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                if (!recording) {
                    launchProjection(false);
                }
                break;
            case ACTION_SHOW_MENU_BUTTON:
                showMenuButton();
                break;
            // Opens MainActivity in a new task, as the main-screen menu button does.
            case ACTION_NEXT:
                Intent startMainAcivity = new Intent(this, MainActivity.class);
                startMainAcivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMainAcivity);
                break;
        }
        return START_STICKY;
    }

    private void showMenuButton() {
        mCircleView.findViewById(R.id.btn_menu).setVisibility(View.VISIBLE);
    }

    /**
     * Creates a new capturer for each request, using the static projection.
     */
    private void startCapture() {
        capturer = new ScreenCapturer(this, projection);
        mCircleView.findViewById(R.id.btn_menu).setVisibility(View.INVISIBLE);
        // start capture
        capturer.capture();
    }

    public void showCircle() {
        mCircleView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the two notification layouts and wires their buttons to PendingIntents that route
     * back to this service by action. All PendingIntents use request code 0. They stay distinct
     * because Intent comparison includes the action.
     */
    private void startForegroundNotification() {
        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        statusBarView = new RemoteViews(getPackageName(), R.layout.status_bar);
        expandedView = new RemoteViews(getPackageName(), R.layout.notification_controller_expand);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Intent stopRecordingIntent = new Intent(this, RecordService.class);
        stopRecordingIntent.setAction(ACTION_STOP_RECORDING);
        PendingIntent stopRecordingPedingIntent = PendingIntent.getService(this, 0, stopRecordingIntent, 0);
        Intent captureIntent = new Intent(this, RecordService.class);
        captureIntent.setAction(ACTION_PERMISSION_CAPTUER);
        PendingIntent capturePendingIntent = PendingIntent.getService(this, 0, captureIntent, 0);
        Intent startRecordingIntent = new Intent(this, RecordService.class);
        startRecordingIntent.setAction(ACTION_START_RECORDING);
        PendingIntent startRecordingPendingIntent = PendingIntent.getService(this, 0, startRecordingIntent, 0);
        Intent pauseRecordingIntent = new Intent(this, RecordService.class);
        pauseRecordingIntent.setAction(ACTION_PAUSE_RECORDING);
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseRecordingIntent, 0);
        Intent resumeRecordingIntent = new Intent(this, RecordService.class);
        resumeRecordingIntent.setAction(ACTION_RESUME_RECORDING);
        PendingIntent resumeRecordingPendingIntent = PendingIntent.getService(this, 0, resumeRecordingIntent, 0);
        Intent hideViewIntent = new Intent(this, RecordService.class);
        hideViewIntent.setAction(ACTION_STOP_SERVICE);
        PendingIntent hideViewPendingIntent = PendingIntent.getService(this, 0, hideViewIntent, 0);
        statusBarView.setOnClickPendingIntent(R.id.status_bar_icon, pendingIntent);
        statusBarView.setOnClickPendingIntent(R.id.exit_btn, hideViewPendingIntent);
        expandedView.setOnClickPendingIntent(R.id.close_btn, hideViewPendingIntent);
        statusBarView.setOnClickPendingIntent(R.id.record_btn, startRecordingPendingIntent);
        statusBarView.setOnClickPendingIntent(R.id.capture_btn, capturePendingIntent);
        expandedView.setOnClickPendingIntent(R.id.menu_btn, pendingIntent);
        expandedView.setOnClickPendingIntent(R.id.stop_btn, stopRecordingPedingIntent);
        statusBarView.setOnClickPendingIntent(R.id.stop_expanview, stopRecordingPedingIntent);
        expandedView.setOnClickPendingIntent(R.id.capture_btn, capturePendingIntent);
        expandedView.setOnClickPendingIntent(R.id.start_btn, startRecordingPendingIntent);
        // Android O and later need a channel. Low importance with vibration and the badge turned
        // off keeps the timer's once-a-second re-posts quiet, together with setOnlyAlertOnce.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(com.karumi.dexter.R.string.app_name), importance);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            // The builder sets only alert-once. The views, icon, flags and intent are assigned to
            // the built object's public fields below.
            notification = new Notification.Builder(this, CHANNEL_ID).setOnlyAlertOnce(true).build();
        } else {
            notification = new Notification.Builder(this).
                    setOnlyAlertOnce(true).build();
        }
        notification.contentView = statusBarView;
        notification.bigContentView = expandedView;
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.icon = R.drawable.ic_video;
        notification.contentIntent = pendingIntent;
        notification.priority = Notification.PRIORITY_MAX;
        // Id 101 is the same id that the timer and setRecordingUi re-post under, so their calls
        // update this notification.
        startForeground(101, notification);
    }

    /**
     * Creates a new session each time. Without a countdown, recording starts immediately. With
     * one, showCountdown starts it later. An open menu is closed, and the bubble and menu overlay
     * are hidden for the duration.
     */
    private void startRecordingFromNotification() {
        recording = true;
        session = new ScreenRecordSession(this, projection);
        if (!RecordController.isCountdownEnabled(this)) {
            session.start();
            recording = true;
            setRecordingUi(true);
            startTimer();
        } else {
            showCountdown(inflater);
        }
        if (mOpenning) {
            toggleMenu();
        }
        mCircleView.setVisibility(View.GONE);
        mLayout.setVisibility(View.GONE);
        instance = this;
    }

    /**
     * Shows a full-screen overlay that cannot take focus. Each tick sets the text, decrements, and
     * sets it again. So from countdown = 3, the text reads 2 after 1 s and 1 after 2 s, and after
     * 3 s the session starts and the overlay is removed.
     */
    private void showCountdown(LayoutInflater inflater) {
        countdownLayout = (FrameLayout)inflater.inflate(R.layout.countdown_layout, null);
        TextView count = countdownLayout.findViewById(R.id.count_downt);
        int mOverlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, mOverlayType,  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        windowParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        mWindowManager.addView(countdownLayout, windowParams);
        countdownHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                count.setText(countdown + "");
                countdown--;
                if (countdown <= 0) {
                    session.start();
                    setRecordingUi(true);
                    countdownHandler.removeCallbacks(this);
                    mWindowManager.removeView(countdownLayout);
                    startTimer();
                    // Reset so the next countdown starts again from 3.
                    countdown = 3;
                } else {
                    count.setText(countdown + "");
                    countdownHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }


    /**
     * The filter matches only the screen-off broadcast.
     */
    public IntentFilter createScreenOffFilter() {
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        return screenStateFilter;
    }

    public boolean isRecordingState() {
        return recording;
    }

    /**
     * The first tick runs immediately, so the notification shows 00:00:00 as soon as recording
     * starts.
     */
    public void startTimer() {
        baseTime = SystemClock.uptimeMillis();
        timerHandler.postDelayed(timerRunnable, 0);
    }

    public void stopTimer() {
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Does nothing when no session exists, for example when a stop arrives before any start.
     */
    public void stopRecording() {
        if (session == null) return;

        if (timerHandler != null) {
            stopTimer();
        }
        // A stop during the countdown cancels it, so the session is never started.
        countdownHandler.removeCallbacksAndMessages(null);
        // The view is removed only while it is attached, because WindowManager.removeView throws
        // for a view that is not attached.
        if (countdownLayout != null && countdownLayout.getParent() != null) {
            mWindowManager.removeView(countdownLayout);
            countdown = 3;
        }

        session.stop();
        recording = false;
        setRecordingUi(false);
        showCircle();
        DebugLog.log("Constraints", "stop recorder");
        // Notifies the finish listener, if one is registered, after the UI has been reset.
        if (FinishListenerHolder.getInstance().getListener() != null) FinishListenerHolder.getInstance().getListener().onComplete();
    }

    /**
     * Swaps the start and stop controls in both notification layouts, then re-posts under id 101
     * so the change appears. It needs the fields created by startForegroundNotification.
     */
    public void setRecordingUi(boolean recording) {
        if (recording) {
            expandedView.setViewVisibility(R.id.view_stop_record, View.VISIBLE);
            expandedView.setViewVisibility(R.id.view_star_record, View.INVISIBLE);
            statusBarView.setViewVisibility(R.id.visible_view, View.INVISIBLE);
            statusBarView.setViewVisibility(R.id.view_stop_record, View.VISIBLE);
            notificationManager.notify(101, notification);
        } else {
            expandedView.setViewVisibility(R.id.view_stop_record, View.INVISIBLE);
            expandedView.setViewVisibility(R.id.view_star_record, View.VISIBLE);
            statusBarView.setViewVisibility(R.id.visible_view, View.VISIBLE);
            statusBarView.setViewVisibility(R.id.view_stop_record, View.INVISIBLE);
            notificationManager.notify(101, notification);
        }
    }

    /**
     * Action strings that select a branch in onStartCommand. ACTION_MAIN tags the intent that
     * opens MainActivity from the notification.
     */
    public static final String ACTION_MAIN = "com.dallavan.customnotification.action.main";
    public static final String ACTION_STOP_RECORDING = "com.dallavan.customnotification.action.stoprecord";
    public static final String ACTION_PERMISSION_CAPTUER = "com.dallavan.customnotification.action.PERMISSION_CAPTUER";
    public static final String ACTION_START_RECORDING = "com.dallavan.customnotification.action.startrecord";
    public static final String ACTION_STOP_SERVICE = "com.dallavan.customnotification.action.stopforeground";
    public static final String ACTION_START_SERVICE = "com.dallavan.customnotification.action.startforeground";
    public static final String ACTION_SHOW_MENU_BUTTON = "com.dallavan.customnotification.action.VISIBLE_VIEW";
    public static final String ACTION_PAUSE_RECORDING = "com.dallavan.customnotification.action.pause";
    public static final String ACTION_RESUME_RECORDING = "com.dallavan.customnotification.action.resume";
    public static final String ACTION_PLAY = "com.dallavan.customnotification.action.play";
    public static final String ACTION_START_RECORDING_TAR = "com.dallavan.customnotification.action.startrecording";
    public static final String ACTION_CAPTURE = "com.dallavan.customnotification.action.capture";
    public static final String ACTION_NEXT = "com.dallavan.customnotification.action.next";

    /**
     * Starting an activity from a Service needs FLAG_ACTIVITY_NEW_TASK. "cmd" is true for
     * recording and false for a capture. The parameter shadows the static recording field, so the
     * field is not changed here.
     */
    private void launchProjection(Boolean recording) {
        Intent i = new Intent(this, ProjectionActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        i.putExtra("cmd", recording);
        startActivity(i);
    }
}
