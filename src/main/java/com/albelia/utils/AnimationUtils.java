package com.albelia.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Animator helpers. Each animator lasts 300 ms unless a set overrides it, and is not started.
 */
public class AnimationUtils {

    private static final int DURATION = 300;

    public interface AnimationListener {
        void onAnimationStart();

        void onAnimationDone();
    }

    public interface AnimationUpdateListener {
        void OnAnimationUpdate(int value);
    }

    /**
     * Alpha from 0 to 1. The listener may be null.
     */
    public static Animator fadeInAnimation(View view, AnimationListener listener) {
        return fade(view, 0f, 1f, listener);
    }

    /**
     * Alpha from 1 to 0. The listener may be null.
     */
    public static Animator fadeOutAnimation(View view, AnimationListener listener) {
        return fade(view, 1f, 0f, listener);
    }

    /**
     * Alpha from 100 % down to 0 and back. The listener is called with the alpha percentage on
     * each frame of the second half, so what it changes shows while the view fades back in.
     */
    public static Animator fadeOutFadeInAnimation(final View view, final AnimationUpdateListener listener) {
        ValueAnimator anim = ValueAnimator.ofInt(100, 0, 100);
        anim.setDuration(DURATION);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                view.setAlpha(value / 100f);
                if (listener != null && animation.getAnimatedFraction() >= 0.5f) {
                    listener.OnAnimationUpdate(value);
                }
            }
        });
        return anim;
    }

    /**
     * Animates an int from one size to another; the listener applies each value.
     */
    public static Animator resizeViewAnimation(int from, int to, AnimationUpdateListener updateListener) {
        return resizeViewAnimation(from, to, updateListener, null);
    }

    public static Animator resizeViewAnimation(int from, int to, final AnimationUpdateListener updateListener,
                                               AnimationListener listener) {
        ValueAnimator anim = ValueAnimator.ofInt(from, to);
        anim.setDuration(DURATION);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (updateListener != null) {
                    updateListener.OnAnimationUpdate((Integer) animation.getAnimatedValue());
                }
            }
        });
        addListener(anim, listener);
        return anim;
    }

    private static Animator fade(View view, float from, float to, AnimationListener listener) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", from, to);
        anim.setDuration(DURATION);
        addListener(anim, listener);
        return anim;
    }

    private static void addListener(Animator anim, final AnimationListener listener) {
        if (listener == null) {
            return;
        }
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationDone();
            }
        });
    }
}
