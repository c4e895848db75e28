package unlimited.filebrowser.util;

/**
 * Facts about the operating system.
 */
public class OsUtil {

	/**
	 * @return true on Linux, macOS and the other Unixes, false on Windows
	 */
	public static boolean isUnix() {

		return !System.getProperty("os.name").toLowerCase().startsWith("windows");

	}

}
