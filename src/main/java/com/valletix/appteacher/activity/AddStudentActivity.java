/*
 * Shows the students signed up for one lesson, fetched from the requestUrl passed in the intent,
 * and lets the user cancel a student's sign-up or add new students. A cancel goes through a
 * confirm dialog and then removeStudent, whose success reloads the list. The add button opens
 * QRInfoActivity with request code 100, and a RESULT_OK from it also reloads. Every load clears
 * modified and a bound reply sets it again, so getStudentNum knows whether the adapter holds
 * server data. Leaving by the back key or the title bar's back returns that count as the
 * "studentNum" result and posts a ProfileInfo event.
 */
package com.valletix.appteacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.adapter.StudentAdapter2;
import com.valletix.appteacher.base.BaseViewActivity;
import com.valletix.appteacher.listener.OnItemLongClickListener;
import com.valletix.appteacher.model.RemoveTeacherResult;
import com.valletix.appteacher.model.ResponseWrapper;
import com.valletix.appteacher.model.TeacherStudentList;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;
import com.valletix.appteacher.session.ProfileInfo;
import com.valletix.appteacher.widgets.CTitleView;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AddStudentActivity extends BaseViewActivity implements View.OnClickListener {
    /**
     * Read from the intent; when true, both the add button and the adapter's cancel buttons start
     * hidden.
     */
    private boolean isNative;
    private RelativeLayout teacherInfo;
    private TextView lessonDate;
    private TextView classMates;
    private ImageView teacherAvatar;
    private TextView teacherName;
    private TextView teacherPhone;
    private TextView teacherStatus;
    private RatingBar teacherLevel;
    private RecyclerView studentList;
    private TextView addButton;
    private StudentAdapter2 adapter;
    /**
     * Address of the student list; every loadData fetches from it again.
     */
    private String requestUrl;
    private TeacherStudentList teacherData;
    private List<TeacherStudentList.TeacherStudent> students;
    /**
     * False from the start of each load until a ModifyTeacherStudent reply is bound; it decides
     * whether getStudentNum trusts the adapter's count.
     */
    private boolean modified;
    /**
     * Count passed in by the caller, returned unchanged if the screen closes before any list has
     * been bound.
     */
    private String studentNum;

    @Override
    protected void initData() {
        // The title stays blank until a reply supplies teacherData.title.
        getTitleView().setTitle("");

        isNative = getIntent().getBooleanExtra("isNative", false);
        requestUrl = getIntent().getStringExtra("requestUrl");
        studentNum = getIntent().getStringExtra("studentNum");

        // Starts empty and relies on initViews having run first, since studentList is assigned
        // there.
        students = new ArrayList<>();
        adapter = new StudentAdapter2(this, students);
        studentList.setAdapter(adapter);
        // The adapter reports a cancel tap through onItemLongClick; each item carries its own
        // cancel_apply_url, which becomes the address of the removal request.
        adapter.setOnCancelClickListener(new OnItemLongClickListener<TeacherStudentList.TeacherStudent>() {
            @Override
            public void onItemLongClick(TeacherStudentList.TeacherStudent data, int position) {
                confirmCancelApplication(data.user_name, data.cancel_apply_url);
            }
        });

        if (isNative) {
            addButton.setVisibility(View.GONE);
            adapter.setHideCancel(isNative);
        }
    }

    private void confirmCancelApplication(String name, final String url) {
        // Only the confirm button acts; the other button's listener does nothing.
        DialogUtil.showButtonDialog(this, "取消报名", "确认" + name + "同学需要消报名吗?", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        }, "确认", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeStudent(url);
            }
        }, null);
    }

    private void removeStudent(String url) {
        // The request goes to the item's own url with the tag "removerStudent", and a reply must
        // match RemoveTeacherStudent's operation type before the list is reloaded.
        RemoveTeacherResult.request(new ResponseDispatcher.ResponseCallback() {
            @Override
            public void onResponse(String operation, Object object, int code, String tag) {
                // code 0 means a response arrived; a "FAIL" retcode is still a failure, shown
                // through its description.
                if (code == 0) {
                    ResponseWrapper wrapper = (ResponseWrapper) object;
                    if (TextUtils.equals(wrapper.retcode, "FAIL")) {
                        Utils.toast(AddStudentActivity.this, wrapper.description);
                    } else {
                        if (TextUtils.equals(RequestInfo.RemoveTeacherStudent.getOperationType(), operation)) {
                            Utils.toast(AddStudentActivity.this, wrapper.description);
                            loadData();
                        }
                    }
                } else if (code == 2) {
                    // Code 2 gets a fixed message; any other non-zero code shows nothing.
                    Utils.toast(AddStudentActivity.this, "服务器数据错误");
                }
            }

            @Override
            public Activity getCallbackActivity() {
                return AddStudentActivity.this;
            }
        }, url, "removerStudent");
    }

    @Override
    protected void loadData() {
        // Cleared first so that, until the new reply is bound, getStudentNum falls back to the
        // count from the intent.
        modified = false;
        TeacherStudentList.request(AddStudentActivity.this, requestUrl, "modifyStudent");
    }

    @Override
    protected void initViews() {
        teacherInfo = findViewById(R.id.teacher_info);
        lessonDate = findViewById(R.id.lesson_date);
        classMates = findViewById(R.id.class_mates);
        teacherAvatar = findViewById(R.id.teacher_avator);
        teacherName = findViewById(R.id.teacher_name);
        teacherPhone = findViewById(R.id.teacher_phone);
        teacherStatus = findViewById(R.id.teacher_status);
        teacherLevel = findViewById(R.id.teacher_level);
        studentList = findViewById(R.id.student_list);
        addButton = findViewById(R.id.add);
        addButton.setOnClickListener(this);
        studentList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onDataLoaded(String operation, ResponseWrapper data, String mode) {
        // Only the student-list reply is bound; replies for other operations are ignored.
        if (TextUtils.equals(RequestInfo.ModifyTeacherStudent.getOperationType(), operation)) {
            modified = true;
            bindTeacherData(data);
        }

    }

    private void bindTeacherData(ResponseWrapper data) {
        // From here students points at the reply's list, not at the list the adapter was built
        // with.
        teacherData = (TeacherStudentList) data.data;
        students = teacherData.list;

        getTitleView().setTitle(teacherData.title);

        // For example, class_memo "A" and class_rate "B" give the header "A B".
        String header = teacherData.class_memo + " " + teacherData.class_rate;

        // With a null list the adapter keeps showing whatever it had before.
        if (students != null) {
            adapter.updateData(students, header, teacherData.total_count);
        }

        // After data arrives, the add button's visibility follows add_student_url alone, so it
        // hides when the server sends no address.
        if (TextUtils.isEmpty(teacherData.add_student_url)) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
        }

        // Installed on each bind, so the title bar's back returns the same result as the back key
        // only after a reply has been bound.
        getTitleView().setOnBackClickListener(new CTitleView.OnBackClickListener() {
            @Override
            public void onBackClick() {
                String num = getStudentNum();
                setResult(Activity.RESULT_OK, new Intent().putExtra("studentNum", num));
                finish();
            }
        });

    }

    @Override
    public void onClick(View v) {
        // teacherData is null before the first reply, so taps made then are ignored; the QR
        // screen's answer comes back in onActivityResult under code 100.
        if (v.getId() == R.id.add && teacherData != null) {
            startActivityForResult(new Intent(AddStudentActivity.this, QRInfoActivity.class)
                    .putExtra("requestUrl", teacherData.add_student_url).putExtra("confirmStudent", true), 100);
        }
    }

    /**
     * Called on both exit paths. Besides building the result, it posts a ProfileInfo event, which
     * ApplyListActivity's handleApplyListChange receives and answers by reloading.
     */
    private String getStudentNum() {
        int count = 0;
        if (adapter != null) {
            count = adapter.getStudentCount();
        }
        Logger.i("dev 目标学员：" + count);
        EventBus.getDefault().post(new ProfileInfo());

        // Report the adapter's count only once the list has been loaded, otherwise the value passed in
        if (modified) {
            // For example, an adapter count of 5 gives "5"; the count stays 0 when the adapter is
            // null.
            return count + "";
        } else {
            return studentNum;
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before finish so that the caller receives the count.
        String num = getStudentNum();
        setResult(Activity.RESULT_OK, new Intent().putExtra("studentNum", num));
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the QR screen started from onClick uses code 100.
        if (resultCode == RESULT_OK && requestCode == 100) {
            loadData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on later resumes; onCreate has already loaded, and a second first load could
        // answer after a reload and bring back a stale list.
        if (resumedOnce) {
            loadData();
        }
        resumedOnce = true;
    }

    /**
     * False until the first onResume finishes, which keeps that first resume from reloading.
     */
    private boolean resumedOnce;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_add_student;
    }
}
