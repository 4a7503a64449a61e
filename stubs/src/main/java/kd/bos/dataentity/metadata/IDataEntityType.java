// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** The type of a data entity: its name and the properties it knows. */
public interface IDataEntityType {
    String getName();

    String getAlias();

    String getDBRouteKey();

    IDataEntityType getParent();

    IDataEntityProperty getPrimaryKey();

    DataEntityPropertyCollection getProperties();
}
