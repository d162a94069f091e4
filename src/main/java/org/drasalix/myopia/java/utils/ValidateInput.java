/*
 * Null-safe yes/no checks for form fields: text formats are matched whole against regular
 * expressions, while the eyeglass prescription fields (sphere, cylinder, axis) first pass a number
 * format check and then a range check on the parsed value.
 */
package org.drasalix.myopia.java.utils;

import java.util.regex.Pattern;

public class ValidateInput {

    public static boolean username(String str) {
        if (str == null) return false;
        return Pattern.compile("^[a-zA-Z0-9._ -]{3,}$").matcher(str).matches();
    }

    public static boolean password(String str) {
        if (str == null) return false;
        // At least five characters from letters in any script, digits, space and common
        // punctuation.
        return Pattern.compile("^[\\p{L} a-zA-Z0-9.,:;_!#$%&'*+/=?`({|})~^-]{5,}+$").matcher(str).matches();
    }

    public static boolean phone(String str) {
        if (str == null) return false;
        // Accepts an optional 1-3 digit country code, then groups of 3, 3 and 3-4 digits with
        // optional dashes, dots, spaces or parentheses between, and an optional extension after x.
        return Pattern.compile("^(?:\\+?(\\d{1,3}))?[-. (]*(\\d{3})[-. )]*(\\d{3})[-. ]*(\\d{3,4})(?: *x(\\d+))?$").matcher(str).matches();
    }

    public static boolean location(String str) {
        if (str == null) return false;
        return Pattern.compile("^[\\p{L} 0-9.,'-]{3,}+$").matcher(str).matches();
    }

    public static boolean humanName(String str) {
        if (str == null) return false;
        return Pattern.compile("^[\\p{L} 0-9.'-]{3,}+$").matcher(str).matches();
    }

    public static boolean unsignedFloat(String str) {
        if (str == null) return false;
        return Pattern.compile("^([0-9]*[.,])?[0-9]+$").matcher(str).matches();
    }
    // ..the check requires digits with at most one dot or comma before the last digit, and no sign

    public static boolean signedFloat(String str) {
        if (str == null) return false;
        // matches() requires the whole string to fit, so no anchors are needed here.
        return Pattern.compile("[+-]?([0-9]*[.,])?[0-9]+").matcher(str).matches();
    }

    public static boolean email(String str) {
        if (str == null) return false;
        // Local part of word characters and listed symbols with single dots between, then one or
        // more domain labels and a 2-6 letter top-level part.
        String regex = "^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$";
        return Pattern.compile(regex).matcher(str).matches();
    }

    public static boolean unsignedInt(String str) {
        if (str == null) return false;
        int n = -1;
        try {
            n = Integer.parseInt(str); // stays -1 if the string is not an int
        } catch (NumberFormatException ignored) {

        }
        // Text outside the int range also fails to parse and so counts as invalid.
        return (n >= 0) ;
    }

    public static boolean sphere(String str) {
        if (str == null) return false;
        str = str.replace(",",".");// standardize
        if (signedFloat(str)) {
            float n = Float.parseFloat(str);
            // Both bounds are exclusive: -20 and 10 themselves are rejected.
            return (n>-20.0f && n<10.0f);
        }
        return false;
    }

    public static boolean cylinder(String str) {
        if (str == null) return false;
        str = str.replace(",",".");// standardize
        if (signedFloat(str)) {
            float n = Float.parseFloat(str);
            // Exclusive range, so -5 and 5 fail.
            return (n>-5.0f && n<5.0f);
        }
        return false;
    }

    public static boolean axis(String str) { // integer values between 0 and 180
        if (str == null) return false;
        if (unsignedInt(str)) {
            float n = Integer.parseInt(str);
            return (n>=0.0f && n<=180.0f);
        }
        return false;
    }
}
