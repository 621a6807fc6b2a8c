/*
 * Shows lesson details from the hosting activity's room data: teacher avatar, title, class name,
 * lesson id, teacher name and flower count, up to two assistant cards, and the count of live
 * students. fillData redraws everything and runs on view creation, room events and received
 * flowers, while join and leave only recount live students. The support, device-check and
 * line-change buttons share a one-second click lockout. The lockout is held in viewClick and
 * cleared by a delayed message that handleMessage consumes.
 */
package com.jalrorix.wangxiao;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.detect.DetectionActivity;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.jalrorix.wangxiao.event.ReceiveFlowerEvent;
import com.jalrorix.wangxiao.event.RoomEvent;
import com.jalrorix.wangxiao.event.UserLeaveEvent;
import com.jalrorix.wangxiao.util.WxUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabLessonFragment extends BaseFragment implements View.OnClickListener {
    private ImageView headView;
    private TextView liveId;
    private TextView liveTeacher;
    private TextView liveNumber;
    private TextView liveFlower;
    private TextView liveInfo;
    private TextView titleView;

    private View zhujiaoRootLayout;
    private View zhujiaoLayout;
    private View aiZhujiaoLayout;
    private ImageView zhujiaoHeadView;
    private TextView zhujiaoNameView;
    private TextView zhujiaoFlowerView;

    private ImageView aiZhujiaoHeadView;
    private TextView aiZhujiaoNameView;
    private TextView aiZhujiaoFlowerView;
    /**
     * True while a click is locked out; onClick sets it, and handleMessage clears it when
     * MSG_VIEW_CLICK arrives 1000 ms later.
     */
    private boolean viewClick;
    private static final int MSG_VIEW_CLICK = 123;

    public static TabLessonFragment newInstance() {
        TabLessonFragment fragment = new TabLessonFragment();
        return fragment;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Consumes only the lockout message; every other message goes to the base handler.
        if (msg.what == MSG_VIEW_CLICK) {
            viewClick = false;
            return true;
        }
        return super.handleMessage(msg);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(RoomEvent roomEvent) {
        fillData();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wx_tab_lesson, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView(view);
        fillData();
    }

    private void findView(View view) {
        headView = view.findViewById(R.id.live_head);
        titleView = view.findViewById(R.id.live_title);
        // Selecting the title TextView lets a marquee scroll run, if the layout enables one.
        titleView.setSelected(true);
        liveNumber = view.findViewById(R.id.live_number);
        liveInfo = view.findViewById(R.id.live_info);
        liveTeacher = view.findViewById(R.id.live_teacher);
        liveFlower = view.findViewById(R.id.live_flower);
        liveId = view.findViewById(R.id.live_id);
        zhujiaoRootLayout = view.findViewById(R.id.zhujiaoRootLayout);
        zhujiaoLayout = view.findViewById(R.id.zhujiao_layout);
        aiZhujiaoLayout = view.findViewById(R.id.zhujiao_ai_layout);
        zhujiaoHeadView = view.findViewById(R.id.live_zhujiao_head);
        zhujiaoNameView = view.findViewById(R.id.live_zhujiao_title);
        zhujiaoFlowerView = view.findViewById(R.id.live_zhujiao_flower);
        aiZhujiaoHeadView = view.findViewById(R.id.live_aizhujiao_head);
        aiZhujiaoNameView = view.findViewById(R.id.live_aizhujiao_title);
        aiZhujiaoFlowerView = view.findViewById(R.id.live_aizhujiao_flower);

        View kefu = view.findViewById(R.id.wx_lesson_kefu);
        View device = view.findViewById(R.id.wx_lesson_device);
        kefu.setOnClickListener(this);
        device.setOnClickListener(this);
        view.findViewById(R.id.wx_change_line).setOnClickListener(this);

        headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the detail view with argument 3 for the teacher; the assistant card passes
                // 1 and the AI assistant card passes 0.
                getWxActivity().showZhuJiaoDetail(3);
            }
        });
    }

    private void fillData() {
        // Nothing is drawn until both the room and its lesson are present.
        Room room = activity.getRoomData();
        if (room == null || room.lesson == null)
            return;
        // One options object is shared by all three avatar loads: placeholder, source data cached
        // on disk, no fade, circle crop.
        RequestOptions options = new RequestOptions().
                placeholder(R.drawable.wx_default_icon).
                diskCacheStrategy(DiskCacheStrategy.DATA).
                dontAnimate().circleCrop();

        Glide.with(this).load(room.lesson.teacher_head_img).apply(options).into(headView);
        liveInfo.setText(room.cls.class_name);
        titleView.setText(room.lesson.lesson_name);
        liveId.setText(WxUtils.format("课堂ID：%d", room.lesson.id));
        liveTeacher.setText(WxUtils.format("授课老师：%s", room.lesson.teacher_name));
        Room.User teacher = room.getUser(room.lesson.teacher_id);
        // A teacher not found among the room's users shows 0 flowers.
        int teacherCount = teacher != null ? teacher.flower_count : 0;
        liveFlower.setText(WxUtils.format("鲜花：%d朵", teacherCount));

        // Each assistant card is filled and made clickable only when that user is found in the
        // room; otherwise its views keep whatever they showed before.
        Room.User zhujiao = room.getUser(room.lesson.instructor_id);
        if (zhujiao != null) {
            Glide.with(this).load(room.lesson.instructor_head_img).apply(options).into(zhujiaoHeadView);
            zhujiaoNameView.setText(WxUtils.format("%s", room.lesson.instructor_name));

            int zhujiaoCount = zhujiao != null ? zhujiao.flower_count : 0;
            // Assistant flower counts go through Utils.formatCount, while the teacher's count uses
            // a plain %d.
            zhujiaoFlowerView.setText("鲜花：" + Utils.formatCount(activity, zhujiaoCount) + "朵");
            zhujiaoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getWxActivity().showZhuJiaoDetail(1);
                }
            });
        }
        Room.User aiZhujiao = room.getUser(room.lesson.AI_instructor_id);
        if (aiZhujiao != null) {
            Glide.with(this).load(room.lesson.AI_instructor_head_img).apply(options).into(aiZhujiaoHeadView);
            aiZhujiaoNameView.setText(WxUtils.format("%s", room.lesson.AI_instructor_name));

            int zhujiaoCount = aiZhujiao != null ? aiZhujiao.flower_count : 0;
            aiZhujiaoFlowerView.setText("鲜花：" + Utils.formatCount(activity, zhujiaoCount) + "朵");
            aiZhujiaoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getWxActivity().showZhuJiaoDetail(0);
                }
            });
        }
        // The shared assistant container is hidden only when neither assistant is found. If either
        // is found, it is shown.
        if (zhujiao == null && aiZhujiao == null) {
            zhujiaoRootLayout.setVisibility(View.GONE);
        } else {
            zhujiaoRootLayout.setVisibility(View.VISIBLE);
        }

        // Only users that are students and have living set are counted; for example, 5 students
        // with 2 offline show 3.
        List<Room.User> students = new ArrayList<>();
        for (Room.User user : room.users) {
            if (user.isStudent() && user.living) {
                students.add(user);
            }
        }
        int studentCount = students.size();
        liveNumber.setText(WxUtils.format("上课人数：%d", studentCount));
    }

    @Override
    public void onClick(View v) {
        if (activity == null)
            return;
        // Clicks during the lockout are dropped. The flag is set before dispatch, so pressing any
        // one of the three buttons blocks all of them for 1000 ms.
        if (viewClick) return;
        viewClick = true;
        handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
        if (v.getId() == R.id.wx_lesson_kefu) {
            activity.connectKeFu();
        } else if (v.getId() == R.id.wx_lesson_device) {
            // The camera is stopped first, then the device detection activity is launched.
            getWxActivity().stopCamera();
            startActivity(new Intent(getActivity(), DetectionActivity.class));
        } else if (v.getId() == R.id.wx_change_line){
            getWxActivity().changeLine();
        }
    }

    /**
     * Recounts live students with the same filter as fillData and leaves all other fields as they
     * are; the leave handler below does the same.
     */
    @Override
    public void onUserJoin(NewEnterEvent newEnterEvent) {
        Room room = activity.getRoomData();
        if (room != null) {
            List<Room.User> students = new ArrayList<>();
            for (Room.User user : room.users) {
                if (user.isStudent() && user.living) {
                    students.add(user);
                }
            }
            int studentCount = students.size();
            liveNumber.setText(WxUtils.format("上课人数：%d", studentCount));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLeave(UserLeaveEvent userLeaveEvent) {
        Room room = activity.getRoomData();
        if (room != null) {
            List<Room.User> students = new ArrayList<>();
            for (Room.User user : room.users) {
                if (user.isStudent() && user.living) {
                    students.add(user);
                }
            }
            int studentCount = students.size();
            liveNumber.setText(WxUtils.format("上课人数：%d", studentCount));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReciveFlower(ReceiveFlowerEvent mReceiveFlowerEvent) {
        fillData();
    }

    /**
     * Hands the teacher avatar view to callers outside the fragment.
     */
    public View getTeacherView() {
        return headView;
    }
}
