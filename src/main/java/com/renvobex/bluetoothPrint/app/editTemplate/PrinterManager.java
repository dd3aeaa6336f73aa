/*
 * Manages one printer connection through the AutoReplyPrint native library and caches the names
 * and contents of forms stored on the printer. connectPrinter opens a port of the chosen type on a
 * background thread, keeps the handle in m_hPrinter, then refreshes the form name list; the
 * port-closed callback clears that handle when the port closes. Each form operation writes a text
 * command to the handle and parses the reply, and the results replace the cached list or map under
 * m_printerFormLock. Status listeners are notified when connecting starts, when it ends and when
 * the port closes.
 */
package com.renvobex.bluetoothPrint.app.editTemplate;

import android.util.Base64;
import android.util.Log;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.sun.jna.Pointer;
import com.renvobex.bluetoothPrint.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class PrinterManager {
    /**
     * Port type codes choose which open call connectPrinter makes; a value outside 1 to 5 matches
     * no case and leaves m_hPrinter as it was.
     */
    public static final int PortTypeCom = 1;
    public static final int PortTypeUsb = 2;
    public static final int PortTypeTcp = 3;
    public static final int PortTypeBtSpp = 4;
    public static final int PortTypeBtBle = 5;
    private static final String TAG = "PrinterManager";
    /**
     * Connecting guards against a second concurrent connect; connected is set from the handle once
     * the worker thread finishes.
     */
    private boolean m_isConnectingPrinter = false;
    private boolean m_isConnectedPrinter = false;
    private int m_currentPortType;
    private String m_currentDeviceName;
    private String m_currentDeviceAddress;
    /**
     * Handle of the open port, or Pointer.NULL when none; written by the connect thread and
     * cleared by the closed callback.
     */
    private Pointer m_hPrinter = Pointer.NULL;

    /**
     * Receives close events for every port, so it ignores any handle other than the current one
     * before clearing state and notifying listeners.
     */
    private AutoReplyPrint.CP_OnPortClosedEvent_Callback m_closed_callback = new AutoReplyPrint.CP_OnPortClosedEvent_Callback() {
        @Override
        public void CP_OnPortClosedEvent(Pointer hPort, Pointer pContext) {
            if (!hPort.equals(m_hPrinter)) {
                return;
            }
            m_hPrinter = Pointer.NULL;
            m_isConnectedPrinter = false;
            triggerConnectionStatusChangedEvent();
        }
    };

    public PrinterManager() {
        // Registered once per instance so that a port closing, for any reason, resets the
        // connection state.
        AutoReplyPrint.INSTANCE.CP_Port_AddOnPortClosedEvent(m_closed_callback, Pointer.NULL);
    }

    @Override
    protected void finalize() {
        AutoReplyPrint.INSTANCE.CP_Port_RemoveOnPortClosedEvent(m_closed_callback);
        disconnectPrinter();
    }

    /**
     * Returns at once if already connected or connecting; otherwise records the target, notifies
     * listeners and opens the port asynchronously, so callers learn the outcome only through the
     * status event.
     */
    public void connectPrinter(String deviceName, String deviceAddress, int portType) {
        if (m_isConnectedPrinter) {
            return;
        }
        if (m_isConnectingPrinter) {
            return;
        }

        m_isConnectingPrinter = true;
        m_currentPortType = portType;
        m_currentDeviceName = deviceName;
        m_currentDeviceAddress = deviceAddress;
        triggerConnectionStatusChangedEvent();

        // The open calls may block, so they run here; listeners notified at the end are therefore
        // called on this thread, not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {

                switch (m_currentPortType) {
                    case PortTypeCom: {
                        m_hPrinter = AutoReplyPrint.INSTANCE.CP_Port_OpenCom(m_currentDeviceAddress, 115200, 8, 0, 0, 0, 1);
                    }
                    ;
                    break;
                    case PortTypeUsb: {
                        m_hPrinter = AutoReplyPrint.INSTANCE.CP_Port_OpenUsb(m_currentDeviceAddress, 1);
                    }
                    ;
                    break;
                    case PortTypeTcp: {
                        m_hPrinter = AutoReplyPrint.INSTANCE.CP_Port_OpenTcp(null, m_currentDeviceAddress, (short) 9100, 5000, 1);
                    }
                    ;
                    break;
                    case PortTypeBtSpp: {
                        m_hPrinter = AutoReplyPrint.INSTANCE.CP_Port_OpenBtSpp(m_currentDeviceAddress, 1);
                    }
                    ;
                    break;
                    case PortTypeBtBle: {
                        m_hPrinter = AutoReplyPrint.INSTANCE.CP_Port_OpenBtBle(m_currentDeviceAddress, 1);
                    }
                    ;
                    break;
                }

                // Runs even when opening failed; readListInformation then returns an empty list
                // when the port is not reported open, which clears the cached names.
                readPrinterFormNameList();

                // Success is judged only by a non-null handle from the open call.
                m_isConnectedPrinter = m_hPrinter != Pointer.NULL;
                m_isConnectingPrinter = false;
                triggerConnectionStatusChangedEvent();
            }
        }).start();
    }

    /**
     * Only asks the library to close the port; the handle and flags are reset by m_closed_callback
     * when the close event arrives.
     */
    public void disconnectPrinter() {
        if (m_hPrinter != Pointer.NULL) {
            AutoReplyPrint.INSTANCE.CP_Port_Close(m_hPrinter);
        }
    }

    public interface ConnectionStatusChangedInterface {
        void onConnectionStatusChanged();
    }

    // Copied on each change, so a notification running on another thread, or a listener that
    // unregisters itself while notified, walks an unchanged list.
    private List<ConnectionStatusChangedInterface> m_connectionStatusChangedInterfaceList = new CopyOnWriteArrayList<ConnectionStatusChangedInterface>();

    /**
     * The contains check keeps a listener from being added twice and notified twice per change.
     */
    public void registerConnectionStatusChangedEvent(ConnectionStatusChangedInterface iface) {
        if (!m_connectionStatusChangedInterfaceList.contains((iface))) {
            m_connectionStatusChangedInterfaceList.add(iface);
        }
    }

    public void unregisterConnectionStatusChangedEvent(ConnectionStatusChangedInterface iface) {
        if (m_connectionStatusChangedInterfaceList.contains((iface))) {
            m_connectionStatusChangedInterfaceList.remove(iface);
        }
    }

    /**
     * Runs on whichever thread changed the state, so listeners must switch to the UI thread
     * themselves if needed.
     */
    private void triggerConnectionStatusChangedEvent() {
        for (ConnectionStatusChangedInterface iface : m_connectionStatusChangedInterfaceList) {
            iface.onConnectionStatusChanged();
        }
    }

    public boolean isConnectingPrinter() {
        return m_isConnectingPrinter;
    }

    /**
     * Answers from whether the application holds a Bluetooth device, not from m_isConnectedPrinter
     * or the port handle.
     */
    public boolean isConnectedPrinter() {
        if(MyApplication.getBtDevice() == null)
            return false;
        else
            return true;
    }

    public int currentPortType() {
        return m_currentPortType;
    }

    public String currentDeviceName() {
        return m_currentDeviceName;
    }

    public String currentDeviceAddress() {
        // Reads the MAC of the application's Bluetooth device rather than the stored address, so
        // it needs that device to be non-null.
        return MyApplication.getBtDevice().getMac();
    }

    public Pointer hPrinter() {
        return m_hPrinter;
    }

    /**
     * Cached results of the last reads; both are replaced wholesale and read only as copies,
     * always under m_printerFormLock.
     */
    private List<String> m_printerFormNameList = new ArrayList<String>();
    private Map<String, String> m_printerFormContentMap = new HashMap<String, String>();
    private ReentrantLock m_printerFormLock = new ReentrantLock();

    /**
     * Returns a copy so callers can iterate while another thread replaces the cached list.
     */
    public List<String> getPrinterFormNameList() {
        List<String> list = new ArrayList<String>();
        m_printerFormLock.lock();
        list.addAll(m_printerFormNameList);
        m_printerFormLock.unlock();
        return list;
    }

    private void setPrinterFormNameList(List<String> list) {
        m_printerFormLock.lock();
        m_printerFormNameList.clear();
        m_printerFormNameList.addAll(list);
        m_printerFormLock.unlock();
    }

    public Map<String, String> getPrinterFormContentMap() {
        Map<String, String> map = new HashMap<String, String>();
        m_printerFormLock.lock();
        map.putAll(m_printerFormContentMap);
        m_printerFormLock.unlock();
        return map;
    }

    private void setPrinterFormContentMap(Map<String, String> map) {
        m_printerFormLock.lock();
        m_printerFormContentMap.clear();
        m_printerFormContentMap.putAll(map);
        m_printerFormLock.unlock();
    }

    /**
     * Sends a command and parses the reply as a decimal count line followed by that many name
     * lines; returns an empty list when the port is not open or the count line is missing or not a
     * number, since the exception is caught.
     */
    private List<String> readListInformation(byte[] buffer) {
        List<String> list = new ArrayList<String>();
        try {
            if (AutoReplyPrint.INSTANCE.CP_Port_IsOpened(m_hPrinter)) {
                AutoReplyPrint.INSTANCE.CP_Port_SkipAvailable(m_hPrinter);
                AutoReplyPrint.INSTANCE.CP_Port_Write(m_hPrinter, buffer, buffer.length, 3000);
                final byte delimiter_char = (byte) '\n';
                byte[] formListBytes = new byte[4096];
                // Each line is read into a 4096-byte buffer up to the newline; a line longer than
                // the buffer is cut there.
                int formListLength = AutoReplyPrint.INSTANCE.CP_Port_ReadUntilByte(m_hPrinter, formListBytes, formListBytes.length, 3000, delimiter_char);
                if (formListLength > 0) {
                    String countString = new String(formListBytes, 0, formListLength).trim();
                    Log.i(TAG, countString);
                    // For example a reply of "2\nA\nB\n" gives count 2 and the list [A, B]; a
                    // short or failed read of a later line stops the loop and keeps the names read
                    // so far.
                    final int formCount = Integer.parseInt(countString);
                    for (int i = 0; i < formCount; ++i) {
                        int formNameLength = AutoReplyPrint.INSTANCE.CP_Port_ReadUntilByte(m_hPrinter, formListBytes, formListBytes.length, 3000, delimiter_char);
                        if (formNameLength <= 0) {
                            break;
                        }
                        // Names are decoded as GBK, the same encoding the form commands use when
                        // sending a name back.
                        String formName = new String(formListBytes, 0, formNameLength, "GBK").trim();
                        Log.i(TAG, formName);
                        list.add(formName);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return list;
    }

    public void readPrinterFormNameList() {
        // The form list command; its reply is parsed by readListInformation.
        byte[] buffer = "\r\nUF\r\n".getBytes();
        List<String> list = readListInformation(buffer);
        setPrinterFormNameList(list);
    }

    private String readPrinterFormContent(String formName) {
        String form = "";
        try {
            // The name is sent in double quotes and encoded as GBK, matching how names are decoded
            // from the list reply.
            byte[] buffer = ("\r\nFI\"" + formName + "\"\r\n").getBytes("GBK");
            if (AutoReplyPrint.INSTANCE.CP_Port_IsOpened(m_hPrinter)) {
                AutoReplyPrint.INSTANCE.CP_Port_SkipAvailable(m_hPrinter);
                AutoReplyPrint.INSTANCE.CP_Port_Write(m_hPrinter, buffer, buffer.length, 3000);
                // the form content is terminated by a zero byte
                final byte delimiter_char = 0x0;
                byte[] formBytes = new byte[1024 * 256];
                // Reads into a 256 KiB buffer with a much longer timeout than the list reads,
                // since a whole form is returned in one reply.
                int formLength = AutoReplyPrint.INSTANCE.CP_Port_ReadUntilByte(m_hPrinter, formBytes, formBytes.length, 180000, delimiter_char);
                if (formLength > 0) {
                    String formText = new String(formBytes, 0, formLength, "GBK").trim();
                    Log.i(TAG, formText);
                    // The GBK-decoded text is re-encoded with the platform default charset before
                    // Base64, and NO_WRAP keeps the value on one line inside the JSON.
                    String dataBase64 = Base64.encodeToString(formText.getBytes(), Base64.NO_WRAP);
                    JSONObject objMain = new JSONObject();
                    objMain.put("dataFormat", "EPL");
                    objMain.put("dataEncryption", 0);
                    objMain.put("dataBase64", dataBase64);
                    form = objMain.toString();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return form;
    }

    /**
     * Refreshes the name list first, then fetches each form in order; the first form whose content
     * comes back empty ends the loop, so it and every later form are left out of the map.
     */
    public void readPrinterFormContentMap() {
        readPrinterFormNameList();
        List<String> formNameList = getPrinterFormNameList();

        Map<String, String> formMap = new HashMap<String, String>();
        for (String formName : formNameList) {
            String formContent = readPrinterFormContent(formName);
            if (formContent == null || formContent.isEmpty()) {
                break;
            }
            formMap.put(formName, formContent);
        }
        setPrinterFormContentMap(formMap);
    }

    /**
     * Writes the store command generated from the page view, then reports success only if every
     * byte was written and the refreshed name list contains templateName.
     */
    public boolean downloadTemplate(String templateName, DSPageView pageView) {
        byte[] data = EPLUtils.generateEncryptedEPLFormStoreCmd(templateName, pageView);
        int written = AutoReplyPrint.INSTANCE.CP_Port_Write(m_hPrinter, data, data.length, 30000);
        if (written == data.length) {
            readPrinterFormNameList();
            List<String> formNameList = getPrinterFormNameList();
            if (formNameList.contains(templateName) == false) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }
    /**
     * Returns true once the whole delete command is written, whether or not a form with that name
     * existed; the name list is refreshed afterwards.
     */
    public boolean deletePrinterForm(String formName) {
        boolean ret = false;
        try {
            byte[] buffer = ("\r\nFK\"" + formName + "\"\r\n").getBytes("GBK");
            int written = AutoReplyPrint.INSTANCE.CP_Port_Write(m_hPrinter, buffer, buffer.length, 3000);
            if (written == buffer.length) {
                readPrinterFormNameList();
                ret = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }
}
