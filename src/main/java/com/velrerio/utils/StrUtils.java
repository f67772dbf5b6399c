/*
 * Static string helpers. Phone numbers are normalised by dropping every non-digit and are judged
 * by their digit count. Validators return an Android string resource id for the first check that
 * fails, or 0 when the input passes. formatRankingText builds a like summary from rankings and the
 * signed-in user. The span and stream helpers work only on their own arguments, and nothing in the
 * class holds state.
 */
package com.velrerio.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.network.Schema;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * A utility class for String manipulation, validation, etc..
 * 
 */
public class StrUtils {

    private static final String BLANK = "";
    /**
     * isPhoneNumber accepts only these characters. Input containing any other character, such as a
     * letter or '@', is routed to email validation by validateEmailorPhone.
     */
    public static final String VALID_PHONE_NUMBER_CHARS = "0123456789-()+. ";
    public static final int LENGTH_US_PHONE_NUMBER = 10;
    public static final int MIN_LENGTH_PASSWORD = 6;
    public static final int MIN_LENGTH_EMAIL = 6;
    
    public static final String formatAsPhoneNumber(String pNumber) {
        pNumber = stripNonDigits(pNumber);
        // Cases are chosen by digit count: "(555) 123-4567" becomes 5551234567 and then
        // "+15551234567". Eleven digits only get "+" prefixed, whatever the first digit is. Any
        // other length is returned as bare digits.
        switch (pNumber.length()) {
            case LENGTH_US_PHONE_NUMBER: {
                pNumber = "+1" + pNumber;
            }
            break;
            case LENGTH_US_PHONE_NUMBER + 1: {
                pNumber = "+" + pNumber;
            }
            break;
            default: {
            }
            break;
        }
        return pNumber;
    }
    
    public static final boolean comparePhoneNumbers(String pNumber1, String pNumber2) {
        // Both numbers are reduced to ten-digit form first, so "+1 (555) 123-4567" and
        // "555.123.4567" compare equal.
        return stripTo10DigitFormat(pNumber1).equals(stripTo10DigitFormat(pNumber2));
    }
    
    public static final boolean isUSPhoneNumber(String pNumber) {
        String digits = stripNonDigits(pNumber);
        int numberLength = digits.length();
        // && binds tighter than ||, so this reads: only allowed characters, and either ten digits
        // or eleven digits starting with 1. The empty string has length 0 and fails.
        return isPhoneNumber(pNumber) && ((numberLength == LENGTH_US_PHONE_NUMBER) || (numberLength == LENGTH_US_PHONE_NUMBER + 1) && (digits.startsWith("1")));
    }
    
    public static final boolean isPhoneNumber(String pNumber) {
        // commons-lang containsOnly returns false for null and true for the empty string.
        return StringUtils.containsOnly(pNumber, VALID_PHONE_NUMBER_CHARS);
    }
    
    private static final String stripTo10DigitFormat(String pStr) {
        pStr = stripNonDigits(pStr);
        // Only a leading 1 on more than ten digits is dropped: 15551234567 becomes 5551234567.
        // Twelve or more digits starting with 1 also lose exactly one digit.
        if (pStr.length() > LENGTH_US_PHONE_NUMBER && pStr.charAt(0) == '1') {
            // Remove the country code
            return StringUtils.substring(pStr, 1);
        } else {
            return pStr;
        }
    }
    
    private static final String stripNonDigits(String pStr) {
        return pStr.replaceAll("\\D", "");
    }
    
    public static final String blankIfNull(String pStr) {
        return (pStr != null) ? pStr : BLANK;
    }
    
    public static int validatePassword(Context c, String pass) {
        // Blank covers null, empty and whitespace-only input. The length check counts spaces in
        // the raw string.
        if (StringUtils.isBlank(pass)) {
            return R.string.error_required_password;
        } else if (pass.length() < MIN_LENGTH_PASSWORD) {
            return R.string.error_invalid_password;
        } else {
            return 0;
        }
    }

    public static int validateEmailorPhone(Context c, String input) {
        if (StringUtils.isBlank(input)) {
            return R.string.error_required_emailorphone;
        } else {
            // The choice depends only on the character set, so "123" goes to phone validation and
            // fails there as an invalid phone.
            return isPhoneNumber(input) ? validatePhone(c, input) : validateEmail(c, input);
        }
    }
    
    public static int validatePhone(Context c, String phone) {
        return validatePhone(c, phone, true);
    }
    
    public static int validatePhone(Context c, String phone, boolean requiredField) {
        if (StringUtils.isBlank(phone)) {
            // When the field is optional, blank input passes.
            return (requiredField ? R.string.error_required_phone : 0);
        }

        if (!isUSPhoneNumber(phone)) {
            return R.string.error_invalid_phone;
        }

        return 0;
    }

    public static int validateEmail(Context c, String input) {
        return validateEmail(c, input, true);
    }
    
    public static int validateEmail(Context c, String email, boolean requiredField) {
        if (StringUtils.isBlank(email)) {
            return (requiredField ? R.string.error_required_email : 0);
        }
        if (email.length() < MIN_LENGTH_EMAIL) {
            return R.string.error_invalid_email;
        }
        int at = email.indexOf('@');
        if (at < 1) {
            return R.string.error_invalid_email;
        }
        int dot = email.indexOf('.', at + 1);
        if (dot == -1) {
            return R.string.error_invalid_email;
        }
        if (dot - at < 2) {
            return R.string.error_invalid_email;
        }
        dot = email.lastIndexOf('.');
        if (dot + 3 > email.length()) {
            return R.string.error_invalid_email;
        }
        return 0;
    }
    
    /**
     * Use this method to construct a string that contains concatenation of each user's first name's seperated by comma and "and"
     * for example if there are users user1, user2 and user3 then this function returns a string which contains "user1, user2 and user3"
     * @param users It is expected that users size is > 0
     * @param maxNamesToShow the maximum number of names listed before the rest are counted as others
     */
    public static String formatRankingText(Context c, ArrayList<Schema.Rankings.Ranking> users, int maxNamesToShow) {
        // The assert runs only when assertions are enabled. An empty list otherwise reaches the
        // empty-likes return below.
        assert users.size() > 0;
        final String YOULIKETHIS = c.getString(R.string.comments_youlikethis);
        final String LIKESTHIS = c.getString(R.string.comments_likesthis);
        final String LIKETHIS = c.getString(R.string.comments_likethis);
        final String OTHERSLIKETHIS = c.getString(R.string.comments_otherslikethis);
        final String BIGYOU = c.getString(R.string.comments_bigyou);
        final String LITTLEYOU = c.getString(R.string.comments_littleyou);
        final String AND = c.getString(R.string.comments_and);

        ArrayList<Schema.Rankings.Ranking> likes = new ArrayList<Schema.Rankings.Ranking>();
        for (Schema.Rankings.Ranking rank : users) {
            // Only rankings with a positive value count as likes. The order of the list is kept.
            if (rank.value > 0) {
                likes.add(rank);
            }
        }

        if (likes.size() == 0) {
            return ""; // No likes
        }
        
        String likeText = "";
        Schema.AuthUser aUser = SessionManager.getAuthUser();
        // With no signed-in user, -1 is used, so no entry is treated as "you".
        long userid = aUser == null ? -1 : aUser.userid;
        
        if (likes.size() == 1) {
            likeText = (likes.get(0).user.userid == userid) ? YOULIKETHIS : likes.get(0).user.firstname + " " + LIKESTHIS;
        } else if (likes.size() == 2) {
            String u1 = (likes.get(0).user.userid == userid) ? BIGYOU : likes.get(0).user.firstname;
            String u2 = (likes.get(1).user.userid == userid) ? LITTLEYOU : likes.get(1).user.firstname;
            likeText = u1 + " " + AND + " " + u2 + " " + LIKETHIS;
        } else {
            // With three or more likes, at most min(size-1, max) names are listed, each followed
            // by ", ". With 3 likes and a max of 5, two names are listed and the third is named
            // after AND. With 6 likes and a max of 3, three names are listed and the text ends
            // with AND, 3 and the others string.
            int max_likes = Math.min(likes.size() - 1, maxNamesToShow);
            for (int i = 0; i < max_likes; i++) {
                String name = "";
                if (likes.get(i).user.userid == userid) {
                    // The current user appears as the capitalised "you" only in first position,
                    // and as the lower-case form elsewhere.
                    name = i == 0 ? BIGYOU : LITTLEYOU;
                    name += ", ";
                } else {
                    name = likes.get(i).user.firstname + ", ";
                }
                likeText += name;
            }
            if (likes.size() <= maxNamesToShow) {
                Schema.Rankings.Ranking last = likes.get(likes.size() - 1);
                likeText += AND + " " + (last.user.userid == userid ? LITTLEYOU : last.user.firstname) + " " + LIKETHIS;
            } else {
                likeText += AND + " " + (likes.size() - maxNamesToShow) + " " + OTHERSLIKETHIS;
            }
        }
        return likeText;
    }

    public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        return setSpanBetweenTokens(ssb, token, cs);
    }

    /**
     * Sets span on text between first two occurrence of token. Can be passed
     * multiple character styles.
     */

    public static SpannableStringBuilder setSpanBetweenTokens(SpannableStringBuilder ssb, String token, CharacterStyle... cs) {
        // Get token length
        int tokenLen = token.length();

        // Find first token
        int start = ssb.toString().indexOf(token) + tokenLen;
        // The search starts after the first token, so end is the second occurrence. For token "##"
        // and "a ##bold## c", start=4 and end=8, so the span covers "bold".
        int end = ssb.toString().indexOf(token, start);

        if (start > -1 && end > -1) {
            // Sets span to be characterstyle type
            for (CharacterStyle c : cs) {
                ssb.setSpan(c, start, end, 0);
            }

            // Removes the tokens
            ssb.delete(end, end + tokenLen);
            ssb.delete(start - tokenLen, start);
        }

        return ssb;
    }

    public static String replace(String string, int replaceCharIndex, String replacement) {
        // Replaces exactly one character: ("cat", 1, "oo") gives "coot". The index must be from 0
        // to length-1, or substring throws.
        return string.substring(0, replaceCharIndex) + replacement + string.substring(replaceCharIndex + 1, string.length());
    }
    
    public static final void writeUTF(DataOutputStream pDataOutputStream, String pStr) throws IOException {
        // null is written as an empty string, so it needs no extra marker.
        if (pStr == null)
            pDataOutputStream.writeUTF(new String());
        else
            pDataOutputStream.writeUTF(pStr);
    }

    public static final String readUTF(DataInputStream pDataInputStream) throws IOException {
        String retVal = pDataInputStream.readUTF();
        // Because of this mapping, both null and "" written by writeUTF read back as null.
        if (retVal.length() == 0)
            retVal = null;
        return retVal;
    }
}
