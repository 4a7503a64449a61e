// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.list;

/** The view of a list on mobile. */
public interface IMobileListView extends IListView {
}
