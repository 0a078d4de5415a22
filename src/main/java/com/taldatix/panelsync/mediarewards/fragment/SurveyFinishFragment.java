/*
 * Shows the closing page of a survey. It looks up the page by the pageId argument from the hosting
 * SurveyActivity and copies its title and subtitle into the layout. The scroll view is tied to the
 * activity's foreground frame for the shadow effect. Each time the fragment resumes, it asks the
 * activity to revalidate and refresh survey progress.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.activity.SurveyActivity;
import com.taldatix.panelsync.mediarewards.model.survey.page.SurveyFinishPage;
import com.taldatix.panelsync.mediarewards.model.survey.page.base.SurveyPage;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import java.util.Objects;

public class SurveyFinishFragment extends Fragment {

    private SurveyFinishPage page;

    public SurveyFinishFragment() {
        // Empty constructor is required for Android fragments.
    }

    /**
     * The page id is stored in the arguments so it survives fragment recreation; onViewCreated
     * reads it back.
     */
    public static SurveyFinishFragment newInstance(int pageId) {

        Bundle args = new Bundle();
        args.putInt("pageId", pageId);

        SurveyFinishFragment fragment = new SurveyFinishFragment();
        fragment.setArguments(args);

        return fragment;
    }

    // region Lifecycle

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_survey_finish, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtils.setDarkModeBackgroundColor(view, Objects.requireNonNull(getActivity()));

        if (getActivity() != null && getArguments() != null) {
            // The host must be a SurveyActivity; any other activity makes this cast throw.
            SurveyPage page = ((SurveyActivity) getActivity()).getSurveyPage(getArguments().getInt("pageId"));

            // A missing page, or a page of another type, leaves the field null, and the title and
            // subtitle then keep their layout text.
            if (page != null && page instanceof SurveyFinishPage) {
                this.page = (SurveyFinishPage) page;
            }
        }

        setUpView(view);
    }

    // endregion

    // region Layout

    private void setUpView(View view) {
        ScrollView scrollView = view.findViewById(R.id.container_base_overview_fragment);
        // The frame is looked up in the activity's layout, not the fragment's, so the activity
        // must contain R.id.frame_layout_foreground.
        FrameLayout foregroundLayout = getActivity().findViewById(R.id.frame_layout_foreground);
        ViewUtils.setUpScrollViewForForegroundShadow(getContext(), scrollView, foregroundLayout);

        TextView textViewTitle = view.findViewById(R.id.text_view_survey_finish_title);
        TextView textViewSubtitle = view.findViewById(R.id.text_view_survey_finish_subtitle);

        if (page != null) {
            textViewTitle.setText(page.getTitle());
            textViewSubtitle.setText(page.getSubtitle());
        }
    }

    // endregion

    // region Lifecycle

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including returning to this page, so the activity's progress state
        // reflects this page being shown.
        if (getActivity() != null) {
            ((SurveyActivity) getActivity()).validateAndUpdateProgress();
        }
    }

    // endregion
}
