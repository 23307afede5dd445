package sk.garrizo.artcodeapps.synclib.util;

/**
 * Screen names for analytics, made from class names.
 */
public final class ScreenViewUtils {

	private ScreenViewUtils() {
	}

	/**
	 * Drops the suffix and splits the camel case name into words: "MainMenuFragment" with suffix
	 * "Fragment" gives "Main Menu".
	 */
	public static String getName(String className, String suffix) {
		String name = className;
		if (suffix != null && name.endsWith(suffix) && name.length() > suffix.length()) {
			name = name.substring(0, name.length() - suffix.length());
		}
		return name.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
	}
}
