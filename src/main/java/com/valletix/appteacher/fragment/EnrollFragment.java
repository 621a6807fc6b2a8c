/*
 * Shows the index page as a vertical list of categories, each holding a grid of cards, and handles
 * the logout reply. refresh sends IndexPage.request, and onDataLoaded passes the Index reply to
 * showData, which refills categories and sets the outer row count. Each outer row binds a nested
 * CRecyclerView with its own card adapter over that category's items, and tapping a card opens
 * SerialActivity with the item's serial_url. When a Logout reply has retcode "SUCC", the stored
 * session values are overwritten and MultiLoginActivity replaces the current activity.
 */
package com.valletix.appteacher.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.activity.MultiLoginActivity;
import com.valletix.appteacher.activity.SerialActivity;
import com.valletix.appteacher.base.BaseTeacherFragment;
import com.valletix.appteacher.model.IndexPage;
import com.valletix.appteacher.model.ResponseWrapper;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.widgets.CRecyclerView;
import com.valletix.appteacher.widgets.CTitleView;
import com.valletix.appteacher.widgets.HeaderFooterAdapter;
import com.valletix.appteacher.widgets.GridSpacingItemDecoration;
import com.valletix.appteacher.widgets.CommonViewHolder;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class EnrollFragment extends BaseTeacherFragment {

    private CRecyclerView recyclerView;
    private HeaderFooterAdapter adapter;

    private String logoutUrl;
    /**
     * Created at declaration, so the outer adapter always has a list to read. Its row count comes
     * from setContentCount, not from this list, so the two must be kept in step.
     */
    private List<IndexPage.IndexCategory> categories = new ArrayList<>();
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_enroll, container, false);
        setDarkStyle(true);
        recyclerView = view.findViewById(R.id.rv);
        recyclerView.setFocusableInTouchMode(false);
        // The row adapter reads categories by position. A position past the list size would fail,
        // which is why showData sets the content count only after refilling the list.
        adapter = new HeaderFooterAdapter(activity, R.layout.rv_item_lesson) {
            @Override
            protected void onBindContent(CommonViewHolder holder, int position) {
                // Declared final so that the card adapter and click listener created below can
                // capture it.
                final IndexPage.IndexCategory category = EnrollFragment.this.categories.get(position);
                TextView nameText = holder.findView(R.id.tv_category_name);
                nameText.setText(category.category_name);
                CRecyclerView cardRecycler = holder.findView(R.id.rv_card);
                cardRecycler.setFocusableInTouchMode(false);
                ImageView iconImage = holder.findView(R.id.iv_icon);
                EnrollFragment.this.loadDefaultImage(iconImage, category.category_icon);
                // A new card adapter is built on every bind, so a recycled row view shows the
                // cards of the category it is now bound to, not the one it showed before.
                HeaderFooterAdapter cardAdapter = new HeaderFooterAdapter(EnrollFragment.this.activity, R.layout.rv_item_lesson_card) {
                    @Override
                    protected void onBindContent(CommonViewHolder holder, int position) {
                        final IndexPage.IndexMenuItem item = category.category_data.get(position);
                        TextView tagText = holder.findView(R.id.tv_lesson_name);
                        tagText.setText(item.tag);
                        TextView titleText = holder.findView(R.id.tv_class_name);
                        titleText.setText(item.title);
                        ImageView bannerImage = holder.findView(R.id.iv_banner);
                        EnrollFragment.this.loadDefaultImage(bannerImage, item.img);
                        holder.getItemView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(EnrollFragment.this.activity, SerialActivity.class);
                                intent.putExtra("url", item.serial_url);
                                EnrollFragment.this.startActivity(intent);
                            }
                        });
                    }
                };
                // Turning off clipping lets the cards draw into the padding area instead of being
                // cut off at the padded edge.
                cardRecycler.setClipToPadding(false);
                // The horizontal padding is the margin dimension minus dp2px(8). For example, a
                // margin of 48 px with dp2px(8) returning 24 leaves 24 px on each side.
                int padding = cardRecycler.getResources().getDimensionPixelSize(R.dimen.margin) - Utils.dp2px(EnrollFragment.this.activity, 8.0F);
                cardRecycler.setPadding(padding, Utils.dp2px(EnrollFragment.this.activity, 10.0F), padding, Utils.dp2px(EnrollFragment.this.activity, 15.0F));
                cardRecycler.setAdapter(cardAdapter);
                int space = Utils.dp2px(EnrollFragment.this.activity, 5.0F);
                // Cards are laid out two per row when Utils.isTablet is true, and one per row
                // otherwise.
                int spanCount = Utils.isTablet(EnrollFragment.this.activity) ? 2 : 1;
                // A decoration is added only on the first bind of a row view. A reused row view
                // keeps the decoration added by that bind.
                if (cardRecycler.getItemDecorationCount() == 0) {
                    cardRecycler.addItemDecoration(new GridSpacingItemDecoration(space, spanCount, false));
                }
                // A new GridLayoutManager is set on each bind, so the span count matches the value
                // just computed.
                cardRecycler.setLayoutManager(new GridLayoutManager(EnrollFragment.this.activity, spanCount));
                // The number of cards comes straight from category_data.size(), which must match
                // the items that the card adapter indexes by position.
                cardAdapter.setContentCount(category.category_data.size());
            }
        };
        recyclerView.setAdapter(adapter);
        CTitleView titleView = view.findViewById(R.id.title_view);
        titleView.setBackVisiable(View.INVISIBLE);
        return view;
    }
    @Override
    public void refresh(boolean isAutoRefresh) {
        IndexPage.request(this);
    }

    @Override
    protected void onDataLoaded(String operationType, ResponseWrapper data, String mode) {
        hideRefresh();
        if (TextUtils.equals(operationType, RequestInfo.Index.getOperationType())) {
            showData(data);
        } else if (TextUtils.equals(operationType, RequestInfo.Logout.getOperationType())) {
            if (TextUtils.equals(data.retcode, "SUCC")) {
                PreferenceUtil.setSessionId(activity, "");
                PreferenceUtil.setSession(activity, "");
                Intent intent = new Intent(activity, MultiLoginActivity.class);
                activity.startActivity(intent);
                // Finishing after the start takes the current activity off the back stack, so
                // going back from the login screen does not return to this page.
                activity.finish();
            }
        }
    }


    /**
     * A null or empty list leaves categories empty, so setContentCount(0) shows no rows. The
     * logout URL from the reply is kept in logoutUrl.
     */
    private void showData(ResponseWrapper data) {
        categories.clear();
        IndexPage indexPage = (IndexPage) data.data;
        if (indexPage.list != null && indexPage.list.size() > 0) {
            categories.addAll(indexPage.list);
        }
        adapter.setContentCount(categories.size());
        logoutUrl = indexPage.logout_url;
    }


    @Override
    public Activity getCallbackActivity() {
        return getActivity();
    }


}
