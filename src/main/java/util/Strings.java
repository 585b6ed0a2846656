package util;

/**
 * String helpers.
 */
public final class Strings
{
	private Strings()
	{
	}
	
	/**
	 * Joins the two strings as they are, with nothing between them.
	 */
	public static String concat(String first, String second)
	{
		// A null argument is joined as the text "null".
		return first + second;
	}
}
