// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.aef;

public enum TicketType {
    
    ATR_RECEIVER,
    RAI_RECEIVER,
    NTREV_GPM_RECEIVER,
    INV_TLF_RECEIVER,
    INV_ORD_RECEIVER,
    INV_SPCL_RECEIVER,
    EINV_ORD_RECEIVER,
    EINV_SPCL_RECEIVER,
    EFI
    ;
    /** The ticket type's code: its name. */
    public String getValue() {
        return name();
    }
}
