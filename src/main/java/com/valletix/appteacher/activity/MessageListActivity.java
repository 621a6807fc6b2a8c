/*
 * Shows a vertical list of messages backed by MessageAdapter, where a long press on any row opens
 * ScanConfirmationActivity. initViews looks up the views, binds an adapter with that listener and
 * sets the layout manager. initData binds a fresh adapter with the same listener, so whichever of
 * the two runs later leaves its adapter on the list.
 */
package com.valletix.appteacher.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.valletix.appteacher.R;
import com.valletix.appteacher.adapter.MessageAdapter;
import com.valletix.appteacher.base.BaseViewActivity;
import com.valletix.appteacher.listener.OnItemLongClickListener;

@Route(path = "/app/messageList")
public class MessageListActivity extends BaseViewActivity {

    private TextView historyMsgText;
    private RecyclerView msgList;
    private MessageAdapter adapter;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_message_list;
    }

    @Override
    protected void initData() {
        // Binding the adapter here relies on initViews having already assigned msgList; called
        // first, msgList is null.
        adapter = new MessageAdapter(this);
        msgList.setAdapter(adapter);
        // The item and position are ignored: every long-pressed row opens the same screen, with no
        // extras on the Intent.
        adapter.setOnItemClickListener(new OnItemLongClickListener<String>() {
            @Override
            public void onItemLongClick(String item, int position) {
                startActivity(new Intent(MessageListActivity.this, ScanConfirmationActivity.class));
            }
        });

    }

    @Override
    protected void initViews() {
        historyMsgText = findViewById(R.id.history_msg);
        msgList = findViewById(R.id.msg_list);
        adapter = new MessageAdapter(this);
        msgList.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemLongClickListener<String>() {
            @Override
            public void onItemLongClick(String item, int position) {
                startActivity(new Intent(MessageListActivity.this, ScanConfirmationActivity.class));
            }
        });
        // A RecyclerView with no layout manager lays out no rows; this one stacks them vertically.
        msgList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void loadData() {

    }
}
