package kd.fi.er.common.model.invoice;

/**
 * How expense rows and the invoices linked to them relate: one to one, one row to many invoices,
 * many rows to one invoice, or many to many.
 */
public enum ItemInvoiceRelationEnum {
    IsOneForOne,
    IsOneForN,
    IsNForOne,
    /**
     * The only case where neither side is limited to one.
     */
    IsNForN
}
