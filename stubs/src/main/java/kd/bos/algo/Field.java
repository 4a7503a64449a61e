// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.algo;

/** A field of a row set: its name and type. */
public class Field {
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name;
    }
}
