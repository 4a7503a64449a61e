// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mvc.bill;

import kd.bos.form.IMobileView;

/** The view of a bill form on mobile. */
public class MobileBillView extends BillView implements IMobileView {
}
