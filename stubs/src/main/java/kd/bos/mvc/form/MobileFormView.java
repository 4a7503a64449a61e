// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mvc.form;

import kd.bos.form.IMobileView;

/** The view of a form on mobile. */
public class MobileFormView extends FormView implements IMobileView {
}
