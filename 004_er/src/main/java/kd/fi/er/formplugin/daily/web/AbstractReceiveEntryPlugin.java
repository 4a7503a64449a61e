package kd.fi.er.formplugin.daily.web;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Base of the plugins that handle the receiving (account) entry of the expense bills.
 */
public abstract class AbstractReceiveEntryPlugin extends AbstractBillPlugIn {
}
