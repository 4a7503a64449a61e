// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Builds the parameter of a selection list over an entity. */
public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String entityName, boolean multiSelect) {
        return createShowListForm(entityName, multiSelect, 0);
    }

    public static ListShowParameter createShowListForm(String entityName, boolean multiSelect, int f7Style) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entityName);
        p.setMultiSelect(multiSelect);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
