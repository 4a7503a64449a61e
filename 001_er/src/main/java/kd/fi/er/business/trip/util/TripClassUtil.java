/*
 * Reflection helpers that create handler objects from a class name and call field-mapping plugins
 * written as "class#method". Failures are turned into KDBizException with a localized message, or
 * rethrown as RuntimeException. The two invokeClass variants differ in signature: one passes a
 * TripSyncLogParam and marks it failed, and the other appends the plugin result to a caller-owned
 * list.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.common.utils.ThrowableHelper;

public class TripClassUtil {
	private static Log logger = LogFactory.getLog(TripClassUtil.class);
	/**
	 * 动态创建类
	 *
	 * @param clazzName 类名
	 * @param param     创建参数
	 * @return 类
	 */
	public static Object getNewInstance(String clazzName, Object param) {
		if (null == clazzName) {
			return null;
		}
		try {
			return Class.forName(clazzName).getConstructor(Map.class).newInstance(param);
		} catch (NoSuchMethodException e1) {
			throw new KDBizException(
					ResManager.loadKDString("处理类没有Map入参构造器,请联系管理员检查并重新部署处理类!",
							"TripClassUtil_0", "fi-er-business", new Object[0]));
		} catch (InvocationTargetException e2) {
			throw new KDBizException(
					ResManager.loadKDString("字段映射，处理类不存在或处理类没有无参构造器,请联系管理员检查并重新部署处理类。",
							"TripClassUtil_1", "fi-er-business", new Object[0]));
		} catch (Exception e3) {
			throw new RuntimeException(e3);
		}
	}

	/**
	 * 动态创建类
	 *
	 * @param clazzName 类名
	 * @return 类
	 */
	public static Object getNewInstance(String clazzName) {
		if (null == clazzName) {
			return null;
		}
		try {
			return Class.forName(clazzName).newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 动态创建类
	 *
	 * @param clazz 类型
	 * @return 类
	 */
	public static Object getNewInstance(Class clazz) {
		if (null == clazz) {
			return null;
		}
		try {
			return clazz.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Object invokeClass(String plugin, String field, Map<String, Object> params, TripSyncLogParam tripSyncLogParam){
		Object object = null;
		// The split is at the last '#', so "a.b.Mapper#convert" gives class "a.b.Mapper" and
		// method "convert". A plugin without '#' fails in substring before the try block.
		String classforname = plugin.substring(0, plugin.lastIndexOf("#"));
		String methods = plugin.substring(plugin.lastIndexOf("#") + 1);
		logger.info("商旅集成，字段映射插件:{},billfield:{},jsonfield{}",plugin,params.get("billfield"),params.get("jsonfield"));

		try {
			Class<?> o = Class.forName(classforname);
			//获取方法
			Method method2 = o.getMethod(methods, Map.class,TripSyncLogParam.class);
			// A fresh instance is created for every call, so plugins keep no state between fields.
			// The method must be public and take (Map, TripSyncLogParam).
			object = method2.invoke(o.newInstance(), params, tripSyncLogParam);
			logger.info("商旅集成，字段映射返回:billfield:{},jsonfield:{},value:{}",params.get("billfield"),params.get("jsonfield"),JSON.toJSONString(object));

			return object;
		} catch (Exception e) {
			tripSyncLogParam.setMessage(ThrowableHelper.toString(e));
			// Status "B" and the stack text are recorded on the caller's log object before
			// throwing, so its sync log keeps the failure.
			tripSyncLogParam.setStatus("B");
			logger.info(ThrowableHelper.toString(e));

			throw new KDBizException(String.format("%1$s%2$s%3$s%4$s%5$s%6$s%7$s",
					ResManager.loadKDString("字段映射，处理类不存在或处理类没有无参构造器,请联系管理员检查并重新部署处理类。"
							,"TripServiceFactory_1", "fi-er-business", new Object[0])
					,"[",plugin,"],[",field,"]:",ThrowableHelper.toString(e)));
		}
	}

	/**
	 * 反射调用插件方法，并将结果放入列表
	 * @param params
	 * @param list
	 * @param result
	 * @param plugin
	 */
	public static void invokeClass(Map<String,Object> params, List<Map<String,Object>> list, Map<String,Object> result, String plugin){
		String classforname = plugin.substring(0,plugin.lastIndexOf("#"));
		String methods = plugin.substring(plugin.lastIndexOf("#")+1);
		try {
			logger.info("商旅集成，字段映射插件:{}",plugin);
			Class<?> o = Class.forName(classforname);
			Object o1 = o.newInstance();
			//获取方法
			Method method = o.getMethod(methods,Map.class);
			Object data = method.invoke(o1,params);
			result.put("success",true);
			result.put("data",data);
			list.add(result);
			logger.info("商旅集成，字段映射返回:{}",JSON.toJSONString(list));
		} catch (Exception e) {
			logger.info(ThrowableHelper.toString(e));
			throw new KDBizException(String.format("%1$s%2$s%3$s",
					ResManager.loadKDString("字段映射，处理类不存在或处理类没有无参构造器,请联系管理员检查并重新部署处理类。"
							,"TripServiceFactory_1", "fi-er-business", new Object[0])
					,classforname,"]:",ThrowableHelper.toString(e)));
		}
	}
}
