/*
 * Shows a four-step quick tour, one inflated layout per step, and moves through it as the user
 * taps. init(index) replaces the child view and wires up that step's buttons. Steps 1 to 3 slide
 * their bubble container in. A tap on step 1 or 2 slides the bubble out and calls init with the
 * next index once the animation ends. Step 0 has no bubble, so its tap asks the callbacks to start
 * the quick tour and advances at once. Step 3's start button slides the bubble out and then
 * reports the end through the callbacks, which must be set before any tap.
 */
package net.teldevio.documentsmanager.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import net.teldevio.documentsmanager.R;

public class TutorialView extends LinearLayout {

    /**
     * Step now on screen, 0 to 3. The click handler reads it before incrementing it, so analytics
     * labels name the step that was tapped.
     */
    private int currentIndex;
    /**
     * Bubble container of the current step, which is slid out before advancing. It stays null
     * until step 1 is shown, which is how the step 0 tap skips the slide-out.
     */
    private View moveView;
    private TutorialCallbacks tutorialCallbacks;

    /**
     * Shared by steps 0 to 2. For a tap on step 2 it logs the event "click_step_2" and a screen
     * view named "quick_tour_see_step_2", then slides the bubble out; step 3 appears when the
     * slide-out ends.
     */
    private final OnClickListener nextOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (currentIndex == 0) {
                tutorialCallbacks.quickTour();
            }
            
            EasyTracker.getInstance(getContext()).send(MapBuilder
                    .createEvent("quick_tour", "click_step", "click_step_" + currentIndex, 0L)
                    .build());
            
            // Sets the tracker's screen name only around the app-view hit and clears it
            // afterwards, so hits sent later are not tagged with this step.
            EasyTracker.getInstance(getContext()).set("&cd", "quick_tour_see_step_" + currentIndex);
            EasyTracker.getInstance(getContext()).send(MapBuilder.createAppView().build());
            EasyTracker.getInstance(getContext()).set("&cd", null);
            
            // Only step 0 lacks a bubble; advancing directly there avoids animating a null view.
            if (moveView != null) {
                animateOut(moveView);
            } else {
                init(++currentIndex);
            }
        }
    };

    /**
     * Used only by step 3. Finishing waits for the slide-out, so the view does not vanish
     * mid-animation.
     */
    private final OnClickListener startOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            lastAnimation(moveView);
            EasyTracker.getInstance(getContext()).send(MapBuilder
                    .createEvent("quick_tour", "click_step", "start_button_clicked", 0L)
                    .build());
        }
    };

    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(0);
    }

    public TutorialView(Context context) {
        super(context);
        init(0);
    }

    /**
     * Records the index first, because the listeners read currentIndex later, then clears the
     * previous step. An index outside 0 to 3 matches no case and leaves the view empty.
     */
    public void init(int index) {
        currentIndex = index;
        this.removeAllViews();
        View view = null;

        switch (index) {
        case 0:
            // Inflated without attaching, so it is added exactly once, after the step's listeners
            // are set.
            view = LayoutInflater.from(getContext()).inflate(R.layout.tutorial_0, this, false);

            view.findViewById(R.id.button1).setOnClickListener(nextOnClickListener);
            break;

        case 1:
            view = LayoutInflater.from(getContext()).inflate(R.layout.tutorial_1, this, false);

            view.findViewById(R.id.button1).setOnClickListener(nextOnClickListener);
            // On steps 1 to 3 both the button and its container advance the tour, so a tap
            // anywhere on the container counts.
            view.findViewById(R.id.buttonContainer).setOnClickListener(nextOnClickListener);
            moveView = view.findViewById(R.id.bubleContainer);

            animateIn(moveView);
            break;

        case 2:
            view = LayoutInflater.from(getContext()).inflate(R.layout.tutorial_2, this, false);

            view.findViewById(R.id.button1).setOnClickListener(nextOnClickListener);
            view.findViewById(R.id.buttonContainer).setOnClickListener(nextOnClickListener);
            moveView = view.findViewById(R.id.bubleContainer);

            animateIn(moveView);
            break;

        case 3:
            view = LayoutInflater.from(getContext()).inflate(R.layout.tutorial_3, this, false);

            view.findViewById(R.id.button1).setOnClickListener(startOnClickListener);
            view.findViewById(R.id.buttonContainer).setOnClickListener(startOnClickListener);
            moveView = view.findViewById(R.id.bubleContainer);

            animateIn(moveView);
            break;
        }

        if (view != null) {
            this.addView(view);
        }
    }

    private void animateIn(View view) {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        view.startAnimation(anim);
    }

    /**
     * The step advances in onAnimationEnd, so the next layout is inflated only after the current
     * bubble has fully slid out. Calling init earlier would remove the view while it is still
     * animating.
     */
    private void animateOut(View view) {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                init(++currentIndex);
            }
        });

        view.startAnimation(anim);
    }

    /**
     * Same slide-out as animateOut, but its end hands control to tutorialFinish instead of showing
     * another step.
     */
    private void lastAnimation(View view) {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tutorialCallbacks.tutorialFinish();
            }
        });

        view.startAnimation(anim);
    }
    
    public TutorialCallbacks getTutorialCallbacks() {
        return tutorialCallbacks;
    }

    public void setTutorialCallbacks(TutorialCallbacks tutorialCallbacks) {
        this.tutorialCallbacks = tutorialCallbacks;
    }

    public static interface TutorialCallbacks {
        void tutorialFinish();
        
        void quickTour();
    }
}
