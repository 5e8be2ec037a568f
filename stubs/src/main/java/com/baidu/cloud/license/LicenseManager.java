/*
 * Stand-in for the vendor's licence service, which is not served by any registry. It always
 * refuses: no key, setting or date makes isValid true.
 */
package com.baidu.cloud.license;

import android.content.Context;

public final class LicenseManager {

    /** The error code a refused licence reports. */
    public static final int ERR_LICENSE_REFUSED = -1;

    private static String sAppId;

    private LicenseManager() {
    }

    public static void init(Context context, String appId) {
        sAppId = appId;
    }

    public static boolean isValid() {
        return false;
    }

    public static int getErrCode() {
        return ERR_LICENSE_REFUSED;
    }
}
