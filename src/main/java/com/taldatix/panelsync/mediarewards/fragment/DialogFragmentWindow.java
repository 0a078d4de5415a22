/*
 * Shows the non-cancelable rating dialog, supplying its title, theme and positive and negative
 * buttons. It places a DialogFragment in its container, and that child fills in the body and wires
 * the buttons. When the dialog closes, the event is passed on to the host activity if that
 * activity implements OnDismissListener.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

public class DialogFragmentWindow extends AppCompatDialogFragment {
    private Button buttonPositive, buttonNegative;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.dialog_rate_app_title));
        // With cancelling disabled, back presses and outside touches are ignored, so only the
        // child's button handlers can close the dialog.
        setCancelable(false);
        return inflater.inflate(R.layout.dialog_frament_window, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtils.setDarkModeBackgroundColor(view, getActivity());

        // These are assigned before the child transaction is committed, so the child finds them
        // when its own view is created.
        buttonPositive = view.findViewById(R.id.button_positive);
        buttonNegative = view.findViewById(R.id.button_negative);

        // On recreation the child fragment manager restores the current page, rating or feedback,
        // so the rating page is added only on first creation.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.dialog_fragment_container, DialogFragment.newInstance(DialogFragment.TYPE_RATE))
                    .commit();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        final Activity activity = getActivity();
        // Lets the host activity react to the dialog closing without holding a reference to this
        // fragment.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialogInterface);
        }
    }

    @Override
    public int getTheme() {
        return R.style.CustomDialog;
    }

    public Button getButtonPositive() {
        return buttonPositive;
    }

    public Button getButtonNegative() {
        return buttonNegative;
    }
}
