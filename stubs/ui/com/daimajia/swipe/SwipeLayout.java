/*
 * Stand-in for SwipeLayout (com.daimajia.swipe.SwipeLayout) of AndroidSwipeLayout, a library not
 * served here. Written from the app's calls only (UnitsSwipableMenuAdapter and the row layout
 * unit_menu_list_item, whose root is this view).
 *
 * A FrameLayout-like row: the last child is the surface, the first child the bottom view (the
 * action buttons, best wrap_content wide). The bottom view sits just past the right edge and is
 * INVISIBLE while the row is closed. Opening (open(), or a drag of the surface to the left released
 * past half the bottom width) slides surface and bottom view left together by the bottom view's
 * width (PullOut from the Right edge), so the buttons come into view. close() (or a drag back, or
 * a tap on the surface of an open row) slides them back. open()/close() are immediate; a released
 * drag animates the rest of the way, its open/closed state being decided at release.
 */
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    /** The bottom view is pulled out beside the surface as it moves. */
    public enum ShowMode { PullOut }

    /** The bottom view comes in from the right edge. */
    public enum DragEdge { Right }

    private boolean open;
    private float offset;
    private ValueAnimator animator;
    private final int touchSlop;
    private float downX, downY, startOffset;
    private boolean dragging;

    // Set by SwipeAdapter.getView: the adapter that owns this row and the position it shows.
    SwipeAdapter adapter;
    int position = -1;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        // PullOut is the only behaviour.
    }

    public void setDragEdge(DragEdge edge) {
        // Right is the only behaviour.
    }

    public void open() {
        setOpen(true, false, true);
    }

    public void close() {
        setOpen(false, false, true);
    }

    // ---------------------------------------------------------------- internals

    boolean isOpenState() {
        return open;
    }

    /** Sets the state; notify tells the adapter (for its Single mode) when the state changes. */
    void setOpen(boolean toOpen, boolean animate, boolean notify) {
        boolean changed = toOpen != open;
        open = toOpen;
        if (animator != null) animator.cancel();
        animator = null;
        float target = toOpen ? bottomWidth() : 0f;
        if (animate && offset != target) {
            animator = ValueAnimator.ofFloat(offset, target);
            animator.setDuration(150);
            animator.addUpdateListener(a -> applyOffset((Float) a.getAnimatedValue()));
            animator.start();
        } else {
            applyOffset(target);
        }
        if (changed && notify && adapter != null) adapter.onRowStateChanged(this, toOpen);
    }

    private View surface() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View bottom() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private int bottomWidth() {
        View b = bottom();
        if (b == null) return 0;
        return b.getWidth() > 0 ? b.getWidth() : b.getMeasuredWidth();
    }

    private void applyOffset(float off) {
        offset = off;
        View s = surface(), b = bottom();
        if (s != null) s.setTranslationX(-off);
        if (b != null) {
            b.setTranslationX(-off);
            int vis = off > 0 ? VISIBLE : INVISIBLE;
            if (b.getVisibility() != vis) b.setVisibility(vis);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        applyOffset(0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int bt) {
        super.onLayout(changed, l, t, r, bt);
        View b = bottom();
        if (b != null) {
            // Place the bottom view just past the right edge; translation brings it in.
            int left = r - l - getPaddingRight();
            b.layout(left, b.getTop(), left + b.getMeasuredWidth(), b.getBottom());
        }
        if (animator == null) applyOffset(open ? bottomWidth() : Math.min(offset, bottomWidth()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragging || startDrag(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDrag(ev)) {
                    if (animator != null) animator.cancel();
                    animator = null;
                    float off = startOffset - (ev.getX() - downX);
                    applyOffset(Math.max(0f, Math.min(bottomWidth(), off)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    setOpen(offset > bottomWidth() / 2f, true, true);
                } else if (open && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && ev.getX() < getWidth() - offset) {
                    setOpen(false, true, true);   // a tap on the surface of an open row
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void down(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        startOffset = offset;
        dragging = false;
    }

    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - downX, dy = ev.getY() - downY;
        if (bottom() != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }
}
