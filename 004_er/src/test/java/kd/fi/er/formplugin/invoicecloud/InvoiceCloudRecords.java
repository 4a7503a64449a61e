package kd.fi.er.formplugin.invoicecloud;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The invoice-cloud settings the import tests share (invoicecloud.json), and small records files of a test. */
public final class InvoiceCloudRecords {

    private InvoiceCloudRecords() {
    }

    /**
     * The organisation, its invoice-cloud configuration and addresses, provider, mapping and merge rules, expense and
     * trip items.
     */
    public static String config() {
        return resource("invoicecloud.json");
    }

    /** The invoice cloud's answers (--server): a token, no attachments, invoices S1 (106.00) and S2 (53.00). */
    public static String cloud() {
        return resource("cloud.json");
    }

    private static String resource(String name) {
        try {
            // Class.getResource gives null when the file is not on the test classpath, so a
            // missing resource fails here. The checked URISyntaxException is rethrown unchecked so
            // callers need no throws clause.
            return Path.of(InvoiceCloudRecords.class.getResource(name).toURI()).toString();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes `json` to `dir/name` and gives its path. */
    public static String file(Path dir, String name, String json) throws Exception {
        // Files.writeString truncates an existing file, so a test may write the same name twice.
        return Files.writeString(dir.resolve(name), json).toString();
    }
}
