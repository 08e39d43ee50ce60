/*
 * Stand-in for the platform's ResManager (the platform itself can't be had here): there are no
 * language packs, so a text is returned as written.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String key, String project, Object... args) {
		return text;
	}
}
