package com.megvii.licensemanager;

import android.content.Context;

import com.megvii.idcardquality.IDCardQualityLicenseManager;

/**
 * Stand-in (com.megvii licence manager, not served by any registry): fetches the licence of the
 * registered licence manager from the licence server. The licence server refuses every request
 * (no valid licence exists here), so no licence is stored.
 */
public class Manager {

    private final Context context;
    private IDCardQualityLicenseManager licenseManager;

    public Manager(Context context) {
        this.context = context;
    }

    public void registerLicenseManager(IDCardQualityLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /** Asks the licence server for uuid's licence: refused, so nothing is stored; returns false. */
    public boolean takeLicenseFromNetwork(String uuid) {
        return false;
    }
}
