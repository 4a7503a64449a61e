package kd.fi.er.business.daily.service;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 移动端首页服务（二开扩展）: a service that a customisation registers on the view; when present it
 * replaces the default lookup of the current user's cost company.
 */
public interface ErMainPageDailyService {

    /**
     * 获取当前用户的费用承担公司
     *
     * @param formPlugin 调用的页面插件
     * @return 费用承担公司id, null when none
     */
    Long getCostCompanyId(AbstractFormPlugin formPlugin);
}
