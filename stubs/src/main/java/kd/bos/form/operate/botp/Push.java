// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.operate.botp;

import kd.bos.form.operate.FormOperate;

/** The Push operation between bills. */
public class Push extends FormOperate {
}
