/*
 * Shows one lesson series as a single list with several row kinds. initViews registers one binder
 * per row class on a MultiTypeAdapter that shares the items list. initData reads the series
 * address from the intent, and loadData sends the request whose reply arrives in onDataLoaded.
 * bindSerial then refills items in display order and redraws the list, so items is the only state
 * the adapter and the reply share. Row order comes from the order of the adds, not from the
 * registration order.
 */
package com.valletix.appteacher.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.valletix.appteacher.R;
import com.valletix.appteacher.adapter.entity.BannerItem;
import com.valletix.appteacher.adapter.entity.SectionItem;
import com.valletix.appteacher.adapter.entity.SerialItem;
import com.valletix.appteacher.adapter2.BannerBinder;
import com.valletix.appteacher.adapter2.EvaluationBinder;
import com.valletix.appteacher.adapter2.SectionBinder;
import com.valletix.appteacher.adapter2.SerialBinder;
import com.valletix.appteacher.base.BaseViewActivity;
import com.valletix.appteacher.model.ResponseWrapper;
import com.valletix.appteacher.model.SerialPage;
import com.valletix.appteacher.network.RequestInfo;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

/**
 * One lesson series (extra "url" = serial_url): banner, evaluation card, list title and the
 * levels. A level opens its web page or the application lists; the evaluation card opens its page.
 */
public class SerialActivity extends BaseViewActivity {

    private RecyclerView serialList;
    private MultiTypeAdapter adapter;
    /**
     * Handed to the adapter by reference in initViews, so bindSerial must change this same list in
     * place; assigning a new list would leave the adapter showing the old rows.
     */
    private final List<Object> items = new ArrayList<>();
    private String serialUrl;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_serial;
    }

    @Override
    protected void initViews() {
        // A plain RecyclerView: CRecyclerView accepts only HeaderFooterAdapter.
        serialList = findViewById(R.id.rv_serial);
        serialList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MultiTypeAdapter(items);
        // Every class that bindSerial puts into items has a binder registered here, so a new row
        // kind needs its own register call as well.
        adapter.register(BannerItem.class, new BannerBinder(this));
        adapter.register(SectionItem.class, new SectionBinder(this));
        // The evaluation card is added as the reply's own object, not wrapped in an entity, so its
        // binder is registered on the nested model class.
        adapter.register(SerialPage.SerialEvaluation.class, new EvaluationBinder(this));
        adapter.register(SerialItem.class, new SerialBinder(this));
        serialList.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        // serialUrl stays null when the extra is missing, and loadData passes it on unchanged.
        serialUrl = getIntent().getStringExtra("url");
        // Blanks the title until a reply supplies page.title.
        getTitleView().setTitle("");
    }

    /**
     * Loads the series page; also the error page's retry action.
     */
    @Override
    protected void loadData() {
        SerialPage.request(this, serialUrl);
    }

    @Override
    public void onDataLoaded(String action, ResponseWrapper response, String mode) {
        // Replies of other operation types reaching this callback are ignored.
        if (TextUtils.equals(RequestInfo.Serial.getOperationType(), action)) {
            bindSerial((SerialPage) response.data);
        }
    }

    /**
     * Rebuilds the rows from the reply: banner (when there is an image), evaluation card (when
     * present), list title (when named) and the level list.
     */
    private void bindSerial(SerialPage page) {
        // Clearing first makes each reply replace the rows rather than append to them; a null page
        // leaves the list empty while the title keeps its last value.
        items.clear();
        if (page != null) {
            getTitleView().setTitle(page.title);
            if (!TextUtils.isEmpty(page.banner_image)) {
                BannerItem banner = new BannerItem();
                banner.imageUrl = page.banner_image;
                items.add(banner);
            }
            SerialPage.SerialListData listData = page.list_data;
            if (listData != null) {
                if (listData.evaluation_obj != null) {
                    items.add(listData.evaluation_obj);
                }
                if (!TextUtils.isEmpty(listData.list_name)) {
                    SectionItem section = new SectionItem();
                    section.title = listData.list_name;
                    items.add(section);
                }
                // The level row is added whenever list_data exists, even when list is null or
                // empty; SerialBinder receives the levels exactly as they came.
                SerialItem serial = new SerialItem();
                serial.levels = listData.list;
                items.add(serial);
            }
        }
        // A full refresh is used because both the number and the kinds of rows can differ from one
        // reply to the next.
        adapter.notifyDataSetChanged();
    }
}
