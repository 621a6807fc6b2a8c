/*
 * Gives every screen built on it shared helpers that keep their state in fields of the activity:
 * one toast, one progress dialog, one lazily built sound player and one microphone recorder.
 * Speech evaluation runs as a session: startSingEngine stores a SingSession and may start
 * recording, the recorder's volume goes to that session's callback, and stopSingEngine takes the
 * session, stops recording, scores it with SpeechEngine and reports through handleEngineStop and
 * the callback. Engine start-up results are posted to a main-looper handler. onDestroy drops
 * pending posts and releases dialog, player and recorder before the base class unregisters from
 * EventBus.
 */
package com.jalrorix.commonlib.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.gson.JsonObject;
import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.commonlib.model.OrderMessageEntity;
import com.jalrorix.tools.AudioRecordUtil;
import com.jalrorix.tools.ExoUtil;
import com.jalrorix.tools.WebViewUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Utils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import standin.speech.SpeechEngine;

/**
 * Base with the shared screen functions: toasts, button and progress dialogs, status bar style,
 * orientation, the QR scanner, sound playback ({@link #getExoUtil()}), microphone tests, the
 * speech evaluation entry points, sharing, and opening web pages.
 */
public abstract class AbsFunctionActivity extends AbsFoundationActivity implements ExoUtil.Callback {

    private static final String TAG = "AbsFunctionActivity";

    /** Error code of startSingEngine when the microphone could not be opened. */
    public static final int ENGINE_ERROR_RECORD = -2;

    /** Path of the customer-service page under the base URL. */
    public static final String KEFU_PATH = "/app/kefu/";

    /**
     * What a speech evaluation engine reports: the outcome of its start (initResult), a score
     * (onResult), a failed evaluation (onEvalErr), the input volume while recording (onVolume)
     * and a cancelled evaluation (onCanceled).
     */
    public interface AIEngineCallback {
        void initResult(boolean succeed, int code, String msg);

        void onEvalErr(int err, String msg);

        void onResult(EvalResult result);

        void onVolume(int volume);

        void onCanceled();
    }

    /**
     * Receives the text of a scanned code and its format name.
     */
    public interface ScannerCallback {
        void onScannerResult(String result, String format);
    }

    /**
     * Holds the last toast so that the next call cancels it; quick successive messages replace
     * each other instead of queueing.
     */
    private Toast toast;

    public void toast(String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void showDialog(String title, CharSequence text, String label1, View.OnClickListener l1) {
        // The shorter overloads all end in the nine-argument form, passing null for every button
        // and dismiss listener they lack.
        showDialog(title, text, label1, l1, null, null, null, null, null);
    }

    public void showDialog(String title, CharSequence text, String label1, View.OnClickListener l1, View.OnClickListener dismiss) {
        showDialog(title, text, label1, l1, null, null, null, null, dismiss);
    }

    public void showDialog(String title, CharSequence text, String label1, View.OnClickListener l1, String label2, View.OnClickListener l2) {
        showDialog(title, text, label1, l1, label2, l2, null, null, null);
    }

    public void showDialog(String title, CharSequence text, String label1, View.OnClickListener l1, String label2, View.OnClickListener l2, View.OnClickListener dismiss) {
        showDialog(title, text, label1, l1, label2, l2, null, null, dismiss);
    }

    public void showDialog(String title, CharSequence text, String label1, View.OnClickListener l1, String label2, View.OnClickListener l2, String label3, View.OnClickListener l3) {
        showDialog(title, text, label1, l1, label2, l2, label3, l3, null);
    }

    /**
     * Shows a dialog with a button per non-null label, left to right. A button closes the dialog,
     * then runs its listener; dismiss runs when the dialog is cancelled.
     */
    public void showDialog(String title, CharSequence text, String label1, final View.OnClickListener l1, String label2, final View.OnClickListener l2, String label3, final View.OnClickListener l3, final View.OnClickListener dismiss) {
        // A finishing activity gets no dialog at all, and no listener of this call will ever run.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(text);
        if (label1 != null) {
            // label1 becomes the negative button, label2 the positive and label3 the neutral one;
            // the platform's dialog style decides where each appears.
            builder.setNegativeButton(label1, clickOf(l1));
        }
        if (label2 != null) {
            builder.setPositiveButton(label2, clickOf(l2));
        }
        if (label3 != null) {
            builder.setNeutralButton(label3, clickOf(l3));
        }
        if (dismiss != null) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The cancel listener and all button listeners receive null as their View, so
                    // they must not use that argument.
                    dismiss.onClick(null);
                }
            });
        }
        builder.show();
    }

    private static DialogInterface.OnClickListener clickOf(final View.OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closes the dialog before the listener runs; a null listener leaves a button that
                // only closes.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(null);
                }
            }
        };
    }

    /**
     * Dark status bar icons for light backgrounds (API 23 and later).
     */
    public void setDarkStatusIcon(boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            // Sets or clears only the light-status-bar bit and keeps the other system UI flags;
            // below API 23 the call changes nothing.
            flags = dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }

    public void setOrientation(boolean portrait) {
        setOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    protected void setOrientation(int requestedOrientation) {
        setRequestedOrientation(requestedOrientation);
    }

    public boolean isPortrait() {
        // Every configuration that is not landscape, including an undefined one, counts as
        // portrait.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Opens the QR scanner; the decoded text reaches callback.
     */
    public void onStartScanner(ScannerCallback callback) {
        QrScanner.scan(this, callback);
    }

    /**
     * The orientation the screen shows now, as an ActivityInfo.SCREEN_ORIENTATION_* value
     * (PORTRAIT, LANDSCAPE, REVERSE_PORTRAIT or REVERSE_LANDSCAPE), from the display rotation
     * and the device's natural orientation.
     */
    public int getScreenOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // A phone reporting 1080x1920 at ROTATION_0, or 1920x1080 at ROTATION_90, is naturally
        // portrait; a tablet reporting 1920x1200 at ROTATION_0 is not.
        boolean naturalPortrait = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && dm.heightPixels >= dm.widthPixels)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && dm.widthPixels > dm.heightPixels);
        // The rotation is relative to the natural orientation: a naturally portrait device at
        // ROTATION_270 shows reverse landscape, a naturally landscape one at ROTATION_90 shows
        // reverse portrait.
        switch (rotation) {
            case Surface.ROTATION_90:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_180:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case Surface.ROTATION_270:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            default:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    /** Turns the screen to landscape, the other way round (reverse landscape) when reverse. */
    public void setLandScrape(boolean reverse) {
        setOrientation(reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void setPortrait() {
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // ---- progress dialog ----

    private AlertDialog loadingDialog;
    private TextView loadingText;

    /** The progress dialog while it shows, else null. */
    public Dialog getLoadingDialog() {
        // Also null once the back key has closed the dialog, even though the field still holds it.
        return loadingDialog != null && loadingDialog.isShowing() ? loadingDialog : null;
    }

    /** Sets the text of the progress dialog; shows one (cancelable, no listener) when none shows. */
    public void updateProgress(String msg) {
        // A dialog closed by the back key no longer counts as showing, so the next update opens a
        // fresh one without a cancel listener.
        if (getLoadingDialog() != null) {
            loadingText.setText(msg);
            loadingText.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        } else {
            showCancelableProgress(msg, null);
        }
    }

    /**
     * Shows a progress dialog (a spinner and msg) that the back key closes, which then runs
     * cancelListener (when not null). It replaces a progress dialog already showing.
     */
    public void showCancelableProgress(String msg, DialogInterface.OnCancelListener cancelListener) {
        if (isFinishing()) {
            return;
        }
        // Closing the old dialog first keeps a single progress dialog and makes loadingText point
        // at the new one's text.
        dismissLoadingDialog();
        int pad = Utils.dp2px(this, 20);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        content.addView(new ProgressBar(this));
        loadingText = new TextView(this);
        loadingText.setPadding(pad, 0, 0, 0);
        loadingText.setText(msg);
        // An empty or null message hides the text view, leaving only the spinner.
        loadingText.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        content.addView(loadingText);
        loadingDialog = new AlertDialog.Builder(this).setView(content).setCancelable(true).create();
        // The back key cancels the dialog and so runs cancelListener; a touch outside it does
        // nothing.
        loadingDialog.setCanceledOnTouchOutside(false);
        if (cancelListener != null) {
            loadingDialog.setOnCancelListener(cancelListener);
        }
        loadingDialog.show();
    }

    /** Closes the progress dialog, if one shows. */
    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Clearing both references makes getLoadingDialog return null and updateProgress build
            // a new dialog next time.
            loadingDialog = null;
            loadingText = null;
        }
    }

    // ---- sound playback ----

    private ExoUtil exoUtil;

    /** The activity's sound player; its state comes back through playStateChange/playError/playUpdate. */
    public ExoUtil getExoUtil() {
        // Built on first use and never on a destroyed activity; after onDestroy has released it
        // this returns null, so callers must check.
        if (exoUtil == null && !isDestroyedCompat()) {
            exoUtil = new ExoUtil(this, this);
        }
        return exoUtil;
    }

    private boolean isDestroyedCompat() {
        // isDestroyed exists from API 17; on older systems the activity is always treated as alive
        // here.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed();
    }

    /** playbackState is one of ExoPlayer's Player.STATE_* values. */
    @Override
    public void playStateChange(boolean playWhenReady, int playbackState) {
        // These three callbacks only log; subclasses override them to react to the player.
        Logger.d(TAG, "play state " + playbackState + ", playWhenReady " + playWhenReady);
    }

    @Override
    public void playError(ExoPlaybackException error) {
        Logger.e(TAG, error, "play error");
    }

    @Override
    public void playUpdate(long current, long total, long buffered) {
        Logger.v(TAG, "play " + current + "/" + total + " (buffered " + buffered + ")");
    }

    // ---- microphone ----

    private AudioRecordUtil audioUtil;
    private AudioRecordUtil.Callback audioCallback;

    /** Prepares the microphone; callback (may be null) gets the volume while recording. */
    public void initAudioUtil(AudioRecordUtil.Callback callback) {
        // Each call replaces the earlier volume listener; all callers share the single recorder.
        audioCallback = callback;
        audioUtil();
    }

    private AudioRecordUtil audioUtil() {
        if (audioUtil == null) {
            // The single recorder passes each volume reading to both the initAudioUtil listener
            // and the running evaluation's callback.
            audioUtil = new AudioRecordUtil(new AudioRecordUtil.Callback() {
                @Override
                public void onVolume(int volume) {
                    if (audioCallback != null) {
                        audioCallback.onVolume(volume);
                    }
                    // Reads the session at the moment of each reading, so once stopSingEngine or
                    // releaseRecorder clears it, volumes reach only audioCallback.
                    if (singSession != null && singSession.callback != null) {
                        singSession.callback.onVolume(volume);
                    }
                }
            });
        }
        return audioUtil;
    }

    /**
     * Listens to the microphone for a moment (blocks about 0.3 s) and returns the bytes of sound
     * received; 0 when the microphone gives nothing, as when the permission is refused.
     */
    public int testAudio() {
        // Creates the recorder first when none exists yet, so this works without initAudioUtil.
        return audioUtil().testAudio();
    }

    /** Ends a running recording. */
    public void stopAudioRecord() {
        // stopRecord hands back the recorded File; a non-null one is only logged here and
        // otherwise discarded.
        if (audioUtil != null && audioUtil.stopRecord() != null) {
            Logger.d(TAG, "recording stopped");
        }
    }

    /** Frees the microphone. */
    public void releaseRecorder() {
        if (audioUtil != null) {
            audioUtil.release();
            audioUtil = null;
        }
        // Dropping the session as well means a running evaluation's callback gets no further
        // volumes, and stopSingEngine then does nothing.
        singSession = null;
    }

    // ---- speech evaluation ----

    private final Handler engineHandler = new Handler(Looper.getMainLooper());
    private SingSession singSession;

    /**
     * One evaluation's inputs, kept from startSingEngine until stopSingEngine takes them.
     */
    private static class SingSession {
        final String text;
        final String coreType;
        final String wavPath;
        final AIEngineCallback callback;

        SingSession(String text, String coreType, String wavPath, AIEngineCallback callback) {
            this.text = text;
            this.coreType = coreType;
            this.wavPath = wavPath;
            this.callback = callback;
        }
    }

    /**
     * Starts the evaluation engine (standin.speech.SpeechEngine) without any screen of its own;
     * the outcome goes to callback.initResult.
     */
    public void initEngineNoUI(final AIEngineCallback callback) {
        if (callback != null) {
            // Always reports success, code 0 and an empty message; a null callback gets nothing.
            engineHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.initResult(true, 0, "");
                }
            });
        }
    }

    /**
     * Starts the evaluation engine of the given type (e.g. "offline_xs"); success is reported by
     * onSingEngineInitSuccess().
     */
    public void initSingEngine(String engineType) {
        Logger.d(TAG, "evaluation engine " + engineType);
        // The engine type is only logged; onSingEngineInitSuccess always follows on the main
        // thread.
        engineHandler.post(new Runnable() {
            @Override
            public void run() {
                onSingEngineInitSuccess();
            }
        });
    }

    /**
     * Starts evaluating text read aloud (coreType e.g. "word", "sent", "phrases"; rank the score
     * scale, 0 for the default): the voice is recorded into wavPath (a WAV file) when given, and
     * callback (may be null) gets the volume. stopSingEngine() ends it and has the recording
     * scored against text: the engine's reply goes to handleEngineStop, the score to
     * callback.onResult.
     */
    public void startSingEngine(String text, int rank, String coreType, String wavPath, AIEngineCallback callback) {
        // Stops any earlier recording and replaces the earlier session, whose callback then never
        // receives onResult.
        stopAudioRecord();
        singSession = new SingSession(text, coreType, wavPath, callback);
        Logger.d(TAG, "evaluate " + coreType + " (rank " + rank + "): " + text);
        // With an empty wavPath nothing is recorded but the session remains, so stopSingEngine
        // scores with no recording unless one is still running.
        if (!TextUtils.isEmpty(wavPath) && !audioUtil().startRecord(new File(wavPath))) {
            // On a failed start the session is cleared, so stopSingEngine returns at once; the
            // caller's callback hears of it before handleEngineError.
            singSession = null;
            String msg = "microphone not available";
            if (callback != null) {
                callback.onEvalErr(ENGINE_ERROR_RECORD, msg);
            }
            handleEngineError(ENGINE_ERROR_RECORD, msg);
        }
    }

    /** Ends the evaluation started by startSingEngine and scores it; see there for what is reported. */
    public void stopSingEngine() {
        SingSession session = singSession;
        // Taking and clearing the session first makes a repeated call return at once and stops
        // volumes reaching its callback.
        singSession = null;
        if (session == null) {
            return;
        }
        File recorded = audioUtil != null ? audioUtil.stopRecord() : null;
        Logger.d(TAG, "evaluation of \"" + session.text + "\" ended, recording " + recorded);
        // Expects the reply to hold a "result" object with numeric overall, pronunciation, fluency
        // and integrity fields; if one is missing a NullPointerException is thrown before
        // handleEngineStop or onResult run.
        JsonObject reply = SpeechEngine.evaluate(recorded, session.text);
        JsonObject scores = reply.getAsJsonObject("result");
        EvalResult result = new EvalResult();
        result.score = scores.get("overall").getAsFloat();
        result.pron = scores.get("pronunciation").getAsFloat();
        result.fluency = scores.get("fluency").getAsFloat();
        result.integrity = scores.get("integrity").getAsFloat();
        result.content = session.text;
        // The path of the file that came back from the recorder, or the requested wavPath when
        // none did.
        result.localpath = recorded == null ? session.wavPath : recorded.getAbsolutePath();
        // The whole reply goes to handleEngineStop as a JSON string before the callback gets the
        // parsed scores.
        handleEngineStop(reply.toString());
        if (session.callback != null) {
            session.callback.onResult(result);
        }
    }

    /** The engine failed (errCode, errStr): to be shown by subclasses. */
    protected void handleEngineError(int errCode, String errStr) {
        Logger.e(TAG, "engine error " + errCode + ": " + errStr);
    }

    /** The engine's result (its JSON reply) of a finished evaluation. */
    protected void handleEngineStop(Object result) {
        Logger.d(TAG, "engine result: " + result);
    }

    /** The engine of initSingEngine is ready. */
    protected void onSingEngineInitSuccess() {
        Logger.d(TAG, "engine ready");
    }

    // ---- network, sharing, pages ----

    private static volatile OkHttpClient okHttpClient;

    /** A shared OkHttpClient for downloads (30 s connect/read timeouts). */
    public OkHttpClient getOkHttpClient() {
        // Double-checked locking on the volatile field builds one client for the whole process,
        // shared by every activity.
        if (okHttpClient == null) {
            synchronized (AbsFunctionActivity.class) {
                if (okHttpClient == null) {
                    okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return okHttpClient;
    }

    /**
     * Offers the image file to other apps (share sheet). The file goes as a content URI of the
     * FileProvider "<package>.fileprovider" when the app declares one, else as a file URI (which
     * Android 7 and later refuse; the user is then told).
     */
    public void showShareImage(File file) {
        // A null or missing file only shows a toast; nothing is shared.
        if (file == null || !file.exists()) {
            toast("图片不存在");
            return;
        }
        Uri uri;
        try {
            // getUriForFile throws when no provider has this authority or the file lies outside
            // its configured paths; the file URI is then used instead.
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        } catch (RuntimeException e) {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startShare(intent);
    }

    /** Offers getShareText() to other apps (share sheet). */
    protected void showShareActivity() {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, String.valueOf(getTitle()))
                .putExtra(Intent.EXTRA_TEXT, getShareText());
        startShare(intent);
    }

    /** The text showShareActivity() shares: the app's name and the screen's title. */
    protected String getShareText() {
        CharSequence app = getApplicationInfo().loadLabel(getPackageManager());
        CharSequence title = getTitle();
        // App "Reader" with title "Lesson 3" gives "Reader - Lesson 3"; an empty title, or one
        // equal to the app name, gives just "Reader".
        return TextUtils.isEmpty(title) || TextUtils.equals(app, title) ? String.valueOf(app) : app + " - " + title;
    }

    private void startShare(Intent intent) {
        try {
            // A chooser is shown every time, so no default app is remembered.
            startActivity(Intent.createChooser(intent, "分享到"));
        } catch (ActivityNotFoundException e) {
            toast("没有可以分享的应用");
        } catch (RuntimeException e) {
            // E.g. a file URI on Android 7 and later.
            Logger.e(TAG, e, "share");
            toast("分享失败");
        }
    }

    /**
     * Opens the customer-service page ({@link #KEFU_PATH} under the base URL) for a question
     * from source (e.g. "product") with the given title. With showOrder, the fields of order go
     * along (order_type, order_title, order_desc, order_note, order_product, order_picture,
     * order_url); with sendMessage, message goes along (message) as the first message, e.g.
     * diagnostic details.
     */
    public void connectKefu(String source, OrderMessageEntity order, String title, String message,
                            boolean showOrder, boolean sendMessage) {
        // KEFU_PATH is appended directly to the base URL, and the parameters are added as an
        // encoded query string.
        Uri.Builder builder = Uri.parse(Utils.getBaseUrl(this) + KEFU_PATH).buildUpon();
        appendParam(builder, "source", source);
        appendParam(builder, "title", title);
        // Order fields go only with showOrder and a non-null order; order_type, built with
        // String.valueOf, is never empty and so always goes along.
        if (showOrder && order != null) {
            appendParam(builder, "order_type", String.valueOf(order.type));
            appendParam(builder, "order_title", order.title);
            appendParam(builder, "order_desc", order.desc);
            appendParam(builder, "order_note", order.note);
            appendParam(builder, "order_product", order.product);
            appendParam(builder, "order_picture", order.picture);
            appendParam(builder, "order_url", order.url);
        }
        if (sendMessage) {
            appendParam(builder, "message", message);
        }
        String url = builder.build().toString();
        Logger.i(TAG, "customer service: " + url);
        openView(url);
    }

    private static void appendParam(Uri.Builder builder, String key, String value) {
        // Null or empty values are left out, so the page sees such a parameter as absent rather
        // than blank.
        if (!TextUtils.isEmpty(value)) {
            builder.appendQueryParameter(key, value);
        }
    }

    /** Opens url in the app's web page; an empty url is ignored. */
    public void openView(String url) {
        // A null or empty url does nothing; any other string is passed to WebViewUtil as it is.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        WebViewUtil.openView(url);
    }

    @Override
    protected void onDestroy() {
        // Pending engine posts are removed first so none reaches a destroyed screen; dialog,
        // player and recorder follow, then super unregisters from EventBus.
        engineHandler.removeCallbacksAndMessages(null);
        dismissLoadingDialog();
        if (exoUtil != null) {
            exoUtil.release();
            exoUtil = null;
        }
        releaseRecorder();
        super.onDestroy();
    }
}
