package com.taldatix.panelsync.mediarewards.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that shows its own state through views around it: the progress view until it has an
 * adapter, the empty view while the adapter holds no item, and else the list itself together with
 * the toggleable views that only make sense next to items. Views not set are skipped.
 */
public class StateRecyclerView extends RecyclerView {

    private final List<View> toggleableViews = new ArrayList<>();
    private View emptyView;
    private View progressView;

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateState();
        }
    };

    public StateRecyclerView(Context context) {
        super(context);
    }

    public StateRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        updateState();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateState();
    }

    public void setProgressView(View progressView) {
        this.progressView = progressView;
        updateState();
    }

    public void addToggleableView(View view) {
        toggleableViews.add(view);
        updateState();
    }

    private void updateState() {
        Adapter adapter = getAdapter();
        boolean loading = adapter == null;
        boolean empty = !loading && adapter.getItemCount() == 0;
        boolean filled = !loading && !empty;
        show(progressView, loading);
        show(emptyView, empty);
        show(this, filled);
        for (View view : toggleableViews) {
            show(view, filled);
        }
    }

    private static void show(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? VISIBLE : GONE);
        }
    }
}
