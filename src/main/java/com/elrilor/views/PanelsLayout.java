/*
 * Builds a two-panel sliding view: a full-width top panel stacked over a bottom panel, where
 * shifting the top one right by its left margin reveals the bottom. Touches on the top panel,
 * handled by onTouch, drag that margin; on release a threshold picks a panel, and showPanel runs
 * slideTo, which animates with a TranslateAnimation and only in its end callback writes the final
 * margin, records mCurrentPanel and re-attaches the touch listener. marginX, offsetX and
 * mScrollState are shared between the touch handler and the animation callback, and an optional
 * listener hears panel selections and scroll state changes. The context must be an Activity, since
 * the screen width is read from its window.
 */
package com.elrilor.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.elrilor.R;

public class PanelsLayout extends FrameLayout implements View.OnTouchListener {

    public final static String       TAG                        = PanelsLayout.class.getSimpleName();

    /**
     * Fixed ids given to the two panel containers so callers can look them up through getTopViewId
     * and getBottomViewId.
     */
    private final int                mTopId                     = 354165;
    private final int                mBottomId                  = 535468;
    private FrameLayout              mTop;
    private FrameLayout              mBottom;

    /**
     * Fractions of the screen width; on a 1080 px screen, 0.15 and 0.3 give an overlap of 162 px
     * and a threshold of 324 px once initLayouts computes them.
     */
    private float                    mOverlapRatio              = 0.15f;
    private float                    mTresholdRatio             = 0.3f;
    private int                      mOverlap;
    private int                      mTreshold;

    private int                      mAnimDuration              = 250;
    private boolean                  mSlidableToTop             = true;
    private boolean                  mSlidableToBottom          = true;

    private int                      mDefaultPanel              = TOP;
    private int                      mCurrentPanel              = TOP;

    public static final int          TOP                        = 0;
    public static final int          BOTTOM                     = 1;

    public static final int          SCROLL_STATE_DRAGGING      = 1;
    public static final int          SCROLL_STATE_IDLE          = 2;
    private int                      mScrollState               = SCROLL_STATE_IDLE;

    private Animation                animation;

    private OnPanelChangeListener    onPanelSelectedListener;

    private int                      mScreenWidth;

    /**
     * landX is the raw x where the finger went down; marginX is the settled left margin of the top
     * panel, held negated while a drag is in progress; offsetX is the margin last applied during a
     * drag.
     */
    private int                      landX                      = 0;
    private int                      marginX                    = 0;
    private int                      offsetX                    = 0;

    private Context                  context;

    public PanelsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PanelsLayout);

        // Read before initLayouts so the pixel overlap is derived from the styled ratio rather
        // than the default.
        mOverlapRatio = a.getFloat(R.styleable.PanelsLayout_overlap_ratio, mOverlapRatio);
        mAnimDuration = a.getInt(R.styleable.PanelsLayout_animation_duration, mAnimDuration);

        mSlidableToBottom = a.getBoolean(R.styleable.PanelsLayout_slideable_to_bottom, true);
        mSlidableToTop = a.getBoolean(R.styleable.PanelsLayout_slideable_to_top, true);

        initLayouts();

        // Optional layouts inflated into the panels; -1 means the attribute was not set.
        int top_id = a.getResourceId(R.styleable.PanelsLayout_top_layout, -1);
        int bottom_id = a.getResourceId(R.styleable.PanelsLayout_bottom_layout, -1);

        if (top_id != -1) {
            setTopView(inflate(top_id));
        }
        if (bottom_id != -1) {
            setBottomView(inflate(bottom_id));
        }
    }

    public PanelsLayout(Context context) {
        super(context);

        this.context = context;

        initLayouts();
    }

    private View inflate(int layout) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layout, null);
        return view;
    }

    private void initLayouts() {

        // The cast requires an Activity context. Both panels take the full screen width, so the
        // top one hides the bottom one until it is shifted.
        mScreenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();

        mOverlap = (int) (mOverlapRatio * mScreenWidth);
        mTreshold = (int) (mTresholdRatio * mScreenWidth);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mScreenWidth, ViewGroup.LayoutParams.MATCH_PARENT);

        mTop = new FrameLayout(context);
        mTop.setId(mTopId);

        mBottom = new FrameLayout(context);

        mTop.setLayoutParams(lp);
        mBottom.setLayoutParams(lp);
        mBottom.setId(mBottomId);

        // Adding the bottom container first makes the top panel draw over it.
        addView(mBottom);
        addView(mTop);

        // Runs during construction, so mDefaultPanel is still TOP here; this zero-length slide
        // settles the state, and its end callback is what first attaches the touch listener.
        showPanel(mDefaultPanel);
    }

    public void setBottomView(View v) {
        mBottom.addView(v);
    }

    public void setTopView(View v) {
        mTop.addView(v);
    }

    public int getTopViewId() {
        return mTop.getId();
    }

    public int getBottomViewId() {
        return mBottom.getId();
    }

    public float getOverlapRatio() {
        return mOverlapRatio;
    }

    public void setOverlapRatio(float mOverlapRatio) {
        this.mOverlapRatio = mOverlapRatio;
    }

    public float getTresholdRatio() {
        return mTresholdRatio;
    }

    public void setTresholdRatio(float mTresholdRatio) {
        this.mTresholdRatio = mTresholdRatio;
    }

    public int getAnimDuration() {
        return mAnimDuration;
    }

    public void setAnimDuration(int mAnimDuration) {
        this.mAnimDuration = mAnimDuration;
    }

    public boolean isSlidableToTop() {
        return mSlidableToTop;
    }

    public void setSlidableToTop(boolean mSlidableToTop) {
        this.mSlidableToTop = mSlidableToTop;
    }

    public boolean isSlidableToBottom() {
        return mSlidableToBottom;
    }

    public void setSlidableToBottom(boolean mSlidableToBottom) {
        this.mSlidableToBottom = mSlidableToBottom;
    }

    public int getDefaultPanel() {
        return mDefaultPanel;
    }

    public void setDefaultPanel(int panel) {
        this.mDefaultPanel = panel;
    }

    /**
     * The listener is notified only when the state actually changes.
     */
    private void setScrollState(int state) {
        if (mScrollState != state) {
            mScrollState = state;
            if (onPanelSelectedListener != null) {
                onPanelSelectedListener.onPanelScrollStateChanged(mScrollState);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int newMargin;
        int currentX;

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mScreenWidth, ViewGroup.LayoutParams.MATCH_PARENT);

        switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN:

            landX = (int) event.getRawX();

            // DRAGGING stays set from showPanel until a slide settles, so this branch catches a
            // touch that lands while a slide is still running.
            if (mScrollState == SCROLL_STATE_DRAGGING) {

                Transformation transformation = new Transformation();
                float transformMatrix[] = new float[9];

                // //////////////////////////////////////////////////////////////////////////////
                // If an animation on TopView is running, gets the current animation offset and
                // assign the mTop frameLayout new left(leftMargin)
                // ////////////////////////////////////////////////////////////////////////////
                animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
                transformation.getMatrix().getValues(transformMatrix);
                // The visible left edge is the settled margin plus the animation's current x
                // translation, e.g. 718 + 100 = 818 midway through a 200 px slide; it is stored
                // negated so the move step below resumes from that spot.
                newMargin = marginX + (int) (transformMatrix[Matrix.MTRANS_X]);
                lp.setMargins(marginX, 0, -marginX, 0);
                marginX = newMargin * (-1);
                mTop.setLayoutParams(lp);

                animation.cancel();
            } else {
                // No slide running: the drag starts from the top panel's current left margin,
                // negated into marginX.
                setScrollState(SCROLL_STATE_DRAGGING);

                // Starts dragging from the top view's current left margin
                marginX = -((FrameLayout.LayoutParams) mTop.getLayoutParams()).leftMargin;
            }
            // falls through: the down position is applied like a move

        case MotionEvent.ACTION_MOVE:

            currentX = (int) event.getRawX();

            // The new margin is the start margin plus the finger's travel, clamped at 0 so the
            // panel never goes left of the screen edge; from BOTTOM at 918, a 200 px drag left
            // gives 718. The negative right margin keeps the panel's full width.
            offsetX = Math.max(0, (currentX - landX - marginX));
            lp.setMargins(offsetX, 0, -offsetX, 0);
            mTop.setLayoutParams(lp);

            break;

        case MotionEvent.ACTION_UP:

            // Keeps the released margin so slideTo animates from where the finger let go.
            marginX = offsetX;

            // For example, from TOP, a release past 324 px on a 1080 px screen picks BOTTOM.
            int dest = (marginX > getTreshold()) ? BOTTOM : TOP;
            showPanel(dest);
            break;

        default:
            break;
        }

        return true;
    }

    /**
     * Listeners get onPanelSelected at once, before the slide finishes; mCurrentPanel only changes
     * when the animation settles.
     */
    public void showPanel(int panel) {
        setScrollState(SCROLL_STATE_DRAGGING);
        switch (panel) {
        case TOP:
            slideTo(0);
            if (onPanelSelectedListener != null) {
                onPanelSelectedListener.onPanelSelected(TOP);
            }
            break;
        case BOTTOM:
            // Leaves mOverlap pixels of the top panel visible at the right edge, e.g. 1080 - 162 =
            // 918.
            slideTo(mScreenWidth - mOverlap);
            if (onPanelSelectedListener != null) {
                onPanelSelectedListener.onPanelSelected(BOTTOM);
            }
            break;
        }
    }

    /**
     * Dragging is enabled only if the opposite panel may be reached from the current one; a null
     * listener turns touch handling on the top panel off.
     */
    private void adjustTouchListener() {

        if (mCurrentPanel == BOTTOM) {
            mTop.setOnTouchListener((mSlidableToTop == false) ? null : PanelsLayout.this);
        } else {
            mTop.setOnTouchListener((mSlidableToBottom == false) ? null : PanelsLayout.this);
        }
    }

    /**
     * Goes by mCurrentPanel, so during a slide it still sees the panel shown before that slide.
     */
    public void switchPanel() {
        if (mCurrentPanel == TOP) {
            showPanel(BOTTOM);
        } else if (mCurrentPanel == BOTTOM) {
            showPanel(TOP);
        }
    }

    private void slideTo(int x) {

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mScreenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        // The translation is measured from where the panel is laid out now, e.g. 918 - 718 = 200.
        int moveX = x - marginX;

        Animation.AnimationListener l = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If the translation reached the full distance, the slide counts as complete: the
                // margin is written into the layout and the panel state is updated; otherwise only
                // the animation is cleared.
                Transformation transformation = new Transformation();
                float transformMatrix[] = new float[9];

                animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
                transformation.getMatrix().getValues(transformMatrix);

                int translationX = (int) Math.abs(transformMatrix[Matrix.MTRANS_X]);

                // Only settles the panel when the animation reached its full offset
                if (Math.abs(translationX) - Math.abs(moveX) == 0) {

                    lp.setMargins(x, 0, 0, 0);
                    marginX = x;

                    mTop.setLayoutParams(lp);

                    if (x == 0) {
                        mCurrentPanel = TOP;
                    } else if (x == mScreenWidth - mOverlap) {
                        mCurrentPanel = BOTTOM;
                    }

                    adjustTouchListener();
                    setScrollState(SCROLL_STATE_IDLE);
                }

                // Removes the finished animation's transform so the panel is drawn at its layout
                // margin alone.
                mTop.clearAnimation();
            }
        };

        // Horizontal only: from 0 to moveX pixels, with no vertical change.
        animation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, moveX, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);

        animation.setDuration(mAnimDuration);
        animation.setAnimationListener(l);

        mTop.startAnimation(animation);
    }

    /**
     * From TOP the release margin must exceed 0.3 of the width; from BOTTOM on a 1080 px screen it
     * is 1080 - max(162, 324) = 756, so a release at or below 756 returns to TOP.
     */
    private int getTreshold() {
        return (mCurrentPanel == TOP) ? mTreshold : mScreenWidth - Math.max(mOverlap, mTreshold);
    }

    // ////////////////////////////////////////////////////////////////////////
    // Panels Observer - Listens for panel selection and scroll state changes
    // ////////////////////////////////////////////////////////////////////////
    public interface OnPanelChangeListener {

        /**
         * Receives TOP or BOTTOM.
         */
        public void onPanelSelected(int panel);

        /**
         * Receives SCROLL_STATE_DRAGGING or SCROLL_STATE_IDLE.
         */
        public void onPanelScrollStateChanged(int state);

    }

    /**
     * Only one listener is held; a later call replaces it, and null stops the callbacks.
     */
    public void setOnPanelSelectedListener(OnPanelChangeListener l) {
        this.onPanelSelectedListener = l;
    }

}
