/*
 * Lets the user view and change two bitmask bytes held by a Bluetooth-connected printer, with each
 * bit driving one of sixteen switches. A read starts when the screen opens or refresh is pressed.
 * A delayed message reaches MyHandler, which sends a three-byte query on a worker thread, stores
 * the first two reply payload bytes in the static EnablePara1 and EnablePara2, and then posts a
 * follow-up that copies their bits into the switches. The set button goes the other way: it folds
 * the switch states back into the two bytes, sends them in a six-byte write command, and on a good
 * reply starts a fresh read so the switches show what the printer reports. The busy overlay is
 * shown before each exchange and hidden when the worker thread finishes or throws.
 */
package com.renvobex.bluetoothPrint.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvobex.bluetoothPrint.app.bthelper.BtHelper;
import com.renvobex.bluetoothPrint.app.bthelper.BtSRContent;

import java.lang.ref.WeakReference;

/**
 * 本地打印参数设置界面
 */

public class SyncLocalUdiskActivity extends AppCompatActivity {
    private final static String TAG = "SyncLocalUdisk...";

    /**
     * Bits 0 to 7 map to the switches xuhao, DateTime, Net, Tare, Gross, Unit, Lowvalue and
     * Highvalue. The field is static, so the value outlives this activity instance and is shared
     * by all instances. Its starting value 0xFF (all on) stands until a reply with at least two
     * payload bytes overwrites it. After a read it can hold a sign-extended negative value, but
     * the bit tests and the (byte) cast used when sending see only the low 8 bits.
     */
    private static int EnablePara1 = 0xFF;
    /**
     * Second mask with the same rules; bits 0 to 7 map to Countp, Sam, Code, Name and Ext1 to
     * Ext4.
     */
    private static int EnablePara2 =0xFF;

    /**
     * Built during field initialisation on the main thread, so its messages are handled there; the
     * worker threads only post to it.
     */
    private final MyHandler mHandler = new MyHandler(this);
    /**
     * For the read and write codes, message.obj carries a boxed int command type, and 0xFF in it
     * marks the follow-up step after a successful exchange.
     */
    protected static final int GUI_INIT_ACTIVITY = 0x8102;
    protected static final int GUI_GET_UDISKPARA_FROM_PRINT = 0x8103;
    protected static final int GUI_SET_UDISKPARA_TO_PRINT = 0x8104;

    private LinearLayout layoutBusy;
    private Button buttonRefresh;
    private Button buttonReturn;
    private Button btn_set_sync_local_print;

    private SwitchMaterial switch_synclocal_xuhao;
    private SwitchMaterial switch_synclocal_DateTime;
    private SwitchMaterial switch_synclocal_Net;
    private SwitchMaterial switch_synclocal_Tare;
    private SwitchMaterial switch_synclocal_Gross;
    private SwitchMaterial switch_synclocal_Unit;
    private SwitchMaterial switch_synclocal_Lowvalue;
    private SwitchMaterial switch_synclocal_Highvalue;

    private SwitchMaterial switch_synclocal_Countp;
    private SwitchMaterial switch_synclocal_Sam;
    private SwitchMaterial switch_synclocal_Code;
    private SwitchMaterial switch_synclocal_Name;
    private SwitchMaterial switch_synclocal_Ext1;
    private SwitchMaterial switch_synclocal_Ext2;
    private SwitchMaterial switch_synclocal_Ext3;
    private SwitchMaterial switch_synclocal_Ext4;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_local_udisk);

        // Every view must be bound before the listeners and the delayed init message below, since
        // both read these fields.
        this.layoutBusy                     = this.findViewById(R.id.layout_busy);
        this.buttonRefresh                  = this.findViewById(R.id.buttonRefresh);
        this.buttonReturn                   = this.findViewById(R.id.buttonReturn);
        this.btn_set_sync_local_print       = this.findViewById(R.id.btn_set_sync_local_print);

        this.switch_synclocal_xuhao         = this.findViewById(R.id.switch_synclocal_xuhao);
        this.switch_synclocal_DateTime      = this.findViewById(R.id.switch_synclocal_DateTime);
        this.switch_synclocal_Net           = this.findViewById(R.id.switch_synclocal_Net);
        this.switch_synclocal_Tare          = this.findViewById(R.id.switch_synclocal_Tare);
        this.switch_synclocal_Gross         = this.findViewById(R.id.switch_synclocal_Gross);
        this.switch_synclocal_Unit          = this.findViewById(R.id.switch_synclocal_Unit);
        this.switch_synclocal_Lowvalue      = this.findViewById(R.id.switch_synclocal_Lowvalue);
        this.switch_synclocal_Highvalue     = this.findViewById(R.id.switch_synclocal_Highvalue);

        this.switch_synclocal_Countp        = this.findViewById(R.id.switch_synclocal_Countp);
        this.switch_synclocal_Sam           = this.findViewById(R.id.switch_synclocal_Sam);
        this.switch_synclocal_Code          = this.findViewById(R.id.switch_synclocal_Code);
        this.switch_synclocal_Name          = this.findViewById(R.id.switch_synclocal_Name);
        this.switch_synclocal_Ext1          = this.findViewById(R.id.switch_synclocal_Ext1);
        this.switch_synclocal_Ext2          = this.findViewById(R.id.switch_synclocal_Ext2);
        this.switch_synclocal_Ext3          = this.findViewById(R.id.switch_synclocal_Ext3);
        this.switch_synclocal_Ext4          = this.findViewById(R.id.switch_synclocal_Ext4);

        this.buttonRefresh.setOnClickListener(this.buttonRefreshClickListener);
        this.buttonReturn.setOnClickListener(this.buttonReturnClickListener);
        this.btn_set_sync_local_print.setOnClickListener(this.buttonSetClickListener);
        // With no connection nothing is read, so the switches keep their inflated states until
        // refresh is pressed while linked.
        if (BtHelper.getInstance().IsConnect()) {
            this.layoutBusy.setVisibility(View.VISIBLE);
            // The message is handled at least 500 ms later, after onCreate has returned. Open,
            // refresh and the post-write reload all enter through this same GUI_INIT_ACTIVITY
            // path.
            this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(GUI_INIT_ACTIVITY), 500);
        }
    }

    // ====================================================================================================
    // Handler & Function
    // ====================================================================================================
    private void getGoodsByPrintSaved()
    {
        // Starts a read with command type 0x01, the only type whose success chains on to the
        // switch refresh. When disconnected it just hides the overlay that GUI_INIT_ACTIVITY
        // showed.
        if (BtHelper.getInstance().IsConnect()) {
            this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(GUI_GET_UDISKPARA_FROM_PRINT, 0x01), 1);
        } else {
            this.layoutBusy.setVisibility(View.GONE);
        }
    }

    /**
     * Static, and holding the activity only through a WeakReference, so a pending delayed message
     * does not keep a finished activity reachable. Messages that arrive after the activity is
     * collected are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<SyncLocalUdiskActivity> mActivity;

        public MyHandler(SyncLocalUdiskActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            SyncLocalUdiskActivity activity = mActivity.get();

            if(activity != null) {
                if (message == null) return;
                super.handleMessage(message);

                switch (message.what) {
                    // Entry point for every read: reached from onCreate, the refresh button and
                    // the write path's 0xFF follow-up.
                    case GUI_INIT_ACTIVITY:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.layoutBusy.setVisibility(View.VISIBLE);
                            }
                        });
                        activity.getGoodsByPrintSaved();
                        break;
                    case GUI_GET_UDISKPARA_FROM_PRINT:
                        // Every sender of this code passes an int, which obtainMessage boxes into
                        // obj; the cast unboxes it.
                        int type = (Integer)message.obj;
                        // The write and the blocking read of up to 5000 ms run on a new thread, so
                        // the handler's thread is not held. Results come back through
                        // runOnUiThread or newly posted messages.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 0xFF is the follow-up posted after a successful type-1 read. It
                                // does no I/O and only refreshes the switches on the UI thread.
                                if(type == 0xFF) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.e(TAG, "读取完毕，准备排序");
                                            activity.refreshUDISKPara();
                                        }
                                    });
                                    return;
                                }

                                // nStep records how far the exchange got and is printed in the
                                // exception log; for example, 5 means the failure happened while
                                // parsing the reply.
                                int nStep = 0;
                                try {
                                    nStep = 0;
                                    // Query frame of 3 bytes: two fixed header bytes, then the
                                    // command type.
                                    byte[]aSend= {0x41, 0x4B, (byte) type};
                                    nStep = 1;
                                    int nSend = BtHelper.getInstance().CP_Port_Write(aSend, false, 3000);
                                    nStep = 2;
                                    // A short write is only logged; execution still reaches step
                                    // 13 and hides the overlay.
                                    if(nSend == BtHelper.getInstance().GetBufferLength(aSend)) {
                                        nStep = 3;
                                        BtSRContent response = BtHelper.getInstance().CP_Port_ReadUntilByte(aSend, 5000);
                                        nStep = 4;
                                        // A reply is used only when it is non-empty and its array
                                        // length equals the reported length.
                                        if (response != null && response.bufLength > 0 && response.bufferRecv != null && response.bufferRecv.length == response.bufLength) {
                                            nStep = 5;
                                            // Byte 3 is taken as the payload length, and the
                                            // payload starts at byte 4. For example, with 2 at
                                            // index 3, bytes 4 and 5 become aResponse[0] and
                                            // aResponse[1]. nLen is a signed byte, so 0x80 or
                                            // above gives a negative array size and throws. A
                                            // reply shorter than 4 + nLen throws while copying.
                                            // Both cases land in the catch with nStep 5.
                                            byte nLen = response.bufferRecv[3];
                                            byte[] aResponse = new byte[nLen];

                                            for (int i = 0; i < nLen; i++) {
                                                aResponse[i] = response.bufferRecv[i + 4];
                                            }

                                            // A payload of fewer than two bytes leaves both masks
                                            // unchanged, and bytes past the second are ignored.
                                            // Assigning a byte to an int sign-extends it, so 0xFF
                                            // is stored as -1.
                                            if(nLen >= 2) // 暂时只支持这两项
                                            {
                                                EnablePara1 = aResponse[0];
                                                EnablePara2 = aResponse[1];
                                            }

                                            // Only the type-1 read schedules the refresh; a reply
                                            // to any other type updates the masks without touching
                                            // the switches.
                                            if(type == 1) {
                                                activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_GET_UDISKPARA_FROM_PRINT, 0xFF), 1);
                                            }
                                        } else {
                                            Log.e(TAG, "模板列表读取内容有问题");
                                        }
                                    } else {
                                        Log.e(TAG, "模板列表发送长度有问题，欲发送长度："+ BtHelper.getInstance().GetBufferLength(aSend)+" ,实际长度："+nSend);
                                    }

                                    // Reached on success and on both logged problems alike, so the
                                    // overlay is hidden whenever no exception is thrown.
                                    nStep = 13;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.layoutBusy.setVisibility(View.GONE);
                                        }
                                    });
                                } catch (Exception e) {
                                    // The catch also hides the overlay, so a failed exchange does
                                    // not leave the screen blocked.
                                    Log.e(TAG, "GUI_GET_PRINT_TEMPLATE_NAME_LIST 异常["+nStep+"]："+e.getMessage());
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.layoutBusy.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        }).start();
                        break;
                    case GUI_SET_UDISKPARA_TO_PRINT:
                        // The set button passes 0x19, and a successful write passes 0xFF back
                        // through this same code.
                        int typeW = (Integer)message.obj;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 0xFF restarts the read cycle through GUI_INIT_ACTIVITY, so after
                                // a write the switches are reloaded from the printer rather than
                                // left as the user set them.
                                if(typeW == 0xFF)
                                {
                                     activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_INIT_ACTIVITY), 1);
                                    return;
                                }

                                int nStep = 0;
                                try {
                                    // The payload is the two masks cut to their low bytes; the
                                    // cast makes a stored -1 and a stored 255 send the same byte.
                                    byte[] aTmp = new byte[2];
                                    aTmp[0] = (byte)EnablePara1;
                                    aTmp[1] = (byte)EnablePara2;

                                    // Write frame of 6 bytes: header 0x41 0x4A, command type,
                                    // payload length 2, then EnablePara1 and EnablePara2. The
                                    // buffer size must stay 4 plus the payload length, or the copy
                                    // loop runs past its end.
                                    byte[] aSend = new byte[6];
                                    byte[] aCmd = new byte[3];
                                    aCmd[0] = 0x41;
                                    aCmd[1] = 0x4A;
                                    aCmd[2] = (byte) typeW;
                                    aSend[0] = aCmd[0];
                                    aSend[1] = aCmd[1];
                                    aSend[2] = aCmd[2];
                                    aSend[3] = (byte) aTmp.length;

                                    for (int i = 0; i < aTmp.length; i++) {
                                        aSend[i + 4] = aTmp[i];
                                    }

                                    nStep = 1;
                                    int nSend = BtHelper.getInstance().CP_Port_Write(aSend, false, 3000);
                                    nStep = 2;
                                    if (nSend == BtHelper.getInstance().GetBufferLength(aSend)) {
                                        nStep = 3;
                                        // The reply content is not parsed; it only has to pass the
                                        // length check for the write to count as done.
                                        BtSRContent response = BtHelper.getInstance().CP_Port_ReadUntilByte(aSend, 5000);
                                        nStep = 4;
                                        if (response != null && response.bufLength > 0 && response.bufferRecv != null && response.bufferRecv.length == response.bufLength) {
                                            nStep = 5;

                                            // Only type 0x19 chains on to the 0xFF reload.
                                            if(typeW == 0x19) {
                                                activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_SET_UDISKPARA_TO_PRINT, 0xFF), 1);
                                            }
                                        } else {
                                            Log.e(TAG, "模板列表读取内容有问题");
                                        }
                                    } else {
                                        Log.e(TAG, "模板列表发送长度有问题，欲发送长度："+ BtHelper.getInstance().GetBufferLength(aSend)+" ,实际长度："+nSend);
                                    }

                                    nStep = 13;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.layoutBusy.setVisibility(View.GONE);
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.e(TAG, "GUI_GET_PRINT_TEMPLATE_NAME_LIST 异常["+nStep+"]："+e.getMessage());
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.layoutBusy.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        }).start();
                        break;
                    }
            }
        }
    }

    /**
     * Runs on the UI thread from the 0xFF read follow-up. Bit n of EnablePara1 sets the n-th
     * switch of the first group, and bit n of EnablePara2 sets the n-th of the second. For
     * example, EnablePara1 = 0x05 turns on xuhao and Net and turns off the other six.
     */
    private void refreshUDISKPara() {
        // The overlay is shown and hidden in the same UI-thread pass, so it ends up hidden.
        this.layoutBusy.setVisibility(View.VISIBLE);
        Log.e(TAG, "已排序");
        this.layoutBusy.setVisibility(View.GONE);

        this.switch_synclocal_xuhao.setChecked((((EnablePara1 & 0x01) == 0x01) ? true : false));
        this.switch_synclocal_DateTime.setChecked((((EnablePara1 & 0x02) == 0x02) ? true : false));
        this.switch_synclocal_Net.setChecked((((EnablePara1 & 0x04) == 0x04) ? true : false));
        this.switch_synclocal_Tare.setChecked((((EnablePara1 & 0x08) == 0x08) ? true : false));
        this.switch_synclocal_Gross.setChecked((((EnablePara1 & 0x10) == 0x10) ? true : false));
        this.switch_synclocal_Unit.setChecked((((EnablePara1 & 0x20) == 0x20) ? true : false));
        this.switch_synclocal_Lowvalue.setChecked((((EnablePara1 & 0x40) == 0x40) ? true : false));
        this.switch_synclocal_Highvalue.setChecked((((EnablePara1 & 0x80) == 0x80) ? true : false));

        this.switch_synclocal_Countp.setChecked((((EnablePara2 & 0x01) == 0x01) ? true : false));
        this.switch_synclocal_Sam.setChecked((((EnablePara2 & 0x02) == 0x02) ? true : false));
        this.switch_synclocal_Code.setChecked((((EnablePara2 & 0x04) == 0x04) ? true : false));
        this.switch_synclocal_Name.setChecked((((EnablePara2 & 0x08) == 0x08) ? true : false));
        this.switch_synclocal_Ext1.setChecked((((EnablePara2 & 0x10) == 0x10) ? true : false));
        this.switch_synclocal_Ext2.setChecked((((EnablePara2 & 0x20) == 0x20) ? true : false));
        this.switch_synclocal_Ext3.setChecked((((EnablePara2 & 0x40) == 0x40) ? true : false));
        this.switch_synclocal_Ext4.setChecked((((EnablePara2 & 0x80) == 0x80) ? true : false));
    }

    // ====================================================================================================
    // OnClickListener
    // ====================================================================================================
    private View.OnClickListener buttonRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The identity check ignores clicks from any other view this listener might be
            // attached to.
            if(v == buttonRefresh) {
                layoutBusy.setVisibility(View.VISIBLE);
                // Same delayed GUI_INIT_ACTIVITY as onCreate, but with no connection check here;
                // getGoodsByPrintSaved hides the overlay again if the link is down.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_INIT_ACTIVITY), 500);
            }
        }
    };

    private View.OnClickListener buttonReturnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == buttonReturn) {
                // Closes without sending anything; switch changes not yet written with the set
                // button are not stored in the masks.
                finish();
            }
        }
    };

    private View.OnClickListener buttonSetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rebuilds both masks from the switches: a checked switch ORs its bit in, an unchecked
            // one ANDs with a mask that has every other low bit set. Since these AND masks are
            // below 0x100, any unchecked switch also clears the bits above bit 7. For example, -1
            // with only xuhao off becomes 0xFE.
            if(v == btn_set_sync_local_print) {
                if(switch_synclocal_xuhao.isChecked())
                    EnablePara1 |= 0x01;
                else
                    EnablePara1 &= 0xFE;

                if(switch_synclocal_DateTime.isChecked())
                    EnablePara1 |= 0x02;
                else
                    EnablePara1 &= 0xFD;

                if(switch_synclocal_Net.isChecked())
                    EnablePara1 |= 0x04;
                else
                    EnablePara1 &= 0xFB;

                if(switch_synclocal_Tare.isChecked())
                    EnablePara1 |= 0x08;
                else
                    EnablePara1 &= 0xF7;

                if(switch_synclocal_Gross.isChecked())
                    EnablePara1 |= 0x10;
                else
                    EnablePara1 &= 0xEF;

                if(switch_synclocal_Unit.isChecked())
                    EnablePara1 |= 0x20;
                else
                    EnablePara1 &= 0xDF;

                if(switch_synclocal_Lowvalue.isChecked())
                    EnablePara1 |= 0x40;
                else
                    EnablePara1 &= 0xBF;

                if(switch_synclocal_Highvalue.isChecked())
                    EnablePara1 |= 0x80;
                else
                    EnablePara1 &= 0x7F;

                if(switch_synclocal_Countp.isChecked())
                    EnablePara2 |= 0x01;
                else
                    EnablePara2 &= 0xFE;

                if(switch_synclocal_Sam.isChecked())
                    EnablePara2 |= 0x02;
                else
                    EnablePara2 &= 0xFD;

                if(switch_synclocal_Code.isChecked())
                    EnablePara2 |= 0x04;
                else
                    EnablePara2 &= 0xFB;

                if(switch_synclocal_Name.isChecked())
                    EnablePara2 |= 0x08;
                else
                    EnablePara2 &= 0xF7;

                if(switch_synclocal_Ext1.isChecked())
                    EnablePara2 |= 0x10;
                else
                    EnablePara2 &= 0xEF;

                if(switch_synclocal_Ext2.isChecked())
                    EnablePara2 |= 0x20;
                else
                    EnablePara2 &= 0xDF;

                if(switch_synclocal_Ext3.isChecked())
                    EnablePara2 |= 0x40;
                else
                    EnablePara2 &= 0xBF;

                if(switch_synclocal_Ext4.isChecked())
                    EnablePara2 |= 0x80;
                else
                    EnablePara2 &= 0x7F;

                // With all sixteen switches off, the AND steps leave exactly 0 in both masks, so
                // that state is refused with a toast and nothing is sent. The rebuilt masks stay
                // in the static fields even when refused or disconnected.
                if(EnablePara1 == 0 && EnablePara2 == 0) {
                    Toast.makeText(getApplicationContext(), "至少需要使能一项参数", Toast.LENGTH_SHORT).show();
                } else {
                    // When disconnected, the click changes only the stored masks: no message is
                    // sent and no overlay is shown.
                    if (BtHelper.getInstance().IsConnect()) {
                        layoutBusy.setVisibility(View.VISIBLE);
                        // 0x19 is the write command type, and a successful reply to it triggers
                        // the reload.
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_UDISKPARA_TO_PRINT, 0x19), 500);
                    }
                }
            }
        }
    };

}
