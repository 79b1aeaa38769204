package com.jalberix.gps_trace_orange.ui.anim;

import android.graphics.Canvas;
import android.view.animation.Interpolator;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MenuSlideAnimation implements SlidingMenu.CanvasTransformer {

    private Interpolator mInterpolator;

    public MenuSlideAnimation() {
        super();
        // interpolator function that regulates animation speed
        mInterpolator = new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                // Cubic ease-out (t-1)^3+1: 0 maps to 0, 1 maps to 1, 0.5 maps to 0.875, so most
                // of the motion happens early.
                t -= 1.0f;
                return t * t * t + 1.0f;
            }
        };
    }

    /**
     * At percentOpen 0 the canvas is shifted a full height down, off screen; at 1 it is not
     * shifted.
     */
    @Override
    public void transformCanvas(Canvas canvas, float percentOpen) {
        // translate canvas so UI come from the bottom of the screen
        canvas.translate(0, canvas.getHeight() * (1 - mInterpolator.getInterpolation
            (percentOpen)));
    }
}
