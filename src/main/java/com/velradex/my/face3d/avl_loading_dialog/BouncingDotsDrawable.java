/*
 * Draws three dots in a row, centred in the drawable's bounds, and pulses them with three
 * staggered animators. Each animator writes its current value into scales, which drawDots reads on
 * the next redraw.
 */
package com.velradex.my.face3d.avl_loading_dialog;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

public class BouncingDotsDrawable extends LoadingIndicatorDrawable {

    private float[] scales = {1, 1, 1};

    @Override
    public void drawDots(Canvas canvas, Paint firstPaint, Paint secondPaint, Paint thirdPaint) {
        // Leaves 5 pixels between dots: for 100x60 bounds the radius is (60 - 10) / 6, about 8.3,
        // the first centre sits at 50 - (16.7 + 5) = 28.3, and the centres step by 21.7 to 50 and
        // 71.7, so the middle dot is centred.
        float radius = (Math.min(getDrawWidth(), getDrawHeight()) - 5f * 2) / 6;
        float leftDis = getDrawWidth() / 2 - (2 * radius + 5);
        float circleY = getDrawHeight() / 2;
        for (int i = 0; i < 3; i++) {
            canvas.save();
            canvas.translate(leftDis + radius * 2 * i + 5 * i, circleY);
            canvas.scale(scales[i], scales[i]);
            if (i == 0) {
                canvas.drawCircle(0, 0, radius, firstPaint);
            } else if (i == 1) {
                canvas.drawCircle(0, 0, radius, secondPaint);
            } else if (i == 2) {
                canvas.drawCircle(0, 0, radius, thirdPaint);
            }
            canvas.restore();
        }
    }

    @Override
    public ArrayList<ValueAnimator> createAnimators() {
        ArrayList<ValueAnimator> bounceAnims = new ArrayList<>();
        // Start delays 120 ms apart make each dot shrink to 0.3 and grow back after the one before
        // it, in 750 ms cycles that never end.
        int[] delays = new int[]{120, 240, 360};
        for (int i = 0; i < 3; i++) {
            final int index = i;
            ValueAnimator bounceAnim = ValueAnimator.ofFloat(1, 0.3f, 1);
            bounceAnim.setDuration(750);
            bounceAnim.setRepeatCount(ValueAnimator.INFINITE);
            bounceAnim.setStartDelay(delays[i]);
            putUpdateListener(bounceAnim, new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scales[index] = (float) animation.getAnimatedValue();
                    refresh();
                }
            });
            bounceAnims.add(bounceAnim);
        }
        return bounceAnims;
    }
}
