/*
 * Shows the current user's score tab in a live classroom: their head, name, team and rank, a grid
 * of per-exercise scores, and either a grid of students who have entered or a two-team PK panel.
 * Main-thread EventBus handlers for room updates, stage changes, group assignment and users
 * leaving, plus the overridden onUserJoin, all lead into fillData, updateUserInfo,
 * updateJoinNumber and updatePkResult. Each of these re-reads room data from the host activity
 * every time it runs. The head grids are sized once, from the room user count in handleEvent. The
 * current stage name decides which panel is visible and which win badges are used.
 */
package com.jalrorix.wangxiao;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.valletix.wangxiao_base.HeadGridView;
import com.jalrorix.commonlib.view.CircleImageView;
import com.jalrorix.simplifyspan.SimplifySpanBuild;
import com.jalrorix.simplifyspan.unit.SpecialTextUnit;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.AsignGroupEvent;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.jalrorix.wangxiao.event.RoomEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.event.UserLeaveEvent;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.view.HeadTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabPointFragment extends BaseFragment {
    /**
     * Cover drawables for the first three tiles of a team grid, indexed by tile position. Only a
     * ranked user in tiles 0 to 2 gets one.
     */
    private static final int[] RANKS = new int[]{R.drawable.wx_rank_first, R.drawable.wx_rank_second, R.drawable.wx_rank_third};
    private ScrollView scrollView;
    private ImageView userHeadView;
    private TextView userNameView;
    private TextView userGroupView;
    private TextView userScoreView;
    private LinearLayout userGroupLayout;
    private TextView userJoinNumView;
    private ImageView ivPkResult1;
    private ImageView ivPkResult2;
    private ImageView ivPkSuccess1;
    private ImageView ivPkSuccess2;

    private ConstraintLayout groupStartLayout;
    private HeadGridView headerViewContainer1;
    private HeadGridView headerViewContainer2;
    private CircleImageView groupPkHeader1;
    private TextView tvGroupName1;

    private TextView tvGroupSlogan1;

    private TextView tvGroupScore1;
    private CircleImageView groupPkHeader2;
    private TextView tvGroupName2;

    private TextView tvGroupSlogan2;

    private TextView tvGroupScore2;

    private GridView answerList;
    /**
     * Per-exercise scores of the current user, taken as a reference from the room user in
     * updateUserInfo. AnswerAdapter reads this field directly, so it is assigned before
     * notifyDataSetChanged is called. A -2 entry ends the answered exercises, and -1 is displayed
     * as 0.
     */
    private List<Long> exerciseResults;
    private TextView tvScoreDetail;
    private AnswerAdapter answerAdapter;
    private View divider1, divider2, divider3;
    private HeadGridView gridGroupNotStartView;
    /**
     * Image targets, one per tile, allocated in handleEvent to match the grid sizes. A tile keeps
     * its target, so reloading an image goes through the same target object.
     */
    private HeadTarget[] unGroupheadTargets;
    private HeadTarget[] groupheadTargets1;
    private HeadTarget[] groupheadTargets2;
    /**
     * Set once the grids have been sized from a nonzero user count, so later RoomEvents do not
     * resize them or reallocate the target arrays.
     */
    private boolean headerSet;

    public static TabPointFragment newInstance() {
        return new TabPointFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wx_tab_point, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before fillData, because every update method writes into these
        // fields. fillData here covers room data that was loaded before the view existed; later
        // changes arrive through events.
        findView(view);
        fillData();
    }

    private void findView(View view) {
        scrollView = view.findViewById(R.id.sl);
        userHeadView = view.findViewById(R.id.user_head);
        userNameView = view.findViewById(R.id.user_name);
        userGroupView = view.findViewById(R.id.user_group);
        userScoreView = view.findViewById(R.id.user_score);
        tvScoreDetail = view.findViewById(R.id.tvScoreDetail);
        userScoreTitle = view.findViewById(R.id.user_score_title);
        // Tapping the score title opens the score explanation, but only when the host activity is
        // a WangXiaoActivity.
        userScoreTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity instanceof WangXiaoActivity){
                    ((WangXiaoActivity) activity).showScoreExplain();
                }
            }
        });
        divider1 = view.findViewById(R.id.divider1);
        divider2 = view.findViewById(R.id.divider2);
        divider3 = view.findViewById(R.id.divider3);
        answerList = view.findViewById(R.id.answerList);
        userGroupView.setSelected(true);

        userGroupLayout = view.findViewById(R.id.wx_fenzu_right_layout);
        userJoinNumView = view.findViewById(R.id.wx_fenzu_join_num);
        gridGroupNotStartView = view.findViewById(R.id.wx_fenzu_group_grid);
        headerViewContainer1 = view.findViewById(R.id.group_header_container1);
        headerViewContainer2 = view.findViewById(R.id.group_header_container2);
        groupStartLayout = view.findViewById(R.id.wx_fenzu_right_pk_layout);
        groupPkHeader1 = view.findViewById(R.id.wx_fenzu_bottom_group_header1);
        ivPkResult1 = view.findViewById(R.id.wx_fenzu_iv_pk_result1);
        tvGroupName1 = view.findViewById(R.id.wx_fenzu_bottom_group_name1);
        tvGroupName1.setSelected(true);

        tvGroupSlogan1 = view.findViewById(R.id.wx_fenzu_bottom_group_slogan1);
        // The slogan views are optional in the layout, so they are null-checked both here and in
        // updatePkResult.
        if (tvGroupSlogan1 != null) {
            tvGroupSlogan1.setSelected(true);
        }

        tvGroupScore1 = view.findViewById(R.id.wx_fenzu_bottom_group_score1);
        groupPkHeader2 = view.findViewById(R.id.wx_fenzu_bottom_group_header2);
        ivPkResult2 = view.findViewById(R.id.wx_fenzu_iv_pk_result2);
        tvGroupName2 = view.findViewById(R.id.wx_fenzu_bottom_group_name2);
        tvGroupName2.setSelected(true);

        tvGroupSlogan2 = view.findViewById(R.id.wx_fenzu_bottom_group_slogan2);
        if (tvGroupSlogan2 != null) {
            tvGroupSlogan2.setSelected(true);
        }


        tvGroupScore2 = view.findViewById(R.id.wx_fenzu_bottom_group_score2);
        ivPkSuccess1 = view.findViewById(R.id.wx_tab_pk_finish1);
        ivPkSuccess2 = view.findViewById(R.id.wx_tab_pk_finish2);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(RoomEvent event) {
        // Grid sizing runs only once and only when the count is nonzero, so a zero count leaves
        // headerSet false and the next event tries again. The count is clamped to the range 10 to
        // 18 and each team gets half, rounded up. Examples: 5 users gives 10 tiles and 5 per team;
        // 11 users gives 11 tiles and 6 per team; 25 users gives 18 tiles and 9 per team.
        if (!headerSet) {
            int count = activity.getRoomUserCount();
            if (count != 0) {
                if (count < 10) {
                    count = 10;
                }
                if (count > 18) {
                    count = 18;
                }
                headerSet = true;
                if (gridGroupNotStartView != null) {
                    gridGroupNotStartView.setSize(count);
                }
                unGroupheadTargets = new HeadTarget[count];
                // each of the two groups shows half of the heads
                count = (count + 1) / 2;
                if (headerViewContainer1 != null) {
                    headerViewContainer1.setSize(count);
                }
                if (headerViewContainer2 != null) {
                    headerViewContainer2.setSize(count);
                }
                groupheadTargets1 = new HeadTarget[count];
                groupheadTargets2 = new HeadTarget[count];
            }
        }
        // fillData runs on every RoomEvent, whether or not the grids were sized by this call.
        fillData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent event) {
        // While no stage is known, panel visibility is left unchanged.
        if (activity.currentStage == null) {
            return;
        }
        // The first two stage names show the entered-students grid and refresh the join count. The
        // next three show the team panel without touching scores. Any other stage shows the team
        // panel and recomputes scores and badges.
        if (activity.isCurrentStage("课前预习") || activity.isCurrentStage("课程准备中")) {
            if (userGroupLayout != null && groupStartLayout != null) {
                userGroupLayout.setVisibility(View.VISIBLE);
                groupStartLayout.setVisibility(View.GONE);
                updateJoinNumber();
            }
        } else if (activity.isCurrentStage("学员翻牌中") || activity.isCurrentStage("学员翻牌结果")
                || activity.isCurrentStage("分组结果公示")) {
            if (userGroupLayout != null && groupStartLayout != null) {
                userGroupLayout.setVisibility(View.GONE);
                groupStartLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (userGroupLayout != null && groupStartLayout != null) {
                userGroupLayout.setVisibility(View.GONE);
                groupStartLayout.setVisibility(View.VISIBLE);
                updatePkResult();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAssignGroup(AsignGroupEvent event) {
        // A group assignment changes both the user's own team line and the two team panels, so
        // both are refreshed.
        updateUserInfo();
        updatePkResult();
    }


    @Override
    public void onUserJoin(NewEnterEvent event) {
        // The join count and the entry sound are tied to the first two stages only. refreshHeader
        // in between redraws the team panels only when the newcomer is a grouped student.
        if (activity.isCurrentStage("课前预习") || activity.isCurrentStage("课程准备中")) {
            updateJoinNumber();
        }
        refreshHeader(event.user);
        if (activity.isCurrentStage("课前预习") || activity.isCurrentStage("课程准备中")) {
            activity.playSound("01课前预习-学员进入.mp3");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLeave(UserLeaveEvent event) {
        if (activity.isCurrentStage("课前预习") || activity.isCurrentStage("课程准备中")) {
            updateJoinNumber();
        } else {
            // Outside the first two stages, the leaving user is looked up by id. The team panels
            // are redrawn only if room data still holds that user.
            Room.User user = activity.getRoomData().getUser(event.id);
            if (user != null) {
                refreshHeader(user);
            }
        }
    }

    private void updateJoinNumber() {
        // Total counts every student, while the grid and the first number show only students whose
        // living flag is set. For example, 8 students with 5 living gives a 5/8 label, 5 filled
        // tiles and the remaining tiles cleared. Non-students are skipped for both counts.
        if (userJoinNumView != null && (activity.isCurrentStage("课前预习") || activity.isCurrentStage("课程准备中"))) {
            Room roomData = activity.getRoomData();
            if (roomData == null || roomData.users == null) {
                return;
            }
            final List<Room.User> users = new ArrayList<>();
            int total = 0;
            for (Room.User user : roomData.users) {
                if (!user.isStudent()) {
                    continue;
                }
                if (user.living) {
                    users.add(user);
                }
                total++;
            }
            Logger.i("未分组用户：" + users);
            // The listener captures this call's users list, so a tap maps its tile position to
            // that list. Taps on empty tiles past users.size() are ignored.
            gridGroupNotStartView.setClickCallback(new HeadGridView.OnTileClickListener() {
                @Override
                public void onClicked(int position) {
                    if (position < users.size()) {
                        clickGroupUser(users.get(position));
                    }
                }
            });
            Drawable defaultDrawable = activity.getResources().getDrawable(R.drawable.wx_default_icon);
            // If no RoomEvent has sized the grid yet, targets are created for whatever size the
            // grid currently has.
            if (unGroupheadTargets == null) {
                unGroupheadTargets = new HeadTarget[gridGroupNotStartView.getSize()];
            }
            for (int i = 0; i < gridGroupNotStartView.getSize(); ++i) {
                if (i >= users.size()) {
                    // Tiles past the last living student are cleared with resource 0 and lose
                    // their overlay.
                    gridGroupNotStartView.setDrawableRes(i, 0);
                    gridGroupNotStartView.setCoverDrawableRes(i, 0);
                    gridGroupNotStartView.hideOverlay(i);
                } else {
                    Room.User user = users.get(i);
                    if (unGroupheadTargets[i] == null) {
                        unGroupheadTargets[i] = new HeadTarget(gridGroupNotStartView, i);
                    }
                    GlideUtil.loadDrawable(activity, user.head_img, defaultDrawable, defaultDrawable, false, GlideUtil.MODE_CENTER_CROP, unGroupheadTargets[i]);
                    // The current user's tile gets the rank_me cover with its overlay shown; every
                    // other tile gets the plain stroke cover and no overlay.
                    if (user.id == activity.welcome.id) {
                        gridGroupNotStartView.setCoverDrawableRes(i, R.drawable.wx_rank_me);
                        gridGroupNotStartView.showOverlay(i);
                    } else {
                        gridGroupNotStartView.setCoverDrawableRes(i, R.drawable.wx_fenzu_header_stroke);
                        gridGroupNotStartView.hideOverlay(i);
                    }
                }
            }
            // The number of living students is shown in normal text, followed by a grey 0xff999999
            // unit holding "/" and the total student count.
            SimplifySpanBuild mSimplifySpanBuild = new SimplifySpanBuild(activity, userJoinNumView);
            mSimplifySpanBuild.appendNormalText(String.valueOf(users.size()))
                    .appendSpecialUnit(new SpecialTextUnit("/" + total + "人已进入教室").setSpecialTextColor(0xff999999));
            userJoinNumView.setText(mSimplifySpanBuild.build());
        }
    }

    private void fillData() {
        // Nothing happens while the fragment has no activity. updateJoinNumber and updatePkResult
        // each check their own preconditions.
        if (activity == null) {
            return;
        }
        updateUserInfo();
        updateJoinNumber();
        updatePkResult();
        // updateJoinNumber never changes visibility, so any known stage past the first two forces
        // the team panel to show here.
        if (activity.currentStage != null
                && !activity.isCurrentStage("课前预习")
                && !activity.isCurrentStage("课程准备中")) {
            userGroupLayout.setVisibility(View.GONE);
            groupStartLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateUserInfo() {
        // Reads the current user, found by activity.welcome.id, from room data. Nothing changes if
        // either the room data or that user is missing.
        Room roomData = activity.getRoomData();
        if (roomData == null) {
            return;
        }
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.wx_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .dontAnimate()
                .circleCrop();
        Room.User user = roomData.getUser(activity.welcome.id);
        if (user != null) {
            exerciseResults = user.exercises_results;
            // The first call creates and attaches the adapter. Later calls only notify it, because
            // exerciseResults may now point at a new list.
            if (answerAdapter == null) {
                answerAdapter = new AnswerAdapter();
                answerList.setAdapter(answerAdapter);
            } else {
                answerAdapter.notifyDataSetChanged();
            }
            if (exerciseResults != null && exerciseResults.size() > 0) {
                // The score detail, its grid and the dividers become visible only when the first
                // result is not -2, meaning at least one exercise was answered. Nothing here hides
                // them again.
                if (!(exerciseResults.get(0) == -2)) {
                    tvScoreDetail.setVisibility(View.VISIBLE);
                    answerList.setVisibility(View.VISIBLE);
                    divider1.setVisibility(View.VISIBLE);
                    if(null != divider2){
                        divider2.setVisibility(View.VISIBLE);
                        divider3.setVisibility(View.VISIBLE);
                    }
                }
            }
            boolean isZhuJiao = user.isInstructor();
            Glide.with(this)
                    .load(user.head_img)
                    .apply(requestOptions)
                    .into(userHeadView);
            userNameView.setText(user.name);
            StringBuilder groupBuilder = new StringBuilder();
            // An instructor gets "--" placeholders for team, rank and score.
            if (isZhuJiao) {
                groupBuilder.append("所属战队：--")
                        .append("    ")
                        .append("组内排名：--");
                userGroupView.setText(groupBuilder);
                userScoreView.setText("：--");
            } else {
                // The team is resolved in three steps. It is first looked up by the user's group
                // id. If that fails, it is found by searching each group's member list for the
                // current user's id. If both fail, it shows "--".
                Room.Group group = roomData.getGroup(user.group);
                String groupName = "";
                if (group == null) {
                    if(roomData.groups != null){
                        boolean hasGroup = false;
                        for(Room.Group g : roomData.groups){
                            if(g.user_id_list != null && g.user_id_list.contains(activity.welcome.id)){
                                groupName = "所属战队：" + g.name;
                                hasGroup = true;
                                break;
                            }
                        }
                        if(!hasGroup){
                            groupName = "所属战队：--";
                        }
                    }else{
                        groupName = "所属战队：--";
                    }
                } else {
                    groupName = "所属战队：" + group.name;
                }
                // rank_in_group is zero-based, and -1 means unranked. A rank of 0 shows as 1.
                // While the user is unranked, both the rank and the score show "--".
                groupBuilder.append(groupName)
                        .append("    ")
                        .append("组内排名：")
                        .append(user.rank_in_group == -1 ? "--" : user.rank_in_group + 1);
                userGroupView.setText(groupBuilder);
                String score = "：" + (user.rank_in_group == -1 ? "--" : user.current_score + "分");
                userScoreView.setText(score);
            }
        }
    }

    private void refreshHeader(Room.User user) {
        // Only students with a nonzero group can change the team panels, so nobody else triggers a
        // redraw.
        if (user.isStudent() && user.group != 0) {
            updatePkResult();
        }
    }

    private void updatePkResult() {
        // Runs only once the team panel is bound and room data holds exactly two groups; otherwise
        // nothing changes.
        if (activity == null || groupStartLayout == null) {
            return;
        }
        Room roomData = activity.getRoomData();
        if (roomData == null || roomData.groups == null || roomData.groups.size() != 2) {
            return;
        }
        Room.User user = roomData.getUser(activity.welcome.id);
        Room.Group group0 = roomData.groups.get(0);
        Room.Group group1 = roomData.groups.get(1);
        // the current user's own group is shown first
        Room.Group group2;
        Room.Group group3;
        // The left panel shows the current user's team. Example: groups [A with id 3, B with id 7]
        // and user.group 7 put B on the left and A on the right. If the user is missing or belongs
        // to A, A is shown on the left.
        if (user == null || user.group != group1.id) {
            group3 = group1;
            group2 = group0;
        } else {
            group3 = group0;
            group2 = group1;
        }
        long score1 = 0;
        long score2 = 0;
        // A team whose member list is null or empty scores 0, whatever its score field holds.
        if (group2.user_id_list != null && group2.user_id_list.size() != 0) {
            score1 = group2.score;
        }
        if (group3.user_id_list != null && group3.user_id_list.size() != 0) {
            score2 = group3.score;
        }
        // Member arrays are built per team before drawing. The group header targets are passed in
        // from the fields, so each grid reuses its own targets.
        Room.User[] rankUsers1 = getRankUsers(group2);
        Room.User[] rankUsers2 = getRankUsers(group3);
        updateGroupUser(headerViewContainer1, groupheadTargets1, rankUsers1, activity.welcome.id);
        updateGroupUser(headerViewContainer2, groupheadTargets2, rankUsers2, activity.welcome.id);

        GlideUtil.loadImage(activity, group2.img, R.drawable.wx_default_icon, R.drawable.wx_default_icon,
                false, GlideUtil.MODE_CENTER_CROP, groupPkHeader1);
        // When the layout has no separate score view, the score and name share one text. For
        // example, a score of 120 and a name X give "120分  X".
        if (tvGroupScore1 == null) {
            tvGroupName1.setText(WxUtils.format("%d分  %s", score1, group2.name));
        } else {
            tvGroupName1.setText(group2.name);
            tvGroupScore1.setText(WxUtils.format("%d分", score1));
        }
        if (tvGroupSlogan1 != null) {
            tvGroupSlogan1.setText(group2.slogan);
        }

        GlideUtil.loadImage(activity, group3.img, R.drawable.wx_default_icon, R.drawable.wx_default_icon,
                false, GlideUtil.MODE_CENTER_CROP, groupPkHeader2);
        if (tvGroupSlogan2 != null) {
            tvGroupSlogan2.setText(group3.slogan);
        }
        if (tvGroupScore2 == null) {
            tvGroupName2.setText(WxUtils.format("%d分  %s", score2, group3.name));
        } else {
            tvGroupName2.setText(group3.name);
            tvGroupScore2.setText(WxUtils.format("%d分", score2));
        }
        // In these five named stages, the finish badges mark the team with the higher score and
        // the result badges are hidden. In every other stage, the result badges mark the leader
        // instead. Equal scores show neither badge in either case.
        if (activity.isCurrentStage("回放制作中")
                || activity.isCurrentStage("抢红包准备")
                || activity.isCurrentStage("抢红包中")
                || activity.isCurrentStage("抢红包结果")
                || activity.isCurrentStage("数据保存中")) {
            ivPkResult1.setVisibility(View.INVISIBLE);
            ivPkResult2.setVisibility(View.INVISIBLE);
            if (score1 > score2) {
                ivPkSuccess1.setVisibility(View.VISIBLE);
                ivPkSuccess2.setVisibility(View.INVISIBLE);
            } else if (score1 < score2) {
                ivPkSuccess1.setVisibility(View.INVISIBLE);
                ivPkSuccess2.setVisibility(View.VISIBLE);
            } else {
                ivPkSuccess1.setVisibility(View.INVISIBLE);
                ivPkSuccess2.setVisibility(View.INVISIBLE);
            }
        } else {
            if (score1 > score2) {
                ivPkResult1.setVisibility(View.VISIBLE);
                ivPkResult2.setVisibility(View.INVISIBLE);
            } else if (score1 < score2) {
                ivPkResult1.setVisibility(View.INVISIBLE);
                ivPkResult2.setVisibility(View.VISIBLE);
            } else {
                ivPkResult1.setVisibility(View.INVISIBLE);
                ivPkResult2.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateGroupUser(HeadGridView container, HeadTarget[] headTargets, Room.User[] rankUsers, long userId) {
        // The tap listener captures this call's rankUsers array. Taps past its length are ignored,
        // and a tap on a null slot passes null to clickGroupUser.
        container.setClickCallback(new HeadGridView.OnTileClickListener() {
            @Override
            public void onClicked(int position) {
                if (position < rankUsers.length) {
                    clickGroupUser(rankUsers[position]);
                }
            }
        });
        Drawable defaultDrawable = activity.getResources().getDrawable(R.drawable.wx_default_icon);
        // When no array was passed in, a local one sized to the grid is used for this call only.
        if (headTargets == null) {
            headTargets = new HeadTarget[container.getSize()];
        }
        for (int i = 0; i < container.getSize(); ++i) {
            // Tiles beyond the team's member count are cleared and lose their overlay.
            if (i >= rankUsers.length) {
                container.setDrawableRes(i, 0);
                container.setCoverDrawableRes(i, 0);
                container.hideOverlay(i);
            } else {
                Room.User user = rankUsers[i];
                // A null slot, from an id missing in room data or a gap in the ranks, leaves that
                // tile as it was.
                if(user == null){
                    continue;
                }
                if (headTargets[i] == null) {
                    // The third argument is read from the user's living flag only when the target
                    // is created. An existing target is reused as it is.
                    headTargets[i] = new HeadTarget(container, i, !user.living);
                }
                GlideUtil.loadDrawable(activity, user.head_img, defaultDrawable, defaultDrawable, false, GlideUtil.MODE_CENTER_CROP, headTargets[i]);
                // Cover priority: a ranked user in tiles 0 to 2 gets a medal, even when that user
                // is the current user. Otherwise the current user gets the rank_me cover with the
                // overlay shown, and everyone else gets the stroke cover. An unranked user placed
                // in tile 1 falls through to the later cases.
                if (i < RANKS.length && user.rank_in_group != -1) {
                    container.setCoverDrawableRes(i, RANKS[i]);
                    container.hideOverlay(i);
                } else if (user.id == userId) {
                    container.setCoverDrawableRes(i, R.drawable.wx_rank_me);
                    container.showOverlay(i);
                } else {
                    container.setCoverDrawableRes(i, R.drawable.wx_fenzu_header_stroke);
                    container.hideOverlay(i);
                }
            }
        }
    }

    private Room.User[] getRankUsers(Room.Group group) {
        // Builds an array sized to the member count. Each ranked user goes at index rank_in_group,
        // and a rank at or beyond the size is dropped. Unranked users are collected separately. A
        // null group or member list yields an empty array.
        List<Room.User> outGroupUsers = new ArrayList<>();
        if (group != null && group.user_id_list != null) {
            Logger.d("TabPointFragment", "GroupName = " + group.name + ", user_id_list = " + group.user_id_list);
        } else {
            return new Room.User[0];
        }
        Room.User[] rankUsers = new Room.User[group.user_id_list.size()];
        for (int i = 0; i < group.user_id_list.size(); ++i) {
            long id = group.user_id_list.get(i);
            Room.User user = activity.getRoomData().getUser(id);
            if (user == null) {
                continue;
            }
            if (user.rank_in_group == -1) {
                outGroupUsers.add(user);
            } else if (user.rank_in_group < group.user_id_list.size()) {
                // If two users share a rank, the later one in the id list overwrites the earlier.
                rankUsers[user.rank_in_group] = user;
            }
        }
        // unranked users fill the free slots, after the ranked ones when ranks have no gaps
        int slot = 0;
        // Example: 4 members with ranks 0 and 2 and unranked users U1 and U2 become [rank 0, U1,
        // rank 2, U2]. Slots left over after all unranked users are placed stay null.
        for (int i = 0; i < outGroupUsers.size(); ++i) {
            while (slot < rankUsers.length && rankUsers[slot] != null) {
                ++slot;
            }
            if (slot >= rankUsers.length) {
                break;
            }
            rankUsers[slot++] = outGroupUsers.get(i);
        }
        Logger.i("TabPointFragment", "getRankUsers=" + Arrays.toString(rankUsers));
        return rankUsers;
    }

    private void clickGroupUser(Room.User user) {
        // The click sound always plays. The detail view opens only once room data is loaded.
        activity.playSound("07-点击按钮.mp3");
        if (activity.getRoomData() != null) {
            getWxActivity().showUserDetail(user);
        }
    }

    public View getScoreProblemView() {
        // Returns null until findView has run.
        return userScoreTitle;
    }

    TextView userScoreTitle;

    public void scrollStart() {
        // scrollView is only assigned in findView, so this must run after onViewCreated.
        scrollView.scrollTo(0, 0);
    }

    public View getGridGroupNotStartView() {
        return gridGroupNotStartView;
    }


    class AnswerHolder {
        TextView tvAnswer;
        TextView tvScore;
    }

    /**
     * Shows one row per answered exercise. Because calculateCount stops at the first -2, getView
     * never reads that entry or anything after it. Example: [5, -1, -2, 3] gives two rows, scored
     * 5 and 0.
     */
    class AnswerAdapter extends BaseAdapter {
        // number of answered exercises, up to the first -2 entry
        int calculateCount() {
            if (exerciseResults == null) {
                return 0;
            }
            int count = 0;
            for (int i = 0; i < exerciseResults.size(); i++) {
                if (exerciseResults.get(i) == -2) {
                    return count;
                }
                count++;
            }
            return count;
        }

        @Override
        public int getCount() {
            return calculateCount();
        }

        @Override
        public Object getItem(int i) {
            // The position itself is returned and the item id is always 0; no code here reads
            // either value.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            AnswerHolder holder = null;
            // Standard holder reuse: a new row is inflated and tagged once, and recycled rows read
            // their holder back from the tag.
            if (view == null) {
                holder = new AnswerHolder();
                view = getLayoutInflater().inflate(R.layout.layout_wx_answer_item, viewGroup, false);

                holder.tvAnswer = view.findViewById(R.id.tvAnswer);
                holder.tvScore = view.findViewById(R.id.tvScore);
                view.setTag(holder);
            } else {
                holder = (AnswerHolder) view.getTag();
            }
            long score = exerciseResults.get(i);
            holder.tvAnswer.setText(WxUtils.format("第%s题", WxUtils.formatInteger(i + 1)));
            // A -1 result is shown as 0 points.
            if (score == -1) {
                score = 0;
            }
            holder.tvScore.setText(WxUtils.format("%d分", score));
            return view;
        }
    }
}
