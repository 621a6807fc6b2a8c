/*
 * Shows one evaluation entry with a description, a button caption and an optional button image.
 * Tapping the row opens a web page. onCreateViewHolder inflates the layout and caches the four
 * views in the holder. onBindViewHolder fills those views and attaches a new click listener on
 * each bind.
 */
package com.valletix.appteacher.adapter2;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.model.SerialPage;
import com.valletix.appteacher.router.WebNavigator;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;

/**
 * Binds a SerialPage.SerialEvaluation into item_evaluation; the raw types mean a wrong item type
 * fails with ClassCastException at bind time.
 */
public class EvaluationBinder extends BaseItemBinder {

    public EvaluationBinder(AbsFunctionActivity activity) {
        super(activity);
    }

    @Override
    protected void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @NonNull Object item) {
        bindEvaluation((EvaluationViewHolder) holder, (SerialPage.SerialEvaluation) item);
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return createEvaluationHolder(inflater, parent);
    }

    @NonNull
    protected EvaluationViewHolder createEvaluationHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.item_evaluation, parent, false);
        return new EvaluationViewHolder(itemView);
    }

    /**
     * Text and image are set only when present, so empty fields keep values from an earlier bind
     * of the recycled holder. The click listener is replaced on each bind, so a tap always uses
     * the evaluation bound last.
     */
    protected void bindEvaluation(@NonNull final EvaluationViewHolder holder, @NonNull final SerialPage.SerialEvaluation evaluation) {
        setTextIfNotEmpty(holder.descText, evaluation.evaluation_desc);
        setTextIfNotEmpty(holder.btnDescText, evaluation.evaluation_btn_desc);
        if (!TextUtils.isEmpty(evaluation.evaluation_btn_img)) {
            loadImage(holder.btnImage, evaluation.evaluation_btn_img);
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // evaluation_action is read only when the row is tapped, not at bind time.
                WebNavigator.openWebPage(holder.container.getContext(), evaluation.evaluation_action.action);
            }
        });
    }

    /**
     * Caches the row's views so binding needs no repeated findViewById lookups; container is the
     * view that takes the click.
     */
    static class EvaluationViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView descText;
        TextView btnDescText;
        ImageView btnImage;

        public EvaluationViewHolder(View itemView) {
            super(itemView);
            descText = itemView.findViewById(R.id.tv_desc);
            btnDescText = itemView.findViewById(R.id.tv_in_desc);
            btnImage = itemView.findViewById(R.id.iv_in);
            container = itemView.findViewById(R.id.rl_evaluation);
        }
    }
}
