package com.albelia.utils;

import android.content.Context;

import com.albelia.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	public static String getDistanceString(int distInMeters) {
		// 1609.34 meters per mile. For example, 2414 m gives "1.5 mile" and 3219 m gives "2
		// miles".
		float distInMiles = distInMeters / 1609.34F;
		// The singular form is used while the value, rounded to one decimal, is below 2.
		if(distInMiles < 1.95F) {
			return new DecimalFormat("#.#").format(distInMiles) + " mile";
		} else {
			return new DecimalFormat("#.#").format(distInMiles) + " miles";
		}
	}

	public static String getCurrency() {
		String currency = "\uFFFD";
		// currentLocale is fixed to "us", so this always returns "$".
		String currentLocale = "us";
		if (currentLocale.equalsIgnoreCase("us")) {
			currency = "$";
		} else if (currentLocale.equalsIgnoreCase("pt")) {
			currency = "R$";
		} else if (currentLocale.equalsIgnoreCase("uk")) {
			currency = "\u00A3";
		}
		return currency;
	}

	/**
	 * This Method will validate the Email address
	 * @param emailAddress Pass the email address to validate
	 * @return it will returns true if valid else returns False
	 */
	public static  boolean isEmailValid(String emailAddress){

		// The final label must be 2 to 4 letters, in any case, so an address ending in ".museum"
		// fails. A null address throws.
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		Pattern pattern = Pattern.compile(expression,Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(emailAddress);
		return matcher.matches();
	}

	/**
	 * 
	 * @param timeInMillis current date time in millis
	 * @return formatted date string as mm/dd/yyyy hh:mm ("02/16/2006 5:30pm")
	 */
	public static String getDateString(long timeInMillis)
	{
		StringBuilder builder = new StringBuilder();   
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInMillis);
		// Calendar.MONTH is zero-based, so January gives 0 and needs +1.
		builder.append(pad((c.get(Calendar.MONTH) + 1))).append("/");
		builder.append(pad((c.get(Calendar.DAY_OF_MONTH)))).append("/");
		builder.append(c.get(Calendar.YEAR)).append(" ");
		// Calendar.HOUR runs 0 to 11 and is not padded; 0 is shown as 12, so 12:05 in the
		// afternoon prints as "12:05pm".
		builder.append(c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR)).append(":");
		builder.append(pad((c.get(Calendar.MINUTE)))).append((c.get(Calendar.AM_PM) == Calendar.AM) ? "am" : "pm");
		return builder.toString();
	}

	/**
	 * 
	 * @param i integer
	 * @return padded a number (single digit) with leading zero
	 */
	public static String pad(int i)
	{
		return (i < 10) ? "0"+i : String.valueOf(i);
	}

	/**
	 * 
	 * @param context
	 * @param assetFilename name of the file with path relative to assets folder
	 * @return string text of the file content
	 */
	public static String loadAssetText(Context context, String assetFilename) {
		StringBuilder buffer = new StringBuilder();
		try {
			InputStreamReader is = new InputStreamReader(context.getAssets()
					.open(assetFilename), "UTF-8");
			BufferedReader reader = new BufferedReader(is);
			// readLine strips line terminators, so lines are joined with no separator.
			String line = reader.readLine();
			while (line != null) {
				buffer.append(line);
				line = reader.readLine();
			}
			reader.close();
		} catch (Exception e) {
			Logger.l(e);
		}
		return buffer.toString();
	}

	/**
	 * This method will return the date in locale format
	 * @param date - date in format yyyy-mm-dd
	 * @param loacte - local code
	 * @return - It will return date in local format(DateFormat.MEDIUM), or date unchanged if it
	 * does not parse
	 */
	public static String formatDateYYYMMDD(String date,Locale loacte) {
		
		DateFormat df = null; 
		Date sdateNew = null;

		try {

			df = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, loacte);
			// Parsing uses the default locale and time zone. Input such as "2006-02-16" is
			// expected.
			sdateNew = new SimpleDateFormat("yyyy-MM-dd").parse(date);

		} catch (ParseException e) {
			Logger.l(e);
		}

		return sdateNew == null ? date : df.format(sdateNew);
	}


	public static String convertStringToUTF8(String stringToParse){
		String convertedValue = null;

		try {
			// Encodes to CP850 bytes and reads them back as ISO-8859-1. It then reads that
			// string's default-charset bytes as UTF-8. Returns null if a charset is unsupported.
			String cp850= new String(stringToParse.getBytes("CP850"), "ISO-8859-1");
			convertedValue = new String(cp850.getBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.l(e);
		}

		return convertedValue;
	}

}
