// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

/** User texts: there are no translations here, so a text is returned as the code gives it, its %s places filled. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (java.util.IllegalFormatException e) {
            return text;
        }
    }

    public static LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new LocaleString(text);
    }

    public static String getLanguage() {
        return LocaleString.CURRENT;
    }
}
