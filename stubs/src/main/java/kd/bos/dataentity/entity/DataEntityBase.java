// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.entity;

/** Base of the data entities: what every entity has is a primary key. */
public abstract class DataEntityBase implements java.io.Serializable {
    public abstract Object getPkValue();
}
