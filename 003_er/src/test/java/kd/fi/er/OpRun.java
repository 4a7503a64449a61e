package kd.fi.er;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.runner.Runner;

/** Runs a job as the command line does (./run KIND --records FILE ...), on records given as JSON text. */
public final class OpRun {
    /**
     * The class holds static helpers only.
     */
    private OpRun() {
    }

    /** `./run op --records FILE OPTIONS...`: what the runner printed. */
    public static String op(String records, String... options) {
        return run("op", records, options);
    }

    public static String run(String kind, String records, String... options) {
        // The records file always comes first, followed by the caller's options in the given
        // order.
        List<String> args = new ArrayList<>(List.of(kind, "--records", file(records)));
        args.addAll(Arrays.asList(options));
        return Runner.run(args.toArray(new String[0]));
    }

    /** A temporary file holding the text (records, the outside server's answers, import data): its path. */
    public static String file(String text) {
        try {
            Path file = Files.createTempFile("run", ".json");
            // The file stays until the JVM exits.
            file.toFile().deleteOnExit();
            Files.writeString(file, text);
            return file.toString();
        } catch (IOException ex) {
            // The exception is wrapped unchecked, so callers need no throws clause.
            throw new UncheckedIOException(ex);
        }
    }
}
