/*
 * Shows the room's students in a vertical RecyclerView with a divider between rows. Each row shows
 * avatar, name, first contact phone, correct rate as a percentage and online state. The fragment
 * and its adapter share one list object: initData hands it to the adapter, and handleAdapterData
 * clears and refills that same object from the hosting activity's room data, then notifies the
 * adapter. Refreshes come from view creation, stage changes, users joining and users leaving.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrorix.tools.GlideUtil;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.event.UserLeaveEvent;
import com.jalrorix.wangxiao.util.WxUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabClassmatesFragment extends BaseFragment {

    /**
     * Shared by reference with the adapter, so it is cleared and refilled in place rather than
     * replaced once the adapter exists.
     */
    private List<Room.User> userList;
    private ClassMatesAdapter adapter;
    private RecyclerView rv_classmates;

    public static TabClassmatesFragment newInstance() {
        TabClassmatesFragment fragment = new TabClassmatesFragment();
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wx_tab_class_mates, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView(view);
        initData();
    }

    private void findView(View view) {
        rv_classmates = view.findViewById(R.id.rv_classmates);
    }

    /**
     * Must run after findView, since it configures rv_classmates; it builds the list, layout and
     * adapter, then fills the list from the current room data.
     */
    private void initData() {
        userList = new ArrayList<>();
        adapter = new ClassMatesAdapter(userList);
        rv_classmates.setLayoutManager(new LinearLayoutManager(activity));
        rv_classmates.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        rv_classmates.setAdapter(adapter);
        handleAdapterData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent event) {
        // No refresh happens while no stage is set. Once a stage exists, a null or empty list is
        // always refilled. A list that already has rows is refilled only when the current stage is
        // the one named here.
        if (activity.currentStage == null || (userList != null && userList.size() != 0 && !activity.isCurrentStage("中断答题结果公示"))) return;
        handleAdapterData();
    }

    /**
     * Join and leave both rebuild the whole list instead of inserting or removing a single row.
     */
    @Override
    public void onUserJoin(NewEnterEvent event) {
        handleAdapterData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLeave(UserLeaveEvent event) {
        handleAdapterData();
    }

    private void handleAdapterData() {
        // Returns with the current rows left untouched when there is no activity, no room data or
        // no student list.
        if (activity == null || activity.getRoomData() == null ||
                activity.getRoomData().getStudents(false) == null)
            return;
        if (userList == null) {
            userList = new ArrayList<>();
        } else {
            userList.clear();
        }
        userList.addAll(activity.getRoomData().getStudents(false));
        // A full notify is used because the refill can add, remove or reorder any rows.
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds rows from the list it was given, which is the fragment's shared list; image loading
     * and inflation use the hosting activity.
     */
    class ClassMatesAdapter extends RecyclerView.Adapter {
        private List<Room.User> userList;

        public ClassMatesAdapter(List<Room.User> userList) {
            this.userList = userList;
        }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View mView = LayoutInflater.from(activity).inflate(R.layout.layout_wx_classmates_item, viewGroup, false);
            return new ClassMatesHolder(mView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ClassMatesHolder classMatesHolder = (ClassMatesHolder) holder;
            Room.User user = userList.get(position);
            if (activity != null) {
                // The avatar loads only while an activity is attached; the default icon is passed
                // as both placeholder and error image.
                GlideUtil.loadCircleImage(activity, classMatesHolder.iv_header, user.head_img, R.drawable.default_icon, R.drawable.default_icon);
            }
            classMatesHolder.tv_name.setText(user.name);
            // Only the first contact's phone is shown. Otherwise the text is cleared, so a
            // recycled row doesn't keep the previous user's number.
            if (user.contacts != null && user.contacts.size() > 0) {
                classMatesHolder.tv_phone_num.setText(user.contacts.get(0).phone);
            } else {
                classMatesHolder.tv_phone_num.setText("");
            }
            // correct_rate is read as a fraction: 0.857 times 100 is 85.7, which the cast
            // truncates to 85. The escaped %% then prints a literal percent sign after it.
            int rate = (int) (user.correct_rate * 100);
            classMatesHolder.tv_correct_rate.setText(WxUtils.format("本课准确率：%d%%", rate));
            classMatesHolder.tv_state.setText(user.living ? "在线" : "离线");
        }

        @Override
        public int getItemCount() {
            int size = userList == null ? 0 : userList.size();
            return size;
        }

        @Override
        public long getItemId(int position) {
            // Returns the row position as the id, so an id follows the slot rather than the user.
            return position;
        }
    }

    /**
     * Looks up the row's child views once per inflated row so that binding only sets values.
     */
    class ClassMatesHolder extends RecyclerView.ViewHolder {
        ImageView iv_header;
        TextView tv_name;
        TextView tv_phone_num;
        TextView tv_correct_rate;
        TextView tv_state;

        public ClassMatesHolder(View view) {
            super(view);
            iv_header = view.findViewById(R.id.iv_header);
            tv_name = view.findViewById(R.id.tv_name);
            tv_phone_num = view.findViewById(R.id.tv_phone_num);
            tv_correct_rate = view.findViewById(R.id.tv_correct_rate);
            tv_state = view.findViewById(R.id.tv_state);
        }
    }

}
