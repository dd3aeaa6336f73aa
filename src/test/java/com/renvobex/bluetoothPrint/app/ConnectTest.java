package com.renvobex.bluetoothPrint.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.hc.bluetoothlibrary.SimulatedScale;
import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.bthelper.BtHelper;
import com.renvobex.bluetoothPrint.app.bthelper.BtSRContent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Before
    public void setUp() {
        SimulatedScale.instance = new SimulatedScale();
        MyApplication.setBtDevice(null);
        BtHelper.getInstance().initHoldBluetooth(RuntimeEnvironment.getApplication());
    }

    static <T> T onWorker(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    @Test
    public void scanTapConnectAndExchange() throws Exception {
        ActivityController<ConnectBleActivity> controller = Robolectric.buildActivity(ConnectBleActivity.class).setup();
        ConnectBleActivity activity = controller.get();
        activity.findViewById(R.id.button_scan).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        RecyclerView paired = activity.findViewById(R.id.paired_devices);
        paired.measure(0, 0);
        paired.layout(0, 0, 480, 800);
        assertEquals(1, paired.getAdapter().getItemCount());
        paired.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(BtHelper.getInstance().IsConnect());

        SimulatedScale.instance.load = 12.5;
        final byte[] snd = {0x41, 0x43};
        BtSRContent reply = onWorker(() -> {
            assertEquals(9, BtHelper.getInstance().CP_Port_Write(snd, false, 3000));
            return BtHelper.getInstance().CP_Port_ReadUntilByte(snd, 3000);
        });
        assertEquals("   12.50", new String(reply.bufferRecv, 2, 8));
    }
}
