/*
 * Stand-in for the vendor media player SDK's feature error: -1 the licence does not allow the
 * feature, -2 the SDK lacks it.
 */
package com.baidu.cloud.media.player.feature;

public class FeatureException extends Exception {

    private final int mErrCode;

    public FeatureException(int errCode, String errMsg) {
        super(errMsg);
        mErrCode = errCode;
    }

    public int getFeatureErrCode() {
        return mErrCode;
    }

    public String getFeatureErrMsg() {
        return getMessage();
    }
}
