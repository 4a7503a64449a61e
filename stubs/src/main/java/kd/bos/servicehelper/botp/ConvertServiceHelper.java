// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import standin.Conversions;

/** Converts source bills to target bills: push saves them, draw hands them to the open target page. */
public class ConvertServiceHelper {
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        return Conversions.convert(args, true);
    }

    public static ConvertOperationResult draw(DrawArgs args) {
        return Conversions.convert(args, false);
    }
}
