// Stand-in for the printer maker's native form checksum: a byte complement plus a standard CRC-32.
package com.bratatix.autoreplyprint;

import com.sun.jna.ptr.IntByReference;

import java.util.zip.CRC32;

public class NZCRC {
    public static final NZCRC INSTANCE = new NZCRC();

    /**
     * Writes each of the first len bytes of in, complemented (b ^ 0xFF), to out, and the CRC-32
     * (java.util.zip.CRC32) of those plain bytes to crcOut as a signed int. A device gets the form
     * back by complementing every byte again, and checks it against the CRC.
     */
    public void CP_CRC_Encrypt(byte[] in, int len, byte[] out, IntByReference crcOut) {
        CRC32 crc = new CRC32();
        crc.update(in, 0, len);
        for (int i = 0; i < len; i++) {
            out[i] = (byte) (in[i] ^ 0xFF);
        }
        crcOut.setValue((int) crc.getValue());
    }
}
