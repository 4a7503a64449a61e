/*
 * List plugin for trip city records whose toolbar items pull city data from suppliers. The refresh
 * item runs synchronously. It updates the administrative-division city ids, refreshes the full
 * city data for each supplier that has an enabled server, then reloads the list. The two
 * bulk-fetch items run in the background and are guarded by a marker in the distributed cache.
 * beforeItemClick sets the marker, the background task removes it in a finally block, and a
 * separate item removes it by hand. afterBindData hides the bulk-fetch items unless a sync config
 * flag is on.
 */
package kd.fi.er.formplugin.trip.base;

import java.util.EventObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.threads.ThreadPools;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripCityChinaInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripCityInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripCityWorldInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripCityInvoke;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 商旅城市列表插件
 * 更新城市信息
 */
public class ErTripCityList extends AbstractListPlugin {

    public static final String REFRESHTRIPINFO_BTN = "refreshtripinfobtn";// 更新城际信息按钮
    public static final String GETCTRIPCITYBYCHINA = "getctripcitybychina";// 获取携程国内城际信息
    public static final String GETCTRIPCITYBYWORLD = "getctripcitybyworld";//获取携程全量(国内+国外)城际信息
    /**
     * While the distributed cache holds a non-empty value under this key, clicks on the bulk-fetch
     * items are refused for any session reading that cache.
     */
    private static final String ON_EXECUTE_KEY = "onExecuteKey";//任务执行中标记的缓存键

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // This key is compared ignoring case, unlike the other item keys.
        if (REFRESHTRIPINFO_BTN.equalsIgnoreCase(itemKey)){

            // 更新商旅行政区域（大中小城市）对应的城市id信息
            TripCityUtil.updateAdmindivisionIDList();

            // 刷新携程的城市数据
            this.refreshCtripCityInfo();

            // 刷新滴滴城市数据
            this.refreshDiDiCityInfo();

            // 刷新列表显示
            BillList billList = this.getControl("billlistap");
            billList.refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("商旅城市信息更新完成",
                    "ErTripCityList_0",
                    "fi-er-formplugin", new Object[0]));
        } else if (GETCTRIPCITYBYCHINA.equals(itemKey) || GETCTRIPCITYBYWORLD.equals(itemKey)) {
            // 多线程调用
            ThreadPools.executeOnce("", new Runnable() {
                @Override
                public void run() {
                    // The finally block clears the marker set in beforeItemClick even when the
                    // division update or the fetch throws; without it, the bulk-fetch items would
                    // stay blocked.
                    try {
                        // 更新商旅行政区域（大中小城市）对应的城市id信息
                        TripCityUtil.updateAdmindivisionIDList();
                        // 刷新携程的城市数据
                        refreshCtripCityInfo(itemKey);
                    } finally {
                        // 清空redis数据
                        DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
                        distributeSessionlessCache.remove(ON_EXECUTE_KEY);
                    }
                }
            });

            // The work is handed to a thread pool, so this message appears while the fetch is
            // still running, and completion can only be confirmed in the integration log.
            this.getView().showMessage(ResManager.loadKDString("执行中，请根据商旅集成日志确认是否执行完成。",
                    "ErTripCityList_1",
                    "fi-er-formplugin", new Object[0]));
        } else if ("removecachkey".equals(itemKey)) {
            // 清空redis数据
            DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
            // Clears a marker left behind, for example when a background task never reached its
            // finally block, so the bulk-fetch items can be used again.
            distributeSessionlessCache.remove(ON_EXECUTE_KEY);
        }
    }

    /**
     * 刷新携程城市数据(全量)
     */
    private void refreshCtripCityInfo() {
        // 判断是否存在已启用的携程服务商， 没有则取结束
        Boolean cTripishaveEnbleServer = TripCommonUtil.isEnbleServer(Supplier.XIECHENG.name());
        // Nothing is fetched when no enabled server exists for this supplier; the same check
        // guards the other refresh methods.
        if (cTripishaveEnbleServer) {
            CTripCityInvoke diDiTripCityInvoke = new CTripCityInvoke();
            diDiTripCityInvoke.execute();
        }
    }

    /**
     * 刷新滴滴城市数据(全量)
     */
    private void refreshDiDiCityInfo() {
        // 判断是否存在已启用的滴滴服务商， 没有则取结束
        Boolean diDiIshaveEnbleServer = TripCommonUtil.isEnbleServer(Supplier.DIDI.name());
        if (diDiIshaveEnbleServer) {
            DiDiTripCityInvoke diDiTripCityInvoke = new DiDiTripCityInvoke();
            diDiTripCityInvoke.execute();
        }
    }

    /**
     * 按按钮刷新携程城市数据
     * @param itemKey 按钮Key
     */
    private void refreshCtripCityInfo(String itemKey) {
        // 判断是否存在已启用的携程服务商， 没有则取结束
        Boolean cTripishaveEnbleServer = TripCommonUtil.isEnbleServer(Supplier.XIECHENG.name());
        if(cTripishaveEnbleServer){
            // Any key other than the two bulk-fetch keys falls through the switch and does
            // nothing.
            switch(itemKey){
                case GETCTRIPCITYBYCHINA:
                    // 国内
                    CTripCityChinaInvoke cTripCityChinaInvoke = new CTripCityChinaInvoke();
                    cTripCityChinaInvoke.execute();
                    break;
                case GETCTRIPCITYBYWORLD:
                    // 国内 + 国外
                    CTripCityWorldInvoke cTripCityWorldInvoke = new CTripCityWorldInvoke();
                    cTripCityWorldInvoke.execute();
                    break;
            }

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // When this flag is false, both bulk-fetch items are hidden after each data bind.
        boolean paramValue = TripSyncConfigUtil.getBoolean("Ctrip_obtain_full_Interface");
        // 携程全量城市数据是否跑批
        if(!paramValue){
           // 隐藏全量城市同步按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{GETCTRIPCITYBYCHINA});
            this.getView().setVisible(Boolean.FALSE, new String[]{GETCTRIPCITYBYWORLD});
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String itemKey = evt.getItemKey();
        // 只校验这俩按钮
        if (!StringUtils.equalsAny(itemKey, GETCTRIPCITYBYCHINA, GETCTRIPCITYBYWORLD)) {
            // Every other item passes without touching the marker.
            return;
        }

        // Locking on the class makes the read and the put on the marker a single step for threads
        // in this JVM, so two clicks here cannot both see an empty value.
        synchronized (ErTripCityList.class) {
            // 判断redis是否有数据
            DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
            String redisValue = (String) distributeSessionlessCache.get(ON_EXECUTE_KEY);
            // redis存在value, 说明存在任务在执行，阻止
            if (StringUtils.isNotEmpty(redisValue)) {
                // Cancelling keeps itemClick from running for this click, so no second background
                // task starts.
                evt.setCancel(true);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("任务仍在执行,请稍后操作。","ErTripCityList_2",
                        "fi-er-formplugin",new Object[0]),redisValue));
            } else {
                // The marker is stored before itemClick starts the task, and it stays until the
                // task's finally block or the manual clear item removes it.
                distributeSessionlessCache.put(ON_EXECUTE_KEY, "ON_EXECUTE");
            }
        }
    }
}
