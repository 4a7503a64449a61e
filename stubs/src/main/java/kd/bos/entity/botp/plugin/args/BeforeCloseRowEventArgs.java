// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.plugin.args;

/** A source row is about to be closed by the write-back. */
public class BeforeCloseRowEventArgs {
}
