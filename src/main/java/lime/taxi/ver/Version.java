/*
 * Holds the app's version numbers as constants and formats them as dotted strings, for example
 * 4.0.104.
 */
package lime.taxi.ver;

public class Version {
  public static final int Build   = 0;
  public static final int Major   = 4;
  public static final int Minor   = 0;
  public static final int Release = 104;

  public static String getMajMinRel() {
    return String.format("%s.%s.%s",
        Version.Major, Version.Minor, Version.Release);
  }

  public static String getMajMinRelBuild() {
    // Build goes last, so this gives 4.0.104.0.
    return String.format("%s.%s.%s.%s",
        Version.Major, Version.Minor, Version.Release, Version.Build);
  }
}
