// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

import java.util.List;
import kd.bos.entity.filter.FilterField;

public class EntityTypeUtil {
    public List<FilterField> getFilterFields(MainEntityType entityType, boolean flag) {
        return null;
    }
}
