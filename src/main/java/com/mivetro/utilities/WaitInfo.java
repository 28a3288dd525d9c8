/*
 * Mutable holder for an ad type, placement name and show flag; the empty constructor leaves them
 * null, null and false.
 */
package com.mivetro.utilities;

import com.mivetro.constants.AdType;

public class WaitInfo {
    public AdType adType;
    public String placementName;
    public boolean show;

    public WaitInfo() {
    }

    public WaitInfo(AdType adType, String placementName, boolean show) {
        this.placementName = placementName;
        this.show = show;
        this.adType = adType;
    }
}
