/*
 * Bill plugin whose afterBindData handler is empty, so binding changes nothing here.
 */
package kd.fi.er.formplugin.stakeholderchange.plugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

public class ErStakeHoldersRelateBillPlugin extends AbstractBillPlugIn {

        @Override
        public void afterBindData(EventObject e) {
        }

}
