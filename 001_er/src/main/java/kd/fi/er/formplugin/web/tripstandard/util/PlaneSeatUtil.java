package kd.fi.er.formplugin.web.tripstandard.util;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Seat grade (er_seatgradestd) lookups for the vehicle standards and the invoices of trip bills.
 */
public class PlaneSeatUtil {

    private static final String SEAT_GRADE_ENTITY = "er_seatgradestd";

    /**
     * The seat grades of the vehicle attribute (2 plane, 4 train, 7 ship) whose names are among the
     * given seat grade texts (as the invoices carry them).
     */
    public static DynamicObject[] findSeatByAttribute(String attribute, Collection<String> seatGrades) {
        // An empty or null list returns an empty array without querying.
        if (seatGrades == null || seatGrades.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("attribute", "=", attribute);
        // Names must match exactly, so invoice text that differs in any character finds no grade.
        filter.and(new QFilter("name", "in", seatGrades));
        return BusinessDataServiceHelper.load(SEAT_GRADE_ENTITY, "id,attribute,number,name", new QFilter[]{filter});
    }
}
