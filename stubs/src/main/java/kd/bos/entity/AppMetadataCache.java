// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

import java.util.List;

/** Applications: an application is known by its number; there are no menus here. */
public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber, appNumber);
    }
    public static AppMenuInfo getAppMenuInfo(String appID, String checkedNodeID) {
        return null;
    }
    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appID) {
        return new java.util.ArrayList<>();
    }
}
