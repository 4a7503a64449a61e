// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/** The licence service: there is no licence here, so every check answers "no licence". */
public class LicenseServiceHelper {
    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(false, "no licence for " + groupNumber);
    }
}
