/*
 * Checks that the travel city list's refresh adds travel city rows for enabled city-level
 * divisions, using Runner with a JSON seed of divisions, cities and travel city rows. One case
 * shows a division that already has a city gets no new row; the other shows an existing but
 * disabled travel city row does not stop another city from being added.
 */
package kd.fi.er.formplugin.trip.base;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The travel city list's refresh adds a travel city for each enabled city-level division that has none. */
class ErTripCityListTest {

    @Test
    void refreshAddsTheNewCity(@TempDir Path dir) throws Exception {
        // Files.writeString returns the path it wrote, so its result is used directly as the
        // records argument.
        Path records = Files.writeString(dir.resolve("records.json"), """
            {"bd_admindivision": [{"id": 601, "name": "Beijing", "iscity": true, "enable": true}, {"id": 603, "name": "Hangzhou", "iscity": true, "enable": true}],
             "er_city": [{"id": 601, "name": "Beijing", "enable": true}]}
            """);
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_city", "--type", "list",
            "--plugin", ErTripCityList.class.getName(), "--item", "toolbarap:refreshtripinfobtn");
        // Beijing 601 already has a city, so only Hangzhou 603 is added, with status C and enable
        // "1".
        assertTrue(out.contains("added t_er_tripcity {\"fid\":603,\"fstatus\":\"C\",\"fenable\":\"1\""), out);
    }

    @Test
    void aDisabledTravelCityDoesNotStopTheNewOne(@TempDir Path dir) throws Exception {
        // Shanghai's travel city row exists with fenable "0"; the test only requires that Hangzhou
        // 603 is still added.
        Path records = Files.writeString(dir.resolve("records.json"), """
            {"bd_admindivision": [{"id": 602, "name": "Shanghai", "iscity": true, "enable": true}, {"id": 603, "name": "Hangzhou", "iscity": true, "enable": true}],
             "er_city": [{"id": 602, "name": "Shanghai", "enable": false}],
             "t_er_tripcity": [{"fid": 602, "fstatus": "C", "fenable": "0", "fadmindivisionid": 602}]}
            """);
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_city", "--type", "list",
            "--plugin", ErTripCityList.class.getName(), "--item", "toolbarap:refreshtripinfobtn");
        assertTrue(out.contains("added t_er_tripcity {\"fid\":603,"), out);
    }
}
