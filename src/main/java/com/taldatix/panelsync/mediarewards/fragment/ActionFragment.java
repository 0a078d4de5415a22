/*
 * Shows a screen with a title and either a text message or an extra layout resource id, both
 * supplied through the fragment's arguments. newInstance stores the title, and then the message or
 * the layout id depending on the runtime type of the second argument. onCreate reads these back
 * into fields. onViewCreated sets the title, hides the message view when there is no message, and
 * inflates the extra layout into the container when one was given.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import java.io.Serializable;
import java.util.Objects;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ActionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ActionFragment extends Fragment {

	// --------------------------------------------------------------------------------
	// Constants
	// --------------------------------------------------------------------------------

	private static final String ARG_MESSAGE = "message";
	/**
	 * Argument keys are shared by newInstance, which writes them, and onCreate, which reads them.
	 */
	private static final String ARG_TITLE = "title";
	private static final String ARG_VIEW = "view";

	// --------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------

	private String message;
	private String title;
	/**
	 * -1 means no extra layout. The value comes from the getInt default in onCreate.
	 */
	private int viewResId;

	public ActionFragment() {}

	// --------------------------------------------------------------------------------
	// Static methods
	// --------------------------------------------------------------------------------

	public static ActionFragment newInstance(@NonNull String title, @NonNull Serializable messageOrViewResId) {
		ActionFragment fragment = new ActionFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		// The runtime type picks the key. A String becomes the message and an Integer becomes a
		// layout id. Any other Serializable stores nothing beyond the title, so the screen shows
		// only the title.
		if (messageOrViewResId instanceof String) args.putString(ARG_MESSAGE, (String) messageOrViewResId);
		else if (messageOrViewResId instanceof Integer) args.putInt(ARG_VIEW, (Integer) messageOrViewResId);
		fragment.setArguments(args);
		return fragment;
	}

	// --------------------------------------------------------------------------------
	// Overrides
	// --------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			title = getArguments().getString(ARG_TITLE);
			message = getArguments().getString(ARG_MESSAGE);
			// When only a message was passed, ARG_VIEW is absent and getInt returns -1, so no
			// layout is inflated.
			viewResId = getArguments().getInt(ARG_VIEW, -1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_action, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// requireNonNull throws if the fragment is no longer attached to an activity at this
		// point.
		ViewUtils.setDarkModeBackgroundColor(view, Objects.requireNonNull(getActivity()));

		((TextView) view.findViewById(R.id.text_view_intro_title)).setText(title);

		TextView messageTextView = (TextView) view.findViewById(R.id.text_view_intro_message);
		// Without a message the text view is set to GONE instead of being left empty, so it takes
		// up no space in the layout.
		if (message != null) messageTextView.setText(message);
		else messageTextView.setVisibility(View.GONE);

		// No layout id means the container is left as it was inflated.
		if (viewResId == -1) return;
		LinearLayout container = (LinearLayout) view.findViewById(R.id.fragment_intro_container);
		// Inflating with a non-null root and no attach flag adds the inflated views into the
		// container directly.
		LayoutInflater.from(getContext()).inflate(viewResId, container);
	}

}
