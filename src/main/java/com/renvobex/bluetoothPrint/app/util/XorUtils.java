/*
 * Computes a one-byte XOR checksum over a primitive or boxed byte array and returns it as two
 * uppercase hex digits. It also converts a single hex digit string into its ASCII character code.
 */
package com.renvobex.bluetoothPrint.app.util;

import java.util.Locale;

/**
 * @desc XOR异或 校验
 */
public class XorUtils {
    //对发送数据进行异或校验
    public static String GetXOR_Str(byte[] bytearr){
        byte check = 0;
        String check_str="";
        try
        {
            for (int i = 0; i < bytearr.length; i++)
            {
                check ^=bytearr[i];
            }
            // Masking with 0xff stops negative bytes from printing as eight hex digits; for
            // example, 0x01 XOR 0x03 gives 0x02, printed as "2" and padded to "02".
            check_str=Integer.toHexString(check&0xff);
            check_str=check_str.toUpperCase(Locale.getDefault());
            if (check_str.length()==1)
            {
                check_str="0"+check_str;
            }

        }catch (Exception e){

        }
        return check_str;
    }

    public static String GetXOR_Str(Byte[] bytearr){
        byte check = 0;
        String check_str="";
        try
        {
            for (int i = 0; i < bytearr.length; i++)
            {
                check ^=bytearr[i];
            }
            check_str=Integer.toHexString(check&0xff);
            check_str=check_str.toUpperCase(Locale.getDefault());
            if (check_str.length()==1)
            {
                check_str="0"+check_str;
            }
        }catch (Exception e){

        }
        return check_str;
    }

    public static byte GetAsciiValue(String asciistr) {
        byte resultvalue = 0;
        // Parse errors propagate to the caller, and the byte cast wraps values above 127, so "FF"
        // becomes -1 and falls through to -128.
        resultvalue = (byte)Integer.parseInt(asciistr,16);

        if ((resultvalue >= 0) && (resultvalue <= 9))
        {
            resultvalue += 0x30;
        }
        else if ((resultvalue >= 10) && (resultvalue <= 15))
        {
            // This maps 10–15 to 'A'–'F'; for example, "0B" gives 11 + 0x41 - 0xa = 0x42, which is
            // 'B'.
            resultvalue += 0x41;
            resultvalue -= 0xa;
        }
        else
        {
            resultvalue = -128;
        }

        return resultvalue;
    }
}
