/*
 * A text view for fill-in-the-blank prompts, where the hint may hold a bracketed slot. While the
 * slot is empty, ten spaces replace it; once text is entered, the user's text replaces it.
 * setHintText splits the hint around the first bracketed part and measures the text before it.
 * setDisplayText then picks showHint or showText, and both place an underline shape and a rounded
 * background shape at the slot. onSizeChanged sets the shapes' vertical placement. onDraw paints
 * them under the text when there is no slot or the slot is still empty; the background also needs
 * drawBg and the checked flag.
 */
package com.jalrorix.wangxiao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.Checkable;

import com.github.florent37.mylittlecanvas.shape.RoundRectShape;
import com.jalrorix.util.Spanny;
import com.jalrorix.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckedTextView extends android.support.v7.widget.AppCompatTextView implements Checkable {
    /**
     * Matches one "[...]" pair whose contents hold no '[', ']' or backslash; in "a[b[c]d" only
     * "[c]" matches.
     */
    private static Pattern pattern = Pattern.compile("\\[([^\\[\\\\\\]]*)\\]");//匹配掖窝中括号
    final RoundRectShape lineShape = new RoundRectShape();
    final RoundRectShape bgShape = new RoundRectShape();
    private boolean isChecked;
    private static final int TEXT_COLOR = 0xFFE94900;
    private static final int LINE_COLOR = 0xFFE94900;
    private static final int BG_COLOR = 0x80FFC84B;
    private static final int HINT_COLOR = 0xFF0A46EC;
    /**
     * Stands in for an empty slot; its measured width sets the blank's underline and background
     * width.
     */
    private static final String SPACE = "          ";//input字符
    private int hintColor = HINT_COLOR, textColor = TEXT_COLOR;
    private boolean hasSpace, drawLine, drawBg;
    private String hintText, hintText1, hintText2, text;
    private float hintText1Width, lineHeight;
    public CheckedTextView(Context context) {
        super(context);
        init(context);
    }

    public CheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        lineHeight = Utils.dp2px(context,0.8f);
        lineShape.setCorderRadius(lineHeight).setHeight(lineHeight).setColor(LINE_COLOR);
        bgShape.setCorderRadius(Utils.dp2px(context,8)).setColor(BG_COLOR);
    }

    public void drawLine(boolean drawLine) {
        this.drawLine = drawLine;
        invalidate();
    }

    public void drawBg(boolean drawBg) {
        this.drawBg = drawBg;
        invalidate();
    }

    public void setTextColors(int hintColor, int textColor) {
        this.hintColor = hintColor;
        this.textColor = textColor;
        invalidate();
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
        this.hintText1 = "";
        this.hintText2 = "";
        this.hintText1Width = 0;
        // A null hint throws here, since the matcher needs a string.
        Matcher m = pattern.matcher(hintText);
        if (m.find()) {//如果掖窝中括号出现
            hasSpace = true;
            int start = m.start();
            int end = m.end();
            // Example: for "I [go] home", start is 2 and end is 6, so hintText1 is "I " and
            // hintText2 is " home".
            hintText1 = hintText.substring(0, start);//正则前面的字符串
            if (end < hintText.length()) {
                hintText2 = hintText.substring(end);//正则后面的字符串
            }
        } else {
            hasSpace = false;
        }
        // If the bracket opens the hint, hintText1 is empty and the slot starts right at the left
        // padding.
        if (!TextUtils.isEmpty(hintText1)) {
            //得到占位字符串的长度
            hintText1Width = getPaint().measureText(hintText1);
        }
        // When text is already set, the view keeps showing it until setDisplayText is called
        // again.
        if (TextUtils.isEmpty(text)) {//没有输入文字的时候调用
            showHint();
        }
    }

    //传进来用户输入的
    public void setDisplayText(String text) {
        this.text = text;
        if (TextUtils.isEmpty(text)) {//输入为空
            showHint();
        } else {//输入不为空
            showText();
        }
    }

    private void showHint() {
        if (hasSpace) {//里面有掖窝字符
            float spaceWidth = getPaint().measureText(SPACE);
            // The slot's left edge is the left padding plus the width of the hint text that comes
            // before it.
            lineShape.setLeft(getPaddingLeft() + hintText1Width).setWidth(spaceWidth);
            bgShape.setLeft(getPaddingLeft() + hintText1Width).setWidth(spaceWidth);
        }
        setTextColor(hintColor);
        // The bracketed part is dropped and the blank of spaces takes its place.
        setText(hasSpace ? hintText1 + SPACE + hintText2 : hintText);
    }

    private void showText() {
        if (hasSpace) {
            float textWidth = getPaint().measureText(text);
            lineShape.setLeft(getPaddingLeft() + hintText1Width).setWidth(textWidth);
            bgShape.setLeft(getPaddingLeft() + hintText1Width).setWidth(textWidth);
        }
        if (hasSpace) {
            // The typed text is marked by colour and an underline span, because onDraw skips the
            // shapes once a slot holds text.
            Spanny spanny = new Spanny();
            spanny.append(hintText1, new ForegroundColorSpan(hintColor));//占位字符串颜色
            spanny.append(text
                    , new ForegroundColorSpan(textColor)
                    , new UnderlineSpan()//下划线
            );//用户填入的字符串颜色
            spanny.append(hintText2, new ForegroundColorSpan(hintColor));
            setText(spanny);
        } else {
            // With no slot, the typed text replaces the hint entirely, in one colour.
            setTextColor(textColor);
            setText(text);//正常显示
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The background ends lineHeight above the bottom, so the underline's strip stays below
        // it.
        lineShape.alignBottom(h);
        bgShape.setHeight(h).alignBottom(h - lineHeight);
        // With no slot, the shapes span the whole width; in slot mode their horizontal placement
        // comes from showHint and showText instead.
        if (!hasSpace) {
            lineShape.setLeft(0).setWidth(w);
            bgShape.setLeft(0).setWidth(w);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasSpace||TextUtils.isEmpty(text)) {//没进行输入的时候
            if (drawBg && isChecked()) {
                bgShape.onDraw(canvas);
            }
            if (drawLine) lineShape.onDraw(canvas);
        }
        super.onDraw(canvas);
    }

    @Override
    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked);
    }
}
