/*
 * Records one link between an internal record and a service provider's record, for a given data
 * type and provider. The constructor requires the type and provider and stamps createtime with the
 * time of construction. The number and both ids are filled in later through setters and stay null
 * until then. There is no no-argument constructor.
 */
package kd.fi.er.business.trip.model;

import java.util.Date;

/**
 * 商旅数据映射(er_tripsync_datamapping)：内部数据与服务商数据的对应
 */
public class TripSyncDataMappingModel {

    /**
     * 数据类型，如 bos_user、bos_org
     */
    private String datatype;

    /**
     * 服务商
     */
    private String server;

    /**
     * 内部数据编码
     */
    private String number;

    /**
     * 内部数据主键
     */
    private Long innerdataid;

    /**
     * 服务商数据主键
     */
    private Long outdataid;

    /**
     * 创建时间
     */
    private Date createtime;

    /**
     * datatype and server are taken as given, with no null check. createtime is set to the current
     * time, so it marks when the object was built, not when it is saved.
     */
    public TripSyncDataMappingModel(String datatype, String server) {
        this.datatype = datatype;
        this.server = server;
        this.createtime = new Date();
    }


    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getInnerdataid() {
        return innerdataid;
    }

    public void setInnerdataid(Long innerdataid) {
        // The internal id and the provider id are separate Longs, and this class never checks that
        // they are paired or unique.
        this.innerdataid = innerdataid;
    }

    public Long getOutdataid() {
        return outdataid;
    }

    public void setOutdataid(Long outdataid) {
        this.outdataid = outdataid;
    }

    public Date getCreatetime() {
        return createtime;
    }

    /**
     * Calling this replaces the construction-time stamp, for example when the mapping is loaded
     * from a stored record.
     */
    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

}
