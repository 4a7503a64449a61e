// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mvc.list;

import kd.bos.list.IMobileListView;

/** The view of a list on mobile. */
public class MobileListView extends AbstractListView implements IMobileListView {
}
