/*
 * Reads the whole bill entity, collects names into an insertion-ordered set so each text appears
 * once in first-found order, joins them with the separator, and writes the result only when
 * something was collected and the current description is blank. Bills with neither a trip entry
 * nor an expense entry are never changed.
 */
package kd.fi.er.formplugin.web;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Fills a blank bill description from the bill: the trips (from-to cities, else the trip expense
 * items) of a trip reimbursement, the expense items of the expense rows of other bills.
 */
public class ErTripReimAutoWriteDescription {

    private static final String DESCRIPTION = "description";
    private static final String SEPARATOR = "、";

    public static void setDiscription(IFormView view) {
        IDataModel model = view.getModel();
        // Forms without a description field are left untouched.
        if (model.getProperty(DESCRIPTION) == null) {
            return;
        }
        DynamicObject bill = model.getDataEntity(true);
        Set<String> parts = new LinkedHashSet<>();
        if (bill.containsProperty("tripentry")) {
            for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
                DynamicObject from = trip.containsProperty("from") ? trip.getDynamicObject("from") : null;
                DynamicObject to = trip.containsProperty("to") ? trip.getDynamicObject("to") : null;
                // A trip row needs both cities for the route text; otherwise its trip expense item
                // name is used, and a row lacking that property adds nothing.
                if (from != null && to != null) {
                    parts.add(from.getString("name") + "-" + to.getString("name"));
                } else if (trip.containsProperty("tripexpenseitem")) {
                    addName(parts, trip.getDynamicObject("tripexpenseitem"));
                }
            }
            // The head expense item is used only when no trip row contributed anything.
            if (parts.isEmpty() && bill.containsProperty("headexpenseitem")) {
                addName(parts, bill.getDynamicObject("headexpenseitem"));
            }
        } else if (bill.containsProperty("expenseentryentity")) {
            DynamicObjectCollection expenseEntry = bill.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject expense : expenseEntry) {
                addName(parts, expense.getDynamicObject("expenseitem"));
            }
        }
        Object current = model.getValue(DESCRIPTION);
        // An existing non-blank description is never overwritten; e.g. trips A-B, A-B and B-C give
        // "A-B、B-C" because the set drops the repeat.
        if (!parts.isEmpty() && (current == null || current.toString().trim().isEmpty())) {
            model.setValue(DESCRIPTION, String.join(SEPARATOR, parts));
        }
    }

    /**
     * Skips a null item or an item whose name is null, so empty entries do not add a blank part.
     */
    private static void addName(Set<String> parts, DynamicObject basedata) {
        if (basedata != null && basedata.getString("name") != null) {
            parts.add(basedata.getString("name"));
        }
    }
}
