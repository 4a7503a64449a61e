// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/** A web API plug-in of a bill: it serves a custom call with its parameters. */
public interface IBillWebApiPlugin {
    default ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }
}
