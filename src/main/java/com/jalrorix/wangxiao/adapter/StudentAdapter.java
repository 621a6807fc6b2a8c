/*
 * Binds a list of Room.User entries into student rows, each showing a name and an avatar loaded
 * with Glide. The list and context given to the constructor are kept as references and read on
 * every bind and count, so changes to the list appear only after the RecyclerView is notified. A
 * click listener can be stored through setOnItemClickListener.
 */
package com.jalrorix.wangxiao.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.R;
import com.jalrorix.wangxiao.bean.Room;

import java.util.List;

public class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.StudentInfoViewHolder>{

    private List<Room.User> studentList;
    private Context context;
    private OnItemClickListener mOnItemClickListener = null;

    public StudentAdapter(List<Room.User> studentList, Context context) {
        this.studentList = studentList;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener){
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public interface  OnItemClickListener{
        void onItemClick(View view, int position);
    }

    @Override
    public StudentInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_student_info, parent, false);

        return new StudentInfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StudentInfoViewHolder holder, int position) {
        Room.User u = studentList.get(position);
        if (!u.isStudent()) {//已经筛去老师
            return;
        }

        holder.name.setText(u.name);
        // Utils.dp2px turns 4 dp into the pixel radius that RoundedCorners uses for this context.
        RoundedCorners transformation = new RoundedCorners(Utils.dp2px(context, 4));
        // TextUtils.isEmpty covers both null and empty URLs, and a null context also skips the
        // load. Otherwise Glide shows the default icon while loading and on error, and caches the
        // fetched data on disk. It then applies CenterCrop to fill the view and rounds the
        // corners, in that order.
        if (!TextUtils.isEmpty(u.head_img) && context != null) {
            Glide.with(context)
                    .load(u.head_img)
                    .apply(new RequestOptions().placeholder(R.drawable.wx_default_icon)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .error(R.drawable.wx_default_icon)
                            .centerInside()
                            .transform(new MultiTransformation<>(new CenterCrop(), transformation)))
                    .into(holder.avatar);
        }
    }

    @Override
    public int getItemCount() {
        // Counts every entry in the list, teachers included, so the list must not be null.
        return studentList.size();
    }

     /**
      * Looks up the three views once per inflated item_student_info row, so binding them again
      * needs no further searches.
      */
     public class StudentInfoViewHolder extends RecyclerView.ViewHolder {

        ImageView avatar;   //头像
        TextView name;      //学生姓名
        ImageView status;   //状态  禁言

        public StudentInfoViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_student_avatar);
            name = itemView.findViewById(R.id.tv_student_name);
            status = itemView.findViewById(R.id.iv_student_status);
        }
    }

}
