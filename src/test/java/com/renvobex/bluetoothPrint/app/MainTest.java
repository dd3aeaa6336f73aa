/*
 * Robolectric tests drive MainActivity as Android would start it, against a SimulatedScale set as
 * the shared instance, checking its first state, the permission prompts, connecting through
 * ConnectBleActivity, live weight and status dots, scale commands from buttons, saved records,
 * barcode scanning and BtHelper's frame checks. setUp resets the scale, the app's Bluetooth device
 * and BtHelper's connected list before each test, so a connection from one test does not carry
 * into the next. Each screen opened through start is kept in the static started list, and tearDown
 * stops them one by one, waiting for command threads and the weight poller to end so none of them
 * talks to a later test's scale. Checks on asynchronous results go through GoodsTest.waitFor with
 * a condition instead of fixed sleeps.
 */
package com.renvobex.bluetoothPrint.app;

import static com.renvobex.bluetoothPrint.app.GoodsTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hc.bluetoothlibrary.SimulatedScale;
import com.king.zxing.CaptureActivity;
import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.bthelper.BtHelper;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateManager;
import com.renvobex.bluetoothPrint.app.record.WeighRecord;

import androidx.camera.core.SimulatedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen as Android starts it: its first state, connecting the scale, weighing and the scale's commands. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Application app;
    private SimulatedScale scale;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // External storage is set to the parent of the template main directory, so the template
        // paths TemplateManager builds fall inside the storage Robolectric reports.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(TemplateManager.getMainDirectory()).getParent());
        // The same new scale is kept here and set as SimulatedScale.instance, so the fields a test
        // sets and reads are those of the scale the app connects to.
        scale = SimulatedScale.instance = new SimulatedScale();
        // Clearing the remembered device and the connected list makes every test start
        // disconnected.
        MyApplication.setBtDevice(null);
        BtHelper.getInstance().getConnectedArray().clear();
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the picture keeps a later test's capture screen from decoding this test's
        // image.
        SimulatedCamera.picture = null;
        while (!started.isEmpty()) stop(started.get(0));
    }

    /**
     * Each controller from start stays here until stop removes it; tearDown relies on this to end
     * every screen a test left open, even after a failed assertion.
     */
    private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

    /** Leaves the main screen as Android does, once its commands have ended, and waits for its poller to end. */
    static void stop(ActivityController<MainActivity> controller) throws InterruptedException {
        started.remove(controller);
        // The activity is taken before destroy so its poller can still be checked afterwards; the
        // wait below passes once no live thread except one named UpdateNetWeightThread has a frame
        // in a nested class of MainActivity, and the poller is excluded because it only ends after
        // destroy.
        MainActivity main = controller.get();
        // a command's thread that ends later would start polling again on this screen once a later test connects
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> !thread.getKey().getClass().getName().endsWith("$UpdateNetWeightThread")
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(MainActivity.class.getName() + "$"))));
        // Pause, stop and destroy run in the order Android uses when a screen is left.
        controller.pause().stop().destroy();
        // Destroy returns without waiting for the poller, so the next test could otherwise meet a
        // poller that is still running.
        waitFor(() -> !main.IsNetWeightThreadAlive());
    }


    /** The main screen started with this intent, its permissions granted as a user would. */
    static ActivityController<MainActivity> start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so any permission
        // request it makes happens before the next line.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(controller);
        MainActivity main = controller.get();
        // A request made during setup is granted in the shadow application and then answered; new
        // int[n] is all zeros, which is PERMISSION_GRANTED, so with three permissions the result
        // is {0, 0, 0}.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        return controller;
    }

    /** The launcher activity of the manifest, started as Android starts it. */
    static ActivityController<MainActivity> start() {
        // The intent comes from the package manager's launch intent, so the manifest's launcher
        // entry is the one that gets tested.
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Depth-first search of the view tree for the first Button whose text matches exactly; it
     * returns null when none matches, so a wrong label shows up as a NullPointerException at the
     * caller's click.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Button button(Activity activity, String text) {
        return button(activity.getWindow().getDecorView(), text);
    }

    /**
     * A dot counts as on only when its drawable was created from ic_point_enable_18dp; any other
     * drawable counts as off.
     */
    private static boolean dotOn(Activity activity, int id) {
        ImageView dot = activity.findViewById(id);
        return shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.ic_point_enable_18dp;
    }

    private static String text(Activity activity, int id) {
        // Works for buttons as well as labels, since Button extends TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** 连接 → device chooser → scan → tap the scale → back on the main screen, polling. */
    private MainActivity connected() throws Exception {
        MainActivity main = start().get();
        main.findViewById(R.id.BtnConnect).performClick();
        // The connect button starts the chooser for a result; Robolectric only records that
        // intent, so the test checks it and builds ConnectBleActivity itself with the same intent.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ConnectBleActivity.class.getName(), chooser.intent.getComponent().getClassName());
        ConnectBleActivity connect = Robolectric.buildActivity(ConnectBleActivity.class, chooser.intent).setup().get();
        connect.findViewById(R.id.button_scan).performClick();
        // Runs the main looper's work posted within the next 400 ms, which lets the scan fill the
        // paired list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        RecyclerView paired = connect.findViewById(R.id.paired_devices);
        // A RecyclerView creates no view holders until it is measured and laid out; a 480 by 800
        // layout gives the first row room to exist.
        paired.measure(0, 0);
        paired.layout(0, 0, 480, 800);
        paired.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(connect.isFinishing());
        // Hands the chooser's result code and intent back to the main screen as Android would
        // after it finishes.
        shadowOf(main).receiveResult(chooser.intent, shadowOf(connect).getResultCode(), shadowOf(connect).getResultIntent());
        // Right after the result the button shows 等待 with the busy layout visible; the connection
        // finishes later, which the wait for 断开 covers.
        assertEquals("等待", text(main, R.id.BtnConnect));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_busy).getVisibility());
        waitFor(() -> "断开".equals(text(main, R.id.BtnConnect)));
        return main;
    }

    @Test
    public void startsInItsFirstState() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        assertTrue(main.getApplication() instanceof MyApplication);
        assertEquals("-----", text(main, R.id.txWeight));
        assertEquals("", text(main, R.id.txUnit));
        assertEquals("连接", text(main, R.id.BtnConnect));
        // None of the five status dots is lit before a scale is connected.
        for (int dot : new int[]{R.id.img_point_connect, R.id.img_point_low_power, R.id.img_point_state, R.id.img_point_netweight, R.id.img_point_zero}) {
            assertFalse(dotOn(main, dot));
        }
        assertTrue(MyApplication.getAppSetting().EnableDownloadAfterSave);
        // With nothing stored both helpers return null rather than an empty list.
        assertNull(MyApplication.getGoodsHelper().getAllGoods());
        assertNull(MyApplication.getWeighRecordHelper().getAllWeighRecord());
        // the bundled templates are installed on the first start
        assertTrue(TemplateManager.isTemplatePathExist(TemplateManager.getLocalDefaultTemplatePath("Sample")));
        stop(controller);
    }

    @Test
    public void deniedPermissionsAreAskedAgainOnlyWhileTheUserCanBeAsked() throws Exception {
        // Built directly instead of through start, so its permission request stays unanswered for
        // this test to answer.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        MainActivity main = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // With a rationale to show for storage, the activity may ask again after a denial.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // each answer comes as Android delivers it, with the request no longer pending
        ReflectionHelpers.setField(main, "mHasCurrentPermissionsRequest", false);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        ShadowActivity.PermissionsRequest again = shadowOf(main).getLastRequestedPermission();
        // A different request object means the activity prompted a second time.
        assertNotSame(asked, again);
        // refused for good: no new prompt
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        ReflectionHelpers.setField(main, "mHasCurrentPermissionsRequest", false);
        main.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, denied);
        // The last request is still the same object, so no prompt followed the second denial.
        assertSame(again, shadowOf(main).getLastRequestedPermission());
        stop(controller);
    }

    @Test
    public void connectWeighAndDisconnect() throws Exception {
        // Load and the first extra field are set before connecting, so the first readings already
        // carry them.
        scale.load = 12.5;
        scale.extFields[0] = "LOT1";
        MainActivity main = connected();
        assertTrue(dotOn(main, R.id.img_point_connect));
        // A load of 12.5 is shown with two decimals as 12.50.
        waitFor(() -> "12.50".equals(text(main, R.id.txWeight)));
        assertEquals("kg", text(main, R.id.txUnit));
        assertTrue(dotOn(main, R.id.img_point_state));
        assertFalse(dotOn(main, R.id.img_point_zero));
        assertEquals("LOT1", MyApplication.getExtPara1());

        // Setting the first work parameter to 2 is expected to switch the unit to lb, while the
        // low-power flag and a zero load should light their dots.
        scale.workParams[0] = 2;
        scale.lowPower = true;
        scale.load = 0;
        waitFor(() -> "lb".equals(text(main, R.id.txUnit)) && dotOn(main, R.id.img_point_low_power));
        waitFor(() -> "0.00".equals(text(main, R.id.txWeight)) && dotOn(main, R.id.img_point_zero));

        // Clicking the button again now disconnects, and the asserts right after need no wait, so
        // the display reset happens within the click.
        main.findViewById(R.id.BtnConnect).performClick();
        assertFalse(BtHelper.getInstance().IsConnect());
        assertEquals("连接", text(main, R.id.BtnConnect));
        assertEquals("-----", text(main, R.id.txWeight));
        assertFalse(dotOn(main, R.id.img_point_connect));
    }

    @Test
    public void startWhileTheStoppedPollerEndsItsExchangeResumesPolling() throws Exception {
        MainActivity main = connected();
        // More than two requests at the scale show the poller is running before its handler is
        // used.
        waitFor(() -> scale.received.size() > 2);
        // The activity's handler is private, so it is read by reflection to post the poller's stop
        // and start messages directly.
        Field field = MainActivity.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(main);
        // the scale is busy, so the poller is still in its exchange when the start comes
        synchronized (scale) {
            // Both messages are queued and run by the idle below while the scale is held, so the
            // start arrives while the stopped poller is still in its exchange.
            handler.sendEmptyMessage(MainActivity.GUI_AUTO_GET_WEIGHT_STOP);
            handler.sendEmptyMessage(MainActivity.GUI_AUTO_GET_WEIGHT_START);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(main.IsNetWeightThreadAlive());
        }
        // After the scale is released, more than three further requests prove polling resumed
        // instead of staying stopped.
        int polls = scale.received.size();
        waitFor(() -> scale.received.size() > polls + 3);
    }

    @Test
    public void recordSentByTheScaleIsStoredOnce() throws Exception {
        scale.load = 1.5;
        // The first two goods slots carry the product code and name that the saved record is
        // expected to show.
        scale.goodsSlots[0] = "P001";
        scale.goodsSlots[1] = "苹果";
        MainActivity main = connected();
        button(main, "保存").performClick();
        // the toast comes once the poller's insert is done; the records are read only then, as
        // the poller touches the store again only for a record with a new time
        waitFor(() -> "保存记录成功".equals(ShadowToast.getTextOfLatestToast()));
        int polls = scale.received.size();
        waitFor(() -> scale.received.size() > polls + 3);
        List<WeighRecord> records = MyApplication.getWeighRecordHelper().getAllWeighRecord();
        // Exactly one record even though polling continued after the save, so the same record was
        // not stored twice.
        assertEquals(1, records.size());
        WeighRecord record = records.get(0);
        assertEquals(scale.mac, record.DeviceMac);
        // The time is stored as yyyy-MM-dd HH:mm:ss with a year starting in 20.
        assertTrue(record.DateTime.matches("20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(1.5f, record.NetWeight, 0.001);
        assertEquals("检重秤", record.WeighType);
        assertEquals("P001", record.ProductCode);
        assertEquals("苹果", record.ProductName);

        // not back to zero since the last one: the scale refuses
        button(main, "保存").performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("累加失败"));
    }

    @Test
    public void buttonsCommandTheScale() throws Exception {
        scale.load = 3;
        // 86400000 ms sets the scale's clock one day off; after calibration the offset must be
        // under 60000 ms, one minute.
        scale.clockOffsetMs = 86400000L;
        MainActivity main = connected();
        button(main, "置零").performClick();
        // Zeroing at a load of 3 moves the scale's zero point to 3, so the display reads 0.00.
        waitFor(() -> scale.zeroPoint == 3 && "0.00".equals(text(main, R.id.txWeight)));
        scale.load = 4;
        button(main, "除皮").performClick();
        // Taring at a load of 4 after zeroing at 3 gives a tare of 4 - 3 = 1 and lights the
        // net-weight dot.
        waitFor(() -> scale.tare == 1 && dotOn(main, R.id.img_point_netweight));
        button(main, "打印").performClick();
        waitFor(() -> scale.printCount == 1);
        button(main, "时间校准").performClick();
        waitFor(() -> Math.abs(scale.clockOffsetMs) < 60000);
        // polling goes on after each command
        int polls = scale.received.size();
        // More than two further requests after the commands show polling resumed after them.
        waitFor(() -> scale.received.size() > polls + 2);
    }

    @Test
    public void scanReturnsItsResultToTheMainScreen() throws Exception {
        MainActivity main = start().get();
        button(main, "扫码").performClick();
        // The scan button starts the capture screen for a result, with the button's label passed
        // as the title extra.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("扫码", scan.intent.getStringExtra(MainActivity.KEY_TITLE));

        // The code is encoded as a 300 by 300 QR matrix and painted pixel by pixel into a bitmap,
        // which SimulatedCamera then supplies as the camera picture.
        BitMatrix matrix = new QRCodeWriter().encode("6901234567892", BarcodeFormat.QR_CODE, 300, 300);
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        SimulatedCamera.picture = picture;
        // The camera permission is granted first, so the capture screen can open its camera
        // without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        waitFor(capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        // The main screen logs the decoded text under the MainActivity tag, which is how the
        // result is observed here.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.equals("扫码结果：6901234567892")));
    }

    @Test
    public void replyWithAWrongChecksumOrTooShortIsNoReply() {
        BtHelper bt = BtHelper.getInstance();
        // SetDataFull wraps the two payload bytes into a frame, and GetDataCore unwraps it back to
        // the same payload in bufferRecv.
        byte[] frame = bt.SetDataFull(new byte[]{'A', 'Q'}, false);
        assertArrayEquals(new byte[]{'A', 'Q'}, bt.GetDataCore(frame).bufferRecv);
        byte[] badCheck = frame.clone();
        // The frame's last byte is overwritten with '0'; the test expects GetDataCore to reject
        // the changed frame.
        badCheck[frame.length - 1] = '0';
        // A bufLength of 0 is how GetDataCore reports that there was no valid reply.
        assertEquals(0, bt.GetDataCore(badCheck).bufLength);
        // A frame cut to its first 7 bytes is too short and gives no reply.
        assertEquals(0, bt.GetDataCore(Arrays.copyOf(frame, 7)).bufLength);
        byte[] cut = bt.SetDataFull(new byte[]{'A', 'C', '1', '2'}, false);
        // A four-byte payload's frame missing its last byte is rejected in the same way.
        assertEquals(0, bt.GetDataCore(Arrays.copyOf(cut, cut.length - 1)).bufLength);
    }
}
