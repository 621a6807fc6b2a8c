// Stand-in for the app's modified confetti library (not in the published confetti 1.1.2, which is
// on the class path): told when a ClickableConfetto falling in a ClickableConfettiManager is tapped.
package com.github.jinatonic.confetti.listener;

import com.github.jinatonic.confetti.confetto.ClickableConfetto;

public interface OnConfettoClickListener {
    /**
     * confetto was tapped at (x, y), in the coordinates of the manager's parent view; index is
     * its place among the confetti on screen, oldest first.
     */
    void onConfettoClick(ClickableConfetto confetto, int index, float x, float y);
}
