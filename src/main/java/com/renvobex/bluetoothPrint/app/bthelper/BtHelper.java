/*
 * Wraps AllBluetoothManage as a process-wide singleton that scans, connects and sends, and turns
 * the library's asynchronous callbacks into blocking request/response calls. CP_Port_Write frames
 * a payload with a header, flags, a big-endian length and two XOR checksum bytes, sends it to the
 * application's current device, and polls until the library reports a read length.
 * CP_Port_ReadUntilByte then polls until a data callback has buffered the reply, and unpacks it
 * with GetDataCore. Both sides share the wait flags, the reply buffer and startTime, so the write
 * must come before the read and one exchange must finish before the next starts.
 */
package com.renvobex.bluetoothPrint.app.bthelper;

import android.content.Context;
import android.util.Log;

import com.hc.bluetoothlibrary.AllBluetoothManage;
import com.hc.bluetoothlibrary.DeviceModule;
import com.hc.bluetoothlibrary.IBluetooth;
import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.storage.Storage;
import com.renvobex.bluetoothPrint.app.util.ByteUtils;
import com.renvobex.bluetoothPrint.app.util.TimeUtils;
import com.renvobex.bluetoothPrint.app.util.XorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BtHelper {
    private static final String TAG = "BtSRHelper";

    private AllBluetoothManage mAllBluetoothManage;
    //用于连接设备之后的操作
    private List<DeviceModule> mConnectedArray;
    private DiscoverNotifyChanged mDiscoverChangedListener;
    private ConnectionNotifyChanged mConnectChangedListener;
    private ReadDataNotifyEvent mDataReadedListener;

    public static final String DEVELOPMENT_MODE_KEY = "DEVELOPMENT_MODE_KEY";
    private ReadLogNotifyEvent mLogListener;

    /**
     * Created eagerly, and the constructor is private, so every caller shares this one instance
     * and its wait state.
     */
    private static final BtHelper ourInstance = new BtHelper();

    /**
     * These flags and buffers are shared by the library callbacks and the polling loops in
     * CP_Port_Write and CP_Port_ReadUntilByte. The flags are volatile and cleared last, so a loop
     * that sees one drop also sees what the callback set before it.
     */
    volatile boolean waitingReadNumber = true;
    volatile boolean waitingReadData = true;
    /**
     * Marks the start of the current wait. Each polling loop resets it, so elapsed time counts
     * only from the start of that call.
     */
    Date startTime = new Date();


    /**
     * Holds the bytes from the latest readData callback with trailing zero bytes dropped, together
     * with their count. CP_Port_Write sets them to null and 0, and CP_Port_ReadUntilByte clears
     * them after use.
     */
    byte[] _outTmp;
    int _outCount = -1;
    /**
     * Set by the latest readNumber callback. It stays -1 if no length arrives before a write times
     * out.
     */
    int rtn = -1;

    public static BtHelper getInstance() {
        return ourInstance;
    }

    private BtHelper() {
        mConnectedArray = new ArrayList<>();
    }

    /**
     * Must run before any method that uses mAllBluetoothManage, which is null until then and would
     * throw NullPointerException. The anonymous IBluetooth relays each event to whichever listener
     * is registered at that moment, so listeners may be set before or after this call.
     */
    public void initHoldBluetooth(Context _context) {
        mAllBluetoothManage = new AllBluetoothManage(
                _context,
                new IBluetooth() {
                    @Override
                    public void updateList(DeviceModule deviceModule) {
                        if (mDiscoverChangedListener != null) {
                            mDiscoverChangedListener.update(true, deviceModule);
                        }
                    }

                    @Override
                    public void connectSucceed(DeviceModule deviceModule) {
                        // Clearing first keeps at most one entry, so the list holds only the
                        // device that connected last.
                        mConnectedArray.clear();
                        mConnectedArray.add(deviceModule);
                        if (mConnectChangedListener != null) {
                            mConnectChangedListener.connectSucceed(deviceModule);
                        }
                        log("连接成功; " + deviceModule.getName(), "w");
                    }

                    @Override
                    public void updateEnd() {
                        if (mDiscoverChangedListener != null) {
                            mDiscoverChangedListener.update(false, null);
                        }
                    }

                    @Override
                    public void updateMessyCode(DeviceModule deviceModule) {
                        if (mDiscoverChangedListener != null) {
                            mDiscoverChangedListener.updateMessyCode(true, deviceModule);
                        }
                    }

                    @Override
                    public void readData(String uuid, byte[] value) {

                        if (mDataReadedListener != null) {
                            mDataReadedListener.readData(uuid, value);
                        }

                        String text = ByteUtils.bytesToStr(value);
                        Log.e(TAG, "进入接收中断,读到内容为：[" + value.length + "]" + text);

                        //先进行去0
                        int charLengh = value.length - 1;
                        // Drops trailing zero bytes. For {0x41, 0x42, 0, 0} the index stops at 1
                        // and the kept length is 2. An all-zero packet gives length 0, which
                        // CP_Port_ReadUntilByte reports as empty.
                        while (charLengh >= 0 && value[charLengh] == 0) {
                            charLengh--;
                        }
                        charLengh++;

                        //先赋值到缓存中
                        _outTmp = new byte[charLengh];
                        _outCount = charLengh;
                        System.arraycopy(value,0,_outTmp,0,charLengh);

                        try {
                            String newLine = ByteUtils.bytesToStr(_outTmp);
                            Log.e(TAG, "读到内容为：[" + _outTmp.length + "]" + newLine);
                        } catch (Exception exc) {
                            //仅用于日志输出，忽略异常
                        }

                        //可以开始解析了
                        waitingReadData = false;
                    }

                    @Override
                    public void reading(boolean isReading) {
                        if (mDataReadedListener != null) {
                            mDataReadedListener.reading(isReading);
                        }
                    }

                    @Override
                    public void errorDisconnect(DeviceModule deviceModule) {
                        if (mConnectChangedListener != null) {
                            mConnectChangedListener.errorDisconnect(deviceModule);
                        }
                    }

                    @Override
                    public void readNumber(int length) {
                        if (mDataReadedListener != null) {
                            mDataReadedListener.readNumber(length);
                        }

                        Log.e(TAG, "读到长度为：" + length);
                        // rtn is written before the flag drops, so the loop in CP_Port_Write
                        // returns this length rather than -1.
                        rtn = length;//读到值了
                        waitingReadNumber = false;
                    }

                    @Override
                    public void readLog(String className, String message, String level) {
                        // Library log messages reach mLogListener only in development mode;
                        // otherwise they are dropped.
                        if (isDevelopmentMode) {
                            if (mLogListener != null) {
                                mLogListener.readLog(className, message, level);
                            }
                        }
                    }

                }
        );
    }

    //获取蓝牙状态
    public boolean bluetoothState() {
        return mAllBluetoothManage.isStartBluetooth();
    }

    public boolean scan(boolean isBle) {
        if (isBle) {
            return mAllBluetoothManage.bleScan();
        } else {
            //通用扫描
            return mAllBluetoothManage.mixScan();
        }
    }

    public void stopScan() {
        mAllBluetoothManage.stopScan();
    }

    public void sendData(DeviceModule btDevice, byte[] _binTmp) {
        mAllBluetoothManage.sendData(btDevice, _binTmp);
    }

    //连接设备
    public void connect(DeviceModule deviceModule) {
        mAllBluetoothManage.connect(deviceModule);
    }

    //断开连接
    public void disconnect(DeviceModule deviceModule) {
        // Removing the device here lets IsConnect turn false once the list is empty.
        mConnectedArray.remove(deviceModule);
        mAllBluetoothManage.disconnect(deviceModule);
        log("断开连接: " + deviceModule.getName(), "w");
    }

    //属于暂时的断开
    public void tempDisconnect(DeviceModule deviceModule) {
        // Leaves mConnectedArray untouched, so IsConnect keeps reporting the device as connected.
        mAllBluetoothManage.disconnect(deviceModule);
    }

    //获取连接的通道
    public List<DeviceModule> getConnectedArray() {
        return mConnectedArray;
    }


    //==================================================================================
    //读取当前的MODEL
    private boolean isDevelopmentMode = false;

    public boolean isDevelopmentMode() {
        return isDevelopmentMode;
    }

    public void setDevelopmentMode(Context context) {
        // Reads the flag from Storage only when this is called; until then it stays false.
        isDevelopmentMode = new Storage(context).getData(DEVELOPMENT_MODE_KEY);
    }

    private void log(String text) {
        Log.d("AppRun" + this.getClass().getSimpleName(), text);
    }

    /**
     * Level "e" logs as an error and any other value as a warning. The listener copy is sent only
     * in development mode.
     */
    private void log(String text, String level) {
        //也输出到控制台
        if (level.equals("e")) {
            Log.e("AppRun" + this.getClass().getSimpleName(), text);
        } else {
            Log.w("AppRun" + this.getClass().getSimpleName(), text);
        }

        if (isDevelopmentMode) {
            if (mLogListener != null) {
                mLogListener.readLog(this.getClass().getSimpleName(), text, level);
            }
        }
    }

    //==================================================================================


    public void setOnDiscoverChangedListener(DiscoverNotifyChanged discoverChangedListener) {
        mDiscoverChangedListener = discoverChangedListener;
    }

    public void setOnConnectChangedListener(ConnectionNotifyChanged connectChangedListener) {
        mConnectChangedListener = connectChangedListener;
    }

    /**
     * Reflects the list kept by connectSucceed and disconnect rather than querying the link
     * itself.
     */
    public boolean IsConnect() {
        return getConnectedArray().size() > 0;
    }

    //=====新协议增加部分===============================================
    boolean isUseNewProtocol = true;

    /**
     * Resets the wait state, then either frames the buffer or, with isUseNewProtocol off, copies
     * it unchanged, and sends it to MyApplication.getBtDevice(). It then blocks the calling thread
     * until readNumber fires or timeOut elapses, and returns the reported length, or -1 on
     * timeout. It also arms waitingReadData, which CP_Port_ReadUntilByte does not reset, so that
     * call must follow this one.
     */
    public int CP_Port_Write(byte[] buffer, boolean ifNeedAck, int timeOut) {
        rtn = -1;
        waitingReadNumber = true;
        waitingReadData = true;
        startTime = new Date();
        _outCount = 0;
        _outTmp = null;

        //增加打包
        byte[] data;
        if (isUseNewProtocol) {
            data = SetDataFull(buffer, ifNeedAck);
        } else {
            data = new byte[buffer.length];
            System.arraycopy(buffer, 0, data, 0, buffer.length);
        }

        //输出打包后的数据
        String sendStr = ByteUtils.bytesToStr(data);
        Log.e(TAG, "发送字符串[" + data.length + "]：" + sendStr);

        //向外发送数据
        ourInstance.sendData(MyApplication.getBtDevice(), data);

        //等待超时
        while (TimeUtils.DateDiffMS(startTime, new Date()) <= timeOut) {
            try {
                if (waitingReadNumber) {
                    Thread.sleep(1);
                } else {
                    break;
                }
            } catch (Exception exc) {
                Log.e(TAG, "异常：" + exc.getMessage());
            }
        }
        return rtn;
    }


    //==================================================================================

    BtSRContent res = null;
    /**
     * Waits up to timeOut for the reply flag armed by CP_Port_Write, then takes whatever is
     * buffered. Returns null when nothing arrived. Otherwise it returns a BtSRContent holding the
     * unpacked payload, or a copy of the raw bytes when isUseNewProtocol is off. A frame that
     * fails GetDataCore's checks still yields a non-null result, but with a null bufferRecv and
     * bufLength 0.
     */
    public BtSRContent CP_Port_ReadUntilByte(byte[] buffer, int timeOut) {
        res = null;

        startTime = new Date();

        //等待超时
        while (TimeUtils.DateDiffMS(startTime, new Date()) <= timeOut) {
            try {
                if (waitingReadData) {
                    Thread.sleep(1);
                } else {
                    break;
                }
            } catch (Exception exc) {
                Log.e(TAG, "异常：" + exc.getMessage());
            }
        }

        // _outCount is still 0 if no data callback came after the write, because CP_Port_Write
        // zeroed it.
        if (_outCount > 0) {
            //读到了数据，交给后续去处理
            Log.e(TAG, "返回的缓存数据长度：" + _outCount);
            if (isUseNewProtocol) {
                Log.e(TAG, "准备按新协议解析");
                Log.e(TAG, "读到原始数据为：" + ByteUtils.bytesToStr(_outTmp));
                res = GetDataCore(_outTmp);
                Log.e(TAG, "新协议解析完成");
            } else {
                res = new BtSRContent();
                res.bufLength = _outCount;
                res.bufferRecv = new byte[res.bufLength];
                System.arraycopy(_outTmp, 0, res.bufferRecv, 0, res.bufLength);
            }
        } else {
            Log.e(TAG, "返回的缓存数据为空");
        }

        //最后需要将整个缓存变为空
        _outCount = 0;
        _outTmp = null;

        return res;
    }

    //==================================================================================

    //数据处理部分
    public BtSRContent GetDataCore(byte[] buffer) {
        //定义返回值
        BtSRContent tmpres = new BtSRContent();

        try {

            // Expects the frame SetDataFull builds: byte 0 is 0x02, bytes 1 and 2 are flags, and
            // bytes 3 and 4 are a big-endian length equal to payload size plus 2. The payload
            // follows, then two checksum bytes. Input of 7 bytes or fewer, or not starting with
            // 0x02, yields an empty result.
            if (buffer.length > 7) {
                if (buffer[0] == 0x02) {
                    //准备开始计算
                    //长度
                    int len = (buffer[3] << 8) & 0xff00 | buffer[4] & 0x00ff;

                    if (buffer.length >= len + 5) {
                        //再次判断异或校验
                        String xor = XorUtils.GetXOR_Str(Arrays.copyOfRange(buffer, 1, len + 3));
                        if (
                                (buffer[len + 3] == XorUtils.GetAsciiValue(xor.substring(0, 1))) && ( buffer[len + 4] == XorUtils.GetAsciiValue(xor.substring(1, 2)))
                        ) {
                            //验证通过
                            ////取出对应长度的值
                            int payloadLength = len - 2;
                            tmpres.bufferRecv = new byte[payloadLength];
                            tmpres.bufLength = payloadLength;
                            for (int i = 0; i < payloadLength; i++) {
                                tmpres.bufferRecv[i] = buffer[5+i] ;
                            }

                            //输出日志
                            Log.e(TAG, "核心数据Byte[" + payloadLength + "]==> " + ByteUtils.bytesToStr(tmpres.bufferRecv));
                            // The GBK decode feeds only the log. trim shortens the logged text,
                            // not bufferRecv, and an unsupported-charset failure would land in the
                            // catch below.
                            Log.e(TAG, "核心数据GBK==>" + new String(tmpres.bufferRecv, 0, tmpres.bufferRecv.length, "GBK").trim());
                        }
                    }
                }
            }
        } catch (Exception exc) {
            Log.e(TAG, "GetDataCore异常：" + exc.getMessage());
        }

        return tmpres;
    }


    //==================================================================================

    //标准办法，发送原始数据，提供加工后的数据
    public byte[] SetDataFull(byte[] buffer, boolean verify) {
        //首先初始化数据
        byte[] res = new byte[buffer.length + 7];

        //头部数据
        res[0] = 2; // 02写入头部

        // Output is the payload plus 7 bytes. For example, a 3-byte payload gives 10 bytes with
        // res[3]=0 and res[4]=5, and the XOR taken over res[1] to res[7] is stored in res[8] and
        // res[9]. Byte 1 carries the ifNeedAck flag that CP_Port_Write passes in.
        res[1] = (byte) (verify ? 1 : 0); //是否需要执行验证，1：是 0：否

        // Byte 2 is always 1 here, and GetDataCore checks neither byte 1 nor byte 2 on receive.
        res[2] = 1;

        //后面增加数据长度
        res[3] = (byte) ((buffer.length + 2) >> 8); //高位
        // The stored length is the payload size plus 2, the same 2 that GetDataCore subtracts.
        res[4] = (byte) ((buffer.length + 2) & 0xFF); //低位

        for (int i = 0; i < buffer.length; i++) {
            res[i + 5] = buffer[i];
        }

        //异或校验从第1位开始，一直到数据末尾
        String xor = XorUtils.GetXOR_Str(Arrays.copyOfRange(res, 1, buffer.length + 5));

        //最后2位数据
        res[buffer.length + 5] = XorUtils.GetAsciiValue(xor.substring(0, 1));
        res[buffer.length + 6] = XorUtils.GetAsciiValue(xor.substring(1, 2));
        return res;
    }

    //获取缓存大小
    public int GetBufferLength(byte[] buffer) {
        int len = buffer.length;

        if (isUseNewProtocol) {
            // Adds the same 7 framing bytes that SetDataFull adds, so the result matches the sent
            // size only while isUseNewProtocol is set.
            len += 7; /*新协议是原来所有字节数 + 1字节头部 + 2字节标志 + 2字节长度 + 2个XOR*/
        }

        return len;
    }

}
