package kd.fi.er.business.trip.supplier.didi.systemexternal;

import com.alibaba.fastjson.JSONObject;

/**
 * 滴滴分页接口的下一页偏移量计算
 */
public interface IOffsetCaculateAble {

    /**
     * @param initOffset 当前页偏移量
     * @param maxLength  每页条数
     * @param data       当前页返回的数据
     * @return 下一页偏移量
     */
    Object caculateOffset(Object initOffset, int maxLength, JSONObject data);
}
