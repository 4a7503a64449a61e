/*
 * Abstract output-function base that passes a primary key to the template constructor, reports the
 * function code tripReqBillInvoke and returns a null supplier.
 */
package kd.fi.er.business.trip.service.function;

import kd.fi.er.business.trip.service.function.template.OutPutFunctionTemp;

public abstract class AbstractMealApplicationBillInvoke<T> extends OutPutFunctionTemp {
    public AbstractMealApplicationBillInvoke() {
    }

    public AbstractMealApplicationBillInvoke(Object pk) {
        super(pk);
    }

    protected String supplier() {
        return null;
    }

    protected String function() {
        return "tripReqBillInvoke";
    }
}
