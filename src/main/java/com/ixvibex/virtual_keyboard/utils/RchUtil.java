package com.ixvibex.virtual_keyboard.utils;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RchUtil {


    /**
     * "2.3.14" becomes "20314": minor and patch are left-padded to two digits and major is kept as
     * is. Fewer than three dot-separated parts throws.
     */
    static public String FwVersionDotToExtended(String version)
    {
        String[] parts = version.split("\\.");

        String extended = parts[0] + (( parts[1].length() == 1 ) ? ("0" + parts[1]) : parts[1]) + (( parts[2].length() == 1 ) ? ("0" + parts[2]) : parts[2]);
        return extended;
    }

    static public String FwVersionExtendedToDotted(String version)
    {

        // The string has the following format: XYYZZ where X is the MAJOR, YY is the MINOR and ZZ is the PATCH
        // We are using a substring to extract each element
        String patch = version.substring(version.length() - 2);                           // PATCH
        // The last four characters are minor and patch, and the rest is major, so "20314" gives
        // "2.3.14". Input needs at least five digits, or substring or parseInt throws.
        String minor = version.substring(version.length() - 4 ,version.length() - 2);     // MINOR
        String major = version.substring(0 , version.length() - 4);                       // MAJOR

        Log.d("RCHUTIL", "Patch: " + patch);
        Log.d("RCHUTIL", "Minor: " + minor);
        Log.d("RCHUTIL", "Major: " + major);

        // Constructing the dotted version number (i.e. "2.3.14")
        String dotted = Integer.parseInt(major) + "." + Integer.parseInt(minor)+ "." + Integer.parseInt(patch);

        return dotted;
    }

    /**
     * Serial numbers starting with "72" pass through unchanged. Any other input needs at least
     * four characters, e.g. "1234567" becomes "34M12567".
     */
    static public String SerialNumberToExtended(String serialNumber)
    {
        String extended = "";
        if (serialNumber.startsWith("72"))
        {
            extended = serialNumber;
        }
        else
        {
            // Swaps the first two character pairs and inserts "M" between them
            extended = serialNumber.substring(2,4) + "M" + serialNumber.substring(0,2) + serialNumber.substring(4);
            Log.d("RCHUTIL", "Extended: " + extended);
        }
        return extended;
    }


    /**
     * The check is case-insensitive: true only if the pattern matches and the character at index
     * 15 equals the check letter computed from the first fifteen.
     */
    static public boolean checkCF(String cf) {

        Log.d("RCHUTIL", "CF: " + cf);
        if (cf == null) {
            return false;
        }

        // length checks use the input as given, before case conversion
        int originalLength = cf.length();

        //transform all input in uppercase
        cf = cf.toUpperCase();

        Pattern CODICE_FISCALE_PATTERN = Pattern
                .compile("[A-Z0-9]{6}[0-9LMNPQRSTUV]{2}[A-Z]{1}[0-9LMNPQRSTUV]{2}[A-Z]{1}[0-9LMNPQRSTUV]{3}[A-Z]{1}");
        Matcher matcher = CODICE_FISCALE_PATTERN.matcher(cf);
        if (!matcher.matches()) {
            return false;
        }

        // The number of letters in the alphabet
        final int ALPHABET_SIZE = 26;

        // Look up table for all odd-position characters.
        final int[] ODD = new int[]{1, 0, 5, 7, 9, 13, 15, 17, 19, 21,
                2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23};

        if (cf != null && originalLength == 0) {
            return false;
        }

        if (originalLength != 16) {
            return false;
        }

        for (int i = 0; i < 16; i++) {
            char c = cf.charAt(i);
            if ((c < '0' || c > '9') && (c < 'A' || c > 'Z')) {
                return false;
            }
        }

        int total = 0;

        // calculate sum of elements in even positions
        for (int i = 1; i <= 13; i += 2) {
            char c = cf.charAt(i);
            if (c >= '0' && c <= '9') {
                total += c - '0';
            } else {
                total += c - 'A';
            }
        }

        // Calculate sum of elements in odd positions and add it to previous sum
        for (int i = 0; i <= 14; i += 2) {
            int currentChar = cf.charAt(i);
            // convert numeric ascii chars to alphabetic range
            if (currentChar >= 0x30 && currentChar <= 0x39) {
                currentChar -= 0x30;         // convert to alphabetic range
                currentChar += 0x41;         // convert to alphabetic range
            }
            currentChar -= 'A';
            total += ODD[currentChar];
        }

        // Modulo of result
        total = total % ALPHABET_SIZE;
        // The remainder 0–25 maps to 'A'–'Z' and is compared as a char code.
        total += 0x41; // convert to alphabetic range
        // compare with the check code

        if ((total) == cf.charAt(15)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * True only for exactly eleven digits whose last digit equals the check digit computed over
     * the first ten.
     */
    static public boolean checkPI(String pi)
    {
        Log.d("RCHUTIL", "PI: " + pi);
        if (pi == null) {
            return false;
        }

        if (pi.length() == 0) {
            return false;
        }

        if (pi.length() != 11) {
            return false;
        }

        for (int i = 0; i < 11; i++) {
            if (pi.charAt(i) < '0' || pi.charAt(i) > '9') {
                return false;
            }
        }

        int total = 0;

        // calculate sum of elements in even positions
        for (int i = 0; i <= 9; i += 2) {
            total += (pi.charAt(i) - '0');
        }


        // Calculate sum of elements in odd positions and add it to previous sum
        for (int i = 1; i <= 9; i += 2) {
            // A doubled digit above 9 loses 9, e.g. 7 gives 14, which counts as 5.
            int oddVal = (pi.charAt(i) - '0') * 2;
            if (oddVal > 9) {
                oddVal -= 9;
            }
            total += oddVal;
        }

        // Modulo of result
        int modValue = total % 10;

        // The outer % 10 makes a remainder of 0 give check digit 0 rather than 10.
        int checkCode = (10 - modValue) % 10;

        // compare with the check code

        if ((checkCode) == (pi.charAt(10) - '0')) {
            return true;
        } else {
            return false;
        }

    }

}
