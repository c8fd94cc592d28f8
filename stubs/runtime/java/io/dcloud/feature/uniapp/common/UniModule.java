package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app runtime's native module base class. The runtime binds each module to
 * the page instance that created it through mUniSDKInstance.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
