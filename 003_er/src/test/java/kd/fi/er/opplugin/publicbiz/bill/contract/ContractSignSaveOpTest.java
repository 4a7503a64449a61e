/*
 * Saves contract sign records through OpRun with ContractSignSaveOp and checks the change printed
 * for the linked contract bill. The expected change is status F plus the sign date and address.
 * For a contract with three party rows, it also expects one person per row in the order party A,
 * party B, other party.
 */
package kd.fi.er.opplugin.publicbiz.bill.contract;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Saving a contract sign bill signs its contract: status F, sign date and place, party persons by row. */
class ContractSignSaveOpTest {
    /**
     * Each sign record reaches its contract through contractid; sign 2 has no address, and its
     * contract has a single party row.
     */
    private static final String RECORDS = """
        {"bos_user": [{"id": 1001, "name": "Li"}, {"id": 1002, "name": "Wang"}, {"id": 1003, "name": "Zhao"}],
         "er_contractbill": [
          {"id": 3001, "billno": "HT1", "billstatus": "C", "contractpartyentry": [{"partperson": null}, {"partperson": null}, {"partperson": null}]},
          {"id": 3002, "billno": "HT2", "billstatus": "C", "contractpartyentry": [{"partperson": null}]}],
         "er_contractsign": [
          {"id": 1, "contractid": 3001, "signdate": "2024-03-01", "signaddress": "Shenzhen", "signaddressdetail": "Room 1",
           "partaperson": {"id": 1001}, "partbperson": {"id": 1002}, "partotherperson": {"id": 1003}},
          {"id": 2, "contractid": 3002, "signdate": "2024-04-01", "partaperson": {"id": 1001}, "partbperson": {"id": 1002}}]}
        """;

    private static String save(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_contractsign", "--op", "save", "--plugin", ContractSignSaveOp.class.getName(), "--pk", pk);
    }

    @Test
    void signingWritesStatusDatePlaceAndPartiesToTheContract() {
        String out = save("1");
        assertTrue(out.contains("changed er_contractbill 3001 {\"billstatus\":\"F\",\"contractpartyentry\":[{\"seq\":1,\"partperson\":{\"id\":1001}"), out);
        assertTrue(out.contains("{\"seq\":2,\"partperson\":{\"id\":1002}"), out);
        assertTrue(out.contains("{\"seq\":3,\"partperson\":{\"id\":1003}"), out);
        assertTrue(out.contains("\"signdate\":\"2024-03-01\",\"signaddress\":\"Shenzhen\",\"signaddressdetail\":\"Room 1\"}"), out);
    }

    @Test
    void aContractWithOnePartyRowGetsNoPartyPerson() {
        // Contract 3002 has one party row, yet not even party A's person is written, as the
        // negative check on partperson shows.
        String out = save("2");
        assertTrue(out.contains("changed er_contractbill 3002 {\"billstatus\":\"F\",\"signdate\":\"2024-04-01\""), out);
        assertTrue(!out.contains("partperson\":{"), out);
    }
}
