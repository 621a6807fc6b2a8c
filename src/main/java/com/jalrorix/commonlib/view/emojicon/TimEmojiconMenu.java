/*
 * Builds an emoji panel by inflating tim_emojicon_menu into this vertical LinearLayout and filling
 * its grid from TimSmileUtils.getEmojicons(). The adapter shows one extra cell after the emoji for
 * the delete key. The click handler uses the same position rule to send each tap to the listener
 * held in TimEmojiconMenuBase. The send button and tab bar are looked up once in init, and the two
 * setters act on those views.
 */
package com.jalrorix.commonlib.view.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalrorix.commonlib.R;
import com.jalrorix.commonlib.view.emojicon.domain.TimEmojicon;

import java.util.List;

/**
 * The emoji panel under the chat input: a grid of the TimSmileUtils emoji with a delete key as
 * its last cell, and a bar with a send button (hidden until setTabBarVisibility shows it).
 */
public class TimEmojiconMenu extends TimEmojiconMenuBase {

    private View tabBar;
    private View sendButton;

    public TimEmojiconMenu(Context context) {
        super(context);
        init(context);
    }

    public TimEmojiconMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors call this once. The layout must contain the three ids looked up here.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.tim_emojicon_menu, this);
        tabBar = findViewById(R.id.tim_emoji_tab_bar);
        sendButton = findViewById(R.id.tim_emoji_send);
        GridView grid = findViewById(R.id.tim_emoji_grid);
        // The adapter and the click handler share this one list, so their positions always agree.
        final List<TimEmojicon> emojicons = TimSmileUtils.getEmojicons();
        grid.setAdapter(new EmojiAdapter(emojicons));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is read at tap time, so it can be set after construction; with no
                // listener, taps do nothing.
                if (listener == null) {
                    return;
                }
                // With 8 emoji, positions 0 to 7 report that emoji, and position 8 (the extra
                // cell) reports the delete key.
                if (position < emojicons.size()) {
                    listener.onExpressionClicked(emojicons.get(position));
                } else {
                    listener.onDeleteImageClicked();
                }
            }
        });
    }

    /** What the send button in the bar does. */
    public void setSendBtnListener(OnClickListener l) {
        sendButton.setOnClickListener(l);
    }

    /** Shows (VISIBLE) or hides (GONE) the bar with the send button. */
    public void setTabBarVisibility(int visibility) {
        tabBar.setVisibility(visibility);
    }

    /**
     * Serves the emoji in list order, followed by the delete-key cell.
     */
    private static final class EmojiAdapter extends BaseAdapter {
        private final List<TimEmojicon> emojicons;

        EmojiAdapter(List<TimEmojicon> emojicons) {
            this.emojicons = emojicons;
        }

        @Override
        public int getCount() {
            // The +1 is the delete-key cell after the last emoji.
            return emojicons.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The delete-key cell has no item, so it returns null.
            return position < emojicons.size() ? emojicons.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This adapter only ever creates ImageViews, so a recycled view is always one of them.
            ImageView view = (ImageView) convertView;
            if (view == null) {
                view = new ImageView(parent.getContext());
                // 44 dp converted to pixels, for example 132 px at a density of 3.
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44,
                        parent.getResources().getDisplayMetrics());
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                view.setScaleType(ImageView.ScaleType.CENTER);
            }
            // Image and description are set on every call, because a recycled view may have shown
            // a different cell before.
            if (position < emojicons.size()) {
                view.setImageResource(emojicons.get(position).getIcon());
                view.setContentDescription(emojicons.get(position).getEmojiText());
            } else {
                view.setImageResource(R.drawable.tim_emoji_delete);
                view.setContentDescription("删除");
            }
            return view;
        }
    }
}
