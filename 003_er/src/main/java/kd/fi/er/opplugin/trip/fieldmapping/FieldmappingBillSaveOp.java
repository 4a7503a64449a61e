/*
 * Validates a field-mapping bill before save, then rewrites its two JSON sample fields.
 * onAddValidators registers one validator that checks each bill in turn. It checks that the sample
 * texts parse as JSON objects and that the plugin text contains '#'. It checks that brackets
 * balance without nesting in the enabled query and filter rows, and that paging values are
 * digit-only. It checks that enabled mapping rows have unique targets, required source fields and
 * exactly one primary key. Each check adds its message to the failing bill and carries on, so one
 * bill can report several problems; beforeExecuteOperationTransaction then passes each non-empty
 * sample through TripSyncLogUtils.genClobJsonStr and stores the result back.
 */
package kd.fi.er.opplugin.trip.fieldmapping;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 字段映射保存前校验
 */
public class FieldmappingBillSaveOp extends AbstractOperationServicePlugIn{

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Every bill in the batch is checked on its own, and each message is attached to
                // the bill it concerns rather than to the batch.
                ExtendedDataEntity[] billEntitys = this.getDataEntities();
                for(ExtendedDataEntity billEntity: billEntitys) {
                    DynamicObject bill = billEntity.getDataEntity();
                    //请求参数报文示例格式校验
                    String paramsjson_tag = bill.getString("paramsjson_tag");
                    // A null or empty sample is allowed; only a filled-in sample must parse, and
                    // any exception thrown while parsing becomes the error.
                    if(null!=paramsjson_tag&&!paramsjson_tag.isEmpty()) {
                        try {
                            // The parsed object is discarded; the call is made only to see whether
                            // it throws.
                            JSON.parseObject(paramsjson_tag);
                        }catch(Exception e) {
                            addErrorMessage(billEntity
                                ,ResManager.loadKDString("请求参数报文示例格式只能是为JsonObject。"
                                    ,"FieldmappingBillSaveOp_08"
                                    ,"fi-er-opplugin",new Object[]{}));
                        }
                    }
                    //返回数据报文示例格式校验
                    String datajson_tag = bill.getString("datajson_tag");
                    // Same rule as the request sample, applied to the returned-data sample with
                    // its own message.
                    if(null!=datajson_tag&&!datajson_tag.isEmpty()) {
                        try {
                            JSON.parseObject(datajson_tag);
                        }catch(Exception e) {
                            addErrorMessage(billEntity
                                ,ResManager.loadKDString("返回数据报文示例格式只能是为JsonObject。"
                                    ,"FieldmappingBillSaveOp_07"
                                    ,"fi-er-opplugin",new Object[]{}));
                        }
                    }
                    //插件或插件格式不正确
                    String classforname = bill.getString("classforname");
                    // Null, empty or any text without '#' is rejected; only the presence of the
                    // separator is checked, not what stands on either side of it.
                    if(null==classforname||!classforname.contains("#")) {
                        addErrorMessage(billEntity
                            ,ResManager.loadKDString("请填写插件或插件格式不正确。"
                                ,"FieldmappingBillSaveOp_14"
                                ,"fi-er-opplugin"
                                ,new Object[]{}));
                    }


                    //查询条件配置错误
                    DynamicObjectCollection queryentry = bill.getDynamicObjectCollection("queryentry");
                    // An absent or empty query table skips every query check, including the
                    // bracket balance.
                    if(null!=queryentry&&!queryentry.isEmpty())
                    {
                        // count is the number of open brackets among enabled rows and may only be
                        // 0 or 1, so nesting is refused. Example: rows '(', none, ')' give 1, 1, 0
                        // and pass; rows '(', '(' reach 2 and fail on the second row.
                        int count = 0;
                        for(int i=0;i<queryentry.size();i++) {
                            DynamicObject query = queryentry.get(i);
                            // Rows whose querystatus is not '1' are skipped entirely, brackets and
                            // paging values included, though i+1 in messages still counts them as
                            // rows.
                            if("1".equals(query.getString("querystatus"))) {
                                if("(".equals(query.getString("queryleftbracket"))) {
                                    count++;
                                }
                                // Tested after this row's '(' is added but before its ')' is
                                // subtracted, so one row holding both brackets passes from 0 yet
                                // fails if a bracket is already open.
                                if(count>1) {
                                    addErrorMessage(billEntity
                                        ,ResManager.loadKDString("查询条件配置错误，左右括号不一致。"
                                            ,"FieldmappingBillSaveOp_04"
                                            ,"fi-er-opplugin",new Object[]{}));
                                }
                                if(")".equals(query.getString("queryrightbracket"))) {
                                    count--;
                                }
                                // A ')' with nothing open makes the count negative; e.g. rows ')'
                                // then '(' go -1 then 0.
                                if(count<0) {
                                    addErrorMessage(billEntity
                                        ,ResManager.loadKDString("查询条件配置错误，左右括号不一致。"
                                            ,"FieldmappingBillSaveOp_04"
                                            ,"fi-er-opplugin",new Object[]{}));
                                }
                                String queryfield = query.getString("queryfield");
                                // StringUtils.isNumeric accepts digits only and gives false for
                                // null or empty, so '10' passes while '-1', '1.5' or a blank value
                                // fail. The row shown is i+1, the 1-based position in the whole
                                // table.
                                if (queryfield.equals("pageIndex")  &&  !StringUtils.isNumeric(query.getString("queryvalue"))   )
                                {
                                    addErrorMessage(billEntity
                                            ,ResManager.loadKDString("第%s行,当字段是pageIndex时，值请填入整数。"
                                            ,"FieldmappingBillSaveOp_15"
                                            ,"fi-er-opplugin",new Object[]{i+1}));
                                }
                                if (queryfield.equals("pageSize")  &&  !StringUtils.isNumeric(query.getString("queryvalue"))   )
                                {
                                    addErrorMessage(billEntity
                                            ,ResManager.loadKDString("第%s行,当字段是pageSize时，值请填入整数。"
                                            ,"FieldmappingBillSaveOp_13"
                                            ,"fi-er-opplugin",new Object[]{i+1}));
                                }
                            }
                        }
                        // Brackets still open after the last enabled row, e.g. a lone '(', are
                        // reported here.
                        if(count>0) {
                            addErrorMessage(billEntity
                                ,ResManager.loadKDString("查询条件配置错误，左右括号不一致。"
                                    ,"FieldmappingBillSaveOp_04"
                                    ,"fi-er-opplugin",new Object[]{}));
                        }
                    }

                    //数据过滤配置错误
                    DynamicObjectCollection filterentry = bill.getDynamicObjectCollection("filterentry");
                    if(null!=filterentry&&!filterentry.isEmpty()) {
                        // Same counting as the query table, over rows whose filterstatus is '1':
                        // at most one level open at a time, never below zero, and zero at the end.
                        int count = 0;
                        for(DynamicObject dynamicObject : filterentry) {
                            if(!"1".equals(dynamicObject.getString("filterstatus"))) {
                                continue;
                            }
                            if("(".equals(dynamicObject.getString("filterleftbracket"))) {
                                count++;
                            }
                            if(count>1) {
                                addErrorMessage(billEntity
                                    ,ResManager.loadKDString("数据过滤配置错误，左右括号数量不一致。"
                                        ,"FieldmappingBillSaveOp_01"
                                        ,"fi-er-opplugin",new Object[]{}));
                            }
                            if(")".equals(dynamicObject.getString("filterrightbracket"))) {
                                count--;
                            }
                            if(count<0) {
                                addErrorMessage(billEntity
                                    ,ResManager.loadKDString("数据过滤配置错误，左右括号数量不一致。"
                                        ,"FieldmappingBillSaveOp_01"
                                        ,"fi-er-opplugin",new Object[]{}));
                            }
                        }
                        if(count>0) {
                            addErrorMessage(billEntity
                                ,ResManager.loadKDString("数据过滤配置错误，左右括号数量不一致。"
                                    ,"FieldmappingBillSaveOp_01"
                                    ,"fi-er-opplugin",new Object[]{}));
                        }
                    }
                    //字段映射
                    DynamicObjectCollection fieldmapentry = bill.getDynamicObjectCollection("fieldmapentry");
                    if(null!=fieldmapentry&&!fieldmapentry.isEmpty())
                    {
                        int pkcount = 0;
                        // Targets already seen on enabled rows. The first row using a target is
                        // accepted, and each later row with the same target is reported with its
                        // 1-based position and the field name.
                        List<String> fileds = new ArrayList<String>(fieldmapentry.size());
                        for(int i=0;i<fieldmapentry.size();i++) {
                            DynamicObject fieldmap = fieldmapentry.get(i);
                            if("1".equals(fieldmap.getString("mapstatus"))) {
                                // Primary keys are counted only on enabled rows; the total is
                                // judged after the loop.
                                Boolean mapprimarykey = fieldmap.getBoolean("mapprimarykey");
                                if(mapprimarykey) {
                                    pkcount++;
                                }
                                String maptargetfield = fieldmap.getString("maptargetfield");
                                if(fileds.contains(maptargetfield)) {
                                    addErrorMessage(billEntity
                                        ,String.format("%1$s%2$s%3$s%4$s%5$s",
                                            ResManager.loadKDString("字段映射第"
                                                ,"FieldmappingBillSaveOp_05"
                                                ,"fi-er-opplugin",new Object[]{})
                                            ,(i+1)
                                            ,ResManager.loadKDString("行，目标单字段。"
                                                ,"FieldmappingBillSaveOp_06"
                                                ,"fi-er-opplugin",new Object[]{})
                                            ,maptargetfield
                                            ,ResManager.loadKDString("重复。"
                                                ,"FieldmappingBillSaveOp_09"
                                                ,"fi-er-opplugin",new Object[]{})));
                                }else {
                                    fileds.add(maptargetfield);
                                }
                                String maptype = fieldmap.getString("maptype");
                                String fmapsourcefield = fieldmap.getString("mapsourcefield");
                                // maptype '1' requires a source field that is non-blank after
                                // trimming; other types need none. The message places the row
                                // number between two localized fragments.
                                if(null!=maptype&&"1".equals(maptype)&&(null==fmapsourcefield||fmapsourcefield.trim().isEmpty())) {
                                    addErrorMessage(billEntity
                                        ,String.format("%1$s%2$s%3$s",
                                            ResManager.loadKDString("字段映射第"
                                                ,"FieldmappingBillSaveOp_05"
                                                ,"fi-er-opplugin",new Object[]{})
                                            ,(i+1)
                                            ,ResManager.loadKDString("行，取值方式为源单字段，源单字段的值必填。"
                                                ,"FieldmappingBillSaveOp_10"
                                                ,"fi-er-opplugin",new Object[]{})));
                                }
                                String maptypeext = fieldmap.getString("maptypeext");
                                String mapsourcefieldext = fieldmap.getString("mapsourcefieldext");
                                // Same rule for the extension pair maptypeext and
                                // mapsourcefieldext, checked apart from the main pair, so one row
                                // can raise both messages.
                                if(null!=maptypeext&&"1".equals(maptypeext)&&(null==mapsourcefieldext||mapsourcefieldext.trim().isEmpty())) {
                                    addErrorMessage(billEntity
                                        ,String.format("%1$s%2$s%3$s",
                                            ResManager.loadKDString("字段映射第"
                                                ,"FieldmappingBillSaveOp_05"
                                                ,"fi-er-opplugin",new Object[]{})
                                            ,(i+1)
                                            ,ResManager.loadKDString("行，取值方式(二开)为源单字段，源单字段(二开)的值必填。"
                                                ,"FieldmappingBillSaveOp_11"
                                                ,"fi-er-opplugin",new Object[]{})));
                                }
                            }
                        }
                        // Zero also covers a table in which every mapping row is disabled; an
                        // empty table never reaches this check.
                        if(pkcount==0) {
                            addErrorMessage(billEntity,ResManager.loadKDString("字段映射未设置主键。","FieldmappingBillSaveOp_02","fi-er-opplugin",new Object[]{}));
                        }
                        if(pkcount>1) {
                            addErrorMessage(billEntity,ResManager.loadKDString("字段映射不能设置多个主键。","FieldmappingBillSaveOp_03","fi-er-opplugin",new Object[]{}));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only non-empty samples are rewritten; null or empty values stay as they are. The
        // validator sees the text as entered, and the value returned by
        // TripSyncLogUtils.genClobJsonStr replaces it on the entity being saved.
        DynamicObject[] objects = e.getDataEntities();
        for (DynamicObject d : objects) {
            String paramsjson_tag=d.getString("paramsjson_tag");
            if(null!=paramsjson_tag&&!paramsjson_tag.isEmpty()) {
                d.set("paramsjson_tag", TripSyncLogUtils.genClobJsonStr(paramsjson_tag));
            }
            String datajson_tag=d.getString("datajson_tag");
            if(null!=datajson_tag&&!datajson_tag.isEmpty()) {
                d.set("datajson_tag", TripSyncLogUtils.genClobJsonStr(datajson_tag));
            }

        }
    }


}
