// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

/** The model of a list: the entity it lists. */
public interface IListModel {
    String getEntityId();

    MainEntityType getDataEntityType();
}
