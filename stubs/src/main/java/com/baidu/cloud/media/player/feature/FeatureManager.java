/*
 * Stand-in for the vendor media player SDK's feature gate. Every feature goes through the licence,
 * so with the licence stand-in refusing, each check throws error -1.
 */
package com.baidu.cloud.media.player.feature;

import android.content.Context;

import com.baidu.cloud.license.LicenseManager;

public final class FeatureManager {

    private static final FeatureManager INSTANCE = new FeatureManager();

    private FeatureManager() {
    }

    public static FeatureManager getInstance() {
        return INSTANCE;
    }

    public boolean checkVirtualLiveFeatureValid(Context context, String appId) throws FeatureException {
        return checkLicense("virtual live");
    }

    public boolean checkHdrFeatureValid(Context context, String key) throws FeatureException {
        return checkLicense("hdr");
    }

    public boolean checkVrFeatureValid(Context context, String appId) throws FeatureException {
        return checkLicense("vr");
    }

    private static boolean checkLicense(String feature) throws FeatureException {
        if (!LicenseManager.isValid()) {
            throw new FeatureException(-1, "license does not allow feature " + feature
                    + ", errcode " + LicenseManager.getErrCode());
        }
        return true;
    }
}
