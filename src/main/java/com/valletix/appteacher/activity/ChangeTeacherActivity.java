/*
 * Lets the user pick one assistant from a server-provided list and apply the choice in one of two
 * ways, then hand the pick back to the caller as JSON. Intent extras read in initData supply every
 * URL and id, and classDetailIn picks the submit path: true posts a from/to assistant transfer for
 * the class, false posts a lesson update form. The list is fetched on each onResume, after the add
 * screen returns OK, and after a removal succeeds, and onDataLoaded feeds it into the shared
 * adapter. Leaving by system back, title back or a successful submit sets RESULT_OK with zero or
 * one chosen assistants.
 */
package com.valletix.appteacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valletix.appteacher.R;
import com.valletix.appteacher.adapter.TeacherAdapter;
import com.valletix.appteacher.base.BaseViewActivity;
import com.valletix.appteacher.listener.OnItemLongClickListener;
import com.valletix.appteacher.model.ApplicationSchedule;
import com.valletix.appteacher.model.ApplicationUpdate;
import com.valletix.appteacher.model.AssistantTransfer;
import com.valletix.appteacher.model.RemoveTeacherResult;
import com.valletix.appteacher.model.ResponseWrapper;
import com.valletix.appteacher.model.TeacherStudentList;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;
import com.valletix.appteacher.widgets.CTitleView;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeTeacherActivity extends BaseViewActivity implements View.OnClickListener{

    /**
     * Assistant list URL that loadData fetches every time.
     */
    private String requestUrl;
    /**
     * Id of the current assistant. onClick compares the selection against it to reject a no-change
     * pick, and submitTransfer sends it as from_assistant_id.
     */
    private String assistantId;
    /**
     * Lesson id placed into the update form on the non-class-detail path.
     */
    private String lessonId;


    private RecyclerView teacherRecyclerView;
    private List<TeacherStudentList.TeacherStudent> assistantList;
    private TextView sureButton;
    private TeacherAdapter teacherAdapter;
    private TeacherStudentList teacherInfo;
    /**
     * URL handed to QRInfoActivity for adding an assistant. When it is empty, the title's
     * right-hand label is blanked.
     */
    private String qrUrl;
    /**
     * Chooses the submit path in confirmTransfer. It defaults to false when the caller sends no
     * extra.
     */
    private boolean classDetailIn;
    private String transferAssistantUrl;
    private String classId;
    /**
     * Reused by every confirmation and cleared first, so it holds exactly one entry when it is
     * submitted.
     */
    private List<ApplicationSchedule.AssistantUser> selectedAssistants = new ArrayList<>();
    private String assistantUpdateUrl;

    @Override
    protected void initData() {
        classDetailIn = getIntent().getBooleanExtra("isClassDetailIn", false);
        qrUrl = getIntent().getStringExtra("qrUrl");
        transferAssistantUrl = getIntent().getStringExtra("transferAssistant");
        requestUrl = getIntent().getStringExtra("requestUrl");
        assistantId = getIntent().getStringExtra("assistantId");
        lessonId = getIntent().getStringExtra("lessonId");
        classId = getIntent().getStringExtra("classId");
        assistantUpdateUrl = getIntent().getStringExtra("assistantUpdateUrl");
        getTitleView().setTitle("更换助教");
        // The add label is shown only when there is an add URL to open.
        if (TextUtils.isEmpty(qrUrl)) {
            getTitleView().setRightText("");
        } else {
            getTitleView().setRightText("添加");
        }
        // The adapter is built over an empty list. The real data arrives through loadData, which
        // onResume calls, and handleTeacherList then hands that data to the adapter.
        assistantList = new ArrayList<>();
        teacherAdapter = new TeacherAdapter(this, assistantList);
        teacherRecyclerView.setAdapter(teacherAdapter);
        teacherAdapter.setOnRemoveClickListener(new OnItemLongClickListener<TeacherStudentList.TeacherStudent>() {
            @Override
            public void onItemLongClick(TeacherStudentList.TeacherStudent teacher, int position) {
                // A tap on the row's remove button offers to remove that assistant through its own remove_url.
                confirmRemoveAssistant(teacher.user_name, teacher.remove_url);

            }
        });

        getTitleView().setOnRightTextClickListener(new CTitleView.OnRightTextClickListener() {
            @Override
            public void onRightTextClick() {
                // confirmStudent is false here. Request code 100 is matched in onActivityResult,
                // where it reloads the list after an OK result.
                Intent intent = new Intent(ChangeTeacherActivity.this, QRInfoActivity.class).putExtra("requestUrl", qrUrl).putExtra("confirmStudent", false);
                startActivityForResult(intent, 100);
            }
        });
        getTitleView().setOnBackClickListener(new CTitleView.OnBackClickListener() {
            @Override
            public void onBackClick() {
                // Title back behaves like system back and returns the current selection.
                finishWithSelection();
            }
        });
    }

    /**
     * Only the confirm button acts; the cancel listener and the third listener do nothing. The
     * row's own remove_url is captured, so the request targets the assistant that was tapped.
     */
    private void confirmRemoveAssistant(String teacherName, final String remove_url) {
        DialogUtil.showButtonDialog(this, "移除助教", "确认移除助教"+teacherName+"吗?", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // empty
            }
        }, "确认", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeTeacher(remove_url);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // empty
            }
        });
    }

    /**
     * Callback contract: returnCode 0 carries a ResponseWrapper, and a retcode of FAIL shows the
     * server's description. Any other retcode acts only when the action is the remove operation.
     * returnCode 2 shows a fixed error, and other codes are ignored.
     */
    private void removeTeacher(String url) {
        ResponseDispatcher.ResponseCallback responseCallback = new ResponseDispatcher.ResponseCallback() {
            @Override
            public void onResponse(String action, Object object, int returnCode, String tag) {
                if (returnCode == 0) {
                    ResponseWrapper wrapper = (ResponseWrapper) object;
                    if (TextUtils.equals(wrapper.retcode, "FAIL")) {
                        Utils.toast(getCallbackActivity(), wrapper.description);
                    } else {
                        if (TextUtils.equals(RequestInfo.RemoveTeacherStudent.getOperationType(), action)) {
                            Utils.toast(getCallbackActivity(), wrapper.description);
                            // The list is reloaded so the removed row disappears and the adapter
                            // is refreshed from server data.
                            loadData();

                        }
                    }
                } else if (returnCode == 2) {
                    Utils.toast(getCallbackActivity(), "服务器数据错误");
                }
            }

            @Override
            public Activity getCallbackActivity() {
                return ChangeTeacherActivity.this;
            }
        };

        // The third argument is the request tag.
        RemoveTeacherResult.request(responseCallback, url, "removerTeacher");

    }

    /**
     * Reloads the assistant list. onResume, the result of the add
     * screen and a successful removal all call it.
     */
    @Override
    protected void loadData() {

        // The response comes back through onDataLoaded, which accepts only the
        // ModifyTeacherStudent operation.
        TeacherStudentList.request(this, requestUrl, "modifyTeacher");
    }

    @Override
    protected void initViews() {
        // initData sets the adapter on teacherRecyclerView, so these views must already be bound
        // when it runs.
        teacherRecyclerView = findViewById(R.id.teacher_list);
        sureButton = findViewById(R.id.sure_btn);
        teacherRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        sureButton.setOnClickListener(this);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_change_teacher_layout;
    }

    @Override
    public void onDataLoaded(String action, ResponseWrapper wrapper, String mode) {
        // Responses for any other action are ignored here.
        if (TextUtils.equals(RequestInfo.ModifyTeacherStudent.getOperationType(), action)) {
            handleTeacherList(wrapper);
        }

    }

    private void handleTeacherList(ResponseWrapper wrapper) {
        // The field is replaced by the server's list rather than filled in place. onClick reads
        // this reference to decide whether any assistants exist.
        teacherInfo = (TeacherStudentList) wrapper.data;
        assistantList = teacherInfo.list;
        // Guards against a response arriving before initData has created the adapter.
        if (teacherAdapter != null) {
            teacherAdapter.updateData(assistantList);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.sure_btn) {
            // The checks run in order. An empty or missing list asks the user to add an assistant,
            // no selection asks them to pick one, and a pick equal to assistantId is rejected. For
            // example, with assistantId "7" and a selected user_id of "7", only the no-change
            // toast appears.
            if (assistantList != null && assistantList.size() > 0) {
                TeacherStudentList.TeacherStudent teacher = teacherAdapter.getSelectedTeacher();
                if (teacher == null) {
                    Utils.toast(this, "请先选择助教");
                } else {
                    if (teacher.user_id.equals(assistantId)) {
                        Utils.toast(this, "助教没有发生变化");
                    } else {
                        confirmTransfer(teacher);
                    }
                }
            } else {
                Utils.toast(this, "请先添加助教");
            }
        }
    }

    /**
     * Sends a JSON object with the old assistant id, the new one and the class id to
     * transferAssistantUrl. On success it finishes with the adapter's selection, which is the
     * teacher just transferred to.
     */
    private void submitTransfer(TeacherStudentList.TeacherStudent teacher) {
        ResponseDispatcher.ResponseCallback responseCallback = new ResponseDispatcher.ResponseCallback() {
            @Override
            public void onResponse(String action, Object object, int returnCode, String tag) {
                if (returnCode == 0) {
                    ResponseWrapper wrapper = (ResponseWrapper) object;
                    if (TextUtils.equals(wrapper.retcode, "FAIL")) {
                        Utils.toast(getCallbackActivity(), wrapper.description);
                    } else {
                        if (TextUtils.equals(RequestInfo.TransferAssistant.getOperationType(), action)) {
                            Utils.toast(getCallbackActivity(), wrapper.description);
                            finishWithSelection();
                        }
                    }
                } else if (returnCode == 2) {
                    Utils.toast(getCallbackActivity(), "服务器数据错误");
                }
            }

            @Override
            public Activity getCallbackActivity() {
                return ChangeTeacherActivity.this;
            }
        };
        Map<String, String> postData = new HashMap<>();
        postData.put("from_assistant_id", assistantId);
        postData.put("to_assistant_id", teacher.user_id);
        postData.put("vs_class_id", classId);
        // Gson serializes the map to a flat JSON object, with the map keys as the field names.
        AssistantTransfer.request(responseCallback, transferAssistantUrl, new Gson().toJson(postData));
    }

    /**
     * After confirmation the selected TeacherStudent is copied into an AssistantUser (name and
     * id). The request then goes to submitTransfer when opened from the class detail screen, or to
     * submitAssistantList otherwise.
     */
    private void confirmTransfer(final TeacherStudentList.TeacherStudent teacher) {
        DialogUtil.showButtonDialog(this, "温馨提示", "确认更换助教吗?", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // empty
            }
        }, "确认", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the list first stops repeated confirmations from piling up entries.
                selectedAssistants.clear();
                ApplicationSchedule.AssistantUser user = new ApplicationSchedule.AssistantUser();
                user.user_name = teacher.user_name;
                user.user_id = teacher.user_id;
                selectedAssistants.add(user);
                if (classDetailIn) {
                    submitTransfer(teacher);
                } else {
                    submitAssistantList(selectedAssistants);

                }

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // empty
            }
        });
    }


    /**
     * Wraps the list in an ApplicationUpdate, under data then object, together with lessonId, and
     * posts it as JSON to assistantUpdateUrl. On success the same list that was sent is returned
     * to the caller.
     */
    private void submitAssistantList(final List<ApplicationSchedule.AssistantUser> assistants) {
        ResponseDispatcher.ResponseCallback responseCallback = new ResponseDispatcher.ResponseCallback() {
            @Override
            public void onResponse(String action, Object object, int returnCode, String tag) {
                if (returnCode == 0) {
                    ResponseWrapper wrapper = (ResponseWrapper) object;
                    if (TextUtils.equals(wrapper.retcode, "FAIL")) {
                        Utils.toast(getCallbackActivity(), wrapper.description);
                    } else {
                        if (TextUtils.equals(RequestInfo.ApplicationUpdateSubmit.getOperationType(), action)) {
                            Utils.toast(getCallbackActivity(), wrapper.description);
                            // assistants is captured as final, so the result matches exactly what
                            // was submitted.
                            returnResult(assistants);

                        }
                    }
                } else if (returnCode == 2) {
                    Utils.toast(getCallbackActivity(), "服务器数据错误");
                }
            }

            @Override
            public Activity getCallbackActivity() {
                return ChangeTeacherActivity.this;
            }
        };

        ApplicationUpdate updateForm = new ApplicationUpdate();
        updateForm.data = new ApplicationUpdate.ApplicationUpdateResult();
        updateForm.data.object = new ApplicationUpdate.ApplicationUpdateDetail();
        updateForm.data.object.milesson_id = lessonId;
        updateForm.data.object.assistant_list = assistants;

        ApplicationUpdate.request(responseCallback, assistantUpdateUrl, new Gson().toJson(updateForm));
    }

    /**
     * The list goes back as a JSON array under the "data" extra. An empty list is serialized as an
     * empty array, not omitted, and the result is RESULT_OK in both cases.
     */
    private void returnResult(List<ApplicationSchedule.AssistantUser> assistants) {
        Intent intent = new Intent().putExtra("data", new Gson().toJson(assistants));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called. The activity finishes through returnResult, so the caller always
        // gets a result.
        finishWithSelection();

    }

    /**
     * Builds a list with one entry when the adapter has a selection and no entries otherwise. A
     * back press with nothing selected therefore returns an empty array.
     */
    private void finishWithSelection() {
        List<ApplicationSchedule.AssistantUser> assistants = new ArrayList<>();
        if (null != teacherAdapter && teacherAdapter.getSelectedTeacher() != null) {
            TeacherStudentList.TeacherStudent teacher = teacherAdapter.getSelectedTeacher();
            ApplicationSchedule.AssistantUser assistant = new ApplicationSchedule.AssistantUser();
            assistant.user_id = teacher.user_id;
            assistant.user_name = teacher.user_name;
            assistants.add(assistant);
        }
        returnResult(assistants);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are handled. Code 100 comes from the add screen, and the reload shows
        // the new assistant.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    loadData();
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This reload also covers the first display, because initData leaves the adapter empty.
        loadData();
    }
}
