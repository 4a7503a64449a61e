/*
 * Maps a source bill's entity number to a new write-back service for the cashier's callbacks. The
 * number goes to ErEntityTypeUtils to get an EntityTypeEnum, and the switch then picks one of
 * eight AbstractWriteBackServcie subclasses. Callers must handle a null result.
 */
package kd.fi.er.mservice.botp.factory;

import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.mservice.botp.writeback.AbstractWriteBackServcie;
import kd.fi.er.mservice.botp.writeback.ApplyPayBillWriteBackService;
import kd.fi.er.mservice.botp.writeback.DailyLoanBillWriteBackService;
import kd.fi.er.mservice.botp.writeback.DailyReimBillWriteBackService;
import kd.fi.er.mservice.botp.writeback.ErCheckingpaybillWriteBackService;
import kd.fi.er.mservice.botp.writeback.PrePayBillWriteBackService;
import kd.fi.er.mservice.botp.writeback.PublicReimBillWriteBackService;
import kd.fi.er.mservice.botp.writeback.TripReimWriteBackService;
import kd.fi.er.mservice.botp.writeback.TripReqBillWriteBackService;

/**
 * 出纳反写服务工厂：按源单实体类型取对应的反写服务
 */
public class WriteBackServiceFactory {

    /**
     * The class is used only through its static method; the private constructor blocks instances.
     */
    private WriteBackServiceFactory() {
    }

    /**
     * 每次返回新的服务实例（服务记录本次反写的操作与错误信息）；没有对应反写服务的单据返回null
     *
     * @param entityNumber 源单实体编码
     */
    public static AbstractWriteBackServcie getInstance(String entityNumber) {
        EntityTypeEnum entityType = ErEntityTypeUtils.getEntityType(entityNumber);
        // An unrecognised entity number returns null here, because switching on a null enum would
        // throw a NullPointerException.
        if (entityType == null) {
            return null;
        }
        switch (entityType) {
            case DAILYLOANBILL:
                return new DailyLoanBillWriteBackService();
            case DAILYREIMBURSEBILL:
                return new DailyReimBillWriteBackService();
            case TRIPREQBILL:
                return new TripReqBillWriteBackService();
            case TRIPREIMBURSEBILL:
                return new TripReimWriteBackService();
            case PUBLICREIMBURSEBILL:
                return new PublicReimBillWriteBackService();
            case PREPAYBILL:
                return new PrePayBillWriteBackService();
            case ER_APPLYPAYBILL:
                return new ApplyPayBillWriteBackService();
            case CHECKINGPAYBILL:
                return new ErCheckingpaybillWriteBackService();
            // Recognised entity types that have no write-back service also return null.
            default:
                return null;
        }
    }
}
