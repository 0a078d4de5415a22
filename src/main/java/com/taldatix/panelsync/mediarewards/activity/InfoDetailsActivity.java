package com.taldatix.panelsync.mediarewards.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.util.TypefaceSpan;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.quanodor.appkit.AppKitRuntime;

/**
 * Shows one HTML page, named by the "htmlSource" extra, in a WebView. The title comes from the
 * "title" or "titleResId" extra. Links of the form name.html?title=... open the next page in a new
 * instance of this activity.
 */
public class InfoDetailsActivity extends AppCompatActivity {
    private AppKitRuntime runtime;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        runtime = AppKitRuntime.getRuntime(getApplicationContext());
        setContentView(R.layout.activity_info_details);

        CoordinatorLayout darkBackgroundLayout = (CoordinatorLayout) findViewById(R.id.dark_background);
        ViewUtils.setDarkModeBackgroundColor(darkBackgroundLayout, this);

        // draw behind the status bar and recolor it
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primaryColorDark));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            SpannableString spaceString = null;
            // When both extras are present, the "title" string wins because it is applied last.
            // With neither, the title is null and no font span is set.
            if(getIntent().getIntExtra("titleResId", 0) != 0) {
                spaceString = new SpannableString(getString(getIntent().getIntExtra("titleResId", 0)));
            }
            if(getIntent().getStringExtra("title") != null) {
                spaceString = new SpannableString(getIntent().getStringExtra("title"));
            }
            if(spaceString != null) {
                spaceString.setSpan(new TypefaceSpan(this, "GothamNarrow-Medium.otf"), 0, spaceString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            actionBar.setTitle(spaceString);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }


    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        setUpScrollView();

        WebView webView = findViewById(R.id.web_view_info_details);

        String htmlSource = getIntent().getStringExtra("htmlSource");
        if(htmlSource != null) {
            // getHtml returns an empty string when the page cannot be read, which loads a blank
            // page.
            String html = getHtml(htmlSource).trim();
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Relative links to other pages, e.g. "how_it_works.html?title=How" resolved
                    // against the asset base. The last path segment minus ".html" becomes the next
                    // htmlSource, here "how_it_works", and the query parameter gives its title.
                    if(!url.startsWith("http") && url.contains(".html?title=")) {
                        Uri uri = Uri.parse(url);
                        startActivity(new Intent(InfoDetailsActivity.this, InfoDetailsActivity.class)
                                .putExtra("htmlSource", uri.getLastPathSegment().replace(".html", ""))
                                .putExtra("title", uri.getQueryParameter("title")));
                        return true;
                    }
                    // Open links with scheme http/mailto in case we are in a webview to make sure the link opens in real browsers
                    // If http or mailto schemes are used with a WebView then they will be open in the current webview
                    else if(url.startsWith("http") || url.startsWith("mail")) {
                        // Get context
                        Context context = view.getContext();
                        Intent intentRedirect = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            context.startActivity(intentRedirect);
                        } catch (ActivityNotFoundException e) {
                            // No app can handle this link, so nothing is opened.
                        }
                        // Return true to prevent Webview handles redirection
                        return true;
                    }
                    // Any other scheme is left to the default handling.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
            // The asset base URL lets relative links and references in the page resolve against
            // the app's assets.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=utf-8", "utf-8", null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hook up the shadow of the toolbar when scrolling.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setUpScrollView() {
        final Drawable foregroundDrawable = ContextCompat.getDrawable(this, R.drawable.bottom_shadow);
        final WebView webView = findViewById(R.id.web_view_info_details);
        final FrameLayout frameLayoutWrapper = (FrameLayout) findViewById(R.id.frame_layout_foreground);
        // The shadow shows whenever the page is scrolled down and is removed at the top. It is set
        // only when absent, so it is not reset on every scroll event.
        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = () -> {
            int scrollY = webView.getScrollY();
            if(scrollY > 0) {
                // add foreground drawable
                if(frameLayoutWrapper.getForeground() == null) {
                    frameLayoutWrapper.setForeground(foregroundDrawable);
                }
            } else {
                // remove foreground drawable
                frameLayoutWrapper.setForeground(null);
            }
        };

        // The scroll listener is attached lazily on the first touch. It is attached again to a
        // fresh observer once the old one is no longer alive. Returning false leaves the touch to
        // the WebView.
        webView.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (observer == null) {
                    observer = webView.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                } else if (!observer.isAlive()) {
                    observer = webView.getViewTreeObserver();
                    observer.removeOnScrollChangedListener(onScrollChangedListener);
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }
                return false;
            }
        });
    }

    /**
     * Reads files/info/<name>.html from internal storage if present, and otherwise the raw
     * resource with the same name. Any failure, including an unknown resource name, yields an
     * empty string. Each line gets a trailing newline, which the caller trims at the ends.
     */
    private String getHtml(String name) {
        try {
            BufferedReader in;
            File file = new File(String.format("%s/%s/%s.html", getApplicationContext().getFilesDir(), "info", name));
            InputStream inputStream;

            if (file.exists()) {
                inputStream = new FileInputStream(file);
            } else {
                Resources resources = getResources();
                int infoResId = resources.getIdentifier(name, "raw", getPackageName());
                inputStream = resources.openRawResource(infoResId);
            }

            in = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
                buffer.append(line).append("\n");
            }
            in.close();

            return buffer.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void onBackPressed() {
        // Back always finishes this activity, and WebView history is not consulted.
        finish();
    }
}
