/*
 * Calls ContactIscServiceImpl methods through Runner's call kind against records written to a
 * temporary directory. Company 100000 has departments 100010 and 100020 under it. User 1001 holds
 * a part-time post in 100020 and a main post in 100010. One test reads the user's contact data;
 * the other test resolves a department's company.
 */
package kd.fi.er.mservice.bill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The external ERP asks for a user's contact data and a department's company (runner's call kind, as the integration calls the service). */
class ContactIscServiceImplTest {

    private static String call(Path dir, String method, long arg) throws Exception {
        String records = Files.writeString(dir.resolve("records.json"), """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "HQ", "iscompany": true},
                         {"id": 100010, "number": "1000.01", "name": "Sales", "iscompany": false, "parent": {"id": 100000}},
                         {"id": 100020, "number": "1000.02", "name": "Audit", "iscompany": false, "parent": {"id": 100000}}],
             "bos_user": [{"id": 1001, "number": "u1", "name": "Li Lei", "phone": "13800000000", "entryentity": [
               {"id": 5, "dpt": {"id": 100020}, "ispartjob": true, "position": "Auditor"},
               {"id": 6, "dpt": {"id": 100010}, "ispartjob": false, "position": "Clerk"}]}]}
            """).toString();
        // The method is named as the class plus the method name, and the one long argument is
        // passed as a one-element JSON array.
        return Runner.run("call", "--records", records, "--method", ContactIscServiceImpl.class.getName() + "." + method, "--args", "[" + arg + "]");
    }

    @Test
    void aUserComesWithTheDepartmentAndPositionOfTheirMainJob(@TempDir Path dir) throws Exception {
        String out = call(dir, "getUserInfo", 1001);
        // The main, non-part-time job wins, so org is 100010 and the position is Clerk rather than
        // the part-time Auditor.
        assertTrue(out.contains("result {\"applierpositionstr\":\"Clerk\",\"number\":\"u1\",\"org\":{\"id\":100010") && out.contains("\"name\":\"Li Lei\",\"tel\":\"13800000000\"}"), out);
    }

    @Test
    void aDepartmentsCompanyIsTheCompanyAboveIt(@TempDir Path dir) throws Exception {
        // Department 100010 is not a company, so the answer is its parent, 100000.
        assertTrue(call(dir, "getUserCompnyInfo", 100010).contains("result 100000\n"));
    }
}
