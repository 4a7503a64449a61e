package kd.fi.er.business.trip;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.runner.Runner;

/** Runs a travel job as the command line does, on records and outside-server answers written to a folder. */
public final class TripRun {
    private TripRun() {
    }

    /** {@code kind} then its options; {@code server} (the answers file) may be null. */
    public static String run(Path dir, String records, String server, String kind, String... options) throws IOException {
        // The kind must come first, then the records file, then the optional answers file, then
        // the caller's options.
        List<String> args = new ArrayList<>();
        args.add(kind);
        args.add("--records");
        // Files.writeString returns the path it wrote, so that path goes straight into the
        // arguments.
        args.add(Files.writeString(dir.resolve("records.json"), records).toString());
        // With a null server no --server option is passed at all.
        if (server != null) {
            args.add("--server");
            args.add(Files.writeString(dir.resolve("server.json"), server).toString());
        }
        args.addAll(Arrays.asList(options));
        return Runner.run(args.toArray(new String[0]));
    }
}
