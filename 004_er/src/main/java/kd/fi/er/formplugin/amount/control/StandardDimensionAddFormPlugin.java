package kd.fi.er.formplugin.amount.control;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
* @description 额度场景维度 表单插件
 */
public class StandardDimensionAddFormPlugin extends AbstractFormPlugin
{
}
