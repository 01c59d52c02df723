/*
 * Static settings read when the class loads: the backend base URL, the API version path, and the
 * map and QQ keys.
 */
package com.obrivia.carinjt.global;

/**
 * Keys and the backend address. A request goes to domain + version + "<file>.php"; domain is read
 * from the system property "carinjt.domain" and defaults to the backend replacement on loopback.
 */
public class MyKey {
	/**
	 * Read once at class load, so setting the property later has no effect unless domain is
	 * reassigned.
	 */
	public static String domain = System.getProperty("carinjt.domain", "http://localhost:8090/");
	public static String version = "v1/";
	public static String key_map = "carinjt-map-key";
	public static String qq_appid = "100000001";
}
