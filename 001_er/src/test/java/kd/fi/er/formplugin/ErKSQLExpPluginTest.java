/*
 * Drives the administrator's SQL helper form through Runner in form mode, over an empty record
 * file and with ksqltext bound to a CodeEdit control. Filling fields lists a table's columns into
 * selectfield. Generating ids writes as many new ids as selectfield holds into the editor. A
 * non-administrator's open is cancelled.
 */
package kd.fi.er.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The admin's SQL helper form, run as the runner's form kind does. */
class ErKSQLExpPluginTest {

    private static String form(Path dir, String... steps) throws Exception {
        Path records = dir.resolve("records.json");
        // An empty JSON object: these tests need no stored records.
        Files.writeString(records, "{}");
        String[] head = {"form", "--records", records.toString(), "--form", "er_ksqlexp", "--type", "form",
            "--plugin", ErKSQLExpPlugin.class.getName(), "--control", "ksqltext=kd.bos.form.control.CodeEdit"};
        String[] all = new String[head.length + steps.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(steps, 0, all, head.length, steps.length);
        return Runner.run(all);
    }

    @Test
    void fillFieldsListsTheColumnsOfTheTable(@TempDir Path dir) throws Exception {
        String out = form(dir, "--value", "routefield=er", "--value", "fromfield=t_er_invattachhb", "--click", "fillfields");
        assertTrue(out.contains("\"selectfield\":\"fid,fbillno,fcostcompany,fentityname,fisupgrade,fupgradetime\""), out);
    }

    @Test
    void genIdPutsTheAskedNumberOfNewIdsInTheEditor(@TempDir Path dir) throws Exception {
        String out = form(dir, "--value", "fromfield=t_er_invoiceattachinfo", "--value", "selectfield=3", "--click", "genid");
        // The editor text is cut between the control line's prefix and the next "data " output.
        String text = out.substring(out.indexOf("control ksqltext text=") + "control ksqltext text=".length(), out.indexOf("data "));
        // selectfield 3 asks for three ids, so the text must be three lines of digits only.
        assertTrue(text.trim().split("\n").length == 3 && text.trim().matches("(\\d+\\s*)+"), out);
    }

    @Test
    void onlyAdministratorsMayOpenIt(@TempDir Path dir) throws Exception {
        // User 1005 is not an administrator, so the open is cancelled before genid can write to
        // the editor.
        String out = form(dir, "--set", "standin.userId=1005", "--click", "genid");
        assertTrue(out.contains("open cancelled: 当前用户没有权限使用该功能。"), out);
        assertTrue(!out.contains("control ksqltext"), out);
    }
}
