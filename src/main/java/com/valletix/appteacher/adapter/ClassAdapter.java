/*
 * Lists class summaries in a RecyclerView, one row per ClassSummary showing its student count,
 * with the divider hidden under the last row. A plain tap on a row is reported through the
 * listener's onItemLongClick, with the summary and the position it was bound at.
 */
package com.valletix.appteacher.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.listener.OnItemLongClickListener;
import com.valletix.appteacher.model.ClassSummary;

import java.util.List;

public class ClassAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The caller's list itself; updateData swaps in a new reference and redraws every row.
     */
    private List<ClassSummary> classes;
    private OnItemLongClickListener<ClassSummary> listener;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((ClassViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setOnItemClickListener(OnItemLongClickListener<ClassSummary> listener){
        this.listener = listener;
    }

    public ClassAdapter(Context context, List<ClassSummary> classes) {
        this.context = context;
        this.classes = classes;
    }

    public void updateData(List<ClassSummary> data) {
        this.classes = data;
        super.notifyDataSetChanged();
    }

    @NonNull
    public ClassViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_simple_class, parent, false);
        return new ClassViewHolder(view);
    }

    public void bindHolder(@NonNull final ClassViewHolder holder, final int position) {
        // A null entry leaves the count text as it was from the view's earlier binding.
        final ClassSummary c = classes.get(position);
        if (c != null) {
            holder.studentCountView.setText(c.student_count);
        }
        // For example, with three classes only position 2 hides its divider.
        if (position == classes.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        // The listener field is read at tap time, so a listener set after binding still gets taps;
        // c and position are the values captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null)
                    listener.onItemLongClick(c, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return classes == null ? 0 : classes.size();
    }

    static class ClassViewHolder extends RecyclerView.ViewHolder {
        private TextView studentCountView;
        private View divider;

        public ClassViewHolder(View view) {
            super(view);
            studentCountView = view.findViewById(R.id.number);
            divider = view.findViewById(R.id.diliver);
        }
    }
}
