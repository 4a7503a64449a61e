/*
 * Opens the er_tripother form with TripOtherFormPlugin through the form kind of TripRun, using
 * empty records and registering a ComboEdit control named dbroute. The open helper turns each of
 * its arguments into a --parent option. Both tests expect the error text param is error! and then
 * a close, whether there is no parent or the parent is another form.
 */
package kd.fi.er.business.trip.iscadmin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** The database tool opens only from its own parent form: on its own or from another form its gate refuses and closes it. */
class TripOtherFormPluginTest {

    /**
     * With no arguments no --parent option is passed at all; each argument adds one parent form
     * id, in order.
     */
    private static String open(Path dir, String... parent) throws Exception {
        List<String> options = new ArrayList<>(List.of("--form", "er_tripother", "--type", "form", "--plugin", TripOtherFormPlugin.class.getName(),
            "--control", "dbroute=kd.bos.form.field.ComboEdit"));
        for (String p : parent) {
            options.add("--parent");
            options.add(p);
        }
        return TripRun.run(dir, "{}", null, "form", options.toArray(new String[0]));
    }

    @Test
    void refusesToOpenOnItsOwn(@TempDir Path dir) throws Exception {
        String out = open(dir);
        // The error and the close only need to appear somewhere in the output here; their order is
        // not checked.
        assertTrue(out.contains("error param is error!") && out.contains("closed"), out);
    }

    @Test
    void refusesToOpenFromAnotherForm(@TempDir Path dir) throws Exception {
        String out = open(dir, "er_tripreqbill");
        // The exact two-space indented layout pins the order down: the view line, then the error,
        // then the close.
        assertTrue(out.contains("view er_tripother (FormView)\n  error param is error!\n  close"), out);
    }
}
