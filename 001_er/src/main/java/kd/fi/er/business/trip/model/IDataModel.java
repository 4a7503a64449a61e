package kd.fi.er.business.trip.model;

import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.service.validate.Validate;

/**
 * 商旅集成数据模型：先登记存量数据过滤条件，统一查询存量数据后再生成单据数据
 */
public interface IDataModel {

    /**
     * 登记查询存量数据的过滤条件
     */
    void addExistDataFilter(ExistDataModel existData);

    /**
     * 生成(更新)单据数据
     */
    void generateData() throws TripException;

    /**
     * 必录校验
     */
    Validate validate();
}
