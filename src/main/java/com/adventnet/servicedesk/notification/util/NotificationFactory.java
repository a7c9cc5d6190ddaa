/*
 * Builds notification mails and sends them over SMTP with JavaMail. The sendMailNotification
 * variants copy their fields into an OutgoingMail, and sendMail picks the server, builds the MIME
 * message and sends it. Templates are filled by NotificationStringParser, and getSelectQuery
 * builds queries for the contract, purchase order and purchase request modules. The SMTP server
 * depends on what MSPThreadLocal holds for the current thread, so the same call may go through
 * different servers on different threads.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.servicedesk.mailutils.OutgoingMail;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Builds and sends notification mails.
 */
public class NotificationFactory {

    /**
     * Module name to its table and that table's key.
     */
    private static final Map<String, String[]> MODULE_TABLES = Map.of("Contract", new String[]{"MaintenanceContract", "CONTRACTID"},
            "PurchaseOrder", new String[]{"PurchaseOrder", "PURCHASEORDERID"}, "PurchaseRequest", new String[]{"PurchaseRequest", "PURCHASEREQUESTID"});

    /**
     * Protected, so only subclasses and this package can create instances; other callers use
     * getInstance.
     */
    protected NotificationFactory() throws Exception {
    }

    /**
     * The MSP factory is the one in use.
     */
    public static NotificationFactory getInstance() throws Exception {
        return MSPNotificationFactory.getInstance();
    }

    /**
     * All columns of the module's record, or of all its records when id is null.
     */
    public SelectQueryImpl getSelectQuery(String moduleName, Object id) {
        // The module name must be one of the three keys; any other name gives a null entry and a
        // NullPointerException on the next line.
        String[] table = MODULE_TABLES.get(moduleName);
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(table[0]));
        sq.addSelectColumn(Column.getColumn(table[0], "*"));
        if (id != null) {
            // For example, "PurchaseOrder" with id 5 gives the criterion
            // PurchaseOrder.PURCHASEORDERID equal to 5.
            sq.setCriteria(new Criteria(Column.getColumn(table[0], table[1]), id, 0));
        }
        return sq;
    }

    public String sendMailNotificationAsHtml(String toAddress, String subject, String content, String ccAddress) throws ServiceDeskException {
        // Sends with the configured sender, no attachments and an HTML body.
        return sendMailNotification(null, toAddress, subject, content, ccAddress, "text/html", null, null, null, null, null, null, null, false);
    }

    public String sendMailNotification(String sender, String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId, Long queueId, String inReplyTo, String reportTitle, String module, Long moduleId, boolean sendPartial) throws ServiceDeskException {
        OutgoingMail mail = new OutgoingMail();
        mail.fromAddress = sender;
        mail.toAddress = toAddress;
        mail.ccAddress = ccAddress;
        mail.subject = title;
        mail.content = description;
        mail.contentType = contentType;
        mail.attachments = fileAttachments;
        mail.userId = userId;
        return sendMail(mail);
    }

    /**
     * Sends over SMTP, through the outgoing server of the account that MSPThreadLocal holds under
     * "1" when it has one, else through the settings' server. Returns the Message-ID.
     */
    public String sendMail(OutgoingMail mail) throws ServiceDeskException {
        try {
            Properties server = new Properties();
            // The settings give the default host and port; an account's own server, found below,
            // replaces both.
            server.put("mail.smtp.host", ServiceDeskUtil.getSetting("mail.smtp.host"));
            server.put("mail.smtp.port", ServiceDeskUtil.getSetting("mail.smtp.port"));
            HashMap accMap = MSPThreadLocal.get();
            if (accMap != null && accMap.get("1") != null) {
                // The thread-local value may be any object, but its text must parse as a long.
                // Otherwise a NumberFormatException, a runtime exception, passes out unwrapped.
                Long accountId = Long.valueOf(accMap.get("1").toString());
                Row accountServer = DataAccessUtil.getInstance().get("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer", "ACCOUNTID"), accountId, 0)).getRow("OutgoingMailServer");
                if (accountServer != null) {
                    server.put("mail.smtp.host", accountServer.get("SERVERNAME"));
                    // Properties values are read as strings, so the port is turned into text.
                    server.put("mail.smtp.port", accountServer.get("PORT").toString());
                }
            }
            MimeMessage message = new MimeMessage(Session.getInstance(server));
            // With no sender, the mail.from setting is used.
            message.setFrom(new InternetAddress(mail.fromAddress != null ? mail.fromAddress : ServiceDeskUtil.getSetting("mail.from")));
            // InternetAddress.parse accepts a comma-separated list, so every address in toAddress
            // receives the mail.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.toAddress));
            if (mail.ccAddress != null) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(mail.ccAddress));
            }
            message.setSubject(mail.subject, "UTF-8");
            // A null content type becomes text/plain, and UTF-8 is always appended, so "text/html"
            // becomes "text/html; charset=UTF-8".
            String contentType = (mail.contentType != null ? mail.contentType : "text/plain") + "; charset=UTF-8";
            if (mail.attachments == null) {
                message.setContent(mail.content, contentType);
            } else {
                // With attachments, the body becomes the first part and each file follows in array
                // order. attachFile reads the file, and a file that cannot be read fails the whole
                // send.
                MimeMultipart multipart = new MimeMultipart();
                MimeBodyPart text = new MimeBodyPart();
                text.setContent(mail.content, contentType);
                multipart.addBodyPart(text);
                for (String path : mail.attachments) {
                    MimeBodyPart attachment = new MimeBodyPart();
                    attachment.attachFile(path);
                    multipart.addBodyPart(attachment);
                }
                message.setContent(multipart);
            }
            Transport.send(message);
            // Transport.send saves the message, which assigns the Message-ID read here.
            return message.getMessageID();
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged; only checked ones, such as messaging or
            // file errors, are wrapped in ServiceDeskException.
            throw e;
        } catch (Exception e) {
            throw new ServiceDeskException("Mail could not be sent", e);
        }
    }

    /**
     * The template's subject and content filled from dObj.
     */
    public String[] getNotificationContent(String templateName, DataObject dObj) throws Exception {
        NotificationStringParser parser = NotificationStringParser.getInstance();
        // The template resource is read twice, once for the subject and once for the body, and
        // both are filled from the same dObj.
        return new String[]{parser.getNotificationString(dObj, parser.getSubjectConfiguration(templateName)), parser.getNotificationString(dObj, parser.getContentConfiguration(templateName))};
    }

    public String getNotifyToAddress(Long userID, String type) throws ServiceDeskException, Exception {
        // Uses the first EMAILID in the user's cached data object.
        return (String) ServiceDeskUtil.getInstance().getUserFromLRUCache(userID).getFirstValue("SDUser", "EMAILID");
    }
}
