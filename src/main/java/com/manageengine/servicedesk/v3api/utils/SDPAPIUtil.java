/*
 * Serves API calls made from inside the application without HTTP. Only the GET of a "billhistory"
 * entity is handled: it loads the bill with its account, contract, updating technician and
 * attachments in one joined query and turns the rows into JSON. Every other entity or operation,
 * and an unknown bill id, produces a FAILED message in the returned APIRequest instead of an
 * exception.
 */
package com.manageengine.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.manageengine.sdpod.v3api.APIRequest;
import com.manageengine.sdpod.v3api.EntityOperation;
import com.manageengine.sdpod.v3api.message.EntityMessages;
import com.manageengine.sdpod.v3api.message.MessageType;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Calls the API inside the program.
 */
public class SDPAPIUtil {

    /**
     * The GET of a bill history by id gives {"billhistory": {...}}; an unknown bill or entity gives
     * a FAILED message. The other options of the call are not used by that GET.
     */
    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, Object... options) throws Exception {
        APIRequest apiRequest = new APIRequest();
        // Any entity other than "billhistory", or any operation other than GET, skips the database
        // and falls into the failure branch.
        JSONObject billHistory = "billhistory".equals(entityName) && operation == EntityOperation.GET ? getBillHistory(entityId) : null;
        if (billHistory == null) {
            EntityMessages em = new EntityMessages();
            // The message text is resolved in the signed-in user's locale by EntityMessages.
            em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.entity.notfound");
            apiRequest.er.addMessages(em);
        } else {
            // The result is stored under the requested operation and wrapped in a "billhistory"
            // key.
            apiRequest.er.setResultJSON(operation, new JSONObject().put("billhistory", billHistory));
        }
        return apiRequest;
    }

    private static JSONObject getBillHistory(Long billId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("BillHistory"));
        // The account, contract, technician and attachment tables are each joined to BillHistory
        // on the column pairs listed.
        sq.addJoin(new Join("BillHistory", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, 1));
        sq.addJoin(new Join("BillHistory", "AccountContract", new String[]{"CONTRACTID"}, new String[]{"CONTRACTID"}, 1));
        sq.addJoin(new Join("BillHistory", "SDUser", new String[]{"BILLUPDATETECH"}, new String[]{"USERID"}, 1));
        sq.addJoin(new Join("BillHistory", "BillAttachment", new String[]{"BILLID"}, new String[]{"BILLID"}, 1));
        // Every column of all five tables is selected, so each joined row comes back whole.
        for (String table : new String[]{"BillHistory", "AccountDefinition", "AccountContract", "SDUser", "BillAttachment"}) {
            sq.addSelectColumn(Column.getColumn(table, "*"));
        }
        sq.setCriteria(new Criteria(Column.getColumn("BillHistory", "BILLID"), billId, 0));
        DataObject dob = ResourcesUtil.getInstance().get(sq);
        Row bill = dob.getRow("BillHistory");
        // A bill id that matches no row gives null, which the caller turns into a FAILED message.
        if (bill == null) {
            return null;
        }
        Row tech = dob.getRow("SDUser");
        // A bill may have several attachments; only the one that getLatestRow picks by
        // ATTACHMENTID is reported.
        Row attachment = MSPBillingUtil.getInstance().getLatestRow(dob, "BillAttachment", "ATTACHMENTID");
        JSONObject json = new JSONObject();
        // Ids are written as strings, so BILLID 42 appears as "42".
        json.put("id", bill.get("BILLID").toString());
        // Missing account id or name values become empty strings rather than JSON null.
        json.put("account", new JSONObject().put("id", Objects.toString(bill.get("ACCOUNTID"), "")).put("name", Objects.toString(dob.getFirstValue("AccountDefinition", "NAME"), "")));
        json.put("accountcontract", new JSONObject().put("id", Objects.toString(bill.get("CONTRACTID"), ""))
                .put("name", Objects.toString(dob.getFirstValue("AccountContract", "CONTRACTNAME"), ""))
                .put("contract_number", Objects.toString(dob.getFirstValue("AccountContract", "CONTRACTNUMBER"), "")));
        // A missing bill date or amount is written as "0", not left out.
        json.put("bill_date", new JSONObject().put("value", Objects.toString(bill.get("BILLDATE"), "0")));
        json.put("bill_amount", Objects.toString(bill.get("BILLAMOUNT"), "0"));
        // BILLPAID is put as stored; a null value makes JSONObject.put drop the key.
        json.put("bill_paid", bill.get("BILLPAID"));
        // With no technician row the field is JSON null, not an empty object.
        json.put("bill_update_tech", tech == null ? JSONObject.NULL : new JSONObject().put("id", tech.get("USERID").toString()).put("name", Objects.toString(tech.get("NAME"), "")));
        json.put("bill_paid_date", bill.get("BILLPAIDDATE") == null ? JSONObject.NULL : new JSONObject().put("value", bill.get("BILLPAIDDATE").toString()));
        // With no attachment both fields are empty strings, so the attachments object is always
        // present.
        json.put("attachments", new JSONObject().put("content_url", attachment == null ? "" : Objects.toString(attachment.get("ATTACHMENTPATH"), ""))
                .put("name", attachment == null ? "" : Objects.toString(attachment.get("ATTACHMENTNAME"), "")));
        return json;
    }
}
