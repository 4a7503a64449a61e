// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.log.api;

import java.util.List;

/** The operation log service. */
public interface ILogService {
    void addBatchLog(List<AppLogInfo> logs);
}
