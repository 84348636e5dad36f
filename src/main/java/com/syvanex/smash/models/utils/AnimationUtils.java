package com.syvanex.smash.models.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;

import com.syvanex.smash.R;

public class AnimationUtils {

    /**
     * Both views share the duration from shortAnimationDuration, so the crossfade ends at the same
     * moment for each.
     */
    public static void crossfade(Context context, final View toFadeIn, final View toFadeOut) {

        // Set the content view to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
        toFadeIn.setAlpha(0f);
        toFadeIn.setVisibility(View.VISIBLE);

        // Animate the content view to 100% opacity, and clear any animation
        // listener set on the view.

        int duration = context.getResources().getInteger(R.integer.shortAnimationDuration);
        toFadeIn.animate()
                .alpha(1f)
                .setDuration(duration)
                .setListener(null);

        // Animate the loading view to 0% opacity. After the animation ends,
        // set its visibility to GONE as an optimization step (it won't
        // participate in layout passes, etc.)
        toFadeOut.animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    // Sets toFadeIn visible again in case a listener set earlier hid it during the
                    // fade.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toFadeOut.setVisibility(View.GONE);
                        toFadeIn.setVisibility(View.VISIBLE);

                    }
                });
    }

    /**
     * Starts from alpha 0 even when the view was already showing, so it always fades in fully.
     */
    public static void fadeIn(Context context, final View toFadeIn) {
        toFadeIn.setAlpha(0f);
        toFadeIn.setVisibility(View.VISIBLE);

        // Animate the content view to 100% opacity, and clear any animation
        // listener set on the view.
        int duration = context.getResources().getInteger(R.integer.shortAnimationDuration);
        toFadeIn.animate()
                .alpha(1f)
                .setDuration(duration)
                .setListener(null);

    }

    /**
     * Delay is in milliseconds, the same unit as the duration.
     */
    public static void fadeIn(Context context, final View toFadeIn, long delay) {
        toFadeIn.setAlpha(0f);
        toFadeIn.setVisibility(View.VISIBLE);

        // Animate the content view to 100% opacity, and clear any animation
        // listener set on the view.
        int duration = context.getResources().getInteger(R.integer.shortAnimationDuration);
        toFadeIn.animate()
                .alpha(1f)
                .setStartDelay(delay)
                .setDuration(duration)
                .setListener(null);

    }
    /**
     * The duration is in milliseconds.
     */
    public static void fadeOut(int duration, final View toFadeOut){
        // Animate the loading view to 0% opacity. After the animation ends,
        // set its visibility to INVISIBLE.
        toFadeOut.animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // INVISIBLE keeps the view's space in the layout, unlike GONE in
                        // crossfade.
                        toFadeOut.setVisibility(View.INVISIBLE);

                    }
                });

    }

    public static void fadeOut(Context context, final View toFadeOut) {

        // Animate the loading view to 0% opacity. After the animation ends,
        // set its visibility to INVISIBLE.
        int duration = context.getResources().getInteger(R.integer.shortAnimationDuration);
        toFadeOut.animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toFadeOut.setVisibility(View.INVISIBLE);

                    }
                });
    }

    /**
     * startDelay is in milliseconds; the view stays fully opaque until it has passed.
     */
    public static void fadeOut(Context context, final View toFadeOut, long startDelay) {

        // Animate the loading view to 0% opacity. After the animation ends,
        // set its visibility to INVISIBLE.
        int duration = context.getResources().getInteger(R.integer.shortAnimationDuration);
        toFadeOut.animate()
                .alpha(0f)
                .setDuration(duration)
                .setStartDelay(startDelay)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toFadeOut.setVisibility(View.INVISIBLE);

                    }
                });
    }
}
