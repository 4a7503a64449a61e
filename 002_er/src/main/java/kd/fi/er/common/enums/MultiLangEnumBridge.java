package kd.fi.er.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Carries the default text of an enum label with its resource id and system type, so the label is
 * looked up in the current language each time it is read.
 */
public class MultiLangEnumBridge {

    private String description;

    private String resourceID;

    private String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * The default text as given, not looked up.
     */
    public String getDescription() {
        return description;
    }

    /**
     * The text in the current language, the default text where the resource has none.
     */
    public String loadKDString() {
        // Looked up on every call, so the text follows the current language, not the language in
        // use when the bridge was made.
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
