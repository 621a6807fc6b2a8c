/*
 * Shows a scan confirmation built from three stacked views: the normal view, a success view and an
 * out-of-date view. The confirm button, when expired is false, and the confirm choice of the
 * logout dialog both hide the normal view and show the success view; nothing here shows the
 * out-of-date view.
 */
package com.valletix.appteacher.activity;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.base.BaseViewActivity;
import com.jalrorix.commonlib.dialog.DialogUtil;

public class ScanConfirmationActivity extends BaseViewActivity implements View.OnClickListener {

    private Button sureBtn, logoutBtn;
    private TextView lessonNameData, userIdData, accountData;

    /**
     * 是否为无法加入页面
     */
    private boolean expired;

    private ConstraintLayout succView, outOfDateView, normalView;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_scan_confirmation;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initViews() {
        layoutUnderStatusBar();

        succView = findViewById(R.id.succ_view);
        outOfDateView = findViewById(R.id.outOfDate_view);
        normalView = findViewById(R.id.normal_view);

        lessonNameData = findViewById(R.id.lesson_name_data);
        userIdData = findViewById(R.id.user_id_data);
        accountData = findViewById(R.id.account_data);
        sureBtn = findViewById(R.id.sure_btn);
        logoutBtn = findViewById(R.id.logout_btn);
        sureBtn.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sure_btn:
                // Only the normal and success views change; outOfDateView keeps the visibility the
                // layout gives it.
                if (!expired) {
                    normalView.setVisibility(View.GONE);
                    succView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.logout_btn:   //退出账号
                // Cancel has an empty listener, so it does nothing beyond whatever DialogUtil does
                // on any button; confirm swaps to the success view like the confirm button does,
                // without checking expired.
                DialogUtil.showButtonDialog(this, "退出帐号确认", "您确认退出当前帐号吗？退出后无法收到课程消息提醒，再次登录该账号仍可保留历史信息",
                        "取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }, "确认", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                normalView.setVisibility(View.GONE);
                                succView.setVisibility(View.VISIBLE);
                            }
                        }, null);
                break;
        }
    }
}
