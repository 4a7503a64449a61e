// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity;

public class ThreeTuple<A, B, C> {
    public ThreeTuple(Object serialNos, Object successDatas, Object failDatas) {
    }
    public Object item3;
    public Object item2;
    public Object item1;
}
