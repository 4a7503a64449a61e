package kd.fi.er.common.model.trip;

/**
 * 差旅报销模式（参数 tripreimbursetype）与其单据：card 卡片式，grid 网格式
 */
public enum TripReimburseOpenType {
    CARD("card", "er_tripreimbursebill", "er_tripreimbursebill_mob"),
    GRID("grid", "er_tripreimbill_grid", "er_tripreim_grid_mb");

    private String type;

    private String formId;

    private String mobFormId;

    TripReimburseOpenType(String type, String formId, String mobFormId) {
        this.type = type;
        this.formId = formId;
        this.mobFormId = mobFormId;
    }

    public String getFormId() {
        return formId;
    }

    public String getMobFormId() {
        return mobFormId;
    }

    /**
     * The mode of the parameter value; card for an empty or unknown one.
     */
    public static TripReimburseOpenType getTripReimburseOpenType(String type) {
        // The match is exact and case-sensitive: only "grid" gives GRID, while null, "" or "Grid"
        // give CARD.
        return GRID.type.equals(type) ? GRID : CARD;
    }
}
