/*
 * Builds a ViewPager calendar with one page per month, covering the months from the first to the
 * last lesson in a list, and shows each month as a seven-column grid of day cells. loadCalendar
 * has to run before the pager asks for pages. It fills three lists in parallel by page index: the
 * titles, the yyyy-MM keys and the cell lists with their leading blanks. instantiateItem then
 * binds each cell, marking days that have lessons with one of two dots and highlighting the
 * selected day. selectedDate and selectedView are shared by all pages, so each new highlight
 * clears the previous one and the listener hears every selection.
 */
package com.valletix.appteacher.adapter;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.model.ApplicationSchedule.ClassCalendarItem;
import com.valletix.appteacher.widgets.CRecyclerView;
import com.valletix.appteacher.widgets.CommonViewHolder;
import com.valletix.appteacher.widgets.HeaderFooterAdapter;
import com.jalrorix.tools.TimeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarPagerAdapter extends PagerAdapter {
    /**
     * monthTitles, monthKeys and monthCells run in parallel, index n belonging to page n; a title
     * reads like 2024年3月 and a key like 2024-03.
     */
    private List<String> monthTitles;
    private List<String> monthKeys;
    private List<List<String>> monthCells;
    /**
     * The one date TextView drawn as selected, on whichever page it sits; it goes back to plain
     * colours when another cell takes the selection.
     */
    private TextView selectedView;
    private List<ClassCalendarItem> lessons;
    private OnDateChangeListener listener;
    /**
     * Date in yyyy-MM-dd form to highlight; it is compared with the date built for each bound
     * cell.
     */
    private String selectedDate;

    public CalendarPagerAdapter() {
        monthCells = new ArrayList<>();
        monthTitles = new ArrayList<>();
        monthKeys = new ArrayList<>();
    }

    /**
     * Rebuilds the month lists from lessonList, where the start_time of the first and last items
     * (read as yyyy-MM-...) sets the first and last months. It expects at least one item and does
     * not notify the pager itself.
     */
    public void loadCalendar(List<ClassCalendarItem> lessonList, String selectedDate) {
        monthCells.clear();
        monthTitles.clear();
        monthKeys.clear();
        this.selectedDate = selectedDate;
        lessons = lessonList;
        List<String> monthStarts = new ArrayList<>();
        // An empty first start_time returns with all three lists cleared, so getCount reports no
        // pages.
        if (TextUtils.isEmpty(lessons.get(0).start_time))
            return;
        String[] firstMonth = lessons.get(0).start_time.split("-");
        monthStarts.add(firstMonth[0] + "-" + firstMonth[1] + "-01");//转换成yyyy-MM-dd的日期格式
        //所有月份的标题
        monthTitles.add(firstMonth[0] + "年" + Integer.parseInt(firstMonth[1]) + "月");
        // The first key keeps the month exactly as written in start_time, unlike the later keys,
        // which are rebuilt from an int.
        monthKeys.add(firstMonth[0] + "-" + firstMonth[1]);
        String[] start = lessons.get(0).start_time.split("-");
        String[] end = lessons.get(lessons.size() - 1).start_time.split("-");
        int startYear = Integer.parseInt(start[0]);
        int startMonth = Integer.parseInt(start[1]);
        int endYear = Integer.parseInt(end[0]);
        int endMonth = Integer.parseInt(end[1]);
        //总共有多少个月
        int months = (endYear - startYear) * 12 + endMonth - startMonth;
        int curYear = Integer.parseInt(start[0]);
        int curMonth = Integer.parseInt(start[1]);
        //1. 确定有多少个月，需要显示几个月的日历？
        for (int i = 0; i < months; i++) {
            // Each pass appends the month after the previous one. Trace for 2023-11 to 2024-02
            // with months = 3: pass 0 reaches 12 and adds 2023-12. Pass 1 reaches 13, rolls over
            // to 2024-1, sets months to 3 - 2 = 1 and i to -1, then adds 2024-1. The next pass (i
            // = 0) adds 2024-2 and the loop ends, giving four months in all.
            curMonth++;
            //跨年：月份超过12时进入下一年，并重新计算剩余月数
            if (curMonth / 12 >= 1 && curMonth % 12 != 0) {
                curYear++;
                i++;
                // After a rollover the counter restarts from zero, so months now holds only the
                // months still to add; i + 1 passes have already been used.
                months -= i;
                i = -1;
                curMonth -= 12;
            }
            // monthStarts and titles use the unpadded month, e.g. 2024-1-01, which
            // SimpleDateFormat still parses; only monthKeys pads to two digits so it matches dates
            // like 2024-01-05.
            monthStarts.add(curYear + "-" + curMonth + "-01");
            monthTitles.add(curYear + "年" + curMonth + "月");
            monthKeys.add(curYear + "-" + (curMonth <= 9 ? "0" + curMonth : curMonth)); //yyyy-MM
        }
        //3.确定每月包含的天数、其实周一的位置、还有其他无效的扩展位置
        Calendar calendar = Calendar.getInstance();
        // A month whose start fails to parse gets no grid, so monthCells can end up shorter than
        // monthTitles and monthKeys.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (String time : monthStarts) {
            try {
                Date firstDay = sdf.parse(time);
                calendar.setTime(new Date(firstDay.getTime()));
                //先得到某一天的week是一周的第几天，每个月的第一天是一周的第（firstDayOfWeek）天
                int firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                // DAY_OF_WEEK is 1 for Sunday, so firstDayOfWeek - 1 blanks put Sunday in the first
                // column. Moving to the next month's first day and stepping back one day gives
                // this month's last day.
                calendar.add(Calendar.MONTH, 1);           // 先得到下个月，再计算上个月的天数
                calendar.add(Calendar.DAY_OF_MONTH, -1);   // 下个月减去一天，即是某月最后一天。
                // Example for March 2024: the 1st is a Friday (DAY_OF_WEEK 6), so 5 blanks come
                // first, and stepping to 1 April and back one day gives 31 days, 36 cells in all.
                int daysInMonth = calendar.get(Calendar.DAY_OF_MONTH);
                //存储每个个数对应的日和每月的第一天星期几
                List<String> days = new ArrayList<>();
                for (int i = 0; i < firstDayOfWeek - 1; i++) {
                    days.add("");
                }
                //添加每个月存在的天数
                for (int i = 0; i < daysInMonth; i++) {
                    days.add(String.valueOf(i + 1));
                }
                monthCells.add(days);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

    }

    public List<String> getMonthTitles() {
        return monthTitles;
    }

    @Override
    public int getCount() {
        // The page count follows monthCells, the grids actually built, rather than the title list.
        return monthCells == null ? 0 : monthCells.size();
    }


    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself, so an identity check is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
        // Each page gets a new grid, and destroyItem removes it from the container.
        CRecyclerView rvCalendar = new CRecyclerView(container.getContext());//创建日历面板
        rvCalendar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        //用天数填充日历面板
        final List<String> days = monthCells.get(position);
        final HeaderFooterAdapter adapter = new HeaderFooterAdapter(container.getContext(), R.layout.rv_item_calendar) {
            @Override
            protected void onBindContent(CommonViewHolder holder, int index) {
                //设置每天日历item显示的内容
                View ivDot = holder.findView(R.id.iv_dot);
                View fixedLessonDot = holder.findView(R.id.iv_dot1);
                // Both dots are hidden first because holders are reused; they are shown again only
                // for days that have lessons.
                fixedLessonDot.setVisibility(View.GONE);
                ivDot.setVisibility(View.GONE);
                final TextView tvDate = holder.findView(R.id.tv_date);
                // Blank padding cells get no text, no dots and no click listener.
                if (!TextUtils.isEmpty(days.get(index))) {
                    //给每一天设置监听事件，告诉监听器当前选择的日期
                    int day = Integer.parseInt(days.get(index));
                    // Example: key 2024-03 and day 5 give 2024-03-05, the form compared with
                    // lesson start times and with selectedDate.
                    final String date = (day < 10) ? (monthKeys.get(position) + "-0" + day) : (monthKeys.get(position) + "-" + day);
                    for (ClassCalendarItem lesson : lessons) {
                        // Every lesson whose start_time contains that date marks the day: a fixed
                        // lesson shows the second dot and any other lesson the first, so one day
                        // can show both.
                        if (lesson.start_time.contains(date)) {
                            if (lesson.is_fixed)
                                fixedLessonDot.setVisibility(View.VISIBLE);
                            else
                                ivDot.setVisibility(View.VISIBLE);
                        }

                    }

                    tvDate.setText(days.get(index));
                    // selectedDate is set by loadCalendar and by a click. Whenever the matching
                    // cell binds, it takes the highlight again and the listener fires again.
                    if (TextUtils.equals(date, selectedDate)) {
                        if (selectedView != null) {
                            selectedView.setTextColor(0xFF333333);
                            selectedView.setBackground(null);
                        }
                        selectedView = tvDate;
                        selectedView.setTextColor(0xFFFFFFFF);
                        selectedView.setBackgroundResource(R.drawable.shape_scan_sure_bg);
                        if (listener != null) {
                            // index % 7 is the column, and the blank padding puts Sunday at 0, so
                            // the value passed is 1 for Sunday through 7 for Saturday, the same as
                            // Calendar.DAY_OF_WEEK.
                            listener.onDateSelected(date, TimeUtil.switchDayOfWeek(index % 7 + 1));
                        }
                    }
                    // A tap does what the bind-time match does and also stores the date, so later
                    // binds of that cell highlight it again.
                    holder.getItemView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedDate = date;
                            if (selectedView != null) {
                                selectedView.setTextColor(0xFF333333);
                                selectedView.setBackground(null);
                            }
                            selectedView = tvDate;
                            selectedView.setTextColor(0xFFFFFFFF);
                            selectedView.setBackgroundResource(R.drawable.shape_scan_sure_bg);
                            if (listener != null) {
                                listener.onDateSelected(date, TimeUtil.switchDayOfWeek(index % 7 + 1));
                            }
                        }
                    });
                }
            }
        };
        rvCalendar.setAdapter(adapter);
        rvCalendar.setHasFixedSize(true);
        rvCalendar.setNestedScrollingEnabled(false);
        rvCalendar.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Seven columns, matching the week that the blank padding lines up against.
        rvCalendar.setLayoutManager(new GridLayoutManager(container.getContext(), 7));
        // The cell count includes the leading blanks: firstDayOfWeek - 1 + daysInMonth cells.
        adapter.setContentCount(days.size());
        container.addView(rvCalendar);
        return rvCalendar;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Receives the chosen date as yyyy-MM-dd and the weekday value that TimeUtil makes from the
     * column number.
     */
    public interface OnDateChangeListener {
        void onDateSelected(String date, String week);
    }


    public void setOnDateSelectListener(OnDateChangeListener onDateSelectListener) {
        listener = onDateSelectListener;
    }
}
