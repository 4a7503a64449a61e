package kd.sdk.fi.er.extpoint.ai;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.fi.er.business.ai.aireimburse.AbstractAIReimburseAPIPlugin;
import kd.fi.er.business.ai.response.ErAiResponseModel;

/**
 * 扩展点 FI_ER_AI_REIMBURSE：智能助手创建、提交报销单时的二开处理。各方法默认不做处理。
 */
public interface IAIReimburseService {

    /**
     * 处理开始前，可改写插件的单据标识、移动端单据标识和应用
     */
    default void initDataMember(AbstractAIReimburseAPIPlugin plugin, Map params) {
    }

    /**
     * 单据视图创建后（导入发票前后各一次）
     */
    default void afterCreateView(IFormView view, Map params) {
    }

    /**
     * 应答返回给助手前
     */
    default void responseModelExt(IFormView view, ErAiResponseModel responseModel, Map params) {
    }
}
