/*
 * Renders one survey question page as a scrolling list built by SurveyPageAdapter, with the page
 * fetched from the hosting SurveyActivity by the pageId argument. Adapter callbacks send input
 * changes to the activity's validateAndUpdateProgress and next-page requests to goToNextPage. The
 * fragment also records on the page whether the user has reached the bottom. It checks once after
 * the first layout and again on every scroll state change, and asks the activity to revalidate
 * when the flag first turns true. scrollFurther lets a caller page the list down one screen at a
 * time.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.activity.SurveyActivity;
import com.taldatix.panelsync.mediarewards.adapter.SurveyPageAdapter;
import com.taldatix.panelsync.mediarewards.model.survey.page.SurveyQuestionPage;
import com.taldatix.panelsync.mediarewards.model.survey.page.base.SurveyPage;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import java.util.Objects;

public class SurveyPageFragment extends Fragment {

    private SurveyQuestionPage page;

    private RecyclerView recyclerView;
    private SurveyPageAdapter pageAdapter;

    public SurveyPageFragment() {
        // Empty constructor is required for Android fragments.
    }

    public static SurveyPageFragment newInstance(int pageId) {
        Bundle args = new Bundle();
        args.putInt("pageId", pageId);

        SurveyPageFragment fragment = new SurveyPageFragment();
        fragment.setArguments(args);

        return fragment;
    }

    // region Lifecycle

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_survey_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtils.setDarkModeBackgroundColor(view, Objects.requireNonNull(getActivity()));

        if (getActivity() != null && getArguments() != null) {
            SurveyPage page = ((SurveyActivity) getActivity()).getSurveyPage(getArguments().getInt("pageId"));

            // A page that is missing or not a question page leaves the field null; the adapter
            // then receives null and the bottom check never sets a flag.
            if (page instanceof SurveyQuestionPage) {
                this.page = (SurveyQuestionPage) page;
            }
        }

        recyclerView = view.findViewById(R.id.recycler_view_survey_page);
        FrameLayout foregroundLayout = getActivity().findViewById(R.id.frame_layout_foreground);
        // The foreground frame comes from the activity's layout, so the activity must provide
        // R.id.frame_layout_foreground.
        ViewUtils.setUpRecyclerViewForForegroundShadow(getContext(), recyclerView, foregroundLayout);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        pageAdapter = new SurveyPageAdapter(getContext(), page);
        // Both callbacks skip the call when the fragment is detached, since getActivity() then
        // returns null.
        pageAdapter.setSurveyPageListener(new SurveyPageAdapter.SurveyPageListener() {
            @Override
            public void onInputChanged() {
                if (getActivity() != null) {
                    ((SurveyActivity) getActivity()).validateAndUpdateProgress();
                }
            }

            @Override
            public void onInvokeNextPage() {
                if (getActivity() != null) {
                    ((SurveyActivity) getActivity()).goToNextPage();
                }
            }
        });
        recyclerView.setAdapter(pageAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                checkScrolledToBottom();
            }
        });
        // call after layout has been calculated to test for scrollable content
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Content shorter than the screen cannot scroll, so no scroll event would ever
                // fire; this first-layout check marks such pages as seen right away.
                checkScrolledToBottom();

                // Removing the listener limits the check to a single layout pass instead of
                // running it on every relayout.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void checkScrolledToBottom() {
        // canScrollVertically(1) is false both at the bottom and when everything fits on screen.
        // The isScrolledToBottom guard means the flag is set, and validation triggered, only on
        // the first transition.
        if (recyclerView != null && !recyclerView.canScrollVertically(1) && page != null && !page.isScrolledToBottom()) {
            page.setScrolledToBottom(true);

            if (getActivity() != null) {
                ((SurveyActivity) getActivity()).validateAndUpdateProgress();
            }
        }
    }

    /**
     * Scrolls down by one visible height and returns true; returns false when nothing is left
     * below, which tells the caller the page is fully shown.
     */
    public boolean scrollFurther() {
        if (recyclerView != null && recyclerView.canScrollVertically(1)) {
            recyclerView.smoothScrollBy(0, recyclerView.getHeight());

            return true;
        } else {
            return false;
        }
    }

    // endregion

    // region Lifecycle

    @Override
    public void onResume() {
        super.onResume();

        // Revalidates on every resume, so returning to this page refreshes the activity's progress
        // for it.
        if (getActivity() != null) {
            ((SurveyActivity) getActivity()).validateAndUpdateProgress();
        }
    }

    // endregion
}
