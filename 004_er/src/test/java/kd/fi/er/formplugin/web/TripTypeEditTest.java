/*
 * Saves trip types through JobRun with the TripTypeEdit plugin and checks that an organisation
 * keeps a single default type. Types 71 and 72 are both marked default in organisation 100000.
 * Type 73 is the only default in organisation 100001.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Trip types: one default type per organisation; a saved type closes its form. */
class TripTypeEditTest {

    private static String save(String pk) {
        return JobRun.form("""
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}, {"id": 100001, "number": "1001", "name": "Branch"}],
             "er_triptype": [{"id": 71, "number": "TT01", "name": "Domestic", "default": true, "createorg": {"id": 100000}, "status": "C"},
                             {"id": 72, "number": "TT02", "name": "Abroad", "default": true, "createorg": {"id": 100000}, "status": "A"},
                             {"id": 73, "number": "TT03", "name": "Local", "default": true, "createorg": {"id": 100001}, "status": "A"}]}
            """, "--form", "er_triptype", "--pk", pk, "--plugin", TripTypeEdit.class.getName(), "--op", "save");
    }

    @Test
    void secondDefaultOfAnOrganisationIsNotSaved() {
        // Type 72 clashes with 71, so the save is cancelled, the tip names the existing code TT01,
        // and the form stays open.
        String out = save("72");
        assertTrue(out.contains("tip Head office已存在默认的出差类型，其编码值为TT01。"), out);
        assertTrue(out.contains("operation save cancelled"), out);
        assertFalse(out.contains("closed"), out);
        // Type 73 has no rival in its organisation, so it saves and the form closes.
        String other = save("73");
        assertTrue(other.contains("operation save success pks=[73]"), other);
        assertTrue(other.contains("\nclosed\n"), other);
    }
}
