// Stand-in for the printer maker's native port library: no printer link is built in, so no port opens.
package com.bratatix.autoreplyprint;

import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;

/**
 * Port calls on opaque handles. Every open returns Pointer.NULL, so a caller sees "no printer" and
 * reads and writes on a handle fail.
 */
public class AutoReplyPrint {
    public static final AutoReplyPrint INSTANCE = new AutoReplyPrint();

    public interface CP_OnPortClosedEvent_Callback {
        void CP_OnPortClosedEvent(Pointer hPort, Pointer pContext);
    }

    private final List<CP_OnPortClosedEvent_Callback> m_closedCallbacks = new ArrayList<CP_OnPortClosedEvent_Callback>();
    private final List<Pointer> m_closedCallbackContexts = new ArrayList<Pointer>();

    public Pointer CP_Port_OpenCom(String name, int baudrate, int dataBits, int parity, int stopBits, int flowControl, int autoReplyMode) {
        return Pointer.NULL;
    }

    public Pointer CP_Port_OpenUsb(String name, int autoReplyMode) {
        return Pointer.NULL;
    }

    public Pointer CP_Port_OpenTcp(String localIp, String destIp, short destPort, int timeoutMilliSeconds, int autoReplyMode) {
        return Pointer.NULL;
    }

    public Pointer CP_Port_OpenBtSpp(String address, int autoReplyMode) {
        return Pointer.NULL;
    }

    public Pointer CP_Port_OpenBtBle(String address, int autoReplyMode) {
        return Pointer.NULL;
    }

    /**
     * Tells every registered callback that the handle closed.
     */
    public synchronized void CP_Port_Close(Pointer handle) {
        if (handle == Pointer.NULL) {
            return;
        }
        for (int i = 0; i < m_closedCallbacks.size(); i++) {
            m_closedCallbacks.get(i).CP_OnPortClosedEvent(handle, m_closedCallbackContexts.get(i));
        }
    }

    public boolean CP_Port_IsOpened(Pointer handle) {
        return false;
    }

    public void CP_Port_SkipAvailable(Pointer handle) {
    }

    /**
     * Returns -1: there is no port to write to.
     */
    public int CP_Port_Write(Pointer handle, byte[] buffer, int count, int timeoutMilliSeconds) {
        return -1;
    }

    /**
     * Returns -1: there is no port to read from.
     */
    public int CP_Port_ReadUntilByte(Pointer handle, byte[] buffer, int maxCount, int timeoutMilliSeconds, byte breakByte) {
        return -1;
    }

    public synchronized void CP_Port_AddOnPortClosedEvent(CP_OnPortClosedEvent_Callback callback, Pointer context) {
        m_closedCallbacks.add(callback);
        m_closedCallbackContexts.add(context);
    }

    public synchronized void CP_Port_RemoveOnPortClosedEvent(CP_OnPortClosedEvent_Callback callback) {
        int index = m_closedCallbacks.indexOf(callback);
        if (index >= 0) {
            m_closedCallbacks.remove(index);
            m_closedCallbackContexts.remove(index);
        }
    }
}
