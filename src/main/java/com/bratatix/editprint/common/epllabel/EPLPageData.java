/*
 * Expands label text templates into the strings to print, and checks templates for valid syntax.
 * translate walks a template left to right: quoted text is copied without its quotes, V<n> and
 * C<n> become formatted values from m_variableMap and m_counterMap, and TD, TT and the two-letter
 * time keys become the current date or time, optionally shifted by offsets such as +1D. Modifiers
 * (<c, >c, Ln, Rn) and +/- arithmetic can then reshape a value. Each token parser is a static
 * helper that returns how many characters it consumed and passes any result back through a small
 * holder object, so callers advance their index by that count. checkFormat runs the same parsers
 * on their own, without maps or a kept calendar, to accept or reject a template.
 */
package com.bratatix.editprint.common.epllabel;

import com.bratatix.editprint.common.dslabel.DSItemData;
import com.bratatix.editprint.common.dslabel.DSPageData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Page data that adds print settings and the variable and counter tables read by translate.
 */
public class EPLPageData extends DSPageData
{
    /** No justification is specified. */
    public static final char FieldJustificationNone='N';
    /** Right justification is specified. The data should be right justified. */
    public static final char FieldJustificationRight='R';
    /** Left justification. */
    public static final char FieldJustificationLeft='L';
    /** Centered justification. */
    public static final char FieldJustificationCenter='C';

    public int m_printSpeed_inchPerSecond = 4;
    public int m_printDensity = 6;
    /** 上下颠倒打印 */
    public boolean m_upsideDownPrint = false;
    public int m_printCopies = 1;
    public boolean m_cutPaper = false;

    public String m_dateVariableValueFormat = "yyyy-MM-dd";
    public String m_timeVariableValueFormat = "HH:mm:ss";
    /**
     * Prefixes that translate matches for the date and time tokens; checkFormat is static and
     * matches the literals "TD" and "TT" instead.
     */
    private String m_dateVariableKey = "TD";
    private String m_timeVariableKey = "TT";
    /**
     * Built once when the class loads and shared by every instance; the shown code only reads it.
     */
    private static Map<String, String> m_timeVariableFormatMap = getTimeVariableFormatMap();

    /**
     * Value and field layout for one V<n> token; formatString uses the last four fields to
     * truncate and pad m_variableValue.
     */
    public static class EPLVariable
    {
        public int m_variableNumber = 0;
        public int m_fieldMaximumLength = 120;
        /**
         * With the default None, a value is only truncated to m_fieldMaximumLength, never padded.
         */
        public char m_fieldJustification=FieldJustificationNone;
        public char m_fieldFillChar=' ';
        public String m_variablePrompt = "";
        public String m_variableValue = "";
    }
    /**
     * Keyed by the number after V; translate falls back to a fresh default EPLVariable for a
     * missing number, so an undefined V5 prints an empty string.
     */
    public Map<Integer, EPLVariable> m_variableMap = new HashMap<Integer, EPLVariable>();
    /**
     * Value and layout for one C<n> token; translate formats m_counterValue but never advances it
     * by m_counterIncrement.
     */
    public static class EPLCounter
    {
        public int m_counterNumber = 0;
        public int m_fieldMaximumLength = 20;
        public char m_fieldJustification=FieldJustificationNone;
        public char m_fieldFillChar=' ';
        public String m_counterPrompt = "";
        public String m_counterValue = "0";
        public int m_counterIncrement = 1;
    }
    public Map<Integer, EPLCounter> m_counterMap = new HashMap<Integer, EPLCounter>();

    /**
     * A null item, or any item that is not an EPLStringData, yields null rather than an exception.
     */
    public String translate(DSItemData data) {
        if(data != null && EPLStringData.class.isInstance(data)) {
            return translate(((EPLStringData) data).m_str);
        } else {
            return null;
        }
    }

    /**
     * Example with V1 holding "42": the template "No:"V1+8 yields No: from the quoted part, then
     * "42" for V1, and translateVariableAddSub consumes "+8" to give 50, so the output is No:50.
     */
    public String translate(String value) {
        int end = value.length();
        String output = "";
        // Every branch moves i forward by at least one character, so the loop ends exactly at end.
        for(int i = 0; i != end; ) {
            if(value.charAt(i) == '"') {
                int next = i+1;
                next = value.indexOf('"', next);
                // An unterminated quote copies the rest of the template verbatim, opening quote
                // included, and ends parsing.
                if(next == -1) {
                    output += value.substring(i);
                    break;
                } else {
                    String v = value.substring(i+1, next);
                    output += v;
                    // These two steps together set i just past the closing quote; with i=0 and
                    // next=4, i becomes 5.
                    i+=(next-i);
                    i++;
                }
            } else {
                String next = value.substring(i);
                boolean match = false;
                if(!match) {
                    int l = next.length();
                    // A 'V' must be followed by at least one digit; number_l counts the 'V' plus
                    // the whole digit run, so "V12x" gives number_l 3 and number 12.
                    if(l >=2 && next.charAt(0) == 'V' && Character.isDigit(next.charAt(1))) {
                        int number_l = 2;
                        for(int ii = 2; ii < next.length(); ++ii) {
                            if(Character.isDigit(next.charAt(ii))) {
                                number_l ++;
                            } else {
                                break;
                            }
                        }
                        // A digit run too large for an int makes Integer.parseInt throw
                        // NumberFormatException, which propagates out of translate.
                        int number = Integer.parseInt(next.substring(1, number_l));
                        EPLVariable variable = m_variableMap.get(number);
                        if(variable == null) {
                            variable = new EPLVariable();
                            variable.m_variableNumber = number;
                        }
                        StringReference pformattedValue = new StringReference();
                        // Truncation and padding happen before the modifiers, so they act on the
                        // padded text: with max 5, Right and fill '0', "42" becomes "00042", and a
                        // following "<0" turns it back into "42".
                        pformattedValue.value = formatString(variable.m_fieldMaximumLength, variable.m_fieldJustification, variable.m_fieldFillChar, variable.m_variableValue);
                        i+=number_l;
                        // Modifiers must directly follow the number and come before any +/- terms,
                        // because the +/- parse starts only where the modifiers stopped.
                        int p = checkVariableFormat(value.substring(i), pformattedValue.value, pformattedValue);
                        i+=p;
                        p = translateVariableAddSub(value.substring(i), pformattedValue.value, pformattedValue);
                        i+=p;
                        output += pformattedValue.value;
                        match = true;
                    }
                }
                if(!match) {
                    int l = next.length();
                    // Counters get only field formatting; any modifier or +/- text after C<n> is
                    // processed by the main loop as ordinary template text.
                    if(l >=2 && next.charAt(0) == 'C' && Character.isDigit(next.charAt(1))) {
                        int number_l = 2;
                        for(int ii = 2; ii < next.length(); ++ii) {
                            if(Character.isDigit(next.charAt(ii))) {
                                number_l ++;
                            } else {
                                break;
                            }
                        }
                        int number = Integer.parseInt(next.substring(1, number_l));
                        EPLCounter counter = m_counterMap.get(number);
                        if(counter == null) {
                            counter = new EPLCounter();
                            counter.m_counterNumber = number;
                        }
                        StringReference pformattedValue = new StringReference();
                        pformattedValue.value = formatString(counter.m_fieldMaximumLength, counter.m_fieldJustification, counter.m_fieldFillChar, counter.m_counterValue);
                        i+=number_l;
                        output += pformattedValue.value;
                        match = true;
                    }
                }
                if(!match) {
                    if(next.startsWith(m_dateVariableKey)) {
                        i += m_dateVariableKey.length();
                        // A fresh calendar is set to the current time for each token, so "TD+1D"
                        // prints tomorrow in m_dateVariableValueFormat; the offsets must come
                        // before any modifiers.
                        Calendar calendar = Calendar.getInstance();
                        int p = checkDateTimeFormat(value.substring(i), calendar);
                        i += p;
                        StringReference pformattedValue = new StringReference();
                        pformattedValue.value = calendarToString(calendar, m_dateVariableValueFormat);
                        p = checkVariableFormat(value.substring(i), pformattedValue.value, pformattedValue);
                        i+=p;
                        output += pformattedValue.value;
                        match = true;
                    }
                }
                if(!match) {
                    if(next.startsWith(m_timeVariableKey)) {
                        i += m_timeVariableKey.length();
                        Calendar calendar = Calendar.getInstance();
                        int p = checkDateTimeFormat(value.substring(i), calendar);
                        i += p;
                        StringReference pformattedValue = new StringReference();
                        pformattedValue.value = calendarToString(calendar, m_timeVariableValueFormat);
                        p = checkVariableFormat(value.substring(i), pformattedValue.value, pformattedValue);
                        i+=p;
                        output += pformattedValue.value;
                        match = true;
                    }
                }
                // The two-letter keys take no date offsets, so in "TY+1Y" the year is printed and
                // "+1Y" is then copied as literal characters.
                if(!match) {
                    int l = next.length();
                    if(l >=2 && m_timeVariableFormatMap.containsKey(next.substring(0, 2))) {
                        String k = next.substring(0, 2);
                        String format = m_timeVariableFormatMap.get(k);
                        i += k.length();
                        Calendar calendar = Calendar.getInstance();
                        StringReference pformattedValue = new StringReference();
                        pformattedValue.value = calendarToString(calendar, format);
                        int p = checkVariableFormat(value.substring(i), pformattedValue.value, pformattedValue);
                        i+=p;
                        output += pformattedValue.value;
                        match = true;
                    }
                }
                // Any character that starts no token is copied unchanged.
                if(!match) {
                    output += next.charAt(0);
                    i++;
                }
            }
        }
        return output;
    }

    /**
     * Applies a run of +/- terms to an already formatted variable value and returns how many
     * characters were consumed. For example, with value "10", "+5-V2" and V2 holding "3", the
     * result is "12".
     */
    private int translateVariableAddSub(String value, String variable, StringReference out) {
        int end = value.length();
        String output = variable;
        int i = 0;
        while(i != end) {
            String next = value.substring(i);
            boolean match = false;
            if(!match) {
                int l = next.length();
                // A +V<n> or -V<n> term formats the other variable and applies its modifiers just
                // as translate does, then adds or subtracts it.
                if(l >=3 && (next.charAt(0) == '+' || next.charAt(0) == '-') && next.charAt(1) == 'V' && Character.isDigit(next.charAt(2))) {
                    int number_l = 3;
                    for(int ii = 3; ii < next.length(); ++ii) {
                        if(Character.isDigit(next.charAt(ii))) {
                            number_l ++;
                        } else {
                            break;
                        }
                    }
                    int number = Integer.parseInt(next.substring(2, number_l));
                    EPLVariable variable_variable = m_variableMap.get(number);
                    // an undefined variable counts as a default one, as in translate
                    if(variable_variable == null) {
                        variable_variable = new EPLVariable();
                    }
                    StringReference pformattedValue = new StringReference();
                    pformattedValue.value = formatString(variable_variable.m_fieldMaximumLength, variable_variable.m_fieldJustification, variable_variable.m_fieldFillChar, variable_variable.m_variableValue);
                    i+=number_l;
                    int p = checkVariableFormat(value.substring(i), pformattedValue.value, pformattedValue);
                    i+=p;
                    output = addSubValueOrKeep(next.charAt(0), output, pformattedValue.value);
                    match = true;
                }
            }
            if(!match) {
                // A constant may contain digits and dots, such as "-2.5"; a run like "1.2.3" is
                // still consumed, but it fails to parse, so the value is kept unchanged.
                if(next.length() >=2 && (next.charAt(0) == '+' || next.charAt(0) == '-') && Character.isDigit(next.charAt(1))) {
                    int number_l = 2;
                    for(int ii = 2; ii < next.length(); ++ii) {
                        if(Character.isDigit(next.charAt(ii)) || next.charAt(ii) == '.') {
                            number_l ++;
                        } else {
                            break;
                        }
                    }
                    String constants = next.substring(1, number_l);
                    i+=number_l;
                    output = addSubValueOrKeep(next.charAt(0), output, constants);
                    match = true;
                }
            }
            // Parsing stops at the first character that starts no term, and the count consumed so
            // far is returned.
            if(!match) {
                break;
            }
        }
        if(out != null) {
            out.value = output;
        }
        return i;
    }

    /**
     * Uses the same grammar as translate but returns false for any unquoted character that starts
     * no token, so literal text must be quoted: "Qty "V1 passes, while Qty V1 fails at 'Q'. It
     * also returns false for an unterminated quote.
     */
    public static boolean checkFormat(String value) {
        int end = value.length();
        for(int i = 0; i != end; ) {
            if(value.charAt(i) == '"') {
                int p = i + 1;
                p = value.indexOf('"', p);
                if(p == -1) {
                    return false;
                } else {
                    p=p+1;
                    i = p;
                }
            } else {
                String next = value.substring(i);
                boolean match = false;
                if(!match) {
                    int l = next.length();
                    if(l >=2 && next.charAt(0) == 'V' && Character.isDigit(next.charAt(1))) {
                        int number_l = 2;
                        for(int ii = 2; ii < next.length(); ++ii) {
                            if(Character.isDigit(next.charAt(ii))) {
                                number_l ++;
                            } else {
                                break;
                            }
                        }
                        i+=number_l;
                        int p = checkVariableFormat(value.substring(i));
                        i+=p;
                        match = true;
                    }
                }
                if(!match) {
                    int l = next.length();
                    if(l >=2 && next.charAt(0) == 'C' && Character.isDigit(next.charAt(1))) {
                        int number_l = 2;
                        for(int ii = 2; ii < next.length(); ++ii) {
                            if(Character.isDigit(next.charAt(ii))) {
                                number_l ++;
                            } else {
                                break;
                            }
                        }
                        i+=number_l;
                        match = true;
                    }
                }
                if(!match) {
                    if(next.startsWith("TD")) {
                        i += 2;
                        // The offsets are applied to a throwaway calendar only to measure how many
                        // characters they use.
                        int p = checkDateTimeFormat(value.substring(i));
                        i+=p;
                        p = checkVariableFormat(value.substring(i));
                        i+=p;
                        match = true;
                    }
                }
                if(!match) {
                    if(next.startsWith("TT")) {
                        i += 2;
                        int p = checkDateTimeFormat(value.substring(i));
                        i+=p;
                        p = checkVariableFormat(value.substring(i));
                        i+=p;
                        match = true;
                    }
                }
                if(!match) {
                    int l = next.length();
                    if(l >=2 && m_timeVariableFormatMap.containsKey(next.substring(0, 2))) {
                        String k = next.substring(0, 2);
                        i += k.length();
                        int p = checkVariableFormat(value.substring(i));
                        i+=p;
                        match = true;
                    }
                }
                if(!match) {
                    // Unlike translate, a +/- term is accepted anywhere rather than only after a
                    // variable, and a bare "+V" with no digits is accepted with length 2.
                    int p = checkVariableFormatAddSubVariable(value.substring(i));
                    if(p > 0) {
                        i += p;
                        match = true;
                    }
                }
                if(!match) {
                    int p = checkVariableFormatAddSubValue(value.substring(i));
                    if(p > 0) {
                        i += p;
                        match = true;
                    }
                }
                if(!match) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Callers always pass "" as separator, so the result is value repeated count times, and a
     * count of zero or less gives "".
     */
    private static String repeatString(String value, int count, String separator)
    {
        StringBuffer s = new StringBuffer();
        for(int i = 0; i < count; ++i) {
            s.append(value);
            s.append(separator);
        }
        return s.substring(0, s.length()-separator.length());
    }
    /**
     * Returns the first subLen characters, or the whole string if it is shorter, and "" for null;
     * rightString does the same from the end.
     */
    private static String leftString(String str, int subLen) {
        return str == null ? "" : (str.length() < subLen ? str : str.substring(0, subLen));
    }
    private static String rightString(String str, int subLen) {
        return str == null ? "" : (str.length() < subLen ? str : str.substring(str.length() - subLen, str.length()));
    }
    private static String removeString(String str, int index, int length) {
        return str == null ? "" : (index >= str.length() ? str : ((index + length) > str.length() ? str.substring(0, index) : str.substring(0, index) + str.substring(index + length)));
    }
    /**
     * Example: max 6, Center, fill '*', "abc" gives a left pad of (6-3)/2=1 and a right pad of 2,
     * so "*abc**"; any odd leftover always goes on the right.
     */
    private static String formatString(int fieldMaximumLength, char fieldJustification, char fieldFillChar, String value) {
        if(value.length() > fieldMaximumLength) {
            value = value.substring(0, fieldMaximumLength);
        }
        switch(fieldJustification) {
            case FieldJustificationCenter:
                value = repeatString(""+fieldFillChar, (fieldMaximumLength - value.length())/2, "") +
                        value + repeatString(""+fieldFillChar, (fieldMaximumLength - value.length() - (fieldMaximumLength - value.length())/2), "");
                break;
            case FieldJustificationLeft:
                value = value + repeatString(""+fieldFillChar, (fieldMaximumLength - value.length()), "");
                break;
            case FieldJustificationRight:
                value = repeatString(""+fieldFillChar, (fieldMaximumLength - value.length()), "") + value;
                break;
            case FieldJustificationNone:
            default:
            {
                break;
            }
        }
        return value;
    }
    /**
     * Holders let the static parsers return a parsed value alongside the consumed length they
     * return.
     */
    private static class CharReference
    {
        public char value;
    }
    private static class IntReference
    {
        public int value;
    }
    private static class StringReference
    {
        public String value;
    }
    /**
     * "<c" is always two characters; the second is taken literally, so "<L" strips leading 'L'
     * characters rather than starting an Ln modifier.
     */
    private static int checkVariableFormatLeftBracket(String value, CharReference pvalue) {
        if(value.length() >= 2 && value.charAt(0) == '<') {
            if(pvalue != null) {
                pvalue.value = value.charAt(1);
            }
            return 2;
        } else {
            return 0;
        }
    }
    private static int checkVariableFormatRightBracket(String value, CharReference pvalue) {
        if(value.length() >= 2 && value.charAt(0) == '>') {
            if(pvalue != null) {
                pvalue.value = value.charAt(1);
            }
            return 2;
        } else {
            return 0;
        }
    }
    /**
     * Matches 'L' followed by at least one digit, stores the number in paramvalue, and returns the
     * length including the 'L'; checkVariableFormatCharR is the same for 'R'.
     */
    private static int checkVariableFormatCharL(String value, IntReference paramvalue) {
        if(value.length() < 2) {
            return 0;
        }
        if(value.charAt(0) != 'L') {
            return 0;
        }
        if(!Character.isDigit(value.charAt(1))) {
            return 0;
        }
        int number_l = 2;
        for(int ii = 2; ii < value.length(); ++ii) {
            if(Character.isDigit(value.charAt(ii))) {
                number_l ++;
            } else {
                break;
            }
        }
        if(paramvalue != null) {
            paramvalue.value = Integer.parseInt(value.substring(1, number_l));
        }
        return number_l;
    }
    private static int checkVariableFormatCharR(String value, IntReference paramvalue) {
        if(value.length() < 2) {
            return 0;
        }
        if(value.charAt(0) != 'R') {
            return 0;
        }
        if(!Character.isDigit(value.charAt(1))) {
            return 0;
        }
        int number_l = 2;
        for(int ii = 2; ii < value.length(); ++ii) {
            if(Character.isDigit(value.charAt(ii))) {
                number_l ++;
            } else {
                break;
            }
        }
        if(paramvalue != null) {
            paramvalue.value = Integer.parseInt(value.substring(1, number_l));
        }
        return number_l;
    }
    // Applies the <c, >c, Ln and Rn modifiers to the variable value; returns the number of consumed characters.
    private static int checkVariableFormat(String value, String variable, StringReference paramvalue) {
        int end = value.length();
        int total_l = 0;
        int number_l = 0;
        String output = variable;
        // Modifiers are applied in the order written: on "00123", "<0R2" first strips the zeros to
        // give "123", then keeps the last two characters to give "23", consuming 4 characters.
        while(end != 0) {
            boolean match = false;
            if(!match) {
                CharReference c = new CharReference();
                number_l = checkVariableFormatLeftBracket(value,  c);
                if(number_l != 0) {
                    // Strips every leading copy of the character, not just one, and stops on an
                    // empty string.
                    while (output.length() != 0 && output.charAt(0) == c.value) {
                        output = output.substring(1);
                    }
                    match = true;
                }
            }
            if(!match) {
                CharReference c = new CharReference();
                number_l = checkVariableFormatRightBracket(value,  c);
                if(number_l != 0) {
                    while (output.length() != 0 && output.charAt(output.length()-1) == c.value) {
                        output = output.substring(0, output.length()-1);
                    }
                    match = true;
                }
            }
            if(!match) {
                IntReference i = new IntReference();
                number_l = checkVariableFormatCharL(value,  i);
                if(number_l != 0) {
                    output = leftString(output, i.value);
                    match = true;
                }
            }
            if(!match) {
                IntReference i = new IntReference();
                number_l = checkVariableFormatCharR(value,  i);
                if(number_l != 0) {
                    output = rightString(output, i.value);
                    match = true;
                }
            }
            if(!match) {
                break;
            }
            if(number_l > 0) {
                total_l += number_l;
                value = value.substring(number_l);
                number_l = 0;
            } else {
                number_l = 0;
            }
            end = value.length();
        }
        if(paramvalue != null) {
            paramvalue.value = output;
        }
        return total_l;
    }
    /**
     * Measures the modifier run only; with an empty value and no holder, nothing but the length
     * matters.
     */
    private static int checkVariableFormat(String value) {
        return checkVariableFormat(value, "", null);
    }

    /**
     * "2.25" gives 2 and "3" gives 0; trim removes surrounding spaces first so they are not
     * counted as decimals.
     */
    private static int getFloatStringDecimalPlaces(String str) {
        if (str.contains(".")) {
            str = str.trim();
            return str.length() - str.indexOf(".") - 1;
        } else {
            return 0;
        }
    }

    /**
     * Both strings must parse as int, or as double when either contains a '.'. Otherwise
     * NumberFormatException is thrown. For example, "10" - "3" gives "7", and "1.5" + "2.25"
     * gives "3.75", using the larger count of decimal places. String.format uses the default
     * locale, so the decimal separator follows that locale.
     */
    private static String addSubValue(char op, String value, String value1) {
        if (value.contains(".") || value1.contains(".")) {
            double l = Double.parseDouble(value);
            double r = Double.parseDouble(value1);
            double ret = 0;
            switch (op) {
                case '+':
                    ret = l + r;
                    break;
                case '-':
                default:
                    ret = l - r;
                    break;
            }
            int lp = getFloatStringDecimalPlaces(value);
            int rp = getFloatStringDecimalPlaces(value1);
            // The inner format builds the pattern: for "1.5" and "2.25" the larger count is 2,
            // giving "%.2f", which prints 3.75.
            return String.format(String.format("%%.%df", (lp > rp ? lp : rp)), ret);
        } else {
            int l = Integer.parseInt(value);
            int r = Integer.parseInt(value1);
            int ret = 0;
            switch (op) {
                case '+':
                    ret = l + r;
                    break;
                case '-':
                default:
                    ret = l - r;
                    break;
            }
            return String.format("%d", ret);
        }
    }

    /**
     * addSubValue, or value unchanged when either string is not a number (an empty variable, for
     * one).
     */
    private static String addSubValueOrKeep(char op, String value, String value1) {
        try {
            return addSubValue(op, value, value1);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * Only measures a signed constant such as "+12" or "-1.5" and does not parse it, so a length
     * of 0 means no match.
     */
    private static int checkVariableFormatAddSubValue(String value) {
        if(value.length() < 2) {
            return 0;
        }
        if(value.charAt(0) != '+' && value.charAt(0) != '-') {
            return 0;
        }
        if(!Character.isDigit(value.charAt(1))) {
            return 0;
        }
        int number_l = 2;
        for(int ii = 2; ii < value.length(); ++ii) {
            if(Character.isDigit(value.charAt(ii)) || value.charAt(ii) == '.') {
                number_l ++;
            } else {
                break;
            }
        }
        return number_l;
    }
    /**
     * Measures '+' or '-' and 'V' plus any following digits, returning at least 2 once "+V" or
     * "-V" matches.
     */
    private static int checkVariableFormatAddSubVariable(String value) {
        if(value.length() < 2) {
            return 0;
        }
        if(value.charAt(0) != '+' && value.charAt(0) != '-') {
            return 0;
        }
        if(value.charAt(1) != 'V') {
            return 0;
        }
        int number_l = 2;
        for(int ii = 2; ii < value.length(); ++ii) {
            if(Character.isDigit(value.charAt(ii))) {
                number_l ++;
            } else {
                break;
            }
        }
        return number_l;
    }
    /**
     * Reads one count and unit, such as "3D", adds 3 times add_sign days to calendar, and returns
     * 2. The units are Y, M, D, h, m and s, and they are case sensitive.
     */
    private static int checkDateTimeFormatYMDhmsOnce(String value, Calendar calendar, int add_sign) {
        if(value.length() < 2) {
            return 0;
        }
        int number_l = 0;
        // The loop stops one character early, so value.charAt(number_l) below always exists for
        // the unit; "12" alone gives 0.
        for(int ii = 0; ii < value.length()-1; ++ii) {
            if(Character.isDigit(value.charAt(ii))) {
                number_l ++;
            } else {
                break;
            }
        }
        if(number_l < 1) {
            return 0;
        }
        if(!"YMDhms".contains(""+value.charAt(number_l))) {
            return 0;
        }
        // Calendar.add carries overflow into larger fields, so +25h moves the date forward by one
        // day and one hour.
        int value_i = Integer.parseInt(value.substring(0, number_l)) * add_sign;
        switch (value.charAt(number_l)) {
            case 'Y':
                calendar.add(Calendar.YEAR, value_i);
                break;
            case 'M':
                calendar.add(Calendar.MONTH, value_i);
                break;
            case 'D':
                calendar.add(Calendar.DAY_OF_MONTH, value_i);
                break;
            case 'h':
                calendar.add(Calendar.HOUR_OF_DAY, value_i);
                break;
            case 'm':
                calendar.add(Calendar.MINUTE, value_i);
                break;
            case 's':
                calendar.add(Calendar.SECOND, value_i);
                break;
        }
        number_l += 1;
        return number_l;
    }
    /**
     * Chains units under one sign: "1D2h" adds one day and then two hours.
     */
    private static int checkDateTimeFormatYMDhmsRecurse(String value, Calendar calendar, int add_sign) {
        int l = value.length();
        int total_l = 0;
        int number_l = 0;
        while(l != 0) {
            number_l = checkDateTimeFormatYMDhmsOnce(value, calendar, add_sign);
            if(number_l <= 0) {
                break;
            }
            total_l += number_l;
            value = value.substring(number_l);
            number_l = 0;
            l = value.length();
        }
        return total_l;
    }

    private static int checkDateTimeFormatAddSubOnce(String value, Calendar calendar) {
        // A group needs at least a sign, one digit and a unit; the returned length counts the
        // sign.
        if(value.length() < 3) {
            return 0;
        }
        if(value.charAt(0) == '+') {
            int add_sign = 1;
            int number_l = checkDateTimeFormatYMDhmsRecurse(value.substring(1), calendar, add_sign);
            if(number_l > 0) {
                return number_l + 1;
            }
        }
        if(value.charAt(0) == '-') {
            int add_sign = -1;
            int number_l = checkDateTimeFormatYMDhmsRecurse(value.substring(1), calendar, add_sign);
            if(number_l > 0) {
                return number_l + 1;
            }
        }
        return 0;
    }
    /**
     * Repeats signed groups and returns the total consumed: "+1D-3h" moves calendar forward one
     * day and back three hours and returns 6. The calendar is changed in place.
     */
    private static int checkDateTimeFormat(String value, Calendar calendar) {
        int l = value.length();
        int total_l = 0;
        int number_l = 0;
        while(l != 0) {
            number_l = checkDateTimeFormatAddSubOnce(value, calendar);
            if(number_l <= 0) {
                break;
            }
            total_l += number_l;
            value = value.substring(number_l);
            number_l = 0;
            l = value.length();
        }
        return total_l;
    }
    private static int checkDateTimeFormat(String value) {
        return checkDateTimeFormat(value, Calendar.getInstance());
    }
    /**
     * SimpleDateFormat uses the default locale and time zone, and a malformed pattern in the
     * public format fields throws IllegalArgumentException.
     */
    private static String calendarToString(Calendar calendar, String format)
    {
        Date date = calendar.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }
    /**
     * "Td" here means day of month, while "TD" is the full date token matched before this map in
     * translate and checkFormat.
     */
    private static Map<String, String> getTimeVariableFormatMap() {
        Map<String, String> report = new HashMap<String, String>();
        report.put("TY", "yyyy");
        report.put("Ty", "yy");
        report.put("TM", "MM");
        report.put("Td", "dd");
        report.put("Th", "HH");
        report.put("Tm", "mm");
        report.put("Ts", "ss");
        return report;
    }
}
