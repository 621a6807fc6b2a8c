/*
 * Shows users found by a search as selectable rows, each with a highlighted name, a role label for
 * non-students and an avatar loaded with Glide. Each entry is a TimHelper.SearchableUser that
 * wraps a Room.User together with the keywords it matched. onBindViewHolder reads the wrapped user
 * and keywords for a position. A click on a row is passed, with the row's adapter position, to the
 * listener set through setOnItemClickListener. The listener is read when the click happens, so it
 * can be set before or after rows are created.
 */
package com.jalrorix.wangxiao.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.R;
import com.jalrorix.wangxiao.bean.Room;
import com.tencent.qcloud.timchat.utils.PingyinUtil;
import com.tencent.qcloud.timchat.utils.TimHelper;

import java.util.List;

public class UserAdapter extends RecyclerView.Adapter {
    /**
     * Read by reference on every bind and count, so after changing it the caller must use the
     * adapter's notify methods to refresh the rows.
     */
    List<TimHelper.SearchableUser<Room.User>> userList;
    private Context context;
    private int imageType;
    private OnItemClickListener mOnItemClickListener = null;

    public UserAdapter(List<TimHelper.SearchableUser<Room.User>> data, Context context) {
        userList = data;
        this.context = context;
        // 4101 selects the 4 dp rounded-corner avatar in onBindViewHolder. Any other value would
        // select a circle crop.
        imageType = 4101;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wx_item_user_select, parent, false);

        return new ConversationViewHolder(v);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates ConversationViewHolder, so this check passes for
        // every row.
        if (holder instanceof ConversationViewHolder) {
            ConversationViewHolder viewHolder = (ConversationViewHolder) holder;
            TimHelper.SearchableUser<Room.User> data = userList.get(position);
            // Both branches set the text colour and the role text, so a recycled row never keeps
            // its previous user's styling. Students get opaque dark grey and an empty role;
            // everyone else gets opaque red and their own role string.
            if (data.getUser().isStudent()) {
                viewHolder.name.setTextColor(0xFF333333);
                viewHolder.role.setText("");
            } else {
                viewHolder.name.setTextColor(0xFFD63F41);
                viewHolder.role.setText(data.getUser().role);
            }
            // Hands the name view, the user's full name and the string form of the matched
            // keywords to PingyinUtil.showTextHighlight.
            PingyinUtil.showTextHighlight(viewHolder.name, data.getUser().name, data.getMatchKeywords().toString());
            BitmapTransformation transformation;
            // In both cases CenterCrop first fills the view. Then either RoundedCorners with 4 dp
            // converted to pixels or CircleCrop shapes the image.
            if (imageType == 4101) {
                transformation = new RoundedCorners(Utils.dp2px(context, 4));
            } else {
                transformation = new CircleCrop();
            }
            // No empty-URL check is made here, so every bind starts a load. The default icon
            // appears while loading and if the load fails, and the fetched data is cached on disk.
            Glide.with(context)
                    .load(data.getUser().head_img)
                    .apply(new RequestOptions().placeholder(R.drawable.wx_default_icon)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .error(R.drawable.wx_default_icon)
                            .centerInside()
                            .transform(new MultiTransformation<>(new CenterCrop(), transformation)))
                    .into(viewHolder.avatar);
        }
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    public class ConversationViewHolder extends RecyclerView.ViewHolder {

        ImageView avatar;   //头像
        TextView name;      //姓名
        TextView role;      //角色

        public ConversationViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            role = itemView.findViewById(R.id.role);
            // The click listener is attached once per holder and looks up the current position on
            // each click, so a recycled holder reports the row it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        //这里利用回调来给RecyclerView设置点击事件
                        mOnItemClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }

}
