package com.megvii.idcardquality;

import android.content.Context;

/**
 * Stand-in (com.megvii ID-card quality SDK, not served by any registry): the licence check of the
 * ID-card quality detector. No valid licence exists here and none is ever stored, so
 * checkCachedLicense always answers 0 (no time left on a licence).
 */
public class IDCardQualityLicenseManager {

    private final Context context;

    public IDCardQualityLicenseManager(Context context) {
        this.context = context;
    }

    /** Seconds left on the cached licence: 0, there is none. */
    public long checkCachedLicense() {
        return 0;
    }
}
