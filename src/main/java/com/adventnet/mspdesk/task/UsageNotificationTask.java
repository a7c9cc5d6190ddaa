/*
 * Runs as a scheduled task that mails a usage warning for each contract whose consumed units in
 * its bill cycle have reached the contract's notify percentage of its fixed allowance. executeTask
 * calls checkForNotification. That method loads AccountContract rows joined with their BillCycle
 * rows into one data object, filtered on ISACTIVECONTRACT, ISNOTIFIED and USAGENOTIFYLIMIT. It
 * works out each contract's threshold through MSPBillingUtil and sends the mail through
 * AccountContractNotification.localMailSend. Once a send returns, ISNOTIFIED is set on the
 * contract row, and the loop itself skips any row that already has that flag.
 */
package com.adventnet.mspdesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountContractNotification;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class of usage notification task
 */
public class UsageNotificationTask implements Task {

     private Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.UsageNotificationTask");

    public UsageNotificationTask(){
    }

    /**
     * This method is executed to trigger the usage limit notification
     */
    public void executeTask(TaskContext tc) throws TaskExecutionException {

        try{
            // Any exception from the check ends the run for the remaining contracts, including a
            // null unboxed in the threshold arithmetic. It is printed here and not rethrown, so
            // such exceptions do not propagate out of executeTask.
            this.checkForNotification();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to stop the task
     */
    public void stopTask() throws TaskExecutionException{

        logger.log(Level.INFO,"UsageNotificationTask is stopped ");
    }
    private void checkForNotification()throws Exception{
    	// One query fetches every candidate contract together with its bill cycle, so each
    	// contract's consumed units are read later from this same data object without further
    	// queries.
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("AccountContract"));
    	sq.addJoin(new Join("AccountContract","BillCycle",new String[]{"CONTRACTID"},new String[]{"CONTRACTID"},2));
    	sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
    	sq.addSelectColumn(Column.getColumn("BillCycle", "*"));
		Criteria crit = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"),true,0);
		crit = crit.and(new Criteria(Column.getColumn("AccountContract", "ISNOTIFIED"),false,0));
		crit = crit.and(new Criteria(Column.getColumn("AccountContract", "USAGENOTIFYLIMIT"),0,5));
		sq.setCriteria(crit);
		DataObject dobj  = DataAccessUtil.getInstance().get(sq);
		// With no matching contracts the method returns before the final update, which would have
		// nothing to write.
		if(dobj.isEmpty()){
			return;
		}
		Iterator it = dobj.getRows("AccountContract");
		Long contractId = null;
		String mailAddress = null;
		Integer usagePercentage = null;
		Long fixedAllowence;
		Long consumedUnits;
		Long notifyUnits;
		boolean isNotified = true;
		Row contractRow;
		while(it.hasNext()){
			contractRow = (Row)it.next();
			contractId = (Long)contractRow.get("CONTRACTID");
			mailAddress = (String) contractRow.get("USAGENOTIFYEMAIL");
			usagePercentage = (Integer) contractRow.get("USAGENOTIFYLIMIT");
			isNotified = (Boolean) contractRow.get("ISNOTIFIED");
			ServicePlanDetails spDet = MSPBillingUtil.getInstance().getServicePlanForContract(contractId);
            fixedAllowence = MSPBillingUtil.getInstance().getFixedAllowance(contractId, true);
            // The threshold is in whole units: the int percentage is widened to long, multiplied,
            // then divided, so the result truncates. For example, 75 percent of 10 units gives 750
            // / 100 = 7, so a consumption of 7 already triggers the mail. A null percentage or
            // allowance throws on unboxing.
            notifyUnits = (usagePercentage*fixedAllowence)/100L;
            // A null deductOnlyOperhours counts as false, so the plain CONSUMEDUNITS value is
            // compared.
            if((spDet.getDeductOnlyOperhours()!=null) && spDet.getDeductOnlyOperhours()){
                // For such plans only operational-hours consumption counts toward the threshold,
                // read from this contract's BillCycle row in dobj.
                consumedUnits=(Long)dobj.getValue("BillCycle", "OPERATIONALCONSUMEDUNITS", new Criteria(Column.getColumn("BillCycle", "CONTRACTID"),contractId,0));
            }
            else{
                consumedUnits=(Long)dobj.getValue("BillCycle", "CONSUMEDUNITS", new Criteria(Column.getColumn("BillCycle", "CONTRACTID"),contractId,0));
            }
            // ISNOTIFIED is checked again per row, and a null consumedUnits throws on unboxing
            // here.
            if(consumedUnits>=notifyUnits && !isNotified){
				try{
                    AccountContractNotification.getInstance().localMailSend(contractId, mailAddress, "Usage_Limit_Notify");
					// The flag is set only after localMailSend returns, so a send that throws
					// (no mail address, say) leaves the contract to be tried again on the next run.
					// It is saved at once, so an exception on a later contract does not lose it.
					contractRow.set("ISNOTIFIED", true);
					dobj.updateRow(contractRow);
					ResourcesUtil.getInstance().update(dobj);
				} catch (Exception e) {
					// A failed send or save for one contract is printed, and the loop moves on to
					// the next contract.
					e.printStackTrace();
				}
			
			}
		}
		// Writes any change of this run not saved yet.
		ResourcesUtil.getInstance().update(dobj);
	}	
}
