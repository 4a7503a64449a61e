// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form;

/** The view of a mobile form. */
public interface IMobileView extends IFormView {
}
