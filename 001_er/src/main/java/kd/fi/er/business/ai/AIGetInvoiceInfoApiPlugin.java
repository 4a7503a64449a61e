/*
 * Sets the getInvoiceInfo flag on the command's parameters, then runs the parent plugin's
 * handling.
 */
package kd.fi.er.business.ai;

import kd.bos.bill.events.AICommandEvent;

public class AIGetInvoiceInfoApiPlugin extends AIGetInvoiceCloudCfgApiPlugin{

    @Override
    public void doAICommand(AICommandEvent e) {
        e.getCommand().getParameter().put("getInvoiceInfo",true);
        super.doAICommand(e);
    }
}
