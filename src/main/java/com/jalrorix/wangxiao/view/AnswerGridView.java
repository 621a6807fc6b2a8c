/*
 * A GridView that asks for enough height to lay out every row at once rather than only the rows
 * that fit its given height.
 */
package com.jalrorix.wangxiao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class AnswerGridView extends GridView {
    public AnswerGridView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }
    public AnswerGridView (Context context) {
        super(context);
    }

    public AnswerGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure with an unbounded height so all rows are laid out
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);

    }
}
