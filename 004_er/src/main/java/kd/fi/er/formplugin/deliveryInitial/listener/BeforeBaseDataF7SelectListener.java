/*
 * Listener for base data F7 selection whose handler is empty, so the selection list opens without
 * any added filter.
 */
package kd.fi.er.formplugin.deliveryInitial.listener;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * 交付案例定制化配置 - 基础数据F7选择监听
 */
public class BeforeBaseDataF7SelectListener implements BeforeF7SelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 不对F7列表做额外过滤
    }
}
