/*
 * Scans a single QR code with the camera view and hands the text back to the caller. The camera
 * permission is asked for if it is not held, and the cancelled result is set first so that any
 * exit without a scan reports it. The scanner's camera follows the activity's resume and pause.
 */
package com.zenvono.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.zenvono.R;
import com.zenvono.utils.PermissionUtils;


/**
 * Scans one QR code and returns its text as the string extra EXTRA_DATA with RESULT_OK; leaving
 * the screen returns RESULT_CANCELED.
 */
public class QRCodeActivity extends AppCompatActivity {

    public static final String EXTRA_DATA = "EXTRA_DATA";

    private DecoratedBarcodeView vScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        // Uses request code 0; the scan below is set up without waiting for the answer.
        if (!PermissionUtils.isPermissionGranted(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }

        // Set before scanning, so back or any other exit reports a cancel.
        setResult(RESULT_CANCELED);
        vScanner = findViewById(R.id.barcode_scanner);
        // decodeSingle calls back once, for the first code read.
        vScanner.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_DATA, result.getText()));
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the camera preview each time the screen comes to the front.
        vScanner.resume();
    }

    @Override
    protected void onPause() {
        // Stops the camera before the activity itself pauses.
        vScanner.pause();
        super.onPause();
    }
}
