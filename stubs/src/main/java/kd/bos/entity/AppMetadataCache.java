// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

import java.util.List;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return null;
    }
    public static AppMenuInfo getAppMenuInfo(String appID, String checkedNodeID) {
        return null;
    }
    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appID) {
        return null;
    }
}
