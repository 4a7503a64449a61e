// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

/** The DeleteEntry operation on an entry. */
public class DeleteEntry extends FormOperate {
}
