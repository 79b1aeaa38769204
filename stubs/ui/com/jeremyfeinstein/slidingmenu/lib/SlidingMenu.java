/*
 * Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), a side-menu library
 * not served here. Written from the app's calls only (MainActivity, MenuSlideAnimation).
 *
 * attachToActivity(activity, SLIDING_WINDOW) moves the window's content into this view and puts
 * this view into the window. The menu view lies behind the content at the left edge; opening
 * slides the content right by the behind width and shows the menu (drawn through the
 * CanvasTransformer with the open fraction, and faded), closing slides it back and hides the menu.
 * State and listeners change at once (showMenu/showContent/toggle fire OnOpenListener or
 * OnCloseListener when the state changes); with animation the slide itself takes ANIM_MS.
 * Touch: a drag from the left margin opens it; while open, a tap on the content closes it and a
 * drag moves it; on release it settles to the nearer side.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** The menu is on the left (the only mode). */
    public static final int LEFT = 0;
    /** attachToActivity style: the whole window content slides. */
    public static final int SLIDING_WINDOW = 0;
    /** Touch mode: a closed menu opens by a drag that starts within the margin threshold. */
    public static final int TOUCHMODE_MARGIN = 0;

    static final long ANIM_MS = 250;

    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout behind;
    private View above;
    private int behindWidth = -1;
    private int marginThreshold;
    private boolean fadeEnabled, contentFadeEnabled;
    private float fadeDegree, contentFadeDegree, behindScrollScale;
    private CanvasTransformer transformer;
    private OnOpenListener openListener;
    private OnCloseListener closeListener;
    private final Paint shade = new Paint();

    private boolean open;
    private float percent;
    private ValueAnimator animator;

    private final int touchSlop;
    private float downX, downY, startPercent;
    private boolean tracking, dragging;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        behind = new FrameLayout(context);
        behind.setVisibility(INVISIBLE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTouchModeAbove(int mode) {
        if (mode != TOUCHMODE_MARGIN) throw new IllegalArgumentException("only TOUCHMODE_MARGIN");
    }

    public void setTouchmodeMarginThreshold(int px) {
        marginThreshold = px;
    }

    public void setBehindWidth(int px) {
        behindWidth = px;
        LayoutParams lp = (LayoutParams) behind.getLayoutParams();
        lp.width = px;
        behind.setLayoutParams(lp);
    }

    /** How much of the content stays visible when open; used when no behind width is set. */
    public void setAboveOffset(int px) {
        LayoutParams lp = (LayoutParams) behind.getLayoutParams();
        lp.rightMargin = px;
        behind.setLayoutParams(lp);
    }

    public void setFadeEnabled(boolean b) {
        fadeEnabled = b;
    }

    public void setContentFadeEnabled(boolean b) {
        contentFadeEnabled = b;
    }

    public void setFadeDegree(float f) {
        fadeDegree = f;
    }

    public void setContentFadeDegree(float f) {
        contentFadeDegree = f;
    }

    public void setMode(int mode) {
        if (mode != LEFT) throw new IllegalArgumentException("only LEFT");
    }

    public void setBehindCanvasTransformer(CanvasTransformer t) {
        transformer = t;
    }

    /** How far the menu moves along with the content: 0 keeps it still, 1 moves it as far. */
    public void setBehindScrollScale(float f) {
        behindScrollScale = f;
        applyPercent(percent);
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        if (slideStyle != SLIDING_WINDOW) throw new IllegalArgumentException("only SLIDING_WINDOW");
        if (getParent() != null) throw new IllegalStateException("already attached");
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        // The menu lies behind the content, so the content needs an opaque background.
        if (content.getBackground() == null) {
            TypedArray a = activity.getTheme().obtainStyledAttributes(
                    new int[]{android.R.attr.windowBackground});
            int bg = a.getResourceId(0, 0);
            a.recycle();
            if (bg != 0) content.setBackgroundResource(bg);
        }
        above = content;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        applyPercent(percent);
    }

    public void setMenu(View menu) {
        behind.removeAllViews();
        behind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnOpenListener(OnOpenListener l) {
        openListener = l;
    }

    public void setOnCloseListener(OnCloseListener l) {
        closeListener = l;
    }

    public void toggle(boolean animate) {
        setOpen(!open, animate);
    }

    public void showMenu() {
        setOpen(true, true);
    }

    public void showContent() {
        setOpen(false, true);
    }

    public boolean isMenuShowing() {
        return open;
    }

    // ---------------------------------------------------------------- internals

    private void setOpen(boolean toOpen, boolean animate) {
        boolean changed = toOpen != open;
        open = toOpen;
        applyPercent(percent);
        slideTo(toOpen ? 1f : 0f, animate);
        if (changed) {
            if (toOpen && openListener != null) openListener.onOpen();
            if (!toOpen && closeListener != null) closeListener.onClose();
        }
    }

    private void slideTo(float target, boolean animate) {
        if (animator != null) animator.cancel();
        animator = null;
        if (!animate || percent == target) {
            applyPercent(target);
            return;
        }
        animator = ValueAnimator.ofFloat(percent, target);
        animator.setDuration((long) (ANIM_MS * Math.abs(target - percent)));
        animator.addUpdateListener(a -> applyPercent((Float) a.getAnimatedValue()));
        animator.start();
    }

    /** Width the content slides by when fully open. */
    private int openWidth() {
        return behind.getWidth() > 0 ? behind.getWidth() : Math.max(behindWidth, 0);
    }

    private void applyPercent(float p) {
        percent = p;
        int w = openWidth();
        if (above != null) above.setTranslationX(p * w);
        behind.setTranslationX(-(1 - p) * w * behindScrollScale);
        int vis = p > 0 || open ? VISIBLE : INVISIBLE;   // shown from the start of opening
        if (behind.getVisibility() != vis) behind.setVisibility(vis);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyPercent(percent);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == behind) {
            int save = canvas.save();
            if (transformer != null) transformer.transformCanvas(canvas, percent);
            boolean r = super.drawChild(canvas, child, drawingTime);
            if (fadeEnabled) drawShade(canvas, child, fadeDegree * (1 - percent));
            canvas.restoreToCount(save);
            return r;
        }
        boolean r = super.drawChild(canvas, child, drawingTime);
        if (child == above && contentFadeEnabled) drawShade(canvas, child, contentFadeDegree * percent);
        return r;
    }

    private void drawShade(Canvas canvas, View v, float alpha) {
        if (alpha <= 0) return;
        shade.setColor(Color.argb((int) (255 * Math.min(alpha, 1f)), 0, 0, 0));
        float x = v.getTranslationX();
        canvas.drawRect(v.getLeft() + x, v.getTop(), v.getRight() + x, v.getBottom(), shade);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startPercent = percent;
                dragging = false;
                // Open: the uncovered content takes the touch (tap closes, drag moves).
                // Closed: only a touch within the left margin may become a drag.
                tracking = open ? downX >= percent * openWidth() : downX <= marginThreshold;
                return open && tracking;
            case MotionEvent.ACTION_MOVE:
                return tracking && (dragging || startDrag(ev));
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = dragging = false;
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!tracking) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDrag(ev)) {
                    int w = openWidth();
                    float p = w > 0 ? startPercent + (ev.getX() - downX) / w : startPercent;
                    if (animator != null) animator.cancel();
                    applyPercent(Math.max(0f, Math.min(1f, p)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) setOpen(percent > 0.5f, true);
                else if (open && ev.getActionMasked() == MotionEvent.ACTION_UP) showContent();
                tracking = dragging = false;
                return true;
            default:
                return true;
        }
    }

    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - downX, dy = ev.getY() - downY;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && (open ? dx < 0 : dx > 0)) {
            dragging = true;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }
}
