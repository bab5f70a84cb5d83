/*
 * Reads the device maker from Build.BRAND, upper-cased, and compares it against fixed upper-case
 * brand strings; some checks accept several brand values as one family.
 */
package com.getui.getuiflut;

import android.os.Build;
import android.util.Log;

public class DeviceUtil {

    public static String getDeviceName() {
        // Upper-casing lets a brand reported in any letter case match the upper-case literals in
        // the checks below.
        String name = Build.BRAND.toUpperCase();
        Log.e("TAG", "getDeviceName: " + name);
        return name;
    }

    public static boolean isXM() {
        String name = getDeviceName();
        return ("XIAOMI".equals(name) || "REDMI".equals(name));
    }

    public static boolean isOPPO() {
        String name = getDeviceName();
        return ("OPPO".equals(name) || "REALME".equals(name) || "ONEPLUS".equals(name));
    }

    public static boolean isVIVO() {
        String name = getDeviceName();
        return "VIVO".equals(name) || "IQOO".equals(name);
    }

    public static boolean isHUAWEI() {
        String name = getDeviceName();
        return "HUAWEI".equals(name);
    }
}
