package kd.fi.er.business.trip.iscadmin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** The database tool opens only from its own parent form: anywhere else its gate refuses and closes it. */
class TripOtherFormPluginTest {

    @Test
    void refusesToOpenOutsideItsParentForm(@TempDir Path dir) throws Exception {
        String out = TripRun.run(dir, "{}", null, "form", "--form", "er_tripother", "--type", "form", "--plugin", TripOtherFormPlugin.class.getName(),
            "--control", "dbroute=kd.bos.form.field.ComboEdit");
        assertTrue(out.contains("error param is error!"), out);
        assertTrue(out.contains("closed"), out);
    }
}
