/*
 * Shows a growth-feedback bottom sheet by adding a view straight to the activity's window manager
 * instead of using a Dialog. show() posts to the main thread, inflates the layout, adds it
 * full-screen, translucent and not focusable, registers a decor-detach listener, then
 * initViewAndShow wires the controls and waits for the first layout to slide the sheet up. Radio
 * choices update rateId, which callers read through getRateId and isPoorSelected. The rate button
 * only notifies the listener, while every cancel control slides the sheet down and then removes
 * it. Builder keeps the last dialog it showed so it can dismiss it.
 */
package obvetra.application.evvolin.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.Feedback;

public class GrowthFeedbackDialog {
    OnGrowthFeedbackListener listener;
    /**
     * Set inside show's posted task, so it is null until that task has run.
     */
    private WindowManager windowManager;
    private ViewGroup sheetView;
    private Activity activity;
    final Context mContext;
    /**
     * Root view added to the window manager; sheetView is the part inside it that slides.
     */
    private View allView;
    /**
     * Main-looper handler: show and both animations post through it, so their work runs on the
     * main thread whatever thread calls them.
     */
    private Handler handler;

    // The activity's decor view leaves its window when the activity is destroyed; the sheet's
    // window goes with it.
    private final View.OnAttachStateChangeListener decorDetachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // Unregisters itself first so it fires once, and removes the overlay synchronously
            // only while it is still attached (window token non-null).
            v.removeOnAttachStateChangeListener(this);
            if (allView != null && allView.getWindowToken() != null) {
                windowManager.removeViewImmediate(allView);
            }
        }
    };

    public GrowthFeedbackDialog(Activity activity) {
        this.activity = activity;
        mContext = activity.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
    }

    private void initViewAndShow(final View view) {
        allView = view;
        sheetView = (ViewGroup) allView.findViewById(R.id.sheet);

        // The sheet's height is 0 until it has been laid out, so the slide waits for the first
        // global layout; the listener removes itself so later layouts do not restart the
        // animation, using the older method name below API 16.
        final ViewTreeObserver vto = allView.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < 16)
                        allView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    else
                        allView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // start below the screen, then slide up
                    sheetView.setTranslationY(sheetView.getHeight());
                    animateToShow();
                }
            });
        }

        // Tapping the dimmed background counts as a cancel.
        allView.findViewById(R.id.background_layout).setOnClickListener(cancelListener);

        RadioGroup rgFeedback = (RadioGroup) view.findViewById(R.id.feedbackGroup);
        rgFeedback.setOnCheckedChangeListener(mFeedCheckedChangeListener);

        TextView txNow = (TextView) view.findViewById(R.id.now_show_ndays);
        // The label's string is formatted with Feedback.NOT_SHOW_FEEDBACK_DIALOG_INTERVAL.
        txNow.setText(mContext.getString(R.string.group_feedback_not_show_n_days, Feedback.NOT_SHOW_FEEDBACK_DIALOG_INTERVAL));
        txNow.setOnClickListener(cancelListener);

        ImageButton btCancel = (ImageButton) view.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(cancelListener);

        Button btRate = (Button) view.findViewById(R.id.btRate);
        btRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRateClickListener(GrowthFeedbackDialog.this, v);
                }
            }
        });

        // rateId holds FEEDBACK_TYPE_GROWTH_GOOD until the user picks another option.
        rateId = Feedback.FEEDBACK_TYPE_GROWTH_GOOD;
    }

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the not-show label records Feedback.putRemainNotShow. Every cancel control then
            // starts the hide and notifies the listener before the slide has finished.
            if (v.getId() == R.id.now_show_ndays) {
                Feedback.putRemainNotShow();
            }

            dismiss();
            if (listener != null)
                listener.onCancelClickListener(GrowthFeedbackDialog.this, v);
        }
    };

    private RadioGroup.OnCheckedChangeListener mFeedCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

            // Ids other than the three options leave rateId unchanged; feedPoor stores 5, the same
            // value isPoorSelected tests.
            switch (checkedId) {
                case R.id.feedGood:
                    rateId = Feedback.FEEDBACK_TYPE_GROWTH_GOOD;
                    break;
                case R.id.feedNormal:
                    rateId = Feedback.FEEDBACK_TYPE_GROWTH_NORMAL;
                    break;
                case R.id.feedPoor:
                    rateId = 5;
                    break;
            }
        }
    };
    int rateId;


    public GrowthFeedbackDialog setListener(OnGrowthFeedbackListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                windowManager = (WindowManager) activity
                        .getSystemService(Context.WINDOW_SERVICE);

                allView = LayoutInflater.from(activity).inflate(
                        R.layout.dialog_growth_feedback, null, true);

                // An application-type window with FLAG_NOT_FOCUSABLE takes touches but never takes
                // input focus, so key events go to the window behind it.
                int layoutParam = WindowManager.LayoutParams.TYPE_APPLICATION;
                WindowManager.LayoutParams localLayoutParams =
                        new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                layoutParam,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT
                        );

                // When the forward-navigation bit is absent, a copy of the params gets it set and
                // replaces the original object.
                boolean isAdjust = (localLayoutParams.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION)
                        == 0;
                if (isAdjust) {
                    WindowManager.LayoutParams localLayoutParams2 =
                            new WindowManager.LayoutParams();

                    localLayoutParams2.copyFrom(localLayoutParams);
                    localLayoutParams2.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
                    localLayoutParams = localLayoutParams2;
                }

                windowManager.addView(allView, localLayoutParams);
                // Registered after addView so destroying the activity removes the overlay;
                // remove() unregisters it on a normal dismiss.
                activity.getWindow().getDecorView().addOnAttachStateChangeListener(decorDetachListener);
                initViewAndShow(allView);
            }
        });
    }

    public void dismiss() {
        animateToHide();
    }

    public int getRateId() {
        return rateId;
    }

    public boolean isPoorSelected() {
        return (rateId == 5);
    }

    /**
     * Slides from 0 down to the sheet's height; only when the animation ends is the root hidden
     * and taken off the window manager.
     */
    private void animateToHide() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animator =
                        ObjectAnimator.ofFloat(sheetView, View.TRANSLATION_Y,
                                0, sheetView.getHeight());

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        allView.setVisibility(View.GONE);
                        remove();
                    }
                });
                animator.start();
            }
        });
    }

    private void animateToShow() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animator =
                        ObjectAnimator.ofFloat(sheetView, View.TRANSLATION_Y,
                                sheetView.getHeight(), 0);

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });
                animator.start();
            }
        });
    }

    /**
     * Removes the view only while it still has a window token, so it does not remove it again
     * after the detach listener already did.
     */
    private void remove() {
        activity.getWindow().getDecorView().removeOnAttachStateChangeListener(decorDetachListener);
        if (allView.getWindowToken() != null) {
            windowManager.removeView(allView);
        }
    }

    public static class Builder {
        private final Activity activity;
        private OnGrowthFeedbackListener listener;
        private GrowthFeedbackDialog dialog;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Each build creates a new dialog; show stores it, so dismiss reaches only the most
         * recently shown one.
         */
        public GrowthFeedbackDialog build() {
            return new GrowthFeedbackDialog(activity)
                    .setListener(listener);
        }

        public void show() {
            dialog = build();
            dialog.show();
        }

        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        public Builder setListener(OnGrowthFeedbackListener listener) {
            this.listener = listener;
            return this;
        }

        public GrowthFeedbackDialog getDialog() {
            return dialog;
        }
    }


    public interface OnGrowthFeedbackListener {
        /**
         * The rate callback does not dismiss; the listener reads getRateId or isPoorSelected and
         * calls dismiss itself.
         */
        void onRateClickListener(GrowthFeedbackDialog dialog, View view);

        void onCancelClickListener(GrowthFeedbackDialog dialog, View view);
    }
}
