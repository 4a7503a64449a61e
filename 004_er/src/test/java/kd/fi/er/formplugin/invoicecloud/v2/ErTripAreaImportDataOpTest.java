/*
 * Feeds trip-area rows through JobRun's import command with ErTripAreaImportDataOp and reads the
 * printed "log N:" lines, the "failed" count and the saved records. Each row carries its data plus
 * its Excel start and end row, and log lines are keyed by the start row. The importtype option
 * picks new, override or overridenew. KeyFields lists the fields that match a row to a stored
 * area.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/**
 * Importing trip areas (er_triparea) from Excel: an organisation's areas may not share a name and
 * a city belongs to one area of the organisation only. Stored: area N "North" of organisation
 * 1000 with Beijing, area W "West" of organisation 2000 with Shanghai and Guangzhou, and areas C
 * "Central" and M "Middle" of organisation 1000 with no city. The rows
 * that pass are saved by the platform's import (references by number, an override updating the
 * matched area).
 */
class ErTripAreaImportDataOpTest {

    /**
     * City ids 701 to 703 are referred to by number (BJ, SH, GZ) in the rows and show up by id in
     * the saved output.
     */
    private static final String RECORDS = """
        {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}, {"id": 200000, "number": "2000", "name": "Branch"}],
         "bd_admindivision": [{"id": 701, "number": "BJ", "name": "Beijing"}, {"id": 702, "number": "SH", "name": "Shanghai"},
                              {"id": 703, "number": "GZ", "name": "Guangzhou"}],
         "er_triparea": [{"id": 801, "number": "N", "name": "North", "enable": true, "createorg": {"id": 100000, "_entity": "bos_org"},
           "entryentity": [{"city": {"id": 701, "_entity": "bd_admindivision"}}]},
          {"id": 802, "number": "W", "name": "West", "enable": true, "createorg": {"id": 200000, "_entity": "bos_org"},
           "entryentity": [{"city": {"id": 702, "_entity": "bd_admindivision"}}, {"city": {"id": 703, "_entity": "bd_admindivision"}}]},
          {"id": 803, "number": "C", "name": "Central", "enable": true, "createorg": {"id": 100000, "_entity": "bos_org"}, "entryentity": []},
          {"id": 804, "number": "M", "name": "Middle", "enable": true, "createorg": {"id": 100000, "_entity": "bos_org"}, "entryentity": []}]}
        """;

    /**
     * Writes the rows to a temporary file that is removed when the JVM exits. It then builds the
     * arguments: six fixed form, plugin and data options, followed by the caller's options. An
     * IOException is rethrown unchecked, so tests need not declare it.
     */
    private static String importRows(String rows, String... options) {
        try {
            Path data = Files.createTempFile("triparea", ".json");
            data.toFile().deleteOnExit();
            Files.writeString(data, rows);
            String[] args = new String[options.length + 6];
            System.arraycopy(new String[] {"--form", "er_triparea", "--plugin", ErTripAreaImportDataOp.class.getName(), "--data", data.toString()},
                0, args, 0, 6);
            System.arraycopy(options, 0, args, 6, options.length);
            return JobRun.run("import", RECORDS, args);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Test
    void newAreasKeepNamesAndCitiesUniquePerOrganisation() {
        // Rows 3 and 4 both use the name East for organisation 1000. Row 5 asks for Beijing, which
        // stored area N already holds. Row 6 asks for Shanghai, already asked for by row 3, and
        // Guangzhou, asked for by row 4.
        String out = importRows("""
            [{"data": {"number": "E", "name": "East", "createorg": {"number": "1000"}, "entryentity": [{"city": {"number": "SH"}}]}, "start": 3, "end": 3},
             {"data": {"number": "E2", "name": "East", "createorg": {"number": "1000"}, "entryentity": [{"city": {"number": "GZ"}}]}, "start": 4, "end": 4},
             {"data": {"number": "N2", "name": "North 2", "createorg": {"number": "1000"}, "entryentity": [{"city": {"number": "BJ"}}]}, "start": 5, "end": 5},
             {"data": {"number": "S", "name": "South", "createorg": {"number": "1000"}, "entryentity": [{"city": {"number": "SH"}}, {"city": {"number": "GZ"}}]},
              "start": 6, "end": 6}]
            """, "--option", "importtype=new");
        // Row 4 fails for the repeated name, row 5 for a city already stored in the organisation,
        // and row 6 for a city found in several Excel rows. That makes three failures, and row 3
        // gets no log line.
        assertTrue(out.contains("log 4: 导入失败,同一组织不能创建相同名称的出差地域!"), out);
        assertTrue(out.contains("log 5: 编码为为1000创建组织, 基础资料中已经存在编码为BJ的城市，发生重复城市导入失败。"), out);
        assertTrue(out.contains("log 6: 编码为为1000创建组织, excel中已经存在多条编码为SH的城市，发生重复城市导入失败。"), out);
        assertTrue(out.contains("failed 3\n"), out);
        // row 3 goes on to be saved, with its cities' names as text
        assertTrue(out.contains("added er_triparea {\"number\":\"E\",\"createorg\":{\"id\":100000},\"entryentity\":[{\"seq\":1,\"city\":{\"id\":702},"), out);
        // citystr is built from the city names; a single city gives its name followed by a space.
        assertTrue(out.contains("\"citystr\":\"Shanghai \",\"name\":\"East\""), out);
        assertFalse(out.contains("log 3:"), out);
    }

    @Test
    void overrideMatchesStoredAreasByTheKeyField() {
        // Row 3 matches stored area N by number and replaces its cities with Beijing and
        // Guangzhou. Row 4's number X matches no stored area.
        String rows = """
            [{"data": {"number": "N", "name": {"zh_CN": "North"}, "createorg": {"number": "1000"},
               "entryentity": [{"city": {"number": "BJ"}}, {"city": {"number": "GZ"}}]}, "start": 3, "end": 3},
             {"data": {"number": "X", "name": {"zh_CN": "Nowhere"}, "createorg": {"number": "1000"}, "entryentity": [{"city": {"number": "SH"}}]},
              "start": 4, "end": 4}]
            """;
        String override = importRows(rows, "--option", "importtype=override", "--option", "KeyFields=,number");
        // Under plain override the unmatched row is the only failure.
        assertTrue(override.contains("log 4: 导入失败, 找不到匹配数据!"), override);
        assertTrue(override.contains("failed 1\n"), override);
        // the matched area N takes the row's cities, with their names (in no fixed order)
        assertTrue(override.contains("changed er_triparea 801 {\"name\":{\"zh_CN\":\"North\"},\"entryentity\":[{\"seq\":1,\"city\":{\"id\":701},"), override);
        // Guangzhou is the second city row of area 801, after Beijing.
        assertTrue(override.contains("{\"seq\":2,\"city\":{\"id\":703},"), override);
        // Override must never create an area.
        assertFalse(override.contains("added er_triparea"), override);
        // Names are joined by 、 and a space, and the last name is followed by a space.
        assertTrue(override.contains("\"citystr\":\"Guangzhou、 Beijing \"") || override.contains("\"citystr\":\"Beijing、 Guangzhou \""), override);
        // override-or-new: the unknown area is created instead
        String overrideNew = importRows(rows, "--option", "importtype=overridenew", "--option", "KeyFields=,number");
        // overridenew creates area X instead, so no row fails.
        assertTrue(overrideNew.contains("failed 0\n"), overrideNew);
        assertTrue(overrideNew.contains("\"citystr\":\"Shanghai \",\"name\":{\"zh_CN\":\"Nowhere\"}"), overrideNew);
    }

    @Test
    void aRowRefusedForARepeatedCityLeavesTheEarlierRowsCitiesTaken() {
        // Row 3 gives N Beijing again. Row 4 asks Beijing and Shanghai for C, and row 5 asks
        // Beijing for M.
        String out = importRows("""
            [{"data": {"number": "N", "name": {"zh_CN": "North"}, "createorg": {"number": "1000"}, "entryentity": [{"city": {"number": "BJ"}}]},
              "start": 3, "end": 3},
             {"data": {"number": "C", "name": {"zh_CN": "Central"}, "createorg": {"number": "1000"}, "entryentity": [{"city": {"number": "BJ"}}, {"city": {"number": "SH"}}]},
              "start": 4, "end": 4},
             {"data": {"number": "M", "name": {"zh_CN": "Middle"}, "createorg": {"number": "1000"}, "entryentity": [{"city": {"number": "BJ"}}]},
              "start": 5, "end": 5}]
            """, "--option", "importtype=override", "--option", "KeyFields=,number");
        // Row 3 has taken Beijing, so rows 4 and 5 both fail for the repeated city, and M (804) is
        // left unchanged.
        assertTrue(out.contains("log 4: 导入失败, 城市重复!") && out.contains("log 5: 导入失败, 城市重复!"), out);
        assertFalse(out.contains("changed er_triparea 804 "), out);
    }

    @Test
    void overrideMatchesAnAreaWithSeveralCitiesAlsoByItsOrganisation() {
        // Area W belongs to organisation 2000 and holds two cities; the row gives it Shanghai
        // only.
        String rows = """
            [{"data": {"number": "W", "name": {"zh_CN": "West"}, "createorg": {"number": "2000"}, "entryentity": [{"city": {"number": "SH"}}]},
              "start": 3, "end": 3}]
            """;
        // Matching must succeed both by number alone and by number plus createorg, changing area
        // 802 with no failures either way.
        for (String keys : new String[] {"KeyFields=,number", "KeyFields=,number,createorg"}) {
            String out = importRows(rows, "--option", "importtype=override", "--option", keys);
            assertTrue(out.contains("failed 0\n"), out);
            assertTrue(out.contains("changed er_triparea 802 "), out);
        }
    }
}
