/*
 * Describes how to read one paged supplier response and how to reach the next page. It holds the
 * data node name, the optional records list inside that node, the request parameter that carries
 * the offset, the page size and the offset strategy. initOffset is the only field with a setter,
 * so one instance can hold the current offset while pages are fetched. DefaultOffsetCaculation is
 * the count-based strategy defined here.
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import com.alibaba.fastjson.JSONObject;

/**
 * 滴滴接口返回报文的解析结构：数据节点、记录列表节点、偏移量参数及分页方式
 * 记录列表节点为空时，数据节点整体作为一条结果
 */
public class TripJSONAnalysisConstruct {

    /**
     * 返回报文中的数据节点
     */
    private final String dataProName;
    /**
     * 数据节点中的记录列表节点
     */
    private final String recordsProName;
    /**
     * 请求中的偏移量参数名
     */
    private final String offsetProName;
    /**
     * 当前偏移量
     */
    private Object initOffset;
    /**
     * 每页条数
     */
    private final int maxLength;
    /**
     * Strategy asked for the next page's offset; it is given the current offset, the page size and
     * the current page's data.
     */
    private final IOffsetCaculateAble offsetCaculate;

    public TripJSONAnalysisConstruct(String dataProName, String recordsProName, String offsetProName, Object initOffset,
            int maxLength, IOffsetCaculateAble offsetCaculate) {
        this.dataProName = dataProName;
        this.recordsProName = recordsProName;
        this.offsetProName = offsetProName;
        this.initOffset = initOffset;
        this.maxLength = maxLength;
        this.offsetCaculate = offsetCaculate;
    }

    public String getDataProName() {
        return dataProName;
    }

    public String getRecordsProName() {
        return recordsProName;
    }

    public String getOffsetProName() {
        return offsetProName;
    }

    public Object getInitOffset() {
        return initOffset;
    }

    public void setInitOffset(Object initOffset) {
        this.initOffset = initOffset;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public IOffsetCaculateAble getOffsetCaculate() {
        return offsetCaculate;
    }

    /**
     * 按条数分页：下一页偏移量为当前偏移量加每页条数
     */
    public static class DefaultOffsetCaculation implements IOffsetCaculateAble {

        @Override
        public Object caculateOffset(Object initOffset, int maxLength, JSONObject data) {
            // A null offset counts as 0, and any other value is parsed from its toString. For
            // example, "20" or 20 with maxLength 50 gives 70, and non-numeric text throws
            // NumberFormatException. The page data is not consulted.
            int offset = initOffset == null ? 0 : Integer.parseInt(initOffset.toString());
            return offset + maxLength;
        }
    }
}
