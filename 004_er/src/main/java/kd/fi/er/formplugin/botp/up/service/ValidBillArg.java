/*
 * Carries one source-bill query for the pull service: the entity, the select-field string and the
 * filters, fixed at construction and read back through getters.
 */
package kd.fi.er.formplugin.botp.up.service;

import kd.bos.orm.query.QFilter;

/***
 * 查询可上拉源单的参数：源单实体、查询字段(需含 billid、entryid)与过滤条件
 *
 */
public class ValidBillArg {

    private final String entityName;
    private final String selectField;
    /**
     * Stored as given without a copy, so later changes to the caller's array show through
     * getQFilters.
     */
    private final QFilter[] qFilters;

    public ValidBillArg(String entityName, String selectField, QFilter[] qFilters) {
        this.entityName = entityName;
        this.selectField = selectField;
        this.qFilters = qFilters;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectField() {
        return selectField;
    }

    public QFilter[] getQFilters() {
        return qFilters;
    }
}
