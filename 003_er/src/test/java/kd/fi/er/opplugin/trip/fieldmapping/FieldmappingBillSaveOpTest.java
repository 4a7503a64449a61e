/*
 * Runs the save plugin on supplier field mapping records. Mapping 1 is well formed, and its
 * parameter sample is saved reformatted. Mapping 2 breaks every rule at once, and each rule adds
 * its own error, so one save lists them all. Mapping 3 sets no primary key.
 */
package kd.fi.er.opplugin.trip.fieldmapping;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Saving a supplier field mapping: its samples are JSON objects (stored formatted), brackets balance, one primary key, no twin targets. */
class FieldmappingBillSaveOpTest {
    /**
     * Mapping 1 has an object sample and an empty data sample, which passes. Its plugin contains
     * "#", it has one left and one right bracket, a pageIndex of 1, and one primary key. Mapping 2
     * has an array sample, a non-JSON data sample, a plugin without "#", a pageIndex of "-1", two
     * left brackets against one right, a lone filter right bracket, a blank source field, a
     * duplicate "billno" target and two primary keys.
     */
    private static final String RECORDS = """
        {"er_trip_fieldmapping": [
          {"id": 1, "number": "M1", "classforname": "kd.fi.er.Plugin#push", "paramsjson_tag": "{\\"a\\":  1, \\"b\\": [1, 2]}", "datajson_tag": "",
           "queryentry": [{"querystatus": "1", "queryleftbracket": "(", "queryfield": "pageIndex", "queryvalue": "1"},
                          {"querystatus": "1", "queryrightbracket": ")", "queryfield": "pageSize", "queryvalue": "50"}],
           "filterentry": [],
           "fieldmapentry": [{"mapstatus": "1", "mapprimarykey": true, "maptargetfield": "billno", "maptype": "1", "mapsourcefield": "orderNo"},
                             {"mapstatus": "1", "mapprimarykey": false, "maptargetfield": "amount", "maptype": "2"}]},
          {"id": 2, "number": "M2", "classforname": "kd.fi.er.Plugin", "paramsjson_tag": "[1, 2]", "datajson_tag": "oops",
           "queryentry": [{"querystatus": "1", "queryleftbracket": "(", "queryfield": "pageIndex", "queryvalue": "-1"},
                          {"querystatus": "1", "queryleftbracket": "(", "queryfield": "x", "queryvalue": ""},
                          {"querystatus": "0", "queryrightbracket": ")", "queryfield": "y"}],
           "filterentry": [{"filterstatus": "1", "filterrightbracket": ")"}],
           "fieldmapentry": [{"mapstatus": "1", "mapprimarykey": true, "maptargetfield": "billno", "maptype": "1", "mapsourcefield": " "},
                             {"mapstatus": "1", "mapprimarykey": true, "maptargetfield": "billno", "maptype": "2"}]},
          {"id": 3, "number": "M3", "classforname": "a#b", "fieldmapentry": [{"mapstatus": "1", "mapprimarykey": false, "maptargetfield": "x"}]}]}
        """;

    /**
     * Saves one mapping by primary key and returns the runner's output.
     */
    private static String save(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_trip_fieldmapping", "--op", "save", "--plugin", FieldmappingBillSaveOp.class.getName(), "--pk", pk);
    }

    @Test
    void aWellFormedMappingIsSavedWithItsSampleFormatted() {
        String out = save("1");
        // The stored sample is re-serialised with newlines and tab indentation, and the extra
        // spaces in the input are gone.
        assertTrue(out.contains("changed er_trip_fieldmapping 1 {\"paramsjson_tag\":\"{\\n\\t\\\"a\\\":1,\\n\\t\\\"b\\\":[\\n\\t\\t1,\\n\\t\\t2\\n\\t]\\n}\""), out);
    }

    @Test
    void badSamplesPluginBracketsPagingSourcesTargetsAndKeysAreEachReported() {
        // A single save yields all nine errors, so the validation goes on after the first failure.
        String out = save("2");
        for (String msg : new String[] {"请求参数报文示例格式只能是为JsonObject。", "返回数据报文示例格式只能是为JsonObject。", "请填写插件或插件格式不正确。",
            "第1行,当字段是pageIndex时，值请填入整数。", "查询条件配置错误，左右括号不一致。", "数据过滤配置错误，左右括号数量不一致。",
            "字段映射第1行，取值方式为源单字段，源单字段的值必填。", "字段映射第2行，目标单字段。billno重复。", "字段映射不能设置多个主键。"}) {
            assertTrue(out.contains("error 2: " + msg), msg + "\n" + out);
        }
        // Mapping 3's one field-map row is not a primary key, so the save reports that no key is
        // set.
        assertTrue(save("3").contains("error 3: 字段映射未设置主键。"));
    }
}
