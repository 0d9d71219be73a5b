/*
 * Base for animated loading drawables: it keeps three white fill paints whose colours can be
 * changed, the drawing bounds, and the animators a subclass supplies. On the first start it asks
 * the subclass for its animators once, attaches the update listeners registered through
 * putUpdateListener, and starts them; stop detaches every listener and ends the animators. Because
 * listeners live in a map rather than only on the animators, a later start can attach them again
 * to the same animators. draw hands the canvas and the three paints to the subclass.
 */
package com.velradex.my.face3d.avl_loading_dialog;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class LoadingIndicatorDrawable extends Drawable implements Animatable {

    /**
     * Shared zero-size rectangle used until bounds are set, so getDrawWidth and getDrawHeight
     * return 0 before the first onBoundsChange.
     */
    private static final Rect EMPTY_BOUNDS = new Rect();
    private boolean initialized;
    private ArrayList<ValueAnimator> animators;
    /**
     * Keyed by animator and filled through putUpdateListener, as BouncingDotsDrawable does inside
     * createAnimators; read on every start.
     */
    private HashMap<ValueAnimator, ValueAnimator.AnimatorUpdateListener> listeners = new HashMap<>();
    private int alpha = 255;
    protected Rect bounds = EMPTY_BOUNDS;
    private Paint firstPaint;
    private Paint secondPaint;
    private Paint thirdPaint;

    public LoadingIndicatorDrawable() {
        firstPaint = new Paint();
        firstPaint.setColor(Color.WHITE);
        firstPaint.setStyle(Paint.Style.FILL);
        firstPaint.setAntiAlias(true);
        secondPaint = new Paint();
        secondPaint.setColor(Color.WHITE);
        secondPaint.setStyle(Paint.Style.FILL);
        secondPaint.setAntiAlias(true);
        thirdPaint = new Paint();
        thirdPaint.setColor(Color.WHITE);
        thirdPaint.setStyle(Paint.Style.FILL);
        thirdPaint.setAntiAlias(true);
    }

    public void setFirstColor(int color) {
        firstPaint.setColor(color);
    }

    public void setSecondColor(int color) {
        secondPaint.setColor(color);
    }

    public void setThirdColor(int color) {
        thirdPaint.setColor(color);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(Canvas canvas) {
        drawDots(canvas, firstPaint, secondPaint, thirdPaint);
    }

    @Override
    public void start() {
        initAnimators();
        // Null only when createAnimators returned null; then start does nothing.
        if (animators == null) {
            return;
        }
        // Checks only the first animator, so calling start while it runs neither restarts the
        // animators nor adds listeners twice.
        if (!hasStartedAnimators()) {
            startAnimators();
            invalidateSelf();
        }
    }

    private void startAnimators() {
        for (int i = 0; i < animators.size(); i++) {
            ValueAnimator animator = animators.get(i);
            ValueAnimator.AnimatorUpdateListener updateListener = listeners.get(animator);
            if (updateListener != null) {
                animator.addUpdateListener(updateListener);
            }
            animator.start();
        }
    }

    private void stopAnimators() {
        if (animators != null) {
            for (ValueAnimator animator : animators) {
                if (animator != null && animator.isStarted()) {
                    // Listeners come off before end(), so the jump to the end value does not call
                    // back into the subclass and request another redraw.
                    animator.removeAllUpdateListeners();
                    animator.end();
                }
            }
        }
    }

    private void initAnimators() {
        // createAnimators runs at most once per drawable; later starts reuse the same animators.
        if (!initialized) {
            animators = createAnimators();
            initialized = true;
        }
    }

    @Override
    public void stop() {
        stopAnimators();
    }

    private boolean hasStartedAnimators() {
        for (ValueAnimator animator : animators) {
            return animator.isStarted();
        }
        return false;
    }

    @Override
    public boolean isRunning() {
        // Reports the first animator only. An empty list, or none before start, gives false.
        if (animators == null) {
            return false;
        }
        for (ValueAnimator animator : animators) {
            return animator.isRunning();
        }
        return false;
    }

    public void putUpdateListener(ValueAnimator animator, ValueAnimator.AnimatorUpdateListener listener) {
        listeners.put(animator, listener);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBounds(bounds);
    }

    public void updateBounds(Rect bounds) {
        updateBoundsRect(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public void updateBoundsRect(int left, int top, int right, int bottom) {
        // A fresh Rect is assigned instead of writing into bounds, so the shared EMPTY_BOUNDS is
        // never changed.
        this.bounds = new Rect(left, top, right, bottom);
    }

    public void refresh() {
        // Asks the drawable's callback to redraw; subclasses call this from their update
        // listeners.
        invalidateSelf();
    }

    public int getDrawWidth() {
        return bounds.width();
    }

    public int getDrawHeight() {
        return bounds.height();
    }

    public abstract ArrayList<ValueAnimator> createAnimators();

    public abstract void drawDots(Canvas canvas, Paint firstPaint, Paint secondPaint, Paint thirdPaint);
}
