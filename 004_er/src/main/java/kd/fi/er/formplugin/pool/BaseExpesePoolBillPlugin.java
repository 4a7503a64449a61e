package kd.fi.er.formplugin.pool;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Base of the expense pool (expense record) bill plugins.
 */
public abstract class BaseExpesePoolBillPlugin extends AbstractBillPlugIn {
}
