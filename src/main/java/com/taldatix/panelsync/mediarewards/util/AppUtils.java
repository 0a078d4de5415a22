/*
 * Collects stateless helpers: relative date text, the next local midnight, dp-to-pixel conversion,
 * locale-aware integer formatting and parsing, hiding the soft keyboard, and applying the app's
 * regular font to text. Formatting and parsing share one integer NumberFormat created for the
 * default locale when the class loads, so text from getLocalizedStringForIntValue can be read back
 * by getIntValueForLocalizedString.
 */
package com.taldatix.panelsync.mediarewards.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.taldatix.panelsync.mediarewards.R;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

public class AppUtils {

    /**
     * A minimum resolution of 0 lets the platform report spans as small as seconds, and
     * FORMAT_ABBREV_RELATIVE abbreviates the unit.
     */
    public static String getRelativeFormattedDateTime(final Date dateTime) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateTime);

        final long timeAgoMillis = calendar.getTimeInMillis();

        return DateUtils.getRelativeTimeSpanString(timeAgoMillis,
                System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }


    /**
     * Takes the same inputs as getRelativeFormattedDateTime, but builds the text from the app's
     * own plural resources; spans of a day or more become today, yesterday, tomorrow or a count of
     * days.
     */
    public static String getShortRelativeFormattedDateTime(final Date dateTime, Context context) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateTime);

        final long timeAgoMillis = calendar.getTimeInMillis();

        return CustomDateUtils.getRelativeTimeSpanString(timeAgoMillis,
                System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE, context).toString();
    }

    /**
     * Gets the time at which the current day ends, i.e. the next midnight.
     *
     * @return The time of the end of the current day, in milliseconds.
     */
    public static long getEndOfDayInMillis() {
        final Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Adds 86,400,000 ms (24 × 60 × 60 × 1000) to today's local midnight; for example, at
        // 15:20 the result is the coming 00:00.
        return midnight.getTimeInMillis() + (1000 * 60 * 60 * 24);
    }

    public static String getLocalizedMonthAndYearString(Date date, Context context) {
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
    }

    /**
     * Gets the number of pixels for the given DP value on the current display.
     *
     * @return The number of pixels that the view should have, based on that display
     * type's density.
     */
    public static int getPixelsForDp(final float dps) {
        // Rounds up, so 1.5 dp at density 1.5 (2.25 px) becomes 3; the system display metrics are
        // used, not a context's.
        return (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dps, Resources.getSystem().getDisplayMetrics()));
    }

    private static final NumberFormat numberFormat = NumberFormat.getIntegerInstance();

    private static final DecimalFormatSymbols decimalFormatSymbols;

    static {
        // Reads the grouping separator once from the shared format; the cast needs that format to
        // be a DecimalFormat, otherwise class loading fails.
        decimalFormatSymbols = ((DecimalFormat) numberFormat).getDecimalFormatSymbols();
    }

    public static String getLocalizedStringForIntValue(int input) {
        return numberFormat.format(input);
    }

    public static int getIntValueForLocalizedString(String localizedValue) {
        // Strips every grouping separator and the surrounding spaces, so "1,234 " becomes 1234
        // where the separator is a comma; empty, non-numeric or out-of-int-range text yields 0
        // after printing the stack trace.
        localizedValue = localizedValue.replace(""
                + decimalFormatSymbols.getGroupingSeparator(), "").trim();
        try {
            return Integer.parseInt(localizedValue);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void hideSoftKeyboard(final Context activity, final View view) {
        // When the view or the context is null, the method only logs an error and hides nothing.
        if (view != null) {
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                Log.e("UTILS", "Could not hide soft keyboard due to null context.");
            }
        } else {
            Log.e("UTILS", "Could not hide soft keyboard due to null view.");
        }
    }

    public static Spannable wrapInCustomfont(Context context, String text) {
        // Loads the typeface named by the fontRegular string resource from the app's assets; the
        // span then covers the whole text.
        Typeface typeface = TypefaceUtils.load(context.getAssets(), context.getString(R.string.fontRegular));
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(typeface);
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(typefaceSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
