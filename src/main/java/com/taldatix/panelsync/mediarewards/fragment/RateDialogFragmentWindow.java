/*
 * Shows a rate-the-app dialog that cannot be cancelled and embeds a RateDialogFragment in its own
 * child container. The hosting window keeps the positive and negative buttons and hands them out
 * through getters, so they exist only after onViewCreated has run. When the dialog closes, the
 * dismiss event is passed on to the activity if that activity listens for dismissals.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import java.util.Objects;

public class RateDialogFragmentWindow extends AppCompatDialogFragment {
    private Button buttonPositive;
    private Button buttonNegative;

    // default constructor
    public RateDialogFragmentWindow() {}

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // set dialog title
        Objects.requireNonNull(getDialog()).setTitle(getString(R.string.dialog_rate_app_title));

        // dialog should not be cancelable
        setCancelable(false);

        // Title and cancelability are set above before inflating, which relies on getDialog()
        // being non-null; if the fragment is shown without a dialog, requireNonNull throws here.
        return inflater.inflate(R.layout.prompt_dialog_frament_window, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtils.setDarkModeBackgroundColor(view, Objects.requireNonNull(getActivity()));

        buttonPositive = view.findViewById(R.id.button_positive);
        buttonNegative = view.findViewById(R.id.button_negative);

        // load rate dialog
        if (savedInstanceState == null) {
            // The child is added only on first creation; after recreation the child fragment
            // manager restores it, so adding it again would stack a duplicate.
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.dialog_fragment_container, RateDialogFragment.newInstance(1))
                    .commit();
        }
    }

    /**
     * Returns null until onViewCreated has looked up the button.
     */
    public Button getButtonPositive() {
        return buttonPositive;
    }

    public Button getButtonNegative() {
        return buttonNegative;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        Activity activity = getActivity();
        // Activities that do not implement OnDismissListener are simply not told about the
        // dismissal.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public int getTheme() {
        return R.style.CustomDialog;
    }
}
