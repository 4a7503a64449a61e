// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;

public class ConvertServiceHelper {
    public static ConvertOperationResult pushAndSave(PushArgs pushArgs) {
        return null;
    }
    public static ConvertOperationResult draw(DrawArgs args) {
        return null;
    }
}
