/*
 * Static helpers that animate Android views and swap ImageView drawables. With SCALE, setDrawable
 * shrinks the view into its centre, then in the animation's end callback sets the new drawable and
 * grows it back, so the swap happens while the view is at its smallest. The fade and slide helpers
 * each build one alpha or translate animation and attach the caller's listener and a start offset.
 * Each then sets the animation on the view and starts it, and the three-argument slide overloads
 * just forward with a fixed delay.
 */
package net.teldevio.documentsmanager.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class Animations {
    public static final String TAG = Animations.class.getSimpleName();

    /**
     * Values for setDrawable's animType; a value that matches no case leaves the view unchanged.
     */
    public static final int FADE = 1;
    public static final int NOANIM = 0;
    public static final int SCALE = 2;

    public static void setDrawable(final ImageView i, final Drawable d, int animType, final int duration) {
        // Compares by reference, so the same Drawable instance is skipped but a different instance
        // with the same look still goes through the switch.
        if (i.getDrawable() == d) return;
        switch (animType) {
            case NOANIM:
                i.setImageDrawable(d);
                break;
            case FADE:
                // TODO: PUT THE FADE EFFECT
                break;
            case SCALE:
                // The new drawable is only set in onAnimationEnd, so the old one shrinks fully
                // before the swap.
                Animation anim = drawableScaleDown(duration);
                i.setAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hidden before the swap so the view does not show at full size with the
                        // new drawable before the scale-up begins.
                        i.setVisibility(View.INVISIBLE);
                        setDrawable(i, d, duration);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                break;
        }
    }

    /**
     * Second half of the SCALE swap: sets the new drawable, restores the visibility the listener
     * cleared, then scales the view up from zero.
     */
    private static void setDrawable(final ImageView i, final Drawable d, int duration) {
        i.setImageDrawable(d);
        i.setVisibility(View.VISIBLE);
        Animation anim = drawableScaleUp(duration);
        i.setAnimation(anim);
    }

    /**
     * Fades from fully transparent to opaque over fadeDuration ms after waiting fadeOffset ms. The
     * listener is set on the alpha animation itself, so it reports that animation's start and end.
     */
    public static void drawableFadeIn(View thumbContainer, Animation.AnimationListener animationL, int fadeDuration,
                                      long fadeOffset) {
        AnimationSet animation = new AnimationSet(false);
        Animation fad = new AlphaAnimation(0.0f, 1.0f);

        fad.setDuration(fadeDuration);
        animation.addAnimation(fad);

        fad.setAnimationListener(animationL);
        fad.setStartOffset(fadeOffset);
        thumbContainer.setAnimation(fad);
        fad.start();
    }

    /**
     * Mirror of drawableFadeIn with alpha going from 1 to 0. The view's visibility is not touched
     * here, so the listener is the place to act once the fade ends.
     */
    public static void drawableFadeOut(View thumbContainer, Animation.AnimationListener animationL, int fadeDuration,
                                      long fadeOffset) {
        AnimationSet animation = new AnimationSet(false);
        Animation fad = new AlphaAnimation(1.0f, 0.0f);

        fad.setDuration(fadeDuration);
        animation.addAnimation(fad);

        fad.setAnimationListener(animationL);
        fad.setStartOffset(fadeOffset);
        thumbContainer.setAnimation(fad);
        fad.start();
    }

    private static Animation drawableScaleDown(int duration) {
        // Scales both axes from 1 to 0 with the pivot at half the view's width and height, so it
        // shrinks into its centre.
        ScaleAnimation anim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration);
        return anim;
    }

    private static Animation drawableScaleUp(int duration) {
        // Reverse of drawableScaleDown: grows from 0 to full size about the centre.
        ScaleAnimation anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration);
        return anim;
    }

    /**
     * Forwards with no start offset.
     */
    public static void slideInFromBottom(ViewGroup thumbContainer, Animation.AnimationListener animationL, int duration) {
        slideInFromBottom(thumbContainer, animationL, duration, 0);
    }

    public static void slideInFromBottom(ViewGroup thumbContainer, Animation.AnimationListener animationL, int duration, long delay) {
        AnimationSet animationSet = new AnimationSet(false);
        // Y offsets are fractions of the view's own height, going from 1.0 to 0. A 200 px tall
        // view starts 200 px below its layout position and ends in place.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );

        animation.setDuration(duration);

        animationSet.addAnimation(animation);

        animation.setAnimationListener(animationL);
        animation.setStartOffset(delay);
        thumbContainer.setAnimation(animation);
        animation.start();
    }

    public static void slideInFromTop(View editContainer, Animation.AnimationListener animationL, int duration) {
        // Forwards with no start offset.
        slideInFromTop(editContainer, animationL, duration, 0);
    }

    public static void slideInFromTop(View editContainer, Animation.AnimationListener animationL, int duration, long delay) {
        AnimationSet animationSet = new AnimationSet(false);
        // Starts one full height above its position (-1.0) and moves down into place.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );

        animation.setDuration(duration);

        animationSet.addAnimation(animation);

        animation.setAnimationListener(animationL);
        animation.setStartOffset(delay);
        editContainer.setAnimation(animation);
        animation.start();
    }

    public static void slideOutToBottom(View editContainer, Animation.AnimationListener animationL, int duration) {
        // Forwards with a start offset of 1 ms.
        slideOutToBottom(editContainer, animationL, duration, 1);
    }

    public static void slideOutToBottom(View editContainer, Animation.AnimationListener animationL, int duration, long delay) {
        AnimationSet animationSet = new AnimationSet(false);
        // Moves from its position to one full height below, for example from 0 to 200 px for a 200
        // px tall view.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f
        );

        animation.setDuration(duration);

        animationSet.addAnimation(animation);

        animation.setAnimationListener(animationL);
        animation.setStartOffset(delay);
        editContainer.setAnimation(animation);
        animation.start();
    }

    public static void slideOutToTop(View editContainer, Animation.AnimationListener animationL, int duration) {
        // Forwards with no start offset.
        slideOutToTop(editContainer, animationL, duration, 0);
    }

    public static void slideOutToTop(View editContainer, Animation.AnimationListener animationL, int duration, long delay) {
        AnimationSet animationSet = new AnimationSet(false);
        // Moves from its position up by its own height, ending at -1.0 of it.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f
        );

        animation.setDuration(duration);

        animationSet.addAnimation(animation);

        animation.setAnimationListener(animationL);
        animation.setStartOffset(delay);
        editContainer.setAnimation(animation);
        animation.start();
    }

}
