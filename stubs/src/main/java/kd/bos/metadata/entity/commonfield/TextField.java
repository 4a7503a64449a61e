// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.entity.commonfield;

/** A text field. */
public class TextField extends Field {
}
