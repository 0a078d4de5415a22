/*
 * Shows the user's text messages in a swipe-to-refresh list and marks them as read as they scroll
 * into view. onCreate sets up the window and the toolbar title. onAttachedToWindow wires up the
 * list, the scroll listener, the create button and the refresh handler, then starts the first
 * load. loadMessages asks the AppKit runtime for texts and either installs a fresh MessageAdapter
 * or shows an empty or error label; the swipe gesture and the return from the create screen both
 * reload through it. updateMessageStatus clears the new flag on each visible message, both while
 * scrolling and when the window detaches.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.taldatix.panelsync.Text;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.adapter.MessageAdapter;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.application.NotificationDelegate;
import com.taldatix.panelsync.mediarewards.util.TypefaceSpan;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.mediarewards.widget.StateRecyclerView;
import com.taldatix.panelsync.message.TextReadMessage;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.quanodor.appkit.AppKitRuntime;

public class MessageActivity extends AppCompatActivity {

    private StateRecyclerView recyclerViewMessages;
    private LinearLayoutManager linearLayoutManager;
    private Drawable drawableForeground;
    private FloatingActionButton floatingActionButtonCreateMessage;
    private FrameLayout frameLayoutWrapper;
    private AppKitRuntime runtime;
    private SwipeRefreshLayout swipeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The runtime is kept in a field because onAttachedToWindow and every later loadMessages
        // call send their requests through it.
        runtime = AppKitRuntime.getRuntime(getApplicationContext());
        setContentView(R.layout.activity_message);

        ViewUtils.setDarkModeBackgroundColor((CoordinatorLayout) findViewById(R.id.dark_background), this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primaryColorDark));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            String title = getString(R.string.screen_messages_title);
            SpannableString s = new SpannableString(title);
            // The font span covers the whole title, from 0 to its length; exclusive bounds mean
            // text inserted at either edge would not get the font.
            s.setSpan(new TypefaceSpan(this, "GothamNarrow-Medium.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes this activity's view inflation through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        drawableForeground = ContextCompat.getDrawable(this, R.drawable.bottom_shadow);

        recyclerViewMessages = (StateRecyclerView) findViewById(R.id.recycler_view_messages);
        floatingActionButtonCreateMessage = (FloatingActionButton) findViewById(R.id.fab_create_message);
        frameLayoutWrapper = (FrameLayout) findViewById(R.id.frame_layout_foreground);

        recyclerViewMessages.setNestedScrollingEnabled(false);

        linearLayoutManager = new LinearLayoutManager(this);
        recyclerViewMessages.setLayoutManager(linearLayoutManager);

        // An empty adapter is installed up front so the list has a MessageAdapter before the
        // asynchronous load returns; updateMessageStatus casts getAdapter() to that type.
        recyclerViewMessages.setAdapter(new MessageAdapter(this, new ArrayList<>()));

        // The flag is read once and captured by the listener below, so a configuration change only
        // takes effect the next time the window attaches.
        final boolean readOnly = MRConfiguration.of(runtime.getConfiguration()).isMessagesReadOnly();
        recyclerViewMessages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int deltaX, int deltaY) {
                if (!readOnly) {
                    // A positive deltaY means the content moved up (the user scrolled down), so
                    // the button hides; zero leaves it as it is.
                    if (deltaY > 0) {
                        floatingActionButtonCreateMessage.hide();
                    } else if (deltaY < 0) {
                        floatingActionButtonCreateMessage.show();
                    }
                }
                // Runs on every scroll event whatever the read-only flag, so messages brought into
                // view are marked read.
                updateMessageStatus();
            }
        });

        ViewUtils.setUpRecyclerViewForForegroundShadow(this, recyclerViewMessages, frameLayoutWrapper);
        // Passing false means the callbacks never touch the swipe spinner, which was not started
        // for this load.
        loadMessages(false);
        floatingActionButtonCreateMessage.setOnClickListener(view -> {
            // Request code 0 is not checked later; onActivityResult reloads for any result.
            startActivityForResult(new Intent(MessageActivity.this, CreateMessageActivity.class), 0);
        });

        setUpRefreshView();

        // In read-only mode the button is removed entirely, and the scroll listener above never
        // shows it again.
        floatingActionButtonCreateMessage.setVisibility(readOnly ? View.GONE : View.VISIBLE);

        // Clear the pending messages notification
        NotificationManagerCompat.from(this).cancel(NotificationDelegate.NOTIFICATION_GROUP_ID_MESSAGE);
    }

    /**
     * Walks the visible range and clears the new flag on each message that has it, refreshing the
     * adapter only if at least one flag changed.
     */
    private void updateMessageStatus() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerViewMessages.getLayoutManager();

        boolean didMarkRead = false;
        MessageAdapter messageAdapter = (MessageAdapter) recyclerViewMessages.getAdapter();
        // Both ends are NO_POSITION when nothing is laid out, for example on an empty list, and
        // then nothing is marked; with first 2 and last 5, items 2 to 5 are checked.
        int i = linearLayoutManager.findFirstVisibleItemPosition();
        int j = linearLayoutManager.findLastVisibleItemPosition();
        if (i != RecyclerView.NO_POSITION && j != RecyclerView.NO_POSITION) {
            for (int k = i; k <= j; k++) {
                if (messageAdapter.getMessage(k).isNew()){
                    messageAdapter.getMessage(k).setNew(false);
                    didMarkRead = true;
                }

            }
            if (didMarkRead) {
                // Posting moves the refresh out of the scroll callback, where RecyclerView does
                // not allow adapter change notifications, and triggers one refresh for all changed
                // items.
                recyclerViewMessages.post(() -> messageAdapter.notifyDataSetChanged());
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Marks whatever is visible at the moment the window detaches, so messages seen without
        // scrolling also lose their new flag.
        updateMessageStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads on every return, whatever the request or result code, so a message created on
        // the other screen shows up.
        loadMessages(false);
    }

    /**
     * The refresh listener passes true so that whichever callback arrives stops the spinner.
     */
    private void setUpRefreshView() {
        //SWIPE TO REFRESH
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.srl_messages);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(() -> loadMessages(true));
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.accentColor);
    }

    private void loadMessages(boolean refreshing) {

        // The label may be absent from the layout, so every use is null-checked; it is hidden
        // before the request so a stale empty or error text does not stay visible while loading.
        TextView textViewNoMessages = (TextView) findViewById(R.id.text_view_no_messages);
        if (textViewNoMessages != null) {
            textViewNoMessages.setText(R.string.screen_messages_empty);
            textViewNoMessages.setVisibility(View.GONE);
        }
        runtime.send(new TextReadMessage(), new TextReadMessage.Delegate() {
            @Override
            public void read(List<Text> texts) {
                // Only a swipe-started load has a spinner to stop.
                if (refreshing) {
                    swipeContainer.setRefreshing(false);
                }
                // A new adapter replaces the old one rather than updating it in place, so the list
                // is rebuilt from the returned texts.
                recyclerViewMessages.setAdapter(new MessageAdapter(MessageActivity.this, texts));

                if (texts.isEmpty()) {
                    if (textViewNoMessages != null) {
                        textViewNoMessages.setText(R.string.screen_messages_empty);
                        textViewNoMessages.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textViewNoMessages != null) {
                        textViewNoMessages.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void failure(String error) {
                if (refreshing) {
                    swipeContainer.setRefreshing(false);
                }

                // The failure shows a fixed error string; the error text passed in is not
                // displayed.
                if (textViewNoMessages != null) {
                    textViewNoMessages.setText(R.string.screen_messages_error);
                    textViewNoMessages.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
