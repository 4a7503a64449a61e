/*
 * Carries one travel standard with its amounts, descriptions, user and cities. equals and hashCode
 * use only currency, trip area and standard type, so details that differ only in amounts or users
 * count as one in sets and as map keys. userOutStdCtrl starts as FALSE rather than null.
 */
package kd.fi.er.business.tripstd.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

/**
 * 差旅标准明细：出差地域、差旅标准类型和币别下的标准金额。两个明细的地域、类型和币别相同即为同一标准。
 */
public class TripStandardDetail {

    private String currency;

    private String tripArea;

    private String tripstandardtype;

    private BigDecimal standardamount;

    /**
     * 旺季标准金额
     */
    private BigDecimal highSeasonStandardamount;

    /**
     * 标准说明
     */
    private String stdDetailDes;

    /**
     * 含旺季标准的标准说明
     */
    private String stdAndHighSeasonDetailDes;

    /**
     * Carried along with the detail but not part of equality.
     */
    private Long userId;

    /**
     * 用户是否不受差旅标准控制
     */
    private Boolean userOutStdCtrl = Boolean.FALSE;

    /**
     * 地域包含的城市
     */
    private List<String> cityIds;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTripArea() {
        return tripArea;
    }

    public void setTripArea(String tripArea) {
        this.tripArea = tripArea;
    }

    public String getTripstandardtype() {
        return tripstandardtype;
    }

    public void setTripstandardtype(String tripstandardtype) {
        this.tripstandardtype = tripstandardtype;
    }

    public BigDecimal getStandardamount() {
        return standardamount;
    }

    public void setStandardamount(BigDecimal standardamount) {
        this.standardamount = standardamount;
    }

    public BigDecimal getHighSeasonStandardamount() {
        return highSeasonStandardamount;
    }

    public void setHighSeasonStandardamount(BigDecimal highSeasonStandardamount) {
        this.highSeasonStandardamount = highSeasonStandardamount;
    }

    public String getStdDetailDes() {
        return stdDetailDes;
    }

    public void setStdDetailDes(String stdDetailDes) {
        this.stdDetailDes = stdDetailDes;
    }

    public String getStdAndHighSeasonDetailDes() {
        return stdAndHighSeasonDetailDes;
    }

    public void setStdAndHighSeasonDetailDes(String stdAndHighSeasonDetailDes) {
        this.stdAndHighSeasonDetailDes = stdAndHighSeasonDetailDes;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Boolean getUserOutStdCtrl() {
        return userOutStdCtrl;
    }

    public void setUserOutStdCtrl(Boolean userOutStdCtrl) {
        this.userOutStdCtrl = userOutStdCtrl;
    }

    public List<String> getCityIds() {
        return cityIds;
    }

    public void setCityIds(List<String> cityIds) {
        this.cityIds = cityIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof lets a subclass instance equal this class when the three fields match.
        if (!(o instanceof TripStandardDetail)) {
            return false;
        }
        TripStandardDetail that = (TripStandardDetail) o;
        // A null field equals only null, so two details with all three fields unset are equal.
        return Objects.equals(currency, that.currency) && Objects.equals(tripArea, that.tripArea)
                && Objects.equals(tripstandardtype, that.tripstandardtype);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal details hash alike. Changing those
        // fields through the setters after the object is in a hash set, or used as a map key,
        // stops lookups from finding it.
        return Objects.hash(currency, tripArea, tripstandardtype);
    }
}
