/*
 * Serves the billing page. It first picks between the bill list and the timesheet view, and
 * persists that choice as a user preference. For the bill list it either saves a bill's paid
 * status, loads a bill's details into the form through the billhistory API, or turns a cached bill
 * computation into the main bill; it then publishes the billing report sub-report ids.
 * changeAsMainBill relies on BillValues held in MSPCacheUtil under a per-user, per-contract key
 * read from ReportUtil properties, and clears that entry once read. copyFile is a standalone byte
 * copy between two files.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.billing.datasource.BillValues;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.mspdesk.util.AccountBillNotification;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.reports.form.BillingReportForm;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.mdh.MDHThreadLocal;
import com.manageengine.sdpod.v3api.APIRequest;
import com.manageengine.sdpod.v3api.EntityOperation;
import com.manageengine.sdpod.v3api.message.MessageType;
import com.manageengine.servicedesk.mvc.ActionForm;
import com.manageengine.servicedesk.mvc.ActionForward;
import com.manageengine.servicedesk.mvc.ActionMapping;
import com.manageengine.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class BillingReportAction {

    private static Logger logger = Logger.getLogger(BillingReportAction.class.getName());

    /**
     * Returns the AuthError forward when an SCP license lacks the BillingContract module;
     * otherwise it returns billingreportlist unless an exception propagates.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String personalize = handleUserPersonalization(request);
        SDResourceBundle bnd = new SDResourceBundle(request);
        request.setAttribute("tabName", bnd.getString("sdp.msp.header.billing"));
        // personalize is never null here, because handleUserPersonalization falls back to
        // bill_list.
        if (personalize.equals("bill_list")) {
            if (ServiceDeskUtil.getInstance().isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("BillingContract")) {
                return mapping.findForward("AuthError");
            }
            BillingReportForm f = (BillingReportForm) form;
            // The three actions exclude each other and are checked in order, so a non-null update
            // button wins over any mode parameter. With none of them set, the list is only
            // rendered.
            if (f.getUpdateButton() != null) {
                updateBillValues(f);
                ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.msp.bill.savesuccess"));
            } else if ("edit".equals(request.getParameter("mode"))) {
                setBillingReportDetails(f, request);
            } else if ("changeBill".equals(request.getParameter("mode"))) {
                try {
                    changeAsMainBill(request);
                    ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.msp.bill.main.done.success"));
                } catch (ServiceDeskException e) {
                    e.printStackTrace();
                    ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.msp.changebill.exception"), true);
                }
            }

            // Looks up the billing reports module by its MODULE_NAME, then exposes that module's
            // summary sub-report ids and its id to the page.
            Long moduleId = (Long) DBUtilities.getInstance().getResultObject("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), "sdp.reports.customReport.billingreports", 0), "MODULE_ID");
            HashMap subReports = ReportUtil.getInstance().getSummarySubReports(moduleId);
            Set repIds = subReports.keySet();
            request.setAttribute("sub_reports", repIds.toArray());
            request.setAttribute("mod_ID", moduleId);
            // Runs after any changeAsMainBill in this request, which has already read its cache
            // key from these user report properties.
            ReportUtil.getInstance().clearUserProperties(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
        } else {
            String viewType = null;
            try {
                TreeMap views = MSPBillingUtil.getInstance().getAllTimeEntryViews();
                request.setAttribute("defaultViews", views);
                viewType = request.getParameter("viewName");
                logger.log(Level.INFO, "viewName is : {0} ", viewType);

                // View name resolution order: the request parameter, then the stored
                // TIMESHEETS_VIEWNAME preference when a user id is available, then Billable
                // Timesheets.
                if (viewType == null) {
                    if (ServiceDeskUtil.getInstance().getUserId() != null) {
                        viewType = ServiceDeskUtil.getInstance().getUserPreference(request, "TIMESHEETS_VIEWNAME");
                    }
                    if (viewType == null) {
                        viewType = "Billable Timesheets";
                    }
                }
                request.setAttribute("viewName", viewType);

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while getting the timesheet views :  " + e);
            }
        }
        return mapping.findForward("billingreportlist");

    }

    /**
     * Choice order is the personalize parameter, then the saved Billing_Preference, then
     * bill_list; a disabled BillingContract module forces timesheet regardless. The preference is
     * written back only when it differs. For example, a saved bill_list with the module disabled
     * becomes timesheet and is saved.
     */
    private String handleUserPersonalization(HttpServletRequest request) throws Exception {
        String personalize = request.getParameter("personalize");
        String userPreference = ServiceDeskUtil.getInstance().getUserPreference(request, "Billing_Preference"); //No I18N
        if (personalize == null) {
            personalize = userPreference;
        }
        if (personalize == null) {
            personalize = "bill_list";
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("BillingContract")) {
            personalize = "timesheet";
        }
        if (!personalize.equals(userPreference)) {
            ServiceDeskUtil.getInstance().setUserPreference(request, "Billing_Preference", personalize); //No I18N
        }
        request.setAttribute("userPref", personalize);
        return personalize;
    }

    private void updateBillValues(BillingReportForm f) throws Exception {
        boolean billPaid = f.getBillPaid();
        String billPaidDate = f.getBillPaidDate();
        // The form date is parsed as yyyy-MM-dd even for an unpaid bill; the parsed value is only
        // stored when billPaid is true.
        Long billPaidTime = DateTime.dateInLong(billPaidDate, "yyyy-MM-dd");
        Long billId = f.getViewBillId();
        UpdateQueryImpl uql = new UpdateQueryImpl("BillHistory");
        uql.setCriteria(new Criteria(Column.getColumn("BillHistory", "BILLID"), billId, 0));
        uql.setUpdateColumn("BILLPAID", billPaid);
        // An unpaid bill gets its paid date cleared, and the current user is recorded as the last
        // updater either way. The same bill id is then passed to updateIsPaid.
        uql.setUpdateColumn("BILLPAIDDATE", billPaid ? billPaidTime : null);
        uql.setUpdateColumn("BILLUPDATETECH", ServiceDeskUtil.getInstance().getUserId());
        ResourcesUtil.getInstance().update(uql);
        MSPBillingUtil.getInstance().updateIsPaid(billId, billPaid);
    }

    private void setBillingReportDetails(BillingReportForm f, HttpServletRequest req) throws Exception {
        // The billId parameter must be numeric; new Long throws NumberFormatException otherwise.
        Long billId = new Long(req.getParameter("billId"));
        JSONObject billDetailsJson = null;
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("billhistory", billId, EntityOperation.GET, null, null, null, null, true, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
        // Details are taken only from a SUCCESS response; any other status leaves the form
        // untouched.
        if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
            JSONObject status = apiRequest.er.getResultJSON(EntityOperation.GET);
            billDetailsJson = (JSONObject) status.opt("billhistory");
        }
        if (billDetailsJson != null) {
            // These four keys are read with get, so each must be present as a JSON object. Dates
            // and the amount arrive as strings and are parsed below.
            JSONObject accountcontractObject = (JSONObject) billDetailsJson.get("accountcontract");
            JSONObject attachementObject = (JSONObject) billDetailsJson.get("attachments");
            JSONObject billDateObject = (JSONObject) billDetailsJson.get("bill_date");
            JSONObject accountObject = (JSONObject) billDetailsJson.get("account");
            String billDate = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.parseLong((String) billDateObject.get("value")), "N/A");
            f.setAccountName((String) accountObject.get("name"));
            f.setContractName((String) accountcontractObject.get("name"));
            f.setContractNumber((String) accountcontractObject.get("contract_number"));
            // The service plan is looked up separately, using the contract id taken from the JSON.
            f.setServicePlanName(MSPBillingUtil.getInstance().getServicePlanForContract(Long.parseLong((String) accountcontractObject.get("id"))).getServicePlanName());
            f.setBillDate(billDate);
            f.setBillAmount(Double.parseDouble((String) billDetailsJson.get("bill_amount")));
            f.setBillPaid((Boolean) billDetailsJson.get("bill_paid"));
            // A null bill_update_tech shows the localized none label, and no techId attribute is
            // set.
            if (!billDetailsJson.isNull("bill_update_tech")) {
                JSONObject updateTechObject = (JSONObject) billDetailsJson.get("bill_update_tech");
                f.setLastUpdatedBy((String) updateTechObject.get("name"));
                req.setAttribute("techId", updateTechObject.get("id"));
            } else {
                f.setLastUpdatedBy(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.requesterDef.none"));
            }
            f.setBillFile((String) attachementObject.get("content_url"));
            f.setBillName((String) attachementObject.get("name"));
            // A null bill_paid_date leaves the form's paid date unchanged.
            if (!billDetailsJson.isNull("bill_paid_date")) {
                JSONObject billPaidObject = (JSONObject) billDetailsJson.get("bill_paid_date");
                f.setBillPaidDate(DateTime.longdateToString(Long.parseLong((String) billPaidObject.get("value")), "yyyy-MM-dd"));
            }
        }
    }

    /**
     * ****************************Used to change to main bill**************************************
     */
    private void changeAsMainBill(HttpServletRequest request) throws Exception {
        // Loads the bill row and builds and checks the report file path before touching the cache.
        // It then applies the cached values, archives the exported report as an attachment and
        // resets the payment fields.
        Long billId = new Long(request.getParameter("billId"));
        DataObject dob = DataAccessUtil.getInstance().get("BillHistory", new Criteria(new Column("BillHistory", "BILLID"), billId, 0));
        Row billRow = dob.getRow("BillHistory");
        Long accId = (Long) billRow.get("ACCOUNTID");
        Long contractId = (Long) billRow.get("CONTRACTID");
        Long billStartDate = (Long) billRow.get("BILLSTARTDATE");
        Long billEndDate = (Long) billRow.get("BILLENDDATE");
        String accName = AccountUtil.getInstance().getAccountName(accId);
        // The path is ../tempbillreports/ followed by accountName_millis.html, relative to the
        // working directory. The directory is created first so its canonical form can be compared
        // below.
        StringBuilder bill = new StringBuilder("..");
        bill.append(File.separator).append("tempbillreports").append(File.separator); //No I18N
        String pathAtt = bill.toString();
        File copyBillFile = new File(pathAtt);
        copyBillFile.mkdirs();
        File billDir = copyBillFile.getCanonicalFile();
        bill.append(accName).append("_").append(System.currentTimeMillis()).append(".html"); //No I18N
        pathAtt = bill.toString();
        copyBillFile = new File(pathAtt);
        // The account name becomes part of the file name, so the file's canonical parent must
        // equal the report directory. A name whose separators lead out of that directory is
        // rejected before anything is written.
        if (!billDir.equals(copyBillFile.getCanonicalFile().getParentFile())) {
            throw new ServiceDeskException("Invalid bill file name"); //No I18N
        }
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // The cache key is stored in the user's report properties as userId_cacheKey_contractId.
        // If no BillValues are cached under it, the change is refused.
        String cacheKey = (String) ReportUtil.getInstance().getUserReportProperties(userId + "_cacheKey_" + contractId);
        BillValues bv = (BillValues) MSPCacheUtil.getFromCache(cacheKey);
        if (bv == null) {
            throw new ServiceDeskException("Wrong try");
        }
        double billAmt = Double.parseDouble(bv.getNetAmount());
        double closingBalance = Double.parseDouble(bv.getClosingBalance());
        // The entry is cleared right after reading, so a second attempt with the same key finds
        // null and fails with Wrong try.
        MSPCacheUtil.addToCache(cacheKey, null, null);
        // Billing status is updated first; the designer report is then exported as HTML, written
        // to pathAtt and attached to the bill.
        MSPBillingUtil.getInstance().updateBillingStatus(billStartDate, billEndDate, contractId, accId, billId);
        ByteArrayOutputStream byteArrayOutputStream = ReportUtil.getInstance().getDesignerObject(userId, request).export("HTML"); //No I18N
        ReportUtil.getInstance().writeStreamToFile(byteArrayOutputStream, pathAtt);
        //--------------code to add the old invoice as attachments------------   
        MSPBillingUtil.getInstance().handleBillInvoiceAttachment(billId, pathAtt);
        
        //--------------updating the data for the new bill------------
        long closebal = (long) closingBalance;
        // The closing balance was cast to long, which truncates toward zero, e.g. 125.75 becomes
        // 125. The row is then reset as unpaid with the new amount, an empty BILLFILE and no paid
        // date or updater, and saved.
        MSPBillingUtil.getInstance().updateIsPaid(billId, false);
        billRow.set("BILLPAID", false);
        billRow.set("BILLAMOUNT", billAmt);
        billRow.set("BILLFILE", "");
        billRow.set("BILLPAIDDATE", null);
        billRow.set("BILLUPDATETECH", null);
        billRow.set("CLOSINGBALANCE", closebal);
        dob.updateRow(billRow);
        ResourcesUtil.getInstance().update(dob);
        // Mail is sent only when sendMail equals true ignoring case, and it uses the report file
        // just written.
        if ("true".equalsIgnoreCase(request.getParameter("sendMail"))) {
            AccountBillNotification.getInstance().sendContractReport(pathAtt, contractId, accId);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. IOExceptions of the copy are printed and not
     * rethrown; the streams that were opened are closed on every path.
     */
    public void copyFile(File src, File dest) throws Exception {
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.close();
            }
        }
    }
}
