/*
 * Builds the arguments for Runner's op command, pointing it at records.json and a server answer
 * file found beside this class on the classpath. It then appends the caller's options and returns
 * Runner's output.
 */
package kd.fi.er.opplugin.invoicecloud;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.runner.Runner;

/** Runs an operation on records.json with the stand-in invoice cloud answering from the given file beside it. */
public final class InvoiceCloudRun {
    private InvoiceCloudRun() {
    }

    public static String op(String server, String... options) {
        List<String> args = new ArrayList<>(List.of("op", "--records", path("records.json"), "--server", path(server)));
        args.addAll(Arrays.asList(options));
        return Runner.run(args.toArray(new String[0]));
    }

    private static String path(String name) {
        try {
            // Names resolve relative to this class's package, and a missing file makes getResource
            // return null, so the call fails.
            return Path.of(InvoiceCloudRun.class.getResource(name).toURI()).toString();
        } catch (URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
