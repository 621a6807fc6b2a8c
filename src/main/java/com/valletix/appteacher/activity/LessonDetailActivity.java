/*
 * Shows one scheduled course. It requests the course record from the URL passed in the intent,
 * then fills the header text, a QR image, an optional course list and a month-paged calendar;
 * picking a day in the calendar lists that day's lessons. A lesson that is not fixed can be moved
 * in two ways: shifting it and every later lesson one place along the chain, with the last lesson
 * sent to a new weekly slot, or picking a new start time in a time picker. Both edits change the
 * shared calendarLessons objects in place, rebuild the calendar, then post the unfixed tail of the
 * list as JSON to update_schedule_url. A FAIL reply reloads the record from the server. The
 * response handlers write into views bound in initViews, so those views must be bound before any
 * reply is handled.
 */
package com.valletix.appteacher.activity;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.pickerview.view.TimePickerView;
import com.google.gson.Gson;
import com.valletix.appteacher.R;
import com.valletix.appteacher.adapter.CalendarPagerAdapter;
import com.valletix.appteacher.adapter.ClassAdapter;
import com.valletix.appteacher.base.BaseViewActivity;
import com.valletix.appteacher.listener.OnItemLongClickListener;
import com.valletix.appteacher.model.ApplicationSchedule;
import com.valletix.appteacher.model.ClassSchedule;
import com.valletix.appteacher.model.ClassSummary;
import com.valletix.appteacher.model.ResponseWrapper;
import com.valletix.appteacher.model.ScheduleUpdate;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.router.DateUtil;
import com.valletix.appteacher.widgets.CRecyclerView;
import com.valletix.appteacher.widgets.CommonViewHolder;
import com.valletix.appteacher.widgets.HeaderFooterAdapter;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.TextViewUtil;
import com.jalrorix.tools.TimeUtil;
import com.jalrorix.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The activity is its own click listener, so the previous and next month arrows and the QR image
 * share one onClick.
 */
public class LessonDetailActivity extends BaseViewActivity implements View.OnClickListener {
    private String lessonUrl;
    private String status;//课程状态
    /**
     * Used as the minimum gap after a previous lesson when a new slot is searched, and divided by
     * 60 into minutes for the picker preset and the error toast.
     */
    private int lessonInterval;//课程间隔，单位秒
    private String updateScheduleUrl;//修改课程时间请求url
    /**
     * Null until the first schedule reply arrives, which is why onClick checks it before opening
     * the QR screen.
     */
    private ClassSchedule lessonInfo;
    private CalendarPagerAdapter pagerAdapter;
    /**
     * Built only when the record holds at least one calendar lesson; the quick-adjust button calls
     * into it.
     */
    private TimePickerView timePicker;

    private ImageView qrImage;
    private TextView scheduleTypeView;
    private TextView lessonDate;
    private TextView lessonNotice;
    private CRecyclerView lessonList;
    private TextView monthTitleView;
    private ViewPager viewPager;

    private RecyclerView courseRecycler;
    private HeaderFooterAdapter lessonAdapter;
    private View secondDivider;
    private ClassAdapter courseAdapter;

    private DateUtil scheduleUtil;//日期工具
    //所有的课程信息
    private List<ApplicationSchedule.ClassCalendarItem> calendarLessons = new ArrayList<>();
    //当前日历真实显示的课程列表
    private List<ApplicationSchedule.ClassCalendarItem> dayLessons = new ArrayList<>();
    //上课时间段列表
    private List<ApplicationSchedule.ClassWeekTime> weekTimes = new ArrayList<>();
    //当前修改的课程
    private ApplicationSchedule.ClassCalendarItem editingItem;

    @Override
    protected void initData() {
        scheduleUtil = DateUtil.getInstance();
        // The URL extra is the screen's only input; every reload requests it again.
        lessonUrl = getIntent().getStringExtra("LessonUrl");
        // The title stays blank until fillLessonInfo sets it to course_name.
        getTitleView().setTitle("");//设置默认标题
    }

    @Override
    protected void loadData() {
        // The reply comes back through onDataLoaded, which dispatches on the request id.
        ClassSchedule.request(this, lessonUrl, "lessonUrl");
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_lesson_detail;
    }

    @Override
    public void onDataLoaded(String reqId, ResponseWrapper data, String mode) {
        // A schedule reply redraws the whole screen. A successful update reply is ignored because
        // local state already holds the edit; only a FAIL retcode reloads, which drops the local
        // edits, and then shows the server's description.
        if (TextUtils.equals(RequestInfo.Schedule.getOperationType(), reqId)){
            handleLessonInfo(data);
        }else if (TextUtils.equals(RequestInfo.ScheduleUpdateSubmit.getOperationType(), reqId)){
            if (TextUtils.equals("FAIL", data.retcode)) {
                loadData();
                Utils.toast(this, data.description);
            }
        }
    }

    /**
     * Casts the payload to ClassSchedule and fills the date line as "start 至 end (rate)".
     * buildTimePicker must run after fillLessonInfo because it reads calendarLessons, which
     * fillLessonInfo replaces.
     */
    private void handleLessonInfo(ResponseWrapper response) {
        lessonInfo = (ClassSchedule) response.data;

        String classDate = TextViewUtil.strFormat(lessonInfo.class_start) + " 至 " + TextViewUtil.strFormat(lessonInfo.class_end) +
                " (" + TextViewUtil.strFormat(lessonInfo.class_rate) + ")";
        lessonDate.setText(classDate);

        String type;
        // With both texts empty the label is 课程表. With one text present, that text is used alone.
        // With both present, say A and B, the label is "A/B".
        if (TextUtils.isEmpty(lessonInfo.schedule_type_text) && TextUtils.isEmpty(lessonInfo.break_time_text)) {
            type = "课程表";
        } else if (TextUtils.isEmpty(lessonInfo.schedule_type_text) && !TextUtils.isEmpty(lessonInfo.break_time_text)) {
            type = TextViewUtil.strFormat(lessonInfo.break_time_text);
        } else if (TextUtils.isEmpty(lessonInfo.break_time_text) && !TextUtils.isEmpty(lessonInfo.schedule_type_text)) {
            type = TextViewUtil.strFormat(lessonInfo.schedule_type_text);
        } else {
            type = TextViewUtil.strFormat(lessonInfo.schedule_type_text) + "/" + TextViewUtil.strFormat(lessonInfo.break_time_text);
        }
        scheduleTypeView.setText(TextViewUtil.strFormat(type));
        setupCourseList();
        fillLessonInfo();
        buildTimePicker();
    }

    /**
     * Shows the course list and its divider only when course_data has entries. The adapter is
     * created once and later loads call updateData on it. An empty list hides both views but
     * leaves any existing adapter attached.
     */
    private void setupCourseList() {
        List<ClassSummary> courseData = lessonInfo.course_data;
        if (courseData != null && courseData.size() > 0) {
            courseRecycler.setVisibility(View.VISIBLE);
            secondDivider.setVisibility(View.VISIBLE);
            if (courseAdapter == null) {
                courseAdapter = new ClassAdapter(this, courseData);
                courseRecycler.setAdapter(courseAdapter);
            }
            else {
                courseAdapter.updateData(courseData);
            }
        } else {
            courseRecycler.setVisibility(View.GONE);
            secondDivider.setVisibility(View.GONE);
        }
        // The listener is set again on every load. A long click opens the class detail for that
        // entry's student_url with request code 100, and onActivityResult reloads on that code.
        if (courseAdapter != null) {
            courseAdapter.setOnItemClickListener(new OnItemLongClickListener<ClassSummary>() {
                @Override
                public void onItemLongClick(ClassSummary data, int index) {
                    Intent intent = new Intent(LessonDetailActivity.this, ClassDetailActivity.class);
                    intent.putExtra("classUrl", data.student_url);
                    startActivityForResult(intent, 100);
                }
            });
        }
    }

    /**
     * Copies status, interval and update URL into the fields the edit paths read. The record's
     * calendar list is adopted by reference, so edits change the loaded objects directly.
     */
    private void fillLessonInfo() {
        getTitleView().setTitle(lessonInfo.course_name);
        status = lessonInfo.status;
        lessonInterval = lessonInfo.lesson_interval;
        updateScheduleUrl = lessonInfo.update_schedule_url;
        GlideUtil.loadImage(this, lessonInfo.qrcode_url, qrImage);

        pagerAdapter = new CalendarPagerAdapter();
        // When the list is null or empty, calendarLessons keeps its previous value, which is an
        // empty list on the first load.
        if (lessonInfo.vs_class_calendar_list != null && lessonInfo.vs_class_calendar_list.size() != 0) {
            calendarLessons = lessonInfo.vs_class_calendar_list;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // Stores each lesson's duration in seconds from its start and end strings; for
            // example, 09:00:00 to 09:45:00 gives 2700. A lesson whose times fail to parse keeps
            // whatever duration it had.
            for (ApplicationSchedule.ClassCalendarItem item : calendarLessons) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dateFormat.parse(item.start_time));
                    long start = calendar.getTimeInMillis();
                    calendar.setTime(dateFormat.parse(item.end_time));
                    item.duration = (int) ((calendar.getTimeInMillis() - start) / 1000);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        }
        // The calendar is redrawn even with no lessons, and no selected date is passed to
        // loadCalendar.
        updateCalendar(calendarLessons, null);

        // Each entry is split on spaces. The first token without its first character becomes week,
        // and the part of the second token before '-' becomes start_time. For example, "x周一
        // 08:00-08:45" yields week 周一 and start_time 08:00.
        final List<String> list = lessonInfo.vs_class_week_time_list;
        // Cleared first so a reload does not append duplicate slots.
        weekTimes.clear();
        if (list != null && list.size() > 0) {
            for (String weekTime : list) {
                ApplicationSchedule.ClassWeekTime time = new ApplicationSchedule.ClassWeekTime();
                String[] parts = weekTime.split(" ");
                time.week = parts[0].substring(1, parts[0].length());
                time.start_time = parts[1].split("-")[0];
                weekTimes.add(time);
            }
        }

    }

    /**
     * The layout manager is set here, before setupCourseList can attach an adapter to the
     * recycler.
     */
    @Override
    protected void initViews() {
        bindCourseListViews();
        initView();

        courseRecycler.setLayoutManager(new LinearLayoutManager(this));
    }

    private void bindCourseListViews() {
        courseRecycler = findViewById(R.id.recycler);
        secondDivider = findViewById(R.id.second_diliver);
    }

    private void initView() {
        qrImage = findViewById(R.id.lesson_qr_img);
        scheduleTypeView = findViewById(R.id.lesson_name);
        lessonDate = findViewById(R.id.lesson_date);
        lessonNotice = findViewById(R.id.lesson_notice);
        monthTitleView = findViewById(R.id.tv_current_time);
        viewPager = findViewById(R.id.view_pager);

        // Both arrows and the QR image route to this activity's onClick.
        findViewById(R.id.iv_previous).setOnClickListener(this);
        findViewById(R.id.iv_next).setOnClickListener(this);
        qrImage.setOnClickListener(this);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The title follows the scroll position. The page index reads the adapter's month
                // titles, so there must be one title per page.
                monthTitleView.setText(pagerAdapter.getMonthTitles().get(position));
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Creating the lesson adapter here means it exists before any updateCalendar call resets
        // its row count.
        setupLessonList();
    }

    private void setupLessonList() {
        lessonList = findViewById(R.id.lesson_list);
        lessonList.setHasFixedSize(true);
        lessonList.setNestedScrollingEnabled(false);

        // Rows come only from setContentCount. Each bound row reads dayLessons at its position, so
        // the count must match dayLessons' size when rows are bound.
        lessonAdapter = new HeaderFooterAdapter(this, R.layout.rv_item_lesson_schedule) {
            @Override
            protected void onBindContent(CommonViewHolder dataViewHolder, final int position) {
                // The time column is HH:mm-HH:mm, cut from the time part of start_time and
                // end_time; a time part of 09:00:00 shows as 09:00.
                final ApplicationSchedule.ClassCalendarItem item = dayLessons.get(position);
                ((TextView) dataViewHolder.findView(R.id.tv_time)).setText(item.start_time.split(" ")[1].substring(0, 5)
                        + "-" + item.end_time.split(" ")[1].substring(0, 5));
                ((TextView) dataViewHolder.findView(R.id.tv_lesson)).setText(item.milesson_item_name);

                // Fixed lessons show neither edit button; every other lesson gets both the shift
                // button and the quick-adjust button.
                if (item.is_fixed) {
                    dataViewHolder.findView(R.id.iv_edit).setVisibility(View.GONE);
                    dataViewHolder.findView(R.id.iv_edit_1).setVisibility(View.GONE);
                } else {
                    //修改课程时间
                    dataViewHolder.findView(R.id.iv_edit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!item.is_fixed) {
                                showDialog("课程调整", "您确认将当前课程最后一节课顺延上课时间吗？", "确定",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Shift edit: remembers the item, moves it and every
                                                // later lesson along the chain, redraws, then sends
                                                // the whole update.
                                                editingItem = item;
                                                recalculateLessonTimes();
                                                updateCalendar(calendarLessons, null);
                                                syncSchedule();
                                            }
                                        }, "取消", null);
                            } else {
                                Utils.toast(LessonDetailActivity.this, "当前课程已上完！");
                            }
                        }
                    });
                    //快速调整课程
                    dataViewHolder.findView(R.id.iv_edit_1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Quick adjust: the item is remembered so the picker's callback knows
                            // which lesson to change.
                            editingItem = item;
                            changeLessonTime(item, position);
                        }
                    });
                }
            }
        };
        lessonList.setAdapter(lessonAdapter);
    }

    /**
     * Opens the picker preset to the lesson's own start. For the first row of a selected day that
     * is today, the preset is instead now plus lessonInterval in minutes; now 10:20 with an
     * interval of 1800 seconds gives 10:50.
     */
    private void changeLessonTime(ApplicationSchedule.ClassCalendarItem item, int position) {
        String[] timeArray = item.start_time.split(" ");
        if (timeArray != null && timeArray.length > 0) {
            String date = timeArray[0];
            String[] dateArray = date.split("-");
            int year = Integer.parseInt(dateArray[0]);
            int month = Integer.parseInt(dateArray[1]);
            int day = Integer.parseInt(dateArray[2]);

            String time = timeArray[1];
            int changeTime = 0;
            // position is the row index in dayLessons, so 0 is the first lesson listed for the
            // selected day.
            if (position == 0 && scheduleUtil.isToday(date)) {
                time = scheduleUtil.formatTime(System.currentTimeMillis(), "HH:mm");
                changeTime = lessonInterval / 60;
            }
            timeArray = time.split(":");

            int hour = Integer.parseInt(timeArray[0]);
            int minute = Integer.parseInt(timeArray[1]);
            Calendar calendar = scheduleUtil.getCalendarWithTime(year, month - 1, day, hour, minute + changeTime);
            timePicker.setDate(calendar);
            timePicker.show();
            return;
        }
        Utils.toast(this, "课程时间错误");
    }

    /**
     * Shifts from editingItem onward. Each lesson up to the second-to-last takes the start and end
     * of the lesson after it. The last lesson moves to the first weekly slot beginning more than
     * lessonInterval seconds after its own old end. With lessons A, B, C and A being edited, A
     * takes B's times, B takes C's, and C moves to the next free slot. The method returns
     * unchanged when no weekly slots exist.
     */
    private void recalculateLessonTimes() {
        if (weekTimes.size() == 0) {
            return;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        //把weekTimes根据周和上课时间排序
        Collections.sort(weekTimes, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareWeekTime((ApplicationSchedule.ClassWeekTime) o1,
                        (ApplicationSchedule.ClassWeekTime) o2);
            }

            public int compareWeekTime(ApplicationSchedule.ClassWeekTime w1, ApplicationSchedule.ClassWeekTime w2) {
                int week1 = weekToNumber(w1.week);
                int week2 = weekToNumber(w2.week);
                if (week1 != week2) {
                    return week1 > week2 ? 1 : -1;
                } else {
                    int time1 = Integer.parseInt(w1.start_time.split(":")[0]);
                    int time2 = Integer.parseInt(w2.start_time.split(":")[0]);
                    return Integer.compare(time1, time2);
                }
            }
        });
        // Groups start times by TimeUtil.getIndexOfWeek. They are later looked up with
        // Calendar.DAY_OF_WEEK, so those indexes must follow Calendar's numbering for any slot to
        // be found.
        HashMap<Integer, LinkedList<String>> weekAndTimes = new HashMap<>();
        for (ApplicationSchedule.ClassWeekTime weekTime : weekTimes) {
            int week = TimeUtil.getIndexOfWeek(weekTime.week);
            if (weekAndTimes.get(week) == null) {
                LinkedList<String> times = new LinkedList<>();
                times.add(weekTime.start_time);
                weekAndTimes.put(week, times);
            } else {
                weekAndTimes.get(week).add(weekTime.start_time);
            }
        }

        // editingItem comes from dayLessons, which holds the same objects as calendarLessons, so
        // indexOf finds its place in the full list.
        int startIndex = calendarLessons.indexOf(editingItem);
        int lastIndex = startIndex;
        try {
            // lastIndex is the real cursor; i only bounds how many steps the loop takes.
            for (int i = lastIndex; i < calendarLessons.size(); i++) {
                if (lastIndex == calendarLessons.size() - 1) {
                    Calendar slotDay = Calendar.getInstance();
                    slotDay.setTime(dateFormat.parse(calendarLessons.get(lastIndex).end_time));
                    long last = slotDay.getTimeInMillis();
                    boolean searching = true;
                    // Walks forward one day at a time from the last lesson's end day and tries
                    // that weekday's slots in order. If the old end is 10:00 and the interval is
                    // 600, a 10:05 slot is rejected because it is not after 10:10, and a later
                    // slot is taken. The new end keeps the lesson's duration.
                    while (searching) {
                        int week = slotDay.get(Calendar.DAY_OF_WEEK);
                        if (weekAndTimes.get(week) != null) {
                            String date = dayFormat.format(slotDay.getTime());
                            for (String time : weekAndTimes.get(week)) {
                                Calendar slotCalendar = Calendar.getInstance();
                                slotCalendar.setTime(dateFormat.parse(date + " " + time + ":00"));
                                long slotStartMs = slotCalendar.getTimeInMillis();
                                if (slotStartMs > last + lessonInterval * 1000) {
                                    searching = false;
                                    calendarLessons.get(lastIndex).start_time = dateFormat.format(slotCalendar.getTime());
                                    calendarLessons.get(lastIndex).end_time = dateFormat.format(
                                            slotCalendar.getTimeInMillis() + calendarLessons.get(lastIndex).duration * 1000);
                                    // Placing the last lesson ends the whole shift.
                                    return;
                                }
                            }
                        }
                        slotDay.add(Calendar.DATE, 1);
                    }
                } else {
                    calendarLessons.get(lastIndex).start_time = calendarLessons.get(lastIndex + 1).start_time;
                    calendarLessons.get(lastIndex).end_time = calendarLessons.get(lastIndex + 1).end_time;
                    lastIndex++;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps 周一 to 周六 to 1 through 6 and 周日 to 0. An unknown name also gives 0, so it sorts together
     * with Sunday.
     */
    private int weekToNumber(String o1) {
        int w1 = 0;
        switch (o1) {
            case "周一":
                w1 = 1;
                break;
            case "周二":
                w1 = 2;
                break;
            case "周三":
                w1 = 3;
                break;
            case "周四":
                w1 = 4;
                break;
            case "周五":
                w1 = 5;
                break;
            case "周六":
                w1 = 6;
                break;
            case "周日":
                w1 = 0;
                break;
            default:
                break;
        }
        return w1;
    }

    /**
     * Builds a fresh pager adapter on every call and wires up date selection again. Selecting a
     * date refills dayLessons from calendarLessons, whatever list was passed in. The method ends
     * with the lesson list empty, until the user selects a date.
     */
    private void updateCalendar(List<ApplicationSchedule.ClassCalendarItem> list, String date) {
        pagerAdapter = new CalendarPagerAdapter();
        pagerAdapter.loadCalendar(list, date);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.setOnDateSelectListener(new CalendarPagerAdapter.OnDateChangeListener() {
            @Override
            public void onDateSelected(String date, String weekDay) {
                dayLessons.clear();
                for (ApplicationSchedule.ClassCalendarItem item : calendarLessons) {
                    // Keeps the lessons whose start_time begins with the selected date, so a
                    // single day is listed.
                    if (item.start_time != null && item.start_time.indexOf(date) == 0) {
                        dayLessons.add(item);
                    }
                }

                // The count is set after a 100 ms delay. This runs after the synchronous clear at
                // the end of updateCalendar, so the day's list is shown only once the delay has
                // passed.
                lessonList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lessonAdapter.setContentCount(dayLessons.size());
                    }
                }, 100);

            }
        });

        if (list.size() > 0) {  //如果有上课日程，显示第一页
            viewPager.setCurrentItem(0);
        }

        dayLessons.clear();
        lessonAdapter.setContentCount(dayLessons.size());
    }

    /**
     * Returns early when there are no lessons, which leaves timePicker unset. The range starts
     * today; its end is built by passing the first lesson's year plus 20 and month plus 5 to
     * getCalendar.
     */
    private void buildTimePicker() {
        if (calendarLessons == null || calendarLessons.size() == 0) {
            return;
        }
        // An empty date part in the first start_time falls back to today's date.
        String date = calendarLessons.get(0).start_time.split(" ")[0];
        if (TextUtils.isEmpty(date)) {
            //默认为当天
            date = scheduleUtil.formatTime(System.currentTimeMillis(), "yyyy-MM-dd");
        }
        String[] dateStr = scheduleUtil.splitTime(date, "-");
        int year = Integer.parseInt(dateStr[0]);
        int month = Integer.parseInt(dateStr[1]);
        int day = Integer.parseInt(dateStr[2]);

        Calendar startCalendar = scheduleUtil.getToday();
        //结束时间
        Calendar endCalendar = scheduleUtil.getCalendar(year + 20, month + 5, day);

        //时间选择器
        timePicker = new com.bigkoo.pickerview.builder.TimePickerBuilder(this, new com.bigkoo.pickerview.listener.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // On confirm, a pick equal to the current start is ignored, and a pick that
                // isTimeSlotAvailable refuses shows a toast and keeps the picker open. Any other
                // pick is stored and sent, and then the picker closes.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long pickDate;
                long itemTime;
                try {
                    pickDate = date.getTime();
                    itemTime = dateFormat.parse(editingItem.start_time).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                    return;
                }
                if (pickDate == itemTime) {
                    return;
                }

                if (!scheduleUtil.isTimeSlotAvailable(date, calendarLessons, editingItem, lessonInterval)) {
                    // With a single lesson, the message gives the required lead time in minutes;
                    // otherwise it says the time must fall between the previous and the next
                    // lesson.
                    if (calendarLessons != null && calendarLessons.size() == 1) {
                        Utils.toast(LessonDetailActivity.this, "时间修改只能在当前时间" + (lessonInterval / 60) + "分钟之后");
                    } else {
                        Utils.toast(LessonDetailActivity.this, "时间修改只能是下节课之前，上节课之后");
                    }
                    return;
                }
                // saveNewStartTime redraws first, so the list that syncSchedule posts already
                // holds the new times.
                saveNewStartTime(date);
                syncSchedule();
                timePicker.dismiss();
            }
        }).setLayoutRes(R.layout.pickerview_custom_time, new com.bigkoo.pickerview.listener.CustomListener() {
            @Override
            public void customLayout(View v) {
                // Close only dismisses the picker. Confirm calls returnData, which hands the
                // chosen time to onTimeSelect.
                final View close = v.findViewById(R.id.iv_close);
                final View confirm = v.findViewById(R.id.tv_confirm);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timePicker.dismiss();
                    }
                });
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timePicker.returnData();
                    }
                });
            }
        }).setType(new boolean[]{true, true, true, true, true, false}).setLabel("", "",
                "", "", "", "").setDividerColor(0xFF444444).setDividerColor(0xFFE5E5E5).setLineSpacingMultiplier(3.0F).setTextColorCenter(0xFF333333).setContentTextSize(16).setTextColorOut(0xFF999999).
                setRangDate(startCalendar, endCalendar).setDecorView((ViewGroup) findViewById(android.R.id.content)).setOutSideColor(Color.WHITE).
                isCenterLabel(true).setOutSideCancelable(true).build();
    }

    /**
     * Keeps the lesson's length: the new end is the picked start plus duration seconds, so a 14:00
     * pick with duration 2700 ends at 14:45:00. The calendar is reloaded with the day the lesson
     * left.
     */
    private void saveNewStartTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.SECOND, editingItem.duration);
        String oldStartDate = editingItem.start_time;
        editingItem.start_time = format.format(date);
        editingItem.end_time = format.format(calendar.getTime());
        updateCalendar(calendarLessons, oldStartDate.split(" ")[0]);
    }

    /**
     * Skips the leading fixed lessons. It counts is_fixed items from the front up to the first
     * unfixed one and sends the rest; fixed, fixed, open, fixed sends the last two. The subList
     * view is serialized by Gson right away. Nothing is sent when updateScheduleUrl is empty.
     */
    private void syncSchedule() {
        if (!TextUtils.isEmpty(updateScheduleUrl)) {
            ScheduleUpdate scheduleUpdate = new ScheduleUpdate();
            int fixedCount = 0;
            for (ApplicationSchedule.ClassCalendarItem item : calendarLessons) {
                if (item.is_fixed) {
                    fixedCount++;
                } else {
                    break;
                }
            }
            scheduleUpdate.vs_class_calendar_list = calendarLessons.subList(fixedCount, calendarLessons.size());
            scheduleUpdate.schedule_status = status;
            Gson gson = new Gson();
            ScheduleUpdate.request(this, updateScheduleUrl, gson.toJson(scheduleUpdate));
        }
    }

    @Override
    public void onClick(View v) {
        int currentPosition;
        switch (v.getId()) {

            // The previous arrow stops at the first page.
            case R.id.iv_previous:
                currentPosition = viewPager.getCurrentItem();
                int previousPosition = currentPosition - 1;
                if (previousPosition > -1) {
                    viewPager.setCurrentItem(previousPosition);
                }
                break;
            // The next arrow stops at the adapter's last page.
            case R.id.iv_next:
                currentPosition = viewPager.getCurrentItem();
                int nextPosition = currentPosition + 1;
                if (pagerAdapter != null && nextPosition < pagerAdapter.getCount()) {
                    viewPager.setCurrentItem(nextPosition);
                }
                break;
            // Opens the QR screen only after a record has loaded, passing its image URL, name and
            // application id.
            case R.id.lesson_qr_img:
                if (lessonInfo == null) {
                    break;
                }
                Intent intent = new Intent(this, LessonQrImageActivity.class);
                intent.putExtra("QR_IMG_URL", lessonInfo.qrcode_url);
                intent.putExtra("LESSON_NAME", lessonInfo.course_name);
                intent.putExtra("LESSON_ID", lessonInfo.application_id);
                startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 comes from the class detail screen. The record is reloaded whatever
        // resultCode it returns.
        if (requestCode == 100) {
            loadData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
