/*
 * Shows a five-star rating dialog whose stars animate in a loop driven by a Handler. Message 201
 * fills the stars one by one. The end of the last star's animation sends 202, which pulses an
 * overlay copy of the fifth star. The end of that pulse sends 203, which clears the stars and
 * schedules 201 again. onStart starts the loop, and onPause or any click stops it through
 * resetStars, while the userClicked flag keeps callbacks from animations already running from
 * restarting it. A star click records the rating in RatePrefs for RateManager, then after a short
 * pause shows the feedback panel for one to three stars, or opens a data page and the store for
 * four or five.
 */
package co.mellevel.lib.rate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.rate.activity.ACRateHintActivity;
import co.mellevel.lib.rate.animation.RatePrefs;
import co.mellevel.lib.rate.animation.RateUtils;
import co.mellevel.lib.rate.animation.ViewAnimations;
import co.mellevel.lib.utils.VpnUtils;

import java.util.HashMap;

public class RateDialogFragment extends DialogFragment implements View.OnClickListener {
    private View rootView;
    /**
     * The five filled stars, index 0 being the first star; the 201 step reveals them and the 203
     * step hides them again.
     */
    private ImageView[] starViews;
    /**
     * Overlay layer over the stars; only index 4 is animated, while all five copies take clicks
     * and count as the same star.
     */
    private ImageView[] starCopyViews;
    /**
     * Runs the animation loop and also the delayed star-selection and hint Runnables, so
     * resetStars clears only the loop's 201–203 messages and not those Runnables.
     */
    private Handler handler;
    private OnFeedbackListener feedbackListener;
    /**
     * Set in onAttach and used for RatePrefs and tracking, so onViewCreated and the click paths
     * rely on the fragment already being attached.
     */
    private Context context;
    private ConstraintLayout ratingPanel;
    private ConstraintLayout feedbackPanel;
    private String scene;
    /**
     * Set by any click and checked before the pulse starts and before a new cycle is scheduled, so
     * the loop stops even if an animation end arrives after resetStars.
     */
    private boolean userClicked = false;

    /**
     * The Handler is bound to the Looper of the thread that constructs the fragment, so
     * RateManager.buildDialog must run on a thread with a Looper, normally the main thread.
     */
    public RateDialogFragment() {
        // 201: fill in the stars, 202: pulse the last star, 203: reset and loop again
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                long delay = 0;
                if (msg.what == 201) {
                    int duration = 200;
                    for (int i = 0; i < 5; i++) {
                        // Start offsets grow by 200 ms per star (200, 400, …, 1000), so the stars
                        // appear one after another.
                        delay += 200;
                        // Only the fifth star (delay 1000) gets the longer 480 ms scale-in; the
                        // other four use 200 ms.
                        if (delay == 200 * 5) {
                            duration = 480;
                        }
                        Animation anim = ViewAnimations.scaleIn(duration);
                        anim.setStartOffset(delay);
                        starViews[i].startAnimation(anim);
                        starViews[i].setImageResource(R.drawable.ic_star_checked);
                        starViews[i].setVisibility(View.VISIBLE);
                        // The fifth star gets the special icon, and its animation is the only one
                        // with a listener, so 202 is sent once per cycle, after the last star
                        // finishes.
                        if (i == 4) {
                            starViews[i].setImageResource(R.drawable.ic_star_best);
                            anim.setAnimationListener(new AnimationEndListener() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    handler.sendEmptyMessage(202);
                                }
                            });
                        }
                    }
                } else if (msg.what == 202) {
                    // Stops the loop if the user clicked while the fill animation was still
                    // running.
                    if (userClicked) return false;
                    starCopyViews[4].setImageResource(R.drawable.ic_star_best);
                    Animation animation = ViewAnimations.scale(1.02f, 1.8f, 1200);
                    // Each part of the pulse repeats twice before the set ends and the listener
                    // fires.
                    animation.setRepeatCount(2);

                    Animation alpha = ViewAnimations.fadeOut(1200);
                    alpha.setRepeatCount(2);

                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.addAnimation(animation);
                    animationSet.addAnimation(alpha);
                    starCopyViews[4].startAnimation(animationSet);
                    // The short 400 ms gap lets the pulse settle before 203 clears the stars.
                    animationSet.setAnimationListener(new AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            handler.sendEmptyMessageDelayed(203, 400);
                        }
                    });

                } else if (msg.what == 203) {
                    // Hiding the filled stars puts the dialog back to its empty state, so the next
                    // 201 can animate them in from scratch.
                    for (ImageView starView : starViews) {
                        starView.setVisibility(View.INVISIBLE);
                    }
                    starCopyViews[4].setImageResource(R.drawable.ic_star_normal);
                    // A new cycle begins 2000 ms after the reset unless a click has already
                    // stopped the loop.
                    if (!userClicked)
                        handler.sendEmptyMessageDelayed(201, 2000);
                }
                return false;
            }
        });
        // Default scene used for tracking when RateManager does not call setScene.
        scene = "main";
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set in onCreate, before the dialog is built, for the untitled Holo dialog theme
        // to apply.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    private void initViews() {
        starViews = new ImageView[5];
        starViews[0] = rootView.findViewById(R.id.rate_star1_iv);
        starViews[1] = rootView.findViewById(R.id.rate_star2_iv);
        starViews[2] = rootView.findViewById(R.id.rate_star3_iv);
        starViews[3] = rootView.findViewById(R.id.rate_star4_iv);
        starViews[4] = rootView.findViewById(R.id.rate_star5_iv);
        ratingPanel = rootView.findViewById(R.id.rate_panel_layout);
        feedbackPanel = rootView.findViewById(R.id.rate_feedback_panel_layout);

        starCopyViews = new ImageView[5];
        starCopyViews[0] = rootView.findViewById(R.id.rate_star1_copy_iv);
        starCopyViews[1] = rootView.findViewById(R.id.rate_star2_copy_iv);
        starCopyViews[2] = rootView.findViewById(R.id.rate_star3_copy_iv);
        starCopyViews[3] = rootView.findViewById(R.id.rate_star4_copy_iv);
        starCopyViews[4] = rootView.findViewById(R.id.rate_star5_copy_iv);

        // Both the star and its overlay copy share this fragment as listener; onClick maps either
        // id to the same star number.
        for (int i = 0; i < 5; i++) {
            starViews[i].setOnClickListener(this);
            starCopyViews[i].setOnClickListener(this);
        }

        rootView.findViewById(R.id.feedback_tv).setOnClickListener(this);
        rootView.findViewById(R.id.close_rate_iv).setOnClickListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_rate, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();

        HashMap<String, String> params = new HashMap<>();
        params.put("country", VpnUtils.getCountryCode(context));
        params.put("user_type", RateUtils.isNewUser(context) ? "New" : "Old");
        RateUtils.trackSceneEventWithParams(context, "rate_show_", scene, params);
        // rate_show_times is the count that RateManager compares with the scene's maximum, and
        // last_show_millis feeds its minutes-since-last-show check.
        RatePrefs.putInt(context, "rate_show_times", RatePrefs.getInt(context, "rate_show_times") + 1);
        RatePrefs.putLong(context, "last_show_millis", System.currentTimeMillis());
        // A stored value of 0 is read as "never shown", so new_show_millis keeps the time of the
        // first display only.
        if (RatePrefs.getLong(context, "new_show_millis") == 0) {
            RatePrefs.putLong(context, "new_show_millis", System.currentTimeMillis());
        }
        // Back press and outside taps are disabled, so the dialog closes only through the close
        // icon, the feedback text or a star.
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Clearing the flag here lets the loop restart each time the dialog comes back to the
        // foreground after onPause stopped it.
        userClicked = false;
        handler.sendEmptyMessage(201);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the loop while hidden; onStart sends 201 again.
        resetStars();
    }

    public void setFeedbackListener(OnFeedbackListener listener) {
        this.feedbackListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The flag is set and the stars are reset before branching, so pending loop steps cannot
        // overwrite the stars that onStarSelected is about to fill.
        userClicked = true;
        resetStars();
        int id = v.getId();

        if (id == R.id.feedback_tv) {
            if (feedbackListener != null)
                feedbackListener.onFeedback();
            dismiss();
        } else if (id == R.id.close_rate_iv) {
            // Tracks which panel was open when closed; if neither panel is shown, nothing is
            // tracked but the dialog still closes.
            if (ratingPanel.isShown())
                RateUtils.trackSceneEvent(getContext(), "rate_close_rate_", scene);
            else if (feedbackPanel.isShown())
                RateUtils.trackSceneEvent(getContext(), "rate_close_feedback_", scene);
            dismiss();
        } else {
            // Stays 0 only for an id not listed below; every clickable star and copy id maps to
            // 1–5.
            int starNum = 0;
            if (id == R.id.rate_star1_iv || id == R.id.rate_star1_copy_iv) {
                starNum = 1;
            } else if (id == R.id.rate_star2_iv || id == R.id.rate_star2_copy_iv) {
                starNum = 2;
            } else if (id == R.id.rate_star3_iv || id == R.id.rate_star3_copy_iv) {
                starNum = 3;
            } else if (id == R.id.rate_star4_iv || id == R.id.rate_star4_copy_iv) {
                starNum = 4;
            } else if (id == R.id.rate_star5_iv || id == R.id.rate_star5_copy_iv) {
                starNum = 5;
            }
            onStarSelected(starNum);
        }
    }

    private void onStarSelected(final int stars) {
        // Stores the try count at click time, so RateManager can count tries since the click and
        // clear the low rating after 19 more.
        RatePrefs.putInt(context, "count_click_star", RatePrefs.getInt(context, "rate_try_show_times"));
        // RateManager reads this value to block or allow later dialogs, comparing it with the
        // scene's go-to-market minimum.
        RatePrefs.putInt(context, "click_star_num", stars);

        HashMap<String, String> params = new HashMap<>();
        params.put("country", VpnUtils.getCountryCode(context));
        params.put("user_type", RateUtils.isNewUser(context) ? "New" : "Old");
        params.put("start_num", String.valueOf(stars));
        RateUtils.trackSceneEventWithParams(context, "rate_click_rate_", scene, params);

        // Fills the first `stars` stars; for example 3 marks indices 0–2 as checked, and 5 also
        // gives index 4 the special icon.
        for (int i = 0; i < stars; i++) {
            if (i == 4) {
                starViews[4].setImageResource(R.drawable.ic_star_best);
            } else {
                starViews[i].setImageResource(R.drawable.ic_star_checked);
                starViews[i].setVisibility(View.VISIBLE);
            }
        }

        // The 320 ms pause lets the filled stars be seen before the panel changes or the dialog
        // closes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The split is fixed in code here: 1–3 stars slide over to the feedback panel and
                // keep the dialog open, while 4–5 leave the app for the data page and the store.
                if (stars < 4) {
                    ratingPanel.startAnimation(ViewAnimations.slideOutAndHide(ratingPanel));
                    feedbackPanel.startAnimation(ViewAnimations.slideInAndShow(feedbackPanel));
                } else {
                    openDataPage();
                    dismiss();
                }
            }
        }, 320);
    }

    private void resetStars() {
        // Clearing animations before resetting icons stops running animations, which would
        // otherwise keep firing their end listeners and sending further messages.
        starCopyViews[4].clearAnimation();
        starCopyViews[4].setImageResource(R.drawable.ic_star_normal);
        for (ImageView starView : starViews) {
            starView.clearAnimation();
            starView.setImageResource(R.drawable.ic_star_normal);
        }
        handler.removeMessages(201);
        handler.removeMessages(202);
        handler.removeMessages(203);
    }

    private void openDataPage() {
        // Runs from a delayed Runnable, so the fragment may already be detached, and startActivity
        // on a detached fragment throws.
        if (!isAdded()) return;
        Intent intent = new Intent(context, ACDataActivity.class);
        // Limit passed to ACDataActivity as an extra named back_seconds_limit.
        intent.putExtra("back_seconds_limit", 15);
        startActivity(intent);
        // The store is opened for this app's own package after the data page has started.
        RateUtils.openStore(context, context.getPackageName());
        scheduleHint();
    }

    private void scheduleHint() {
        // rateEnabled is set from the scene's show_market_hint by the last RateManager condition
        // check.
        if (!RateManager.isRateEnabled()) {
            dismiss();
            return;
        }
        // The hint activity starts 2000 ms later, after onStarSelected has already dismissed the
        // dialog.
        handler.postDelayed(new ShowHintRunnable(), 2000);
    }

    /**
     * Starts ACRateHintActivity using the Activity captured when the Runnable is created, so it
     * does not depend on the fragment still being attached when it runs.
     */
    private class ShowHintRunnable implements Runnable {
        private Context context;

        public ShowHintRunnable() {
            // Captured while the fragment is still attached; getActivity would return null after
            // the dismissal that follows.
            context = getActivity();
        }

        @Override
        public void run() {
            if (context != null) {
                Intent intent = new Intent(context, ACRateHintActivity.class);
                // The flag starts the hint activity in a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

}
