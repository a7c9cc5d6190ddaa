/*
 * Manages top-up plans, their links to service plans, and the act of topping up a billing
 * contract. Top-up plan rows and mapping rows are loaded into cached DataObjects, then combined
 * into a cached map of TopUpPlanDetails keyed by top-up plan ID, which the lookup methods read.
 * The mapping methods begin a user transaction, delete every existing mapping on one side, and
 * re-add only the pairs that pass the mappability check. A top-up checks the contract's service
 * plan, adds the plan's units to the bill cycle's allowance, writes history and resets usage
 * notification, then reports the outcome either as API messages or as JSON keys.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.sdpod.v3api.EntityOrRelationshipResponse;
import com.manageengine.sdpod.v3api.message.EntityMessages;
import com.manageengine.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopUpPlanUtil {
	
	/**
	 * Created on the first getInstance call and reused afterwards; the class keeps no other
	 * per-instance state.
	 */
	private static TopUpPlanUtil topUpPlanUtil = null;
	private static Logger logger = Logger.getLogger("com.adventnet.mspdesk.util.TopUpPlanUtil");
	
	public static TopUpPlanUtil getInstance() throws Exception {
		if (topUpPlanUtil == null) {
			topUpPlanUtil = new TopUpPlanUtil();
		}
		return topUpPlanUtil;
	}
	
	/**
	 * Picks the units a top-up plan grants for a service plan's type: 0 for "Fixed Charge" without
	 * any lookup, request units for "Charge Per Incident", and hour units for any other type
	 * string. It returns null when the ID is not in the cached details. Example: a plan with 5
	 * request units and 3 hour units yields 5 for "Charge Per Incident" and 3 for "Charge Per
	 * Hour".
	 */
	public Long getTopUpUnitsForPlan(Long topUpPlanId, String planType) throws Exception {
		if ("Fixed Charge".equals(planType)) {
			logger.log(Level.WARNING, "Plan Type is fixed charge and so no top up");
			return 0L;
		}
		TopUpPlanDetails tupDet = getTopUpPlanDetails(topUpPlanId);
		if (tupDet != null) {
			if ("Charge Per Incident".equals(planType)) {
				return tupDet.getReqUnits();
			}
			else {
				return tupDet.getHrUnits();
			}
		}
		return null;
	}
	
	/**
	 * Reads the cached mapping table rather than the details cache. A null service plan or a table
	 * with no rows gives an empty map. A mapping whose top-up plan has no details is stored with a
	 * null value.
	 */
	public HashMap<Long, TopUpPlanDetails> getTopUpPlans(Long servicePlanId) throws Exception {
		final HashMap<Long, TopUpPlanDetails> topUpPlans = new HashMap();
		if (servicePlanId != null) {
			final DataObject dob = getAllServicePlanTopUpPlanMappingDO();
			if (!dob.isEmpty()) {
				final Criteria crit = new Criteria(Column.getColumn("ServicePlanTopUpPlanMapping", "SERVICEPLANID"), servicePlanId, 0);
				final Iterator mappingRows = dob.getRows("ServicePlanTopUpPlanMapping", crit);
				Row mappingRow = null;
				Long topUpPlanId = null;
				while (mappingRows.hasNext()) {
					mappingRow = (Row) mappingRows.next();
					topUpPlanId = (Long) mappingRow.get("TOPUPPLANID");
					topUpPlans.put(topUpPlanId, getTopUpPlanDetails(topUpPlanId));
				}
			}
		}
		return topUpPlans;
	}
	
	/**
	 * On a cache miss this selects every column of the whole mapping table. The result is cached
	 * under its key, registered with that table name, so later calls and all service plans share
	 * one copy.
	 */
	private DataObject getAllServicePlanTopUpPlanMappingDO() throws Exception {
		DataObject servicePlanTopUpPlanMappingDO = (DataObject) MSPCacheUtil.getFromCache("SERVICEPLAN_TOPUPPLAN_MAPPING");
		if (servicePlanTopUpPlanMappingDO == null) {
			final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ServicePlanTopUpPlanMapping"));
			sql.addSelectColumn(Column.getColumn("ServicePlanTopUpPlanMapping", "*"));
			
			servicePlanTopUpPlanMappingDO = ResourcesUtil.getInstance().get(sql);
			
			final ArrayList tableNames = new ArrayList(1);
			tableNames.add("ServicePlanTopUpPlanMapping");
			
			MSPCacheUtil.addToCache("SERVICEPLAN_TOPUPPLAN_MAPPING", servicePlanTopUpPlanMappingDO, tableNames);
		}
		return servicePlanTopUpPlanMappingDO;
	}
	
	/**
	 * Follows the same cache-or-query pattern as the mapping table, here for every TopUpPlan row.
	 * getAllTopUpPlanDetails builds its details objects from this result.
	 */
	private DataObject getAllTopUpPlansDO() throws Exception {
		DataObject allTopUpPlans = (DataObject) MSPCacheUtil.getFromCache("TOP_UP_PLAN_DO");
		if (allTopUpPlans == null) {
			final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TopUpPlan"));
			sql.addSelectColumn(Column.getColumn("TopUpPlan", "*"));
			
			allTopUpPlans = ResourcesUtil.getInstance().get(sql);
			
			final ArrayList tableNames = new ArrayList(1);
			tableNames.add("TopUpPlan");
			
			MSPCacheUtil.addToCache("TOP_UP_PLAN_DO", allTopUpPlans, tableNames);
		}
		return allTopUpPlans;
	}
	
	/**
	 * Returns null for an unknown plan ID; otherwise it returns the name held in the cached
	 * details.
	 */
	public String getTopUpPlanName(Long topUpPlanId) throws Exception {
		String topUpPlanName = null;
		final HashMap<Long, TopUpPlanDetails> allTopUpPlans = getAllTopUpPlanDetails();
		if (allTopUpPlans.containsKey(topUpPlanId)) {
			topUpPlanName = allTopUpPlans.get(topUpPlanId).getTopUpPlanName();
		}
		return topUpPlanName;
	}
	
	/**
	 * Deletes every mapping row of the top-up plan. It starts no transaction itself, so
	 * mapServicePlans begins one before calling it, and the delete then rolls back with any failed
	 * re-add.
	 */
	public void deleteMappingsForTopUpPlan(Long topUpPlanId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("ServicePlanTopUpPlanMapping", "TOPUPPLANID"), topUpPlanId, 0);
		ResourcesUtil.getInstance().delete(crit);
	}
	
	/**
	 * Does for one service plan what deleteMappingsForTopUpPlan does for a top-up plan;
	 * mapTopUpPlans calls it inside its own transaction.
	 */
	public void deleteMappingsForServicePlan(Long servicePlanId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("ServicePlanTopUpPlanMapping", "SERVICEPLANID"), servicePlanId, 0);
		ResourcesUtil.getInstance().delete(crit);
	}
	
	/**
	 * Resolves each mapped service plan ID against the rechargeable service plans. An ID that is
	 * not in that map is still stored as a key, with a null value. getAllTopUpPlanDetails calls
	 * this while it builds the details, so the method reads the mapping table cache and not the
	 * details cache.
	 */
	public HashMap<Long, ServicePlanDetails> getServicePlansMapped(Long topUpPlanId) throws Exception {
		final HashMap<Long, ServicePlanDetails> servicePlans = new HashMap();
		if (topUpPlanId != null) {
			final HashMap<Long, ServicePlanDetails> allServicePlans = MSPBillingUtil.getInstance().getRechargeableServicePlans();
			final DataObject allServicePlanTopUpPlanMappingDO = getAllServicePlanTopUpPlanMappingDO();
			if (!allServicePlanTopUpPlanMappingDO.isEmpty()) {
				final Criteria crit = new Criteria(Column.getColumn("ServicePlanTopUpPlanMapping", "TOPUPPLANID"), topUpPlanId, 0);
				final Iterator itr = allServicePlanTopUpPlanMappingDO.getRows("ServicePlanTopUpPlanMapping", crit);
				Long servicePlanId = null;
				Row row = null;
				while (itr.hasNext()) {
					row = (Row) itr.next();
					servicePlanId = (Long) row.get("SERVICEPLANID");
					servicePlans.put(servicePlanId, allServicePlans.get(servicePlanId));
				}
			}
		}
		return servicePlans;
	}
	
	/**
	 * Unlike getServicePlansMapped, this reads the mapping already held in the cached details. An
	 * unknown top-up plan gives an empty map.
	 */
	public HashMap<Long, ServicePlanDetails> getServicePlans(Long topUpPlanId) throws Exception {
		HashMap<Long, ServicePlanDetails> servicePlans = new HashMap();
		TopUpPlanDetails tupDet = getTopUpPlanDetails(topUpPlanId);
		if ( tupDet != null) {
			servicePlans = tupDet.getServicePlansMapped();
		}
		return servicePlans;
	}
	
	/**
	 * Precondition: the top-up plan must exist in the cached details, since its mapping map is
	 * read without a null check.
	 */
	public boolean isServicePlanTopUpPlanMapped(Long topUpPlanId, Long servicePlanId) throws Exception {
		TopUpPlanDetails tupDet = getTopUpPlanDetails(topUpPlanId);
		final HashMap<Long, ServicePlanDetails> servicePlansMapped = tupDet.getServicePlansMapped();
		return servicePlansMapped.containsKey(servicePlanId);
	}
	
	/**
	 * A null ID, or one with no TopUpPlan row, returns null.
	 */
	public TopUpPlanDetails getTopUpPlanDetails(Long topUpPlanId) throws Exception {
		final HashMap<Long, TopUpPlanDetails> allTopUpPlanDetails = getAllTopUpPlanDetails();
		if (allTopUpPlanDetails != null) {
			return allTopUpPlanDetails.get(topUpPlanId);
		}
		return null;
	}
	
	/**
	 * Registers ServicePlan alongside the two top-up tables, because each details object embeds
	 * service plan data taken from the rechargeable plans map. On a miss it builds one details
	 * object per TopUpPlan row, attaches that plan's mapped service plans, caches the map, and
	 * re-reads it from the cache, so callers always receive the cached copy.
	 */
	public HashMap<Long, TopUpPlanDetails> getAllTopUpPlanDetails() throws Exception {
		final ArrayList tableNames = new ArrayList(4);
		tableNames.add("TopUpPlan");
		tableNames.add("ServicePlanTopUpPlanMapping");
		tableNames.add("ServicePlan");
		HashMap<Long, TopUpPlanDetails> allTopUpPlanDetails = (HashMap) MSPCacheUtil.getFromCache("TOP_UP_PLAN_DETAILS", tableNames, true);
		if ( allTopUpPlanDetails == null) {
			allTopUpPlanDetails = new HashMap();
			final DataObject dob = getAllTopUpPlansDO();
			final Iterator rows = dob.getRows("TopUpPlan");
			while (rows.hasNext()) {
				final Row row = (Row) rows.next();
				final Long tupId = (Long) row.get("TOPUPPLANID");
				final String tupName = (String) row.get("TOPUPPLANNAME");
				final String tupDesc = (String) row.get("DESCRIPTION");
				// PRICE and MAPFUTURESERVICEPLANS are unboxed into primitives, so these columns
				// must be non-null in every TopUpPlan row.
				final double tupPrice = (Double) row.get("PRICE");
				final Long tupReqUnits = (Long) row.get("REQUESTUNITS");
				final Long tupHrUnits = (Long) row.get("HOURUNITS");
				final boolean mapFutureServicePlans = (Boolean) row.get("MAPFUTURESERVICEPLANS");
				final TopUpPlanDetails tupDet = new TopUpPlanDetails(tupId, tupName, tupDesc, tupPrice, tupReqUnits, tupHrUnits, mapFutureServicePlans);
				tupDet.setServicePlansMapped(getServicePlansMapped(tupId));
				allTopUpPlanDetails.put(tupId, tupDet);
			}
			MSPCacheUtil.addToCache("TOP_UP_PLAN_DETAILS", allTopUpPlanDetails, tableNames);
			allTopUpPlanDetails = (HashMap) MSPCacheUtil.getFromCache("TOP_UP_PLAN_DETAILS", tableNames, true);
		}
		return allTopUpPlanDetails;
	}
	
	/**
	 * Array order follows HashMap key iteration, so it is not fixed. Each entry is fetched again
	 * from the details cache instead of using the mapped value. It carries PLAN_ID, PLAN_NAME,
	 * PRICE, REQ_UNITS and HR_UNITS.
	 */
	public JSONArray getTopUpPlansAsJson(Long servicePlanId) throws Exception {
		JSONArray topUpPlansArray = new JSONArray();
		HashMap<Long, TopUpPlanDetails> mappedTopUpPlans = getTopUpPlans(servicePlanId);
		for (Long key : mappedTopUpPlans.keySet()) {
			TopUpPlanDetails tupDet = getTopUpPlanDetails(key);
			JSONObject topUpPlan = new JSONObject();
			topUpPlan.put("PLAN_ID", tupDet.getTopUpPlanId());
			topUpPlan.put("PLAN_NAME", tupDet.getTopUpPlanName());
			topUpPlan.put("PRICE",tupDet.getPlanPrice());
			topUpPlan.put("REQ_UNITS",tupDet.getReqUnits());
			topUpPlan.put("HR_UNITS",tupDet.getHrUnits());
			topUpPlansArray.put(topUpPlan);
		}
		return topUpPlansArray;
	}
	
	public JSONObject mapServicePlans(String topUpPlanIdStr, String[] servicePlanIdStr) throws Exception {
		// A non-numeric ID throws NumberFormatException here, before any permission check or
		// transaction.
		Long topUpPlanId = new Long(topUpPlanIdStr);
		return mapServicePlans(topUpPlanId, servicePlanIdStr);
	}
	
	/**
	 * Replaces the full set of service plans for one top-up plan, after the permission check.
	 * Example: ["11","12"] where 12 is not rechargeable deletes all old mappings and adds only 11.
	 * A null array clears every mapping. Any exception, including a bad ID string, rolls back the
	 * delete too and sets only ERRORMSG.
	 */
	public JSONObject mapServicePlans(Long topUpPlanId, String[] servicePlanIdStr) throws Exception {
		JSONObject responseJson = new JSONObject();
		final Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
		final SDResourceBundle bnd = new SDResourceBundle(locale);
		if (MSPDeskUtil.getInstance().canModifyServicePlanTopUpMapping()) {
			try {
				// The transaction starts before the delete, so the delete and the following add
				// commit or roll back together.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				final DataObject dob = ResourcesUtil.getInstance().constructDataObject();
				deleteMappingsForTopUpPlan(topUpPlanId);
				if (servicePlanIdStr != null) {
					Long servicePlanId = null;
					Row row = null;
					for (String spIdStr : servicePlanIdStr) {
						servicePlanId = new Long(spIdStr);
						// A pair is kept only when the service plan is rechargeable and the top-up
						// plan grants it more than zero units.
						if (MSPBillingUtil.getInstance().isRechargeableServicePlan(servicePlanId) && isServicePlanTopUpPlanMappable(servicePlanId, topUpPlanId)) {
							row = new Row("ServicePlanTopUpPlanMapping");
							row.set("SERVICEPLANID", servicePlanId);
							row.set("TOPUPPLANID", topUpPlanId);
							dob.addRow(row);
							logger.log(Level.INFO, "Service Plan {0} mapped to Top Up Plan {1}", new Object[]{servicePlanId, topUpPlanId});
						}
					}
				}
				// When no pair passed the filter, the DataObject stays empty and the add is
				// skipped. The earlier delete still commits, which leaves the top-up plan with no
				// mappings.
				if (!dob.isEmpty()) {
					ResourcesUtil.getInstance().add(dob);
				}
				// On success ERRORMSG is set to an empty string, so the response has both keys.
				responseJson.put("ERRORMSG", "");
				responseJson.put("SUCCESSMSG", bnd.getString("msp.admin.topup.mapping.success.serviceplans"));
				ResourcesUtil.getInstance().getUserTransaction().commit();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while trying to map Service Plan to Top Up Plan:", e);
				ResourcesUtil.getInstance().getUserTransaction().rollback();
				responseJson.put("ERRORMSG", bnd.getString("msp.admin.topup.mapping.error.serviceplans"));
			}
		} else {
			responseJson.put("ERRORMSG", bnd.getString("sdp.api.operation.failure.permission"));
		}
		return responseJson;
	}
	
	/**
	 * Works from the service plan side and reports success as a boolean. It performs no permission
	 * check and no rechargeable check; only isServicePlanTopUpPlanMappable filters each pair. A
	 * null array commits just the delete.
	 */
	public boolean  mapTopUpPlans(Long servicePlanId, String[] topUpPlanIdStr) throws Exception {
		try {
			ResourcesUtil.getInstance().getUserTransaction().begin();
			final DataObject dob = ResourcesUtil.getInstance().constructDataObject();
			deleteMappingsForServicePlan(servicePlanId);
			if (topUpPlanIdStr != null) {
				Long topUpPlanId = null;
				Row row = null;
				for (String tpIdStr : topUpPlanIdStr) {
					topUpPlanId = new Long(tpIdStr);
					if (isServicePlanTopUpPlanMappable(servicePlanId, topUpPlanId)) {
						row = new Row("ServicePlanTopUpPlanMapping");
						row.set("SERVICEPLANID", servicePlanId);
						row.set("TOPUPPLANID", topUpPlanId);
						dob.addRow(row);
						logger.log(Level.INFO, "Service Plan {0} mapped to Top Up Plan {1}", new Object[]{servicePlanId, topUpPlanId});
					}
				}
			}
			if (!dob.isEmpty()) {
				ResourcesUtil.getInstance().add(dob);
			}
			ResourcesUtil.getInstance().getUserTransaction().commit();
			return true;
		} catch (Exception e) {
			ResourcesUtil.getInstance().getUserTransaction().rollback();
			logger.log(Level.SEVERE, "Exception while trying to map Service Plan to Top Up Plan:", e);
			return false;
		}
	}
	
	/**
	 * Removes the single mapping row that matches both IDs. The IDs are parsed inside the try, so
	 * a bad string rolls back and returns the localized delete error.
	 */
	public JSONObject deleteMapping(String topUpPlanIdStr, String servicePlanIdStr) throws Exception {
		JSONObject responseJson = new JSONObject();
		Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
		SDResourceBundle bnd = new SDResourceBundle(locale);
		if (MSPDeskUtil.getInstance().canModifyServicePlanTopUpMapping()) {
			try {
				ResourcesUtil.getInstance().getUserTransaction().begin();
				final Long topUpPlanId = new Long(topUpPlanIdStr);
				final Long servicePlanId = new Long(servicePlanIdStr);
				Criteria crit = new Criteria(Column.getColumn("ServicePlanTopUpPlanMapping", "TOPUPPLANID"), topUpPlanId, 0);
				crit = crit.and(new Criteria(Column.getColumn("ServicePlanTopUpPlanMapping", "SERVICEPLANID"), servicePlanId, 0));
				ResourcesUtil.getInstance().delete(crit);
				responseJson.put("ERRORMSG", "");
				responseJson.put("SUCCESSMSG", bnd.getString("msp.admin.topup.mapping.delete.success"));
				ResourcesUtil.getInstance().getUserTransaction().commit();
			} catch (Exception e) {
				ResourcesUtil.getInstance().getUserTransaction().rollback();
				logger.log(Level.SEVERE, "Exception while trying to delete mapping between Service Plan and Top Up Plan", e);
				responseJson.put("ERRORMSG", bnd.getString("msp.admin.topup.mapping.delete.error"));
			}
		} else {
			responseJson.put("ERRORMSG", bnd.getString("sdp.api.operation.failure.permission"));
		}
		return responseJson;
	}
	
	/**
	 * forConviOp picks the output. When true, the message goes into em, which is added to er, and
	 * responseJson comes back untouched. When false, responseJson gets localized keys, so it must
	 * be non-null. The message key starts as the generic error and is replaced as the checks pass
	 * or fail.
	 */
	public JSONObject handleTopUp(Long contractId, Long topUpPlanId, JSONObject responseJson, EntityMessages em, EntityOrRelationshipResponse er, Boolean forConviOp) throws Exception {
		String message = "msp.admin.contract.topup.error";
		Boolean isError = true;
		try {
			ServicePlanDetails spDet = MSPBillingUtil.getInstance().getServicePlanForContract(contractId);
			// A top-up proceeds only when the contract has a service plan that is rechargeable and
			// linked to this top-up plan.
			if (spDet != null && MSPBillingUtil.getInstance().isRechargeableServicePlan(spDet.getServicePlanId()) && isServicePlanTopUpPlanMapped(topUpPlanId, spDet.getServicePlanId())) {
				Long topUpUnits = getTopUpUnitsForPlan(topUpPlanId, spDet.getPlanType());
				final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("BillCycle"));
				sql.addSelectColumn(Column.getColumn("BillCycle", "*"));
				final Criteria crit = new Criteria(Column.getColumn("BillCycle", "CONTRACTID"), contractId, 0);
				sql.setCriteria(crit);
				// Fetches the contract's BillCycle rows; only the first one is updated.
				DataObject dob = ResourcesUtil.getInstance().get(sql);
				if (!dob.isEmpty()) {
					Row billCycleRow = dob.getFirstRow("BillCycle");
					// Adds the plan's units to the allowance already on the bill cycle, so top-ups
					// accumulate: 10 plan units on an allowance of 25 store 35. The history row and
					// log line receive the units of this top-up, 10.
					billCycleRow.set("TOPUPALLOWANCE", topUpUnits + (Long) billCycleRow.get("TOPUPALLOWANCE"));
					// updateRow marks the changed row inside the DataObject, and the update call
					// after it writes that change to the database.
					dob.updateRow(billCycleRow);
					ResourcesUtil.getInstance().update(dob);
					// Both helpers catch and log their own exceptions, so a failure in history or
					// notification does not turn the completed allowance update into an error
					// result.
					logTopUpHistory(topUpPlanId, contractId, spDet.getPlanType(), topUpUnits);
					handleUsageNotification(contractId);
					logger.log(Level.INFO, "Top up of {0} units over contract ID {1} of plantype {2} done", new Object[]{topUpUnits, contractId, spDet.getPlanType()});
					isError = false;
					message = "msp.admin.contract.topup.success";
				} else {
					logger.log(Level.SEVERE, "Bill Cycle not available for the contract ID {0}", new Object[]{contractId});
					message = "msp.admin.serviceplan.cannot.topup.error";
				}
			} else {
				// Re-runs the checks to choose the message: not rechargeable takes precedence over
				// not mapped. If neither check fails, the generic error key stays.
				if (!MSPBillingUtil.getInstance().isRechargeableServicePlan(spDet.getServicePlanId())) {
					logger.log(Level.SEVERE, "Service Plan is not a rechargeable plan");
					message = "msp.admin.serviceplan.cannot.topup.error";
				} else if (!isServicePlanTopUpPlanMapped(topUpPlanId, spDet.getServicePlanId())) {
					logger.log(Level.INFO, "Service Plan and Top Up Plan are not mapped");
					message = "msp.admin.topup.error.nomap";
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to Top Up:", e);
			message = "msp.admin.contract.topup.error";
		}
		finally {
			// The finally block runs after the catch, so an exception still produces an error
			// message through the chosen output.
			if (forConviOp) {
				em.addLocalizedMesasge(isError ? MessageType.FAILED : MessageType.SUCCESS, message);
				er.addMessages(em);
			} else {
				Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
				SDResourceBundle bnd = new SDResourceBundle(locale);
				// ERRORMSG is set to an empty string first so that it is always present; an error
				// result overwrites it with the localized text.
				responseJson.put("ERRORMSG", "");
				responseJson.put(isError ? "ERRORMSG" : "SUCCESSMSG", bnd.getString(message));
			}
		}
		return responseJson;
	}
	
	/**
	 * Both IDs are parsed before the permission check, and a bad string throws to the caller. A
	 * permitted call passes null em and er with forConviOp false, so the outcome arrives only in
	 * the returned JSON.
	 */
	public JSONObject performTopUpAction(String contractIdStr, String topUpPlanIdStr) throws Exception {
		JSONObject responseJson = new JSONObject();
		Long topUpPlanId = new Long(topUpPlanIdStr);
		Long contractId = new Long(contractIdStr);
		if (MSPDeskUtil.getInstance().hasAddBillingContractPermission()) {
			handleTopUp(contractId, topUpPlanId, responseJson, null, null, false);
		} else {
			Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
			SDResourceBundle bnd = new SDResourceBundle(locale);
			responseJson.put("ERRORMSG", bnd.getString("sdp.api.operation.failure.permission"));
		}
		return responseJson;
	}
	
	/**
	 * Writes one TopUpHistory row with the acting user, the current time in milliseconds, and the
	 * plan's price read from the cached details at this moment. Exceptions are logged and
	 * swallowed.
	 */
	private void logTopUpHistory(Long topUpPlanId, Long contractId, String planType, Long topUpUnits) {
		try {
			DataObject dob = ResourcesUtil.getInstance().constructDataObject();
			Row row = new Row("TopUpHistory");
			row.set("CONTRACTID", contractId);
			row.set("TOPUPPLANID", topUpPlanId);
			row.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
			row.set("OPERATIONTIME", System.currentTimeMillis());
			row.set("DESCRIPTION", "");
			row.set("PRICE", getTopUpPlanDetails(topUpPlanId).getPlanPrice());
			row.set("TOPUPUNITS", topUpUnits);
			row.set("PLANTYPE", planType);
			dob.addRow(row);
			ResourcesUtil.getInstance().add(dob);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while writing Top Up History:", e);
		}
	}
	
	/**
	 * Selects the contract's notification row only while ISNOTIFIED is true; an empty result
	 * changes nothing. If a row is found, the flag is cleared and the units consumed so far are
	 * stored in CONSUMEDDURINGTOPUP, and both rows are written in one update.
	 */
	private void handleUsageNotification(Long contractId) {
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AccountContract"));
			sql.addJoin(new Join("AccountContract", "AccContNotification", new String[]{"USAGENOTIFICATIONID"}, new String[]{"CONTRACTNOTIFICATIONID"}, 1));
			sql.addSelectColumn(Column.getColumn("AccountContract", "CONTRACTID"));
			sql.addSelectColumn(Column.getColumn("AccountContract", "ACCOUNTID"));
			sql.addSelectColumn(Column.getColumn("AccountContract", "ISACTIVECONTRACT"));
			sql.addSelectColumn(Column.getColumn("AccountContract", "CONSUMEDDURINGTOPUP"));
			sql.addSelectColumn(Column.getColumn("AccContNotification", "CONTRACTNOTIFICATIONID"));
			sql.addSelectColumn(Column.getColumn("AccContNotification", "ISNOTIFIED"));
			Criteria crit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, 0);
			crit = crit.and(new Criteria(Column.getColumn("AccContNotification", "ISNOTIFIED"), true, 0));
			sql.setCriteria(crit);
			DataObject dob = ResourcesUtil.getInstance().get(sql);
			if (!dob.isEmpty()) {
				Row accContractRow = dob.getFirstRow("AccountContract");
				Row notifyRow = dob.getRow("AccContNotification");
				Long currentlyConsumed = MSPBillingUtil.getInstance().getConsumedUnits(contractId);
				notifyRow.set("ISNOTIFIED", false);
				accContractRow.set("CONSUMEDDURINGTOPUP", currentlyConsumed);
				dob.updateRow(accContractRow);
				dob.updateRow(notifyRow);
				ResourcesUtil.getInstance().update(dob);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while handling Usage Notification during Top Up:", e);
		}
	}
	
	/**
	 * Returns the top-up plans whose MAPFUTURESERVICEPLANS flag is set, keyed by plan ID; it is
	 * empty when no plan has the flag.
	 */
	public HashMap<Long, TopUpPlanDetails> getTopUpPlansForNewServicePlan() throws Exception {
		HashMap<Long, TopUpPlanDetails> allTopUpPlans = getAllTopUpPlanDetails();
		HashMap<Long, TopUpPlanDetails> topUpPlansForNewSP = new HashMap<Long, TopUpPlanDetails>();
		for (Long key : allTopUpPlans.keySet()) {
			if (allTopUpPlans.get(key).getMapFutureServicePlans()) {
				topUpPlansForNewSP.put(key, allTopUpPlans.get(key));
			}
		}
		return topUpPlansForNewSP;
	}
	
	/**
	 * Both mapping methods use this as the filter for each candidate pair.
	 */
	public boolean isServicePlanTopUpPlanMappable(Long servicePlanId, Long topUpPlanId) throws Exception {
		final ServicePlanDetails servicePlan = MSPBillingUtil.getInstance().getServicePlan(servicePlanId);
		// False when the service plan or the top-up plan is unknown, or the top-up plan gives zero
		// units for its plan type.
		if (servicePlan != null && getTopUpPlanDetails(topUpPlanId) != null && getTopUpUnitsForPlan(topUpPlanId, servicePlan.getPlanType()) > 0) {
			return true;
		} else {
			logger.log(Level.FINE, "Service Plan {0} not mapped to Top Up Plan {1} since there is no top up units",new Object[]{servicePlanId, topUpPlanId});
		}
		return false;
	}
	
	/**
	 * Rebuilds the mappings from the cached list. mapServicePlans then reruns the mappability
	 * check, so pairs whose units have become zero are dropped. The permission check and
	 * transaction of mapServicePlans apply here, and its JSON result is discarded.
	 */
	public void recomputeMappingForTopUpPlan(Long topUpPlanId) throws Exception {
		HashMap<Long, ServicePlanDetails> mappedServicePlans = getServicePlans(topUpPlanId);
		Set<Long> mappedServicePlansKeySet = mappedServicePlans.keySet();
		String[] mappedServicePlansArr = new String[mappedServicePlansKeySet.size()];
		int i=0;
		for (Long servicePlanId : mappedServicePlansKeySet) {
			mappedServicePlansArr[i] = servicePlanId.toString();
			i++;
		}
		mapServicePlans(topUpPlanId, mappedServicePlansArr);
	}
	
	/**
	 * Returns true when the plan grants zero request units; "Charge Per Incident" selects the
	 * request-units branch of getTopUpUnitsForPlan.
	 */
	public boolean isZeroReqTopUpPlan(Long topUpPlanId) throws Exception {
		if (getTopUpUnitsForPlan(topUpPlanId, "Charge Per Incident") == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true when the plan grants zero hour units; "Charge Per Hour" falls to the hour-units
	 * branch of getTopUpUnitsForPlan.
	 */
	public boolean isZeroHrTopUpPlan(Long topUpPlanId) throws Exception {
		if (getTopUpUnitsForPlan(topUpPlanId, "Charge Per Hour") == 0) {
			return true;
		}
		return false;
	}
}
