/*
 * Stores trip itinerary images received from the travel integration. The incoming order models are
 * split into plane and train models. Under a distributed lock, the matching stored plane and train
 * order bills are loaded, itinerary files are uploaded to the file service, and the original and
 * uploaded links are written onto the order bills and copied onto their checking bills. Each group
 * of bills is saved in a new transaction. The saved bills are gathered per form id into one map
 * and passed to handleAfterSave, whose failures are only logged.
 */
package kd.fi.er.business.trip.service.function;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.fileservice.ErFileServiceHelper;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.model.TrainImageModel;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.utils.RSAUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractImageInvoke<T> extends InPutFunctionTemp {

    private static final Log logger = LogFactory.getLog(AbstractImageInvoke.class);
    /**
     * Default file extensions, as a regex alternation, used to find the itinerary file name in a
     * download link when a model supplies no suffixes of its own.
     */
    private static String suffixes = "jpeg|jpg|png|pdf";

    public AbstractImageInvoke() {
    }

    public AbstractImageInvoke(Map params) {
        super(params);
    }

    protected String supplier() {
        return null;
    }

    protected String function() {
        return "imageInvoke";
    }

    /**
     * Entry point for the received data; infos is cast to a list of order models, and a model that
     * is neither a plane nor a train image model is ignored.
     */
    @Override
    protected void saveInfos(Object infos) {
        logger.info("商旅集成,影像信息保存,start");
        this.saveImages(infos);
        logger.info("商旅集成,影像信息保存,end");
    }

    private void saveImages(Object infos) {
        // Unchecked cast: a non-List argument fails here with ClassCastException before anything
        // is saved.
        List<? extends AbstractOrderModel> orders = (List) infos;
        // Collects, per form id (er_planebill, er_planecheckingbill, er_trainbill,
        // er_traincheckingbill), the bills saved by this call, keyed by order number; the four
        // keys differ, so the two putAll calls never overwrite each other.
        Map<String, Map<String, DynamicObject>> resultMap;
        //无任何订单数据
        if (orders == null || orders.size() == 0) {
            return;
        }
//        保存的机票和火车票 单据
        resultMap = Maps.newHashMapWithExpectedSize(16);

        // The subclass hook runs before the lock is taken, so an exception from it stops the save
        // before any bill is touched.
        this.validateBeforeSave(orders);
        List<PlaneOrderModel> planeImages = Lists.newArrayListWithCapacity(16);
        List<TrainImageModel> trainImages = Lists.newArrayListWithCapacity(16);
        // Models of any other type are dropped without notice.
        for (AbstractOrderModel order : orders) {
            if (order instanceof TrainImageModel) {
                trainImages.add((TrainImageModel) order);
            } else if (order instanceof PlaneOrderModel) {
                planeImages.add((PlaneOrderModel) order);
            }
        }
        // Only the first order's number forms the lock key, so two calls of this method block each
        // other only when their batches start with the same order number.
        String lockKey = "fi.er.trip.image" + orders.get(0).getOrderNum();
        // try-with-resources releases the lock when the block ends, including on failure.
        try (DLock dLock = DLock.create(lockKey)) {
//  获取锁的超时时间（单位为毫秒）
            boolean isLock = dLock.tryLock(30000);
            if (!isLock) {
                throw new KDBizException(String.format("%1$s%2$s", ResManager.loadKDString("尝试获取锁失败", "AbstractImageInvoke_0", "fi-er-business", new Object[0]), lockKey));
            }
            resultMap.putAll(this.dealPlaneImages(planeImages));//  保存飞机票商旅集成中心的地址
            resultMap.putAll(this.dealTrainImages(trainImages));// 保存火车票商旅集成中心的地址
        } catch (Exception e) {
            // Any failure, including the lock refusal above after 30 seconds, is logged and
            // rethrown wrapped, so the caller sees a RuntimeException; if the plane step fails,
            // the train bills are not processed.
            logger.error("商旅集成,行程单影像信息保存,失败:", e);
            throw new RuntimeException(e);
        }
        // Runs after the lock is released; errors from the after-save hook are logged and
        // swallowed, so they never undo or fail the save.
        try {
            this.handleAfterSave(resultMap);
        } catch (Exception e) {
            logger.error("影像保存后扩展报错", e);
        }
    }

    /**
     * Loads the plane order bills for the incoming models, uploads any itinerary file not yet
     * stored, copies the links to matching checking bills and saves both; returns the saved bills
     * under er_planebill and er_planecheckingbill, or an empty map when there are no models.
     */
    private Map<String, Map<String, DynamicObject>> dealPlaneImages(List<PlaneOrderModel> planeImages) {
        if (CollectionUtils.isEmpty(planeImages)) return new HashMap<>();

        Set<String> allOrderFilter = new HashSet(planeImages.size());
        // Bills are searched only under the first model's server.
        String server = planeImages.get(0).getServer();
        for (AbstractOrderModel orderModel : planeImages) {
            allOrderFilter.add(orderModel.getOrderNum());
        }
        Map<String, Map<String, DynamicObject>> resultMap = Maps.newHashMapWithExpectedSize(16);

        Map<String, DynamicObject> orderMapping = new HashMap();
        Map<String, DynamicObject> checkingOrderMapping = new HashMap();
        IErDao orderdao = ErDaoFactory.getInstance("er_planebill");//机票订单
// 获得机票中对应的 订单
        DynamicObject[] planorders = orderdao.query(new QFilter("ordernum", "in", allOrderFilter).and(new QFilter("server", "=", server)));

// 获得订单中对应的  影像图片信息
        Map<String, PlaneOrderModel> orderModelMap = planeImages.stream().collect(Collectors.toMap(AbstractOrderModel::getOrderNum, Function.identity()));
        // Extension used when the link holds no matching file name.
        String type = "pdf";
//  从接口获得的行程单模板类型
        String tempSuffixes = suffixes;
        // orderModelMap is built with Collectors.toMap, which throws IllegalStateException when
        // two models share an order number; each queried bill is then matched to its model by
        // exact ordernum.
        for (DynamicObject order : planorders) {
            PlaneOrderModel orderModel = orderModelMap.get(order.getString("ordernum"));
            // Bills without a model are skipped; every bill with a model gets itinerarynum and is
            // added to orderMapping for saving, whether or not a file is uploaded.
            if (null == orderModel) continue;
            // A model's own suffixes replace the default alternation and are inserted into the
            // regex as given, e.g. pdf|png.
            if (StringUtils.isNotEmpty(orderModel.getImageSuffixes())) {
                tempSuffixes = orderModel.getImageSuffixes();
            }
// 获得行程单 格式 文件名和类型后缀之间的 字符串  如 jpeg|jpg|png|pdf
            Pattern pat= Pattern.compile("[\\w]+[\\.](" + tempSuffixes + ")");
//  判断是否已经保存了影像地址  订单中没有行程单地址 且影像信息(orderModel)里有地址 时
            if ((null == order.getString("downloadlink") || order.getString("downloadlink").isEmpty()) && null != orderModel.getDownloadlink() && !orderModel.getDownloadlink().isEmpty()) {

                // Reached only when the bill has no stored link and the model brings one, so a
                // bill already holding a link is not uploaded again; the regex finds names like
                // file.ext, e.g. for .../trip_88.png?t=1 it matches trip_88.png.
                String ownloadlink = orderModel.getDownloadlink();//  影像图片信息 保存的行程单地址
                Matcher mc = pat.matcher(ownloadlink);
                // Every match overwrites type, so the last file name in the link decides the
                // extension; with no match, type keeps its previous value, which is pdf at the
                // start.
                while (mc.find()) {
                    String name = mc.group();
                    //解析模板后缀给行程单命名
                    logger.info("ErFileServiceHelper_uploadFile>>> matchname{}", name);
                    type = name.substring(name.lastIndexOf(".") + 1);
                }
                // Next the model's link is stored on the bill and the file is uploaded as
                // server_ordernum.type under /tripplane/, e.g. server S, order 123 and type png
                // give S_123.png; the returned path becomes kddownloadlink.
                logger.info("ErFileServiceHelper_uploadFile>>>type:{}", type);
// 机票保存飞机票的行程单文件的 下载链接 里
                order.set("downloadlink", orderModel.getDownloadlink());
//  上传飞机票行程单获取行程单文件地址
                String path = ErFileServiceHelper.uploadFile(ownloadlink,
                        orderModel.getServer() + "_" + orderModel.getOrderNum() + "." + type,
                        "/tripplane/");
// 飞机票里保存 上传后的文件地址
                order.set("kddownloadlink", path);
            }
// 机票保存行程单号
            order.set("itinerarynum", orderModel.getItinerarynum());
// 所有飞机票订单 map  订单编号，订单
            orderMapping.put(order.getString("ordernum"), order);
        }

        // Checking bills are searched by the same order numbers and server, limited to
        // operationtype 2.
        QFilter checkingFilter = (new QFilter("orderNum", "in", allOrderFilter)).and(new QFilter("server", "=", server)).and(new QFilter("operationtype", "=", "2"));
        IErDao checkingDetailDao = ErDaoFactory.getInstance("er_planecheckingbill");
        DynamicObject[] checkingDetailBillDynamics = checkingDetailDao.query("id, orderNum, ticketstatus,itinerarynum,itinerarydate,downloadlink,kddownloadlink,serialno,invoiceidentityflag,identityerrormsg,settlemain,formid",
                checkingFilter);
        DynamicObject[] details = checkingDetailBillDynamics;
        int detailCount = checkingDetailBillDynamics.length;

        for (int i = 0; i < detailCount; ++i) {
            DynamicObject checkingDetail = details[i];
            String orderNum = checkingDetail.getString("orderNum");
            DynamicObject order = orderMapping.get(checkingDetail.getString("ordernum"));
            // Links and itinerary number are copied only when the order bill now has a
            // downloadlink, either stored earlier or set above; other checking bills are neither
            // changed nor saved.
            if (null != order && (null != order.getString("downloadlink") && !order.getString("downloadlink").isEmpty())) {
                checkingDetail.set("downloadlink", order.getString("downloadlink"));
                checkingDetail.set("kddownloadlink", order.getString("kddownloadlink"));
                checkingDetail.set("itinerarynum", order.getString("itinerarynum"));
                checkingOrderMapping.put(orderNum, checkingDetail);
            }
        }

        // Saves in its own transaction before the train bills are processed, so plane bills stay
        // saved even if the train step fails later.
        this.saveData(orderMapping, checkingOrderMapping);
        resultMap.put("er_planebill", orderMapping);
        resultMap.put("er_planecheckingbill", checkingOrderMapping);
        return resultMap;
    }

    /**
     * Saves the order bills and then the checking bills in one new transaction, independent of any
     * caller's transaction. A failure in either save marks it for rollback, so neither set is
     * kept, and the error reaches the caller wrapped in RuntimeException by both the inner and
     * outer catch. Null or empty maps are skipped.
     */
    public void saveData(Map<String, DynamicObject> orderMapping, Map<String, DynamicObject> checkingOrderMapping) {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                if (orderMapping != null && orderMapping.size() > 0) {
                    SaveServiceHelper.save(orderMapping.values().toArray(new DynamicObject[orderMapping.size()]));
                }
                if (checkingOrderMapping != null && checkingOrderMapping.size() > 0) {
                    SaveServiceHelper.save(checkingOrderMapping.values().toArray(new DynamicObject[checkingOrderMapping.size()]));
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Matches train models to stored train bills by passenger name and order id, then updates and
     * saves the bills and their checking bills; returns them under er_trainbill and
     * er_traincheckingbill, or an empty map when there are no models or no bills.
     */
    private Map<String, Map<String, DynamicObject>> dealTrainImages(List<TrainImageModel> trainImages) {
        if (CollectionUtils.isEmpty(trainImages)) return new HashMap<>();

        Map<String, Map<String, DynamicObject>> resultMap = Maps.newHashMapWithExpectedSize(16);
//        保存订单据
        Map<String, DynamicObject> orderMapping = new HashMap();
        Map<String, DynamicObject> checkingOrderMapping = new HashMap();
        IErDao dao = ErDaoFactory.getInstance("er_trainbill");
        // As on the plane path, only the first model's server is searched.
        String server = trainImages.get(0).getServer();
        Set<String> nameSet = trainImages.stream().filter((trainImageModel) -> {
            return StringUtils.isNotEmpty(trainImageModel.getUserName());
        }).map(TrainImageModel::getUserName).collect(Collectors.toSet());
        // The first query filters by passenger name only, and models without a name contribute
        // none; the bills are narrowed by order id below.
        DynamicObject[] trainOrders = dao.query(new QFilter("passegername", "in", nameSet).and(new QFilter("server", "=", server)));
        if (trainOrders != null && trainOrders.length != 0) {
            HashSet<DynamicObject> waitDealBills = Sets.newHashSetWithExpectedSize(16);
            Set<String> orderIds = trainImages.stream().filter((trainImageModel) -> {
                return StringUtils.isNotEmpty(trainImageModel.getOrderId());
            }).map(TrainImageModel::getOrderId).collect(Collectors.toSet());

            String ordernum;
            for (DynamicObject trainOrder : trainOrders) {
                // A stored ordernum may carry a suffix after a dash; only the part before the
                // first dash is compared with the model order ids, e.g. ABC-1 becomes ABC.
                ordernum = trainOrder.getString("ordernum");
                if (ordernum.contains("-")) {
                    ordernum = ordernum.substring(0, ordernum.indexOf("-"));
                }
                if (orderIds.contains(ordernum)) {
                    waitDealBills.add(trainOrder);
                }
            }

            Iterator<DynamicObject> iterator = waitDealBills.iterator();
            // Keyed by getOrderNum, which dealTrainBill looks up as order id, dash and passenger
            // name; toMap throws IllegalStateException on a repeated key.
            Map<String, TrainImageModel> orderModelMap = trainImages.stream().collect(Collectors.toMap(AbstractOrderModel::getOrderNum, Function.identity()));
            this.dealTrainBill(orderMapping, iterator, orderModelMap);
            // Must run after dealTrainBill, which fills orderMapping with the links that the
            // checking bills copy.
            this.dealTrainCheckingBill(server, orderMapping, checkingOrderMapping, waitDealBills);
            this.saveData(orderMapping, checkingOrderMapping);
            resultMap.put("er_trainbill", orderMapping);
            resultMap.put("er_traincheckingbill", checkingOrderMapping);
            return resultMap;
        } else {
            return new HashMap();
        }
    }

    /**
     * Copies the download links and ticket number from each updated train bill onto checking bills
     * with the same full ordernum and server, collecting the changed ones into
     * checkingOrderMapping; it does not save.
     */
    private void dealTrainCheckingBill(String server, Map<String, DynamicObject> orderMapping, Map<String, DynamicObject> checkingOrderMapping, HashSet<DynamicObject> waitDealBills) {
        IErDao checkingDetailDao = ErDaoFactory.getInstance("er_traincheckingbill");
        // The filter uses every matched bill, including those that dealTrainBill skipped; those
        // bills find no entry in orderMapping and are left unchanged.
        Set<String> orderNumFilter = waitDealBills.stream().filter((dynamicObject) -> {
            return StringUtils.isNotEmpty(dynamicObject.getString("ordernum"));
        }).map((dynamicObject) -> {
            return dynamicObject.getString("ordernum");
        }).collect(Collectors.toSet());
        DynamicObject[] checkingBills = checkingDetailDao.query("id, ordernum,trainticketnum,downloadlink,kddownloadlink,serialno,invoiceidentityflag,identityerrormsg,settlemain,formid",
                new QFilter[]{new QFilter("ordernum", "in", orderNumFilter), new QFilter("server", "=", server)});


        if (checkingBills == null || checkingBills.length == 0) return;

        DynamicObject[] bills = checkingBills;
        int billCount = checkingBills.length;

        for (int i = 0; i < billCount; ++i) {
            DynamicObject checkingDetail = bills[i];
            String orderNum = checkingDetail.getString("ordernum");
            DynamicObject order = orderMapping.get(orderNum);
            if (!(null == order || StringUtils.isEmpty(order.getString("downloadlink")))) {
                checkingDetail.set("downloadlink", order.getString("downloadlink"));
                checkingDetail.set("kddownloadlink", order.getString("kddownloadlink"));
                checkingDetail.set("trainticketnum", order.getString("trainticketnum"));
                checkingOrderMapping.put(orderNum, checkingDetail);
            }
        }

    }

    /**
     * For each candidate bill, finds its model, decrypts the image address, uploads the file and
     * records the links and ticket number on the bill; every bill that has a model is added to
     * orderMapping under its full ordernum.
     */
    private void dealTrainBill(Map<String, DynamicObject> orderMapping, Iterator<DynamicObject> iterator, Map<String, TrainImageModel> orderModelMap) {
        String tempSuffixes = suffixes;
        String type = "pdf";
        while (iterator.hasNext()) {
            DynamicObject order = iterator.next();
            String ordernum = order.getString("ordernum");
            if (ordernum.contains("-")) {
                ordernum = ordernum.substring(0, ordernum.indexOf("-"));
            }
            // The lookup key is the ordernum prefix, a dash and the passenger name, e.g. bill
            // ABC-1 for passenger P gives ABC-P; bills with no such model are skipped.
            TrainImageModel trainImageModel = orderModelMap.get(ordernum + "-" + order.getString("passegername"));
            if (trainImageModel == null) continue;
            if (StringUtils.isNotEmpty(trainImageModel.getImageSuffixes())) {
                tempSuffixes = trainImageModel.getImageSuffixes();
            }
            Pattern pat= Pattern.compile("[\\w]+[\\.](" + tempSuffixes + ")");
            // Unlike the plane path, a link already on the bill does not stop the upload; any
            // model with an address overwrites downloadlink with the decrypted address.
            if (StringUtils.isNotEmpty(trainImageModel.getImageAddress())) {
                // The address is decrypted with RSAUtils before the file name is matched and
                // before it is stored on the bill.
                String decryptAddress = RSAUtils.decrypt(trainImageModel.getImageAddress());
                Matcher mc = pat.matcher(decryptAddress);
                while (mc.find()) {
                    String name = mc.group();
                    //解析模板后缀给行程单命名
                    logger.info("dealTrainImages>>> matchname{}", name);
                    type = name.substring(name.lastIndexOf(".") + 1);
                }
                logger.info("dealTrainImages>>>type:{}", type);
                order.set("downloadlink", decryptAddress);
                // Uploaded as server_orderId.type under /tripplane/, using the model's order id
                // rather than the bill's ordernum.
                String path = ErFileServiceHelper.uploadFile(decryptAddress,
                        trainImageModel.getServer() + "_" + trainImageModel.getOrderId() + "." + type,
                        "/tripplane/");
                order.set("kddownloadlink", path);
            }
            order.set("trainticketnum", trainImageModel.getTrainTicketNum());
            orderMapping.put(order.getString("ordernum"), order);
        }

    }



    /**
     * Hook called before the lock is taken; empty by default.
     */
    protected void validateBeforeSave(List<? extends AbstractOrderModel> orders) {
    }

    protected void handleBeforeSave(Map<String, Map<String, DynamicObject>> orderMapping) {
    }

    /**
     * Receives the per-form map of saved bills after the lock is released; saveImages logs and
     * ignores its exceptions.
     */
    protected void handleAfterSave(Map<String, Map<String, DynamicObject>> orderMapping) {
    }

    /**
     * Empty by default and not called within this class.
     */
    public void handlePlaneImageExtCovert(PlaneOrderModel planeOrderModel, JSONObject planeJsonInfo) {
    }

    public void handleTrainImageExtCovert(TrainImageModel trainImageModel, JSONObject trainJsonInfo) {
    }
}
