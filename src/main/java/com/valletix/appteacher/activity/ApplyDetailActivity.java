/*
 * Displays a class-opening application and lets the user edit it, then saves or submits it.
 * loadData fetches the detail, and onDataLoaded hands it to bindDetail. bindDetail fills the
 * fields and, from application_status, makes the screen editable or read-only. The user edits the
 * weekly slots (weeklySlots), the start date and the lesson items; refreshCalendar and
 * generateLessons then lay those lessons onto concrete dates in calendarLessons. The calendar
 * pager shows those dates, and picking a date fills dayLessons for the day list, where single
 * lessons can be moved. submitSchedule serializes the state with Gson for the update or submit
 * URL. Bottom panels, pickers and the back button share openPanel and hasUnsavedChanges.
 */
package com.valletix.appteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.pickerview.view.TimePickerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.R;
import com.valletix.appteacher.adapter.CalendarPagerAdapter;
import com.valletix.appteacher.base.BaseViewActivity;
import com.valletix.appteacher.model.ApplicationCancel;
import com.valletix.appteacher.model.ApplicationSchedule;
import com.valletix.appteacher.model.ApplicationUpdate;
import com.valletix.appteacher.model.MilessonItemList;
import com.valletix.appteacher.model.ResponseWrapper;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.router.DateUtil;
import com.valletix.appteacher.session.ProfileInfo;
import com.valletix.appteacher.widgets.CRecyclerView;
import com.valletix.appteacher.widgets.CTitleView;
import com.valletix.appteacher.widgets.CommonViewHolder;
import com.valletix.appteacher.widgets.HeaderFooterAdapter;
import com.jalrorix.tools.TextViewUtil;
import com.jalrorix.tools.TimeUtil;
import com.jalrorix.util.Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * Click listener for the form rows and the calendar arrows; the handlers are registered in
 * initViews and bindDetail.
 */
public class ApplyDetailActivity extends BaseViewActivity implements View.OnClickListener {

    /**
     * 排课周循环
     */
    private List<ApplicationSchedule.ClassWeekTime> weeklySlots = new ArrayList<>();
    /**
     * 排课过程中的课程
     */
    private List<ApplicationSchedule.ClassCalendarItem> calendarLessons = new LinkedList<>();
    private TextView lessonFrequencyText;
    /**
     * Built in bindDetail by initStartDatePicker and initSlotTimePicker, so they are null until
     * the first detail response arrives.
     */
    private TimePickerView startDatePicker;
    private TimePickerView slotTimePicker;
    private ViewPager calendarPager;
    /**
     * Replaced by a new instance each time setupCalendarPager runs; the page-change listener reads
     * month titles from whichever instance the field holds at that moment.
     */
    private CalendarPagerAdapter pagerAdapter;
    private HeaderFooterAdapter scheduleAdapter;
    /**
     * 当天课程
     */
    private List<ApplicationSchedule.ClassCalendarItem> dayLessons = new ArrayList<>();
    /**
     * Weekday names copied from weeklySlots in refreshCalendar; generateLessons turns them into
     * the set of weekdays it looks for.
     */
    private List<String> weekNames = new ArrayList<>();
    private TextView gapScreenText;
    private TextView lessonModelText;
    /**
     * Lesson length in seconds; isSlotFree multiplies it by 1000 to get milliseconds. bindDetail
     * replaces the 3600 default with the server duration, or with the first calendar item's
     * duration when that is nonzero.
     */
    private int lessonDuration = 3600;
    private List<String> gapScreenOptions;
    private List<String> lessonModeOptions;
    private TextView selectedFrequencyText;
    private TextView selectedWeekText;
    private String cancelUrl;
    private String updateUrl;
    private String submitUrl;
    /**
     * Set by bindDetail for every status except "0" and "3"; when set, rows are not clickable,
     * list rows get no edit listeners, and onApply and the unsaved-changes prompt are skipped.
     */
    private boolean readOnly;
    /**
     * The weekly slot whose row was tapped last; isSlotFree leaves this exact object out when
     * checking for clashes, so a slot is never compared with itself.
     */
    private ApplicationSchedule.ClassWeekTime selectedSlot;
    /**
     * The calendar lesson being moved, set before rescheduleLesson or the single-lesson picker
     * runs.
     */
    private ApplicationSchedule.ClassCalendarItem selectedLesson;
    private TextView lessonNameText;
    private TextView studentCountText;
    private HeaderFooterAdapter timeSlotAdapter;
    private TextView teacherText;
    private EditText lessonEditText;
    private TextView timeRangeText;
    /**
     * Filled from the current time in initData only to build startCalendar, the earliest day the
     * start-date picker allows.
     */
    private int year;
    private int month;
    private int dayOfMonth;
    private int hour;
    private int minute;
    private String selectedUrl;
    private String milessonUrl;
    private String milessonId;
    private String lessonName;
    private List<MilessonItemList.MilessonItem> milessonItemList;
    private List<ApplicationSchedule.AssistantUser> assistantList;
    private Calendar startCalendar;
    private TextView cSyncText;
    private CRecyclerView lessonTimeView;
    private CRecyclerView lessonScheduleView;
    private DateUtil timeHelper;
    /**
     * Minimum break between lessons in seconds, from the server; the messages divide it by 60 to
     * show minutes.
     */
    private int lessonInterval;
    /**
     * Number of lesson items; refreshCalendar divides it by the number of weekly slots to get the
     * number of weeks.
     */
    private int lessonCount;
    private String addAssistantUrl;
    private String assistantId;
    private String assistantUpdateUrl;
    private String assistantListUrl;
    private String applicationMemberUrl;
    /**
     * Course start date as "yyyy-MM-dd"; split on "-" by refreshCalendar, generateLessons and both
     * date pickers, and filled with today's date when empty.
     */
    private String startDate;
    private TextView startDateText;
    /**
     * Raw lesson data from the detail response, passed unchanged to the lesson-edit screen.
     */
    private String lessonJson;
    /**
     * Starts from the intent extra. bindDetail sets it for read-only statuses, and the last branch
     * uses it to decide whether to offer withdrawal. onClick forwards it to the student screen.
     */
    private boolean isNative = false;
    private TimePickerView scheduleTimePicker;
    /**
     * The bottom panel now on screen; onBackPressed closes it before doing anything else.
     */
    private View openPanel;
    /**
     * Set by any edit to slots, dates, lessons or the course name, and cleared after a detail load
     * or any save response. While set on an editable screen, back asks the user to save.
     */
    private boolean hasUnsavedChanges = false;
    /**
     * True for a submit and false for a save; on a successful response onDataLoaded finishes when
     * it is true and reloads the detail when it is false.
     */
    private boolean finishAfterSubmit;
    /**
     * Set only by the save prompt in onBackPressed, so a successful save from that prompt also
     * closes the screen; cleared after every save response.
     */
    private boolean exitAfterSave;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_apply_detail;
    }

    @Override
    protected void initViews() {
        // The title is replaced by the server title in bindDetail when one is sent.
        getTitleView().setTitle("开课申请");
        getTitleView().setOnBackClickListener(new CTitleView.OnBackClickListener() {
            @Override
            public void onBackClick() {
                onBackPressed();
            }
        });
        timeRangeText = findViewById(R.id.tv_time_range);
        lessonEditText = findViewById(R.id.et_lesson_edit_value);
        lessonNameText = findViewById(R.id.tv_lesson_name_value);
        studentCountText = findViewById(R.id.tv_student_value);
        teacherText = findViewById(R.id.tv_teacher_value);
        lessonModelText = findViewById(R.id.tv_lesson_model_value);
        cSyncText = findViewById(R.id.tv_c_sync_value);
        gapScreenText = findViewById(R.id.tv_gap_sceens_value);

        //排课行事历
        lessonScheduleView = findViewById(R.id.rl_lesson_schedule);
        // Day list for the date picked in the calendar; it binds dayLessons, which
        // setupCalendarPager refills on each date selection.
        scheduleAdapter = new HeaderFooterAdapter(this, R.layout.rv_item_lesson_schedule) {
            @Override
            protected void onBindContent(CommonViewHolder holder, int position) {
                final ApplicationSchedule.ClassCalendarItem lesson = dayLessons.get(position);
                TextView timeText = holder.findView(R.id.tv_time);
                // Both times have the form "yyyy-MM-dd HH:mm:ss", so the part after the space cut
                // to five characters gives HH:mm; for example "09:00:00" gives "09:00".
                timeText.setText(lesson.start_time.split(" ")[1].substring(0,5) + "-" + lesson.end_time.split(" ")[1].substring(0,5));
                TextView lessonNameText = holder.findView(R.id.tv_lesson);
                lessonNameText.setText(lesson.milesson_item_name);
                // Read-only rows return here, before any edit listeners are attached.
                if (readOnly) {
                    return;
                }
                holder.findView(R.id.iv_edit).setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDialog("课程调整", "您确认将当前课程到最后一节课顺延上课时间吗？", "取消", null,
                                "确定", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Runs after confirmation: it shifts this lesson and every
                                        // later one, then rebuilds the pager so the calendar shows
                                        // the new dates.
                                        selectedLesson = lesson;
                                        rescheduleLesson();
                                        hasUnsavedChanges = true;
                                        setupCalendarPager(calendarLessons, null);
                                    }
                                });
                    }
                }));
                View editView1 = holder.findView(R.id.iv_edit_1);
                editView1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedLesson = lesson;
                        // position is the row index within the selected day, not the index in
                        // calendarLessons; showLessonTimePicker uses it to spot the day's first
                        // lesson.
                        showLessonTimePicker(lesson, position);
                    }
                });
            }
        };
        lessonScheduleView.setAdapter(scheduleAdapter);
        lessonScheduleView.setHasFixedSize(true);
        lessonScheduleView.setNestedScrollingEnabled(false);
        //每周排课时间
        lessonTimeView = findViewById(R.id.rl_lesson_time);
        // Weekly slot list; each row shows a weekday and an HH:mm start time taken from
        // weeklySlots.
        timeSlotAdapter = new HeaderFooterAdapter(this, R.layout.layout_item_lesson_time) {
            @Override
            protected void onBindContent(CommonViewHolder holder, int position) {
                final ApplicationSchedule.ClassWeekTime slot = weeklySlots.get(position);
                TextView dayOfWeekText = holder.findView(R.id.tv_day_of_week);
                dayOfWeekText.setText(slot.week);
                TextView startTimeText = holder.findView(R.id.tv_start_time);
                startTimeText.setText(slot.start_time + "开始");
                if(readOnly){
                    return;
                }
                dayOfWeekText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's slot is stored first because both the weekday panel and the
                        // time picker edit selectedSlot rather than receiving the slot itself.
                        selectedSlot = slot;
                        showWeekPanel();
                    }
                });
                startTimeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedSlot = slot;
                        slotTimePicker.show();
                    }
                });
            }
        };
        lessonTimeView.setAdapter(timeSlotAdapter);
        lessonTimeView.setHasFixedSize(true);
        lessonTimeView.setNestedScrollingEnabled(false);
        //课程表
        calendarPager = findViewById(R.id.view_pager);
        startDateText = findViewById(R.id.tv_lesson_start_value);
        // The student row stays clickable for every status, unlike the rows wired in bindDetail
        // for editable applications only.
        findViewById(R.id.rl_student).setOnClickListener(this);
        TextView titleText = findViewById(R.id.tv_title);
        titleText.setText("开课申请");
        lessonFrequencyText = findViewById(R.id.tv_lesson_frequency_value);

    }

    @Override
    protected void loadData() {
        // The detail URL comes from the launching intent; the response comes back in onDataLoaded
        // under the ApiApplication operation type.
        ApplicationSchedule.request(this, getIntent().getStringExtra("url"));
    }

    @Override
    public void onDataLoaded(String action, ResponseWrapper data, String mode) {
        // One callback serves three requests, told apart by the operation type: detail load, save
        // or submit, and cancel.
        dismissWaitDialog();
        if (TextUtils.equals(RequestInfo.ApiApplication.getOperationType(), action)) {
            bindDetail(data);
        } else if (TextUtils.equals(RequestInfo.ApplicationUpdateSubmit.getOperationType(), action)) {
            // The unsaved flag is cleared even when the server rejects the save.
            hasUnsavedChanges = false;
            if (TextUtils.equals("SUCC", data.retcode)) {
                // On success a ProfileInfo event is posted on the default EventBus before the
                // screen closes or reloads.
                EventBus.getDefault().post(new ProfileInfo());
                if (finishAfterSubmit) {
                    finish();
                } else {
                    loadData();
                }
            }
            // The server description is shown whether the save succeeded or not.
            Utils.toast(this, data.description);
            // Closes only for an editable screen whose save came from the back-button prompt.
            if (!readOnly && exitAfterSave && TextUtils.equals("SUCC", data.retcode)) {
                finish();
            }
            exitAfterSave = false;
        } else if (TextUtils.equals(RequestInfo.ApplicationCancel.getOperationType(), action)) {
            // After a successful withdrawal the screen closes; on failure it stays and shows the
            // server message.
            if (TextUtils.equals("SUCC", data.retcode)) {
                EventBus.getDefault().post(new ProfileInfo());
                finish();
            } else {
                Utils.toast(this, data.description);
            }
        }
    }

    @Override
    protected void initData() {
        timeHelper = DateUtil.getInstance();
        String courseName = getIntent().getStringExtra("course_name");
        isNative = getIntent().getBooleanExtra("isNative", false);
        // Hides the keyboard whenever the course-name field loses focus.
        lessonEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    //输入框失去焦点后隐藏键盘
                    InputMethodManager methodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (methodManager != null) {
                        methodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        });
        // The change watcher, the emoji filter and the 30-character limit are only attached when
        // the intent carries a course name.
        if(!TextUtils.isEmpty(courseName)){
            lessonEditText.setText(courseName);
            lessonEditText.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any edit to the course name counts as an unsaved change.
                    hasUnsavedChanges = true;
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // Filters each inserted chunk: if any character in it matches the pattern, the whole
            // chunk is dropped by returning ""; returning null keeps the input as typed.
            InputFilter emojiFilter = new InputFilter() {
                Pattern emoji = Pattern.compile(
                        "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                        Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    Matcher emojiMatcher = emoji.matcher(source);
                    if (emojiMatcher.find()) {
                        return "";
                    }
                    return null;
                }
            };
            // setFilters replaces the field's filter list, so these two become its only filters.
            lessonEditText.setFilters(new InputFilter[]{emojiFilter,new InputFilter.LengthFilter(30)});
        }
        Calendar instance = Calendar.getInstance();
        year = instance.get(Calendar.YEAR);
        month = instance.get(Calendar.MONTH);
        dayOfMonth = instance.get(Calendar.DAY_OF_MONTH);
        hour = instance.get(Calendar.HOUR_OF_DAY);
        minute = instance.get(Calendar.MINUTE);
        // The start-date picker uses this as its lower bound, so dates before the moment this
        // screen opened cannot be chosen.
        startCalendar = Calendar.getInstance();
        startCalendar.set(year, month, dayOfMonth, hour, minute);
    }

    /**
     * 从选中的课程开始，每节课顺延到下一节课的时间，最后一节课排到之后第一个可用的上课时间
     */
    private void rescheduleLesson() {
        //没有已安排的每周上课时间，无法重新安排
        if (weeklySlots.size() == 0) {
            // With no weekly slots there is nowhere to move the last lesson, so nothing changes.
            return;
        }
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Sorting first makes each weekday's list in slotMap ascend by time, so the first slot
        // that qualifies is the earliest one.
        sortWeekSlots();
        // Maps a weekday number to that day's start times ("HH:mm"). Keys are looked up with
        // Calendar.DAY_OF_WEEK below, so TimeUtil.getIndexOfWeek must produce that numbering for a
        // match.
        HashMap<Integer, LinkedList<String>> slotMap = new HashMap<>();
        for (ApplicationSchedule.ClassWeekTime slot : weeklySlots) {
            int position = TimeUtil.getIndexOfWeek(slot.week);
            if (slotMap.get(position) == null) {
                LinkedList<String> times = new LinkedList<>();
                times.add(slot.start_time);
                slotMap.put(position, times);
            } else {
                slotMap.get(position).add(slot.start_time);
            }
        }
        // The chosen lesson's position; the shift covers it and every lesson after it.
        int modifyIndex = calendarLessons.indexOf(selectedLesson);
        try {
            //从选择的时间开始顺延修改calendarLessons时间
            for (int i = modifyIndex; i < calendarLessons.size(); i++) {
                // Only the last lesson gets a new time slot; all earlier ones take their
                // successor's times at the bottom of the loop.
                if (i == calendarLessons.size() - 1) {
                    Calendar calendar = Calendar.getInstance();
                    // The search starts from the old end of the last lesson, on the same date, so
                    // later slots that day are tried first.
                    Date parsedLastDate = dateTimeFormat.parse(calendarLessons.get(i).end_time);
                    calendar.setTime(parsedLastDate);
                    long lastLessionDate = calendar.getTimeInMillis();
                    // Walks forward one day at a time until a slot qualifies; a return inside the
                    // loop is the only way out.
                    do {
                        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                        if (slotMap.get(dayOfWeek) != null) {
                            String nextDate = dateFormat.format(calendar.getTime());
                            for (String s : slotMap.get(dayOfWeek)) {
                                Calendar tempCalendar = Calendar.getInstance();
                                tempCalendar.setTime(dateTimeFormat.parse(nextDate + " " + s + ":00"));
                                // A slot qualifies only if it starts strictly after the old end
                                // plus the break. With a lesson ending at 10:00 and a 600-second
                                // break, a 10:10 slot is rejected and the next later slot is
                                // taken.
                                if (tempCalendar.getTimeInMillis() > lastLessionDate + lessonInterval * 1000) {
                                    calendarLessons.get(i).start_time = dateTimeFormat.format(tempCalendar.getTime());
                                    // The new end is the new start plus this lesson's duration in
                                    // seconds.
                                    calendarLessons.get(i).end_time = dateTimeFormat.format(tempCalendar.getTimeInMillis() + (calendarLessons.get(i).duration * 1000));
                                    return;
                                }
                            }
                        }
                        // No qualifying slot on this date, so the search moves to the next day.
                        calendar.add(Calendar.DATE, 1);
                    } while (true);
                }
                // Each lesson takes its successor's times before that successor is changed,
                // because i only moves forward; the lessons from the chosen one on end up shifted
                // one place.
                calendarLessons.get(i).start_time = calendarLessons.get(i + 1).start_time;
                calendarLessons.get(i).end_time = calendarLessons.get(i + 1).end_time;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bottom panel for choosing how many lessons a week; its options are TextView children of
     * content_view whose text is a number.
     */
    private void showFrequencyPanel() {
        LayoutInflater inflater = LayoutInflater.from(getCallbackActivity());
        final View selectLessonFrequencyView = inflater.inflate(R.layout.select_lesson_frequency, null);
        ViewGroup contentLayout = selectLessonFrequencyView.findViewById(R.id.content_view);
        openPanel = selectLessonFrequencyView;
        if (weeklySlots != null) {
            int childCount = contentLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = contentLayout.getChildAt(i);
                if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    // Highlights the option equal to the current slot count, for example "3" when
                    // three slots exist.
                    if (TextUtils.equals(textView.getText(), weeklySlots.size() + "")) {
                        selectedFrequencyText = textView;
                        selectedFrequencyText.setBackgroundResource(R.drawable.bg_radius_blue);
                        selectedFrequencyText.setTextColor(0xFFFFFFFF);
                        break;
                    }
                }
            }
        }
        selectLessonFrequencyView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel(selectLessonFrequencyView);
            }
        });
        selectLessonFrequencyView.findViewById(R.id.view_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel(selectLessonFrequencyView);
            }
        });
        selectLessonFrequencyView.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedFrequencyText != null) {
                    //课程频率，每周节数
                    int newSize = Integer.parseInt(selectedFrequencyText.getText().toString());
                    lessonFrequencyText.setText("每周" + newSize + "节");
                    // Trims from the end or appends default slots until the count matches; when
                    // the count is already right, the body makes no change and the loop exits.
                    do {
                        if(weeklySlots.size() > newSize){
                            weeklySlots.remove(weeklySlots.size() - 1);
                        }else if(weeklySlots.size() < newSize){
                            weeklySlots.add(createDefaultSlot());
                        }
                    } while (weeklySlots.size() != newSize);
                    sortWeekSlots();
                    timeSlotAdapter.setContentCount(weeklySlots.size());
                    // Passing false marks the change as unsaved and regenerates the lesson dates
                    // for the new slot set.
                    refreshCalendar(false);
                }
                hidePanel(selectLessonFrequencyView);
            }
        });
        ((ViewGroup) findViewById(android.R.id.content)).addView(selectLessonFrequencyView);
        showPanel(selectLessonFrequencyView);
    }

    /**
     * Bottom panel for moving the selected slot to another weekday.
     */
    private void showWeekPanel() {
        LayoutInflater inflater = LayoutInflater.from(getCallbackActivity());
        final View selectLessonWeekView = inflater.inflate(R.layout.select_lesson_day_of_week, null);
        openPanel = selectLessonWeekView;
        ViewGroup contentLayout = selectLessonWeekView.findViewById(R.id.content_view);
        if (selectedSlot != null) {
            int childCount = contentLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = contentLayout.getChildAt(i);
                if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    // selectedWeekText ends on the child that matches the slot's weekday; if none
                    // matches, it ends on the last TextView child.
                    selectedWeekText = textView;
                    if (TextUtils.equals(textView.getText(), selectedSlot.week)) {
                        textView.setTextColor(0xFF00B9FF);
                        break;
                    }
                }
            }
        }
        selectLessonWeekView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel(selectLessonWeekView);
            }
        });
        selectLessonWeekView.findViewById(R.id.view_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel(selectLessonWeekView);
            }
        });
        selectLessonWeekView.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedSlot != null && selectedWeekText != null) {
                    //星期几排课
                    if (!TextUtils.equals(selectedSlot.week, selectedWeekText.getText().toString())) {
                        boolean slotFree = isSlotFree(selectedWeekText.getText().toString(), selectedSlot.start_time);
                        if (slotFree) {
                            selectedSlot.week = selectedWeekText.getText().toString();
                            timeSlotAdapter.setContentCount(weeklySlots.size());
                            refreshCalendar(false);
                        } else {
                            // The message shows the break in minutes: a 600-second interval reads
                            // as 10.
                            showDialog("课程安排", "两节课开课时间相距太近，建议中间留出" + (lessonInterval / 60) + "min休息时间", "确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            }, null, null);
                        }
                    }
                }
                hidePanel(selectLessonWeekView);
            }
        });
        ((ViewGroup) findViewById(android.R.id.content)).addView(selectLessonWeekView);
        showPanel(selectLessonWeekView);
    }

    /**
     * Applies a detail response: it sets editability from application_status, stores the action
     * URLs, fills the form and loads slots and lessons. It ends by clearing the unsaved flag, so
     * filling the form never counts as an edit.
     */
    private void bindDetail(ResponseWrapper data) {
        final ApplicationSchedule applicationDetail = (ApplicationSchedule) data.data;
        lessonJson = applicationDetail.lesson;
        if (!TextUtils.isEmpty(applicationDetail.title)) {
            getTitleView().setTitle(applicationDetail.title);
        }
        // Statuses "0" and "3" are editable: the title bar offers save (submitSchedule with the
        // update URL, no exit) and the form rows become clickable.
        if (TextUtils.equals(applicationDetail.application_status, "0") || TextUtils.equals(applicationDetail.application_status, "3")) {
            getTitleView().setRightText("保存");
            getTitleView().setOnRightTextClickListener(new CTitleView.OnRightTextClickListener() {
                @Override
                public void onRightTextClick() {
                    submitSchedule(updateUrl, false);
                }
            });
            findViewById(R.id.rl_lesson_name).setOnClickListener(this);
            findViewById(R.id.rl_teacher).setOnClickListener(this);
            findViewById(R.id.rl_lesson_frequency).setOnClickListener(this);
            findViewById(R.id.rl_lesson_start).setOnClickListener(this);
            findViewById(R.id.rl_lesson_model).setOnClickListener(this);
            findViewById(R.id.rl_gap_sceens).setOnClickListener(this);
            findViewById(R.id.iv_previous).setOnClickListener(this);
            findViewById(R.id.iv_next).setOnClickListener(this);
        } else if (TextUtils.equals(applicationDetail.application_status, "2")
                || TextUtils.equals(applicationDetail.application_status, "4")) {
            // Statuses "2" and "4" are read-only without withdrawal; setting isNative also sends
            // that flag to the student screen.
            readOnly = true;
            isNative = true;
            findViewById(R.id.tv_select_lesson).setVisibility(View.GONE);
            findViewById(R.id.tv_select_lesson_model).setVisibility(View.GONE);
            findViewById(R.id.tv_select_teacher).setVisibility(View.GONE);
            findViewById(R.id.tv_select_lesson_start).setVisibility(View.GONE);
            findViewById(R.id.tv_select_lesson_frequency).setVisibility(View.GONE);
            findViewById(R.id.tv_select_sceens_value).setVisibility(View.GONE);
            findViewById(R.id.tv_apply).setVisibility(View.GONE);
            findViewById(R.id.tv_select_c_sync).setVisibility(View.GONE);
            getTitleView().setRightText("");
        } else {
            // Every other status is read-only, and the course-name field can no longer take focus.
            // Withdrawal is offered only when the intent did not set isNative; setting it here
            // keeps the same screen from offering withdrawal a second time.
            readOnly = true;
            findViewById(R.id.tv_select_lesson).setVisibility(View.GONE);
            findViewById(R.id.tv_select_lesson_model).setVisibility(View.GONE);
            findViewById(R.id.tv_select_teacher).setVisibility(View.GONE);
            findViewById(R.id.tv_select_lesson_start).setVisibility(View.GONE);
            findViewById(R.id.tv_select_lesson_frequency).setVisibility(View.GONE);
            findViewById(R.id.tv_select_sceens_value).setVisibility(View.GONE);
            findViewById(R.id.tv_apply).setVisibility(View.GONE);
            findViewById(R.id.tv_select_c_sync).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_select_student)).setText("");
            lessonEditText.setFocusable(false);
            lessonEditText.setFocusableInTouchMode(false);
            if(isNative){
                getTitleView().setRightText("");
            }else {
                isNative = true;
                getTitleView().setRightText("撤除");
                getTitleView().setOnRightTextClickListener(new CTitleView.OnRightTextClickListener() {
                    @Override
                    public void onRightTextClick() {
                        showDialog("撤除申请", "您确认撤除申请开课吗？撤除后在待申请中可以重新编辑申请信息后发起申请。", "取消", null, "确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showDefaultWaitDialog();
                                ApplicationCancel.request(ApplyDetailActivity.this, cancelUrl);
                            }
                        });
                    }
                });
            }
        }

        // The URLs are stored after the branches above, but every listener that uses them reads
        // them only when tapped, so they are set by then.
        cancelUrl = applicationDetail.cancel_url;
        updateUrl = applicationDetail.update_url;
        submitUrl = applicationDetail.submit_url;
        assistantListUrl = applicationDetail.get_assistant_list_url;
        addAssistantUrl = applicationDetail.add_assistant_url;
        assistantUpdateUrl = applicationDetail.update_url;
        applicationMemberUrl = applicationDetail.get_application_member_url;
        lessonInterval = applicationDetail.lesson_interval;
        // The application-level duration comes first; a nonzero duration on the first calendar
        // item replaces it below.
        lessonDuration = applicationDetail.duration;

        if (applicationDetail.object != null) {
            studentCountText.setText("" + applicationDetail.object.class_member_count);
        }

        //课程模式
        if (applicationDetail.object != null && applicationDetail.object.schedule_type_field != null) {
            // The server's mode choices replace the built-in defaults in onClick. The current
            // value is also stored as the hint, because showOptionPanel uses the hint as the
            // pending choice.
            lessonModeOptions = applicationDetail.object.schedule_type_field.value_options;
            String value = applicationDetail.object.schedule_type_field.value;
            lessonModelText.setText(TextViewUtil.strFormat(value));
            lessonModelText.setHint(TextViewUtil.strFormat(value));
        }
        //课间场景
        if (applicationDetail.object != null && applicationDetail.object.break_time_field != null) {
            String value = applicationDetail.object.break_time_field.value;
            gapScreenText.setText(TextViewUtil.strFormat(value));
            gapScreenText.setHint(TextViewUtil.strFormat(value));
            gapScreenOptions = applicationDetail.object.break_time_field.value_options;
        }
        //课程名称
        if (!TextUtils.isEmpty(applicationDetail.object.name)) {
            lessonEditText.setText(applicationDetail.object.name);
        }
        milessonUrl = applicationDetail.milesson_url;
        assistantList = applicationDetail.object.assistant_list;
        // The chosen lesson supplies the id and name the submit checks need and lessonCount for
        // the week calculation.
        if (applicationDetail.object.milesson != null) {
            milessonId = applicationDetail.object.milesson.id;
            lessonName = applicationDetail.object.milesson.name;
            selectedUrl = applicationDetail.object.milesson.selected_url;
            ((TextView) findViewById(R.id.tv_lesson_name_value)).setText(applicationDetail.object.milesson.name);
            lessonCount = applicationDetail.object.milesson.lesson_count;
        }

        //助教名称
        if (applicationDetail.object.assistant_list != null && applicationDetail.object.assistant_list.size() > 0) {
            ((TextView) findViewById(R.id.tv_teacher_value)).setText(applicationDetail.object.assistant_list.get(0).user_name);
            // The first assistant is shown and its id is passed to the teacher screen.
            assistantId = applicationDetail.object.assistant_list.get(0).user_id;
            teacherText.setText(applicationDetail.object.assistant_list.get(0).user_name);
        }
        ((TextView) findViewById(R.id.tv_lesson_start_value)).setText(applicationDetail.object.vs_class_start_time);
        //每周上课时间
        if (applicationDetail.object.va_class_week_time_list != null) {
            lessonFrequencyText.setText("每周" + applicationDetail.object.va_class_week_time_list.size() + "节");
            weeklySlots.clear();
            // Replaces the weekly slots with the server's list.
            weeklySlots.addAll(applicationDetail.object.va_class_week_time_list);
            timeSlotAdapter.setContentCount(weeklySlots.size());
        }
        startDate = applicationDetail.object.vs_class_start_time;
        // The pickers are built only here, after startDate is known, because their date ranges
        // depend on it.
        initStartDatePicker();
        initSlotTimePicker();
        initScheduleTimePicker();
        // A saved calendar is shown as it is (isLoad true, no regeneration). Without one, the
        // lesson items are kept so that generateLessons can date them after the first schedule
        // edit.
        if(applicationDetail.object.vs_class_calendar_list != null && applicationDetail.object.vs_class_calendar_list.size() > 0){
            calendarLessons.clear();
            calendarLessons.addAll(applicationDetail.object.vs_class_calendar_list);
            if(calendarLessons.get(0).duration != 0){
                lessonDuration = calendarLessons.get(0).duration;
            }
            refreshCalendar(true);
        }else {
            milessonItemList = applicationDetail.object.milesson_item_list;
        }
        hasUnsavedChanges = false;
    }

    /**
     * Recomputes what the calendar shows. isLoad true means data just came from the server:
     * nothing is marked unsaved and the lessons keep their dates. False marks an edit and
     * regenerates every lesson date from startDate and the weekly slots.
     */
    private void refreshCalendar(boolean isLoad) {
        if (!isLoad) {
            hasUnsavedChanges = true;
        }
        // With no weekly slots nothing can be laid out, and the calendar keeps its previous state.
        if(weeklySlots == null || weeklySlots.size() ==0){
            return;
        }
        sortWeekSlots();
        if (TextUtils.isEmpty(startDate)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            startDate = dateFormat.format(new Date(System.currentTimeMillis()));
        }
        //根据每周的课时数计算课表展示的时间范围
        int weekNumber = lessonCount / weeklySlots.size() + (lessonCount % weeklySlots.size() == 0 ? 0 : 1);
        String[] calendarStartDate = startDate.split("-");
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        //table 里显示范围
        int span = 7 * weekNumber - calendar.get(Calendar.DAY_OF_WEEK) + 2;

        calendar.set(Integer.parseInt(calendarStartDate[0]),
                Integer.parseInt(calendarStartDate[1]) - 1,
                Integer.parseInt(calendarStartDate[2]));
        calendar.add(Calendar.DATE, span);

        weekNames.clear();
        for (ApplicationSchedule.ClassWeekTime slot : weeklySlots) {
            weekNames.add(slot.week);
        }
        // Lessons are redated only for edits; loaded data keeps the server times.
        if (!isLoad)
            //generate proper lessons for each day(selected dates)
            generateLessons();
        // An empty lesson list hides the calendar, the pager and the date title.
        if (calendarLessons == null || calendarLessons.size() == 0) {
            calendarPager.setVisibility(View.GONE);
            findViewById(R.id.ll_calendar).setVisibility(View.GONE);
            findViewById(R.id.rl_lesson_date_title).setVisibility(View.GONE);
        } else {
            calendarPager.setVisibility(View.VISIBLE);
            findViewById(R.id.ll_calendar).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_lesson_date_title).setVisibility(View.VISIBLE);
            //setup calendar pager
            setupCalendarPager(calendarLessons, null);
            // Range label from the first to the last lesson's date, with "-" replaced by "."; it
            // relies on calendarLessons being in time order.
            timeRangeText.setText(calendarLessons.get(0).start_time.split(" ")[0].replaceAll("-", ".") + "-" +calendarLessons.get(calendarLessons.size()-1).start_time.split(" ")[0].replaceAll("-","."));
        }

        final TextView currentDateText = findViewById(R.id.tv_current_time);
        // A new listener is added on every call; the title follows the pager position through
        // pagerAdapter's month titles.
        calendarPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                CharSequence currentDate = pagerAdapter.getMonthTitles().get(position);
                currentDateText.setText(currentDate);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 按星期和上课时间升序排列
     */
    private void sortWeekSlots(){
        // Nothing to sort when there are no slots.
        if (weeklySlots.size() == 0) {
            // Ordering is by weekdayIndex, which puts Sunday (0) first, then by time of day.
            return;
        }
        // Sorts in place, so weeklySlots order and the adapter rows change for every caller.
        Collections.sort(weeklySlots, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                ApplicationSchedule.ClassWeekTime slot1 = (ApplicationSchedule.ClassWeekTime) o1;
                ApplicationSchedule.ClassWeekTime slot2 = (ApplicationSchedule.ClassWeekTime) o2;
                // Empty times sort first; then by weekday, then by minutes of the day.
                int day = Integer.compare(weekdayIndex(slot1.week), weekdayIndex(slot2.week));
                return day != 0 ? day : Integer.compare(minutes(slot1.start_time), minutes(slot2.start_time));
            }
        });
    }

    /**
     * Converts "H:mm" or "HH:mm" to minutes after midnight, for example "9:30" to 570. Empty text
     * gives -1, and a value without ":" counts as whole hours.
     */
    private static int minutes(String hm) {
        if (TextUtils.isEmpty(hm)) return -1;
        String[] p = hm.split(":");
        return Integer.parseInt(p[0].trim()) * 60 + (p.length > 1 ? Integer.parseInt(p[1].trim()) : 0);
    }

    /**
     * Builds a fresh adapter over the given lessons and selects defaultSelectDate, or nothing when
     * it is null. Selecting a date refills dayLessons with lessons whose start_time begins with
     * that "yyyy-MM-dd" string.
     */
    private void setupCalendarPager(List<ApplicationSchedule.ClassCalendarItem> slots,String defaultSelectDate) {
        pagerAdapter = new CalendarPagerAdapter();
        pagerAdapter.loadCalendar(slots,defaultSelectDate);
        calendarPager.setAdapter(pagerAdapter);
        pagerAdapter.setOnDateSelectListener(new CalendarPagerAdapter.OnDateChangeListener() {
            @Override
            public void onDateSelected(String date, String weekDay) {
                dayLessons.clear();
                for (ApplicationSchedule.ClassCalendarItem item : calendarLessons) {
                    if (item.start_time != null && item.start_time.indexOf(date) == 0) {
                        dayLessons.add(item);
                    }
                }
                //延迟刷新当天课程列表
                lessonScheduleView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The day list is refreshed 100 ms later, after dayLessons has already
                        // been filled.
                        scheduleAdapter.setContentCount(dayLessons.size());
                    }
                }, 100);
            }
        });
    }

    /**
     * 教务给课程 ->安排上课时间 -> 生成排课中课程信息
     */
    private void generateLessons() {
        //以当前选中的日期作为开课日期
        String[] startDates = startDate.split("-");
        // The cursor starts on startDate with the time from timeHelper plus 15 minutes; only its
        // date is used when slot times are built below.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Integer.parseInt(startDates[0]), Integer.parseInt(startDates[1]) - 1,
                Integer.parseInt(startDates[2]), timeHelper.getHour(), timeHelper.getMinute() + 15, 0);
        //每周星期几的课
        SparseArray<List<String>> lessonSlots = new SparseArray<>();
        // Weekdays that have at least one slot; each day of the walk is checked against this set.
        HashSet<Integer> dayIndexes = new HashSet<>();
        for (String week : weekNames) {
            dayIndexes.add(TimeUtil.getIndexOfWeek(week));
        }
        // Groups start times by weekday. Because refreshCalendar sorts weeklySlots first, each
        // day's times are in ascending order.
        for (ApplicationSchedule.ClassWeekTime slot : weeklySlots) {
            int dayIndex = TimeUtil.getIndexOfWeek(slot.week);
            if (lessonSlots.get(TimeUtil.getIndexOfWeek(slot.week)) == null) {
                List<String> times = new ArrayList<>();
                times.add(slot.start_time);
                lessonSlots.put(dayIndex, times);
            } else {
                lessonSlots.get(dayIndex).add(slot.start_time);
            }
        }
        int index = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // After a lesson choice the calendar is rebuilt from the chosen items, with times still
        // empty; otherwise the existing lessons keep their order and only get new times.
        if(milessonItemList != null && milessonItemList.size() !=0){
            calendarLessons.clear();
            for(MilessonItemList.MilessonItem item:milessonItemList){
                ApplicationSchedule.ClassCalendarItem c = new ApplicationSchedule.ClassCalendarItem();
                c.milesson_item_id = item.milesson_item_id;
                c.milesson_item_name = item.milesson_item_name;
                c.duration = item.duration;
                calendarLessons.add(c);
            }
        }
        // Nothing to date, which also keeps the day walk below from running.
        if(calendarLessons == null || calendarLessons.size() ==0 ){
           return;
        }
        // Walks forward a day at a time and gives each lesson, in list order, the next matching
        // slot; the loop ends once every lesson has a time.
        do {
            int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
            Iterator<Integer> dayIndexIterator = dayIndexes.iterator();
            while (dayIndexIterator.hasNext()) {
                int dayIndex = dayIndexIterator.next();
                // The day's number from Calendar.DAY_OF_WEEK must equal the index produced by
                // TimeUtil.getIndexOfWeek for that day's slots to be used.
                if (currentDay == dayIndex) {
                    List<String> slots = lessonSlots.get(dayIndex);
                    if (slots != null) {
                        for (String slotTime : slots) {
                            try {
                                //generate one lesson while index is within calendarLessons
                                if (index < calendarLessons.size()) {
                                    //拼接上课时间
                                    String startTime = dateFormat.format(calendar.getTime()) + " " + slotTime + ":00";
                                    Date startDate = dateTimeFormat.parse(startTime);
                                    //只处理现在之后的时间段
                                    if (startDate.getTime() < System.currentTimeMillis()) {
                                        continue;
                                    }
                                    calendarLessons.get(index).start_time = dateTimeFormat.format(startDate); // "9:00" slots give "09:00:00"
                                    Calendar tempClassHourStart = Calendar.getInstance();
                                    tempClassHourStart.setTime(startDate);

                                    // The end is the start plus the lesson's own duration in
                                    // seconds, so lessons of different lengths get different end
                                    // times.
                                    tempClassHourStart.add(Calendar.SECOND,
                                            (calendarLessons.get(index).duration));
                                    calendarLessons.get(index).end_time = dateTimeFormat.format(tempClassHourStart.getTime());
                                    index++;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // The next day is tried after all weekdays have been checked for the current one.
            calendar.add(Calendar.DATE, 1);
        } while (index < calendarLessons.size());
    }

    /**
     * Submit entry point: a public method taking a View, in the form used for layout click
     * handlers. It does nothing on a read-only screen.
     */
    public void onApply(View view) {
        if (readOnly) {
            return;
        }
        submitSchedule(submitUrl, true);
    }

    /**
     * 提交排课时间表
     */
    private void submitSchedule(String submitUrl, boolean isSubmit) {
        // Stored for onDataLoaded, which decides from it whether to close or reload after a
        // successful response.
        finishAfterSubmit = isSubmit;
        ApplicationUpdate applicationUpdate = new ApplicationUpdate();
        applicationUpdate.data = new ApplicationUpdate.ApplicationUpdateResult();
        applicationUpdate.data.object = new ApplicationUpdate.ApplicationUpdateDetail();
        applicationUpdate.data.object.name = lessonEditText.getText().toString();
        applicationUpdate.data.object.milesson_id = milessonId;
        applicationUpdate.data.object.vs_class_start_time = startDate;
        applicationUpdate.data.object.schedule_type_field = new ApplicationUpdate.ApplicationFieldOption();
        applicationUpdate.data.object.schedule_type_field.value = lessonModelText.getText().toString();
        applicationUpdate.data.object.break_time_field = new ApplicationUpdate.ApplicationFieldOption();
        applicationUpdate.data.object.break_time_field.value = gapScreenText.getText().toString();
        applicationUpdate.data.object.assistant_list = assistantList;
        // The live lists are put into the payload, so the JSON reflects their state when Gson
        // serializes it at send time.
        applicationUpdate.data.object.vs_class_week_time_list = weeklySlots;
        applicationUpdate.data.object.vs_class_calendar_list = calendarLessons;
        // A submit checks the lesson, the course name, assistants, students, weekly slots and
        // dated lessons in that order, and stops at the first failure with a message. A plain save
        // skips every check.
        if (isSubmit) {
            //确认课程信息
            if (TextUtils.isEmpty(lessonName)) {
                showFailMessage("您还未选择课程");
                return;
            }
            if (TextUtils.isEmpty(lessonEditText.getText())) {
                showFailMessage("您还未编辑课程名称");
                return;
            }
            if (assistantList == null || assistantList.size() == 0) {
                showFailMessage("您未添加助教");
                return;
            }
            // Only an explicit "0" counts as no students; empty text passes, and the text must
            // otherwise parse as an integer.
            if (!TextUtils.isEmpty(studentCountText.getText())
                    && Integer.parseInt(studentCountText.getText().toString()) == 0) {
                showFailMessage("您未添加学生");
                return;
            }
            if (weeklySlots == null || weeklySlots.size() == 0) {
                showFailMessage("每周上课次数未设置");
                return;
            }
            if (calendarLessons == null || calendarLessons.size() == 0) {
                showFailMessage("每周上课时间未设置完成");
                return;
            }
            // The confirmation lists the date range, lesson name, lesson count, lessons per week
            // and student count; the request is sent only when the user confirms.
            showDialog("开课提醒", "您确认申请" + timeRangeText.getText() + "期间" + lessonNameText.getText() + "（" + calendarLessons.size() + "课时）每周" + weeklySlots.size() + "课，共计" + studentCountText.getText() + "名学生上课吗？", "取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }, "确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDefaultWaitDialog();
                    ApplicationUpdate.request(ApplyDetailActivity.this, submitUrl, new Gson().toJson(applicationUpdate));
                }
            });
        } else {
            // A plain save is sent at once and the payload is logged.
            showDefaultWaitDialog();
            ApplicationUpdate.request(this, submitUrl, new Gson().toJson(applicationUpdate));
            Log.e("net_data_submit",new Gson().toJson(applicationUpdate));
        }
    }

    /**
     * Date-only picker for the course start; choosing a date stores it, shows it, and redates
     * every lesson through refreshCalendar(false).
     */
    private void initStartDatePicker() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (TextUtils.isEmpty(startDate)) {
            startDate = dateFormat.format(new Date(System.currentTimeMillis()));
        }
        String[] date = startDate.split("-");
        int startYear = Integer.parseInt(date[0]);
        int startMonth = Integer.parseInt(date[1]);
        int startDayOfMonth = Integer.parseInt(date[2]);
        Calendar endCalendar = Calendar.getInstance();
        // The upper bound is about twenty years past the start date; the month value is passed to
        // Calendar.set unchanged, plus 5.
        endCalendar.set(startYear + 20, startMonth + 5, startDayOfMonth);
        startDatePicker = new com.bigkoo.pickerview.builder.TimePickerBuilder(this, new com.bigkoo.pickerview.listener.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
                startDate = dateFormat1.format(date);
                startDateText.setText(startDate);
                refreshCalendar(false);
            }
        }).setLayoutRes(R.layout.pickerview_custom_time1, new com.bigkoo.pickerview.listener.CustomListener() {
            @Override
            public void customLayout(View v) {
                View cancelView = v.findViewById(R.id.iv_close);
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDatePicker.dismiss();
                    }
                });
                View confirmView = v.findViewById(R.id.tv_confirm);
                confirmView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // returnData delivers the wheel value to onTimeSelect, then the picker
                        // closes.
                        startDatePicker.returnData();
                        startDatePicker.dismiss();
                    }
                });
            }
        }).setType(new boolean[]{true, true, true, false, false, false})
                .setLabel("", "", "", "", "", "")
                .setDividerColor(0xFF444444)
                .setRangDate(startCalendar, endCalendar)
                .setDividerColor(0xFFE5E5E5)
                .setLineSpacingMultiplier(3.0F).setTextColorCenter(0xFF333333).setContentTextSize(16).setTextColorOut(0xFF999999)
                .setDecorView((ViewGroup) findViewById(android.R.id.content))
                .setOutSideColor(0xFFFFFFFF).setOutSideCancelable(true).isCenterLabel(true).build();
    }

    /**
     * Date-and-time picker for moving one calendar lesson; it is opened by showLessonTimePicker.
     */
    private void initScheduleTimePicker() {
        String day = timeHelper.formatTime(System.currentTimeMillis(), "yyyy-MM-dd");
        if (TextUtils.isEmpty(startDate)) {
            startDate = day;
        }
        String[] date = timeHelper.splitTime(startDate, "-");
        int startYear = Integer.parseInt(date[0]);
        int startMonth = Integer.parseInt(date[1]);
        int startDayOfMonth = Integer.parseInt(date[2]);
        String time = timeHelper.formatTime(System.currentTimeMillis(), "HH:mm");
        String[] hours = timeHelper.splitTime(time, ":");
        int hourStart = Integer.parseInt(hours[0]);
        int minuteStart = Integer.parseInt(hours[1]);
        Calendar startCalendar = timeHelper.getToday();
        Calendar endCalendar = timeHelper.getCalendarWithTime(startYear + 10, startMonth + 5, startDayOfMonth, hourStart, minuteStart);
        scheduleTimePicker = new com.bigkoo.pickerview.builder.TimePickerBuilder(this, new com.bigkoo.pickerview.listener.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // A time is accepted only if timeHelper.isTimeSlotAvailable allows it for this
                // lesson. With a single lesson the message speaks of the break after now;
                // otherwise it speaks of staying between the neighboring lessons.
                if (!timeHelper.isTimeSlotAvailable(date, calendarLessons, selectedLesson, lessonInterval)) {
                    if (calendarLessons != null && calendarLessons.size() == 1) {
                        Utils.toast(ApplyDetailActivity.this, "时间修改只能在当前时间" + (lessonInterval / 60) + "分钟之后");
                    } else {
                        Utils.toast(ApplyDetailActivity.this, "时间修改只能是下节课之前，上节课之后");
                    }
                } else {
                    applyPickedTime(date);
                    // The picker is dismissed only after an accepted time; a rejected one leaves
                    // it open for another try.
                    scheduleTimePicker.dismiss();
                }
            }
        }).setLayoutRes(R.layout.pickerview_custom_time, new com.bigkoo.pickerview.listener.CustomListener() {
            @Override
            public void customLayout(View v) {
                View cancelView = v.findViewById(R.id.iv_close);
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        scheduleTimePicker.dismiss();
                    }
                });
                View confirmView = v.findViewById(R.id.tv_confirm);
                confirmView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the other pickers, confirm here only returns the data; dismissal
                        // depends on the check in onTimeSelect.
                        scheduleTimePicker.returnData();
                    }
                });
            }
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("", "", "", "", "", "")
                .setDividerColor(0xFF444444)
                .setRangDate(startCalendar, endCalendar)
                .setDividerColor(0xFFE5E5E5)
                .setLineSpacingMultiplier(3.0F).setTextColorCenter(0xFF333333).setContentTextSize(16).setTextColorOut(0xFF999999)
                .setDecorView((ViewGroup) findViewById(android.R.id.content))
                .setOutSideColor(0xFFFFFFFF)
                .isCenterLabel(true)
                .setOutSideCancelable(true)
                .build();
    }

    /**
     * Opens the single-lesson picker at the lesson's current start. start_time must have the form
     * "yyyy-MM-dd HH:mm:ss".
     */
    private void showLessonTimePicker(ApplicationSchedule.ClassCalendarItem c, int index) {
        String classHourStartTime = c.start_time;
        String[] scheduleTimes = classHourStartTime.split(" ");
        if (scheduleTimes != null && scheduleTimes.length > 0) {
            String[] dateStr = scheduleTimes[0].split("-");
            int year = Integer.parseInt(dateStr[0]);
            // The string month is 1-based, while the calendar value needs the 0-based month.
            int month = Integer.parseInt(dateStr[1]) - 1;
            int day = Integer.parseInt(dateStr[2]);
            String timeStr = scheduleTimes[1];
            int nextMinute = 0;
            // For the day's first row when that day is today, the picker opens at the current time
            // plus the break in minutes (a 600-second interval adds 10).
            if (index == 0 && timeHelper.isToday(scheduleTimes[0])) {
                timeStr = timeHelper.formatTime(System.currentTimeMillis(), "HH:mm");
                nextMinute = lessonInterval / 60;
            }
            String[] time = timeStr.split(":");
            int hour = Integer.parseInt(time[0]);
            int minute = Integer.parseInt(time[1]);
            Calendar calendar = timeHelper.getCalendarWithTime(year, month, day, hour, minute + nextMinute);
            scheduleTimePicker.setDate(calendar);
            scheduleTimePicker.show();
        } else {
            Utils.toast(ApplyDetailActivity.this, "课程时间错误");
        }
    }

    /**
     * Writes the picked start and a matching end (start plus duration in seconds) into
     * selectedLesson, marks the change unsaved and rebuilds the pager with the lesson's new date
     * selected.
     */
    private void applyPickedTime(Date date) {
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(date);
        endCalendar.add(Calendar.SECOND, selectedLesson.duration);
        // The old start is kept before it is overwritten so its date can be read below.
        String oldTime = selectedLesson.start_time;
        selectedLesson.start_time = dateTimeFormat.format(date);
        selectedLesson.end_time = dateTimeFormat.format(endCalendar.getTime());
        hasUnsavedChanges = true;
        pagerAdapter = new CalendarPagerAdapter();
        pagerAdapter.loadCalendar(calendarLessons, oldTime.split(" ")[0]);
        setupCalendarPager(calendarLessons,selectedLesson.start_time.split(" ")[0]);
        calendarPager.setAdapter(pagerAdapter);
    }

    /**
     * Hour-and-minute picker for the selected weekly slot's start time.
     */
    private void initSlotTimePicker() {
        slotTimePicker = new com.bigkoo.pickerview.builder.TimePickerBuilder(this, new com.bigkoo.pickerview.listener.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                SimpleDateFormat dateFormat1 = new SimpleDateFormat("HH:mm");
                String startTime = dateFormat1.format(date);
                // The new time is applied only if the slot has a weekday and the time leaves
                // enough room from every other slot; otherwise the break dialog is shown.
                if (selectedSlot.week != null && isSlotFree(selectedSlot.week, startTime)) {
                    // Sorting here runs before the new time is set; refreshCalendar sorts again
                    // with the new time included.
                    sortWeekSlots();
                    selectedSlot.start_time = startTime;
                    timeSlotAdapter.setContentCount(weeklySlots.size());
                    refreshCalendar(false);
                } else {
                    showDialog("课程安排", "两节课开课时间相距太近，建议中间留出" + (lessonInterval / 60) + "min休息时间", "确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    }, null, null);
                }
            }
        }).setLayoutRes(R.layout.pickerview_custom_hours_minutes, new com.bigkoo.pickerview.listener.CustomListener() {
            @Override
            public void customLayout(View v) {
                View cancelView = v.findViewById(R.id.iv_close);
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        slotTimePicker.dismiss();
                    }
                });
                View confirmView = v.findViewById(R.id.tv_confirm);
                confirmView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        slotTimePicker.returnData();
                        slotTimePicker.dismiss();
                    }
                });
            }
        }).setType(new boolean[]{false, false, false, true, true, false}).setLabel("", "", "", "", "", "")
                .setDividerColor(0xFF444444)
                .setDividerColor(0xFFE5E5E5)
                .setLineSpacingMultiplier(3.0F).setTextColorCenter(0xFF333333).setContentTextSize(16).setTextColorOut(0xFF999999)
                .setDecorView((ViewGroup) findViewById(android.R.id.content))
                .setOutSideColor(0xFFFFFFFF).isCenterLabel(true).setOutSideCancelable(true).build();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.iv_previous:
                // The previous arrow only moves when a page exists before the current one.
                int curr = calendarPager.getCurrentItem() - 1;
                if (curr > -1 && pagerAdapter != null && pagerAdapter.getCount() > 0) {
                    calendarPager.setCurrentItem(curr);
                }
                break;
            case R.id.iv_next:
                int curr2 = calendarPager.getCurrentItem() + 1;
                if (pagerAdapter != null && curr2 < pagerAdapter.getCount()) {
                    calendarPager.setCurrentItem(curr2);
                }
                break;
            case R.id.rl_lesson_name:
                intent = new Intent(ApplyDetailActivity.this, LessonEditActivity.class);
                intent.putExtra("selected_url", selectedUrl);
                intent.putExtra("milesson_url", milessonUrl);
                intent.putExtra("milesson_id", milessonId);
                intent.putExtra("lesson_name", lessonName);
                intent.putExtra("lesson", lessonJson);
                // The lesson choice comes back in onActivityResult under 0x3E9.
                startActivityForResult(intent, 0x3E9);
                break;
            case R.id.rl_lesson_frequency:
                showFrequencyPanel();
                break;
            case R.id.rl_c_sync:
                // A fixed yes or no choice for the sync field.
                List<String> options = new ArrayList<>();
                options.add("是");
                options.add("否");
                showOptionPanel("C端同步", options, cSyncText);
                break;
            case R.id.rl_lesson_model:
                options = new ArrayList<>();
                // Server options win; the three built-in modes are used only when the detail
                // carried none.
                if (lessonModeOptions != null) {
                    options.addAll(lessonModeOptions);
                } else {
                    options.add("PAD模式");
                    options.add("大屏模式");
                    options.add("在家上课");
                }
                showOptionPanel("上课模式", options, lessonModelText);
                break;
            case R.id.rl_gap_sceens:
                List<String> options2 = new ArrayList<>();
                if (gapScreenOptions != null) {
                    options2.addAll(gapScreenOptions);
                } else {
                    options2.add("眼保健操");
                    options2.add("课间休息10分钟");
                    options2.add("无");
                }
                showOptionPanel("课间场景", options2, gapScreenText);
                break;
            case R.id.rl_student:
                intent = new Intent(ApplyDetailActivity.this, AddStudentActivity.class);
                if(isNative){
                    intent.putExtra("isNative",isNative);
                }
                // The student screen reports a new count back under 0x3EB.
                intent.putExtra("requestUrl", applicationMemberUrl);
                intent.putExtra("studentNum", studentCountText.getText());
                startActivityForResult(intent, 0x3EB);
                break;
            case R.id.rl_lesson_start:
                // The picker exists only after bindDetail, but this row gets its listener only in
                // bindDetail, so it is not tapped earlier.
                startDatePicker.show();
                break;
            case R.id.rl_teacher:
                intent = new Intent(ApplyDetailActivity.this, ChangeTeacherActivity.class);
                intent.putExtra("requestUrl", assistantListUrl);
                intent.putExtra("qrUrl", addAssistantUrl);
                intent.putExtra("lessonId", milessonId);
                intent.putExtra("assistantUpdateUrl", assistantUpdateUrl);
                intent.putExtra("assistantId", assistantId);
                // The assistant list comes back as JSON under 0x3EA.
                startActivityForResult(intent, 0x3EA);
                break;
            default:
                break;
        }
    }

    /**
     * Generic single-choice bottom panel. The target's hint holds the pending choice and its text
     * the committed one: tapping a row changes only the hint, confirm copies hint to text, and
     * close resets the hint to the text.
     */
    private void showOptionPanel(String title, final List<String> options, final TextView target) {
        LayoutInflater inflater = LayoutInflater.from(getCallbackActivity());
        final View panelView = inflater.inflate(R.layout.select_lesson_model, null);
        openPanel = panelView;
        panelView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.setHint(target.getText());
                hidePanel(panelView);
            }
        });
        TextView textView = panelView.findViewById(R.id.tv_title);
        textView.setText(title);
        panelView.findViewById(R.id.view_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.setHint(target.getText());
                hidePanel(panelView);
            }
        });
        CRecyclerView recyclerView = panelView.findViewById(R.id.rv_lesson_model);
        final HeaderFooterAdapter adapter = new HeaderFooterAdapter(this, R.layout.rv_item_lesson_level) {
            @Override
            protected void onBindContent(CommonViewHolder holder, final int position) {
                TextView textView1 = holder.findView(R.id.tv_name);
                textView1.setText(options.get(position));

                // A row is marked when its option equals the pending choice in the hint.
                if (TextUtils.equals(target.getHint(), options.get(position))) {
                    ImageView selectedView = holder.findView(R.id.iv_selected_status);
                    selectedView.setImageResource(R.mipmap.ic_selected);
                }else {
                    ImageView selectedView = holder.findView(R.id.iv_selected_status);
                    selectedView.setImageResource(R.mipmap.ic_unselected);
                }

                holder.getItemView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        target.setHint(options.get(position));
                        // The count is set again with the same size to redraw the rows, so only
                        // the newly chosen row shows as selected.
                        setContentCount(options.size());
                    }
                });
            }
        };

        recyclerView.setAdapter(adapter);
        adapter.setContentCount(options.size());
        View confirmView = panelView.findViewById(R.id.tv_confirm);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.setText(target.getHint());
                hidePanel(panelView);
            }
        });
        ((ViewGroup) findViewById(android.R.id.content)).addView(panelView);
        showPanel(panelView);
    }

    /**
     * Plays the slide-in animation on the panel's content_view and makes it visible when the
     * animation ends.
     */
    private void showPanel(View panelView) {
        final ViewGroup contentView = panelView.findViewById(R.id.content_view);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                contentView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        contentView.clearAnimation();
        contentView.startAnimation(animation);
    }

    private void hidePanel(final View panelView) {
        // A null panel is ignored, so a back press with no open panel is harmless here.
        if (panelView == null) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ViewGroup rootView = findViewById(android.R.id.content);
                rootView.removeView(panelView);
                // openPanel is cleared only when the closing animation ends. Until then, the back
                // button keeps routing to hidePanel.
                openPanel = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        View contentView = panelView.findViewById(R.id.content_view);
        contentView.clearAnimation();
        contentView.startAnimation(animation);
    }

    /**
     * Tries Monday through Sunday, each from 9:00 to 17:00, and returns the first on-the-hour time
     * that passes isSlotFree. If none passes, it falls back to Monday 09:00 even though that
     * clashes. The generated time has no leading zero, for example "9:00".
     */
    private ApplicationSchedule.ClassWeekTime createDefaultSlot() {
        // Returned whole; every call produces a new slot object that the frequency panel appends
        // to weeklySlots.
        ApplicationSchedule.ClassWeekTime defaultSlot = new ApplicationSchedule.ClassWeekTime();
        List<String> days = new ArrayList<>();
        days.add("周一");
        days.add("周二");
        days.add("周三");
        days.add("周四");
        days.add("周五");
        days.add("周六");
        days.add("周日");
        for (String day : days) {
            // Hours 9 to 17 are tried on the hour, for example "9:00", "10:00" up to "17:00".
            for (int i = 9; i <= 17; i++) {
                boolean workable = isSlotFree(day, i + ":00");
                if (workable) {
                    defaultSlot.week = day;
                    defaultSlot.start_time = i + ":00";
                    return defaultSlot;
                }
            }
        }
        defaultSlot.week = "周一";
        defaultSlot.start_time = "09:00";
        return defaultSlot;
    }

    /**
     * Checks whether a lesson on day at time keeps enough room from every other weekly slot,
     * measured in milliseconds. A gap counts as enough when it is at least lessonDuration plus
     * lessonInterval.
     */
    private boolean isSlotFree(String day, String time) {
        List<Long> currentSlots = new ArrayList<>();

        // Each slot is turned into a point in time: today's date moved forward by its weekday
        // index, at its hour and minute.
        for (ApplicationSchedule.ClassWeekTime slot : weeklySlots) {
            int lessonDay = weekdayIndex(slot.week);
            String[] timeStrings = slot.start_time.split(":");
            // Any slot time that does not split into exactly two parts makes the whole check fail.
            if (timeStrings.length != 2) {
                return false;
            }
            Calendar dateTime = Calendar.getInstance();
            dateTime.set(Calendar.HOUR, Integer.parseInt(timeStrings[0]));
            dateTime.set(Calendar.MINUTE, Integer.parseInt(timeStrings[1]));
            dateTime.add(Calendar.DATE, lessonDay);
            //排除当前slot，不用跟自己对比
            if (slot == selectedSlot) {
                continue;
            }
            currentSlots.add(dateTime.getTimeInMillis());

        }
        // The candidate gets the same treatment, so its distance to each slot reflects both the
        // weekday and the time.
        String[] timeStrings = time.split(":");
        Calendar dateTime = Calendar.getInstance();
        dateTime.set(Calendar.HOUR, Integer.parseInt(timeStrings[0]));
        dateTime.set(Calendar.MINUTE, Integer.parseInt(timeStrings[1]));
        dateTime.add(Calendar.DATE, weekdayIndex(day));
        long selectedTime = dateTime.getTimeInMillis();

        // With a 3600-second lesson and a 600-second break, a candidate at 9:00 against a slot at
        // 10:00 needs 9:00 + 70 min <= 10:00, which fails. A candidate at 8:50 passes exactly.
        for (Long slot : currentSlots) {
            // A candidate at or before the slot must finish with room to spare before it; a later
            // candidate must start at least duration plus break after it.
            if (selectedTime <= slot) {
                //距离必须不小于课时长度+课时间隔时间
                if (selectedTime + lessonDuration * 1000 + lessonInterval * 1000 <= slot) {
                    continue;
                } else {
                    return false;
                }
            } else {
                if (selectedTime - lessonDuration * 1000 - lessonInterval * 1000 >= slot) {
                    continue;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 星期名称转为序号，周日为0
     */
    private int weekdayIndex(String week) {
        // Sunday maps to 0 and Monday to Saturday to 1 through 6, the numbering used by
        // sortWeekSlots and isSlotFree.
        switch (week) {
            case "周一":
                return 1;
            case "周二":
                return 2;
            case "周三":
                return 3;
            case "周四":
                return 4;
            case "周五":
                return 5;
            case "周六":
                return 6;
            case "周日":
                return 0;
        }
        // A name not listed also gives 0, so it sorts and clashes like Sunday.
        return 0;
    }

    /**
     * Moves the frequency highlight from the previous choice to the tapped option; the confirm
     * button in showFrequencyPanel reads the choice from selectedFrequencyText.
     */
    public void onSelectLessonFrequency(View view) {
        if (selectedFrequencyText != null) {
            selectedFrequencyText.setBackground(null);
            selectedFrequencyText.setTextColor(0xFF333333);
        }
        selectedFrequencyText = (TextView) view;
        selectedFrequencyText.setBackgroundResource(R.drawable.bg_radius_blue);
        selectedFrequencyText.setTextColor(0xFFFFFFFF);
    }

    /**
     * Moves the weekday highlight to the tapped option; the confirm button in showWeekPanel reads
     * the choice from selectedWeekText.
     */
    public void onSelectDayOfWeek(View view) {
        if (selectedWeekText != null) {
            selectedWeekText.setTextColor(0xFF333333);
        }
        selectedWeekText = (TextView) view;
        selectedWeekText.setTextColor(0xFF00B9FF);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open panel; the unsaved prompt and normal exit come only when no
        // panel is open.
        if (openPanel != null) {
            hidePanel(openPanel);
        } else if (hasUnsavedChanges && !readOnly) {
            showDialog("信息保存", "您修改的信息未保存，退出前请保存信息", "确定", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDefaultWaitDialog();
                    // Set before the request so the response handler in onDataLoaded sees it and
                    // closes the screen after a successful save.
                    exitAfterSave = true;
                    submitSchedule(updateUrl, false);
                    finishAfterSubmit = true;
                }
            }, null, null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored; a result with RESULT_OK must carry its data intent.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0x3E9) {
                String lessonName = data.getStringExtra("lessonName");
                if (!TextUtils.isEmpty(lessonName)) {
                    lessonNameText.setText(lessonName);
                    this.lessonName = lessonName;
                }
                String milessonId = data.getStringExtra("milessonId");
                if(!TextUtils.isEmpty(milessonId)){
                    this.milessonId = milessonId;
                }
                // The chosen items come back as a JSON array of lesson items.
                String json = data.getStringExtra("data");
                Type type = new TypeToken<List<MilessonItemList.MilessonItem>>() {
                }.getType();
                milessonItemList = new Gson().fromJson(json, type);
                if(milessonItemList.size() > 0 && milessonItemList.get(0).duration !=0){
                    lessonDuration = milessonItemList.get(0).duration;
                }
                // The item count becomes the lesson count, and refreshCalendar(false) rebuilds
                // calendarLessons from the new items.
                lessonCount = milessonItemList.size();
                //更新课程更新日历
                refreshCalendar(false);
            } else if (requestCode == 0x3EA) {
                String assistant = data.getStringExtra("data");
                Type type = new TypeToken<List<ApplicationSchedule.AssistantUser>>() {
                }.getType();
                // An empty or missing list clears the shown assistant and its id, and the submit
                // check then reports that no assistant was added.
                assistantList = new Gson().fromJson(assistant, type);
                if (assistantList != null && assistantList.size() > 0) {
                    teacherText.setText(assistantList.get(0).user_name);
                    assistantId = assistantList.get(0).user_id;
                }else {
                    teacherText.setText("");
                    assistantId = "";
                }
            }else if (requestCode == 0x3EB){
                String studentNum = data.getStringExtra("studentNum");
                // An empty count from the student screen keeps the current value.
                if(!TextUtils.isEmpty(studentNum)){
                    studentCountText.setText(studentNum);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
