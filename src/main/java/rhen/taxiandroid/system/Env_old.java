/*
 * Holds one static Prefs for the process, null until setPrefs is called.
 */
package rhen.taxiandroid.system;

public class Env_old {

	private static Prefs prefs;

	public static Prefs getPrefs() {
		return prefs;
	}

	public static void setPrefs(Prefs prefs) {
		Env_old.prefs = prefs;
	}

}
