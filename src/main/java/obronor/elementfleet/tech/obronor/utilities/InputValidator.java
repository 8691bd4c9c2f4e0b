package obronor.elementfleet.tech.obronor.utilities;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for validating user input across the app
 * 
 * Features:
 * - Email validation
 * - Password character validation
 * - Dash formatting of codes by country
 * - General string validation
 * 
 * Usage:
 * InputValidator.isValidEmail("user@example.com"); // true
 */
public class InputValidator {

    /**
     * Checks if a string is not null and not empty (after trimming whitespace)
     *
     * @param value The string to check
     * @return true if string is not null and not empty, false otherwise
     */
    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Validates password characters
     * 
     * If the value contains any character other than a letter or digit, it is valid only
     * when it holds one of the special characters ! @ # $ ^ * _ + . ~ ` -
     * Otherwise it is valid when it contains at least one digit (0-9).
     * 
     * @param password The password to validate
     * @return true if password meets requirements, false otherwise
     */
    public static boolean isValidPassword(final CharSequence password) {
        // Both branches hand any non-alphanumeric value to isSpecialCharsOnly, so "abc1!" and "abc!"
        // are true and "abc1?" is false; with no special character, "abc1" is true and "abc" is false.
        if (containsDigit(password)) {
            Pattern p = Pattern.compile("[^A-Za-z0-9]");
            Matcher m = p.matcher(password);
            if (m.find()) {
                return isSpecialCharsOnly(password);
            } else {
                return true;
            }
        } else {
            Pattern p = Pattern.compile("[^A-Za-z0-9]");
            Matcher m = p.matcher(password);
            if (m.find()) {
                return isSpecialCharsOnly(password);
            }
        }
        return false;
    }

    /**
     * Helper method: Checks if string contains at least one digit
     *
     * @param str The string to check
     * @return true if string contains a digit (0-9), false otherwise
     */
    public static boolean containsDigit(CharSequence str) {
        // A null argument throws here.
        Pattern p = Pattern.compile("([0-9])");
        Matcher m = p.matcher(str);
        return m.find();
    }

    /**
     * Helper method: Checks if the string holds one of the allowed special characters
     *
     * @param str The string to check
     * @return true if the string contains one of ! @ # $ ^ * _ + . ~ ` -, false otherwise
     */
    public static boolean isSpecialCharsOnly(CharSequence str) {
        // The hyphen is last so it is a literal, not a range; find() accepts the character
        // anywhere in the input.
        Pattern p = Pattern.compile("[!@#$^*_+.~`-]");
        Matcher m = p.matcher(str);
        return m.find();
    }

    /**
     * Checks if password contains special characters
     *
     * @param str The password to check
     * @return true if contains special characters, false otherwise
     */
    public static boolean containsSpecialChar(CharSequence str) {
        // Unlike isSpecialCharsOnly, this set also has = and ?, and find() accepts the character
        // anywhere in the input.
        Pattern p = Pattern.compile("[!@#$^*_+.=?~`-]");
        Matcher m = p.matcher(str);
        return (m.find());
    }

    /**
     * Validates email address format
     * 
     * Valid formats:
     * - user@example.com ✓
     * - user.name@example.com ✓
     * - user@example.co.uk ✓
     * 
     * Invalid formats:
     * - userexample.com ✗ (missing @)
     * - user@.com ✗ (missing domain)
     * - @example.com ✗ (missing username)
     * 
     * @param email The email address to validate
     * @return true if email format is valid, false otherwise
     */
    public static boolean isValidEmail(String email) {
        boolean isValid = false;
        try {
            // The top-level domain must be at least two letters; domain labels allow no hyphens,
            // so "a@my-site.com" fails.
            String expression = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*" +
                    "(\\.[A-Za-z]{2,})$";

            if (email != null) {
                Pattern pattern = Pattern.compile(expression);
                Matcher matcher = pattern.matcher(email);
                isValid = matcher.matches();
                return isValid;
            }

        } catch (Exception e) {
            Log.d("Error whle validating", e.toString());
        }
        // A null email gives false.
        return isValid;
    }


    /**
     * Checks that no character appears three or more times in a row
     *
     * @param text The string to check
     * @return true if there is no such run, false otherwise
     */
    public static boolean hasNoTripleRepeat(String text) {
        // The lookahead finds a character followed by two copies of itself, so "aab" passes and
        // "aaab" fails; a null text throws.
        return !Pattern.compile("(?=(.)\\1{2})(\\1+)").matcher(text).find();
    }

    /**
     * Compares two strings for equality (handles nulls safely)
     *
     * @param firstStr First string to compare
     * @param secondStr Second string to compare
     * @return true if both strings are equal, false otherwise (returns false if either is null)
     */
    public static boolean isEqual(String firstStr, String secondStr) {

        boolean isValuMatch = false;

        // Two nulls also give false.
        if (firstStr != null && secondStr != null) {
            isValuMatch = firstStr.equals(secondStr);
        }
        return isValuMatch;
    }


    /**
     * Inserts a dash into a value
     * 
     * Different formatting based on country:
     * - "CA": first 3 characters, dash, next 3 characters ("A1B2C3" → "A1B-2C3")
     * - Other: first 5 characters, dash, next 4 characters ("123456789" → "12345-6789")
     * 
     * @param phoneNum Value without formatting
     * @param country Country code ("CA" or other)
     * @return Formatted value with dash
     */
    public static String formatPhone(String phoneNum, String country) {
        String result = "";
        // Input must hold at least 6 characters for "CA" and 9 otherwise, or substring throws;
        // characters beyond those are dropped.
        String mobile = phoneNum.toString();

        // A null country throws here; any value other than "CA", ignoring case, takes the 5 + 4
        // branch.
        if (country.equalsIgnoreCase("CA")) {
            // 3 + 3 format
            String first = mobile.substring(0, 3);
            String second = mobile.substring(3, 6);
            result = first + "-" + second;

        } else {
            // 5 + 4 format
            String first = mobile.substring(0, 5);
            String second = mobile.substring(5, 9);
            result = first + "-" + second;
        }

        return result;
    }
}
