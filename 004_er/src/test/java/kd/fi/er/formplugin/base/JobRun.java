package kd.fi.er.formplugin.base;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.runner.Runner;

/** Runs a job as the command line does (./run KIND --records FILE ...), on records given as JSON text. */
public final class JobRun {
    private JobRun() {
    }

    /** `./run form --records FILE OPTIONS...`: what the runner printed. */
    public static String form(String records, String... options) {
        return run("form", records, options);
    }

    public static String run(String kind, String records, String... options) {
        try {
            // Each call writes its own temp file, removed when the JVM exits, so runs never share
            // records.
            Path file = Files.createTempFile("records", ".json");
            file.toFile().deleteOnExit();
            Files.writeString(file, records);
            // The kind and --records always come first, then the caller's options in the order
            // given.
            List<String> args = new ArrayList<>(List.of(kind, "--records", file.toString()));
            args.addAll(Arrays.asList(options));
            return Runner.run(args.toArray(new String[0]));
        } catch (IOException ex) {
            // An IO failure is rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(ex);
        }
    }
}
