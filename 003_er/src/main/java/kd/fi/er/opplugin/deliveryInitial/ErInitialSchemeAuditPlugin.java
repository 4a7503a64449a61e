/*
 * Maintains initialisation progress rows for initialisation schemes as they are audited or
 * unaudited. On audit, before the transaction, each scheme's config-to-group mapping is read from
 * its nested entries and its available accounting orgs are looked up. One progress row per org is
 * then built, and the rows from every scheme are saved in a single call unless some scheme failed.
 * After an unaudit, each progress row whose scheme is among the processed ones is deleted. Both
 * paths share the instance field that holds the progress entity type.
 */
package kd.fi.er.opplugin.deliveryInitial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.BaseDataUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErInitializeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 初始化方案审核插件
 */
public class ErInitialSchemeAuditPlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(ErInitialSchemeAuditPlugin.class);
    //初始化进度表
    private final MainEntityType initProgressDt = MetadataServiceHelper.getDataEntityType("er_initialprogress");

    /**
     * Preloads the scheme fields that beforeExecuteOperationTransaction reads: the entry and
     * subentry collections, plus the initconfig and initgroup references it walks to build the
     * config-to-group map.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 在这里增加预加载的属性
        List<String> fieldKeys = e.getFieldKeys();
        // 控制策略
        fieldKeys.add("ctrlstrategy");
        // 使用组织
        fieldKeys.add("useorg");
        // 方案分录
        fieldKeys.add("entryentity");
        // 初始化组
        fieldKeys.add("initgroup");
        // 初始化方案基础资料以及单据信息分录
        fieldKeys.add("subentryentity");
        // 初始化单据/基础资料
        fieldKeys.add("initconfig");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] schemeDOs = e.getDataEntities();
        // 新建初始化进度记录dos
        List<DynamicObject> initProgressDOs = new ArrayList<>(16);
        // Set when any scheme throws while its rows are built. It blocks the final save, so no
        // progress rows are written for any scheme in the batch, including schemes that succeeded.
        boolean failed = false;
        for (DynamicObject schemeDO : schemeDOs) {
            Long schemePk = ErCommonUtils.getPk(schemeDO);
            // 1.审核方案，生成初始化进度表记录
            if (StringUtils.equals(operationKey, "audit")) {
                // Collectors.toMap throws IllegalStateException when two subentries anywhere in
                // the scheme share an initconfig id. That failure, like any other here, lands in
                // the catch below and cancels the operation with its message.
                try {
                    // 获取基础资料实体名
                    String entityId = schemeDO.getDataEntityType().getName();
                    /* 获取初始化方案 本身的 初始化（基础资料+单据）Map
                    Map<单据信息+基础资料.初始化配置Id, 单据信息+基础资料.分录.初始化组Id>*/
                    Map<Long, Long> groupConfigMap = schemeDO.getDynamicObjectCollection("entryentity").stream()
                            .flatMap(entry -> entry.getDynamicObjectCollection("subentryentity").stream())
                            .collect(Collectors.toMap(entry -> ErCommonUtils.getPk(entry.getDynamicObject("initconfig")),
                                    entry -> ErCommonUtils.getPk(((DynamicObject) entry.getParent()).getDynamicObject("initgroup")))
                            );
                    // 获取方案的所有可用核算组织(适用范围为10)
                    Set<Long> baseDataAvailableOrg = BaseDataUtil.getAvailableOrgByBaseData(entityId, "10", schemePk);
                    // 针对每一个核算组织生成初始化进度
                    for (Long orgId : baseDataAvailableOrg) {
                        // Each row ties one org to this scheme, and its totalprogress is derived
                        // from the config-to-group map. If the org set is empty, nothing is added
                        // for this scheme.
                        DynamicObject initProgressDO = new DynamicObject(initProgressDt);
                        initProgressDO.set("baseaccorg", orgId);
                        // For example, a scheme available to three orgs yields three rows, each
                        // with the same scheme id and its own org id.
                        initProgressDO.set("initialscheme", schemePk);
                        // 单据信息+基础资料.初始化进度设置值
                        initProgressDO.set("totalprogress", ErInitializeUtils.getPercent(orgId, groupConfigMap));
                        initProgressDOs.add(initProgressDO);
                    }
                } catch (Exception exception) {
                    // The loop goes on to later schemes after a failure, but their rows are
                    // discarded because the save below is skipped.
                    failed = true;
                    e.setCancel(true);
                    e.setCancelMessage(exception.getMessage());
                    log.error(exception);
                }
            }
        }
        if (!failed && StringUtils.equals(operationKey, "audit")) {
            try {
                // One save covers the rows of every audited scheme. If it throws, the operation is
                // cancelled with that message instead.
                SaveServiceHelper.save(initProgressDt, initProgressDOs.toArray());
            } catch (Exception exception) {
                e.setCancel(true);
                e.setCancelMessage(exception.getMessage());
                log.error(exception);
            }
        }
    }

    /**
     * On unaudit, deletes in one call every progress row whose initialscheme is one of the
     * processed scheme ids, using an in filter. The length check skips the delete when no entities
     * arrive.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] baseDatas = e.getDataEntities();
        // 1.反审核方案，删除所有基于该方案产生的初始化进度
        if (baseDatas.length != 0 && StringUtils.equals(operationKey, "unaudit")) {
            DeleteServiceHelper.delete(initProgressDt.getName(),new QFilter[]{new QFilter("initialscheme", "in", Arrays.stream(baseDatas).map(DataEntityBase::getPkValue).toArray())});
        }
    }

}
