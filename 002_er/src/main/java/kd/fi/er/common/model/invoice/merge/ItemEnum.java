package kd.fi.er.common.model.invoice.merge;

/**
 * Where an invoice detail's expense item comes from: the expense item base data or the trip
 * expense item base data, with the entity and the fields read from it.
 */
public enum ItemEnum {
    /**
     * The offset flag field is named offset on expense items but isoffset on trip items, so always
     * read the name from the constant.
     */
    EXPENSE_ITEM("er_expenseitemedit", "number", "offset"),//费用项目
    TRIP_ITEM("er_tripexpenseitem", "number", "isoffset");//差旅项目

    private final String entityName;
    private final String numberName;
    private final String offsetName;

    ItemEnum(String entityName, String numberName, String offsetName) {
        this.entityName = entityName;
        this.numberName = numberName;
        this.offsetName = offsetName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getNumberName() {
        return numberName;
    }

    public String getOffsetName() {
        return offsetName;
    }
}
