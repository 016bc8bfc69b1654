package com.jalnerex.libcommon.utilities;

import android.content.Context;

import com.jalnerex.libcommon.R;

/**
 * Release dates are year*100+month, so 202311 is shown as the name of November and 2023.
 */
public class DateFormatter {
    private static final int[] MONTHS = {R.string.jan, R.string.feb, R.string.mar, R.string.apr,
            R.string.may, R.string.jun, R.string.jul, R.string.aug, R.string.sep, R.string.oct,
            R.string.nov, R.string.dec};

    private DateFormatter() {
    }

    public static String formatDate(int date, Context context) {
        return context.getString(MONTHS[date % 100 - 1]) + " " + date / 100;
    }
}
