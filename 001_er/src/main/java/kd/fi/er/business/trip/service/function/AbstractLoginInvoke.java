/*
 * Builds a single sign-on address with login and passes it straight to process in execute.
 * Subclasses supply both steps and read their options from param.
 */
package kd.fi.er.business.trip.service.function;

import java.util.HashMap;
import java.util.Map;

/**
 * 商旅集成单点登录：login 生成登录地址，execute 生成后交给 process 处理(如打开页面)
 */
public abstract class AbstractLoginInvoke {

    /**
     * 登录参数，如 view(当前视图)、employeeNumber(工号)、isPC(是否PC端) 等
     */
    protected Map<String, Object> param = new HashMap<>();

    public AbstractLoginInvoke() {
    }

    public AbstractLoginInvoke(Map<String, Object> param) {
        // Stores the caller's map itself, not a copy, so later changes the caller makes are
        // visible here. A null map makes any later param lookup throw.
        this.param = param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    /**
     * 生成单点登录地址
     */
    public abstract String login();

    /**
     * 处理登录地址
     */
    protected abstract void process(String loginString);

    public void execute() {
        process(login());
    }
}
