/*
 * Shows a live debug log. onCreate subscribes a delegate through DebugListenerMessage, and each
 * text the delegate receives is appended as a new line to a text view inside a scroll view, which
 * is then scrolled to the bottom. The delegate is held in a field for as long as the activity
 * lives, and onAttachedToWindow scrolls to the end once the layout is attached.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.util.TypefaceSpan;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.message.DebugListenerMessage;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.quanodor.appkit.AppKitRuntime;

public class DebugInfoActivity extends AppCompatActivity {

    private AppKitRuntime runtime;
    /**
     * DebugPlugin holds its listeners weakly, so this screen keeps its own for as long as it lives.
     */
    private DebugListenerMessage.Delegate delegate;

    /**
     * SetTextI18n is suppressed because the delegate builds the displayed text by string
     * concatenation.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looked up with the application context; the debug subscription below is sent through
        // this runtime.
        runtime = AppKitRuntime.getRuntime(getApplicationContext());

        setContentView(R.layout.activity_debug_info);

        CoordinatorLayout coordinatorLayout = findViewById(R.id.main_activity_coordinator_layout);
        ViewUtils.setDarkModeBackgroundColor(coordinatorLayout, this);

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(ContextCompat.getColor(this, R.color.primaryColorDark));

        setSupportActionBar(findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            SpannableString s = new SpannableString("Debug Info");
            s.setSpan(new TypefaceSpan(this, "GothamNarrow-Medium.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            actionBar.setTitle(s);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        ScrollView scrollView = findViewById(R.id.scroll_view_debug);
        TextView debugTextView = findViewById(R.id.text_view_debug);

        // Each call rebuilds the whole text from the view's current contents plus the new line, so
        // the log only grows while the screen is open; after "a" and then "b" it reads "a\nb\n".
        delegate = text -> {

            debugTextView.setText(debugTextView.getText() + text + "\n");
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        };

        // The subscription is sent once per onCreate, so a recreated activity registers a new
        // delegate bound to its own views.
        runtime.send(new DebugListenerMessage(true), delegate);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        ScrollView scrollView = findViewById(R.id.scroll_view_debug);
        // Posting defers the scroll until after layout, when the scroll view knows its content
        // height; a direct fullScroll here could run before the views are measured.
        scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
    }
}
