/*
 * Reformats date strings. The one-argument convert turns a year-month-day string into
 * day.month.year and returns anything else unchanged. The three-argument convert parses with
 * inFormat and writes with outFormat in the German locale, returning "" on empty or unparseable
 * input.
 */
package de.pelsavia.framework.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public class DateConverter extends BasicClass {
	
	public String convert(String dateString) {

		if (dateString == null) {
			getLogger().error("Konnte den Datumsstring nicht konvertieren, da null");
			return null;
		}
		
		if (checkYyyyMmDd(dateString)) {
			return convertYyyyMmDd(dateString);
		}
		
		return dateString;

	}
	
	private boolean checkYyyyMmDd(String dateString) {
		
		// Accepts years 1900–2099, months 1–12 and days 1–31 with optional leading zeros; days are
		// not checked per month, so "2021-02-31" matches.
		return Pattern.compile("((19|20)\\d\\d)-(0?[1-9]|1[012])-(0?[1-9]|[12][0-9]|3[01])").matcher(dateString).matches();

	}
	
	private String convertYyyyMmDd(String dateString) {
		
		String[] splits = dateString.split("-");
		if (splits.length < 3) {
			getLogger().error("Konnte den Datumsstring nicht konvertieren, da der Eingangsstring nicht korrekt war");
			return "";
		}
		
		// Parts are reordered as given, so "2021-3-05" becomes "05.3.2021".
		return splits[2] + "." + splits[1] + "." + splits[0];

	}

	/**
	 * convert
	 *
	 * @param date      date string to convert
	 * @param inFormat  pattern of the given date string
	 * @param outFormat pattern of the result
	 * @return Date in @outFormat or Empty string.
	 */
	@SuppressWarnings("squid:S1172")
	public String convert(String date, String inFormat, String outFormat) {
		try {
			if (date == null || date.isEmpty()) {
				return "";
			}
			// Only ParseException is caught, so a null or invalid pattern throws to the caller.
			SimpleDateFormat sdfIn = new SimpleDateFormat(inFormat);
			SimpleDateFormat sdfOut = new SimpleDateFormat(outFormat, Locale.GERMANY);

			// SimpleDateFormat is lenient by default, so "2021-02-30" with "yyyy-MM-dd" rolls over
			// to 2 March.
			return sdfOut.format(sdfIn.parse(date));
		}
		catch (ParseException e) {
			getLogger().error(e);
		}
		return "";
	}
}
