// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

/** The row type of the link entry that records where a pushed row came from. */
public class LinkEntryType extends EntryType {
    public LinkEntryType() {
    }
}
