/*
 * Writes a trip model into bill data: the caller passes the shared existing-data model first, then
 * calls generateData, which may throw TripException.
 */
package kd.fi.er.business.trip.dao;

import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.ExistDataModel;
import kd.fi.er.business.trip.model.IDataModel;

/**
 * 商旅集成模型数据落库处理：把模型映射到存量或新建的单据数据上
 */
public interface IDataHandleDao {

    void setExistDataModel(ExistDataModel existData);

    void generateData(IDataModel dataModel) throws TripException;
}
