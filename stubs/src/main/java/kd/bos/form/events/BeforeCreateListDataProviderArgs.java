// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs {
    public void setListDataProvider(ListDataProvider listDataProvider) {
    }
    public Object getSource() {
        return null;
    }
}
