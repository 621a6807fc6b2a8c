/*
 * Keeps the special spans consistent along three paths. insertSpecialStr and insertPrivateMessage
 * set selfEditing while they edit, so the watcher does not take their own "@" for user input.
 * After every change the watcher removes spans whose covered text no longer equals getShowText.
 * onSelectionChanged moves the cursor off span interiors, and both key events and soft-keyboard
 * deletions go through deleteSpanBeforeCursor. getCustomSpanRanges and sortSpans give the spans
 * back in text order.
 */
package com.jalrorix.commonlib.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The chat EditText with two kinds of special text: an @-mention ("@name", an AtSpan carrying the
 * IM id) and a private-message prefix ("私信name: ", a PrivateSpan carrying the user id; the text
 * after it is the message). Both behave as one character: the cursor does not stop inside them,
 * one delete removes the whole of one (emoji images too), and a span whose text was changed stops
 * being special. Typing "@" tells the OnMentionInputListener.
 */
public class SpEditText extends AppCompatEditText {

    private static final int SPAN_COLOR = 0xFF00B9FF;

    private OnMentionInputListener mOnMentionInputListener;
    /** True while this class edits the text itself (no "@" typed by the user then). */
    private boolean selfEditing;

    public interface OnMentionInputListener {
        /** The user typed "@". */
        void onAtMotion();
    }

    /** A special span: the text it must cover to stay special. */
    private interface CustomSpan {
        String getShowText();
    }

    /** An @-mention; id is the IM id ("nmb_" + user id), insertContent the name after "@". */
    public static class AtSpan extends ForegroundColorSpan implements CustomSpan {
        private final String id;
        private final String insertContent;

        public AtSpan(String id, String insertContent) {
            super(SPAN_COLOR);
            this.id = id;
            this.insertContent = insertContent;
        }

        public String getId() {
            return id;
        }

        public String getInsertContent() {
            return insertContent;
        }

        @Override
        public String getShowText() {
            // Used both to insert the text and to check after every edit that the span still
            // covers exactly this. Example: insertContent "Tom" gives "@Tom", so deleting the m
            // breaks the span.
            return "@" + insertContent;
        }
    }

    /** The private-message prefix; id is the receiver's user id. */
    public static class PrivateSpan extends ForegroundColorSpan implements CustomSpan {
        private final long id;
        private final String name;

        public PrivateSpan(long id, String name) {
            super(SPAN_COLOR);
            this.id = id;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public String getShowText() {
            return "私信" + name + ": ";
        }
    }

    /** Where a special span sits: [from, to). */
    public static class Range {
        public final int from;
        public final int to;

        public Range(int from, int to) {
            this.from = from;
            this.to = to;
        }

        /** Whether position lies strictly inside (not on an edge). */
        public boolean isInside(int position) {
            return position > from && position < to;
        }

        /** The edge nearer to position. */
        public int getAnchorPosition(int position) {
            // A tie goes to to. Example: with from 2, to 6 and position 4, the test 2 < 2 is
            // false, so the result is 6.
            return (position - from) < (to - position) ? from : to;
        }
    }

    public SpEditText(Context context) {
        super(context);
        init();
    }

    public SpEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            private boolean atTyped;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a single inserted "@" counts. Pasting "@abc" has count 4 and replacing a
                // character has before 1, so neither fires.
                atTyped = !selfEditing && count == 1 && before == 0 && s.charAt(start) == '@';
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs before the listener, so a mention broken by this edit is already plain text
                // when the listener reacts.
                dropBrokenSpans(s);
                if (atTyped) {
                    atTyped = false;
                    if (mOnMentionInputListener != null) {
                        mOnMentionInputListener.onAtMotion();
                    }
                }
            }
        });
    }

    public void setmOnMentionInputListener(OnMentionInputListener listener) {
        this.mOnMentionInputListener = listener;
    }

    /**
     * Inserts "@" + name (and a space) at the cursor, replacing an "@" the user just typed there.
     * With isValid it becomes an AtSpan carrying id; otherwise it is plain text.
     */
    public void insertSpecialStr(String id, String name, boolean isValid) {
        Editable text = getText();
        if (text == null || name == null) {
            return;
        }
        // With no selection getSelectionStart is -1, and clamping puts the insert at 0. A reversed
        // selection is swapped so that replace gets start ≤ end.
        int start = Math.max(getSelectionStart(), 0);
        int end = Math.max(getSelectionEnd(), 0);
        if (start > end) {
            int t = start;
            start = end;
            end = t;
        }
        // An "@" the user just typed before the cursor is taken over rather than doubled, unless
        // it sits on an existing span. Example: with "hi @" and the cursor at 4, start becomes 3
        // and "@name " replaces the "@".
        if (start == end && start > 0 && text.charAt(start - 1) == '@' && rangeAt(text, start - 1) == null) {
            start--;
        }
        AtSpan span = new AtSpan(id, name);
        String show = span.getShowText();
        selfEditing = true;
        try {
            text.replace(start, end, show + " ");
            if (isValid) {
                // The span covers "@name" but not the trailing space. Its exclusive edges keep
                // text typed next to it outside the span.
                text.setSpan(span, start, start + show.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } finally {
            selfEditing = false;
        }
        setSelection(Math.min(start + show.length() + 1, text.length()));
    }

    /**
     * Puts the private-message prefix for user buddyId in front of the text, replacing an earlier
     * one, and moves the cursor to the end.
     */
    public void insertPrivateMessage(long buddyId, String name) {
        Editable text = getText();
        if (text == null) {
            return;
        }
        selfEditing = true;
        try {
            // Every old prefix is deleted together with its span, wherever it sits, so at most one
            // prefix remains. A span that is no longer in the text is only detached.
            for (PrivateSpan old : text.getSpans(0, text.length(), PrivateSpan.class)) {
                int s = text.getSpanStart(old);
                int e = text.getSpanEnd(old);
                text.removeSpan(old);
                if (s >= 0 && e >= s) {
                    text.delete(s, e);
                }
            }
            PrivateSpan span = new PrivateSpan(buddyId, name);
            String show = span.getShowText();
            // Existing mentions move right along with their text. The span is set after the
            // insert, and its exclusive end keeps the message typed after it outside the span.
            text.insert(0, show);
            text.setSpan(span, 0, show.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } finally {
            selfEditing = false;
        }
        setSelection(text.length());
    }

    /** The ranges of the @-mentions and the private prefix, in text order. */
    public List<Range> getCustomSpanRanges() {
        List<Range> ranges = new ArrayList<>();
        Editable text = getText();
        if (text == null) {
            return ranges;
        }
        // Querying by the interface returns both AtSpan and PrivateSpan. getSpans gives no order,
        // hence the sort below; empty or detached spans are skipped.
        for (CustomSpan span : text.getSpans(0, text.length(), CustomSpan.class)) {
            int s = text.getSpanStart(span);
            int e = text.getSpanEnd(span);
            if (s >= 0 && e > s) {
                ranges.add(new Range(s, e));
            }
        }
        Collections.sort(ranges, new Comparator<Range>() {
            @Override
            public int compare(Range a, Range b) {
                return a.from - b.from;
            }
        });
        return ranges;
    }

    /**
     * Sorts spans[from..to] (both inclusive) by where they start in text; spans no longer in the
     * text (start -1) come first.
     */
    public static void sortSpans(Editable text, AtSpan[] spans, int from, int to) {
        if (from >= to) {
            return;
        }
        // Quicksort on span starts, with the middle element's start as pivot. >>> 1 keeps the
        // midpoint non-negative even if from + to overflows.
        int pivot = text.getSpanStart(spans[(from + to) >>> 1]);
        int i = from;
        int j = to;
        while (i <= j) {
            // The inner scans stop at an element equal to the pivot, so they stay within from..to.
            // Detached spans, whose start is -1, sort below every real start.
            while (text.getSpanStart(spans[i]) < pivot) {
                i++;
            }
            while (text.getSpanStart(spans[j]) > pivot) {
                j--;
            }
            if (i <= j) {
                AtSpan t = spans[i];
                spans[i] = spans[j];
                spans[j] = t;
                i++;
                j--;
            }
        }
        sortSpans(text, spans, from, j);
        sortSpans(text, spans, i, to);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        Editable text = getText();
        if (text == null || selStart < 0) {
            return;
        }
        // The cursor is pushed out of a special span to its nearer edge.
        Range start = rangeAt(text, selStart);
        // rangeAt counts the edges, so a cursor just before or after a span finds it, but isInside
        // is false there and the cursor stays. Only interior positions move. Example: with "@Tom"
        // at [0,4) and a tap at 1, 1−0 < 4−1, so the cursor goes to 0.
        Range end = selEnd == selStart ? start : rangeAt(text, selEnd);
        int newStart = start != null && start.isInside(selStart) ? start.getAnchorPosition(selStart) : selStart;
        int newEnd = end != null && end.isInside(selEnd) ? end.getAnchorPosition(selEnd) : selEnd;
        // A plain cursor stays a plain cursor: both ends take the moved start instead of being
        // anchored separately.
        if (selStart == selEnd) {
            newEnd = newStart;
        }
        if (newStart != selStart || newEnd != selEnd) {
            // setSelection calls this method again, but the new positions are edges, not
            // interiors, so the second call changes nothing.
            setSelection(Math.min(newStart, newEnd), Math.max(newStart, newEnd));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is consumed after a span was removed, so the default handling does not delete
        // one more character.
        if (keyCode == KeyEvent.KEYCODE_DEL && deleteSpanBeforeCursor()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) {
            return null;
        }
        // Soft keyboards may delete through the InputConnection rather than through onKeyDown. Two
        // routes are caught here: a DEL key the keyboard sends, and a one-character backward
        // deletion. Longer deletions pass through unchanged.
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL
                        && deleteSpanBeforeCursor()) {
                    return true;
                }
                return super.sendKeyEvent(event);
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                if (beforeLength == 1 && afterLength == 0 && deleteSpanBeforeCursor()) {
                    return true;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }

    /** Deletes the special span or emoji image that ends at the cursor; false when there is none. */
    private boolean deleteSpanBeforeCursor() {
        Editable text = getText();
        if (text == null) {
            return false;
        }
        int cursor = getSelectionStart();
        // Only a plain cursor after position 0 counts; with a selection, DEL removes the selection
        // the usual way.
        if (cursor <= 0 || cursor != getSelectionEnd()) {
            return false;
        }
        int from = -1;
        // Only spans ending exactly at the cursor count, and the earliest start wins, so
        // overlapping ones are removed in one delete. Other span types, such as styles, are
        // ignored.
        for (Object span : text.getSpans(cursor - 1, cursor, Object.class)) {
            if (!(span instanceof CustomSpan) && !(span instanceof ImageSpan)) {
                continue;
            }
            int s = text.getSpanStart(span);
            int e = text.getSpanEnd(span);
            if (e == cursor && s >= 0 && s < e && (from < 0 || s < from)) {
                from = s;
            }
        }
        if (from < 0) {
            return false;
        }
        text.delete(from, cursor);
        return true;
    }

    /** The special span covering position (edges included), or null. */
    private static Range rangeAt(Editable text, int position) {
        for (CustomSpan span : text.getSpans(position, position, CustomSpan.class)) {
            int s = text.getSpanStart(span);
            int e = text.getSpanEnd(span);
            if (s >= 0 && s <= position && position <= e) {
                return new Range(s, e);
            }
        }
        return null;
    }

    /** Special spans whose text no longer reads as they were made stop being special. */
    private static void dropBrokenSpans(Editable text) {
        for (CustomSpan span : text.getSpans(0, text.length(), CustomSpan.class)) {
            int s = text.getSpanStart(span);
            int e = text.getSpanEnd(span);
            // Catches edits inside a span, partial deletions and length mismatches. removeSpan
            // leaves the text in place, so it becomes ordinary characters.
            if (s < 0 || e < s || !text.subSequence(s, e).toString().equals(span.getShowText())) {
                text.removeSpan(span);
            }
        }
    }
}
