package kd.fi.er.common;

import kd.bos.entity.botp.runtime.TableDefine;

/**
 * Records of the bill conversion (botp) links.
 */
public class BotpPO {

    /**
     * A bill row linked to another bill: its bill id, entry id and the table it lives in.
     */
    public static class downNodeBill {

        /**
         * The linked bill's id.
         */
        private Long pk;

        /**
         * The id of the linked entry row within that bill.
         */
        private Long entryPk;

        /**
         * The table that pk and entryPk belong to. All three fields are null until set.
         */
        private TableDefine entityType;

        public Long getPk() {
            return pk;
        }

        public void setPk(Long pk) {
            this.pk = pk;
        }

        public Long getEntryPk() {
            return entryPk;
        }

        public void setEntryPk(Long entryPk) {
            this.entryPk = entryPk;
        }

        public TableDefine getEntityType() {
            return entityType;
        }

        public void setEntityType(TableDefine entityType) {
            this.entityType = entityType;
        }
    }
}
