// Stand-in for the scale itself (a device) with its label printer: it reads each frame as the app
// builds it and answers from its own state with one whole reply frame. Code that drives it (a test
// or a try) sets that state through the public fields; SimulatedScale.instance is the scale the
// radio reaches.
package com.hc.bluetoothlibrary;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class SimulatedScale {
    public static SimulatedScale instance = new SimulatedScale();

    static final String ServiceUuid = "0000ffe1-0000-1000-8000-00805f9b34fb";
    static final Charset Gbk = Charset.forName("GBK");

    // identity on the radio
    public String name = "BT-Scale";
    public String mac = "00:11:22:AA:BB:CC";
    public boolean paired = true;

    // weighing: what lies on the pan, the zero point and the tare, in the current unit
    public double load = 0;
    public double zeroPoint = 0;
    public double tare = 0;
    public int decimals = 2;
    public boolean stable = true;
    public boolean lowPower = false;
    public boolean average = false;
    public boolean autoAccumulate = false;
    // counting scale (record type 2) instead of check-weighing (type 1)
    public boolean counting = false;
    public double unitWeight = 0.25;
    public double highLimit = 0;
    public double lowLimit = 0;

    // work parameters (AK 00 / AJ id 01 code): index = parameter id; 0 unit, 1 function select
    public final byte[] workParams = {1, 1, 1, 1, 1, 1, 2, 1, 1, 2, 2, 2, 1, 3, 1, 2, 2, 3};
    // output enable flags (AK 01 / AJ 19)
    public int outputFlags1 = 0xFF;
    public int outputFlags2 = 0xFF;
    // extension fields 1..4 (AK 03 / AJ 23..26)
    public final String[] extFields = {"", "", "", ""};
    // goods slots: 0 number, 1 name (AI / AH); the last goods list sent (AP), {number, name} each
    public final String[] goodsSlots = {"", ""};
    public final List<String[]> goodsList = new ArrayList<>();

    // the clock, as an offset from this machine's clock (set by TS)
    public long clockOffsetMs = 0;
    // the last weighing record as sent in AC from byte 12 on; null: none yet
    public byte[] lastRecord = null;
    public int printCount = 0;
    private boolean backToZero = true;

    // payloads of every frame received, in order
    public final List<byte[]> received = new ArrayList<>();

    public DeviceModule deviceModule() {
        return new DeviceModule(name, mac, paired);
    }

    public double gross() {
        return load - zeroPoint;
    }

    public double net() {
        return gross() - tare;
    }

    public Date now() {
        return new Date(System.currentTimeMillis() + clockOffsetMs);
    }

    /**
     * One frame in, the reply frame out (null: no reply). A frame that fails the check is ignored.
     */
    public synchronized byte[] onFrame(byte[] frame) {
        byte[] payload = payloadOf(frame);
        if (payload == null) return null;
        received.add(payload);
        byte[] reply = answer(payload);
        return reply == null ? null : frameOf(reply);
    }

    /**
     * Frame: 02, ack flag, 01, length (payload + 2, big-endian), payload, then the XOR of bytes 1 to
     * length + 2 as two upper-case hex characters.
     */
    static byte[] frameOf(byte[] payload) {
        byte[] frame = new byte[payload.length + 7];
        frame[0] = 0x02;
        frame[2] = 0x01;
        frame[3] = (byte) ((payload.length + 2) >> 8);
        frame[4] = (byte) (payload.length + 2);
        System.arraycopy(payload, 0, frame, 5, payload.length);
        byte[] check = String.format("%02X", xor(frame, 1, payload.length + 5)).getBytes(Gbk);
        frame[payload.length + 5] = check[0];
        frame[payload.length + 6] = check[1];
        return frame;
    }

    static byte[] payloadOf(byte[] frame) {
        if (frame.length < 8 || frame[0] != 0x02) return null;
        int len = (frame[3] & 0xff) << 8 | (frame[4] & 0xff);
        if (len < 2 || frame.length < len + 5) return null;
        String check = String.format("%02X", xor(frame, 1, len + 3));
        if (!check.equals(new String(frame, len + 3, 2, Gbk))) return null;
        return Arrays.copyOfRange(frame, 5, len + 3);
    }

    private static int xor(byte[] bytes, int from, int to) {
        int x = 0;
        for (int i = from; i < to; i++) x ^= bytes[i] & 0xff;
        return x;
    }

    private byte[] answer(byte[] p) {
        if (storeCommand != null || isPrinterCommand(p)) return printerCommand(p);
        if (p.length >= 2 && p[0] == 'A') {
            switch (p[1]) {
                case 'C':
                    return weighing();
                case 'Q':
                    return accumulate();
                case 'G':
                    printCount++;
                    return new byte[]{'A', 'G'};
                case 'F':
                    zeroPoint = load;
                    return new byte[]{'A', 'F'};
                case 'E':
                    tare = gross();
                    return new byte[]{'A', 'E'};
                case 'K':
                    return readParameters(p[2]);
                case 'J':
                    writeParameter(p);
                    return new byte[]{'A', 'J', p[2]};
                case 'I':
                    return concat(new byte[]{'A', 'I', p[2]}, lengthPrefixed(goodsSlots[p[2]]));
                case 'H':
                    goodsSlots[p[2]] = new String(p, 4, p[3], Gbk);
                    return new byte[]{'A', 'H', p[2]};
                case 'P':
                    readGoodsList(p);
                    return new byte[]{'A', 'P'};
            }
            return null;
        }
        String text = new String(p, Gbk);
        if (text.startsWith("\r\nTS")) {
            setClock(text.substring(4).trim());
        }
        return null;
    }

    private byte[] weighing() {
        if (Math.abs(gross()) < halfDivision()) backToZero = true;
        int status = (Math.abs(gross()) < halfDivision() ? 1 : 0) | (tare != 0 ? 1 << 1 : 0)
                | (stable ? 1 << 4 : 0) | (lowPower ? 1 << 6 : 0);
        int unit = workParams[0] - 1;
        int mode = (peak() ? 1 : 0) | (average ? 1 << 1 : 0) | (autoAccumulate ? 1 << 2 : 0)
                | ((decimals & 2) != 0 ? 1 << 3 : 0) | ((decimals & 1) != 0 ? 1 << 4 : 0)
                | (unit != 1 ? 1 << 7 : 0) | (unit != 0 ? 1 << 6 : 0);
        String text = String.format(Locale.US, "%8." + decimals + "f", net());
        byte[] head = concat(new byte[]{'A', 'C'}, text.getBytes(Gbk), new byte[]{(byte) status, (byte) mode});
        return concat(head, lastRecord == null ? new byte[]{0} : lastRecord);
    }

    /**
     * A manual accumulation is refused in peak, average or auto-accumulate mode, on an empty pan,
     * and until the scale has been back to zero since the last one.
     */
    private byte[] accumulate() {
        if (peak() || average || autoAccumulate || !backToZero || net() <= 0) {
            return new byte[]{'A', 'Q', 0x01};
        }
        backToZero = false;
        byte unit = workParams[0];
        String dateTime = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.US).format(now());
        byte[] values = counting
                ? floats(Math.round(net() / unitWeight), tare, unitWeight, highLimit, lowLimit)
                : floats(net(), tare, highLimit, lowLimit);
        lastRecord = concat(new byte[]{(byte) (counting ? 2 : 1), unit}, values, dateTime.getBytes(Gbk),
                lengthPrefixed(goodsSlots[0]), lengthPrefixed(goodsSlots[1]));
        return new byte[]{'A', 'Q'};
    }

    private byte[] readParameters(byte group) {
        switch (group) {
            case 0:
                return concat(new byte[]{'A', 'K', 0, (byte) workParams.length}, workParams);
            case 1:
                return new byte[]{'A', 'K', 1, 2, (byte) outputFlags1, (byte) outputFlags2};
            case 3:
                byte[] fields = concat(lengthPrefixed(extFields[0]), lengthPrefixed(extFields[1]),
                        lengthPrefixed(extFields[2]), lengthPrefixed(extFields[3]));
                return concat(new byte[]{'A', 'K', 3, (byte) fields.length}, fields);
        }
        return null;
    }

    private void writeParameter(byte[] p) {
        int id = p[2] & 0xff;
        if (id < workParams.length) {
            workParams[id] = p[4];
        } else if (id == 0x19) {
            outputFlags1 = p[4] & 0xff;
            outputFlags2 = p[5] & 0xff;
        } else if (id >= 0x23 && id <= 0x26) {
            extFields[id - 0x23] = new String(p, 4, p[3], Gbk);
        }
    }

    // 41 50 count total {length number length name}*
    private void readGoodsList(byte[] p) {
        goodsList.clear();
        int at = 4;
        for (int i = 0; i < p[2]; i++) {
            String number = new String(p, at + 1, p[at], Gbk);
            at += 1 + p[at];
            String goodsName = new String(p, at + 1, p[at], Gbk);
            at += 1 + p[at];
            goodsList.add(new String[]{number, goodsName});
        }
    }

    // MM,dd,yy,HH,mm,ss
    private void setClock(String text) {
        try {
            Date set = new SimpleDateFormat("MM,dd,yy,HH,mm,ss", Locale.US).parse(text);
            clockOffsetMs = set.getTime() - System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean peak() {
        return workParams[1] == 3;
    }

    private double halfDivision() {
        return 0.5 / Math.pow(10, decimals);
    }

    static byte[] lengthPrefixed(String text) {
        byte[] bytes = text.getBytes(Gbk);
        return concat(new byte[]{(byte) bytes.length}, bytes);
    }

    static byte[] floats(double... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (double value : values) buffer.putFloat((float) value);
        return buffer.array();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    // ---- the label printer: forms stored by the template download (EFS), listed (UF), read (FI),
    // deleted (FK); EPL text commands, each starting with "\r\n" ----

    // stored forms: name -> plain EPL form text (CRLF lines)
    public final Map<String, String> forms = new TreeMap<>();
    // the form store command under way: it comes in chunks, one a frame, and gets no reply
    private ByteArrayOutputStream storeCommand = null;
    private static final Pattern StoreCommandEnd = Pattern.compile("\r\nFE\r\nFR\"[^\"]*\"\r\n$");

    private static boolean isPrinterCommand(byte[] p) {
        String text = new String(p, Gbk);
        String first = text.trim().split("\r\n")[0];
        return text.startsWith("\r\n") && (first.equals("N") || first.equals("UF") || first.startsWith("FI\"") || first.startsWith("FK\""));
    }

    /**
     * A store command (N, FK, EFS) is gathered until its FE and FR lines have come, then run; any
     * other command is run at once.
     */
    private byte[] printerCommand(byte[] p) {
        if (storeCommand == null && !new String(p, Gbk).contains("\nEFS\"")) return printerLines(new String(p, Gbk));
        if (storeCommand == null) storeCommand = new ByteArrayOutputStream();
        storeCommand.write(p, 0, p.length);
        String text = new String(storeCommand.toByteArray(), Gbk);
        if (StoreCommandEnd.matcher(text).find()) {
            storeCommand = null;
            printerLines(text);
        }
        return null;
    }

    private byte[] printerLines(String text) {
        byte[] reply = null;
        String storeName = null;
        int storeCrc = 0;
        ByteArrayOutputStream storeBody = null;
        for (String line : text.split("\r\n")) {
            line = line.trim();
            if (storeBody != null) {
                // EFS"name",crc then the complemented form in base64 lines, up to FE
                if (line.equals("FE")) {
                    storeForm(storeName, storeCrc, storeBody.toByteArray());
                    storeBody = null;
                } else if (!line.isEmpty()) {
                    byte[] block = Base64.decode(line, Base64.DEFAULT);
                    storeBody.write(block, 0, block.length);
                }
            } else if (line.equals("UF")) {
                StringBuilder list = new StringBuilder().append(forms.size()).append("\r\n");
                for (String name : forms.keySet()) list.append(name).append("\r\n");
                reply = list.toString().getBytes(Gbk);
            } else if (line.startsWith("FI\"")) {
                String form = forms.get(quoted(line));
                reply = form == null ? new byte[0] : form.getBytes(Gbk);
            } else if (line.startsWith("FK\"")) {
                forms.remove(quoted(line));
            } else if (line.startsWith("EFS\"")) {
                storeName = quoted(line);
                storeCrc = Integer.parseInt(line.substring(line.lastIndexOf(',') + 1));
                storeBody = new ByteArrayOutputStream();
            }
        }
        return reply;
    }

    /**
     * The form's bytes are complemented back, and kept only if their CRC-32 is the one sent.
     */
    private void storeForm(String name, int crc, byte[] form) {
        for (int i = 0; i < form.length; i++) form[i] ^= (byte) 0xFF;
        CRC32 check = new CRC32();
        check.update(form, 0, form.length);
        if ((int) check.getValue() == crc) forms.put(name, new String(form, Gbk));
    }

    private static String quoted(String line) {
        int open = line.indexOf('"');
        return line.substring(open + 1, line.indexOf('"', open + 1));
    }
}
