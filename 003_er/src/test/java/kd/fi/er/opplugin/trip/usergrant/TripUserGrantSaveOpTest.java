/*
 * Runs the grant save plugin on one or more supplier grant records. A successful save moves the
 * grant to status B and stamps an address, a time and a client model. A valid grant is refused
 * when another valid grant already in status B exists for the same user number and supplier. A
 * revoked grant, with grant "0", is not refused.
 */
package kd.fi.er.opplugin.trip.usergrant;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Saving a user's grant to a travel supplier stamps who/where/when; one valid grant a user and supplier (TripUserGrantValidator). */
class TripUserGrantSaveOpTest {
    /**
     * Records 1 and 2 are valid grants for the same user and supplier, and record 2 is already in
     * status B. Record 3 is for another supplier. Record 4 has the same user and supplier as
     * record 1 but grant "0".
     */
    private static final String RECORDS = """
        {"er_trip_usergrant": [
          {"id": 1, "grant": "1", "grantuserno": "u1001", "grantservers": "XIECHENG", "billstatus": "A"},
          {"id": 2, "grant": "1", "grantuserno": "u1001", "grantservers": "XIECHENG", "billstatus": "B"},
          {"id": 3, "grant": "1", "grantuserno": "u1001", "grantservers": "DIDI", "billstatus": "A"},
          {"id": 4, "grant": "0", "grantuserno": "u1001", "grantservers": "XIECHENG", "billstatus": "A"}]}
        """;

    /**
     * Turns each key into its own "--pk" pair, so several grants can be saved in one operation.
     */
    private static String save(String... pks) {
        java.util.List<String> args = new java.util.ArrayList<>(java.util.List.of("--entity", "er_trip_usergrant", "--op", "save",
            "--plugin", TripUserGrantSaveOp.class.getName()));
        for (String pk : pks) {
            args.add("--pk");
            args.add(pk);
        }
        return OpRun.op(RECORDS, args.toArray(new String[0]));
    }

    @Test
    void aNewGrantIsSavedWithTheCallersAddressAndClient() {
        String out = save("3");
        // Only the field names of granttime are checked and not its value, which depends on when
        // the test runs.
        assertTrue(out.contains("changed er_trip_usergrant 3 {\"billstatus\":\"B\",\"grantip\":\"127.0.0.1\",\"granttime\":"), out);
        assertTrue(out.contains("\"grantmodel\":\"web\"}"), out);
    }

    @Test
    void aSecondValidGrantForTheSameUserAndSupplierIsRefusedAndARevokedOneIsNot() {
        // Record 1 is refused because record 2 already holds a grant in status B for the same user
        // and supplier.
        assertTrue(save("1").contains("error 1: 用户u1001已授权服务商XIECHENG，不能重复授权。"));
        // Record 4 saves even though it clashes with record 2, because its grant is "0".
        assertTrue(save("4").contains("operation save success"));
    }
}
