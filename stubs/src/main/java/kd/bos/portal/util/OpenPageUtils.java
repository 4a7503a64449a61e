// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.portal.util;

import java.util.Map;
import kd.bos.form.IFormView;

public class OpenPageUtils {
    public static void openApp(String appID, String checkedNodeID, Map<String, Object> map, IFormView iFormView) {
    }
}
