/*
 * Reformats timestamp strings such as "yyyy-MM-dd hh:mm:ss.S" into short display forms. If parsing
 * fails, the error goes to the debug log and an empty string is returned instead of an exception.
 */
package obronor.elementfleet.tech.obronor.utilities;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
	public static String getMonthYear(String dateStr) {
		String convertedDatetime = "";
		// hh is the 12-hour field, 01 to 12; the default lenient parsing still accepts 13 to 23 by
		// rolling them forward. Parsing and formatting use the default locale and time zone.
		String inputPattern = "yyyy-MM-dd hh:mm:ss.S";
		String outputPattern = "MM/yy";
		SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
		SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
		Date date = null;
		try {
			date = inputFormat.parse(dateStr);
			// The output is the month and a two-digit year, both zero-padded. Any text after the
			// pattern is ignored by parse.
			convertedDatetime = outputFormat.format(date);
		} catch (ParseException e) {
			Log.d("getMonthYear: ", e.toString());
		}

		return convertedDatetime;
	}

	public static String getDateMonthYear(String dateStr) {

		String convertedDatetime = "";
		String inputPattern = "yyyy-MM-dd hh:mm:ss.S";
		// The output has a zero-padded month, a zero-padded day and a four-digit year.
		String outputPattern = "MM/dd/yyyy";
		SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
		SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
		Date date = null;
		try {
			date = inputFormat.parse(dateStr);
			convertedDatetime = outputFormat.format(date);
		} catch (ParseException e) {
			Log.d("getDateMonthYear: ", e.toString());
		}

		return convertedDatetime;

	}

}
