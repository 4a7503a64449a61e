package kd.fi.er.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Base of the trip reimbursement bill plugins, web and mobile.
 */
public abstract class AbstractTripReimburseBillEditNew extends AbstractBillPlugIn {

    /**
     * The bill type of the form being shown; null when the form maps to no bill type.
     */
    protected abstract String getBillTypeId();
}
