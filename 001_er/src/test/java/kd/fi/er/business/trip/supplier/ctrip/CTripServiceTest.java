/*
 * Tests the supplier's single sign-on through loginUrl, called directly by TripRun's call command.
 * It posts the app key and secret to the ticket endpoint, then builds the login address from the
 * app key, the returned ticket T-9 and the employee number, followed by a signature.
 */
package kd.fi.er.business.trip.supplier.ctrip;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** Single sign-on: the supplier's ticket and the signed employee make the login address. */
class CTripServiceTest {

    @Test
    void signsTheEmployeeIntoTheSupplier(@TempDir Path dir) throws Exception {
        String out = TripRun.run(dir, """
            {"er_biz_info": [{"id": 1, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "appkey": "k1", "appsecurity": "s1", "orationid": "CORP1"}]}
            """, """
            {"POST /corpservice/authorize/getticket": {"body": {"Status": {"Success": true}, "Ticket": "T-9"}}}
            """, "call", "--method", CTripService.class.getName() + ".loginUrl",
            "--args", "[{\"isPC\": true, \"employeeNumber\": \"u1001\", \"businessType\": \"home\"}]");
        // The ticket request body holds only the appsecurity and appkey values of the enabled
        // supplier record.
        assertTrue(out.contains("server got: POST /corpservice/authorize/getticket {\"appSecurity\":\"s1\",\"appKey\":\"k1\"}"), out);
        // Only the address up to Signature= is checked, leaving the signature value itself
        // unchecked.
        assertTrue(out.contains("triplogin.html?AppKey=k1&Ticket=T-9&EmployeeID=u1001&Signature="), out);
    }
}
