package epos.util;

/**
 * Text helpers.
 */
public class StringUtils {

	/**
	 * Returns the text of a note without the html wrapper round it; an empty string for no note.
	 */
	public static String getCleanText(String note) {
		if (note == null)
			return "";
		return note.replaceFirst("^<html><head></head><body>", "").replaceFirst("</body></html>$", "");
	}

	/**
	 * Returns the text cut to the given number of characters.
	 */
	public static String limittext(String text, int limit) {
		if (text == null || text.length() <= limit)
			return text;
		return text.substring(0, limit);
	}
}
