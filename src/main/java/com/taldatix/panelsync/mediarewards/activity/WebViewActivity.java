/*
 * Displays a web page named by the "url" intent extra, with a toolbar title taken from the "title"
 * or "titleResId" extra. onCreate sets up the toolbar. onAttachedToWindow configures the WebView
 * through setUpScrollView, then installs a WebViewClient and loads the page. The client hides the
 * progress bar once loading finishes or fails. It also turns mailto links into the in-app support
 * form, and closes the screen with a toast when an error happens while Diagnostics reports no
 * connection. Back and Up both finish the activity instead of walking the page history.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.util.TypefaceSpan;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.quanodor.appkit.AppKitRuntime;

/**
 * {@link WebViewActivity} is a class for web view content
 */
public class WebViewActivity extends AppCompatActivity {

    /**
     * {@link #runtime} app kit runtime instance
     */
    private AppKitRuntime runtime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        runtime = AppKitRuntime.getRuntime(getApplicationContext());

        setContentView(R.layout.activity_web_view);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primaryColorDark));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            SpannableString title = null;
            // The resource-id extra is checked first, then the string extra overwrites it when
            // present. If both are supplied, the string wins; if neither is, the title stays null,
            // no span is applied and the action bar gets a null title.
            if (getIntent().getIntExtra("titleResId", 0) != 0) {
                title = new SpannableString(getString(getIntent().getIntExtra("titleResId", 0)));
            }
            if (getIntent().getStringExtra("title") != null) {
                title = new SpannableString(getIntent().getStringExtra("title"));
            }

            if (title != null) {
                title.setSpan(new TypefaceSpan(this, "GothamNarrow-Medium.otf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // This must run before loadUrl below, so JavaScript and DOM storage are already enabled
        // when the first page starts loading.
        setUpScrollView();

        final WebView webView = findViewById(R.id.web_view_web_view);
        final ProgressBar progressBar = findViewById(R.id.progress_bar_web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                progressBar.setVisibility(View.GONE);
                // A failure with no connection closes the screen with a message. Otherwise the
                // WebView is made visible with whatever it rendered.
                if (!Diagnostics.getInstance(getApplicationContext()).isConnected()) {
                    Toast.makeText(WebViewActivity.this, R.string.error_web_view_message, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                return handleUri(uri);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                return handleUri(uri);
            }

            private boolean handleUri(Uri uri) {
                // Returning true stops the WebView from loading the link itself. For example,
                // "mailto:..." opens the support form, while an https link returns false and loads
                // in place.
                if (uri.getScheme().equals("mailto")) {
                    presentSupportForm();
                    return true;
                }
                return false;
            }
        });

        // Without a "url" extra nothing is loaded, and the progress bar is left as the layout sets
        // it.
        if (getIntent().getStringExtra("url") != null) {
            webView.loadUrl(getIntent().getStringExtra("url"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setUpScrollView() {
        final Drawable drawable = ContextCompat.getDrawable(this, R.drawable.bottom_shadow);
        final WebView webView = findViewById(R.id.web_view_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        final FrameLayout layout = findViewById(R.id.frame_layout_foreground);

        // While the page is scrolled below its top, the shadow drawable is shown as the
        // FrameLayout's foreground; at scrollY 0 it is cleared. The null check avoids setting the
        // same drawable again on every scroll event.
        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = () -> {
            if (webView.getScrollY() > 0) {
                if (layout.getForeground() == null) {
                    layout.setForeground(drawable);
                }
            } else {
                layout.setForeground(null);
            }
        };

        // The scroll listener is attached lazily on the first touch. If the cached observer is no
        // longer alive, a fresh one is fetched and the listener is removed and re-added, so it is
        // registered only once there. Returning false leaves the touch to the WebView, so
        // scrolling still works.
        webView.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver viewTreeObserver;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (viewTreeObserver == null) {
                    viewTreeObserver = webView.getViewTreeObserver();
                    viewTreeObserver.addOnScrollChangedListener(onScrollChangedListener);
                } else if (!viewTreeObserver.isAlive()) {
                    viewTreeObserver = webView.getViewTreeObserver();
                    viewTreeObserver.removeOnScrollChangedListener(onScrollChangedListener);
                    viewTreeObserver.addOnScrollChangedListener(onScrollChangedListener);
                }
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity outright rather than going back in the WebView's page history.
        finish();
    }

    /**
     * {@link #presentSupportForm()} opens the support form
     */
    private void presentSupportForm() {
        // The extra IS_SUPPORT_TYPE=true is passed to FeedbackActivity, and it is started with
        // request code 0.
        Intent intent = new Intent(this, FeedbackActivity.class);
        intent.putExtra("IS_SUPPORT_TYPE", true);
        startActivityForResult(intent, 0);
    }
}
