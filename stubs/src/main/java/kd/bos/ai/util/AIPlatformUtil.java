// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ai.util;

import kd.bos.form.IFormView;

public class AIPlatformUtil {
    public static void invokeAIRobot(IFormView iFormView) {
    }
}
