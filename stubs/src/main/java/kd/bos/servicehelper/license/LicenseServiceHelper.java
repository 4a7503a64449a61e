// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkPerformGroup(String number) {
        return null;
    }
}
