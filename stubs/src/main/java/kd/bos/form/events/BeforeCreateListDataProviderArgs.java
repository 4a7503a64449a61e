// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs {
    private Object source;
    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) {
        this.source = source;
    }
    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }
    public Object getSource() {
        return source;
    }
}
