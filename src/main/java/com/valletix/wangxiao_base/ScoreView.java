/*
 * Draws one text label per column in a single row, with columns sized like HeadGridView's cells
 * from the width and a spacing percent. Labels and colors set through setLabel are drawn centered
 * in their columns and vertically centered in the view.
 */
package com.valletix.wangxiao_base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ScoreView extends View {

	private Paint paint = new Paint();
	private float spacing;
	private float horizontalSpacePercent;//水平间距百分比
	private int columns;//列数
	private float columnWidth;//列宽度
	/**
	 * Per-column label and color; a null label draws nothing and color 0 means textColor.
	 */
	private String labels[];
	private int colors[];
	private float textSize;
	private int textColor;
	private boolean revert;

	public ScoreView(Context context) {
		this(context, null);
	}

	public ScoreView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScoreView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds2.Styleable.ScoreView);
		horizontalSpacePercent = ta.getFloat(ResourceIds2.Styleable.ScoreView_sv_h_space_percent, 0.1f);
		columns = ta.getInteger(ResourceIds2.Styleable.ScoreView_sv_colums, 5);
		revert = ta.getBoolean(ResourceIds2.Styleable.ScoreView_sv_revert, false);
		textSize = ta.getDimension(ResourceIds2.Styleable.ScoreView_android_textSize, 12);
		textColor = ta.getColor(ResourceIds2.Styleable.ScoreView_android_textColor, 0xff333333);
		ta.recycle();

		initPaint();
	}

	private void initPaint() {
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setTextAlign(Paint.Align.CENTER);

		// Reallocating here means setSize discards every label and color set before.
		labels = new String[columns];
		colors = new int[columns];
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Same split as HeadGridView: width 540 with 5 columns and 0.1 gives 100 px columns and 10
		// px gaps; a percent of zero or less keeps the previous spacing.
		columnWidth = (w - getPaddingLeft() - getPaddingRight()) / (columns + (columns - 1) * horizontalSpacePercent);
		if(horizontalSpacePercent > 0)
			spacing = columnWidth * horizontalSpacePercent;
	}
	
	public void setSize(int size){
		this.columns = size;
		initPaint();
		requestLayout();
	}
	
	/**
	 * Indexes at or past the column count are ignored.
	 */
	public void setLabel(int index, String text, int color){
		if(index >= columns)
			return;
		this.labels[index] = text;
		this.colors[index] = color;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// Baseline that centers the font's top-to-bottom extent: height 40 with font top -11 and
		// bottom 3 gives (40 - 3 + 11) / 2 = 24.
		float textTop = (getHeight() - fontMetrics.bottom - fontMetrics.top) / 2;
		for(int i = 0; i < columns; i++){
			float left;
			if(revert){
				// The reversed layout puts column 0 flush with the right padding.
				left = getWidth() - getPaddingRight() - (i % columns) * (columnWidth + spacing) - columnWidth;
			}else {
				left = (i % columns) * (columnWidth + spacing) + getPaddingLeft();
			}
			float x = left + columnWidth / 2;
			if(isInEditMode()) {
				// The layout editor shows placeholder text and fills the gap after each column so
				// the spacing is visible.
				canvas.drawText("x分", x, textTop, paint);

				canvas.drawRect(left + columnWidth, 0, left + columnWidth + spacing, getBottom(), paint);
			}else {
				if(colors[i] != 0) {
					paint.setColor(colors[i]);
				}
				canvas.drawText(labels[i] == null ? "" : labels[i], x, textTop, paint);
				// Restoring textColor keeps a colored label from tinting the next one.
				paint.setColor(textColor);
			}
		}
	}

}
