package com.renvobex.bluetoothPrint.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import androidx.camera.core.SimulatedCamera;
import androidx.core.app.ActivityOptionsCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.king.zxing.CaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @After
    public void tearDown() {
        SimulatedCamera.picture = null;
    }

    @Test
    public void scannerReturnsTheQrCodeTheCameraSees() throws Exception {
        String text = "6901234567892";
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 320, 320);
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    picture.setPixel(40 + x, 40 + y, Color.BLACK);
                }
            }
        }
        SimulatedCamera.picture = picture;

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // the intent and options MainActivity.startScan builds for its scan button
        Intent intent = new Intent(app, CaptureActivity.class);
        intent.putExtra("key_title", "扫码");
        intent.putExtra("key_continuous_scan", false);
        Bundle options = ActivityOptionsCompat.makeCustomAnimation(app, R.anim.in, R.anim.out).toBundle();
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent, options).setup().get();

        long deadline = System.currentTimeMillis() + 10_000;
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(text, shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}
