package kd.fi.er.formplugin.mobile;

import java.io.Serializable;
import java.util.List;

/**
 * One status tab of a mobile bill list: the tab key, the bill statuses it shows and its caption.
 * "E1" and "E2" split the audited status E into bills still to be paid (encashamount > 0) and
 * bills paid off.
 */
public class MobileListStateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The key of this tab, e.g. "E1" or "E2" for the two halves of audited status E.
     */
    private final String tabKey;
    private final List<String> stateList;
    private final MultiLang caption;

    public MobileListStateInfo(String tabKey, List<String> stateList, MultiLang caption) {
        this.tabKey = tabKey;
        // The list is kept as given, so later changes to the caller's list show up in this tab.
        this.stateList = stateList;
        this.caption = caption;
    }

    public String getTabKey() {
        return tabKey;
    }

    public List<String> getStateList() {
        return stateList;
    }

    public MultiLang getCaption() {
        return caption;
    }
}
