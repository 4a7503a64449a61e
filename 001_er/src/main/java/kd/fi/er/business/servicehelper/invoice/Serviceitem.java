package kd.fi.er.business.servicehelper.invoice;

/**
 * 发票设置的服务项目. The code stored in the "serviceitem" fields of the invoice settings, the
 * invoice apply bills and the checking bills is the constant's name (several items of one invoice
 * are stored comma-joined).
 */
public enum Serviceitem {
    /** 票价 */
    TICKET,
    /** 服务费 */
    SERVICE,
    /** 保险费 */
    INSURANCE,
    /** 行程单 */
    ITINERARY,
    /** 行程单退票 */
    TICKREFUND;

    /** The stored code. */
    public String getName() {
        // Renaming a constant changes the stored code, and existing data would no longer match.
        return name();
    }

    /** The stored code, used as a map key. */
    public String getValue() {
        return name();
    }

    /**
     * The item of a stored code.
     *
     * @param value the stored code
     * @return the item, null for an empty or unknown code
     */
    public static Serviceitem getItem(Object value) {
        if (value == null) {
            return null;
        }
        // Trimmed so padded codes match. Matching is case-sensitive, and a comma-joined value
        // matches no item.
        String code = value.toString().trim();
        for (Serviceitem item : values()) {
            if (item.name().equals(code)) {
                return item;
            }
        }
        return null;
    }
}
