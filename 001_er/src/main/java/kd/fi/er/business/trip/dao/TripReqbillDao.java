/*
 * Loads one trip application by primary key and turns it into a TripReqbillModel. The model
 * carries the applier, auditor, creator, companies, departments, and one JourneyModel per trip
 * entry. Each journey keeps the lowest-numbered vehicle and its travelers. When the
 * "ctrip_PassWay_Push" switch is on, the journey also gets extra legs that leave from its
 * destination city. A missing bill returns null.
 */
package kd.fi.er.business.trip.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.dao.IErTripBaseDao;
import kd.fi.er.business.dao.factory.ErTripReqBillDaoFactory;
import kd.fi.er.business.trip.model.JourneyModel;
import kd.fi.er.business.trip.model.MulwaytoModel;
import kd.fi.er.business.trip.model.TripReqbillModel;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取出差申请单
 */
public class TripReqbillDao {

    private static final Log logger = LogFactory.getLog(TripReqbillDao.class);

    /**
     * Returns null when no bill matches the key. Otherwise it returns a model whose journey list
     * may be empty but is never null.
     */
    public TripReqbillModel getTripReqbillByPk(Object pk) {
        //出差申请单
        IErTripBaseDao billDao = ErTripReqBillDaoFactory.getInstance();
        // Every field path read below must be listed in this select string, or it will not be
        // loaded.
        DynamicObject reqbill = billDao.queryOne(
                "tripentry.mulwayto,billno, applier.id,org,company,costcompany,costdept,applier.number, applier.name,applier.phone,auditor.number,auditor.name,creator.number,creator.name,description,currency,tripentry," +
                        "tripentry.from, tripentry.to, tripentry.startdate, tripentry.enddate, tripentry.vehicle, tripentry.vehicles, tripentry.travelers,createtime,routetype",
                pk);

        if (reqbill == null) {
            logger.info("出差申请单不存在:" + pk);
            return null;
        }
        TripReqbillModel reqbillModel = new TripReqbillModel();
        // The key is converted through its string form, so a value that is not numeric throws
        // NumberFormatException.
        reqbillModel.setPk(Long.valueOf(pk + ""));
        reqbillModel.setBillNo(reqbill.getString("billno"));
        reqbillModel.setDesc(reqbill.getString("description"));

        DynamicObject applierDynamic = reqbill.getDynamicObject("applier");
        DynamicObject auditorDynamic = reqbill.getDynamicObject("auditor");
        DynamicObject creatorDynamic = reqbill.getDynamicObject("creator");
        DynamicObject costdeptDynamic = reqbill.getDynamicObject("costdept");
        // The applier, currency, cost company, cost department, company and org must all be set on
        // the bill, because each is dereferenced without a null check.
        reqbillModel.setApplyEmpNum(applierDynamic.getString("number"));
        reqbillModel.setApplyEmpName(applierDynamic.getString("name"));
        reqbillModel.setApplyEmpPhone(applierDynamic.getString("phone"));
        reqbillModel.setCurrency(reqbill.getDynamicObject("currency").getString("number"));
        reqbillModel.setCostCompany(reqbill.getDynamicObject("costcompany").getString("name"));
        reqbillModel.setCostCompanyNum(reqbill.getDynamicObject("costcompany").getString("number"));
        reqbillModel.setCostCompanyId(reqbill.getDynamicObject("costcompany").getLong("id"));
        reqbillModel.setCostdept(costdeptDynamic.getString("name"));
        reqbillModel.setCostdeptNum(costdeptDynamic.getString("number"));
        reqbillModel.setCostdeptId((Long) costdeptDynamic.getPkValue());//获取主键方法，保证主键类型不会出问题
        reqbillModel.setCompany(reqbill.getDynamicObject("company").getString("name"));
        reqbillModel.setCompanyNum(reqbill.getDynamicObject("company").getString("number"));
        reqbillModel.setCompanyId(reqbill.getDynamicObject("company").getLong("id"));
        reqbillModel.setDept(reqbill.getDynamicObject("org").getString("name"));
        reqbillModel.setDeptNum(reqbill.getDynamicObject("org").getString("number"));
        reqbillModel.setDeptId(reqbill.getDynamicObject("org").getLong("id"));
        reqbillModel.setCreatEmpNum(creatorDynamic.getString("number"));
        reqbillModel.setCreatEmpName(creatorDynamic.getString("name"));
        reqbillModel.setCreatetime(reqbill.getDate("createtime"));
        reqbillModel.setRoutetype(reqbill.getString("routetype"));//差旅线路
        //审批人
        if (auditorDynamic != null) {
            reqbillModel.setAduitEmpNum(auditorDynamic.getString("number"));
            reqbillModel.setAduitEmpName(auditorDynamic.getString("name"));
        } else {
            //无审批人时取申请人本人
            reqbillModel.setAduitEmpNum(applierDynamic.getString("number"));
            reqbillModel.setAduitEmpName(applierDynamic.getString("name"));
        }
        //商旅一键建联 开关
        Boolean ispasswaypush = TripSyncConfigUtil.getBoolean("ctrip_PassWay_Push");

        DynamicObjectCollection tripentry = reqbill.getDynamicObjectCollection("tripentry");
        List<JourneyModel> journeyList = new ArrayList<>();
        if (tripentry != null) {
            // The capacity is only a size hint: each entry adds exactly one journey.
            journeyList = new ArrayList<>(tripentry.size()*10);
            // Journey sequence numbers start at 1 and follow the entry order.
            int seqNo = 0;
            for (int i = 0; i < tripentry.size(); i++) {
                seqNo++;
                DynamicObject trip = tripentry.get(i);
                JourneyModel journey = new JourneyModel();
                journey.setSeqNo(seqNo);
                journey.setFromCity(trip.getDynamicObject("from").getString("name"));
                journey.setToCity(trip.getDynamicObject("to").getString("name"));
                journey.setFromCityID(trip.getDynamicObject("from").getLong("id"));
                journey.setToCityID(trip.getDynamicObject("to").getLong("id"));

                //差旅申请如果选择了多个交通工具，商旅只取编号最小的一个
                String vehicles = trip.getString("vehicles");
                // Blank pieces are dropped, the rest are parsed as integers and sorted. For
                // example "3,,1" becomes [1, 3] and gives "1". The string must contain at least
                // one number, or get(0) throws.
                List<Integer> collect = Arrays.stream(vehicles.split(",")).filter(StringUtils::isNotBlank).map(Integer::parseInt).sorted().collect(Collectors.toList());
                String vehicle = collect.get(0).toString();
                journey.setTrafficTool(vehicle);
                // Travelers are collected from the fbasedataid of each multi-select row.
                // Duplicates collapse because they go into a set.
                Set<DynamicObject> travelers = new HashSet<>();
                DynamicObjectCollection travelersDyn = trip.getDynamicObjectCollection("travelers");
                if (travelersDyn != null && travelersDyn.size() > 0) {
                    travelersDyn.forEach(v -> travelers.add(v.getDynamicObject("fbasedataid")));
                }
                journey.setTravelers(travelers);
                Date startDate = trip.getDate("startdate");
                Date endDate = trip.getDate("enddate");
                journey.setStartDate(startDate);
                journey.setEndDate(endDate);
                journeyList.add(journey);

                //处理一键建联中的多程，可多程
                DynamicObjectCollection mulwaytos = trip.getDynamicObjectCollection("mulwayto");
                if (null != mulwaytos && mulwaytos.size() > 0 && ispasswaypush) {
                    // A HashSet does not keep insertion order, so mseqNo is what records the order
                    // of the legs.
                    Set<MulwaytoModel> mulwaytoList = new HashSet<>(mulwaytos.size());
                    int mseqNo = 0;
                    for (DynamicObject mulwayto : mulwaytos) {
                        MulwaytoModel journeyMulwayto = new MulwaytoModel();
                        //交通工具、日期、出行人与主行程一致
                        journeyMulwayto.setTrafficTool(vehicle);
                        journeyMulwayto.setStartDate(startDate);
                        journeyMulwayto.setEndDate(endDate);
                        journeyMulwayto.setTravelers(travelers);
                        mseqNo++;
                        journeyMulwayto.setSeqNo(mseqNo);
                        //多程的出发城市是行程的目的城市
                        journeyMulwayto.setFromCity(journey.getToCity());
                        journeyMulwayto.setToCity(mulwayto.getDynamicObject("fbasedataid").getString("name"));
                        journeyMulwayto.setFromCityID(journey.getToCityID());
                        journeyMulwayto.setToCityID(mulwayto.getDynamicObject("fbasedataid").getLong("id"));

                        mulwaytoList.add(journeyMulwayto);
                    }
                    journey.setMulwaytos(mulwaytoList);
                }
            }
        }
        // When the bill has no trip entries, the list set here is the empty one created before the
        // loop.
        reqbillModel.setJourneyModelList(journeyList);
        return reqbillModel;
    }

}
