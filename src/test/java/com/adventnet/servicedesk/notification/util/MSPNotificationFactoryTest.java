/*
 * Checks the notification factory's mail sending and template filling against seeded accounts,
 * users and records. Account 10 is named "A&B" so that the expected texts show where the name is
 * HTML-escaped and where it is sent as is. Mail for account 10's users goes through that account's
 * own server on port 3126 while one runs there; other mail goes through the base class's server.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.DatabaseTest;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.MSPHdNotificationUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MSPNotificationFactoryTest extends DatabaseTest {

    NotificationFactory factory;

    @BeforeEach
    void data() throws Exception {
        // Records reach their account in different ways: contract 500 through
        // ContractAccountMapping to account 10, purchase order 600 directly to account 20, and
        // purchase request 700 through site 70 to account 10.
        sql("INSERT INTO AccountDefinition (ORG_ID, NAME) VALUES (10, 'A&B'), (20, 'Beta')",
            "INSERT INTO OutgoingMailServer VALUES (10, '127.0.0.1', 3126)",
            "INSERT INTO SDUser (USERID, EMAILID, STATUS, ACCOUNTID) VALUES (5, 'blocked@acme.test', 'BLOCKED', 10), (6, 'new@acme.test', 'UNAPPROVED', 10), (7, 'a@acme.test', 'ACTIVE', 10), (8, 'b@beta.test', 'ACTIVE', 20)",
            "INSERT INTO MaintenanceContract VALUES (500, 'Support'), (501, 'Unmapped')", "INSERT INTO ContractAccountMapping VALUES (500, 10)",
            "INSERT INTO PurchaseOrder VALUES (600, 20)", "INSERT INTO PurchaseRequest VALUES (700, 70)", "INSERT INTO AccountSiteMapping VALUES (70, 10)");
        factory = NotificationFactory.getInstance();
    }

    @Test
    void sendingDropsBlockedAddressesFillsAccountVariablesAndAttaches() throws Exception {
        File report = Files.writeString(Files.createTempFile("bill", ".html"), "<p>bill</p>").toFile();
        // The module "Contract" and id 500 make account 10 fill $Account.NAME. The blocked address
        // is dropped from both To and Cc, while the unapproved one stays on Cc.
        factory.sendMailNotification(null, "b@beta.test,blocked@acme.test", "For $Account.NAME", "<b>$Account.NAME</b>", "blocked@acme.test,new@acme.test", "text/html", new String[]{report.getPath()}, null, null, null, null, "Contract", 500L, false);
        MimeMessage sent = mail.getReceivedMessages()[0];
        // GreenMail keeps one copy per recipient, so two messages mean one To and one Cc address
        // were kept.
        assertEquals(2, mail.getReceivedMessages().length);
        assertEquals("b@beta.test", sent.getHeader("To", ","));
        assertEquals("new@acme.test", sent.getHeader("Cc", ","));
        assertEquals("For A&B", sent.getSubject());
        MimeMultipart parts = (MimeMultipart) sent.getContent();
        assertTrue(parts.getBodyPart(0).getContentType().startsWith("text/html"));
        // The passed-in body keeps the name unescaped, unlike the template content below, which
        // shows A&amp;B.
        assertEquals("<b>A&B</b>", parts.getBodyPart(0).getContent());
        assertEquals(report.getName(), parts.getBodyPart(1).getFileName());
    }

    @Test
    void mailOfAnAccountWithItsOwnServerGoesThroughIt() throws Exception {
        GreenMail accountServer = new GreenMail(new ServerSetup(3126, "127.0.0.1", "smtp"));
        accountServer.start();
        // The assertSame checks compare by identity, so the thread must hold this same map again
        // after the sends, failed ones included.
        HashMap before = new HashMap();
        MSPThreadLocal.set(before);
        try {
            factory.sendMailNotificationAsHtml("a@acme.test", "Own", "x", null);
            factory.sendMailNotificationAsHtml("b@beta.test", "Default", "x", null);
            assertEquals("Own", accountServer.getReceivedMessages()[0].getSubject());
            assertEquals("Default", mail.getReceivedMessages()[0].getSubject());
            // The default server got only the mail of Beta's user, whose account has no
            // OutgoingMailServer row.
            assertEquals(1, mail.getReceivedMessages().length);
            // With this edition property set, account 10's mail goes to the default server instead
            // of its own.
            System.setProperty("edition", "SCP");
            factory.sendMailNotificationAsHtml("a@acme.test", "Parent", "x", null);
            assertEquals("Parent", mail.getReceivedMessages()[1].getSubject());
        } finally {
            System.clearProperty("edition");
            accountServer.stop();
        }
        assertSame(before, MSPThreadLocal.get());
        // Once account 10's server is stopped, the send throws rather than moving to the default
        // server; a null To address is refused with error code 18009.
        assertThrows(ServiceDeskException.class, () -> factory.sendMailNotificationAsHtml("a@acme.test", "Down", "x", null));
        assertEquals(18009, assertThrows(ServiceDeskException.class, () -> factory.sendMailNotificationAsHtml(null, "No TO", "x", null)).getErrorCode());
        assertSame(before, MSPThreadLocal.get());
    }

    @Test
    void notificationContentGetsTheAccountOfTheRecord() throws Exception {
        DataObject record = ResourcesUtil.getInstance().constructDataObject();
        // With no record rows, the account placeholder stays unreplaced.
        assertTrue(factory.getNotificationContent("Account_Bill_Notify", record)[1].contains("Dear $Account.NAME,"));
        Row row = new Row("PurchaseOrder");
        row.set("PURCHASEORDERID", 600L);
        record.addRow(row);
        assertTrue(factory.getNotificationContent("Account_Bill_Notify", record)[1].contains("Dear Beta,"));
        row = new Row("PurchaseRequest");
        row.set("SITEID", 70L);
        record.addRow(row);
        // With both rows present, the purchase request's site decides the account, and the name is
        // escaped in the body.
        assertTrue(factory.getNotificationContent("Account_Bill_Notify", record)[1].contains("Dear A&amp;B,"));
        record = ResourcesUtil.getInstance().get(factory.getSelectQuery("Contract", 500L));
        row = new Row("AccountContract");
        row.set("CONTRACTNAME", "Gold");
        record.addRow(row);
        // The whole filled template: the subject takes the AccountContract row's name, and the
        // body takes both the account and the contract names.
        assertArrayEquals(new String[]{"Bill for contract Gold", "<p>Dear A&amp;B,</p><p>the bill of contract Gold () is attached.</p>\n"}, factory.getNotificationContent("Account_Bill_Notify", record));
    }

    @Test
    void contractQueryJoinsTheAccountOnlyForOneContract() throws Exception {
        // Given an id, the query joins the contract's account. Given null, it lists every contract
        // in id order, unmapped 501 included, and has no AccountDefinition table.
        assertEquals(10L, ResourcesUtil.getInstance().get(factory.getSelectQuery("Contract", 500L)).getFirstValue("AccountDefinition", "ORG_ID"));
        DataObject all = ResourcesUtil.getInstance().get(factory.getSelectQuery("Contract", null));
        assertFalse(all.containsTable("AccountDefinition"));
        Iterator contracts = all.getRows("MaintenanceContract");
        assertEquals(500L, ((Row) contracts.next()).get("CONTRACTID"));
        assertEquals(501L, ((Row) contracts.next()).get("CONTRACTID"));
    }

    @Test
    void notifyAddressAndHelpdeskUtil() throws Exception {
        assertEquals("a@acme.test", factory.getNotifyToAddress(7L, "request"));
        // User 6 is unapproved and gets no notify address, unlike active user 7.
        assertNull(factory.getNotifyToAddress(6L, "request"));
        MSPNotificationFactory msp = (MSPNotificationFactory) factory;
        assertInstanceOf(MSPHdNotificationUtil.class, msp.getHDNotificationUtilInstance());
        // Each call returns a new MSPHdNotificationUtil.
        assertNotSame(msp.getHDNotificationUtilInstance(), msp.getHDNotificationUtilInstance());
    }
}
