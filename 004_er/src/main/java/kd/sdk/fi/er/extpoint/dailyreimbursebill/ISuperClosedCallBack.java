package kd.sdk.fi.er.extpoint.dailyreimbursebill;

/**
 * 扩展点 FI_ER_SUPERCLOSEDCALLBACK：报销单子页面关闭回调前后的扩展
 */
public interface ISuperClosedCallBack {

    /**
     * 回调前调用；返回false时不执行标准回调逻辑
     *
     * @param pluginClass 回调所在的插件
     * @param actionId    回调标识
     * @param isSuper     是否标准回调
     * @param args        视图与子页面返回的数据
     */
    boolean beforeClosedCallBack(Class<?> pluginClass, String actionId, boolean isSuper, Object[] args);

    /**
     * 回调后调用
     */
    void afterClosedCallBack(Class<?> pluginClass, String actionId, boolean isSuper, Object[] args);
}
