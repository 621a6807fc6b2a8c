/*
 * Lets the user pick someone in the room to mention. loadUsers reads the host activity's Room,
 * drops null entries and the signed-in user, and puts non-students before students in allUsers;
 * filter then copies the matches for the search text into shownUsers, which the adapter draws. A
 * room change reloads and keeps the search, and reset reloads and clears it. Picking a row hides
 * the keyboard and posts UserSelectedEvent with the user and screen mode, while close and taps
 * outside the panel hide the keyboard and ask WangXiaoActivity to hide the panel.
 */
package com.jalrorix.wangxiao;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrorix.wangxiao.adapter.UserAdapter;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.RoomEvent;
import com.jalrorix.wangxiao.event.UserSelectedEvent;
import com.tencent.qcloud.timchat.utils.TimHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The @-mention picker shown in user_select_frame: everyone in the room except the user, teachers
 * first, filtered by the search box. Picking a row posts UserSelectedEvent (the input fragments
 * insert the mention and the host hides this panel); the close button just hides the panel.
 */
public class SelectUserFragment extends BaseFragment {

    private EditText searchView;
    private TextView emptyView;
    private RecyclerView listView;
    private UserAdapter adapter;
    /**
     * The rows the adapter draws; this list is handed to the adapter once, so filter refills it in
     * place instead of replacing it.
     */
    private final List<TimHelper.SearchableUser<Room.User>> shownUsers = new ArrayList<>();
    /**
     * Everyone who can be picked, teachers before students, without the signed-in user; rebuilt by
     * loadUsers.
     */
    private final List<Room.User> allUsers = new ArrayList<>();

    public static SelectUserFragment newInstance() {
        return new SelectUserFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wx_new_fragment_select_user, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchView = view.findViewById(R.id.wx_new_select_user_search);
        emptyView = view.findViewById(R.id.wx_new_select_user_empty);
        listView = view.findViewById(R.id.wx_new_select_user_list);
        view.findViewById(R.id.wx_new_select_user_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // Taps on the dimmed area around the panel close it as well.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        adapter = new UserAdapter(shownUsers, getContext());
        adapter.setOnItemClickListener(new UserAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // A position outside shownUsers is ignored, so nothing is posted for it.
                if (position < 0 || position >= shownUsers.size()) {
                    return;
                }
                select(shownUsers.get(position).getUser());
            }
        });
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit filters again from allUsers, so deleting characters widens the list
                // again.
                filter(s.toString());
            }
        });
        // Fills the list as soon as the views exist.
        loadUsers();
    }

    /**
     * Shows the full list again with an empty search box, for the next time the panel opens.
     */
    public void reset() {
        // Before the view exists there is nothing to reset; onViewCreated loads a fresh list
        // anyway.
        if (searchView == null) {
            return;
        }
        loadUsers();
        // loadUsers has just filtered with the old text, and setText triggers the watcher, which
        // filters again with the empty text and shows everyone.
        searchView.setText("");
        listView.scrollToPosition(0);
    }

    /**
     * Closes the soft keyboard of the search box.
     */
    public void hideInput() {
        if (searchView == null || getContext() == null) {
            return;
        }
        // Focus is cleared first, so the search box does not keep the cursor after the keyboard
        // closes.
        searchView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoomChanged(RoomEvent event) {
        // Events before the view exists are ignored; onViewCreated loads the current room anyway.
        if (searchView == null) {
            return;
        }
        loadUsers();
        // The current search text is applied again after the reload.
        filter(searchView.getText().toString());
    }

    private void select(Room.User user) {
        hideInput();
        UserSelectedEvent event = new UserSelectedEvent();
        event.user = user;
        // The screen mode goes with the event; portrait is used when the fragment has no activity.
        event.mode = activity != null ? activity.getScreenMode() : WangXiaoActivity.MODE_PORTRAIT;
        EventBus.getDefault().post(event);
    }

    private void close() {
        hideInput();
        // Only WangXiaoActivity has a user selector to hide; in other hosts close only hides the
        // keyboard.
        if (activity instanceof WangXiaoActivity) {
            getWxActivity().hideUserSelector();
        }
    }

    private void loadUsers() {
        allUsers.clear();
        Room room = activity == null ? null : activity.getRoomData();
        if (room != null && room.users != null) {
            // -1 when there is no welcome, so nobody is left out unless a user's id is -1.
            long myId = activity.welcome != null ? activity.welcome.id : -1;
            List<Room.User> teachers = new ArrayList<>();
            List<Room.User> students = new ArrayList<>();
            for (Room.User user : room.users) {
                if (user == null || user.id == myId) {
                    continue;
                }
                // Anyone who is not a student counts as a teacher and is listed first; within each
                // group the room's order is kept.
                if (user.isStudent()) {
                    students.add(user);
                } else {
                    teachers.add(user);
                }
            }
            allUsers.addAll(teachers);
            allUsers.addAll(students);
        }
        // Applies the current search to the new list, or shows everyone before the view exists.
        filter(searchView == null ? "" : searchView.getText().toString());
    }

    /**
     * Keeps the users whose name contains the keyword, ignoring case; the keyword goes with each
     * row so the adapter can highlight it.
     */
    private void filter(String keyword) {
        // The trimmed keyword keeps its case for highlighting, while matching uses the Locale.ROOT
        // lower case so it does not depend on the device language. Example: "  Li " becomes "Li",
        // matches on "li" and keeps both "Lily" and "ALI".
        String key = keyword == null ? "" : keyword.trim();
        String lowerKey = key.toLowerCase(Locale.ROOT);
        shownUsers.clear();
        for (Room.User user : allUsers) {
            String name = user.name == null ? "" : user.name;
            // An empty keyword keeps everyone; a user with a null name matches only an empty
            // keyword.
            if (TextUtils.isEmpty(lowerKey) || name.toLowerCase(Locale.ROOT).contains(lowerKey)) {
                shownUsers.add(new TimHelper.SearchableUser<>(user, key));
            }
        }
        // Before onViewCreated creates the adapter only the list is updated.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (emptyView != null) {
            // The empty view shows both when nobody is in the room and when nothing matches the
            // search.
            emptyView.setVisibility(shownUsers.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
