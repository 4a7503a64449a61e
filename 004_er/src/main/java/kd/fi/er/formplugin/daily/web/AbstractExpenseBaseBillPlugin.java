package kd.fi.er.formplugin.daily.web;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Base of the web expense bill plugins (reimbursement, apply-pay, cost sharing).
 */
public abstract class AbstractExpenseBaseBillPlugin extends AbstractBillPlugIn {
}
