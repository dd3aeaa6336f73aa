/*
 * Static helpers with no shared state: one scans a string for the Unicode replacement character,
 * one splits a delimited record into four fields, and one reports whether a location provider is
 * on.
 */
package com.hc.bluetoothlibrary.tootl;

import android.content.Context;
import android.location.LocationManager;

/**
 * 类说明：rules the judge, coordinates, data processing criterion
 */
public class ToolClass {
    //Checks whether the string contains the Unicode replacement character
    public static boolean pattern(String mString) {
        if (mString == null) return false;
        int length = mString.length();
        // Takes one character at a time as a one-character substring, so a null or empty string
        // gives false and the first U+FFFD found returns true at once.
        for (int i = 1; i <= length; i++) {
            String charString = mString.substring(i - 1, i);
            if (charString.equals("\uFFFD")) {
                return true;
            }
        }
        return false;
    }

    //The analysis of the received data
    public static String analysis(String original, int which, String delimiter) {
        // Field 0 is the text before the first delimiter; an input without that delimiter makes
        // indexOf return -1 and substring throw StringIndexOutOfBoundsException.
        if (0 == which) {
            int index = original.indexOf(delimiter);
            return original.substring(0, index);
        } else if (1 == which) {
            // Skips past the first delimiter, then cuts at the next one, e.g. "a,b,c,d" with ","
            // gives "b".
            String temp = original.substring(original.indexOf(delimiter) + delimiter.length());
            int index = temp.indexOf(delimiter);
            return temp.substring(0, index);
        } else if (2 == which) {
            // Rebuilds field 2's start from the lengths of fields 0 and 1 plus two delimiters: for
            // "a,b,c,d" that is 1+1+2=4, leaving "c,d" and returning "c".
            int len_1 = analysis(original, 1, delimiter).length();
            String temp = original.substring(analysis(original, 0, delimiter).length() + len_1 + delimiter.length() * 2);
            int index = temp.indexOf(delimiter);
            return temp.substring(0, index);
        } else {
            // Any which other than 0, 1 or 2 returns everything after the third delimiter: offset
            // 1+1+1+3=6 in "a,b,c,d" gives "d", including any later delimiters.
            int len_1 = analysis(original, 0, delimiter).length();
            int len_2 = analysis(original, 1, delimiter).length();
            return original.substring(len_1 + len_2 + analysis(original, 2, delimiter).length() + delimiter.length() * 3);
        }
    }

    /**
     * Check if the GPS function has been open.
     */
    public static boolean isOpenGPS(final Context context){
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both flags start true, so a missing LocationManager makes the method report true.
        boolean gps = true;
        boolean network = true;
        if (locationManager != null) {
            gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        if (locationManager != null) {
            network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        // True when either the GPS or the network provider is enabled.
        if (gps || network)
            return true;
        else
            return false;
    }
}
