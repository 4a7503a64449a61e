// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.algo;

/** The type of a field of a row set. */
public enum DataType {
    StringType,
    BooleanType,
    LongType,
    BigDecimalType
}
