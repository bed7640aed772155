package com.cysara.dpm;

/**
 * The binder interface of DpmService.
 * @hide
 */
interface IDpmService {
    int setTCMFeature(int value);
    int getTCMFeatureEnabled();
    int updateFdConfigParams(int delayTime, int screenOnTime, int screenOffTime,
            int tetheringTime);
    int updateFdConfigParamsXSlot(int slotId, int delayTime, int screenOnTime,
            int screenOffTime, int tetheringTime);
}
