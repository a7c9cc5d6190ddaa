/*
 * Drives the billing report action over HTTP and checks its text reply together with the rows,
 * files, cache entries and mail it leaves behind. One server, started on a free port, serves the
 * whole class, while the base class rebuilds the schema before each test. Replies are read as
 * "name: value" lines, which the tests search with contains; form fields carry a "form." prefix.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.mspdesk.billing.datasource.BillValues;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.reportengine.ReportDesigner;
import com.adventnet.servicedesk.DatabaseTest;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import host.Start;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BillingReportActionTest extends DatabaseTest {

    static Server server;

    @BeforeAll
    static void startHost() throws Exception {
        // Port 0 lets the system pick a free port; get() reads the real port back from the first
        // connector.
        server = Start.serve(0);
    }

    @AfterAll
    static void stopHost() throws Exception {
        server.stop();
    }

    static String get(String query) throws Exception {
        URL url = new URL("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/BillingReport.do?" + query);
        return new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @BeforeEach
    void data() throws Exception {
        // Bill 1 is unpaid and covers created times 1000 to 2000. Work order 1 is already on it,
        // work order 3 was created at 1000 and is still unbilled, and work order 2 was created at
        // 2500. Bill 2 was paid and updated by user 1, has a zero bill date and has two
        // attachments. Reports row 5 appears as the sub-report list of module 1.
        sql("INSERT INTO AccountDefinition (ORG_ID, NAME, EMAILID) VALUES (10, 'Acme', 'accounts@acme.test')",
            "INSERT INTO SDUser (USERID, NAME) VALUES (1, 'Admin Tech')",
            "INSERT INTO ServicePlan (SERVICEPLANID, NAME) VALUES (100, 'Gold')",
            "INSERT INTO AccountContract (CONTRACTID, ACCOUNTID, SERVICEPLANID, CONTRACTNAME, CONTRACTNUMBER) VALUES (1000, 10, 100, 'Acme support', 'AC-1')",
            "INSERT INTO BillHistory (BILLID, ACCOUNTID, CONTRACTID, BILLDATE, BILLSTARTDATE, BILLENDDATE, BILLAMOUNT, BILLPAID, BILLPAIDDATE, BILLUPDATETECH) VALUES "
                + "(1, 10, 1000, 1765000000000, 1000, 2000, 120.5, FALSE, NULL, NULL), (2, 10, 1000, 0, 0, 0, 80, TRUE, " + DateTime.dateInLong("2026-12-01", "yyyy-MM-dd") + ", 1)",
            "INSERT INTO BillAttachment (BILLID, ATTACHMENTPATH, ATTACHMENTNAME) VALUES (2, '/bills/first.html', 'first.html'), (2, '/bills/old.html', 'old.html')",
            "INSERT INTO WorkOrder (WORKORDERID, ACCOUNTID, CONTRACTID, CREATEDTIME, BILLID) VALUES (1, 10, 1000, 1500, 1), (2, 10, 1000, 2500, NULL), (3, 10, 1000, 1000, NULL)",
            "INSERT INTO Reports VALUES (5, 1, 'Monthly')");
    }

    @Test
    void billListIsTheDefaultAndFollowsTheStoredChoice() throws Exception {
        // Opening the list view clears this stale report property of user 1.
        ReportUtil.getInstance().setUserReportProperties("1_old", "x");
        String answer = get("");
        assertTrue(answer.startsWith("forward: billingreportlist\n"));
        assertTrue(answer.contains("userPref: bill_list\n") && answer.contains("tabName: Billing\n") && answer.contains("sub_reports: [5]\n") && answer.contains("mod_ID: 1\n"));
        assertNull(ReportUtil.getInstance().getUserReportProperties("1_old"));
        get("personalize=timesheet");
        // The choice is stored per user under Billing_Preference and is used when a request gives
        // none.
        assertEquals("timesheet", value("SELECT PREFVALUE FROM UserPreference WHERE USERID = 1 AND PREFKEY = 'Billing_Preference'"));
        assertTrue(get("").contains("userPref: timesheet\n"));
        // With the billing contract module switched off, asking for the bill list keeps the stored
        // timesheet choice.
        System.setProperty("module.BillingContract", "false");
        try {
            assertTrue(get("personalize=bill_list").contains("userPref: timesheet\n"));
        } finally {
            System.clearProperty("module.BillingContract");
        }
    }

    @Test
    void savingThePaidStatusUpdatesTheBillAndItsWorkOrders() throws Exception {
        assertTrue(get("updateButton=Save&viewBillId=1&billPaid=true&billPaidDate=2026-12-01").contains("successMessage: Bill details saved successfully.\n"));
        // Marking the bill paid stores the form's date, user 1 as the updater and ISPAID on the
        // bill's work order; unmarking clears both the date and the work order flag.
        assertEquals("TRUE-" + DateTime.dateInLong("2026-12-01", "yyyy-MM-dd") + "-1-TRUE", value("SELECT BILLPAID || '-' || BILLPAIDDATE || '-' || BILLUPDATETECH || '-' || ISPAID FROM BillHistory JOIN WorkOrder USING (BILLID)"));
        get("updateButton=Save&viewBillId=1&billPaid=false&billPaidDate=2026-12-01");
        assertEquals("FALSE-TRUE-1-FALSE", value("SELECT BILLPAID || '-' || (BILLPAIDDATE IS NULL) || '-' || BILLUPDATETECH || '-' || ISPAID FROM BillHistory JOIN WorkOrder USING (BILLID)"));
    }

    @Test
    void openingABillFillsTheForm() throws Exception {
        String answer = get("mode=edit&billId=1");
        // Bill 1 has no updater, so lastUpdatedBy reads None, and no attachment, so billName is
        // empty; its date is formatted for user 1.
        for (String line : new String[]{"accountName: Acme", "contractName: Acme support", "contractNumber: AC-1", "servicePlanName: Gold", "billAmount: 120.5",
                "billPaid: false", "lastUpdatedBy: None", "billName: ", "billDate: " + ServiceDeskUtil.getDateAsString(1L, 1765000000000L, "N/A")}) {
            assertTrue(answer.contains("form." + line + "\n"), line);
        }
        answer = get("mode=edit&billId=2");
        // Bill 2's zero date shows as N/A, and of its two attachments the form shows the one
        // inserted second.
        for (String line : new String[]{"form.billDate: N/A", "form.billPaid: true", "form.lastUpdatedBy: Admin Tech", "techId: 1", "form.billFile: /bills/old.html", "form.billName: old.html", "form.billPaidDate: 2026-12-01"}) {
            assertTrue(answer.contains(line + "\n"), line);
        }
        // An unknown bill id still gets an answer, with a null account name.
        assertTrue(get("mode=edit&billId=9").contains("form.accountName: null\n"));
    }

    /**
     * Sets up what changeBill reads: bill values cached under "preview", that key registered for
     * user 1 and contract 1000, and a designer for user 1 whose table appears in the stored
     * report.
     */
    void preview() {
        MSPCacheUtil.addToCache("preview", new BillValues("150.0", "1234.99"), null);
        ReportUtil.getInstance().setUserReportProperties("1_cacheKey_1000", "preview");
        ReportUtil.getInstance().setUserReportProperties("1_designer", new ReportDesigner("Acme bill", Map.of("Amount", "150.0")));
    }

    @Test
    void changingAsMainBillStoresTheReportAndMailsIt() throws Exception {
        preview();
        assertTrue(get("mode=changeBill&billId=1&sendMail=true").contains("successMessage: The bill has been changed as the main bill.\n"));
        // The preview's amount 150.0 replaces 120.5, its closing balance 1234.99 is stored as
        // 1234, and the bill stays unpaid.
        assertEquals("150.0-1234-FALSE-", value("SELECT BILLAMOUNT || '-' || CLOSINGBALANCE || '-' || BILLPAID || '-' || BILLFILE FROM BillHistory WHERE BILLID = 1"));
        // Work orders 1 and 3 now belong to bill 1, because 3 was created inside the bill's range
        // and 2 after it.
        assertEquals("1,3", value("SELECT LISTAGG(WORKORDERID, ',') WITHIN GROUP (ORDER BY WORKORDERID) FROM WorkOrder WHERE BILLID = 1"));
        Path report = Path.of((String) value("SELECT ATTACHMENTPATH FROM BillAttachment WHERE BILLID = 1"));
        // The report is written into a folder named tempbillreports, and its path is stored as the
        // bill's attachment.
        assertEquals("tempbillreports", report.getParent().getFileName().toString());
        assertTrue(Files.readString(report).contains("<th>Amount</th><td>150.0</td>"));
        // The cached preview is removed; the repeated change below then fails and leaves a single
        // attachment.
        assertNull(MSPCacheUtil.getFromCache("preview"));
        MimeMessage sent = mail.getReceivedMessages()[0];
        // The mail goes to the account's address, with the contract's name in the subject and the
        // stored report attached.
        assertEquals("accounts@acme.test", sent.getHeader("To", ","));
        assertEquals("Bill for contract Acme support", sent.getSubject());
        assertEquals(report.getFileName().toString(), ((MimeMultipart) sent.getContent()).getBodyPart(1).getFileName());
        assertTrue(get("mode=changeBill&billId=1").contains("failureMessage: The bill could not be changed as the main bill.\n"));
        assertEquals(1L, value("SELECT COUNT(*) FROM BillAttachment WHERE BILLID = 1"));
    }

    @Test
    void anAccountNameLeavingTheReportFolderIsRefused() throws Exception {
        sql("UPDATE AccountDefinition SET NAME = '../x'");
        preview();
        // An account name that leads out of the report folder makes the change fail. Every check
        // after it shows nothing changed, including the cached preview.
        assertTrue(get("mode=changeBill&billId=1").contains("failureMessage: The bill could not be changed as the main bill.\n"));
        assertEquals(120.5, value("SELECT BILLAMOUNT FROM BillHistory WHERE BILLID = 1"));
        assertEquals(0L, value("SELECT COUNT(*) FROM BillAttachment WHERE BILLID = 1"));
        assertEquals(1L, value("SELECT COUNT(*) FROM WorkOrder WHERE BILLID = 1"));
        assertNotNull(MSPCacheUtil.getFromCache("preview"));
    }

    @Test
    void timesheetViewsAndTheChosenView() throws Exception {
        String answer = get("personalize=timesheet");
        // The first visit shows the default view, and a viewName parameter overrides it; a stored
        // TIMESHEETS_VIEWNAME is used when no parameter is given.
        assertTrue(answer.contains("defaultViews: {1=Billable Timesheets}\n") && answer.contains("viewName: Billable Timesheets\n"));
        assertTrue(get("personalize=timesheet&viewName=Mine").contains("viewName: Mine\n"));
        sql("INSERT INTO UserPreference VALUES (1, 'TIMESHEETS_VIEWNAME', 'Stored')");
        assertTrue(get("personalize=timesheet").contains("viewName: Stored\n"));
    }

    @Test
    void copyFileCopiesTheBytes() throws Exception {
        Path source = Files.writeString(Files.createTempFile("bill", ".html"), "x".repeat(3000));
        Path copy = Files.createTempFile("copy", ".html");
        new BillingReportAction().copyFile(source.toFile(), copy.toFile());
        assertEquals(Files.readString(source), Files.readString(copy));
    }
}
