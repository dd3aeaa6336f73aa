/*
 * Exercises the settings screen and the three scale screens opened from it: work parameters,
 * extension fields and output flags. These run against SimulatedScale, whose fields the tests set
 * before opening a screen and read back after a write; its received list holds each packet sent to
 * it. setUp gives each test a new scale and no connected device, and the tests that need a device
 * call GoodsTest.connect first. Screens are reached as a user would reach them: a click on a
 * settings row, after which the started intent is built into the real activity. Screen updates
 * that follow scale traffic are awaited with waitFor instead of being read at once.
 */
package com.renvobex.bluetoothPrint.app;

import static com.renvobex.bluetoothPrint.app.GoodsTest.connect;
import static com.renvobex.bluetoothPrint.app.GoodsTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.hc.bluetoothlibrary.SimulatedScale;
import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.bthelper.BtHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A new scale per test, so parameters and packets changed by earlier tests do not carry
        // over.
        SimulatedScale.instance = new SimulatedScale();
        // No device and no connected entries, so each test starts disconnected.
        MyApplication.setBtDevice(null);
        BtHelper.getInstance().getConnectedArray().clear();
        BtHelper.getInstance().initHoldBluetooth(app);
        // no main screen in this test: nothing else follows the connection
        BtHelper.getInstance().setOnConnectChangedListener(null);
    }



    /** The settings screen as the main screen opens it. */
    private AppSettingActivity openSettings() {
        // setup() runs create, start and resume, so the returned screen has already shown the
        // stored settings.
        return Robolectric.buildActivity(AppSettingActivity.class, new Intent(app, AppSettingActivity.class)).setup().get();
    }

    /** Clicks a row of the settings screen and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T openFromSettings(AppSettingActivity settings, int rowId) throws Exception {
        // The row's click only asks for a screen. The intent is taken from the shadow and the
        // named activity is built with it, so any extras the settings screen put on the intent
        // reach the new screen. This throws a NullPointerException if the click started nothing.
        settings.findViewById(rowId).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity activity, int id) {
        return ((SwitchMaterial) activity.findViewById(id)).isChecked();
    }

    private static byte[] lastReceived() {
        List<byte[]> received = SimulatedScale.instance.received;
        // Returns an empty array when nothing was sent, so assertArrayEquals reports a mismatch
        // instead of an index error.
        return received.isEmpty() ? new byte[0] : received.get(received.size() - 1);
    }

    @Test
    public void downloadAfterSaveIsStoredVersionShownAndBackReturnsOk() {
        AppSettingActivity settings = openSettings();
        assertEquals("1.0.0.13_211117", text(settings, R.id.textViewVersion));
        assertTrue(checked(settings, R.id.enableDownloadAfterSave));

        // Clicking anywhere on the row flips the switch.
        settings.findViewById(R.id.layoutDownloadAfterSave).performClick();
        assertFalse(checked(settings, R.id.enableDownloadAfterSave));
        // Resetting to the defaults and then loading from storage proves the off value was saved,
        // not just held in memory.
        MyApplication.AppSettingDefault();
        MyApplication.LocalSettingInit(app);
        assertFalse(MyApplication.getAppSetting().EnableDownloadAfterSave);
        // A freshly opened settings screen shows the stored value as well.
        assertFalse(checked(openSettings(), R.id.enableDownloadAfterSave));

        // A click on the switch itself also saves, turning the setting back on.
        settings.findViewById(R.id.enableDownloadAfterSave).performClick();
        MyApplication.LocalSettingInit(app);
        assertTrue(MyApplication.getAppSetting().EnableDownloadAfterSave);

        // Back finishes the screen with RESULT_OK and a result intent. The short idle lets any
        // posted finish run before the checks.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertNotNull(shadowOf(settings).getResultIntent());
    }

    @Test
    public void unreadableStoredSettingsOnFirstStartGiveTheDefaults() throws Exception {
        // Clears the static setting held by MyApplication through reflection, as on a first start,
        // so LocalSettingInit has to load it.
        Field setting = MyApplication.class.getDeclaredField("appSetting");
        setting.setAccessible(true);
        setting.set(null, null);
        // Replaces the stored settings file with a folder of the same name so that reading it
        // fails. Both the delete and the mkdir must succeed for the test to mean anything.
        File stored = new File(app.getFilesDir(), "appCfg.properties");
        assertTrue(stored.delete() && stored.mkdir());
        MyApplication.LocalSettingInit(app);
        AppSettingActivity settings = openSettings();
        // The load fell back to the defaults, in which download after save is on, and the toggle
        // still reaches the in-memory setting.
        assertTrue(checked(settings, R.id.enableDownloadAfterSave));
        settings.findViewById(R.id.layoutDownloadAfterSave).performClick();
        assertFalse(MyApplication.getAppSetting().EnableDownloadAfterSave);
    }

    @Test
    public void workParametersAreReadAndWritten() throws Exception {
        connect();
        SimulatedScale scale = SimulatedScale.instance;
        // In this test, unit value 2 shows as lb, 1 as kg and 3 as 市斤. The screen reads the
        // parameters when it opens.
        scale.workParams[0] = 2;
        SynLocalWorkActivity work = openFromSettings(openSettings(), R.id.grid_SyncLocal_print);
        waitFor(() -> "lb".equals(text(work, R.id.tx_synclocal_Unit)));
        assertEquals("1.0e", text(work, R.id.tx_synclocal_Zono));
        assertEquals("3秒", text(work, R.id.tx_synclocal_AutoSaveTime));
        assertTrue(checked(work, R.id.switch_synclocal_PrintOk));

        scale.workParams[0] = 1;
        // Refresh reads the parameters again and picks up the changed unit.
        work.findViewById(R.id.buttonRefresh).performClick();
        waitFor(() -> "kg".equals(text(work, R.id.tx_synclocal_Unit)));

        work.findViewById(R.id.grid_synclocal_Zono).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Choosing the third Zono entry and confirming writes it to the scale. The screen then
        // shows 1.5e, the scale's slot 6 holds 3 and the last packet is the one asserted.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1.5e".equals(text(work, R.id.tx_synclocal_Zono)));
        assertEquals(3, scale.workParams[6]);
        assertArrayEquals(new byte[]{'A', 'K', 0}, lastReceived());

        // The unit is changed on the scale before the switch is clicked. Seeing 市斤 afterwards
        // shows that a write is followed by a fresh read of all parameters.
        scale.workParams[0] = 3;
        work.findViewById(R.id.switch_synclocal_PrintOk).performClick();
        waitFor(() -> "市斤".equals(text(work, R.id.tx_synclocal_Unit)));
        // The switch write set slot 16 to 1 and turned the switch off, and the listed packet is
        // among those sent.
        assertEquals(1, scale.workParams[16]);
        assertFalse(checked(work, R.id.switch_synclocal_PrintOk));
        assertTrue(scale.received.stream().anyMatch(p -> Arrays.equals(p, new byte[]{'A', 'J', 16, 1, 1})));
    }

    @Test
    public void extensionFieldsAreReadAndWritten() throws Exception {
        connect();
        SimulatedScale scale = SimulatedScale.instance;
        // The first two fields are read on open, and Ext1 is also copied into MyApplication.
        scale.extFields[0] = "LOT1";
        scale.extFields[1] = "车间A";
        SyncLocalExtActivity ext = openFromSettings(openSettings(), R.id.grid_SyncLocal_ext);
        waitFor(() -> "车间A".equals(text(ext, R.id.tx_synclocal_Ext2)));
        assertEquals("LOT1", text(ext, R.id.tx_synclocal_Ext1));
        assertEquals("LOT1", MyApplication.getExtPara1());

        ext.findViewById(R.id.grid_synclocal_Ext3).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ext3 has no value on the scale, so the edit box opens empty.
        EditText input = dialog.findViewById(R.id.et_ext);
        assertEquals("", input.getText().toString());
        input.setText("批次B");
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        // Confirming closes the dialog and writes the text to the scale's third field, ending with
        // the asserted packet.
        waitFor(() -> "批次B".equals(text(ext, R.id.tx_synclocal_Ext3)));
        assertEquals("批次B", scale.extFields[2]);
        assertArrayEquals(new byte[]{'A', 'K', 3}, lastReceived());
    }

    @Test
    public void outputFlagsAreReadAndWrittenButNotAllOff() throws Exception {
        connect();
        SimulatedScale scale = SimulatedScale.instance;
        // The asserted switch states fit the order of the switches array below read as bit
        // positions, low bit first. So 0x05 sets xuhao and Net with DateTime off, and 0x80 sets
        // Ext4.
        scale.outputFlags1 = 0x05;
        scale.outputFlags2 = 0x80;
        SyncLocalUdiskActivity output = openFromSettings(openSettings(), R.id.grid_SyncLocal_io);
        waitFor(() -> !checked(output, R.id.switch_synclocal_DateTime));
        assertTrue(checked(output, R.id.switch_synclocal_xuhao));
        assertTrue(checked(output, R.id.switch_synclocal_Net));
        assertFalse(checked(output, R.id.switch_synclocal_Ext3));
        assertTrue(checked(output, R.id.switch_synclocal_Ext4));

        // Turning Net off makes 0x05 into 0x01, and turning Ext1 on makes 0x80 into 0x90. Setting
        // then sends both bytes and the scale stores them.
        output.findViewById(R.id.switch_synclocal_Net).performClick();
        output.findViewById(R.id.switch_synclocal_Ext1).performClick();
        output.findViewById(R.id.btn_set_sync_local_print).performClick();
        // Three packets have arrived by then. The middle one is the write, and it ends with the
        // two new flag bytes.
        waitFor(() -> Arrays.equals(new byte[]{'A', 'K', 1}, lastReceived()) && scale.received.size() == 3);
        List<byte[]> received = scale.received;
        assertArrayEquals(new byte[]{'A', 'J', 0x19, 2, 0x01, (byte) 0x90}, received.get(1));
        assertEquals(0x01, scale.outputFlags1);
        assertEquals(0x90, scale.outputFlags2);

        int[] switches = {R.id.switch_synclocal_xuhao, R.id.switch_synclocal_DateTime, R.id.switch_synclocal_Net,
                R.id.switch_synclocal_Tare, R.id.switch_synclocal_Gross, R.id.switch_synclocal_Unit,
                R.id.switch_synclocal_Lowvalue, R.id.switch_synclocal_Highvalue, R.id.switch_synclocal_Countp,
                R.id.switch_synclocal_Sam, R.id.switch_synclocal_Code, R.id.switch_synclocal_Name,
                R.id.switch_synclocal_Ext1, R.id.switch_synclocal_Ext2, R.id.switch_synclocal_Ext3, R.id.switch_synclocal_Ext4};
        // With every switch off the screen refuses to send. It shows a toast, the packet count
        // stays at three and the busy layer is hidden again.
        for (int id : switches) ((SwitchMaterial) output.findViewById(id)).setChecked(false);
        output.findViewById(R.id.btn_set_sync_local_print).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("至少需要使能一项参数", ShadowToast.getTextOfLatestToast());
        assertEquals(3, scale.received.size());
        assertEquals(View.GONE, output.findViewById(R.id.layout_busy).getVisibility());
    }

    @Test
    public void withoutDeviceScreensOpenAndSendNothing() throws Exception {
        // With no connection, each of the three screens opens, refreshes and returns without
        // showing busy and without sending a packet.
        AppSettingActivity settings = openSettings();
        int[] rows = {R.id.grid_SyncLocal_print, R.id.grid_SyncLocal_ext, R.id.grid_SyncLocal_io};
        for (int row : rows) {
            Activity screen = openFromSettings(settings, row);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(View.GONE, screen.findViewById(R.id.layout_busy).getVisibility());
            screen.findViewById(R.id.buttonRefresh).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(View.GONE, screen.findViewById(R.id.layout_busy).getVisibility());
            screen.findViewById(R.id.buttonReturn).performClick();
            assertTrue(screen.isFinishing());
        }
        assertTrue(SimulatedScale.instance.received.isEmpty());
    }
}
