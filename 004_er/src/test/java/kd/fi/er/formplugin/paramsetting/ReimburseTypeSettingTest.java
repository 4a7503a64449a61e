/*
 * Exercises the bill type setting form and its list through JobRun.form, which runs a form over
 * the records JSON and returns its log. lock() selects the first field row, clicks lockcondition,
 * and answers the opened rule form with a two-row filter. Each test then sees how the plugin turns
 * that filter into the description, the two JSON fields and a script expression. Other runs set
 * the hidden flag of a mandatory field, and list settings whose type name comes either from the
 * bill's combo or from a business item.
 */
package kd.fi.er.formplugin.paramsetting;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.base.JobRun;

/** Bill type settings: a field's lock condition becomes a script expression; mandatory fields can't be hidden. */
class ReimburseTypeSettingTest {

    /**
     * Setting 71 belongs to group 81, whose control field is reimbursetype on the daily
     * reimbursement bill. Its first row is the amount field with empty lock fields; its second is
     * the applier field, marked mustinput in _fields.
     */
    private static final String RECORDS = """
        {"_fields": {"er_dailyreimbursebill": {"reimbursetype": "combo:1=Ordinary,2=Special",
                                               "applier": {"kind": "basedata:bos_user", "mustinput": true}}},
         "er_reimbursesetting_group": [{"id": 81, "number": "er_dailyreimbursebill", "controlfield": "reimbursetype"}],
         "er_dailyreimbursebill": [{"id": 31, "billno": "DR-31", "reimbursetype": "1", "reimburseamount": 10.0, "applier": null}],
         "er_reimbursesetting": [{"id": 71, "number": "S1", "group": {"id": 81}, "picturefield": "", "entryentity": [
           {"fieldnumber": "reimburseamount", "fieldname": "amount", "fieldtype": "field", "hidden": false, "lockcondition": "",
            "lockconditionjson": "", "lockconditionexpr": "", "lockconditionjson_tag": "", "lockconditionexpr_tag": "", "diyname": ""},
           {"fieldnumber": "applier", "fieldname": "applier", "fieldtype": "field", "hidden": false}]}]}
        """;

    private static String lock(String compare) {
        // Builds two filter rows inside one bracket pair. The first compares the amount with 100
        // by the given compare type and joins, by logic 1, to the second, which tests the type
        // against 1 and 2. The 100-character padding pushes the JSON past 255 characters.
        String rows = "{\"filterRow\":[{\"fieldName\":\"reimburseamount\",\"compareType\":\"" + compare + "\",\"logic\":\"1\","
            + "\"leftBracket\":\"(\",\"rightBracket\":\"\",\"value\":[{\"value\":\"100\"}]},"
            + "{\"fieldName\":\"reimbursetype\",\"compareType\":\"in\",\"logic\":\"0\",\"leftBracket\":\"\",\"rightBracket\":\")\","
            + "\"value\":[{\"value\":\"1\"},{\"value\":\"2\"}]}],\"padding\":\"" + "x".repeat(100) + "\"}";
        // Encoded twice, so the returned value is a JSON string whose content is the JSON of the
        // description and the filter.
        String answer = JSON.toJSONString(JSON.toJSONString(java.util.Map.of("desc", "amount > 100 or type 1/2", "filterConJson", rows)));
        return JobRun.form(RECORDS, "--form", "er_reimbursesetting", "--pk", "71", "--plugin", ReimburseTypeSetting.class.getName(),
            "--control", "reimbursetype=kd.bos.form.field.ComboEdit", "--select", "entryentity:0", "--click", "lockcondition", "--return", answer);
    }

    @Test
    void lockConditionBecomesAScriptExpression() {
        String out = lock(">");
        assertTrue(out.contains("shown FormShowParameter{formId=er_userdefinerule"), out);
        assertTrue(out.contains("\"lockcondition\":\"amount > 100 or type 1/2\""), out);
        // The > row becomes a comparison against the quoted value, and logic 1 becomes ||. The in
        // row becomes an indexOf test over the listed values, and both sit inside the rows'
        // brackets.
        assertTrue(out.contains("\"lockconditionexpr\":\"(reimburseamount > '100' ||['1','2'].indexOf(String(reimbursetype)) >= 0) \""), out);
        // the shown JSON keeps 255 characters, its "_tag" twin all of it
        assertTrue(out.contains("\"lockconditionjson_tag\":\"{\\\"filterRow\\\""), out);
        assertTrue(out.contains("x".repeat(100)), out);
        assertFalse(out.contains("\"lockconditionjson\":\"{\\\"filterRow\\\":[" + "x".repeat(100)), out);
    }

    @Test
    void relativeDatesAndHidingMandatoryFieldsAreRefused() {
        // A relative-date compare type such as thismonth is refused with an error and leaves the
        // expression empty.
        String out = lock("thismonth");
        assertTrue(out.contains("error 不能包括“本周、上周、下周、本月、上月、下月、过去三个月、未来三个月、本季度、上季度、下季度”，请重新设置。"), out);
        assertTrue(out.contains("\"lockconditionexpr\":\"\""), out);
        // Setting hidden on row 1, the applier, is refused because that field is mandatory in the
        // bill metadata, and the row keeps hidden false.
        String hide = JobRun.form(RECORDS, "--form", "er_reimbursesetting", "--pk", "71", "--plugin", ReimburseTypeSetting.class.getName(),
            "--control", "reimbursetype=kd.bos.form.field.ComboEdit", "--value", "hidden@1=true");
        assertTrue(hide.contains("tip 元数据上已设置必录的字段，不支持隐藏。"), hide);
        assertTrue(hide.contains("{\"seq\":2,\"fieldnumber\":\"applier\",\"fieldname\":\"applier\",\"fieldtype\":\"field\",\"hidden\":false"), hide);
    }

    @Test
    void listShowsTypeNamesOfTheBillOrTheBusinessItem() {
        String out = JobRun.form("""
            {"_fields": {"er_dailyreimbursebill": {"reimbursetype": "combo:1=Ordinary,2=Special"}},
             "er_reimbursesetting_group": [{"id": 81, "number": "er_dailyreimbursebill"}],
             "er_dailyreimbursebill": [{"id": 31, "billno": "DR-31", "reimbursetype": "1"}],
             "er_bizitem": [{"id": 91, "number": "BZ01", "name": "Meals"}],
             "er_reimbursesetting": [{"id": 71, "number": "S1", "group": {"id": 81}, "reimbursetype": "2", "bizitem": null},
                                     {"id": 72, "number": "S2", "group": {"id": 81}, "reimbursetype": "BZ01", "bizitem": {"id": 91}}]}
            """, "--form", "er_reimbursesetting", "--type", "list", "--plugin", ReimburseTypeSettingListPlugin.class.getName(),
            "--column", "reimbursetype");
        // Row 71 has no business item, so its code 2 is shown as the bill's combo name. Row 72 has
        // business item 91 and shows that item's name instead of its stored code.
        assertTrue(out.contains("row 71 {reimbursetype=Special}"), out);
        assertTrue(out.contains("row 72 {reimbursetype=Meals}"), out);
    }
}
