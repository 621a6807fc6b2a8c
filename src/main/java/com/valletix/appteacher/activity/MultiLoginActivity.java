/*
 * Logs a teacher in by phone number with either a password or an SMS code, switching between the
 * two forms in place. Password login goes through LoginResult2.request and returns in
 * onDataLoaded, which stores the session and opens MainActivity. Requesting an SMS code runs an
 * RxJava chain in sendCaptcha: it reuses or fetches a user key, posts the send request on the io
 * scheduler and hands the reply to handleLoginResult on the main thread. That reply may open an
 * image captcha dialog, whose answer re-enters sendCaptcha, and it drives the countdown on the
 * send button.
 */
package com.valletix.appteacher.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.base.BaseViewActivity;
import com.valletix.appteacher.model.LoginResult2;
import com.valletix.appteacher.model.ResponseWrapper;
import com.valletix.appteacher.router.ClickThrottle;
import com.valletix.appteacher.widgets.TimingButton;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.JalrorixNiceDialog;
import com.jalrorix.commonlib.model.BaseNetResult;
import com.jalrorix.commonlib.model.LoginResult;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.util.DeviceUuidFactory;
import com.jalrorix.util.Logger;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewConvertListener;
import com.othershe.nicedialog.ViewHolder;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class MultiLoginActivity extends BaseViewActivity implements View.OnClickListener {

    private RelativeLayout contentLayout;

    private RelativeLayout pwdLoginLayout;
    private RelativeLayout msgLoginLayout;


    private EditText userEdit;
    private ImageView pwdIcon;
    private EditText pwdEdit;


    private EditText msgCodeEdit;
    private TimingButton getMsgButton;
    private TextView loginButton;

    /**
     * 0 means password login and 1 means SMS code login; setLoginMode writes it and
     * onLogin reads it.
     */
    private int loginMode = 0;
    /**
     * Key from get_cap_uk, cached across sendCaptcha calls so only the first request fetches one;
     * handleLoginResult clears it on a BREAK reply to force a new fetch.
     */
    private String userKey;
    /**
     * Subscription of the newest sendCaptcha chain; disposed before a new chain starts and in
     * onDestroy.
     */
    private Disposable disposable;
    /**
     * The image captcha dialog now on screen, or null once dismissImageCaptchaDialog has run.
     */
    private BaseNiceDialog imageCaptchaDialog;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_multi_login;
    }

    @Override
    protected void initViews() {
        layoutUnderStatusBar();
        //更新状态栏字体颜色
        setDarkStatusIcon(false);
        getTitleView().setVisibility(View.GONE);

        contentLayout = findViewById(R.id.content_layout);
        pwdLoginLayout = findViewById(R.id.login_pwd_rl);
        msgLoginLayout = findViewById(R.id.login_msg_rl);
        userEdit = findViewById(R.id.et_user);
        pwdIcon = findViewById(R.id.iv_pwd);
        pwdEdit = findViewById(R.id.et_pwd);
        msgCodeEdit = findViewById(R.id.et_msg);
        getMsgButton = findViewById(R.id.get_msg);
        loginButton = findViewById(R.id.login);

        //初始化
        pwdLoginLayout.setOnClickListener(this);
        msgLoginLayout.setOnClickListener(this);
        getMsgButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        // Marks the password tab and icon to match the initial loginMode of 0, without calling
        // setLoginMode.
        pwdLoginLayout.setSelected(true);
        pwdIcon.setBackgroundResource(R.mipmap.ic_pwd);
    }

    @Override
    protected void initData() {
        // Prefills the phone saved by the last successful login in onDataLoaded; an empty value
        // leaves the field untouched.
        String phone = PreferenceUtil.getPhone(this);
        if (!TextUtils.isEmpty(phone)) {
            userEdit.setText(phone);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login:    //登录
                onLogin();
                break;
            case R.id.get_msg:  //获取验证码
                onGetMsgClick();
                break;
            case R.id.login_pwd_rl: //登录方式--》密码登录
                setLoginMode(0);
                break;
            case R.id.login_msg_rl:     //登录方式--》短信登录
                setLoginMode(1);
                break;
        }
    }

    /**
     * 登录
     */
    private void onLogin() {
        String phone = userEdit.getText().toString().trim();
        // Only the trimmed length is checked, not the digits: " 1380000000 " trims to 10
        // characters and is rejected, while any 11 characters pass.
        if (phone.length() != 11) {
            Utils.toast(this, "请输入正确的手机号码");
            return;
        }
        if (loginMode == 0) {   //密码登录
            if (!validateInput()) {
                return;
            }
            // When ClickThrottle.isFastClick reports true, the tap is dropped before the wait
            // dialog or request; validation runs first, so rejected input still shows its toast.
            if (ClickThrottle.isFastClick()) {
                return;
            }
            showDefaultWaitDialog();
            // The reply arrives in onDataLoaded, which dismisses this wait dialog.
            LoginResult2.request(this, userEdit.getText().toString(), pwdEdit.getText().toString(), "", "normal_login");
        } else {
            // The SMS branch sends the code as typed, with no validateInput call, throttle or wait
            // dialog, and passes an empty password.
            LoginResult2.request(this, userEdit.getText().toString(), "", msgCodeEdit.getText().toString(), "captcha_login");
        }
    }

    /**
     * 获取短信验证码
     */
    private void onGetMsgClick() {
        String phone = userEdit.getText().toString().trim();
        if (phone.length() != 11) {
            Utils.toast(this, "请输入正确的手机号码");
            return;
        }
        // Phone and network are checked locally first, so no key fetch starts without them.
        if (!NetworkUtil.isNetworkConnected(this)) {
            Utils.toast(this, "网络异常，请检查网络后重试");
            return;
        }
        // The first attempt sends no image captcha and asks for a text, not voice, code.
        sendCaptcha("captcha_login", phone, null, false);
    }

    protected void sendCaptcha(final String captchaType, final String phone,
                               final String imgCaptcha, final boolean voiceCaptcha) {
        // Cancels any request still in flight, so a reply from an older attempt cannot reach
        // handleLoginResult after a newer one starts.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // 已有 user_key 时直接使用，否则先向服务器获取
        Observable<String> getKeyApi;
        if (!TextUtils.isEmpty(userKey)) {
            getKeyApi = Observable.just(userKey);
        } else {
            // With no cached key, a key is fetched first; a non-SUCC retcode throws inside map,
            // which ends the chain in onError instead of sending the code.
            getKeyApi = ApiHandler.getBaseApi().get_cap_uk().map(new Function<BaseNetResult, String>() {
                @Override
                public String apply(BaseNetResult result) throws Exception {
                    if (!"SUCC".equals(result.retcode)) {
                        throw new IllegalStateException("get_cap_uk fail: " + result.description);
                    }
                    // The key rides in description and is cached here on the io thread, so a later
                    // attempt in this activity skips the fetch.
                    userKey = result.description;
                    Logger.e("dev user_key : " + userKey);
                    return result.description;
                }
            });
        }
        // Both network calls run on the io scheduler, and every Observer callback runs on the main
        // thread so it may touch views and show toasts.
        getKeyApi.flatMap(new Function<String, ObservableSource<LoginResult>>() {
            @Override
            public ObservableSource<LoginResult> apply(String key) throws Exception {
                // Params are built per request from the key the previous step produced, cached or
                // fresh; imgcaptcha is null on the first attempt and holds the typed answer after
                // the image dialog.
                String deviceId = getDeviceUuid();
                HashMap<String, String> params = new HashMap<>();
                params.put("username", phone);
                params.put("user_key", key);
                params.put("dev_id", deviceId);
                params.put("imgcaptcha", imgCaptcha);
                Logger.e(" dev username=" + phone + ", imgcaptcha=" + imgCaptcha);
                // Voice codes add the bind_phone and "1" arguments; text codes pass null for both.
                if (voiceCaptcha) {
                    return ApiHandler.getBaseApi().sendcaptcha(captchaType, params, "bind_phone", "1");
                } else {
                    return ApiHandler.getBaseApi().sendcaptcha(captchaType, params, null, null);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LoginResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored here so the next sendCaptcha or onDestroy can cancel this chain.
                        disposable = d;
                    }

                    @Override
                    public void onNext(LoginResult result) {
                        handleLoginResult(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reached for a failed key fetch as well as for network or parse failures
                        // of either call; the countdown is not started.
                        Logger.e(e, "dev sendcaptcha onError");
                        Utils.toast(MultiLoginActivity.this, "请求失败请重试");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Switches the login mode; type 0 means password and any other value
     * means SMS.
     */
    private void setLoginMode(int type) {
        loginMode = type;
        if (type == 0) {
            pwdIcon.setBackgroundResource(R.mipmap.ic_pwd);
            pwdLoginLayout.setSelected(true);
            msgLoginLayout.setSelected(false);
            pwdEdit.setVisibility(View.VISIBLE);
            msgCodeEdit.setVisibility(View.GONE);
            getMsgButton.setVisibility(View.GONE);
        } else {
            // The shared icon beside the input switches to the message icon, so one row serves
            // both forms.
            pwdIcon.setBackgroundResource(R.mipmap.iv_msg);
            pwdLoginLayout.setSelected(false);
            msgLoginLayout.setSelected(true);
            pwdEdit.setVisibility(View.GONE);
            msgCodeEdit.setVisibility(View.VISIBLE);
            getMsgButton.setVisibility(View.VISIBLE);
        }
    }

    private boolean validateInput() {
        if (loginMode == 0) {   //如果是密码登录
            if (TextUtils.isEmpty(pwdEdit.getText().toString().trim())) {
                Utils.toast(this, "请输入您的密码");
                return false;
            }
            // Length is counted after trimming, so 6 to 20 characters inclusive pass: "12345" (5)
            // fails, "123456" (6) passes, and 21 characters fail.
            int pwdLen = pwdEdit.getText().toString().trim().length();
            if (pwdLen < 6 || pwdLen > 20) {
                Utils.toast(this, "密码长度应不少于6位或不超过20位");
                return false;
            }
        } else {
            if (TextUtils.isEmpty(getMsgButton.getText().toString().trim())) {
                Utils.toast(this, "请输入验证码");
                return false;
            }
            int smsCodeLen = getMsgButton.getText().toString().trim().length();
            if (smsCodeLen != 6) {
                Utils.toast(this, "请输入正确的6位验证码");
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDataLoaded(String operationType, ResponseWrapper responseWrapper, String mode) {
        // Dismissed before the retcode check, so the wait dialog from onLogin closes on every
        // reply, success or not.
        dismissWaitDialog();
        if (TextUtils.equals("SUCC", responseWrapper.retcode)) {
            LoginResult2 loginResult = (LoginResult2) responseWrapper.data;
            // The phone saved here is what initData prefills on the next launch.
            PreferenceUtil.setPhone(this, loginResult.phonenum);
            PreferenceUtil.setSessionId(this, loginResult.session_id);
            LoggerUtil.e("dev data.session_id saved");
            // Long.valueOf throws NumberFormatException if userid is not a decimal number, which
            // happens before the menu is stored or MainActivity opens.
            PreferenceUtil.setLongLoginUserId(this, Long.valueOf(loginResult.userid));
            if (loginResult.menu != null) {
                // Menu entries are stored as one comma-separated string, e.g. ["a", "b"] becomes
                // "a,b"; a null menu leaves any earlier stored value unchanged.
                String tabMenuStr = TextUtils.join(",", loginResult.menu);
                LoggerUtil.e("dev menuStr = " + tabMenuStr);
                PreferenceUtil.setTeacherTabMenu(this, tabMenuStr);
            }
            Utils.toast(this, "登录成功");
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("url", loginResult.index_url);
            startActivity(intent);
            // Finishing removes the login screen, so Back from MainActivity does not return to it.
            finish();
        } else {
            Utils.toast(this, responseWrapper.description);
        }
    }

    protected String getDeviceUuid() {
        return new DeviceUuidFactory(getApplicationContext()).getDeviceUuid().toString();
    }

    private void handleLoginResult(LoginResult result) {
        Logger.e("dev handleResult: " + result);
        // Only a SUCC retcode is examined further; msg then selects the outcome.
        if (!"SUCC".equals(result.retcode)) {
            Utils.toast(this, result.message);
        } else {
            // BREAK drops the cached key so the next sendCaptcha fetches a new one, and restarts
            // the button's countdown with a total of 0.
            if ("BREAK".equals(result.msg)) {
                userKey = null;
                Utils.toast(this, "验证码错误或已过期，请重试");
                startCountdown(0);
            } else if ("IMGCAPTCHA_ERROR".equals(result.msg)) {
                // NEED opens the dialog without an error toast; any other img_code is treated as a
                // wrong answer, toasted before the dialog reopens.
                if ("NEED".equals(result.img_code)) {
                    showImageCaptchaDialog();
                } else {
                    toast("图片验证码输入错误");
                    showImageCaptchaDialog();
                }
            } else if (!"HAS_SEND".equals(result.msg)) {
                if ("SMS_IP_MAXTIMES".equals(result.msg)) {
                    Utils.toast(this, "操作已达上限，请联系客服");
                } else {
                    startCountdown(60 * 1000);
                }
            }
        }
    }

    private void startCountdown(int mills) {
        // The total is set before the countdown starts, in the milliseconds the callers pass.
        getMsgButton.setTotalTime(mills);
        getMsgButton.startCountDown();
    }

    private void showImageCaptchaDialog() {
        // Dismissing first keeps at most one captcha dialog; the reference stored below is what
        // dismissImageCaptchaDialog later closes.
        dismissImageCaptchaDialog();
        // setOutCancel(false) means a tap outside the dialog does not close it.
        imageCaptchaDialog = JalrorixNiceDialog.init()
                .setLayoutId(R.layout.layout_login_image_dialog)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(ViewHolder holder, BaseNiceDialog dialog) {
                        final EditText text = holder.getView(R.id.edit);
                        final View confirmButton = holder.getView(R.id.btn1);
                        text.requestFocus();
                        // The soft keyboard is forced visible for the dialog window, so the
                        // focused field can be typed into at once.
                        Window dialogWindow = imageCaptchaDialog.getDialog().getWindow();
                        if (dialogWindow != null) {
                            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                        text.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Confirm stays enabled only while at least 4 characters are
                                // entered, e.g. 3 disables it and 4 enables it.
                                confirmButton.setEnabled(s != null && s.length() >= 4);
                            }
                        });
                        ImageView imageCode = holder.getView(R.id.image_code);
                        // The captcha image comes from the base URL plus /auth/check_codeimage/
                        // and is loaded through GlideUtil into the dialog's image view.
                        String imageurl = Utils.getBaseUrl(MultiLoginActivity.this) + "/auth/check_codeimage/";
                        GlideUtil.loadImage(MultiLoginActivity.this, imageurl, 0, 0, true, GlideUtil.MODE_FIT_CENTER, imageCode);
                        confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The answer is read before dismissing, then sent with a new
                                // sendCaptcha; the 60000 ms countdown starts here, before the
                                // reply arrives.
                                String code = text.getText().toString();
                                dismissImageCaptchaDialog();
                                requestCaptchaLogin(code);
                                startCountdown(60 * 1000);
                            }
                        });
                        holder.getView(R.id.btn2).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissImageCaptchaDialog();
                                onImageCaptchaCancel();
                            }
                        });
                    }
                })
                //设置dialog外是否能够取消
                .setOutCancel(false)
                .setWidth(312)
                .setAnimStyle(R.style.DialogEnterExitAnimation)
                .show(getSupportFragmentManager());
    }

    private void requestCaptchaLogin(String imgCaptcha) {
        // Reads the phone again at confirm time, so an edit made while the dialog was open is the
        // number used.
        String phone = userEdit.getText().toString().trim();
        sendCaptcha("captcha_login", phone, imgCaptcha, false);
    }

    private void dismissImageCaptchaDialog() {
        if (imageCaptchaDialog != null) {
            // Allowing state loss lets the dismissal go through even after the activity state is
            // saved; nulling the field makes repeat calls do nothing.
            imageCaptchaDialog.dismissAllowingStateLoss();
            imageCaptchaDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending sendCaptcha chain so its callbacks do not reach the views of a
        // destroyed activity.
        if (disposable != null) {
            disposable.dispose();
        }
    }

    private void onImageCaptchaCancel() {

    }

    @Override
    protected void loadData() {

    }
}
