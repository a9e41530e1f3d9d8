/*
 * Draws a circular progress arc in one of two modes. In determinate mode mProgress is a percentage
 * swept clockwise from the top. In indeterminate mode onDraw spins an arc whose length grows and
 * shrinks, and calls invalidate to keep redrawing. onMeasure fixes a square size and the arc
 * bounds, init sets up the stroke paint, and the setters switch between modes. While spinning,
 * mProgress holds the rotation in degrees, advanced by the time elapsed since mLastTimeAnimated,
 * and updateCircleLength moves mVariableCircleLength through pause, grow and shrink phases.
 */
package com.motorola.ptt.conversation.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;

/**
 * A view that draws a circular progress bar, determinate or indeterminate.
 */
public final class CircularProgressBar extends View {

    /**
     * On a Canvas angle 0 points right and angles grow clockwise, so -90 degrees starts the arc at
     * twelve o'clock.
     */
    private static final float START_ANGLE = -90f;

    private static final float CIRCLE_LENGTH = 254f;

    /**
     * Shortest arc in indeterminate mode; it is added to the variable length, so the arc never
     * disappears.
     */
    private static final float MIN_CIRCLE_LENGTH = 16f;

    /**
     * Arc drawn in layout previews: 254 + 16 = 270 degrees.
     */
    private static final float MAX_CIRCLE_LENGTH = CIRCLE_LENGTH + MIN_CIRCLE_LENGTH;

    private static final long ANIMATION_DURATION = 200;

    private static final long SPIN_TIME = 460;

    /**
     * Degrees of rotation per millisecond; a 16 ms frame turns the arc by about 3.7 degrees.
     */
    private static final float SPIN_SPEED = 0.23f;

    private static final float STROKE_WIDTH = 3.5f;

    private static final long PAUSE_GROWING_TIME = 200;

    // ================================================================================
    // Attributes
    // ================================================================================

    // Value between [0 - 100], or the rotation in degrees in indeterminate mode
    private float mProgress = 0f;

    // Whether the indeterminate mode is active or not
    private boolean mIndeterminate;

    private float mVariableCircleLength = 0f;

    private boolean mBarGrowingFromFront = true;

    /**
     * Milliseconds spent holding the arc length before the next grow or shrink phase; it resets to
     * 0 each time a phase ends.
     */
    private long mPausedTimeWithoutGrowing;

    // Timestamps
    private long mLastTimeAnimated;

    /**
     * Milliseconds into the current grow or shrink phase, wrapped back by SPIN_TIME when a phase
     * ends.
     */
    private long mTimeStartGrowing;

    // Painting attributes
    private Paint mPainter;

    private float mStrokeWidth;

    private RectF mRectF;

    // ================================================================================
    // Initialization
    // ================================================================================

    public CircularProgressBar(Context context) {
        super(context);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                STROKE_WIDTH, getResources().getDisplayMetrics());
        mRectF = new RectF();
        mPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPainter.setColor(ContextCompat.getColor(getContext(), R.color.theme_color));
        mPainter.setStyle(Paint.Style.STROKE);
        mPainter.setStrokeWidth(mStrokeWidth);
        mPainter.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            // isInEditMode is true in layout previews, where a fixed 270-degree arc is drawn
            // instead of animating.
            canvas.drawArc(mRectF, START_ANGLE, MAX_CIRCLE_LENGTH, false, mPainter);
        } else if (mIndeterminate) {
            long now = SystemClock.uptimeMillis();
            long deltaTime = now - mLastTimeAnimated;
            updateCircleLength(deltaTime);
            float progressRotation = (deltaTime * SPIN_SPEED);
            mProgress += progressRotation;
            if (mProgress > 360) {
                mProgress -= 360f;
            }
            mLastTimeAnimated = SystemClock.uptimeMillis();
            float from = mProgress - START_ANGLE;
            canvas.drawArc(mRectF, from, MIN_CIRCLE_LENGTH + mVariableCircleLength,
                    false, mPainter);
            // Requesting another draw from inside onDraw keeps the spin running frame after frame
            // while indeterminate.
            invalidate();
        } else {
            // Converts a percentage to degrees; for example, 25 gives a 90-degree sweep from the
            // top.
            float currentProgress = (mProgress / 100) * 360f;
            canvas.drawArc(mRectF, START_ANGLE, currentProgress, false, mPainter);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.min(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        setMeasuredDimension(size, size);
        // Insetting the bounds by half the stroke keeps the stroke inside the view; a 7 px stroke
        // gives a 3.5 px inset on each side.
        float strokeWidth = mStrokeWidth * 0.5f;
        mRectF.set(strokeWidth, strokeWidth, size - strokeWidth, size - strokeWidth);
    }

    public float getProgress() {
        return mProgress;
    }

    /**
     * Only the upper bound is clamped, so values above 100 become 100.
     */
    public void setProgress(float progress) {
        mIndeterminate = false;
        mProgress = Math.min(100, progress);
        invalidate();
    }

    public void setProgressWithAnimation(float progress) {
        clearAnimation();
        progress = Math.min(100, progress);
        mIndeterminate = false;
        if (mProgress != progress) {
            // The animator drives the "progress" property through setProgress, so each frame also
            // clears indeterminate mode and invalidates the view.
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "progress",
                    mProgress, progress);
            animator.setDuration(ANIMATION_DURATION);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
            mProgress = progress;
        }
    }

    /**
     * Calls made while already spinning are ignored, so the rotation does not restart.
     */
    public void indeterminate() {
        if (!mIndeterminate) {
            clearAnimation();
            mProgress = 0f;
            // Seeding the timestamp here makes the first frame's delta the time since this call,
            // not since an older value.
            mLastTimeAnimated = SystemClock.uptimeMillis();
            mIndeterminate = true;
            invalidate();
        }
    }

    private void updateCircleLength(long deltaTimeInMillis) {
        if (mPausedTimeWithoutGrowing >= PAUSE_GROWING_TIME) {
            mTimeStartGrowing += deltaTimeInMillis;
            if (mTimeStartGrowing > SPIN_TIME) {
                mTimeStartGrowing -= SPIN_TIME;
                mPausedTimeWithoutGrowing = 0;
                mBarGrowingFromFront = !mBarGrowingFromFront;
            }
            // Eases from 0 at the start of a phase to 1 at SPIN_TIME; at 230 ms, cos(1.5π) is 0,
            // which gives 0.5.
            float distance = (float) Math.cos((mTimeStartGrowing / (float) SPIN_TIME + 1) * Math.PI) / 2
                    + 0.5f;
            if (mBarGrowingFromFront) {
                mVariableCircleLength = CIRCLE_LENGTH * distance;
            } else {
                float length = CIRCLE_LENGTH * (1 - distance);
                // While shrinking, the tail moves forward by the amount the length drops, so the
                // head stays put and the arc closes from behind.
                mProgress += (mVariableCircleLength - length);
                mVariableCircleLength = length;
            }
        } else {
            // Holds the current length for PAUSE_GROWING_TIME (200 ms) before the next phase
            // starts.
            mPausedTimeWithoutGrowing += deltaTimeInMillis;
        }
    }
}
