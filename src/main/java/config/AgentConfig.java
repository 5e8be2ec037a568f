/*
 * Build constants: package name, debugging off, release build type.
 */
package config;

public final class AgentConfig {
    public static final String PACKAGE_NAME = "com.baidu.rtc.agent";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
