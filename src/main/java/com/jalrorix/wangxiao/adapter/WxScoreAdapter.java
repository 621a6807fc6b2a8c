/*
 * Lists a class's score items, one row per ClassScore.ScoreItem, showing its description, a score
 * and a line that compares it with the class average. What a row shows depends on three things
 * read at bind time. These are whether the viewing user (activity.welcome.id looked up in
 * roomData) is an instructor, the isReview flag, and how the item's personal score compares with
 * its average. onBindViewHolder hands all of the work to the holder's setData, which fetches its
 * item through getData. Tapping the name area of an item that has an explanation passes that
 * explanation string to the ItemClickListener.
 */
package com.jalrorix.wangxiao.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrorix.simplifyspan.SimplifySpanBuild;
import com.jalrorix.simplifyspan.unit.SpecialTextUnit;
import com.jalrorix.wangxiao.BaseActivity;
import com.jalrorix.wangxiao.R;
import com.jalrorix.wangxiao.bean.ClassScore;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.interfaces.ItemClickListener;

import java.util.List;

public class WxScoreAdapter extends RecyclerView.Adapter<WxScoreAdapter.WxScoreViewHolder> {
    private BaseActivity activity;
    private List<ClassScore.ScoreItem> datas;
    private boolean isReview;
    private Room roomData;
    private ItemClickListener<String> listener;

    public void setItemClickListener(ItemClickListener<String> listener) {
        this.listener = listener;
    }

    public WxScoreAdapter(BaseActivity activity, boolean isReview, List<ClassScore.ScoreItem> datas, Room roomData) {
        this.activity = activity;
        this.isReview = isReview;
        this.datas = datas;
        this.roomData = roomData;
    }

    @NonNull
    @Override
    public WxScoreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // activity.isOtt picks one of two row layouts, and the holder looks up the same ids in
        // whichever one was inflated.
        View v = activity.isOtt ?LayoutInflater.from(activity).inflate(R.layout.layout_item_score_ott, parent, false): LayoutInflater.from(activity).inflate(R.layout.layout_item_score, parent, false);
        return new WxScoreViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull WxScoreViewHolder holder, final int position) {
        // setData finds its item through getAdapterPosition() rather than through this position
        // argument.
        holder.setData();
    }

    public ClassScore.ScoreItem getData(int position) {
        return datas.get(position);
    }

    /**
     * A new value takes effect only as rows are bound again, so callers refresh the adapter after
     * changing it.
     */
    public void setIsReview(boolean isReview) {
        this.isReview = isReview;
    }
    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown.
        return datas == null ? 0 : datas.size();
    }

    class WxScoreViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvGap;
        ImageView ivAscend;
        ImageView ivDescend;
        ImageView ivEqual;
        TextView tvScore;
        ImageView ivQuestion;
        View scoreNameFrame;

        public WxScoreViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.wx_ke_hou_score_item_name);
            tvGap = itemView.findViewById(R.id.wx_ke_hou_score_gap);
            ivAscend = itemView.findViewById(R.id.wx_ke_hou_score_ascend);
            ivDescend = itemView.findViewById(R.id.wx_ke_hou_score_descend);
            ivEqual = itemView.findViewById(R.id.wx_ke_hou_score_equal);
            tvScore = itemView.findViewById(R.id.wx_ke_hou_score_value);
            ivQuestion = itemView.findViewById(R.id.ivQuestion);
            scoreNameFrame=itemView.findViewById(R.id.scoreNameFrame);
        }

        private void setData() {

            // A new span builder is created for tvGap on each bind. Text is appended to it only
            // for non-instructors outside review mode, and on that path it becomes tvGap's text.
            SimplifySpanBuild simplifySpanBuild = new SimplifySpanBuild(activity, tvGap);

            final ClassScore.ScoreItem scoreItem = getData(getAdapterPosition());
            // The last item is drawn in fake bold. The else branch clears the bold so a recycled
            // row does not stay bold.
            if (datas.size() - 1 == getAdapterPosition()) {
                tvName.getPaint().setFakeBoldText(true);
            } else {
                tvName.getPaint().setFakeBoldText(false);
            }
            tvName.setText(scoreItem.desc);
            // The row counts as an instructor's view only when roomData is present and the user
            // with activity.welcome.id reports isInstructor(). With no roomData the row is drawn
            // as it would be for a student.
            boolean instructor = roomData != null && roomData.getUser(activity.welcome.id).isInstructor();
            // Instructors see no arrows and "--" as the score. Others see the personal score with
            // a plus sign, e.g. a personal score of 12 shows +12.
            if (instructor) {
                ivDescend.setVisibility(View.INVISIBLE);
                ivAscend.setVisibility(View.INVISIBLE);
                ivEqual.setVisibility(View.INVISIBLE);
                tvScore.setText("--");
            } else {
                tvScore.setText("+" + scoreItem.personal);
            }
            if (!TextUtils.isEmpty(scoreItem.explain)) {
                ivQuestion.setVisibility(View.VISIBLE);
                // The click listener is set here and cleared below when the item has no
                // explanation, so a recycled row does not keep the old one.
                scoreNameFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener!=null){
                            listener.clicked(scoreItem.explain);
                        }
                    }
                });
            } else {
                ivQuestion.setVisibility(View.GONE);
                scoreNameFrame.setOnClickListener(null);
            }
            // gap is the personal score minus the class average, e.g. personal 30 and average 35
            // give -5.
            int gap = scoreItem.personal - scoreItem.average;
            if (instructor) {
                // For instructors the gap line only states the class average, and the arrows stay
                // hidden as set above.
                tvGap.setText("班级平均分" + scoreItem.average);
            } else {
                if (isReview) {
                    // In review mode the gap text and all three arrows are hidden and no
                    // comparison is shown.
                    tvGap.setVisibility(View.INVISIBLE);
                    ivDescend.setVisibility(View.INVISIBLE);
                    ivAscend.setVisibility(View.INVISIBLE);
                    ivEqual.setVisibility(View.INVISIBLE);
                } else {
                    // Each case makes exactly one arrow visible: descend for a negative gap,
                    // ascend for a positive gap, equal for zero. The -5 from above shows the
                    // below-average text followed by 5 in red, because Math.abs drops the sign.
                    if (gap < 0) {
                        // The team victory item gets fixed messages instead of a number. A gap
                        // that is negative or zero says that victory earns 40 credits, and a
                        // positive gap congratulates the team.
                        if ("团队胜利学分".equals(scoreItem.desc)) {
                            simplifySpanBuild.appendNormalText("胜利可获得40学分");
                        } else {
                            simplifySpanBuild.appendNormalText("比班级平均分低").appendSpecialUnit(new SpecialTextUnit(Math.abs(gap) + "").setSpecialTextColor(0xFFFF0036));//颜色红色
                        }
                        ivDescend.setVisibility(View.VISIBLE);
                        ivAscend.setVisibility(View.INVISIBLE);
                        ivEqual.setVisibility(View.INVISIBLE);
                    } else if (gap > 0) {
                        if ("团队胜利学分".equals(scoreItem.desc)) {
                            simplifySpanBuild.appendNormalText("恭喜你队获得胜利");
                        } else {
                            simplifySpanBuild.appendNormalText("比班级平均分高").appendSpecialUnit(new SpecialTextUnit(Math.abs(gap) + "").setSpecialTextColor(0xFFFF0036));//颜色红色
                        }
                        ivDescend.setVisibility(View.INVISIBLE);
                        ivAscend.setVisibility(View.VISIBLE);
                        ivEqual.setVisibility(View.INVISIBLE);
                    } else {
                        if ("团队胜利学分".equals(scoreItem.desc)) {
                            simplifySpanBuild.appendNormalText("胜利可获得40学分");
                        } else {
                            simplifySpanBuild.appendNormalText("与班级平均分持平");
                        }
                        ivDescend.setVisibility(View.INVISIBLE);
                        ivAscend.setVisibility(View.INVISIBLE);
                        ivEqual.setVisibility(View.VISIBLE);
                    }
                    // The built spans replace tvGap's text only on this path. The instructor path
                    // sets plain text, and review mode hides the view without changing its text.
                    tvGap.setText(simplifySpanBuild.build());
                }
            }
        }
    }
}
