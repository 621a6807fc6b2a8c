// Stand-in for the app's modified confetti library (not in the published confetti 1.1.2, which is
// on the class path): a ConfettiManager whose ClickableConfetto items can be tapped. A tap on one
// goes to the OnConfettoClickListener and is consumed; taps elsewhere pass through to the views
// below. The setters used before setOnConfettoClickListener in a chain are overridden here only to
// return this class.
package com.github.jinatonic.confetti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.jinatonic.confetti.confetto.ClickableConfetto;
import com.github.jinatonic.confetti.confetto.Confetto;
import com.github.jinatonic.confetti.listener.OnConfettoClickListener;

import java.util.ArrayList;
import java.util.List;

public class ClickableConfettiManager extends ConfettiManager {

    private final List<Confetto> onScreen = new ArrayList<>();
    private final float density;
    private OnConfettoClickListener clickListener;
    private ConfettiAnimationListener animationListener;
    private float clickPadding;
    private boolean tapInProgress;

    public ClickableConfettiManager(Context context, ConfettoGenerator generator, ConfettiSource source, ViewGroup parent) {
        this(context, generator, source, parent, ConfettiView.newInstance(context));
    }

    private ClickableConfettiManager(Context context, ConfettoGenerator generator, ConfettiSource source,
                                     ViewGroup parent, ConfettiView view) {
        super(generator, source, parent, view);
        density = context.getResources().getDisplayMetrics().density;
        // The base manager reports every confetto entering and leaving; that keeps onScreen.
        super.setConfettiAnimationListener(new ConfettiAnimationListener() {
            @Override
            public void onAnimationStart(ConfettiManager manager) {
                if (animationListener != null) {
                    animationListener.onAnimationStart(manager);
                }
            }

            @Override
            public void onAnimationEnd(ConfettiManager manager) {
                onScreen.clear();
                if (animationListener != null) {
                    animationListener.onAnimationEnd(manager);
                }
            }

            @Override
            public void onConfettoEnter(Confetto confetto) {
                onScreen.add(confetto);
                if (animationListener != null) {
                    animationListener.onConfettoEnter(confetto);
                }
            }

            @Override
            public void onConfettoExit(Confetto confetto) {
                onScreen.remove(confetto);
                if (animationListener != null) {
                    animationListener.onConfettoExit(confetto);
                }
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onConfettiTouch(event);
            }
        });
    }

    public ClickableConfettiManager setOnConfettoClickListener(OnConfettoClickListener listener) {
        clickListener = listener;
        return this;
    }

    /** Widens the tap area of each clickable confetto by this many dp on every side. */
    public ClickableConfettiManager setClickPadding(int dp) {
        clickPadding = dp * density;
        return this;
    }

    @Override
    public ClickableConfettiManager setVelocityX(float velocityX, float deviation) {
        super.setVelocityX(velocityX, deviation);
        return this;
    }

    @Override
    public ClickableConfettiManager setVelocityY(float velocityY, float deviation) {
        super.setVelocityY(velocityY, deviation);
        return this;
    }

    @Override
    public ClickableConfettiManager setInitialRotation(int initialRotation) {
        super.setInitialRotation(initialRotation);
        return this;
    }

    @Override
    public ClickableConfettiManager setConfettiAnimationListener(ConfettiAnimationListener listener) {
        animationListener = listener;
        return this;
    }

    private boolean onConfettiTouch(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            // The rest of a gesture that began on a confetto stays here.
            boolean consumed = tapInProgress;
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                tapInProgress = false;
            }
            return consumed;
        }
        tapInProgress = false;
        if (clickListener == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        // The newest confetto is drawn last, on top, so it is tested first.
        for (int i = onScreen.size() - 1; i >= 0; i--) {
            Confetto confetto = onScreen.get(i);
            if (confetto instanceof ClickableConfetto
                    && ((ClickableConfetto) confetto).contains(x, y, clickPadding)) {
                tapInProgress = true;
                clickListener.onConfettoClick((ClickableConfetto) confetto, i, x, y);
                return true;
            }
        }
        return false;
    }
}
