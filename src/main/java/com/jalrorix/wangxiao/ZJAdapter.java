/*
 * Binds a list of room users to rows that show a round avatar, a name, a count of lessons not
 * fully attended, and up to two phone numbers that open the dialer when tapped. The list is kept
 * by reference, not copied, so whoever changes it must notify the adapter, as ZJHelper does with
 * its notLivingUsers list.
 */
package com.jalrorix.wangxiao;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.util.WxUtils;

import java.util.List;

public class ZJAdapter extends RecyclerView.Adapter<ZJAdapter.ItemView> {

    /**
     * Held by reference from the caller; if it is null, getItemCount returns 0 and no row is
     * bound.
     */
    List<Room.User> data;
    /**
     * Used to start the dial screen and to show a toast when that fails.
     */
    BaseActivity activity;

    public ZJAdapter(BaseActivity activity, List<Room.User> data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public ItemView onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.layout_zj_list_item, parent, false);
        return new ItemView(itemView);
    }

    @Override
    public void onBindViewHolder(final ItemView holder, int position) {
        final Room.User user = data.get(position);
        // Uses the default icon as both placeholder and error image; CenterCrop followed by
        // CircleCrop gives a filled circle, and DATA caching stores the downloaded source rather
        // than the transformed result.
        Glide.with(holder.itemView)
                .load(user.head_img)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .placeholder(R.drawable.wx_default_icon)
                        .error(R.drawable.wx_default_icon)
                        .centerInside()
                        .transform(new MultiTransformation<>(new CenterCrop(), new CircleCrop())))
                .into(holder.headView);
        holder.nameView.setText(user.name);
        // For example, a count of 3 gives 累计3节课未满勤.
        holder.infoView.setText(WxUtils.format("累计%d节课未满勤", user.absenteeism_lesson_count));
        holder.number1View.setVisibility(View.GONE);
        holder.number1View.setOnClickListener(null);
        holder.number2View.setVisibility(View.GONE);
        holder.number2View.setOnClickListener(null);
        // Null or empty contacts leave both numbers hidden; when there are more than two contacts,
        // only the first two are shown.
        if (user.contacts != null) {
            // Both number views are reset above, so a recycled holder for a user with fewer
            // contacts shows no old number or listener.
            if (user.contacts.size() == 1) {
                holder.number1View.setText(user.contacts.get(0).phone);
                holder.number1View.setVisibility(View.VISIBLE);
                holder.number1View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The phone is read again at tap time, so it dials whatever the contact
                        // list holds then.
                        callPhone(activity, user.contacts.get(0).phone);
                    }
                });
            } else if (user.contacts.size() > 1) {
                holder.number1View.setText(user.contacts.get(0).phone);
                holder.number1View.setVisibility(View.VISIBLE);
                holder.number1View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callPhone(activity, user.contacts.get(0).phone);
                    }
                });
                holder.number2View.setText(user.contacts.get(1).phone);
                holder.number2View.setVisibility(View.VISIBLE);
                holder.number2View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callPhone(activity, user.contacts.get(1).phone);
                    }
                });
            }
        }
    }

    private void callPhone(BaseActivity activity, String str) {
        // ACTION_DIAL opens the dialer with the number filled in instead of placing the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + str);
        intent.setData(data);
        // startActivity throws when no app handles the intent; the toast reports this instead of
        // letting the app crash.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            activity.toast("无法发起通话");
        }
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * Caches the five child views, looked up once per inflated row, so binding does not search the
     * view tree again.
     */
    static class ItemView extends RecyclerView.ViewHolder {
        ImageView headView;
        TextView nameView;
        TextView infoView;
        TextView number1View;
        TextView number2View;

        public ItemView(View itemView) {
            super(itemView);
            headView = itemView.findViewById(R.id.user_head);
            nameView = itemView.findViewById(R.id.user_name);
            infoView = itemView.findViewById(R.id.user_info);
            number1View = itemView.findViewById(R.id.user_number1);
            number2View = itemView.findViewById(R.id.user_number2);
        }
    }
}
