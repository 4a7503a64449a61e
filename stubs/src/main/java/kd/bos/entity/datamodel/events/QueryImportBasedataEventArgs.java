// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;
import kd.bos.entity.datamodel.BasedataItem;

public class QueryImportBasedataEventArgs {
    private Map<BasedataItem, List<Object>> searchResult;

    public QueryImportBasedataEventArgs() {
    }

    public Map<BasedataItem, List<Object>> getSearchResult() {
        return searchResult;
    }
}
