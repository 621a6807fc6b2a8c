/*
 * Drives a lazily inflated panel that lists students who have not entered the classroom, with a
 * summary of elapsed class time and an absent/total count. showZJ inflates the ViewStub on its
 * first call and gives the notLivingUsers list to a ZJAdapter. updateData does nothing unless the
 * panel exists and is shown; otherwise it walks the room's users, adds or removes students in that
 * same list and notifies the adapter when anything changed. hideZJ needs showZJ to have run first,
 * because the layout is null until then.
 */
package com.jalrorix.wangxiao;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.jalrorix.util.Spanny;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.util.WxUtils;

import java.util.ArrayList;
import java.util.List;

public class ZJHelper {
    private WangXiaoActivity activity;

    private View zjLayout; //整个面板布局
    private TextView zjInfoView; //面板上的文本信息
    private RecyclerView zjListView;
    /**
     * Kept across updates and shared with the adapter; students stay in the order they were first
     * found absent, and contains/remove depend on Room.User equality.
     */
    private List<Room.User> notLivingUsers = new ArrayList<>();
    private ZJAdapter zjAdapter;
    private ViewStub zjViewStub;

    public ZJHelper(WangXiaoActivity activity, ViewStub zjViewStub) {
        this.activity = activity;
        this.zjViewStub = zjViewStub;
    }

    public void updateData() {
        // Returns early while no stage is set.
        if (activity.getCurrentStage() == null) {
            return;
        }
        // isShown is false when the panel or any ancestor is hidden, so a hidden panel is not
        // refreshed until a later call made after showZJ.
        if (zjLayout != null && zjInfoView != null && zjLayout.isShown()) {
            //更新面板信息
            long classTime = activity.getClassTime();
            // classTime is divided by 1000 before formatting, so 125000 becomes 125; zero selects
            // the not-started text, which then fills the template's %s.
            String timeText = classTime == 0 ? "当前尚未开始上课" : WxUtils.makeChineseTimeString((int) (classTime / 1000));
            String infoTemplate = classTime == 0 ? "%s\n未进入教室学员：" : "当前课程进行时间：%s\n未进入教室学员：";
            //未进入教室人数
            int notLivingUserCount = 0;
            //课程上学员数量
            int studentCount = 0;
            List<Room.User> users = activity.getRoomData().users;
            boolean ischange = false;
            if (users != null) {
                for (Room.User user : users) {
                    // Non-students are skipped and count toward neither number.
                    if (!user.isStudent()) {
                        continue;
                    }
                    if (user.living) {
                        //如果用户已进入教室，则从未进入教室列表中移除
                        if (notLivingUsers.contains(user)) {
                            notLivingUsers.remove(user);
                            ischange = true;
                        }
                    } else {
                        //未进入教室
                        if (!notLivingUsers.contains(user)) {
                            ischange = true;
                            notLivingUsers.add(user);
                        }
                        // Counts every absent student in this pass, whether they were just added
                        // or were already listed.
                        ++notLivingUserCount;
                    }
                    ++studentCount;
                }
            }
            if (ischange) {
                // zjAdapter is set here, because zjLayout exists only after showZJ has created
                // both.
                zjAdapter.notifyDataSetChanged();
            }
            // For example, 3 of 20 students absent renders the template text, then 3 in blue at
            // 1.5 times size, then /20.
            Spanny spanny = new Spanny(WxUtils.format(infoTemplate, timeText))
                    .append(String.valueOf(notLivingUserCount), new ForegroundColorSpan(0xFF00B9FF), new RelativeSizeSpan(1.5f))
                    .append("/").append(String.valueOf(studentCount));
            zjInfoView.setText(spanny);
        }
    }

    public void showZJ() {
        if (zjLayout == null) {
            // A ViewStub can be inflated only once, so the null check guards it and later calls
            // only show the panel.
            zjLayout = zjViewStub.inflate();
            zjInfoView = zjLayout.findViewById(R.id.zj_info);
            zjListView = zjLayout.findViewById(R.id.zj_list);
            zjListView.setLayoutManager(new LinearLayoutManager(activity));
            zjAdapter = new ZJAdapter(activity, notLivingUsers);
            zjListView.setAdapter(zjAdapter);
            zjLayout.findViewById(R.id.zj_close_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideZJ();
                }
            });

        }
        zjLayout.setVisibility(View.VISIBLE);
    }

    public void hideZJ() {
        zjLayout.setVisibility(View.GONE);
    }
}
