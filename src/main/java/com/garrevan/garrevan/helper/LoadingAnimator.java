/*
 * Runs a two-stage loading indicator on a view that holds a RoundProgressBar and an ImageView. An
 * ObjectAnimator scales the image (and in one variant rotates it), while a background thread moves
 * the bar's progress up and down in steps of 5 every 50 ms. The static map records which views are
 * animating, so a second start on the same view does nothing until stopLoading removes it. Each
 * start stores a fresh String as the view's tag, and the worker thread compares the tag by
 * identity, exiting once stopLoading replaces it.
 */
package com.garrevan.garrevan.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.widget.ImageView;

import com.garrevan.baseapp.R;
import com.garrevan.view.custom.RoundProgressBar;

import java.util.HashMap;

/**
 * 加载动画: scales the loading image with an ObjectAnimator and animates the percentage of a RoundProgressBar
 * back and forth while the view's tag is "true".
 */
public class LoadingAnimator {

    /**
     * Maps each animating view to its animator. Entries leave only through stopLoading, so views
     * stay referenced until then.
     */
    private static HashMap<View, ObjectAnimator> animators = new HashMap<View, ObjectAnimator>();

    /**
     * 加载动画: scales the loading image, then animates the progress bar.
     */
    public static void startLoading(View view) {
        if (!animators.containsKey(view)) {
            // new String yields an object distinct from every other tag, even another "true", so
            // the worker's != check fires only when this exact token is replaced.
            final String token = new String("true");
            view.setTag(token);
            final RoundProgressBar roundProgressBar = (RoundProgressBar) view.findViewById(R.id.g_plus_roundProgressBar);
            ImageView loadingImg = (ImageView) view.findViewById(R.id.g_plus_loading);
            PropertyValuesHolder animationX = PropertyValuesHolder.ofFloat("scaleX", 0F, 1.8F, 1F);
            PropertyValuesHolder animationY = PropertyValuesHolder.ofFloat("scaleY", 0F, 1.8F, 1F);
            // The image grows from nothing to 1.8 times its size, then settles at normal size,
            // over 1500 ms.
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(loadingImg, animationX, animationY).setDuration(1500);

            anim.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    // animation finished, start increasing the loading percent
                    // run in sub thread
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            boolean isReverse = false;
                            // Loading percentage and animation
                            for (int i = 0; i <= 100; ) {
                                if (view.getTag() != token) {
                                    break;
                                }
                                // Trace: 0 becomes 5 with the start angle set to 90, then rises by
                                // 5 each step to 100. From 100 it falls by 5 per step, calling
                                // startAngleReduce each time, down to 0. The next step to −5 is
                                // clamped back to 0 and counting up resumes, about two seconds per
                                // cycle.
                                if (i == 100 || isReverse) {
                                    // change to countdown state, start angle offset is reduced
                                    isReverse = true;
                                    i = i - 5;
                                    roundProgressBar.startAngleReduce();
                                } else {
                                    if (i == 0) {
                                        i = i + 5;
                                        // Expand start angle offset
                                        roundProgressBar.setStartAngle(90);
                                        isReverse = false;
                                    } else if (!isReverse) {
                                        i = i + 5;
                                    }
                                }
                                if (i < 0) {
                                    // 完全回到0再正相持续百分比动画
                                    isReverse = false;
                                    i = 0;
                                }
                                roundProgressBar.setProgress(i);

                                try {
                                    // The 50 ms pause sets the speed: the 20 steps from 0 to 100
                                    // take about one second. An interrupt is only printed, and the
                                    // loop carries on.
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, "AnimationEnd").start();
                }
            });
            anim.start();
            animators.put(view, anim);
        }
    }

    /**
     * 加载动画: scales and rotates the given image while the progress bar is animated.
     */
    public static void startLoadingWithImage(View view, int resId) {
        if (!animators.containsKey(view)) {
            final String token = new String("true");
            view.setTag(token);
            final RoundProgressBar roundProgressBar = (RoundProgressBar) view.findViewById(R.id.g_plus_roundProgressBar);
            ImageView loadingImg = (ImageView) view.findViewById(R.id.g_plus_loading);
            loadingImg.setImageResource(resId);
            PropertyValuesHolder animationX = PropertyValuesHolder.ofFloat("scaleX", 0F, 1F, 1F);
            PropertyValuesHolder animationY = PropertyValuesHolder.ofFloat("scaleY", 0F, 1F, 1F);
            // The image scales from 0 to normal size while turning a full 360 degrees over 1500
            // ms.
            PropertyValuesHolder animationRot = PropertyValuesHolder.ofFloat("rotation", 0F, 180F, 360F);
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(loadingImg, animationX, animationY, animationRot).setDuration(1500);

            anim.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // animation started, start increasing the loading percent
                    // run in sub thread
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            boolean isReverse = false;
                            // Loading percentage and animation
                            for (int i = 0; i <= 100; ) {
                                if (view.getTag() != token) {
                                    break;
                                }
                                if (i == 100 || isReverse) {
                                    // Change to countdown state, start angle offset is reduced
                                    isReverse = true;
                                    i = i - 5;
                                    roundProgressBar.startAngleReduce();
                                } else {
                                    if (i == 0) {
                                        i = i + 5;
                                        // Expand start angle offset
                                        roundProgressBar.setStartAngle(90);
                                        isReverse = false;
                                    } else if (!isReverse) {
                                        i = i + 5;
                                    }
                                }
                                if (i < 0) {
                                    // 完全回到0再正相持续百分比动画
                                    isReverse = false;
                                    i = 0;
                                }
                                roundProgressBar.setProgress(i);

                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, "onAnimationStart").start();
                }
            });
            anim.start();
            animators.put(view, anim);
        }
    }

    /**
     * 停止加载动画
     */
    public static void stopLoading(View view) {
        if (animators.containsKey(view)) {
            // The tag changes before cancelling, so the worker's next check, within about 50 ms,
            // sees a different object and ends.
            view.setTag("false");
            ObjectAnimator anim = animators.get(view);
            if (anim != null && anim.isRunning()) {
                // Only a running animator is cancelled. In startLoading, cancelling still fires
                // onAnimationEnd, whose new thread then finds the tag changed and stops.
                anim.cancel();
            }
            // Removing the entry lets a later start on the same view run again.
            animators.remove(view);
        }
    }
}
