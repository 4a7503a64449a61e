package kd.fi.er.business.task.datacheck.framework;

import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 数据检查来源: the bills of an entity to check, the fields to load and the filters choosing them.
 */
public class CheckSourceInfo {

    private final String entityName;

    /**
     * The set and array are kept as given, not copied; later changes to them show through.
     */
    private final Set<String> preparePropertys;

    private final QFilter[] filters;

    public CheckSourceInfo(String entityName, Set<String> preparePropertys, QFilter[] filters) {
        this.entityName = entityName;
        this.preparePropertys = preparePropertys;
        this.filters = filters;
    }

    public String getEntityName() {
        return entityName;
    }

    public Set<String> getPreparePropertys() {
        return preparePropertys;
    }

    public QFilter[] getFilters() {
        return filters;
    }
}
