// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.operate;

/** The New operation of a form. */
public class New extends FormOperate {
}
