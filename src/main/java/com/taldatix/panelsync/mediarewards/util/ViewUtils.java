/*
 * Static helpers for Android views, with no state shared between calls. They animate numbers into
 * text or progress views, test on-screen overlap and centre points, fade views in and out, and
 * build the gender and birth-year dialogs. They also show or hide a bottom shadow on a foreground
 * frame as a list or scroll view moves, convert between dp and px, and pick background colours for
 * dark mode. Each animation or listener is attached to the views passed in and runs on their own
 * lifecycle.
 */
package com.taldatix.panelsync.mediarewards.util;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.mediarewards.R;

public class ViewUtils {

    public static void animateViewIntValue(int from, int to, View target) {
        // Uses a default duration of 1000 ms.
        animateViewIntValue(from, to, target, 1000);
    }

    public static void animateViewIntValue(int from, int to, View target, int milliseconds) {
        // A null target does nothing. A target that is neither a TextView nor a ProgressBar still
        // runs the animator, but nothing changes on screen.
        if (target != null) {
            ValueAnimator animator = ValueAnimator.ofInt(from, to);
            animator.setDuration(milliseconds);
            animator.addUpdateListener(animation -> {
                if (target instanceof TextView) {
                    ((TextView) target).setText(AppUtils.getLocalizedStringForIntValue((int) animation.getAnimatedValue()));

                } else if (target instanceof ProgressBar) {
                    ((ProgressBar) target).setProgress(Integer.valueOf(animation.getAnimatedValue().toString()));
                }
            });

            animator.start();
        }
    }

    public static void animateViewFloatValue(float from, float to, View target) {
        if (target != null) {
            // Runs for 1500 ms with deceleration. A TextView shows each value to one decimal with
            // an "x" suffix, e.g. 1.5 becomes "1.5x", and the decimal separator follows the
            // default locale.
            ValueAnimator animator = ValueAnimator.ofFloat(from, to);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(1500);
            animator.addUpdateListener(animation -> {
                if (target instanceof TextView) {
                    ((TextView) target).setText(String.format("%.1fx", animation.getAnimatedValue()));
                }
            });

            animator.start();
        }
    }

    public static boolean isTargetWithinContainer(@Nullable View target, @Nullable View container) {
        // Views that are not shown never count as within, even if their rectangles would overlap.
        if (target == null || container == null || !target.isShown() || !container.isShown())
            return false;

        int[] coordinates = new int[2];
        target.getLocationOnScreen(coordinates);

        // Uses measured sizes, so the views need to have been measured for the rectangles to be
        // meaningful.
        Rect targetRect = new Rect(coordinates[0], coordinates[1], coordinates[0] + target.getMeasuredWidth(), coordinates[1] + target.getMeasuredHeight());

        container.getLocationOnScreen(coordinates);

        Rect containerRect = new Rect(coordinates[0], coordinates[1], coordinates[0] + container.getMeasuredWidth(), coordinates[1] + container.getMeasuredHeight());

        // True on any partial overlap. Rect.intersect needs a positive-area overlap, so rectangles
        // that only share an edge give false.
        return targetRect.intersect(containerRect);
    }

    public static Point getViewOnScreenLocation(View view) {
        int[] locations = new int[2];
        view.getLocationOnScreen(locations);
        // Gives the centre in screen coordinates. Integer division rounds down, e.g. a width of
        // 101 adds 50.
        int centerX = locations[0] + (view.getWidth() / 2);
        int centerY = locations[1] + (view.getHeight() / 2);

        return new Point(centerX, centerY);
    }

    public static void fadeIn(View... views) {
        for (View view : views) {
            // Alpha is reset to 0 before the view is made visible, so each fade starts from fully
            // transparent whatever its previous alpha.
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().setDuration(250).alpha(1f);
        }
    }

    public static void fadeOut(View... views) {
        for (View view : views) {
            // INVISIBLE, not GONE, is set after the 250 ms fade, so the view keeps its place in
            // the layout.
            view.animate().setDuration(250).alpha(0f).withEndAction(() -> view.setVisibility(View.INVISIBLE));
        }
    }

    public static AlertDialog createGenderPickerDialog(Context context, DialogInterface.OnClickListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.screen_profile_gender_label)
                .setItems(new String[]{context.getString(R.string.common_gender_male), context.getString(R.string.common_gender_female)}, callback);

        return builder.create();
    }

    public static AlertDialog createBirthYearPicker(Context context, DialogInterface.OnClickListener onPositiveButtonClickListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // The dialog inflates the year-picker layout itself, so the positive-button listener must
        // look up the picker inside the dialog. Cancel has no listener and only dismisses.
        alertDialogBuilder.setTitle(R.string.screen_profile_birth_year_label)
                .setView(R.layout.layout_year_picker)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_select, onPositiveButtonClickListener);

        return alertDialogBuilder.create();
    }

    public static void setUpRecyclerViewForForegroundShadow(Context context, RecyclerView recyclerView, FrameLayout frameLayoutForeground) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (recyclerView != null && recyclerView.getLayoutManager() != null && frameLayoutForeground != null) {
                    if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                        // The shadow is cleared only while item 0 is fully visible, i.e. the list
                        // is at its top. Otherwise it is set again on every scroll callback.
                        if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0) {
                            frameLayoutForeground.setForeground(null);
                        } else {
                            frameLayoutForeground.setForeground(ContextCompat.getDrawable(context, R.drawable.bottom_shadow));
                        }
                    } else if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                        if (((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0) {
                            frameLayoutForeground.setForeground(null);
                        } else {
                            frameLayoutForeground.setForeground(ContextCompat.getDrawable(context, R.drawable.bottom_shadow));
                        }
                    }
                }
            }
        });
    }

    public static void setUpScrollViewForForegroundShadow(Context context, ScrollView scrollView, FrameLayout frameLayoutForeground) {
        // The drawable is loaded once and shared by every callback of this listener.
        Drawable bottomShadow = ContextCompat.getDrawable(context, R.drawable.bottom_shadow);

        ViewTreeObserver.OnScrollChangedListener scrollChangedListener = () -> {
            if (scrollView != null && frameLayoutForeground != null && scrollView.getScrollY() > 0) {
                // Set only when no foreground is present, to avoid reassigning it on every scroll
                // step.
                if (frameLayoutForeground.getForeground() == null) {
                    frameLayoutForeground.setForeground(bottomShadow);
                }
            } else {
                frameLayoutForeground.setForeground(null);
            }
        };

        scrollView.setOnTouchListener(new View.OnTouchListener() {

            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scroll listener is attached lazily on the first touch. If the cached
                // observer is no longer alive, the listener is removed from the current one before
                // being added, so it is never registered twice.
                if (observer == null) {
                    observer = scrollView.getViewTreeObserver();
                    observer.addOnScrollChangedListener(scrollChangedListener);

                } else if (!observer.isAlive()) {
                    scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
                    observer = scrollView.getViewTreeObserver();
                    observer.addOnScrollChangedListener(scrollChangedListener);
                }

                //if returns true the onClickListener never gets triggered, so return false
                return false;
            }
        });
    }

    /**
     * Scales by the display's logical density. For example, density 2.0 turns 10 dp into 20
     * px.
     */
    public static int dpToPx(@NonNull Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Math.round gives the nearest pixel, e.g. density 1.5 turns 3 dp into 4.5 and then 5 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    public static float pxToDp(int px, Context context) {
        // 160 dpi is the baseline density, e.g. 320 dpi gives a factor of 2, so 20 px becomes 10
        // dp. No rounding is applied.
        return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static void setDarkModeBackgroundColor(View view, Activity activity) {
        // Does nothing below API 26 or outside dark mode, leaving the existing background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isDarkMode(activity.getApplicationContext())) {
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
            // A non-zero resourceId means the theme attribute points to a resource, which is
            // applied as such. Otherwise data holds the raw colour value.
            if (typedValue.resourceId != 0) {
                view.setBackgroundResource(typedValue.resourceId);
            } else {
                view.setBackgroundColor(typedValue.data);
            }
        }
    }

    public static boolean isDarkMode(Context context) {
        // The mask isolates the night bits of uiMode, so "undefined" and "no" both count as not
        // dark.
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void setCustomDarkModeBackgroundColor(View view, Context context) {
        // Unlike setDarkModeBackgroundColor, always sets a colour: white, or the dark-mode colour
        // when dark mode is on.
        int colorId = R.color.whiteColor;
        if (isDarkMode(context)) {
            colorId = R.color.darkModeColor;
        }
        view.setBackgroundColor(context.getResources().getColor(colorId));
    }

    public static int getStatusBarHeight(Resources resources) {
        int result = 0;
        // Looks up the platform dimension by name. If it is not found the id is 0 and the height
        // stays 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int dpToPixel(int dp, float scale){
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative values, e.g. 3
        // dp at scale 1.5 gives 4.5 + 0.5, so 5 px.
        return (int)(dp*scale + 0.5f);
    }
}
