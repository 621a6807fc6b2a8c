/*
 * Chat tab that shows the host's message list in a RecyclerView and switches between a loading
 * spinner, a retry button and the list according to the host's IM status. EventBus events for
 * status changes, screen-mode changes and refreshes arrive on the main thread and either rebuild
 * the view state or keep the list at its bottom. When a new message arrives while the reader has
 * scrolled up, a tip is shown instead of jumping. All of these paths share one delayed scroll
 * runnable. Avatar taps open a dialog chosen from the sender's and the reader's roles.
 */
package com.jalrorix.wangxiao;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrorix.commonlib.listener.RecyclerviewScrollListener;
import com.jalrorix.commonlib.view.emojicon.TimEmojiconMenu;
import com.jalrorix.util.Logger;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.ImRefreshEvent;
import com.jalrorix.wangxiao.event.ImStatusEvent;
import com.jalrorix.wangxiao.event.ScreenChangedEvent;
import com.tencent.qcloud.timchat.adapters.ChatContextInterface;
import com.tencent.qcloud.timchat.adapters.WxChatAdapter;
import com.tencent.qcloud.timchat.message.Msg;
import com.tencent.qcloud.timchat.message.NTimMessage;
import com.tencent.qcloud.timchat.presentation.presenter.ImPresenter;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseImFragment extends InputFragment implements ChatContextInterface {
    private static final String TAG = "BaseImFragment";
    private RecyclerView messageRecyclerView;
    private LinearLayoutManager layoutManager;
    private WxChatAdapter wxChatAdapter;
    /**
     * Time of the last accepted avatar tap; starting at 0 lets the first tap through.
     */
    private long lastAvatarClickTime = 0;
    /**
     * EventBus registration happens in onCreate, before the view exists, so handlers and
     * updateImUi return early until this is true.
     */
    private boolean viewInit = false;

    private TextView newMessageTip;
    private ProgressBar progressBar;
    private TextView retryButton;
    /**
     * Position from the most recent onNewMessage; -1 when nothing is laid out.
     */
    private int lastItem;

    public static BaseImFragment newInstance() {
        BaseImFragment fragment = new BaseImFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_im, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageRecyclerView = view.findViewById(R.id.messageList);
        findChatView(view);
        initChatInput();
        setInputStyle();
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        messageRecyclerView.setLayoutManager(layoutManager);
        progressBar = view.findViewById(R.id.progress);
        retryButton = view.findViewById(R.id.retry);
        // Set on the main thread before updateImUi runs below, and event handlers also run on that
        // thread, so no handler sees true before the adapter is built at the end of this method.
        viewInit = true;
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loginIm();
            }
        });
        newMessageTip = view.findViewById(R.id.newMessageTip);
        newMessageTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guarded because an empty list would otherwise scroll to position -1.
                if (wxChatAdapter.getItemCount() > 0)
                    messageRecyclerView.smoothScrollToPosition(wxChatAdapter.getItemCount() - 1);
                activity.refreshIm(true, false, false);
            }
        });

        messageRecyclerView.addOnScrollListener(new RecyclerviewScrollListener() {
            @Override
            public void onLastItemVisible() {
                Logger.d("onLastItemVisible");
                hideNewMessageTip();
            }

            @Override
            public void onScrollDirection(boolean down) {
                Logger.d("onScrollDirection:" + down);
                resetInput();
            }
        });

        // The adapter must exist before any scroll runnable runs, because the runnable reads its
        // item count without a null check.
        initMessageAdapter();
        updateImUi();
    }

    public void findChatView(View view){
        chatInput = view.findViewById(R.id.chatInput);
        // Requires the host to be a WangXiaoActivity, since getWxActivity() returns null
        // otherwise; the emoji menu is attached hidden and only when hasIM is set.
        if (getWxActivity().hasIM) {
            TimEmojiconMenu emotion = view.findViewById(R.id.chatEmoj);
            emotion.setVisibility(View.GONE);
            chatInput.setEmojiconMenu(emotion);
        }

        View flowerLayout = view.findViewById(R.id.flowerLayout);
        View iv_send_flower = view.findViewById(R.id.iv_send_flower);
        View cl_send_teacher = view.findViewById(R.id.sendToTeacher);
        View ll_send_assistant = view.findViewById(R.id.sendToAssistant);

        View sendToAI = view.findViewById(R.id.sendToAI);
        ImageView role1 = view.findViewById(R.id.role1);
        ImageView role2 = view.findViewById(R.id.role2);
        ImageView role3 = view.findViewById(R.id.role3);
        TextView roleTip1 = view.findViewById(R.id.roleTip1);
        TextView roleTip2 = view.findViewById(R.id.roleTip2);
        TextView roleTip3 = view.findViewById(R.id.roleTip3);
        // Hands the role, flower and container views to the setters inherited from InputFragment.
        setSendToTeacher(cl_send_teacher, roleTip1, role1);
        setSendToAssistant(ll_send_assistant, roleTip2, role2);
        setSendToAI(sendToAI, roleTip3, role3);
        setFlowerNum(view.findViewById(R.id.flowerNum));
        setImContainer((ViewGroup) view);
        setFlowerLayout(flowerLayout);
        setIvSendFlower(iv_send_flower);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateUi(ImStatusEvent event) {
        updateImUi();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onScreenModeChanged(ScreenChangedEvent event) {
        super.onScreenModeChanged(event);
        // Screen-mode events can arrive before the view is built.
        if (!viewInit) return;
        updateImUi();
        // Removing before posting merges a burst of events into one scroll, 50 ms after the last
        // one.
        messageRecyclerView.removeCallbacks(runnable);
        messageRecyclerView.postDelayed(runnable, 50);
    }

    public void updateImUi() {
        if (!viewInit) return;
        // This local shadows the activity field and is null when the host is not a
        // WangXiaoActivity.
        WangXiaoActivity activity = getWxActivity();
        if (activity == null) {
            return;
        }
        int status = activity.getImStatus();
        // Status 0 or 1 shows the spinner and status 3 shows retry; any other value, for example
        // 2, shows the list and input.
        if (status == 1 || status == 0) {
            retryButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            messageRecyclerView.setVisibility(View.GONE);
            hideChatInput();
            hideNewMessageTip();
            hideFlowerAndResetChatInput();
        } else if (status == 3) {
            retryButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            messageRecyclerView.setVisibility(View.GONE);
            hideChatInput();
            hideNewMessageTip();
            hideFlowerAndResetChatInput();

        } else {
            retryButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            messageRecyclerView.setVisibility(View.VISIBLE);
            showChatInput();
            // The list is fetched again from timHelper in case the host has replaced it since the
            // adapter was built.
            initMessageAdapter();
            // The list was hidden until now, so a scroll asked for before it was laid out did nothing.
            messageRecyclerView.postDelayed(runnable, 50);
        }

    }

    private void initMessageAdapter() {
        if (wxChatAdapter == null) {
            // The adapter is built over the list held by timHelper, so messages added to that list
            // appear after notifyDataSetChanged.
            wxChatAdapter = new WxChatAdapter(this, activity.timHelper.getMessageList());
            messageRecyclerView.setAdapter(wxChatAdapter);
        } else {
            wxChatAdapter.setMessageList(activity.timHelper.getMessageList());
        }
        notifyDataSetChanged();
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // An empty list is skipped, because scrolling to position -1 is not valid.
            if (wxChatAdapter.getItemCount() > 0) {
                Logger.i(TAG, "run: " + wxChatAdapter.getItemCount());
                // 滚动到列表底部：滚动之后可见最后一个是指定的position对应的view
                layoutManager.scrollToPosition(wxChatAdapter.getItemCount() - 1);
                hideNewMessageTip();
            }
        }
    };

    public void onNewMessage(boolean isAtMe) {
        if (!viewInit) return;
        lastItem = layoutManager.findLastVisibleItemPosition();
        // Drops any pending scroll so that, when the tip is shown, the list does not jump to the
        // bottom anyway.
        messageRecyclerView.removeCallbacks(runnable);
        // The tip is shown only when the reader is more than one item above the end: with 20
        // items, last visible 15 is below 18, so the tip appears; last visible 18 or 19, or -1
        // when nothing is laid out, scrolls to the bottom instead.
        if (lastItem > -1 && lastItem < wxChatAdapter.getItemCount() - 2) {
            showNewMessageTip(isAtMe);
        } else {
            messageRecyclerView.postDelayed(runnable, 50);
        }
        notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(ImRefreshEvent event) {
        // No adapter means the view has not been built yet, so there is nothing to refresh.
        if (wxChatAdapter == null) return;
        // forceToBottom takes priority over showNewMessage; if neither flag is set, the list is
        // only redrawn.
        if (event.forceToBottom) {
            if (wxChatAdapter.getItemCount() > 0)
                messageRecyclerView.smoothScrollToPosition(wxChatAdapter.getItemCount() - 1);
            hideNewMessageTip();
            notifyDataSetChanged();
        }else if (event.showNewMessage) {
            onNewMessage(event.hasAtMe);
        } else {
            notifyDataSetChanged();
        }
    }

    public void notifyDataSetChanged() {
        if (wxChatAdapter != null) {
            wxChatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAvatarClick(int position, View view) {
        long currentTime = System.currentTimeMillis();
        long clickTimeInterval = currentTime - lastAvatarClickTime;
        // Taps within one second of the last accepted tap are ignored: accepted at 5000 ms, a tap
        // at 5800 is dropped and one at 6000 passes.
        if (clickTimeInterval < 1000) {
            return;
        }
        if (activity == null) {
            return;
        }
        // The timestamp is stored only after the null check, so a tap rejected for lack of an
        // activity does not start the one-second window.
        lastAvatarClickTime = currentTime;
        List<Msg> list = wxChatAdapter.getMessageList();
        // Guards against a position left over from a list that has since shrunk.
        if (position < list.size()) {
            Msg msg = list.get(position);
            if (msg instanceof NTimMessage) {
                NTimMessage message = (NTimMessage) msg;
                Room room = activity.getRoomData();
                if (room == null) {
                    return;
                }
                Room.User user = room.getUser(message.getSender());
                // Both sender and reader must be room members for any dialog to open.
                Room.User self = room.getUser(activity.welcome.id);
                if (user == null || self == null) {
                    return;
                }
                if (user.isAIInstructor()) { //AI老师，不能点击聊天框外弹窗
                    return;
                }
                // For someone else's message, a student reader gets the student dialog and any
                // other role gets the teacher dialog, which also receives the deleted flag. For
                // one's own message, only an instructor gets a dialog, and not when the message is
                // deleted.
                if (!message.isSelf()) {
                    // Friend lookup uses the sender's id with the "nmb_" prefix.
                    boolean isFriend = ImPresenter.getInstance().isFriend("nmb_" + user.id);
                    if (self.isStudent()) {
                        getWxActivity().showStudentDialog(message.getMsgId(), message.getSummary(), user, isFriend);
                    } else {
                        getWxActivity().showTeacherDialog(message.getMsgId(), message.getSummary(), user, isFriend, message.hasDelete);
                    }
                } else {
                    if (self.isInstructor()) {
                        if (message.hasDelete) return;
                        getWxActivity().showInstructorDialog(message.getMsgId(), user);
                    }
                }
            }
        }
    }

    @Override
    public void changeCheckStatus(int position, View v) {

    }

    @Override
    public void shakeImmediately() {

    }

    @Override
    public void onMessageLayoutLongClick(int position, View v) {

    }

    @Override
    public void resendMessage(int position, View view) {

    }

    @Override
    public void checkStatusChangeInDelMode(int position, boolean checked, View v) {

    }

    @Override
    public boolean getIsDeleteMode() {
        // Delete mode is never on here, which is why the selection callbacks above are empty.
        return false;
    }

    @Override
    public void navToImageview(NTimMessage msg) {

    }

    private void hideNewMessageTip() {
        newMessageTip.setVisibility(View.GONE);
    }

    private void showNewMessageTip(boolean isAtMe) {
        newMessageTip.setVisibility(View.VISIBLE);
        if (isAtMe) {
            newMessageTip.setText("有人@我");
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.wx_ic_new_message_tip);
            // setCompoundDrawables draws using the drawable's own bounds, so they are set to its
            // minimum size first; without this, nothing is drawn.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            newMessageTip.setCompoundDrawables(drawable, null, null, null);
        } else {
            newMessageTip.setText("你有新消息");
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.wx_ic_new_message_tips);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            newMessageTip.setCompoundDrawables(drawable, null, null, null);
        }
    }
}
