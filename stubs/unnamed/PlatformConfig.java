/*
 * Stand-in for the "more games" link setting of the original build. The address is a setting: the system property
 * or JAD/manifest attribute "platform.url"; runs point it at this machine.
 */
package unnamed;

public class PlatformConfig {
	public static String requestUrl = System.getProperty("platform.url") != null ? System.getProperty("platform.url") : "http://localhost/";
}
