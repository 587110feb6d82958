/*
 * Lays out a swipeable row: the first child is the content and sets the row's width, the other
 * children form a menu placed just outside the bounds, right or left per menuOnRight. Dragging
 * changes this layout's own scrollX within 0 to menuWidth (or -menuWidth to 0); on release an
 * animator snaps open or closed by fling speed or a 40 percent threshold. The static openedLayout
 * and touchInProgress are shared by every instance, so touching one row closes another's open menu
 * and a simultaneous touch on another row is refused.
 */
package com.welrerio.wifi.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.welrerio.wifi.R;

public class SwipeMenuLayout extends ViewGroup {

    /**
     * Shared by all instances: the row whose menu was last opened, cleared by closeMenu and on
     * detach, and checked on each down.
     */
    private static SwipeMenuLayout openedLayout;
    /**
     * Set on ACTION_DOWN, cleared on ACTION_UP or CANCEL; while set, a down on any other instance
     * is rejected.
     */
    private static boolean touchInProgress;
    private View contentView;
    private int menuWidth;
    private PointF lastTouch = new PointF();
    private int activePointerId;
    private boolean swipeEnabled;
    private boolean menuOnRight;
    private boolean menuDismissable;
    private int maxChildHeight;
    private boolean menuOpen;
    private ValueAnimator openAnimator;
    private ValueAnimator closeAnimator;
    private boolean isTap = true;
    private VelocityTracker velocityTracker;

    /**
     * True for a gesture whose down closed another row's menu while menuDismissable is set; that
     * gesture neither drags nor snaps, and onInterceptTouchEvent keeps it from the children.
     */
    private boolean dragBlocked;

    private int touchSlop;
    private int maxFlingVelocity;
    /**
     * Scroll distance past which a slow release opens the menu; set in onMeasure.
     */
    private int snapThreshold;

    private PointF downTouch = new PointF();
    /**
     * Whether the release ended more than touchSlop from the down point; used to swallow the
     * release so children see no click after a drag.
     */
    private boolean moved;

    public SwipeMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttrs(context, attrs, defStyleAttr);
    }

    /**
     * Runs after this layout's size is known: children with MATCH_PARENT height are measured again
     * with an exact height equal to this layout's measured height. lp.width is swapped to the
     * child's measured width for the call and restored after, so only the height changes.
     */
    private void remeasureMatchParent(int childCount,int parentSpec) {
        int myHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() == View.GONE) {
                continue;
            }

            final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            if (lp.height == LayoutParams.MATCH_PARENT) {
                // Temporarily force children to reuse their old measured width
                int oldWidth = lp.width;
                lp.width = child.getMeasuredWidth();

                // Remeasure with new dimensions
                measureChildWithMargins(child, parentSpec, 0, myHeightSpec, 0);
                lp.width = oldWidth;
            }
        }
    }

    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        // All three flags default to true and change only for attributes actually present in the
        // XML or style.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        swipeEnabled = true;
        menuDismissable = true;
        menuOnRight = true;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.SwipeMenuLayout, defStyleAttr, 0);
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.SwipeMenuLayout_swipeEnable) {
                swipeEnabled = a.getBoolean(attr, true);
            } else if (attr == R.styleable.SwipeMenuLayout_swipeMenuDismissable) {
                menuDismissable = a.getBoolean(attr, true);
            } else if (attr == R.styleable.SwipeMenuLayout_swipeMenuOnRight) {
                menuOnRight = a.getBoolean(attr, true);
            }
        }
        a.recycle();
    }

    /**
     * Obtained lazily on the first event of a gesture and recycled on release, so each gesture
     * starts with an empty history.
     */
    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    /**
     * Both animators call scrollTo; cancelling a running one before starting another keeps them
     * from fighting over scrollX.
     */
    private void cancelAnimators() {
        if (closeAnimator != null && closeAnimator.isRunning())
            closeAnimator.cancel();

        if (openAnimator != null && openAnimator.isRunning())
            openAnimator.cancel();
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public static SwipeMenuLayout getViewCache() {
        return openedLayout;
    }


    public void openMenu() {
        // Recorded before the animation starts, so a down on another row mid-animation already
        // closes this one.
        openedLayout = this;
        if (contentView != null) {
            // Long-press on the content is off while the menu is open; closeMenu turns it back on.
            contentView.setLongClickable(false);
        }
        cancelAnimators();
        // Starts from the current scroll so a partly dragged row continues smoothly; a right menu
        // opens at +menuWidth, a left menu at -menuWidth.
        openAnimator = ValueAnimator.ofInt(getScrollX(), menuOnRight ? menuWidth : -menuWidth);
        openAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                SwipeMenuLayout.this.scrollTo((Integer)
                        animation.getAnimatedValue(), 0);
            }
        });
        // The overshoot carries the scroll briefly past the target, beyond the clamp that dragging
        // applies.
        openAnimator.setInterpolator(new OvershootInterpolator());
        openAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                menuOpen = true;
            }
        });
        openAnimator.setDuration(300).start();
    }


    public void closeMenu() {
        openedLayout = null;
        if (contentView != null) {
            contentView.setLongClickable(true);
        }
        cancelAnimators();
        closeAnimator = ValueAnimator.ofInt(getScrollX(), 0);
        closeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                SwipeMenuLayout.this.scrollTo((Integer)
                        animation.getAnimatedValue(), 0);
            }
        });
        closeAnimator.setInterpolator(new AccelerateInterpolator());
        closeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                menuOpen = false;
            }
        });
        closeAnimator.setDuration(300).start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeEnabled) {
            trackVelocity(ev);
            VelocityTracker vt = velocityTracker;
            switch (ev.getAction()) {
                // Per-gesture flags are reset first, even when the down is rejected below.
                case MotionEvent.ACTION_DOWN:
                    moved = false;
                    isTap = true;
                    dragBlocked = false;
                    if (!touchInProgress) {
                        touchInProgress = true;
                        lastTouch.set(ev.getRawX(), ev.getRawY());
                        downTouch.set(ev.getRawX(), ev.getRawY());
                        // A down on a different row closes its menu and, with menuDismissable,
                        // blocks this gesture. With any menu open the parent is told not to
                        // intercept, so a list does not scroll.
                        if (openedLayout != null) {
                            if (openedLayout != this) {
                                openedLayout.closeMenu();
                                dragBlocked = menuDismissable;
                            }
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        activePointerId = ev.getPointerId(0);
                    } else {
                        // another layout is already handling a touch
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // CANCEL is treated like UP, so an interrupted drag still snaps.
                    if (Math.abs(ev.getRawX() - downTouch.x) > touchSlop) {
                        moved = true;
                    }
                    if (!dragBlocked) {
                        // Velocity in pixels per second, capped at the system maximum fling
                        // velocity.
                        vt.computeCurrentVelocity(1000, maxFlingVelocity);
                        float xVel = vt.getXVelocity(activePointerId);
                        // Above 1000 px/s counts as a fling: leftward (negative) opens a right
                        // menu and closes a left one; rightward does the opposite.
                        if (Math.abs(xVel) > 1000f) {
                            if (xVel < -1000) {
                                if (menuOnRight) openMenu();
                                else closeMenu();
                            } else {
                                if (menuOnRight) closeMenu();
                                else openMenu();
                            }
                        } else {
                            // A slow release snaps by distance: with menuWidth 200 the threshold
                            // is 80, so scroll 100 opens and 60 closes.
                            if (Math.abs(getScrollX()) > snapThreshold)
                                openMenu();
                            else closeMenu();
                        }
                    }
                    // The tracker and shared flag are released even for a blocked gesture, so the
                    // next down on any row is accepted.
                    releaseVelocityTracker();
                    touchInProgress = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!dragBlocked) {
                        // dX is positive when the finger moves left, which increases scrollX and
                        // reveals a right-side menu.
                        float dX = lastTouch.x - ev.getRawX();
                        // Past 10 px of movement or scroll, the parent may no longer intercept, so
                        // a list's vertical scrolling does not steal the swipe.
                        if(Math.abs(dX)>10||Math.abs(getScrollX())>10) getParent().requestDisallowInterceptTouchEvent(true);
                        // isTap clears only when a single move step exceeds touchSlop.
                        if (Math.abs(dX) > touchSlop) {
                            isTap = false;
                        }
                        scrollBy((int) dX, 0);
                        // Clamps scroll to 0..menuWidth for a right menu or -menuWidth..0 for a
                        // left one.
                        if (menuOnRight) {
                            if (getScrollX() < 0)
                                scrollTo(0, 0);
                            if (getScrollX() > menuWidth) {
                                scrollTo(menuWidth, 0);
                            }
                        } else {
                            if (getScrollX() < -menuWidth) {
                                scrollTo(-menuWidth, 0);
                            }
                            if (getScrollX() > 0) {
                                scrollTo(0, 0);
                            }
                        }
                        // Updated every move, so dX is the step since the previous event, not
                        // since the down.
                        lastTouch.set(ev.getRawX(), ev.getRawY());
                    }
                    break;
            }
        }
        // Children still receive the events unless onInterceptTouchEvent takes the gesture.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // onMeasure and remeasureMatchParent cast child params to MarginLayoutParams, so inflated
        // children need this type.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the static reference so it no longer points at a detached view.
        if (this == openedLayout) {
            openedLayout.closeMenu();
            openedLayout = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (swipeEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    // Horizontal drift beyond touchSlop from the down point takes the gesture from
                    // the children.
                    if (Math.abs(event.getRawX() - downTouch.x) > touchSlop) {
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (menuOnRight) {
                        // With the menu open, a release over the visible content closes it on a
                        // tap and is consumed. Example: width 500, scrollX 200 leaves content
                        // visible for x below 300.
                        if (getScrollX() > touchSlop && event.getX() < getWidth() - getScrollX()) {
                            if (isTap) closeMenu();
                            return true;
                        }
                    } else {
                        // Mirror case: scrollX is negative and content is visible for x greater
                        // than -scrollX.
                        if (-getScrollX() > touchSlop && event.getX() > -getScrollX()) {
                            if (isTap) closeMenu();
                            return true;
                        }
                    }
                    if (moved) {
                        return true;
                    }
                    break;
                }
            }


            if (dragBlocked) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();

        // Content starts at the left padding; childRight walks leftward from there for a left
        // menu, placing it at negative x that a negative scrollX reveals. Example with no padding:
        // content 500, menus 100 and 80 land at 500-600 and 600-680 on the right, or -100-0 and
        // -180 to -100 on the left.
        int childLeft = getPaddingLeft()+0;
        int childRight = getPaddingLeft()+0;
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (i == 0) {
                child.layout(childLeft, getPaddingTop(),
                        childLeft + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
                childLeft += child.getMeasuredWidth();
            } else {
                if (menuOnRight) {
                    child.layout(childLeft, getPaddingTop(),
                            childLeft + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
                    childLeft += child.getMeasuredWidth();
                } else {
                    child.layout(childRight - child.getMeasuredWidth(), getPaddingTop(), childRight,
                            getPaddingTop() + child.getMeasuredHeight());
                    childRight -= child.getMeasuredWidth();
                }
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Clickable views consume ACTION_DOWN, so the rest of the gesture keeps reaching this
        // layout.
        setClickable(true);

        menuWidth = 0;
        maxChildHeight = 0;
        int count = getChildCount();
        // Only a non-exact height, such as wrap_content, needs the second pass for MATCH_PARENT
        // children.
        final boolean measureMatchParent = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY;
        boolean needsMatchParentMeasure = false;
        int measuredWidth = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            child.setClickable(true);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
            if (measureMatchParent && lp.height == LayoutParams.MATCH_PARENT) {
                needsMatchParentMeasure = true;
            }
            // Child 0 is the content and sets the width; each later visible child adds to
            // menuWidth.
            if (i > 0)
                menuWidth += child.getMeasuredWidth();
            else {
                this.contentView = child;
                measuredWidth = child.getMeasuredWidth();
            }
        }

        // Width covers only content plus padding, so the menu lies outside until scrolled in;
        // height is the tallest child.
        setMeasuredDimension(getPaddingLeft()+getPaddingRight()+measuredWidth, maxChildHeight + getPaddingTop()+getPaddingBottom());

        // Integer math: menuWidth 250 gives 100.
        snapThreshold = menuWidth * 4 / 10;

        if (needsMatchParentMeasure) {
            remeasureMatchParent(count, widthMeasureSpec);
        }
    }

    @Override
    public boolean performLongClick() {
        // Suppressed while scrolled past touchSlop, during a drag or with the menu open.
        if (Math.abs(getScrollX()) > touchSlop) return false;
        return super.performLongClick();
    }

    public void setSwipeEnable(boolean enable) {
        // When false, touch handling falls through to ViewGroup defaults; an open menu stays open.
        this.swipeEnabled = enable;
    }
}
