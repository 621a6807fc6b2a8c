/*
 * Draws a fixed number of square avatar cells in a grid whose column count and spacing percentages
 * come from XML attributes. onMeasure derives cell size and spacing from the available width, and
 * cellBounds turns an index into the rectangle that both onDraw and tap hit-testing use. Per-cell
 * arrays hold avatar, tint flag, cover and overlay; the index setters fill them and ignore indexes
 * at or past size. setSize reallocates every array, so per-cell content must be set again
 * afterwards.
 */
package com.valletix.wangxiao_base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class HeadGridView extends View {

    private Drawable defaultDrawable;//默认头像
    private Drawable coverDrawable;//头像外层默认图片

    private Drawable drawables[];//头像列表
    private Drawable coverDrawables[];
    private boolean tinted[];//是否在头像上绘制浮层颜色
    private int overlayColor = 0x80ffffff;//头像浮层颜色
    /**
     * Per-cell marquee overlays, null while hidden; showOverlay builds each one from the shared
     * overlayConfig.
     */
    private GradientMarquee overlays[];
    private GradientMarquee.Settings2 overlayConfig = new GradientMarquee.Settings2();

    private int rowCount;//行数
    private int columns;//列数
    private float hSpacing;//水平间距
    private float vSpacing;//垂直间距
    private float hSpacePercent;//水平间距百分比
    private float vSpacePercent;//垂直间距百分比
    private float cellSize;//每一个头像的大小
    private float coverBorder;//头像默认图片边距
    private float coverBorderPercent;//头像默认图片边距百分比
    private boolean revert;
    /**
     * Reused by every cellBounds call, so a caller must read the values before the next call
     * overwrites them.
     */
    private final RectF cellRect = new RectF();

    private int size;//Gridview的个数

    private GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if(clickCallback != null) {
                for (int i = 0; i < size; i++) {
                    RectF bounds = cellBounds(i);
                    // Strict comparisons mean a tap exactly on a cell edge, or in the gap between
                    // cells, hits no cell.
                    if(bounds.left < e.getX() && bounds.right > e.getX() && bounds.top < e.getY() && bounds.bottom > e.getY()) {
                        clickCallback.onClicked(i);
                        break;
                    }
                }
                return true;
            }
            return true;
        }
    };
    private OnTileClickListener clickCallback;

    public HeadGridView(Context context, AttributeSet attrs) {
        super(context,attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds2.Styleable.HeadGridView);
        hSpacePercent = ta.getFloat(ResourceIds2.Styleable.HeadGridView_hv_h_space_percent, 0.1f);
        // Vertical spacing defaults to the horizontal percent, and size defaults to the column
        // count, giving one full row of five cells with 10% gaps.
        vSpacePercent = ta.getFloat(ResourceIds2.Styleable.HeadGridView_hv_v_space_percent, hSpacePercent);
        coverBorderPercent = ta.getFloat(ResourceIds2.Styleable.HeadGridView_hv_cover_border_percent, 0.05f);
        columns = ta.getInteger(ResourceIds2.Styleable.HeadGridView_hv_colums, 5);
        size = ta.getInteger(ResourceIds2.Styleable.HeadGridView_hv_size, columns);
        revert = ta.getBoolean(ResourceIds2.Styleable.HeadGridView_hv_revert, false);
        int defaultResId = ta.getResourceId(ResourceIds2.Styleable.HeadGridView_hv_default_res, 0);
        int coverResId = ta.getResourceId(ResourceIds2.Styleable.HeadGridView_hv_cover_res, 0);
        ta.recycle();

        if(defaultResId != 0) {
            defaultDrawable = context.getResources().getDrawable(defaultResId);
        }
        if(coverResId != 0) {
            coverDrawable = context.getResources().getDrawable(coverResId);
        }
        clear();

        gestureDetector = new GestureDetector(context, gestureListener);
    }

    private void clear() {
        // Integer ceiling of size / columns: size 7 with 5 columns gives 6 / 5 + 1 = 2 rows, size
        // 5 gives 1.
        rowCount = (size - 1) / columns + 1;
        drawables = new Drawable[size];
        tinted = new boolean[size];
        coverDrawables = new Drawable[size];
        overlays = new GradientMarquee[size];
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int width = widthSize - getPaddingLeft() - getPaddingRight();
        if(width > 0) {
            // The width holds columns cells plus columns - 1 gaps of cellSize * hSpacePercent:
            // width 540, 5 columns and 0.1 give 540 / 5.4 = 100 px cells and 10 px gaps.
            cellSize = width / (columns + (columns - 1) * hSpacePercent);
            // A percent of zero or less leaves the spacing at its previous value, zero on first
            // measure.
            if(hSpacePercent > 0)
                hSpacing = cellSize * hSpacePercent;
            if(vSpacePercent > 0)
                vSpacing = cellSize * vSpacePercent;
            // Continuing the example with the default vertical percent, 2 rows give 2 * 100 + 10 =
            // 210 px plus vertical padding.
            float height = rowCount * cellSize + (rowCount - 1) * vSpacing + getPaddingTop() + getPaddingBottom();
            coverBorder = cellSize * coverBorderPercent;
            setMeasuredDimension(widthSize, (int)height);
        }else {
            // With no usable width the default measuring is used and cellSize keeps its earlier
            // value.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Where cell i is drawn and tapped, in the shared cellRect. A reversed layout fills each row
     * from the right edge, so index 0 sits rightmost.
     */
    private RectF cellBounds(int i) {
        if(revert) {
            // With cellSize 100 and hSpacing 10, index 1 ends 110 px left of the right content
            // edge and index 5 wraps to the rightmost cell of the second row.
            cellRect.right = getWidth() - getPaddingRight() - (i % columns) * (cellSize + hSpacing);
            cellRect.left = cellRect.right - cellSize;
        } else {
            cellRect.left = (i % columns) * (cellSize + hSpacing) + getPaddingLeft();
            cellRect.right = cellRect.left + cellSize;
        }
        cellRect.top = (i / columns) * (cellSize + vSpacing) + getPaddingTop();
        cellRect.bottom = cellRect.top + cellSize;
        return cellRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean invalidate = false;
        for (int i = 0; i < size; i++) {
            RectF bounds = cellBounds(i);
            float left = bounds.left;
            float right = bounds.right;
            float top = bounds.top;
            float botton = bounds.bottom;
            Drawable d = drawables[i];
            Drawable coverDrawable = coverDrawables[i];
            if(d == null) {
                d = this.defaultDrawable;
            }
            if(coverDrawable == null) {
                coverDrawable = this.coverDrawable;
            }
            // With a cover, the avatar is drawn inset by coverBorder and the cover is drawn over
            // the whole cell on top; the cover is drawn even when neither an avatar nor a default
            // exists.
            if(coverDrawable != null) {
                if(d != null) {
                    drawCell(canvas, d, tinted[i], left, top, right, botton, true);
                }
                coverDrawable.setBounds((int)left, (int)top, (int)right, (int)botton);
                coverDrawable.draw(canvas);
            }else {
                if(d != null) {
                    drawCell(canvas, d, tinted[i], left, top, right, botton, false);
                }
            }
            GradientMarquee overlay = overlays[i];
            if(overlay != null) {
                overlay.setHeight(coverBorder);
                overlay.setLineLength(cellSize);
                overlay.draw(canvas, left, top, cellSize, cellSize);
                if (overlay.isRunning()) {
                    invalidate = overlay.isRunning();
                }
            }
        }
        // Redrawing again while any overlay reported itself running keeps the marquees animating
        // until all have stopped.
        if(invalidate) {
            invalidate();
        }
    }

    /**
     * Center-crops d into the cell: the shorter side fills the cell, the longer side is extended
     * equally past both edges and clipped away. With iw 200, ih 100 and cellSize 100, padding is
     * (2 - 1) * 100 / 2 = 50, so the drawable spans 200 x 100 px and only its middle 100 px show.
     * With a cover, clip and drawable are inset by coverBorder on every side, while padding still
     * comes from cellSize.
     */
    private void drawCell(Canvas canvas, Drawable d, boolean tinted, float left, float top, float right, float botton, boolean withCover) {
        int iw = d.getIntrinsicWidth();
        int ih = d.getIntrinsicHeight();

        int cl, ct, cr, cb;
        int dl, dt, dr, db;
        if(withCover) {
            cl = (int) (left + coverBorder);
            ct = (int) (top + coverBorder);
            cr = (int) (right - coverBorder);
            cb = (int) (botton - coverBorder);
            if(iw > ih) {
                float padding = (1f * iw / ih - 1) * cellSize / 2;
                dl = (int) (left - padding + coverBorder);
                dt = (int) (top + coverBorder);
                dr = (int) (right + padding - coverBorder);
                db = (int) (botton - coverBorder);
            }else {
                float padding = (1f * ih / iw - 1) * cellSize / 2;
                dl = (int) (left + coverBorder);
                dt = (int) (top - padding + coverBorder);
                dr = (int) (right - coverBorder);
                db = (int) (botton + padding - coverBorder);
            }
        }else {
            cl = (int) left;
            ct = (int) top;
            cr = (int) right;
            cb = (int) botton;
            if(iw > ih) {
                float padding = (1f * iw / ih - 1) * cellSize / 2;
                dl = (int) (left - padding);
                dt = ct;
                dr = (int) (right + padding);
                db = cb;
            }else {
                float padding = (1f * ih / iw - 1) * cellSize / 2;
                dl = cl;
                dt = (int) (top - padding);
                dr = cr;
                db = (int) (botton + padding);
            }
        }
        d.setBounds(dl, dt, dr, db);
        // Saving and restoring confines the clip, and therefore the tint, to this one cell.
        canvas.save();
        canvas.clipRect(cl, ct, cr, cb);
        if(d instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) d;
            // A recycled bitmap is skipped, since drawing one throws.
            if(bd.getBitmap() != null && !bd.getBitmap().isRecycled()) {
                d.draw(canvas);
            }
        }else {
            d.draw(canvas);
        }
        if(tinted) {
            // drawColor fills only the clipped area, so the tint covers just the avatar region.
            canvas.drawColor(overlayColor);
        }
        canvas.restore();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees every event first; default handling runs only when it does not
        // consume the event.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Drops all per-cell content, recomputes rows through clear, then requests a new measurement
     * because the height depends on the row count.
     */
    public void setSize(int size) {
        this.size = size;
        clear();
        requestLayout();
    }

    public void setDrawableTinted(int index, Drawable d, boolean tinted) {
        if(index >= size)
            return;
        // Setting the same drawable object, or another BitmapDrawable wrapping the same bitmap,
        // with the same tint returns early without a redraw.
        if(drawables[index] == d && this.tinted[index] == tinted) {
            return;
        }
        if(d instanceof BitmapDrawable && drawables[index] instanceof BitmapDrawable) {
            if (((BitmapDrawable) d).getBitmap() == ((BitmapDrawable) drawables[index]).getBitmap() && this.tinted[index] == tinted)
                return;
        }
        drawables[index] = d;
        this.tinted[index] = tinted;
        postInvalidate();
    }

    public void setDrawableRes(int index, int resId) {
        // Resource id 0 clears the cell, so the default avatar shows again.
        setDrawable(index, resId != 0 ? getContext().getResources().getDrawable(resId) : null);
    }

    public void setDrawable(int index, Drawable d) {
        setDrawableTinted(index, d, false);
    }

    /**
     * A null cover makes the cell fall back to the shared cover when drawn.
     */
    public void setCover(int index, Drawable d) {
        if(index >= size)
            return;
        if(coverDrawables[index] == d) {
            return;
        }
        if(d instanceof BitmapDrawable && coverDrawables[index] instanceof BitmapDrawable) {
            if (((BitmapDrawable) d).getBitmap() == ((BitmapDrawable) coverDrawables[index]).getBitmap())
                return;
        }
        coverDrawables[index] = d;
        postInvalidate();
    }

    public void setCoverDrawableRes(int index, int resId) {
        setCover(index, resId != 0 ? getContext().getResources().getDrawable(resId) : null);
    }

    /**
     * An overlay already present is restarted through reset instead of being replaced.
     */
    public void showOverlay(int index) {
        if(index >= size)
            return;
        if(overlays[index] == null) {
            overlays[index] = new GradientMarquee(overlayConfig);
        }else {
            overlays[index].reset();
        }
        postInvalidate();
    }

    public void hideOverlay(int index) {
        if(index >= size)
            return;
        overlays[index] = null;
        postInvalidate();
    }

    public int getSize() {
        return size;
    }

    public void setClickCallback(OnTileClickListener clickCallback) {
        this.clickCallback = clickCallback;
    }

    /**
     * position is the cell index in fill order, so with revert set index 0 is the rightmost cell
     * of the first row.
     */
    public interface OnTileClickListener {
        void onClicked(int position);
    }
}
