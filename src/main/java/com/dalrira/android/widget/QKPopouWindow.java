/*
 * Extends PopupWindow so that its content view animates in and out and, when a parent window has
 * been set, a translucent shade view is added to that window's decor view. Both showAtLocation and
 * the four-argument showAsDropDown show the window, put a shade below the anchor and play the
 * drop-down show animation. showRiseUp calls showAtLocation and then replaces that shade and
 * animation with rise-up ones. dismiss() plays the exit animation that matches the last show and
 * closes the window and removes the shade only when that animation ends. setParentWindow must be
 * called before showing for any shade or show animation to run, and the content view must be set
 * before showing or dismissing.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.dalrira.android.res.R;

@SuppressWarnings("deprecation")
public class QKPopouWindow extends PopupWindow {
    /**
     * The show animation is loaded once and reused by both drop-down paths; the exit animation is
     * reloaded on each accepted dismiss.
     */
    Animation mWindowShowAnim, mWindowExitAnim;
    /**
     * Reused buffer for getLocationInWindow, holding x at index 0 and y at index 1.
     */
    private int[] mAnchorLoc;
    private View mContentView;
    private Context mContext;
    /**
     * The window whose decor view gets the shade; when null, the show methods only show the
     * window.
     */
    private Window mAttatchWindow;
    /**
     * The decor view cast to FrameLayout; it holds the shade and is set whenever a shade is added.
     */
    FrameLayout mParent;
    /**
     * Chooses the exit animation: true after showAtLocation or a drop-down show, false after
     * showRiseUp.
     */
    private boolean isDropDown;
    /**
     * Replaced on each show and removed from the decor view when the exit animation ends.
     */
    private View mShade;
    /**
     * Uptime of the last dismiss that was acted on; it starts at 0, so the first dismiss always
     * proceeds.
     */
    private long mLastDismissTime;

    /**
     * This constructor skips init(); setContentView() runs it with the content view's context.
     */
    public QKPopouWindow() {
    }

    public QKPopouWindow(Context context) {
        super(context);
        init(context);
    }

    public QKPopouWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QKPopouWindow(Context context, AttributeSet attrs,int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public QKPopouWindow(Context context, AttributeSet attrs,int defStyleAttr,int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public QKPopouWindow(Context context, int width, int height){
        super(width, height);
        init(context);
    }

    public QKPopouWindow(Context context, View contentView) {
        super(contentView);
        init(context);
        mContentView = contentView;
    }

    public QKPopouWindow(Context context, View contentView, int width, int height) {
        super(contentView, width, height);
        init(context);
        mContentView = contentView;
    }

    public QKPopouWindow(Context context, View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        init(context);
    }

    /**
     * Rewrites only the one bit, keeping every other system UI visibility flag of the view.
     */
    private void setNavigationIconBlack(View view, boolean isBlack) {
        int currentUiVisibility = view.getSystemUiVisibility();
        int flags;
        if (isBlack) {
            // Clears flag 0x20 on the view to make navigation icons black, sets it
            // otherwise.
            flags = currentUiVisibility & ~0x20;
        } else {
            flags = currentUiVisibility | 0x20;
        }
        view.setSystemUiVisibility(flags);
    }

    private void setSystemUiVisibility(View view, int flags) {
        int currentUiVisibility = view.getSystemUiVisibility();
        // Adds the given flags and never clears any.
        view.setSystemUiVisibility(currentUiVisibility | flags);
    }

    /**
     * Fill-after keeps the shade at the animation's end state until the window's exit animation
     * removes it.
     */
    private void startShadeExitAnimation () {
        if (mShade != null) {
            Animation exitAnimation = AnimationUtils.loadAnimation(mContext, R.anim.qkwidget_popou_shader_exit);
            exitAnimation.setFillAfter(true);
            mShade.startAnimation(exitAnimation);
            return;
        }
    }

    private void startShadeShowAnimation () {
        if (mShade != null) {
            Animation showAnimation = AnimationUtils.loadAnimation(mContext, R.anim.qkwidget_popou_shader_show);
            showAnimation.setFillAfter(true);
            mShade.startAnimation(showAnimation);
            return;
        }
    }

    @Override
    public void dismiss() {
        // Uptime is monotonic, so changes to the wall clock cannot skip or block a dismiss.
        long time = SystemClock.uptimeMillis();
        // ignore repeated dismiss calls while the exit animation is running
        if((time - mLastDismissTime) >= 185){
            // With an accepted dismiss at 1000 ms, a call at 1100 ms is ignored (100 < 185) and
            // one at 1185 ms proceeds.
            mLastDismissTime = time;
            if (isDropDown) {
                mWindowExitAnim = AnimationUtils.loadAnimation(mContext, R.anim.qkwidget_popou_view_drop_down_exit);
            } else {
                mWindowExitAnim = AnimationUtils.loadAnimation(mContext, R.anim.qkwidget_popou_view_rise_up_exit);
            }
            mWindowExitAnim.setFillAfter(true);
            mWindowExitAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Undoes the bit that the show animations set on the content view.
                    if (getContentView() != null) {
                        setNavigationIconBlack(getContentView(), true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The window closes only after the exit animation, so it stays visible while
                    // animating; the super call avoids running this override again.
                    QKPopouWindow.super.dismiss();
                    if (mShade != null) {
                        mParent.removeView(mShade);
                    }
                }

            });
            // Needs mContentView, set by a content-view constructor or setContentView; without it
            // this throws NullPointerException.
            mContentView.startAnimation(mWindowExitAnim);
            startShadeExitAnimation();
        }
    }

    public void init(Context context) {
        mContext = context;
        // Animation style 0 turns off the window's own enter and exit animations, so only the view
        // animations here play.
        setAnimationStyle(0);
        mAnchorLoc = new int[2];
    }

    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);
        mContentView = contentView;
        // Gives the no-argument constructor its context from the content view; a context already
        // set is kept.
        if (mContext == null && contentView != null) {
            init(contentView.getContext());
        }
    }

    public void setParentWindow(Window attachWindow) {
        mAttatchWindow = attachWindow;
    }

    @Override
    public void showAsDropDown(View anchor) {
        // PopupWindow routes this call to the three-argument form, which in turn reaches the
        // four-argument override below, where the shade and animation are added.
        super.showAsDropDown(anchor);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
        // Set after the window is shown, so dismiss() picks the drop-down exit animation.
        isDropDown = true;
        if (mAttatchWindow != null) {
            mParent = (FrameLayout) mAttatchWindow.getDecorView();
            // The old shade is removed first so that repeated shows never stack shades.
            if (mShade != null) {
                mParent.removeView(mShade);
            }

            mShade = new View(mContext);
            // Black at alpha 119 of 255.
            mShade.setBackgroundColor(Color.argb(119, 0, 0, 0));

            FrameLayout.LayoutParams params;

            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            anchor.getLocationInWindow(mAnchorLoc);

            // The shade starts at the anchor's bottom edge: an anchor at window y 200 with
            // measured height 48 gives a top margin of 248.
            params.topMargin = mAnchorLoc[1] + anchor.getMeasuredHeight();

            mParent.addView(mShade, params);

            if (mWindowShowAnim == null) {
                mWindowShowAnim = AnimationUtils.loadAnimation(mContext, R.anim.qkwidget_popou_view_drop_down_show);
            }

            // The listener is set again on every show, so the cached animation keeps only the
            // latest one.
            mWindowShowAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    View contentView = getContentView();
                    if (contentView != null) {
                        // Sets bit 32 (0x20), which setNavigationIconBlack clears again when the
                        // exit animation starts.
                        setSystemUiVisibility(contentView, 32);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            mContentView.startAnimation(mWindowShowAnim);
            // The content and the shade animate in together.
            startShadeShowAnimation();
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // A popup shown here also leaves with the drop-down exit animation.
        isDropDown = true;
        if (mAttatchWindow != null) {
            mParent = (FrameLayout) mAttatchWindow.getDecorView();
            if (mShade != null) {
                mParent.removeView(mShade);
            }

            mShade = new View(mContext);
            mShade.setBackgroundColor(Color.argb(119, 0, 0, 0));

            FrameLayout.LayoutParams params;

            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            // The given parent view takes the anchor's place when placing the shade.
            parent.getLocationInWindow(mAnchorLoc);

            params.topMargin = mAnchorLoc[1] + parent.getMeasuredHeight();

            mParent.addView(mShade, params);

            if (mWindowShowAnim == null) {
                mWindowShowAnim = AnimationUtils.loadAnimation(mContext, R.anim.qkwidget_popou_view_drop_down_show);
            }

            mWindowShowAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    View contentView = getContentView();
                    if (contentView != null) {
                        setSystemUiVisibility(contentView, 32);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });

            mContentView.startAnimation(mWindowShowAnim);
            startShadeShowAnimation();
        }
    }

    public void showRiseUp (View parent){
        // showAtLocation has already shown the window, added a shade and started the drop-down
        // animation; the block below replaces both. Without a parent window the drop-down show
        // animation stays, but the exit still uses the rise-up one.
        showAtLocation(parent, Gravity.BOTTOM, 0, parent.getHeight());
        isDropDown = false;
        if (mAttatchWindow != null) {
            mParent = (FrameLayout) mAttatchWindow.getDecorView();
            if (mShade != null) {
                mParent.removeView(mShade);
            }

            mShade = new View(mContext);
            mShade.setBackgroundColor(Color.argb(119, 0, 0, 0));

            FrameLayout.LayoutParams params;

            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            // The shade stops the parent's height above the bottom of the decor view, so with a
            // parent 300 px tall the bottom 300 px stay uncovered.
            params.bottomMargin = parent.getHeight();

            mParent.addView(mShade, params);

            // Loaded on each rise-up show: the cached show animation is the drop-down one that
            // showAtLocation uses.
            mContentView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.qkwidget_popou_view_rise_up_show));
            // The rise-up animation on the content replaces the drop-down one that showAtLocation
            // started.
            startShadeShowAnimation();
        }
    }
}
