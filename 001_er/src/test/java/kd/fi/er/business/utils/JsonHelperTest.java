/*
 * Calls JsonHelper.compareTwoJson through Runner's call command with two JSON texts and null, then
 * checks the printed difference.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.runner.Runner;

/** Comparing two messages, called as the runner's call kind does. */
class JsonHelperTest {

    @Test
    void theDifferenceKeepsNestedArraysAndTextAsTheyWere() {
        // The first text holds a nested array m and a string s that only looks like an array. Both
        // must come out unchanged: m not flattened, s not parsed.
        String out = Runner.run("call", "--method", JsonHelper.class.getName() + ".compareTwoJson",
            "--args", "[\"{\\\"a\\\":\\\"x\\\",\\\"m\\\":[[1,2],[3]],\\\"s\\\":\\\"[[k]]\\\"}\", \"{\\\"a\\\":\\\"y\\\"}\", null]");
        assertTrue(out.contains("\"m\":[[1,2],[3]]") && out.contains("\"s\":\"[[k]]\""), out);
    }
}
