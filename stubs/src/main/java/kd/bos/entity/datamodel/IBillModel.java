// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** The data model of a bill form: loads a stored bill, or takes a pushed one. */
public interface IBillModel extends IDataModel {
    void load(Object pkId);

    void push(DynamicObject pushed);

    boolean isFromImport();
}
