// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

public class PermissionFilterUtil {
    public static QFilter getSpecialDataPermissionFilter(String appId, String entityKey, String text, ITimeService timeService, IUserService userService) {
        return null;
    }
}
