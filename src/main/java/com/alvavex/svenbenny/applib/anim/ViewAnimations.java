/*
 * Static helpers that build simple view animations: a fade to full transparency and an animated
 * change of a progress bar.
 */
package com.alvavex.svenbenny.applib.anim;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ProgressBar;

public class ViewAnimations {

    public static void fadeOut(View view, int duration, Animator.AnimatorListener listener) {
        // The listener is set on the view's single ViewPropertyAnimator, so it stays attached for
        // later animate() calls on the same view.
        view.animate().alpha(0f).setDuration(duration).setListener(listener);
    }

    public static Animator animateProgress(ProgressBar progressBar, int progress, int duration) {
        // Starts from the bar's current progress, and the animator is returned unstarted, so the
        // caller must call start().
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progress);
        animator.setDuration(duration);
        return animator;
    }
}
