/*
 * Formats byte counts, progress text, emails and server timestamps for display.
 * formatToSizeProgressText() builds on formatSize(), which picks kilo, mega or giga units.
 */
package com.syvanex.smash.models.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.syvanex.smash.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TextFormatterUtils {

    /**
     * Both sizes go through formatSize separately, so each can end up with a different unit.
     */
    public static String formatToSizeProgressText(Context context, double progressSize, double totalSize) {
        return context.getResources().getString(R.string.progress_size, formatSize(context, progressSize), formatSize(context, totalSize));
    }

    /**
     * Uses decimal powers of ten and at most two decimals; 1,234,567 bytes becomes "1.23" plus the
     * mega-byte string, and anything under a million is shown in kilo units.
     */
    public static String formatSize(Context context, double octet) {
        String textToPrint;
        DecimalFormat df = new DecimalFormat("#.##");
        if (octet < (Math.pow(10, 6))) {
            octet = octet / Math.pow(10, 3);
            textToPrint = df.format(octet) + context.getResources().getString(R.string.kilo_byte);
        } else if (octet < (Math.pow(10, 9))) {
            octet = octet / Math.pow(10, 6);
            textToPrint = df.format(octet) + context.getResources().getString(R.string.mega_byte);
        } else {
            octet = octet / Math.pow(10, 9);
            textToPrint = df.format(octet) + context.getResources().getString(R.string.giga_byte);
        }
        return textToPrint;
    }

    /**
     * Null or empty text is invalid; anything else must match Android's email pattern in full.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }


    /**
     * Reads the first 19 characters as a 24-hour local time, so "2027-01-01T12:30:00.000Z" is
     * 12:30. Returns null when the text does not parse; the stack trace is printed.
     */
    public static Date stringToDate(String date){

        Date convertedDate = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            convertedDate = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertedDate;
    }
}
