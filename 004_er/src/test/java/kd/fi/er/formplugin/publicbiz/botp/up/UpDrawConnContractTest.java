/*
 * Opens the contract list as a picker under change contract 7 with UpDrawConnContract and checks
 * which contracts are offered and what happens to contract 7's relations. The first test clicks OK
 * and reads the parent's data. The second leaves the picker open and checks which row starts
 * checked.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Related contracts picked from a contract: running contract ledgers of the applier or where he is a stakeholder. */
class UpDrawConnContractTest {

    @Test
    void offersTheAppliersRunningContractsAndResetsTheLinks() {
        // Contract 3 belongs to user 1001 and is in status E. Contract 4 belongs to user 1002, is
        // in status F, and lists 1001 in projectower. Contract 5 belongs to 1001 but is in status
        // B. Contract 6 belongs to 1002 with no tie to 1001.
        String out = JobRun.form("""
            {"bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}, {"id": 1002, "number": "u1002", "name": "Han Mei"}],
             "er_contractbill": [
               {"id": 7, "billno": "CT-7", "billstatus": "A", "detailtype": "biztype_changebill", "applier": {"id": 1001}, "projectower": [],
                "contractrelation": [{"basedatabillno": "CT-3"}]},
               {"id": 3, "billno": "CT-3", "billstatus": "E", "detailtype": "biztype_applybill", "applier": {"id": 1001}, "projectower": []},
               {"id": 4, "billno": "CT-4", "billstatus": "F", "detailtype": "biztype_applybill", "applier": {"id": 1002},
                "projectower": [{"fbasedataid": {"id": 1001}}]},
               {"id": 5, "billno": "CT-5", "billstatus": "B", "detailtype": "biztype_applybill", "applier": {"id": 1001}, "projectower": []},
               {"id": 6, "billno": "CT-6", "billstatus": "E", "detailtype": "biztype_applybill", "applier": {"id": 1002}, "projectower": []}]}
            """, "--parent", "er_contractbill=7", "--form", "er_contractbill", "--type", "list",
            "--plugin", UpDrawConnContract.class.getName(), "--click", "btnok");
        // Only 3 and 4 qualify: 5 fails on status and 6 on the user.
        assertTrue(out.contains("  rows [3, 4]\n"), out);
        // OK starts the contract's related contracts afresh
        assertTrue(out.startsWith("view er_contractbill (BillView)\ndata {\"id\":7,") && out.contains("\"contractrelation\":[]}\nview"), out);
    }

    @Test
    void theLinkedContractIsCheckedOnceTheRowsAreBound() {
        // Same contracts as before, with 8 added as another status-E contract of user 1001.
        // Contract 7 now relates to CT-4.
        String out = JobRun.form("""
            {"bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}, {"id": 1002, "number": "u1002", "name": "Han Mei"}],
             "er_contractbill": [
               {"id": 7, "billno": "CT-7", "billstatus": "A", "detailtype": "biztype_changebill", "applier": {"id": 1001}, "projectower": [],
                "contractrelation": [{"basedatabillno": "CT-4"}]},
               {"id": 3, "billno": "CT-3", "billstatus": "E", "detailtype": "biztype_applybill", "applier": {"id": 1001}, "projectower": []},
               {"id": 4, "billno": "CT-4", "billstatus": "F", "detailtype": "biztype_applybill", "applier": {"id": 1002},
                "projectower": [{"fbasedataid": {"id": 1001}}]},
               {"id": 8, "billno": "CT-8", "billstatus": "E", "detailtype": "biztype_applybill", "applier": {"id": 1001}, "projectower": []}]}
            """, "--parent", "er_contractbill=7", "--form", "er_contractbill", "--type", "list",
            "--plugin", UpDrawConnContract.class.getName());
        // Contract 7's relation to CT-4 matches the listed row at index 1, which starts checked.
        assertTrue(out.contains("  rows [3, 4, 8]\n  control billlistap checked [1: 4 CT-4]\n"), out);
    }
}
