/*
 * Drives the mobile travel forms through Runner.run. Each test writes a JSON file of records into
 * a JUnit temporary directory. It passes that file to Runner along with the form id, form type,
 * plugin class, registered controls and user steps as command-line arguments. It then checks
 * Runner's text log for controls set, forms shown, records added, values returned or URLs opened.
 * The home page tests share the USERS fragment through home(), and the supplier tests also pass a
 * file of canned server answers keyed by method and path.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.formplugin.trip.overtime.OvertimeRemindUIPlugin;
import kd.fi.er.formplugin.web.TripBookChooseEdit;
import standin.runner.Runner;

/** The mobile travel home and booking: first-entry score, the home's links, the supplier choice and the overdue-order dialog. */
class TripMainPagePluginTest {

    /**
     * Two record collections with no surrounding braces and no trailing comma. home() wraps them
     * in braces, so every records fragment passed to it must start with its own comma or be empty.
     * User 1001 belongs to department 200, which sits under organisation 100000.
     */
    private static final String USERS = """
        "bos_user": [{"id": 1001, "name": "Li Lei", "number": "U1001", "entryentity": [{"id": 1101, "dpt": {"id": 200}, "ispartjob": false}]}],
        "bos_org": [{"id": 100000, "name": "Head Co", "number": "HQ"}, {"id": 200, "name": "Sales", "number": "S", "parent": {"id": 100000}}]
        """;

    /**
     * Writes the users plus the given fragment into records.json under dir, replacing any earlier
     * file there. It then runs the mobile home page with its plugin and three image controls.
     * Steps such as --click come after the fixed arguments, so they run in the order given.
     * Returns Runner's whole log as text.
     */
    private static String home(Path dir, String records, String... steps) throws Exception {
        Path file = dir.resolve("records.json");
        Files.writeString(file, "{" + USERS + records + "}");
        String[] head = {"form", "--records", file.toString(), "--form", "er_mainpage", "--type", "mobileform",
            "--plugin", TripMainPagePlugin.class.getName(), "--control", "image_avatar=kd.bos.form.control.Image",
            "--control", "image_avatartwo=kd.bos.form.control.Image", "--control", "image_avatarthrid=kd.bos.form.control.Image"};
        // Joins the fixed head and the steps into one array; with no steps the page is only
        // opened.
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.run(args);
    }

    @Test
    void firstEntryScoresOnceAndTheHomeOpensTheRequestsToReimburse(@TempDir Path dir) throws Exception {
        // Only TR-1 counts as waiting: TR-2 has another status, and TR-3 belongs to user 1002,
        // whose reference carries an explicit _entity because that user has no record here.
        String first = home(dir, """
            , "er_tripreqbill": [
               {"id": 3001, "billno": "TR-1", "billstatus": "E", "isloan": false, "applier": {"id": 1001}},
               {"id": 3002, "billno": "TR-2", "billstatus": "B", "isloan": false, "applier": {"id": 1001}},
               {"id": 3003, "billno": "TR-3", "billstatus": "E", "isloan": false, "applier": {"id": 1002, "_entity": "bos_user"}}]
            """, "--click", "flex_waiting");
        // one approved request of the user waits for reimbursement; the bonus makes the user's score
        assertTrue(first.contains("control labelap_watingv text=1"), first);
        // With no earlier score records, the first entry writes two integral records for user
        // 1001: one of type 0 with 10 points and one of type 1 with 0 points. The two score labels
        // show 1 and 10.
        assertTrue(first.contains("control labelap_myintegrerankv text=1\n  control labelap_lowcarbonintegrv text=10"), first);
        assertTrue(first.contains("added er_integralrecord {\"user\":1001,\"score\":10,\"integraltype\":\"0\""), first);
        assertTrue(first.contains("added er_integralrecord {\"user\":1001,\"score\":0,\"integraltype\":\"1\""), first);
        // Clicking flex_waiting opens the mobile list template over er_tripreqbill with the
        // noReimburse tab key.
        assertTrue(first.contains("showForm MobileListShowParameter{formId=er_tripreqlisttemplate, status=ADDNEW, billFormId=er_tripreqbill, customParams={tabKey=noReimburse}, caption=待报销}"), first);

        // The second run rewrites records.json with an existing type 1 record for user 1001 and
        // gives no steps. Seeing that record, the page adds no integral record, so the first-entry
        // score is granted only once.
        String again = home(dir, ", \"er_integralrecord\": [{\"id\": 5, \"user\": {\"id\": 1001}, \"score\": 0, \"integraltype\": \"1\", \"createtime\": \"2024-01-02\"}]");
        assertFalse(again.contains("added er_integralrecord"), again);
    }

    @Test
    void bookingNeedsTheUsersGrantForTheSupplier(@TempDir Path dir) throws Exception {
        // Supplier 50 is enabled with authorizresyncuser set to 1. The %s at the end of the object
        // takes one extra collection, or nothing.
        String supplier = """
            {"bos_user": [{"id": 1001, "name": "Li Lei", "number": "U1001"}],
             "er_biz_info": [{"id": 50, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "authorizresyncuser": "1",
                              "appkey": "k", "appsecurity": "s", "reservedfield1": "corp1"}]%s}
            """;
        Path records = dir.resolve("records.json");
        Files.writeString(records, supplier.formatted(""));
        // The same argument array runs twice, before and after a grant record exists, so only the
        // records differ between the two outcomes. billId is passed with an L suffix.
        String[] choose = {"form", "--records", records.toString(), "--form", "er_bookchoose", "--type", "form", "--param", "billId=3001L",
            "--plugin", TripBookChooseEdit.class.getName(), "--control", "tabap=kd.bos.form.container.Tab", "--click", "corp_domair"};
        // Without an er_trip_usergrant row for user 1001, the click shows the authorisation
        // reminder for the supplier's number and returns nothing to the caller.
        String noGrant = Runner.run(choose);
        assertTrue(noGrant.contains("showForm FormShowParameter{formId=er_serverauth_remind_pc, status=ADDNEW, customParams={server=XIECHENG"), noGrant);
        assertFalse(noGrant.contains("returned"), noGrant);

        // A grant row for user 1001 naming the supplier's number with grant 1 lets the click close
        // the form, returning the bill id and the clicked key.
        Files.writeString(records, supplier.formatted(
            ", \"er_trip_usergrant\": [{\"id\": 60, \"grantuser\": {\"id\": 1001}, \"grantservers\": \"XIECHENG\", \"grant\": \"1\", \"grantuserno\": \"U1001\"}]"));
        String granted = Runner.run(choose);
        assertTrue(granted.contains("returned {\"billId\":3001,\"key\":\"corp_domair\"}"), granted);
    }

    @Test
    void overdueOrderDialogAnswersGoOrWait() {
        // Only the first run gets the count parameter. Each run registers just the label it
        // clicks, and the click's key comes back as the returned value.
        String go = Runner.run("form", "--form", "er_overtime_remind", "--type", "mobileform", "--param", "count=3",
            "--plugin", OvertimeRemindUIPlugin.class.getName(), "--control", "count=kd.bos.form.control.Label", "--control", "go=kd.bos.form.control.Label", "--click", "go");
        assertTrue(go.contains("returned \"go\""), go);
        String wait = Runner.run("form", "--form", "er_overtime_remind", "--type", "mobileform",
            "--plugin", OvertimeRemindUIPlugin.class.getName(), "--control", "count=kd.bos.form.control.Label", "--control", "wait=kd.bos.form.control.Label", "--click", "wait");
        assertTrue(wait.contains("returned \"wait\""), wait);
    }

    @Test
    void navigationBarOpensTheDepartmentAnalysisForLeaders(@TempDir Path dir) throws Exception {
        // User 1001 is in charge of department 200; user 1002 has no department entry at all.
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"bos_user": [{"id": 1001, "name": "Li Lei", "number": "U1001",
                           "entryentity": [{"id": 1101, "dpt": {"id": 200, "_entity": "bos_org"}, "isincharge": true}]},
                          {"id": 1002, "name": "Han Mei", "number": "U1002"}]}
            """);
        // Without --set the run acts as user 1001. The report menu item gets its text set, and its
        // click opens the department report.
        String leader = Runner.run("form", "--records", records.toString(), "--form", "er_tripnavibar", "--type", "mobileform",
            "--plugin", TripNaviBarPlugin.class.getName(), "--control", "mbaritemap_report=kd.bos.form.control.MenuItem",
            "--click", "mbaritemap_report");
        assertTrue(leader.contains("control mbaritemap_report {text={zh_CN=分析}}"), leader);
        assertTrue(leader.contains("showForm MobileFormShowParameter{formId=er_m_dept_rpt"), leader);
        // The same form, run as user 1002, who leads no department, opens the timeline instead.
        String staff = Runner.run("form", "--records", records.toString(), "--set", "standin.userId=1002", "--form", "er_tripnavibar",
            "--type", "mobileform", "--plugin", TripNaviBarPlugin.class.getName(), "--control", "mbaritemap_report=kd.bos.form.control.MenuItem",
            "--click", "mbaritemap_report");
        assertTrue(staff.contains("showForm MobileFormShowParameter{formId=er_timeline"), staff);
    }

    @Test
    void bookingPageLogsIntoTheSupplierWithItsTicket(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // With authorizresyncuser 0 and no grant record, the click goes straight to the supplier
        // login.
        Files.writeString(records, """
            {"bos_user": [{"id": 1001, "name": "Li Lei", "number": "U1001"}],
             "er_biz_info": [{"id": 50, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "authorizresyncuser": "0",
                              "appkey": "k", "appsecurity": "s", "reservedfield1": "corp1"}]}
            """);
        Path answers = dir.resolve("server.json");
        // Canned answer for the ticket request: a successful status carrying ticket TK1.
        Files.writeString(answers, "{\"POST /corpservice/authorize/getticket\": {\"body\": {\"Status\": {\"Success\": true}, \"Ticket\": \"TK1\"}}}");
        // The employee number arrives as a form parameter. Clicking corp_domair posts the
        // supplier's appKey and appSecurity for a ticket. It then opens a login URL built from the
        // app key, the employee number, the flight search page and the returned ticket.
        String out = Runner.run("form", "--records", records.toString(), "--server", answers.toString(), "--form", "er_booknavigation",
            "--type", "mobile", "--param", "employeeNumber=U1001", "--plugin", TripBooknavigationEdit.class.getName(),
            "--control", "tabap=kd.bos.form.container.Tab", "--click", "corp_domair");
        assertTrue(out.contains("server got: POST /corpservice/authorize/getticket {\"appSecurity\":\"s\",\"appKey\":\"k\"}"), out);
        assertTrue(out.contains("openUrl "), out);
        assertTrue(out.contains("triplogin.html?accessuserid=k&employeeid=U1001&"), out);
        assertTrue(out.contains("&initpage=FlightSearch&") && out.contains("&token=TK1&"), out);
    }

    @Test
    void homeShowsTheYearsTripDaysAndTheUsersRank(@TempDir Path dir) throws Exception {
        // Trip dates are filled with the year read at run time, so they fall in the current year
        // whenever the test runs.
        int year = java.time.Year.now().getValue();
        String out = home(dir, """
            , "er_tripreqbill": [
               {"id": 3001, "billno": "TR-1", "billstatus": "E", "isloan": false, "applier": {"id": 1001}, "rstartdate": "%1$d-03-01", "renddate": "%1$d-03-03"},
               {"id": 3002, "billno": "TR-2", "billstatus": "G", "isloan": false, "applier": {"id": 1002, "_entity": "bos_user"}, "rstartdate": "%1$d-04-01", "renddate": "%1$d-04-05"},
               {"id": 3003, "billno": "TR-3", "billstatus": "F", "isloan": false, "applier": {"id": 1001}, "rstartdate": "%1$d-05-01", "renddate": "%1$d-05-01"},
               {"id": 3004, "billno": "TR-4", "billstatus": "B", "isloan": false, "applier": {"id": 1001}, "rstartdate": "%1$d-06-01", "renddate": "%1$d-06-09"}]
            """.formatted(year));
        // 3 + 1 days (the unapproved TR-4 does not count), behind Han Mei's 5
        assertTrue(out.contains("control labelap_tripcount1 text=4"), out);
        // The five days of user 1002's TR-2 put user 1001 in second place, and the trip panel is
        // made visible.
        assertTrue(out.contains("control labelap_tripcount3 text=2"), out);
        assertTrue(out.contains("visible true flex_trip"), out);
    }

    @Test
    void businessPageOpensTheSuppliersOrdersAndHotline(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"bos_user": [{"id": 1001, "name": "Li Lei", "number": "U1001"}],
             "er_biz_info": [{"id": 50, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "authorizresyncuser": "0",
                              "appkey": "k", "appsecurity": "s", "reservedfield1": "corp1"}]}
            """);
        Path answers = dir.resolve("server.json");
        Files.writeString(answers, "{\"POST /corpservice/authorize/getticket\": {\"body\": {\"Status\": {\"Success\": true}, \"Ticket\": \"TK1\"}}}");
        // Kept as a mutable list because the supplier buttons and the clicks are appended below.
        java.util.List<String> args = new java.util.ArrayList<>(java.util.List.of("form", "--records", records.toString(), "--server", answers.toString(),
            "--form", "er_tripbusiness", "--type", "mobile", "--plugin", TripBusinessMobileEdit.class.getName(),
            "--control", "tabap=kd.bos.form.container.Tab"));
        // Registers the six supplier buttons as Button controls; only xiecheng is clicked.
        for (String b : new String[] {"xiecheng", "zhongxing", "no1", "diditel", "meituantel", "gaodetel"}) {
            args.add("--control");
            args.add(b + "=kd.bos.form.control.Button");
        }
        // Clicking xiecheng opens the customer service hotline form for that supplier. Clicking
        // corp_list fetches a ticket and opens the supplier's order page, with initpage MyOrder.
        args.addAll(java.util.List.of("--click", "xiecheng", "--click", "corp_list"));
        String out = Runner.run(args.toArray(new String[0]));
        assertTrue(out.contains("showForm MobileFormShowParameter{formId=er_customer_service_tel, status=ADDNEW, customParams={indexservice=xiecheng}}"), out);
        assertTrue(out.contains("logindetail.html?accessuserid=k&employeeid=U1001&") && out.contains("&initpage=MyOrder&"), out);
    }

    @Test
    void carTypesOfTheSupplierLeadToItsCarPageOrToANewRequest(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // The _fields entry types the card-entry columns of the selection form as text. Settings
        // 60 and 61 belong to the supplier passed as number, with vehicle types 3 and 1. Setting
        // 62 belongs to another server and must not be listed.
        Files.writeString(records, """
            {"_fields": {"er_trip_cartype_sel": {"entryentity.vehicletypename": "text", "entryentity.cartype": "text",
                                                 "entryentity.vehicletype": "text", "entryentity.number": "text"}},
             "bos_user": [{"id": 1001, "name": "Li Lei", "number": "U1001"}],
             "er_biz_info": [{"id": 50, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "appkey": "k", "appsecurity": "s", "reservedfield1": "corp1"}],
             "er_trip_vehicle_setting": [{"id": 60, "number": "OT", "name": "Overtime car", "vehicletype": "3", "server": "XIECHENG", "enable": "1"},
                                         {"id": 61, "number": "TR", "name": "Business car", "vehicletype": "1", "server": "XIECHENG", "enable": "1"},
                                         {"id": 62, "number": "X", "name": "Didi car", "vehicletype": "3", "server": "DIDI", "enable": "1"}]}
            """);
        Path answers = dir.resolve("server.json");
        Files.writeString(answers, "{\"POST /corpservice/authorize/getticket\": {\"body\": {\"Status\": {\"Success\": true}, \"Ticket\": \"TK1\"}}}");
        String[] args = {"form", "--records", records.toString(), "--server", answers.toString(), "--form", "er_trip_cartype_sel",
            "--type", "mobileform", "--param", "number=XIECHENG", "--param", "key=corp_car", "--plugin", TripCartypeSelectPlugin.class.getName(),
            "--control", "entryentity=kd.bos.form.cardentry.CardEntry", "--rowclick", "entryentity@0"};
        // Row 0 is setting 60. The card list holds both of the supplier's settings with 60 first,
        // and clicking it opens the supplier's car page with a fresh ticket.
        String overtime = Runner.run(args);
        assertTrue(overtime.contains("{\"seq\":1,\"vehicletypename\":\"Overtime car\"") && overtime.contains("\"vehicletypename\":\"Business car\""), overtime);
        assertTrue(!overtime.contains("Didi car"), overtime);
        assertTrue(overtime.contains("&initpage=CarOC&") && overtime.contains("&token=TK1&"), overtime);
        // Reuses the arguments with the row click moved to row 1, which is setting 61 of vehicle
        // type 1.
        args[args.length - 1] = "entryentity@1";
        // a business-travel car needs a trip request; with none the user is sent to make one
        String travel = Runner.run(args);
        assertTrue(travel.contains("showForm MobileFormShowParameter{formId=er_tripreq_create, status=ADDNEW, customParams={key=corp_car}}"), travel);
    }
}
