package kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日志字段获取接口，每种单据类别一个实现类
 */
public interface ErDataLogHandle {
    /**
     * 获取单据头上需要记录的字段
     */
    HashSet<String> getHeadFields();

    /**
     * 获取费用明细上需要记录的字段
     */
    HashSet<String> getExpenseEntryFields();

    /**
     * 获取核算维度分录上需要记录的字段
     */
    HashSet<String> getAccountEntryFields();

    /**
     * 获取单据的json数据
     */
    JSONObject getbillJsonObj(DynamicObject dataEntity);

    /**
     * 获取对应单据类别的处理类
     */
    ErDataLogHandle getHandle();
}
