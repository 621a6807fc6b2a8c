/*
 * Shows the account screen as one vertical list. Position 0 is a header whose avatar, background,
 * name, part and phone come from preferences. Every later position is a menu section with a title
 * and a nested list driven by AccountChildAdapter. The setters fill shared adapter state that each
 * SectionViewHolder reads. Scanner visibility and setting visibility are decided when a holder is
 * constructed, while the click handlers read the links and listener at tap time. Taps on the
 * setting icon and the avatar pass their link string to the fragment's handleJsonMessage.
 */
package com.valletix.appteacher.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.fragment.AccountFragment;
import com.valletix.appteacher.listener.OnItemLongClickListener;
import com.valletix.appteacher.model.AccountMenu;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.TextViewUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;

import java.util.List;

/**
 * 【我的】显示 适配器
 */
public class AccountAdapter extends RecyclerView.Adapter {
    /**
     * Row positions index straight into this list, so index 0 lines up with the header row and is
     * never rendered as a section.
     */
    private List<AccountMenu.AccountMenuSection> items;
    /**
     * This is read only in the SectionViewHolder constructor, so it must be set before holders are
     * created.
     */
    private boolean showScanner;
    private String settingUrl;
    private String userUrl;

    private Context context;

    /**
     * Scanner taps go through this long-click listener type, and it is checked for null at tap
     * time.
     */
    private OnItemLongClickListener<AccountMenu.AccountMenuSection> scanListener;

    private AccountFragment fragment;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns SectionViewHolder instances.
        bindSectionHolder((SectionViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createSectionHolder(parent, viewType);
    }

    public void setOnScanClickListener(OnItemLongClickListener<AccountMenu.AccountMenuSection> scanListener) {
        this.scanListener = scanListener;
    }

    public AccountAdapter(AccountFragment fragment, List<AccountMenu.AccountMenuSection> items) {
        this.fragment = fragment;
        // The context comes from the fragment's activity when the adapter is built, so the
        // fragment must be attached by then, since every inflation uses it.
        this.context = fragment.getActivity();
        this.items = items;
    }


    public void setShowScanner(boolean showScanner) {
        this.showScanner = showScanner;
    }

    /**
     * The setting click handler reads this field when tapped, and the rebind refreshes the bound
     * rows. The icon's visibility, though, is set from the value seen when each holder was
     * constructed.
     */
    public void setSettingUrl(String settingUrl) {
        this.settingUrl = settingUrl;
        super.notifyDataSetChanged();
    }

    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }

    @NonNull
    public SectionViewHolder createSectionHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 0 inflates the header layout and any other view type inflates the section
        // layout.
        View root = viewType == 0 ? LayoutInflater.from(context).inflate(R.layout.item_account_head_layout, parent, false) : LayoutInflater.from(context).inflate(R.layout.item_account_layout, parent, false);
        return new SectionViewHolder(root);
    }

    public void bindSectionHolder(@NonNull SectionViewHolder holder, int position) {
        holder.bindData();
    }

    public AccountMenu.AccountMenuSection getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is the header. For example, 4 items give one header at row 0 and
        // sections at rows 1 to 3.
        if (position == 0)
            return 0;
        else return 1;
    }

    /**
     * One holder class serves both layouts. Views whose id is absent from the inflated layout stay
     * null, which is why the constructor null-checks them before use.
     */
    class SectionViewHolder extends RecyclerView.ViewHolder {

        private ImageView scanner;
        private ImageView setting;
        private ImageView background;
        private TextView title;
        private RecyclerView recycler;
        private View divider;


        //header views, only at index 0
        private ImageView avatar;
        private TextView userName;
        private TextView userPart;
        private TextView userPhone;

        public SectionViewHolder(View itemView) {
            super(itemView);
            scanner = itemView.findViewById(R.id.scaner);
            setting = itemView.findViewById(R.id.setting);
            title = itemView.findViewById(R.id.title);
            recycler = itemView.findViewById(R.id.recycler);
            divider = itemView.findViewById(R.id.diliver);

            //index0
            avatar = itemView.findViewById(R.id.user_avator);
            background = itemView.findViewById(R.id.background);
            userName = itemView.findViewById(R.id.user_name);
            userPart = itemView.findViewById(R.id.user_part);
            userPhone = itemView.findViewById(R.id.user_phone);

            // Horizontal padding is 24dp on tablets and 12dp otherwise, and it is applied to both
            // the section title and its nested list.
            int padding = Utils.isTablet(context) ? Utils.dp2px(context, 24) : Utils.dp2px(context, 12);

            if (title != null)
                title.setPadding(padding, 0, padding, 0);

            if (recycler != null) {
                recycler.setPadding(padding, 0, padding, 0);
                // Each section holder gets a vertical LinearLayoutManager once, and bindData later
                // only swaps the adapter.
                recycler.setLayoutManager(new LinearLayoutManager(context));
            }

            if (scanner != null) {
                if (showScanner) {
                    scanner.setVisibility(View.VISIBLE);
                    // The top padding is the status bar height times 1.3, truncated. For example,
                    // a 24px bar gives 24 + 7.2 = 31.2, so the padding is 31px.
                    scanner.setPadding(0, (int) (Utils.getStatusBarHeight(context) + Utils.getStatusBarHeight(context) * 0.3f), 0, 0);
                    scanner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The scanner tap goes through scanListener, passing the
                            // item at the current position, which is the header position when the
                            // scanner is in the header.
                            if (scanListener != null)
                                scanListener.onItemLongClick(getItem(getAdapterPosition()), getAdapterPosition());
                        }
                    });
                } else {
                    scanner.setVisibility(View.GONE);
                }

            }

            if (setting != null) {
                // The setting icon stays hidden when settingUrl is null or empty at the moment the
                // holder is built.
                if (TextUtils.isEmpty(settingUrl)) {
                    setting.setVisibility(View.GONE);
                } else {
                    setting.setVisibility(View.VISIBLE);
                    setting.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.handleJsonMessage(settingUrl);
                        }
                    });
                }
            }

            if (avatar != null) {
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This passes userUrl as it is at tap time, which is null if setUserUrl
                        // was never called.
                        fragment.handleJsonMessage(userUrl);
                    }
                });
            }

        }

        private void bindData() {

            // The header row ignores items and binds from stored preferences, while other rows
            // bind the section at their position.
            if (getAdapterPosition() == 0) {
                String logo = PreferenceUtil.getTeacherUserAvator(context);
                String bg = PreferenceUtil.getTeacherUserBg(context);
                String name = PreferenceUtil.getTeacherUserName(context);
                String part = PreferenceUtil.getTeacherUserPart(context);
                String phone = PreferenceUtil.getTeacherUserPhone(context);
                GlideUtil.loadCircleImage(context, avatar, logo, R.drawable.default_icon, R.drawable.default_icon);
                GlideUtil.loadImage(context, bg, background);
                userName.setText(name);
                userPart.setText(part);
                userPhone.setText(phone);

            } else {
                AccountMenu.AccountMenuSection data = getItem(getAdapterPosition());
                // The divider is hidden only under the last row. For example, with 5 items it is
                // hidden at row 4.
                if (getAdapterPosition() == items.size() - 1)
                    divider.setVisibility(View.GONE);
                else
                    divider.setVisibility(View.VISIBLE);
                title.setText(TextViewUtil.strFormat(data.name));
                List<AccountMenu.AccountMenuItem> menus = data.items;
                // A new child adapter is created on every bind, so a recycled holder always shows
                // the current section's entries.
                AccountChildAdapter adapter = new AccountChildAdapter(fragment, menus);
                recycler.setAdapter(adapter);
            }

        }


    }


}
