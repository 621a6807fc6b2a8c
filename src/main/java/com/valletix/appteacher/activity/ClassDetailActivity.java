/*
 * Shows one class: its header fields, the first entry of the server's list as the teacher card,
 * and the remaining entries as student rows. loadData fetches classUrl on each resume and after
 * child screens return OK. bindClassInfo then fills the views and stores the URLs and ids that
 * onClick passes to QRInfoActivity for adding students and to ChangeTeacherActivity for changing
 * the assistant. Tapping a row opens its action URL in a web view, and deleting a row asks for
 * confirmation before calling that row's delete URL and reloading.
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
import com.valletix.appteacher.adapter.StudentAdapter3;
import com.valletix.appteacher.base.BaseViewActivity;
import com.valletix.appteacher.listener.OnItemClickListener;
import com.valletix.appteacher.listener.OnItemLongClickListener;
import com.valletix.appteacher.model.ClassStudents;
import com.valletix.appteacher.model.RemoveTeacherResult;
import com.valletix.appteacher.model.ResponseWrapper;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;
import com.valletix.appteacher.router.WebNavigator;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.WebViewUtil;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ClassDetailActivity extends BaseViewActivity implements View.OnClickListener {
    private RelativeLayout teacherInfoLayout;
    private TextView classNameView;
    private TextView classIdView;
    private TextView classRateView;
    private TextView lessonDateView;
    private TextView classMatesView;
    private ImageView teacherAvatar;
    private TextView teacherNameView;
    private TextView teacherPhoneView;
    private TextView teacherStatusView;
    private RatingBar teacherLevelBar;
    private TextView addStudentButton;

    private RecyclerView studentList;
    private List<ClassStudents.StudentItem> students;
    private StudentAdapter3 studentAdapter;
    /**
     * Only classUrl comes from the intent. The other URL and id fields are filled by bindClassInfo
     * and stay null until a load succeeds.
     */
    private String classUrl;
    private String addStudentUrl;
    private String assistantListUrl;
    private String addAssistantUrl;
    private String transferAssistantUrl;
    /**
     * user_id of the first list entry. It is passed to ChangeTeacherActivity as assistantId.
     */
    private String teacherId;
    private String classId;



    @Override
    protected void initData() {
        classUrl = getIntent().getStringExtra("classUrl");
        getTitleView().setTitle("");
        students = new ArrayList<>();
        studentAdapter = new StudentAdapter3(this, students);
        studentList.setAdapter(studentAdapter);
        // Cookies are synced for the row's action URL before the web view opens it.
        studentAdapter.setOnItemClickListener(new OnItemLongClickListener<ClassStudents.StudentItem>() {
            @Override
            public void onItemLongClick(ClassStudents.StudentItem studentItem, int position) {
                NetworkUtil.syncCookie(ClassDetailActivity.this, studentItem.action.url);
                WebViewUtil.openView(studentItem.action.url);
            }
        });
        studentAdapter.setOnDeleteListener(new OnItemClickListener<ClassStudents.StudentItem>() {
            @Override
            public void onItemClick(final ClassStudents.StudentItem studentItem, int position) {
                // The cancel button gets a null listener; only the confirm button triggers removal
                // through the row's delete_student_url.
                showDialog("移出班级", "您确认学生已经退课，移出班级后之前的课程不可回看，您确认移出 " + studentItem.name + " 学生吗?", "取消", null, "确认",

                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            removeStudent(studentItem.delete_student_url);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // empty
                    }
                });
            }
        });
    }
    /**
     * Follows the same callback contract as the other request callbacks. returnCode 0 with a FAIL
     * retcode shows the server message, success for the remove operation shows a fixed toast and
     * reloads, and returnCode 2 shows a fixed error.
     */
    private void removeStudent(String remove_string){
        ResponseDispatcher.ResponseCallback responseCallback = new ResponseDispatcher.ResponseCallback() {
            @Override
            public void onResponse(String action, Object object, int returnCode, String tag) {
                if (returnCode == 0) {
                    ResponseWrapper wrapper = (ResponseWrapper) object;
                    if (TextUtils.equals(wrapper.retcode, "FAIL")) {
                        Utils.toast(getCallbackActivity(), wrapper.description);
                    } else {
                        if (TextUtils.equals(RequestInfo.RemoveTeacherStudent.getOperationType(), action)) {
                            Utils.toast(getCallbackActivity(), "移出成功");
                            loadData();
                        }
                    }
                } else if (returnCode == 2) {
                    Utils.toast(getCallbackActivity(), "服务器数据错误");
                }
            }

            @Override
            public Activity getCallbackActivity() {
                return ClassDetailActivity.this;
            }
        };

        // This reuses the RemoveTeacherResult request with a student's URL. The last argument is
        // the request tag.
        RemoveTeacherResult.request(responseCallback, remove_string, "removerStudent");
        
    }

    /**
     * Reloads the whole class from classUrl. onResume and OK
     * results from child screens call it.
     */
    @Override
    protected void loadData() {
        ClassStudents.request(this, classUrl, "classUrl");
    }

    @Override
    protected void initViews() {
        teacherInfoLayout = findViewById(R.id.teacher_info);
        classNameView = findViewById(R.id.class_name);
        classIdView = findViewById(R.id.class_id);
        classRateView = findViewById(R.id.class_rate);
        lessonDateView = findViewById(R.id.lesson_date);
        classMatesView = findViewById(R.id.class_mates);
        teacherAvatar = findViewById(R.id.teacher_avator);
        teacherNameView = findViewById(R.id.teacher_name);
        teacherPhoneView = findViewById(R.id.teacher_phone);
        teacherStatusView = findViewById(R.id.teacher_status);
        teacherLevelBar = findViewById(R.id.teacher_level);
        addStudentButton = findViewById(R.id.add);
        studentList = findViewById(R.id.student_list);
        studentList.setLayoutManager(new LinearLayoutManager(this));
        addStudentButton.setOnClickListener(this);
        teacherStatusView.setOnClickListener(this);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_class_detail;
    }

    @Override
    public void onDataLoaded(String action, ResponseWrapper response, String mode) {
        // Only the Students operation is bound; other actions are ignored.
        if (TextUtils.equals(RequestInfo.Students.getOperationType(), action)) {
            // class student list
            bindClassInfo(response);
        }
    }

    private void bindClassInfo(ResponseWrapper classInfo) {
        ClassStudents studentsInClass = (ClassStudents) classInfo.data;
        getTitleView().setTitle(studentsInClass.class_name);
        classNameView.setText(studentsInClass.class_name);
        // The id is shown inside parentheses after an "ID: " prefix.
        classIdView.setText("ID: (" + studentsInClass.vs_class_id + ")");
        lessonDateView.setText(studentsInClass.class_start + " 至 " + studentsInClass.class_end);
        classMatesView.setText(studentsInClass.student_count + "人");
        classRateView.setText(studentsInClass.class_rate);
        classId = studentsInClass.vs_class_id;
        // The change-assistant label and its three URLs are set only when the server provides an
        // assistant list URL.
        if (TextUtils.isEmpty(studentsInClass.get_assistant_list_url)) {
            teacherStatusView.setText("");
        } else {
            assistantListUrl = studentsInClass.get_assistant_list_url;
            addAssistantUrl = studentsInClass.add_assistant_url;
            transferAssistantUrl = studentsInClass.transfer_assistant_url;
            teacherStatusView.setText("更换助教");
        }
        // The add button is visible only while the server provides an add-student URL.
        if (TextUtils.isEmpty(studentsInClass.add_student_url)) {
            addStudentButton.setVisibility(View.GONE);
        } else {
            addStudentButton.setVisibility(View.VISIBLE);
            addStudentUrl = studentsInClass.add_student_url;
        }
        // The first entry is treated as the teacher and the rest as students. For example, with 4
        // entries index 0 fills the teacher card and indexes 1 to 3 go to the adapter. With a
        // single entry the student rows are emptied. With a null or empty list nothing is rebound,
        // so earlier rows and the teacher card stay on screen.
        final List<ClassStudents.StudentItem> studentList = studentsInClass.list;
        if (null != studentList && studentList.size() > 0) {
            ClassStudents.StudentItem teacher;
            List<ClassStudents.StudentItem> stuList;
            if (studentList.size() > 1) {
                teacher = studentList.get(0);
                // subList is a view over the server's list starting after the teacher entry.
                stuList = studentList.subList(1, studentList.size());
                studentAdapter.updateData(stuList);
            } else {
                teacher = studentList.get(0);
                stuList = new ArrayList<>();
                studentAdapter.updateData(stuList);
            }
            bindTeacher(teacher);
        }

    }

    /**
     * Fills the teacher card and records teacherId for the change-assistant screen. Tapping the
     * card opens the teacher's action URL through WebNavigator.
     */
    private void bindTeacher(final ClassStudents.StudentItem teacher) {
        GlideUtil.loadCircleImage(this, teacherAvatar, teacher.head_img, 0, R.drawable.default_icon);
        teacherNameView.setText(teacher.name + "(" +teacher.user_id +")");
        teacherPhoneView.setText(teacher.phonenum);
        teacherLevelBar.setRating(teacher.favorable_rate);
        teacherId = teacher.user_id;
        teacherInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebNavigator.openWebPage(ClassDetailActivity.this, teacher.action.url);
            }
        });
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.add) {
            // confirmStudent is true here, unlike the assistant add flow. Request code 100 reloads
            // the class when the result is OK.
            startActivityForResult(new Intent(this, QRInfoActivity.class).putExtra("requestUrl", addStudentUrl).putExtra
                    ("confirmStudent", true).putExtra("isClassDetailIn", true), 100);
        } else if (viewId == R.id.teacher_status) {
            // 更换助教
            startActivityForResult(new Intent(this, ChangeTeacherActivity.class).putExtra("requestUrl", assistantListUrl)
                    .putExtra("qrUrl", addAssistantUrl).putExtra("transferAssistant", transferAssistantUrl).putExtra
                            ("isClassDetailIn", true).putExtra("classId", classId).putExtra("assistantId", teacherId), 1002);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both child screens trigger the same full reload of the class.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                case 1002:
                    loadData();
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reload on resume also performs the first load, because initData leaves the student
        // list empty.
        loadData();
    }
}
