/*
 * Confirms an enrollment from a scanned code: it loads the code's details from the URL passed in,
 * shows the lesson name and keeps the id that the later confirmation needs. Sending checks the
 * typed phone locally, asks the server whether it is registered, then sends a confirmation chosen
 * by the confirmStudent and isClassDetailIn extras. A confirmation reply with a user_url opens
 * that page through WebNavigator, and the activity finishes once the reply's operation type
 * matches.
 */
package com.valletix.appteacher.activity;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.base.BaseViewActivity;
import com.valletix.appteacher.model.PhoneCheck;
import com.valletix.appteacher.model.QrCodeInfo;
import com.valletix.appteacher.model.ResponseWrapper;
import com.valletix.appteacher.model.SendConfirmResult;
import com.valletix.appteacher.model.StudentConfirmResult;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;
import com.valletix.appteacher.router.WebNavigator;
import com.jalrorix.util.FormatVerify;
import com.jalrorix.util.Utils;

public class QRInfoActivity extends BaseViewActivity implements View.OnClickListener {

    private TextView lessonNameText;
    private EditText phoneEdit;
    private TextView sendConfirmButton;

    /**
     * Address passed by the caller, requested as-is in loadData.
     */
    private String requestUrl;
    /**
     * 判断是学生端还是教师端
     */
    private boolean confirmStudent;
    /**
     * 判断是从课表页还是详情页进入
     */
    private boolean isClassDetailIn;
    /**
     * Set by bindQrInfo from the loaded details and sent with either confirmation; it stays null
     * until that reply arrives.
     */
    private String targetId;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_qr_info;
    }

    @Override
    protected void initData() {
        // RESULT_OK is set before anything loads, so the caller receives it however this activity
        // closes, unless a later setResult changes it.
        setResult(RESULT_OK);
        getTitleView().setTitle("报名确认");
        getTitleView().setRightText("");
        requestUrl = getIntent().getStringExtra("requestUrl");
        // Both flags default to false when the extras are missing, which selects application_id as
        // the target and the assistant role string for sendConfirm.
        confirmStudent = getIntent().getBooleanExtra("confirmStudent", false);
        isClassDetailIn = getIntent().getBooleanExtra("isClassDetailIn", false);
    }

    @Override
    protected void loadData() {
        // The reply comes back through onDataLoaded under the QrInfo operation type.
        QrCodeInfo.request(this, requestUrl, "confirmation");

    }

    @Override
    protected void initViews() {
        lessonNameText = findViewById(R.id.lesson_name);
        phoneEdit = findViewById(R.id.et_user);
        sendConfirmButton = findViewById(R.id.send_comfirmation_msg);
        sendConfirmButton.setOnClickListener(this);
    }

    @Override
    public void onDataLoaded(String operationType, ResponseWrapper responseWrapper, String mode) {
        // Replies of any other operation type are ignored here.
        if (TextUtils.equals(RequestInfo.QrInfo.getOperationType(), operationType)) {
            bindQrInfo(responseWrapper);
        }
    }

    private void bindQrInfo(ResponseWrapper responseWrapper) {
        QrCodeInfo qrCodeInfo = (QrCodeInfo) responseWrapper.data;
        // Entering from class details targets the class id, otherwise the application id; e.g.
        // isClassDetailIn true takes vs_class_id.
        if (isClassDetailIn) {
            targetId = qrCodeInfo.vs_class_id;
        } else {
            targetId = qrCodeInfo.application_id;
        }
        lessonNameText.setText(qrCodeInfo.name);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_comfirmation_msg:        //发送报名成功链接
                String phoneString = phoneEdit.getText().toString().trim();
                // Three gates run in order: empty text, then FormatVerify.checkPhone, then the
                // server registration check.
                if (TextUtils.isEmpty(phoneString)) {
                    Utils.toast(this, "请输入手机号码");
                } else {
                    if (!FormatVerify.checkPhone(phoneString)) {
                        Utils.toast(this, "请输入正确手机号码");
                    } else {
                        checkPhone(phoneString);
                    }
                }
                break;
        }
    }

    /**
     * 检查该手机号是否已经注册
     */
    private void checkPhone(final String phoneString) {
        PhoneCheck.request(new ResponseDispatcher.ResponseCallback() {
            @Override
            public void onResponse(String operationType, Object data, int resultType, String tag) {
                // resultType 0 carries a ResponseWrapper and 2 a server data error; any other
                // value is ignored with no message.
                if (resultType == 0) {
                    ResponseWrapper responseWrapper = (ResponseWrapper) data;
                    if (TextUtils.equals(responseWrapper.retcode, "FAIL")) {
                        Utils.toast(QRInfoActivity.this, responseWrapper.description);
                    } else {
                        if (TextUtils.equals(RequestInfo.CheckPhone.getOperationType(), operationType)) {
                            PhoneCheck phoneCheck = (PhoneCheck) responseWrapper.data;
                            // An unregistered number only shows a toast; the confirmation below is
                            // still sent.
                            if (phoneCheck.registered != 1) {
                                Utils.toast(QRInfoActivity.this, "该号码尚未注册");
                            }
                            // Student from class details uses the student endpoint with no role;
                            // student from elsewhere and every non-student case use sendConfirm
                            // with their role string.
                            if (confirmStudent) {   //如果是学生端
                                //并且是课表详情页进入
                                if (isClassDetailIn) {
                                    sendStudentConfirm(phoneString);
                                } else {
                                    sendConfirm(phoneString, "学生");
                                }
                            } else {
                                sendConfirm(phoneString, "助教");
                            }
                        }
                    }
                } else if (resultType == 2) {
                    Utils.toast(QRInfoActivity.this, "服务器数据错误");
                }
            }

            @Override
            public Activity getCallbackActivity() {
                return QRInfoActivity.this;
            }
        }, phoneString, "checkPhone");
    }

    /**
     * 发送报名确认,成功后打开返回的用户页面
     */
    private void sendConfirm(final String phoneString, String roleString) {
        SendConfirmResult.request(new ResponseDispatcher.ResponseCallback() {
            @Override
            public void onResponse(String operationType, Object data, int resultType, String tag) {
                if (resultType == 0) {
                    ResponseWrapper responseWrapper = (ResponseWrapper) data;
                    // A FAIL retcode keeps the activity open so the user can retry.
                    if (TextUtils.equals(responseWrapper.retcode, "FAIL")) {
                        Utils.toast(QRInfoActivity.this, responseWrapper.description);
                    } else {
                        if (TextUtils.equals(RequestInfo.sendConfirm.getOperationType(), operationType)) {
                            SendConfirmResult sendConfirmResult = (SendConfirmResult) responseWrapper.data;
                            // A missing object or empty user_url falls back to showing the server
                            // description as a toast; either way the activity finishes after this
                            // reply.
                            if (sendConfirmResult.object == null || TextUtils.isEmpty(sendConfirmResult.object.user_url)) {
                                Utils.toast(QRInfoActivity.this, responseWrapper.description);
                            } else {
                                WebNavigator.openWebPage(QRInfoActivity.this, sendConfirmResult.object.user_url);
                            }
                            finish();
                        }
                    }
                } else if (resultType == 2) {
                    Utils.toast(QRInfoActivity.this, "服务器数据错误");
                }
            }

            @Override
            public Activity getCallbackActivity() {
                return QRInfoActivity.this;
            }
        }, phoneString, targetId, roleString, "sendConfirm");
    }

    /**
     * 如果是学生端且为详情页进入,直接调用学生端接口进行报名操作
     */
    private void sendStudentConfirm(final String phoneString) {
        // Mirrors sendConfirm against the student endpoint, which takes no role string; success
        // and failure are handled the same way.
        StudentConfirmResult.request(new ResponseDispatcher.ResponseCallback() {
            @Override
            public void onResponse(String operationType, Object data, int resultType, String tag) {
                if (resultType == 0) {
                    ResponseWrapper responseWrapper = (ResponseWrapper) data;
                    if (TextUtils.equals(responseWrapper.retcode, "FAIL")) {
                        Utils.toast(QRInfoActivity.this, responseWrapper.description);
                    } else {
                        if (TextUtils.equals(RequestInfo.sendStudentConfirm.getOperationType(), operationType)) {
                            StudentConfirmResult studentConfirmResult = (StudentConfirmResult) responseWrapper.data;
                            if (studentConfirmResult.object == null || TextUtils.isEmpty(studentConfirmResult.object.user_url)) {
                                Utils.toast(QRInfoActivity.this, responseWrapper.description);
                            } else {
                                WebNavigator.openWebPage(QRInfoActivity.this, studentConfirmResult.object.user_url);
                            }
                            finish();
                        }
                    }
                } else if (resultType == 2) {
                    Utils.toast(QRInfoActivity.this, "服务器数据错误");
                }
            }

            @Override
            public Activity getCallbackActivity() {
                return QRInfoActivity.this;
            }
        }, phoneString, targetId, "sendStudentConfirm");
    }
}
