// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.license.api;

/** The answer of the licence service: whether there is a licence, and why not. */
public class LicenseCheckResult {
    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }
}
