// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {
    public static FormatObject getUserFormat(Long userId) {
        return new kd.bos.entity.format.FormatObject();
    }
}
