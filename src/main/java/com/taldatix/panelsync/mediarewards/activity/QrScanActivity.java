/*
 * Scans QR codes with the camera and turns each decoded link into either a sign-in or an
 * email-change confirmation sent through the runtime. The scanner view is built in onCreate, bound
 * to this activity as result handler and started in onResume, and stopped in onPause and on back
 * press. handleResult shows a blocking progress dialog, parses the scanned text as a URI and
 * checks the runtime's locked state against the link type. It then either sends a message whose
 * delegate finishes the activity with RESULT_OK, or dismisses the dialog, shows a toast and
 * resumes the preview so another code can be scanned.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.util.FirebaseUtils;
import com.taldatix.panelsync.message.AuthenticateMessage;
import com.taldatix.panelsync.message.EmailChangeValidateMessage;
import com.taldatix.panelsync.state.LockedState;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.quanodor.appkit.AppKitRuntime;
import org.quanodor.appkit.AppKitState;

public class QrScanActivity extends AppCompatActivity implements ZBarScannerView.ResultHandler {

    /**
     * Created in onCreate, so the lifecycle methods and handleResult can use it without a null
     * check; its camera runs only between onResume and onPause or back press.
     */
    private ZBarScannerView scannerView;
    /**
     * Taken from the application context; handleResult reads its state to decide which links are
     * allowed and sends the sign-in or email-change message through it.
     */
    private AppKitRuntime runtime;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        runtime = AppKitRuntime.getRuntime(getApplicationContext());

        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);

        setContentView(R.layout.layout_qr_scan_overlay);

        // The system bar background flag must be set for setStatusBarColor to have any effect,
        // which keeps the status bar matching the camera backdrop.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.cameraBackground));

        ViewGroup contentFrame = findViewById(R.id.content_frame);

        // The anonymous subclass replaces only the view-finder factory, so the camera overlay is
        // drawn by CustomViewFinderView instead of the library default.
        scannerView = new ZBarScannerView(this) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new CustomViewFinderView(context);
            }
        };

        // Limiting decoding to QR codes alone; handleResult still rechecks the format before
        // trusting a result.
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QRCODE);

        scannerView.setFormats(formats);
        scannerView.setAspectTolerance(0.5f);

        contentFrame.addView(scannerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set before the camera starts so the first decoded frame reaches
        // handleResult.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the camera here releases it whenever the activity leaves the foreground, and
        // onResume starts it again.
        scannerView.stopCamera();
    }

    @Override
    public void onBackPressed() {
        // The camera is stopped before the default back handling finishes the activity.
        scannerView.stopCamera();
        super.onBackPressed();
    }

    @Override
    public void handleResult(Result result) {

        // The dialog cannot be cancelled by the user, so every path below has to dismiss it
        // itself, either directly or inside a delegate callback.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.setMessage(getString(R.string.dialog_loading_message));
        progress.show();


        // Collects all the malformed-code cases so that a single block at the end reports them;
        // paths that send a message or return early leave it false.
        boolean showError = false;

        // Rejects results that are not QR, have no text, or parse to an opaque URI such as
        // "mailto:someone", whose part after the scheme does not start with a slash.
        if (result.getBarcodeFormat() == null
                || result.getBarcodeFormat() != BarcodeFormat.QRCODE
                || result.getContents() == null
                || Uri.parse(result.getContents()).isOpaque()) {
            showError = true;
        } else {
            String type = Uri.parse(result.getContents()).getPath().replace("/", "");
            String token = Uri.parse(result.getContents()).getQueryParameter("token");
            if ("mediarewards".equals(Uri.parse(result.getContents()).getScheme())) {
                type = Uri.parse(result.getContents()).getHost();
            }
            // A link without a token falls through to the generic invalid-code error whatever its
            // type.
            if (token != null) {
                // Only the "validate" type confirms an email change; any other type that carries a
                // token is treated as a sign-in link.
                if (type.equals("validate")) {

                    AppKitState state = runtime.getState();
                    // In the locked state this path shows the not-logged-in message and resumes
                    // scanning without sending anything.
                    if (LockedState.TYPE.is(state)) {
                        Toast.makeText(this, getString(R.string.error_not_logged_in_message),
                                Toast.LENGTH_LONG).show();
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        scannerView.resumeCameraPreview(this);
                        return;
                    }

                     // The reply arrives later through the delegate, so the dialog stays up until
                     // one of its two callbacks dismisses it.
                     runtime.send(new EmailChangeValidateMessage(token),
                            new EmailChangeValidateMessage.Delegate() {
                                @Override
                                public void emailChanged() {
                                    if (progress.isShowing()) {
                                        progress.dismiss();
                                    }
                                    Toast.makeText(QrScanActivity.this, getString(R.string.success_email_changed_message),
                                            Toast.LENGTH_LONG).show();
                                    // The result is set before finishing so an activity that
                                    // started this one for a result sees RESULT_OK; the local
                                    // "emailChanged" broadcast reaches receivers in the same
                                    // process.
                                    setResult(RESULT_OK);
                                    finish();
                                    LocalBroadcastManager.getInstance(QrScanActivity.this).sendBroadcast(new Intent("emailChanged"));
                                }

                                @Override
                                public void failure(boolean badLink, boolean expired, String general) {
                                    if (progress.isShowing()) {
                                        progress.dismiss();
                                    }
                                    // Precedence is expired, then bad link, then the general text,
                                    // because each later check overwrites the message.
                                    String message = general;
                                    if (badLink) {
                                        message = getString(R.string.error_link_invalid_message);
                                    }
                                    if (expired) {
                                        message = getString(R.string.error_link_expired_message);
                                    }
                                    Toast.makeText(QrScanActivity.this, message,
                                            Toast.LENGTH_LONG).show();
                                    scannerView.resumeCameraPreview(QrScanActivity.this);
                                }
                            });
                } else {

                    AppKitState state = runtime.getState();
                    // Sign-in is allowed only from the locked state; otherwise the
                    // already-logged-in message is shown and scanning resumes.
                    if (!LockedState.TYPE.is(state)) {
                        Toast.makeText(this, getString(R.string.error_already_logged_in_message),
                                Toast.LENGTH_LONG).show();
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        scannerView.resumeCameraPreview(this);
                        return;
                    }

                    runtime.send(new AuthenticateMessage(token), new AuthenticateMessage.Delegate() {
                        @Override
                        public void authenticated() {
                            // The success is recorded twice: a raw analytics event with method
                            // "qr" and the app's own sign-in success event.
                            Bundle bundle = new Bundle();
                            bundle.putString("bm_authentication", "qr");
                            FirebaseAnalytics fba = FirebaseAnalytics.getInstance(getApplicationContext());
                            fba.logEvent("bm_authentication", bundle);
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            FirebaseUtils.logFirebaseEvent(QrScanActivity.this, FirebaseUtils.FirebaseEvent.EMAIL_SIGN_IN_SUCCESS, "qr");
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void failure(boolean invalid, boolean expired, String general) {
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            // Same precedence as the email-change failure, with expired winning
                            // over invalid; each flag also logs its own sign-in failure event.
                            String message = general;
                            if (invalid) {
                                message = getString(R.string.error_qr_code_invalid_message);
                                FirebaseUtils.logFirebaseEvent(QrScanActivity.this, FirebaseUtils.FirebaseEvent.EMAIL_SIGN_IN_FAIL, "qr_invalid");
                            }
                            if (expired) {
                                message = getString(R.string.error_qr_code_expired_message);
                                FirebaseUtils.logFirebaseEvent(QrScanActivity.this, FirebaseUtils.FirebaseEvent.EMAIL_SIGN_IN_FAIL, "qr_expired");
                            }
                            Toast.makeText(QrScanActivity.this, message,
                                    Toast.LENGTH_LONG).show();
                            scannerView.resumeCameraPreview(QrScanActivity.this);
                        }
                    });
                }
            } else {
                showError = true;
            }
        }

        // Reached with showError true only for the malformed cases marked above.
        if (showError) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            Toast.makeText(this, getString(R.string.error_qr_code_invalid_message), Toast.LENGTH_LONG).show();
            scannerView.resumeCameraPreview(this);
        }

    }

    /**
     * A square view finder whose border uses the app's primary color.
     */
    private static class CustomViewFinderView extends ViewFinderView {

        /**
         * Delegates to the two-argument constructor so init runs exactly once however the view is
         * created.
         */
        public CustomViewFinderView(Context context) {
            this(context, null);
        }

        public CustomViewFinderView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        private void init() {
            setSquareViewFinder(true);
            setBorderColor(ContextCompat.getColor(getContext(), R.color.primaryColor));
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }
    }

}
