// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form;

/** The button that closed a message box. */
public enum MessageBoxResult {
    Yes,
    No,
    Cancel,
    OK
}
