/*
 * Fixed build metadata for a release build, exposed as compile-time constants.
 */
package app.buildinfo;

public final class BuildInfo {
  /**
   * Primitive and String constants like these are inlined into referencing classes when they
   * compile.
   */
  public static final boolean debug = false;
  public static final String applicationId = "com.baidu.uaq.agent";
  public static final String buildType = "release";
  public static final String flavor = "";
  public static final int versionCode = 1;
  public static final String versionName = "1.0";
}
