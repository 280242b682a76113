/*
 * Checks QRCodeActivity's two ways out. A decoded QR code finishes it with RESULT_OK and the
 * code's text under EXTRA_DATA. The back key finishes it with RESULT_CANCELED. Camera permission
 * is granted before the first build.
 */
package com.zenvono.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Handler;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.zenvono.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric has no camera: the decoder's result is handed to the scanner view as its decoder thread does. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {

    @Test
    public void aDecodedCodeIsReturnedAndLeavingCancels() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<QRCodeActivity> scan = Robolectric.buildActivity(QRCodeActivity.class).setup();
        DecoratedBarcodeView scanner = scan.get().findViewById(R.id.barcode_scanner);
        // The scanner view's private resultHandler is fetched by reflection. Posting
        // zxing_decode_succeeded with a BarcodeResult to it reproduces the message sent after a
        // successful read.
        Handler decoded = ReflectionHelpers.getField(scanner.getBarcodeView(), "resultHandler");
        decoded.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result("sip:3002@127.0.0.1", null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        // The handler runs on the main looper, so nothing reaches the activity until the looper is
        // idled.
        ShadowLooper.idleMainLooper();
        assertTrue(scan.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan.get()).getResultCode());
        assertEquals("sip:3002@127.0.0.1", shadowOf(scan.get()).getResultIntent().getStringExtra(QRCodeActivity.EXTRA_DATA));
        // The first activity is taken through pause, stop and destroy so it has ended before the
        // second is built.
        scan.pause().stop().destroy();

        ActivityController<QRCodeActivity> left = Robolectric.buildActivity(QRCodeActivity.class).setup();
        // No code is decoded here, so backing out alone must set RESULT_CANCELED.
        left.get().onBackPressed();
        assertTrue(left.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left.get()).getResultCode());
        left.pause().stop().destroy();
    }
}
