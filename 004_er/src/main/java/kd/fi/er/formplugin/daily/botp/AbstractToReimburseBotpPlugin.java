package kd.fi.er.formplugin.daily.botp;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;

/**
 * Base of the conversion plugins whose target is a reimbursement or a cost estimate bill.
 */
public abstract class AbstractToReimburseBotpPlugin extends AbstractConvertPlugIn {
}
