/*
 * A video control overlay built on the platform MediaController, with its own inflated layout: a
 * toolbar, play button, seek bar, time labels, a thin progress view shown while the controls are
 * hidden, and volume, brightness and seek-hint panels. Playback goes through the
 * MediaPlayerControl given to setMediaPlayer. A Handler drives a progress refresh about once a
 * second, the timed auto-hide and the timed hiding of the lock button. Touches go to a
 * GestureDetector: taps toggle the controls, vertical drags change volume or window brightness,
 * and horizontal drags become a 10 second jump on release. The view fields are set only in
 * onFinishInflate, so the view-using methods need the layout to have been inflated first.
 */
package com.google.android.exoplayer.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.view.CSeekBar;

import java.util.Formatter;
import java.util.Locale;

public class MediaController extends android.widget.MediaController {

    /**
     * Notified with true from show and false from hide; show on a disabled controller returns
     * before notifying.
     */
    public interface VisibilityListener {
        /**
         * Called when the visibility changes.
         *
         * @param visible true when the controls are shown, false when they are hidden.
         */
        void onVisibilityChanged(boolean visible);
    }

    private Context context;
    private Activity activity;
    /**
     * Logical visibility reported by isShowing: show sets it before its disabled check, and hide
     * clears it.
     */
    private boolean showing;
    /**
     * Set only by disableControlBar and never cleared; it blocks show, scroll gestures and the
     * unlock button.
     */
    private boolean disabled;
    private AudioManager audioManager;
    private GestureDetector gestureDetector;
    private ViewConfiguration viewConfiguration;

    /**
     * -1 means not yet read; adjustBrightness loads the system value when this is outside 0 to
     * 255, then keeps its own running value.
     */
    private int brightness = -1;
    private VisibilityListener visibilityListener;

    private MediaPlayerControl player;
    private Toolbar toolbar;
    private ImageView thumbnail;
    private View controlBar;
    private ImageView playButton;
    private CSeekBar seekBar;
    private TextView playTime;
    private TextView bufferText;
    private TextView durationView;
    private ImageView fullScreenView;
    private ProgressView progressView;
    /**
     * Shared buffer behind formatter; formatTime empties it before each use and returns a String
     * built from it.
     */
    StringBuilder formatBuilder;
    Formatter formatter;

    private View volumeLayout;
    private ProgressBar volumeBar;
    private TextView volumeTitle;

    private View brightnessLayout;
    private ProgressBar brightnessBar;
    private TextView brightnessTitle;

    private TextView seekTitle;
    /**
     * Direction of the last horizontal scroll step, read by stopScroll when the finger lifts.
     */
    private boolean seekForward;

    /**
     * True while the user drags the seek bar, so updateProgress skips its refresh and the ticks do
     * not move the thumb under the finger.
     */
    private boolean seeking;
    private boolean fullScreen;
    /**
     * Last seek bar value the user set, on the bar's 0 to 1000 scale.
     */
    private int seekProgress;

    private boolean locked;
    /**
     * When false, the lock button is never shown by showUnlockButton.
     */
    private boolean showLock;
    private ImageView lockButton;

    /**
     * Message codes for messageHandler: MESSAGE_SEEK is the auto-hide posted by show, MESSAGE_PLAY
     * the progress tick, MESSAGE_LOCK the timed hiding of the lock button.
     */
    private final static int MESSAGE_SEEK = 1;
    private final static int MESSAGE_PLAY = 2;
    private final static int MESSAGE_LOCK = 3;

    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_PLAY:
                    int pos = updateProgress();
                    msg = obtainMessage(MESSAGE_PLAY);
                    // Reschedules to the next whole second of playback: at position 2350 ms the
                    // delay is 650 ms. When updateProgress returns 0 (no player or seeking) the
                    // delay is 1000 ms.
                    sendMessageDelayed(msg, 1000 - (pos % 1000));
                    break;

                case MESSAGE_SEEK:
                    // Fires after the timeout given to show, unless a later show removed it first.
                    hide();
                    break;

                case MESSAGE_LOCK:
                    lockButton.setVisibility(GONE);
                    break;
            }
        }
    };

    /**
     * 0 means no scroll yet, 1 vertical, 2 horizontal; the first scroll event of a gesture picks
     * it and stopScroll resets it to 0.
     */
    private int scrollMode = 0;
    /**
     * Counts scroll events since startScroll; handleScroll uses it to skip one event in every
     * eight.
     */
    private int scrollCount = 0;

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true keeps the GestureDetector reporting the rest of the gesture.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // While locked, a tap only toggles the lock button and the controls stay as they are.
            if (locked) {
                if (lockButton.getVisibility() == VISIBLE) {
                    lockButton.setVisibility(GONE);
                } else {
                    showUnlockButton();
                }
                return true;
            }
            if (isShowing()) {
                hide();
            } else {
                show();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (locked) {
                return true;
            }
            if (disabled) {
                return true;
            }
            // The first scroll event only picks the axis from the larger distance and is not
            // applied: distanceX 12 with distanceY 3 picks horizontal.
            if (scrollMode == 0) {
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    scrollMode = 2;
                } else {
                    scrollMode = 1;
                }
                startScroll();

            } else {
                if (scrollMode == 2) {
                    // Passes e1, the down event, so the left or right half is judged from where
                    // the finger first touched.
                    handleScroll(e1, distanceX);
                } else {
                    handleScroll(e1, distanceY);
                }
            }
            return true;
        }
    };

    public MediaController(Context context) {
        super(context);
        init(context);
    }

    public MediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        gestureDetector = new GestureDetector(context, gestureListener);
        viewConfiguration = ViewConfiguration.get(context);
        // Skipped in the layout editor preview, where the audio system service is not used; volume
        // gestures rely on it at run time.
        if (!isInEditMode()) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initControllerView();
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    /**
     * Left empty so the parent's anchoring is not applied; the controller sits wherever its layout
     * places it.
     */
    @Override
    public void setAnchorView(View view) {
        // empty
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setTitle(String title) {
        toolbar.setTitle(title);
    }

    /**
     * Glide is bound to the activity field, so setActivity has to be called first; the thumbnail
     * skips Glide's memory cache and shows a placeholder until loaded.
     */
    public void setThumbnail(String url) {
        thumbnail.setVisibility(VISIBLE);
        Glide.with(activity)
                .load(url)
                .apply(new RequestOptions()
                         .placeholder(R.drawable.default_video_thumbnail)
                        .skipMemoryCache(true)
                )
                .into(thumbnail);
    }

    public void setNavigationOnClickListener(OnClickListener onClickListener) {
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(onClickListener);
        }
    }

    /**
     * Inflates the layout straight into this view (attachToRoot true) and caches every child used
     * later; the seek bar and progress view both use a 0 to 1000 scale.
     */
    private void initControllerView() {
        Log.i("MediaController", "initControllerView");
        View v = LayoutInflater.from(context).inflate(R.layout.media_controller, this, true);
        toolbar = v.findViewById(R.id.tool_bar);
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        toolbar.setTitleTextColor(Color.WHITE);
        thumbnail = findViewById(R.id.thumbnail_view);
        controlBar = v.findViewById(R.id.control_bar);

        playButton = v.findViewById(R.id.play_view);
        playButton.setOnClickListener(clickListener);

        seekBar = v.findViewById(R.id.seekbar);
        // The bar holds thousandths of the duration, which updateProgressViews and
        // onStopTrackingTouch convert to and from milliseconds.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        playTime = v.findViewById(R.id.play_time_view);
        bufferText = v.findViewById(R.id.buffer_text);
        durationView = v.findViewById(R.id.play_duration_view);
        fullScreenView = v.findViewById(R.id.fullScreenView);
        progressView = findViewById(R.id.progress_view);
        progressView.setMax(1000);

        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        volumeLayout = findViewById(R.id.volume_layout);
        volumeBar = findViewById(R.id.volume);
        volumeTitle = findViewById(R.id.volume_title);

        brightnessLayout = findViewById(R.id.brightness_layout);
        brightnessBar = findViewById(R.id.brightness);
        brightnessTitle = findViewById(R.id.brightness_title);

        seekTitle = findViewById(R.id.seek_title);

        lockButton = findViewById(R.id.lock_unlock);
        lockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setLocked flips the state and icon first, so the branch below sees the new
                // value.
                setLocked(!locked);
                if (locked) {
                    MediaController.this.hide();
                    showUnlockButton();
                } else {
                    MediaController.this.show();
                    // Cancels the pending timed hide so the lock button stays visible next to the
                    // shown controls.
                    messageHandler.removeMessages(MESSAGE_LOCK);
                }
            }
        });
    }

    private void setLocked(boolean locked) {
        this.locked = locked;
        lockButton.setImageResource(this.locked ? R.drawable.ic_lock : R.drawable.ic_lock_open);
    }

    public boolean isLocked() {
        return locked;
    }

    public void setShowLock(boolean showLock) {
        this.showLock = showLock;
    }

    /**
     * Shows the lock button for 3 seconds, only in full screen with showLock set and the
     * controller enabled; each call restarts the 3 second timer.
     */
    private void showUnlockButton() {
        if (!fullScreen) {
            return;
        }
        if (!showLock) {
            return;
        }
        if (disabled) {
            return;
        }
        messageHandler.removeMessages(MESSAGE_LOCK);
        messageHandler.sendEmptyMessageDelayed(MESSAGE_LOCK, 3000);
        lockButton.setVisibility(VISIBLE);
    }

    public void disableControlBar() {
        disabled = true;
        controlBar.setVisibility(GONE);
    }

    @Override
    public void show() {
        show(3000);
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    /**
     * A timeout of 0 leaves the controls up until hide is called. Any show also clears the lock.
     */
    @Override
    public void show(int timeout) {
        // Set before the disabled check, so a disabled controller still reports showing and the
        // next tap goes to hide.
        showing = true;
        if (disabled) {
            return;
        }

        setLocked(false);

        updateProgress();
        if (fullScreen) {
            toolbar.setVisibility(VISIBLE);
        }
        controlBar.setVisibility(VISIBLE);
        progressView.setVisibility(GONE);

        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(true);
        }
        updatePlayButton(isPlaying());

        // Removing before sending keeps one tick chain, which starts at once so the times are
        // fresh on display.
        messageHandler.removeMessages(MESSAGE_PLAY);
        messageHandler.sendEmptyMessage(MESSAGE_PLAY);
        messageHandler.removeMessages(MESSAGE_SEEK);
        if (timeout != 0) {
            Message msg = messageHandler.obtainMessage(MESSAGE_SEEK);
            messageHandler.sendMessageDelayed(msg, timeout);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The controller leaves with its screen: the progress ticks and pending hides stop too.
        messageHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    /**
     * The MESSAGE_PLAY ticks are not stopped here, so the thin progress view keeps advancing while
     * the controls are hidden.
     */
    @Override
    public void hide() {
        showing = false;
        toolbar.setVisibility(GONE);
        controlBar.setVisibility(GONE);
        progressView.setVisibility(VISIBLE);

        updatePlayButton(isPlaying());
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(false);
        }
    }

    /**
     * Leaving full screen hides the lock button and clears the lock; entering it shows the unlock
     * button under showUnlockButton's conditions.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        fullScreenView.setImageResource(fullScreen ? R.drawable.shrink_video : R.drawable.enlarge_video);
        toolbar.setVisibility(fullScreen ? VISIBLE : GONE);

        if (fullScreen) {
            showUnlockButton();
        } else {
            lockButton.setVisibility(GONE);
            setLocked(false);
        }
    }

    /**
     * Formats milliseconds as H:MM:SS when an hour or more, else MM:SS: 3725000 ms gives 3725 s,
     * so "1:02:05"; 65000 ms gives "01:05".
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        }
        return formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Returns the position it displayed, which the tick uses to align its next run; returns 0
     * without reading the player when there is none or the user is seeking.
     */
    private int updateProgress() {
        if (player == null || seeking) {
            return 0;
        }
        int position = getCurrentPosition();
        int duration = getDuration();
        updateProgressViews(position, duration);

        return position;
    }

    private void updateProgressViews(int position, int duration) {
        if (seekBar != null && progressView != null && player != null) {
            if (duration > 0) {
                // Multiplies as long so long positions do not overflow int: 30000 ms of 120000 ms
                // gives 250. A zero or negative duration leaves both bars as they were.
                long pos = 1000L * position / duration;
                seekBar.setProgress((int) pos);
                progressView.setProgress((int) pos);
            }
            int percent = player.getBufferPercentage();
            // The buffer percentage, 0 to 100, is scaled by 10 to the bar's 0 to 1000 range.
            seekBar.setSecondaryProgress(percent * 10);
        }

        if (playTime != null) {
            playTime.setText(formatTime(position));
        }
        if (durationView != null)  {
            durationView.setText(formatTime(duration));
        }
    }

    private final OnClickListener clickListener = new OnClickListener() {
        public void onClick(View v) {
            if (player != null) {
                togglePlayback();
                show();
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Ignores the setProgress calls made by the ticks, so only the user's drag changes
            // seekProgress.
            if (!fromuser) {
                return;
            }
            seekProgress = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // show(0) keeps the controls up during the drag, and the tick chain is stopped until
            // the drag ends.
            show(0);
            seeking = true;
            messageHandler.removeMessages(MESSAGE_PLAY);
            seekProgress = bar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // seeking is cleared first so updateProgress refreshes again and show restarts the 3
            // second auto-hide.
            seeking = false;
            updateProgress();
            show();

            int duration = getDuration();
            // Converts the 0 to 1000 bar value back to milliseconds, e.g. 250 of a 120000 ms
            // duration gives 30000 ms. seekProgress starts at the bar's value on touch, so a touch
            // without a drag stays where playback was.
            int position = (int) (duration * (seekProgress * 1.0f / 1000));
            seekTo(position);
            messageHandler.sendEmptyMessage(MESSAGE_PLAY);
        }
    };

    private void startScroll() {
        Log.e("onScroll", "start scroll: " + scrollMode);
        scrollCount = 0;
    }


    /**
     * Acts on seven of every eight events: the call with count 0, including the first after
     * startScroll, is skipped. Steps smaller than a quarter of the touch slop are ignored, e.g. a
     * slop of 16 px gives 4 px with integer division.
     */
    private void handleScroll(MotionEvent e, float offset) {
        int count = scrollCount % 8;
        scrollCount++;
        if (count == 0) {
            return;
        }
        if (Math.abs(offset) < (viewConfiguration.getScaledTouchSlop() / 4)) {
            return;
        }
        if (scrollMode == 1) {
            int width = getWidth();
            // GestureDetector distances are previous minus current position, so a positive
            // distanceY means the finger moved up and raises volume on the left half or brightness
            // on the right.
            if (e.getX() < width / 2) {
                adjustVolume(offset > 0.0f);
            } else {
                adjustBrightness(offset > 0.0f);
            }
        } else {
            // A negative distanceX means the finger moved right, which counts as forward.
            showSeekHint(offset < 0.0f);
        }
    }

    /**
     * Only shows the label and icon for the direction; the jump itself happens in stopScroll.
     */
    private void showSeekHint(boolean forward) {
        seekForward = forward;
        if (!seekTitle.isShown()) {
            seekTitle.setVisibility(VISIBLE);
        }
        seekTitle.setText(forward ? "快进" : "快退");
        int id = (forward ?  R.drawable.ic_fast_forward : R.drawable.ic_fast_rewind);
        seekTitle.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
    }

    /**
     * Moves the music stream one system step per call; flags 0 ask for no system volume panel, so
     * this panel shows the level instead.
     */
    private void adjustVolume(boolean up) {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                up ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);

        if (!volumeLayout.isShown()) {
            volumeLayout.setVisibility(VISIBLE);
        }

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setMax(maxVolume);
        int pos = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setProgress(pos);
        int id = (pos <= 0 ? R.drawable.ic_volume_off : R.drawable.ic_volume_up);
        volumeTitle.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
    }

    /**
     * Brightness step per scroll event on the 0 to 255 scale.
     */
    private final static int OFFSET = 10;

    private void adjustBrightness(boolean up) {
        if (!brightnessLayout.isShown()) {
            brightnessLayout.setVisibility(VISIBLE);
        }
        if (brightness < 0 || brightness > 255) {
            brightness = getSystemBrightness();
        }
        // The result is clamped to 0 to 255 below: 250 raised by 10 becomes 255.
        brightness = brightness + (up ? OFFSET : -OFFSET);
        if (brightness < 0) {
            brightness = 0;
        }
        if (brightness > 255) {
            brightness = 255;
        }

        setScreenBrightness(brightness);
        brightnessBar.setMax(255);
        brightnessBar.setProgress(brightness);

        // Picks the icon by thirds of the range: below 85 low, below 170 medium, otherwise high.
        int id = (brightness < 85 ? R.drawable.ic_brightness_low : (brightness < 170 ? R.drawable.ic_brightness_medium :R.drawable.ic_brightness_high));
        brightnessTitle.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
    }

    /**
     * Changes only the current window's brightness, mapped to 0.0 to 1.0 (128 gives about 0.502);
     * a value below 1 or a context that is not an Activity leaves the window unchanged.
     */
    private void setScreenBrightness(int brightness) {
        if (brightness < 1) {
            return;
        }
        Context context = getContext();
        if (!(context instanceof Activity)) {
            return;
        }
        Window window = ((Activity) context).getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = brightness / 255.0f;
        window.setAttributes(layoutParams);
    }

    /**
     * Returns 0 when the setting cannot be read, so brightness then steps up from 0.
     */
    private int getSystemBrightness() {
        int value = 0;
        try {
            value = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * A horizontal gesture is applied only on release, as one 10 second jump in the direction of
     * the last scroll step, and only when that step showed its hint.
     */
    private void stopScroll() {
        Log.e("onScroll", "stop scroll: " + scrollMode);
        // The jump needs the hint still visible, which means at least one horizontal step passed
        // handleScroll's filters.
        if (scrollMode == 2 && seekTitle.isShown()) {
            if (seekForward) {
                fastForward();
            } else {
                rewind();
            }
        }
        scrollMode = 0;
        if (volumeLayout.isShown()) {
            volumeLayout.setVisibility(GONE);
        }
        if (brightnessLayout.isShown()) {
            brightnessLayout.setVisibility(GONE);
        }
        if (seekTitle.isShown()) {
            seekTitle.setVisibility(GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_UP is handled before the detector sees it, so every lift, including a plain tap
        // where scrollMode is 0, ends any scroll and hides the panels.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                stopScroll();
                break;

            default:
                break;
        }
        return gestureDetector.onTouchEvent(event);
    }

    public void updatePlayButton(boolean isPlaying) {
        if (isPlaying) {
            playButton.setImageResource(R.drawable.new_pause_video);
        } else {
            playButton.setImageResource(R.drawable.new_play_video);
        }
    }

    public void hideThumbnail() {
        if (thumbnail != null) {
            if (thumbnail.isShown()) {
                thumbnail.setVisibility(GONE);
            }
        }
    }

    /**
     * The first play or pause also hides the thumbnail; the button icon is then set from the
     * player's state after the call.
     */
    private void togglePlayback() {
        hideThumbnail();
        if (isPlaying()) {
            messageHandler.removeMessages(MESSAGE_SEEK);
            pause();

        } else if (player != null) {
            play();
        }
        updatePlayButton(isPlaying());
    }

    public void setFullScreenViewOnClickListener(OnClickListener onClickListener) {
        fullScreenView.setOnClickListener(onClickListener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (playButton != null) {
            playButton.setEnabled(enabled);
        }
        if (seekBar != null) {
            seekBar.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    public void setFullScreenViewVisibility(int visibility) {
        fullScreenView.setVisibility(visibility);
    }

    /**
     * The wrappers below fall back to false, 0 or no action when no player is set.
     */
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void play() {
        if (player != null) {
            player.start();
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public int getCurrentPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    public int getDuration() {
        if (player != null) {
            return player.getDuration();
        }
        return 0;
    }

    public void seekTo(int position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    /**
     * Jumps back 10 seconds, not below 0: at 4000 ms it seeks to 0.
     */
    public void rewind() {
        int position = getCurrentPosition();
        seekTo(Math.max(position - 10 * 1000, 0));
    }

    /**
     * Jumps ahead 10 seconds, capped at the duration: at 115000 ms of 120000 ms it seeks to
     * 120000.
     */
    public void fastForward() {
        int position = getCurrentPosition();
        int duration = getDuration();
        seekTo(Math.min(position + 10 * 1000, duration));
    }

    public void setBufferTextVisible(boolean visible) {
        bufferText.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Swaps the seek bar's progress drawable and passes the same array to both the seek bar and
     * the thin progress view.
     */
    public void setProgressData(boolean[] progressData) {
        Drawable drawable = getResources().getDrawable(R.drawable.player_seekbar_watched_bg);
        seekBar.setProgressDrawable(drawable);
        seekBar.setProgressData(progressData);
        progressView.setProgressData(progressData);
    }
}
