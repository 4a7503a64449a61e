package kd.fi.er.formplugin.botp.up.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/***
 * 拉单服务：查询可选的源单，按上拉规则生成目标数据，并回填到当前单据
 *
 */
public interface IBotpDrawService {

    /**
     * 查询可上拉的源单分录
     * @param existPks 当前单据已关联的源单，key为源单id，value为源单分录id
     * @param args 各源单的查询参数
     * @return 每行为字段名到值的映射
     */
    <T> List<T> getValidBills(Map<Long, List<Long>> existPks, ValidBillArg... args);

    /**
     * 按上拉规则把选中的源单转换为当前单据的数据
     * @param bill key为源单实体，value为选中的源单行
     */
    List<DynamicObject> draw(Map.Entry<String, ListSelectedRowCollection> bill);

    /**
     * 把上拉结果的冲销申请分录合并到当前单据
     */
    void paint(List<DynamicObject> dataEntitysDyn);

    /**
     * 把上拉结果的冲销借款分录合并到当前单据
     */
    void paintWriteOffMoney(List<DynamicObject> dataEntitysDyn);
}
