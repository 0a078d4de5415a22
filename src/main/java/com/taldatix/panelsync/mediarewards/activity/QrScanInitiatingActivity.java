/*
 * Base activity that asks for camera permission before opening QrScanActivity, either plainly or
 * for a result. Each start path uses its own permission request code, 204 for the plain start and
 * QR_SCAN_REQUEST_CODE for the result start, so onRequestPermissionsResult can reopen the same
 * variant once access is granted. A denied or cancelled request starts nothing.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.quanodor.appkit.AppKitRuntime;

public class QrScanInitiatingActivity extends AppCompatActivity {

    /**
     * Serves both as the permission request code and as the activity request code, so the caller's
     * onActivityResult can match the scan result with this value.
     */
    public static final int QR_SCAN_REQUEST_CODE = 92;

    private AppKitRuntime runtime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        runtime = AppKitRuntime.getRuntime(getApplicationContext());
    }

    public void startQrScanActivity() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Request code 204 marks the plain-start path; the scanner is opened later from
            // onRequestPermissionsResult if access is granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    204);

        } else {
            Intent intent = new Intent(this, QrScanActivity.class);
            startActivity(intent);
        }
    }

    public void startQrScanActivityForResult() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    QR_SCAN_REQUEST_CODE);

        } else {
            Intent intent = new Intent(this, QrScanActivity.class);
            startActivityForResult(intent, QR_SCAN_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 204:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, QrScanActivity.class);
                    startActivity(intent);
                }

                break;

            case QR_SCAN_REQUEST_CODE:
                // Exactly one grant result is expected because exactly one permission was
                // requested.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, QrScanActivity.class);
                    startActivityForResult(intent, QR_SCAN_REQUEST_CODE);
                }

                break;

            default:
                // Codes not raised here are left to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

}
