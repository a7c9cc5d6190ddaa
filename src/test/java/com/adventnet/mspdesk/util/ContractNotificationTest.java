/*
 * Checks the contract notification and contract switching jobs against a test database that the
 * inherited DatabaseTest supplies, along with its sql and value helpers and the mail server whose
 * received messages are read. Each test inserts rows, runs UsageNotificationTask or an
 * AccountContractNotification method, then checks both the mails received and the database rows
 * left afterward, covering usage-limit mails, expiry notifications, a failed send, and switching
 * contracts on and off.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.mspdesk.task.UsageNotificationTask;
import com.adventnet.servicedesk.DatabaseTest;
import com.adventnet.taskengine.TaskContext;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ContractNotificationTest extends DatabaseTest {

    /**
     * Column order for contract rows: the last four are the usage limit in percent, the mail
     * address for usage mails, and the pre- and post-expiry notification ids.
     */
    static final String CONTRACT = "INSERT INTO AccountContract (CONTRACTID, ACCOUNTID, SERVICEPLANID, CONTRACTNAME, CONTRACTNUMBER, STARTDATE, CLOSEDDATE, ISACTIVECONTRACT, USAGENOTIFYLIMIT, USAGENOTIFYEMAIL, PRENOTIFICATIONID, POSTNOTIFICATIONID) VALUES ";
    /**
     * Column order for bill cycles: consumed units, operational units and the top-up allowance
     * added to the plan's fixed allowance.
     */
    static final String CYCLE = "INSERT INTO BillCycle (CONTRACTID, ACCOUNTID, CONSUMEDUNITS, OPERATIONALCONSUMEDUNITS, TOPUPALLOWANCE) VALUES ";

    @BeforeEach
    void data() throws Exception {
        // Both plans have a fixed allowance of 100 units; plan 101 counts only operational units
        // against it.
        sql("INSERT INTO AccountDefinition (ORG_ID, NAME) VALUES (10, 'Acme')",
            "INSERT INTO ServicePlan (SERVICEPLANID, NAME, PLANTYPE, FIXEDALLOWANCE, DEDUCTONLYOPERHOURS) VALUES (100, 'Gold', 'Charge Per Hour', 100, FALSE), (101, 'Ops', 'Charge Per Hour', 100, TRUE)");
    }

    /**
     * 90 of 100 units is 90%, at or above the limit of 80, so 1000 and 1003 are mailed; 1001 with
     * 10 units is not.
     */
    @Test
    void usageMailIsSentOnceWhenTheLimitIsReached() throws Exception {
        // 1002 has no mail address and 1004 no service plan: neither may stop or undo the others.
        sql(CONTRACT + "(1000, 10, 100, 'Acme support', 'AC-1', 0, NULL, TRUE, 80, 'ops@acme.test', NULL, NULL), (1001, 10, 100, 'Acme lab', 'AC-2', 0, NULL, TRUE, 80, 'lab@acme.test', NULL, NULL), "
            + "(1002, 10, 100, 'No mail', 'AC-3', 0, NULL, TRUE, 80, NULL, NULL, NULL), (1003, 10, 100, 'Acme desk', 'AC-4', 0, NULL, TRUE, 80, 'desk@acme.test', NULL, NULL), (1004, 10, NULL, 'No plan', 'AC-5', 0, NULL, TRUE, 80, 'x@acme.test', NULL, NULL)",
            CYCLE + "(1000, 10, 90, 0, 0), (1001, 10, 10, 0, 0), (1002, 10, 90, 0, 0), (1003, 10, 90, 0, 0), (1004, 10, 90, 0, 0)");
        new UsageNotificationTask().executeTask(new TaskContext());
        // The second run must send nothing new, since already notified contracts are skipped.
        new UsageNotificationTask().executeTask(new TaskContext());
        MimeMessage[] mails = mail.getReceivedMessages();
        assertEquals(2, mails.length);
        assertEquals("ops@acme.test", mails[0].getAllRecipients()[0].toString());
        assertEquals("desk@acme.test", mails[1].getAllRecipients()[0].toString());
        assertEquals("Usage limit reached for contract Acme support", mails[0].getSubject());
        // The mail body states the configured limit of 80%, not the 90% actually used.
        assertTrue(mails[0].getContent().toString().contains("of account Acme has used 80%"));
        assertEquals(true, value("SELECT ISNOTIFIED FROM AccountContract WHERE CONTRACTID = 1000"));
        // A contract that stayed below the limit is not marked as notified.
        assertEquals(false, value("SELECT ISNOTIFIED FROM AccountContract WHERE CONTRACTID = 1001"));
    }

    /**
     * 1000: 90 of 100 plus a 50 top-up is 60%, below 80. 1001: only 50 operational units count,
     * 50%. 1002: 80 operational units of 100 is exactly 80%, so only it is mailed.
     */
    @Test
    void usageLimitCountsTopUpsAndOnlyOperationalUnitsWhenThePlanSaysSo() throws Exception {
        sql(CONTRACT + "(1000, 10, 100, 'Topped up', 'AC-1', 0, NULL, TRUE, 80, 'a@acme.test', NULL, NULL), (1001, 10, 101, 'Ops', 'AC-2', 0, NULL, TRUE, 80, 'b@acme.test', NULL, NULL), (1002, 10, 101, 'Ops over', 'AC-3', 0, NULL, TRUE, 80, 'c@acme.test', NULL, NULL)",
            CYCLE + "(1000, 10, 90, 0, 50), (1001, 10, 95, 50, 0), (1002, 10, 10, 80, 0)");
        new UsageNotificationTask().executeTask(new TaskContext());
        assertEquals(1, mail.getReceivedMessages().length);
        assertEquals("c@acme.test", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
    }

    /**
     * Notifications 1 and 3 to 5 are due and 2 is not; only active contract 1000 has a due
     * notification with a user to mail.
     */
    @Test
    void dueExpiryNotificationsAreMailedToTheirUsersAndMarked() throws Exception {
        long past = System.currentTimeMillis() - 1000;
        sql(CONTRACT + "(1000, 10, 100, 'Acme support', 'AC-1', 0, NULL, TRUE, 0, NULL, 1, 2), (1001, 10, 100, 'Nobody', 'AC-2', 0, NULL, TRUE, 0, NULL, 3, NULL), (1002, 10, 100, 'Closed', 'AC-3', 0, NULL, FALSE, 0, NULL, 4, 5)",
            "INSERT INTO AccContNotification VALUES (1, " + past + ", FALSE), (2, " + (past + 100000) + ", FALSE), (3, " + past + ", FALSE), (4, " + past + ", FALSE), (5, " + past + ", FALSE)",
            "INSERT INTO SDUser (USERID, EMAILID) VALUES (5, 'pre@acme.test'), (6, 'post@acme.test')",
            "INSERT INTO ContractNotifyUser VALUES (1000, 5, 'pre_expiry_notify'), (1000, 6, 'post_expiry_notify'), (1002, 5, 'pre_expiry_notify'), (1002, 6, 'post_expiry_notify')");
        AccountContractNotification.getInstance().checkForContractExpiry(null);
        MimeMessage[] mails = mail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("pre@acme.test", mails[0].getAllRecipients()[0].toString());
        assertEquals("Contract Acme support is about to expire", mails[0].getSubject());
        // Due notifications are marked even when no mail was sent, whether for contract 1001 with
        // no users or for closed contract 1002.
        assertEquals(4L, value("SELECT COUNT(*) FROM AccContNotification WHERE ISNOTIFIED AND CONTRACTNOTIFICATIONID <> 2"));
        assertEquals(false, value("SELECT ISNOTIFIED FROM AccContNotification WHERE CONTRACTNOTIFICATIONID = 2"));
    }

    @Test
    void aFailedSendIsLoggedAndReachesTheCaller() throws Exception {
        sql(CONTRACT + "(1000, 10, 100, 'Acme support', 'AC-1', 0, NULL, TRUE, 0, NULL, NULL, NULL)");
        // Port 1 is set so the SMTP connection fails; the saved port is restored in finally so
        // later tests can still send.
        String port = System.getProperty("mail.smtp.port");
        System.setProperty("mail.smtp.port", "1");
        try {
            assertThrows(Exception.class, () -> AccountContractNotification.getInstance().localMailSend(1000L, "x@acme.test", "Acc_Cont_Post_Notify"));
        } finally {
            System.setProperty("mail.smtp.port", port);
        }
        // The failure is written to SystemLog under the operation name before the exception
        // reaches the caller.
        assertEquals("Error while sending mail to x@acme.test", value("SELECT MESSAGE FROM SystemLog WHERE OPERATION = 'Acc_Cont_Post_Notify'"));
    }

    @Test
    void switchingClosesEndedContractsAndStartsDueOnes() throws Exception {
        // Contract 1000 ended a second ago and 1001 started a second ago, so one is due to close
        // and the other to open.
        long now = System.currentTimeMillis();
        sql(CONTRACT + "(1000, 10, 100, 'Old', 'AC-1', 0, " + (now - 1000) + ", TRUE, 0, NULL, NULL, NULL), (1001, 10, 100, 'New', 'AC-2', " + (now - 1000) + ", " + (now + 100000) + ", FALSE, 0, NULL, NULL, NULL)",
            CYCLE + "(1000, 10, 5, 0, 0)",
            "INSERT INTO WorkOrder (WORKORDERID, ACCOUNTID, CREATEDTIME) VALUES (1, 10, 100), (2, 10, 200)");
        // Only the closed contract's id is returned, not the one started.
        assertEquals(java.util.List.of(1000L), AccountContractNotification.getInstance().switchContracts(null));
        assertEquals(false, value("SELECT ISACTIVECONTRACT FROM AccountContract WHERE CONTRACTID = 1000"));
        assertEquals(true, value("SELECT ISACTIVECONTRACT FROM AccountContract WHERE CONTRACTID = 1001"));
        // The one BillCycle row left belongs to the started contract 1001.
        assertEquals(1001L, value("SELECT CONTRACTID FROM BillCycle"));
        assertEquals(1001L, value("SELECT CONTRACTID FROM WorkOrder WHERE WORKORDERID = 2"));
        // Work order 1 (created at 100) is left without a contract, while work order 2 (created at
        // 200) is attached to 1001.
        assertNull(value("SELECT CONTRACTID FROM WorkOrder WHERE WORKORDERID = 1"));
    }

    @Test
    void contractsStartedBeforeAFailureStayActive() throws Exception {
        long now = System.currentTimeMillis();
        // Two contracts of different accounts are due to start; account 20 has a work order whose
        // CREATEDTIME is NULL.
        sql(CONTRACT + "(1001, 10, 100, 'A', 'AC-1', " + (now - 1000) + ", " + (now + 100000) + ", FALSE, 0, NULL, NULL, NULL), (1002, 20, 100, 'B', 'AC-2', " + (now - 1000) + ", " + (now + 100000) + ", FALSE, 0, NULL, NULL, NULL)",
            "INSERT INTO WorkOrder (WORKORDERID, ACCOUNTID, CREATEDTIME) VALUES (1, 20, 100), (2, 20, NULL)");
        // The run is expected to end in NullPointerException while it handles account 20's work
        // orders.
        assertThrows(NullPointerException.class, () -> AccountContractNotification.getInstance().switchContracts(null));
        // Both contracts stay active with a bill cycle each, so work written before the exception
        // is kept.
        assertEquals(2L, value("SELECT COUNT(*) FROM AccountContract WHERE ISACTIVECONTRACT"));
        assertEquals(2L, value("SELECT COUNT(*) FROM BillCycle"));
    }

    /**
     * 1000 and 1001 have both ended and 1002 is not due to start; only the contract passed in is
     * handled.
     */
    @Test
    void switchingOneContractClosesOnlyItAndStartsNone() throws Exception {
        long now = System.currentTimeMillis();
        sql(CONTRACT + "(1000, 10, 100, 'A', 'AC-1', 0, " + (now - 1000) + ", TRUE, 0, NULL, NULL, NULL), (1001, 10, 100, 'B', 'AC-2', 0, " + (now - 1000) + ", TRUE, 0, NULL, NULL, NULL), (1002, 10, 100, 'C', 'AC-3', 0, " + (now + 100000) + ", FALSE, 0, NULL, NULL, NULL)");
        assertEquals(java.util.List.of(1001L), AccountContractNotification.getInstance().switchContracts(1001L));
        // The query keeps 1000 only if it is still active and 1002 only if it is still inactive,
        // so "1000,1002" means both were left untouched.
        assertEquals("1000,1002", value("SELECT LISTAGG(CONTRACTID, ',') WITHIN GROUP (ORDER BY CONTRACTID) FROM AccountContract WHERE CONTRACTID <> 1001 AND ISACTIVECONTRACT = (CONTRACTID = 1000)"));
    }
}
