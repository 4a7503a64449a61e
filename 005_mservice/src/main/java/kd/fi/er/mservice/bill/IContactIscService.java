package kd.fi.er.mservice.bill;

import java.util.Map;

/**
 * 外部系统集成获取往来信息服务
 */
public interface IContactIscService {

    /**
     * 根据userId获取用户信息
     *
     * @param userId 用户id
     */
    Map<String, Object> getUserInfo(long userId) throws Exception;

    /**
     * 根据部门获取公司id
     *
     * @param orgId 部门id
     */
    long getUserCompnyInfo(long orgId) throws Exception;
}
