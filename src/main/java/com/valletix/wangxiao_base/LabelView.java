/*
 * Draws one line of text as a filled glyph path, optionally outlined, scaled so the text fills the
 * view along one axis while keeping its proportions. buildPath turns the text into textPath at the
 * paint's size and records its natural width and height. onMeasure and onDraw both work from those
 * two numbers, so any change to the text or its size must rebuild the path first. Gravity places
 * the text along the axis it does not fill.
 */
package com.valletix.wangxiao_base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class LabelView extends View {

	private String text;
	private int strokeColor;
	private int textColor;
	private float strokeWidth = 0;
	private float textSize;
	private final Paint strokePaint = new Paint();
	private final Paint textPaint = new Paint();
	/**
	 * Glyph outlines with the top of the ascent at y = 0, spanning 0 to textHeight once built.
	 */
	private Path textPath = new Path();
	private Path scratchPath = new Path();
	private int gravity = Gravity.CENTER;
	/**
	 * Natural text size at textSize; their ratio drives both measuring and drawing.
	 */
	private float textWidth;
	private float textHeight;
	boolean bold;

	
	public LabelView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public LabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}
	
	public LabelView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	
	private void init(Context context, AttributeSet attrs, int defStyle){
		TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds2.Styleable.LabelView, defStyle, 0);
		strokeColor = ta.getColor(ResourceIds2.Styleable.LabelView_lb_strokeColor, 0xff000000);
		strokeWidth = ta.getDimension(ResourceIds2.Styleable.LabelView_lb_strokeWidth, 0);
		textSize = ta.getDimension(ResourceIds2.Styleable.LabelView_android_textSize, 16);
		textColor = ta.getColor(ResourceIds2.Styleable.LabelView_android_textColor, 0xffffffff);
		gravity = ta.getInt(ResourceIds2.Styleable.LabelView_android_gravity, Gravity.CENTER);
		text = ta.getString(ResourceIds2.Styleable.LabelView_android_text);
		bold = ta.getBoolean(ResourceIds2.Styleable.LabelView_lb_is_bold, false);
		ta.recycle();

		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
		textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		if (bold) {
			// the text path is built from textPaint, so the typeface must be set there
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		}
		// strokePaint draws both the outline and the fill; textPaint only supplies metrics and the
		// glyph path.
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(strokeColor);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		buildPath();

	} 

	private void buildPath() {
		textPath.reset();
		scratchPath.reset();
		// With no text, or in the layout editor, the path stays empty and the stored text size is
		// not updated.
		if(TextUtils.isEmpty(text) || isInEditMode())
			return;

		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Placing the baseline at the ascent's depth moves the top of the tallest glyphs to y = 0.
		textPaint.getTextPath(text, 0, text.length(), 0, Math.abs(fm.ascent), textPath);
		textPath.close();
		textWidth = textPaint.measureText(text);
		textHeight = Math.abs(fm.ascent) + fm.descent;
	}

	public void setText(String text) {
		this.text = text;
		buildPath();
		// The measured size follows the text's proportions, so new text needs a new layout.
		requestLayout();
		postInvalidate();
	}
	
	public void setTextSize(float textSize){
		this.textSize = textSize;
		textPaint.setTextSize(this.textSize);
		buildPath();
		requestLayout();
	}
	
	/**
	 * Width and colors are applied to the paint inside onDraw, so a redraw is enough.
	 */
	public void setStrokeWidth(float strokeWidth){
		this.strokeWidth = strokeWidth;
		postInvalidate();
	}
	
	public void setTextColor(int textColor){
		this.textColor = textColor;
		postInvalidate();
	}
	
	public void setStrokeColor(int strokeColor){
		this.strokeColor = strokeColor;
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Each branch keeps the text's proportions: textWidth 200 and textHeight 50 with an exact
        // width of 400 give a height of 400 * 50 / 200 = 100. With both sides bounded, the text
        // shrinks to fit an exceeded width, else an exceeded height, else takes its natural size;
        // any other mode pair takes the spec sizes.
        if(heightMode == MeasureSpec.AT_MOST && widthMode == MeasureSpec.EXACTLY) {
        	setMeasuredDimension(widthSize, textWidth > 0 ? (int)(widthSize * textHeight / textWidth) : 0);
        }else if(heightMode == MeasureSpec.EXACTLY && widthMode == MeasureSpec.AT_MOST){
        	setMeasuredDimension(textHeight > 0 ? (int)(heightSize * textWidth / textHeight) : 0, heightSize);
        }else if(heightMode == MeasureSpec.AT_MOST && widthMode == MeasureSpec.AT_MOST){
        	if(textWidth > widthSize) {
        		setMeasuredDimension(widthSize, (int)(widthSize * textHeight / textWidth));
        	}else if(textHeight > heightSize){
        		setMeasuredDimension((int)(heightSize * textWidth / textHeight), heightSize);
        	}else {
        		setMeasuredDimension((int)textWidth, (int)textHeight);
        	}
        }else{
        	setMeasuredDimension(widthSize, heightSize);
        }
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		if (isInEditMode()) {
			canvas.drawColor(Color.RED);
			return;
		}

		if (TextUtils.isEmpty(text))
			return;

		float textAspectRatio = 1f * textWidth / textHeight;
		float viewAspectRatio = 1f * getWidth() / getHeight();

		float x, y, width, height;

		canvas.save();
		// Text relatively wider than the view fills the width and gravity picks the vertical spot;
		// otherwise it fills the height and gravity picks the horizontal spot. A 400 x 200 view
		// with 200 x 50 text fills the width at 400 x 100, centered at y = 50, at scale 2.
		if (textAspectRatio > viewAspectRatio) {
			x = 0;
			width = 1f * getWidth();
			height = width / textAspectRatio;
			// Only an exact START or END matches; any other gravity value centers.
			if(gravity == Gravity.START){
				y = 0;
			}else if(gravity == Gravity.END){
				y = getHeight() - height;
			}else {
				y = (getHeight() - height) / 2;
			}
			canvas.translate(x, y);
			canvas.scale(width / textWidth, height / textHeight, 0, 0);
		} else {
			y = 0;
			height = 1f * getHeight();
			width = height * textAspectRatio;
			if(gravity == Gravity.START){
				x = 0;
			}else if(gravity == Gravity.END){
				x = getWidth() - width;
			}else {
				x = (getWidth() - width) / 2;
			}
			canvas.translate(x, y);
			canvas.scale(width / textWidth, height / textHeight, 0, 0);
		}

		// The outline is drawn first and the fill over it, so the fill hides the stroke's inner
		// half; the canvas scale also scales the stroke width.
		if (strokeWidth > 0) {
			strokePaint.setColor(strokeColor);
			strokePaint.setStrokeWidth(strokeWidth);
			strokePaint.setStyle(Style.STROKE);
			canvas.drawPath(textPath, strokePaint);
		}
		strokePaint.setColor(textColor);
		strokePaint.setStyle(Style.FILL);
		canvas.drawPath(textPath, strokePaint);

		canvas.restore();
	}
	
}
