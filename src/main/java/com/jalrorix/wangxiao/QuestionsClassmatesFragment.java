/*
 * A tab switch here only toggles the visibility of two frames whose fragments are added once into
 * the child FragmentManager. selectTab stores the index in currentTab and, once the views exist,
 * sets frame visibility, tab colour and selected state together. A call made before the view is
 * created only stores the index, and the end of onViewCreated applies it.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The school instructor's side panel (questions_classmates_frame): two tabs, 答题记录
 * (TabAnswerRecordFragment) and 学员列表 (TabClassmatesFragment). Both pages stay added for the
 * whole class so each keeps collecting its stage and room events while the other one is shown.
 */
public class QuestionsClassmatesFragment extends BaseFragment {

    private static final String TAG_ANSWER = "qc_answer_record";
    private static final String TAG_CLASSMATES = "qc_classmates";
    /**
     * Colour of the tab label that is shown; NORMAL_COLOR is used for the other one.
     */
    private static final int SELECTED_COLOR = 0xFF00B9FF;
    private static final int NORMAL_COLOR = 0xFF666666;

    private TextView answerTab;
    private TextView classmatesTab;
    private View answerFrame;
    private View classmatesFrame;
    /**
     * Index of the shown tab, 0 by default; it outlives a view recreation, so onViewCreated shows
     * the same page again.
     */
    private int currentTab;

    public static QuestionsClassmatesFragment newInstance() {
        return new QuestionsClassmatesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wx_new_fragment_questions_classmates, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        answerTab = view.findViewById(R.id.wx_new_qc_tab_answer);
        classmatesTab = view.findViewById(R.id.wx_new_qc_tab_classmates);
        answerFrame = view.findViewById(R.id.wx_new_qc_answer_frame);
        classmatesFrame = view.findViewById(R.id.wx_new_qc_classmates_frame);

        FragmentManager fm = getChildFragmentManager();
        // The child fragments survive a view recreation in the child FragmentManager, so they are
        // added only once; checking one tag stands for both because they are committed in the same
        // transaction.
        if (fm.findFragmentByTag(TAG_ANSWER) == null) {
            fm.beginTransaction()
                    .replace(R.id.wx_new_qc_answer_frame, TabAnswerRecordFragment.newInstance(), TAG_ANSWER)
                    .replace(R.id.wx_new_qc_classmates_frame, TabClassmatesFragment.newInstance(), TAG_CLASSMATES)
                    .commitAllowingStateLoss();
        }
        answerTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });
        classmatesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });
        // Applies an index chosen before the view existed, or the one kept from a previous view.
        selectTab(currentTab);
    }

    /**
     * 0 answer record, 1 classmates.
     */
    public void selectTab(int index) {
        currentTab = index;
        // Without views only currentTab is updated; onViewCreated applies it later.
        if (answerTab == null) {
            return;
        }
        // Each frame is shown only for its own index, so an index other than 0 or 1 hides both
        // pages.
        answerFrame.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        classmatesFrame.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        answerTab.setTextColor(index == 0 ? SELECTED_COLOR : NORMAL_COLOR);
        classmatesTab.setTextColor(index == 1 ? SELECTED_COLOR : NORMAL_COLOR);
        // The selected state lets the tab backgrounds follow the chosen tab as well.
        answerTab.setSelected(index == 0);
        classmatesTab.setSelected(index == 1);
    }
}
