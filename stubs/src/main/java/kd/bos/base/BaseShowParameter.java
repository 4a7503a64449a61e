// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** What a base data form is opened with. */
public class BaseShowParameter extends BillShowParameter {
}
