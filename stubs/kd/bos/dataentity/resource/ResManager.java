// Stand-in for the platform's resource manager: every text is its default (Chinese) text.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String defaultText, String resourceId, String module, Object... args) {
		return defaultText;
	}
}
