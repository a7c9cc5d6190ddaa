/*
 * Checks the top-up plan helper against rows seeded for each test: reading plans and their
 * service-plan mappings, replacing, recomputing and deleting mappings, and topping up contracts.
 * Each write is checked through mapped() or direct queries as well as through the helper's own
 * reply. Several tests end by switching the thread's user to 2, who has no UserRole row, and check
 * that the helper refuses and leaves the tables unchanged.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.DatabaseTest;
import com.manageengine.mdh.MDHThreadLocal;
import com.manageengine.sdpod.v3api.EntityOrRelationshipResponse;
import com.manageengine.sdpod.v3api.message.EntityMessages;
import com.manageengine.sdpod.v3api.message.MessageType;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TopUpPlanUtilTest extends DatabaseTest {

    TopUpPlanUtil util;

    @BeforeEach
    void data() throws Exception {
        // From the lookups below, the fifth TopUpPlan value is request units and the sixth hour
        // units, so plan 1 gives 10 hours and plan 2 five tickets. Contract 1000 is on hourly plan
        // 100 with 90 units consumed and 25 top-up units, and its USAGENOTIFICATIONID 7 matches
        // the only AccContNotification row. Contract 1001 is on fixed plan 101, and 1002 is on
        // plan 100 but has no BillCycle row.
        sql("INSERT INTO SDUser (USERID, NAME) VALUES (1, 'Admin'), (2, 'Tech')",
            "INSERT INTO UserRole VALUES (1, 'SDAdmin')",
            "INSERT INTO ServicePlan (SERVICEPLANID, NAME, PLANTYPE, FIXEDALLOWANCE) VALUES (100, 'Hours', 'Charge Per Hour', 100), (101, 'Flat', 'Fixed Charge', 0), (102, 'Tickets', 'Charge Per Incident', 50)",
            "INSERT INTO TopUpPlan VALUES (1, 'Ten hours', '', 99.5, 0, 10, TRUE), (2, 'Five tickets', '', 20, 5, 0, FALSE)",
            "INSERT INTO AccountContract (CONTRACTID, ACCOUNTID, SERVICEPLANID, USAGENOTIFICATIONID) VALUES (1000, 10, 100, 7), (1001, 10, 101, NULL), (1002, 10, 100, NULL)",
            "INSERT INTO BillCycle (CONTRACTID, ACCOUNTID, CONSUMEDUNITS, TOPUPALLOWANCE) VALUES (1000, 10, 90, 25), (1001, 10, 0, 0)",
            "INSERT INTO AccContNotification VALUES (7, 0, TRUE)");
        util = TopUpPlanUtil.getInstance();
    }

    /**
     * Joins every mapping as service plan id, dash and top-up plan id, sorted by both, e.g.
     * "100-1,102-2"; an empty table gives null, which the recompute test expects.
     */
    String mapped() throws Exception {
        return (String) value("SELECT LISTAGG(SERVICEPLANID || '-' || TOPUPPLANID, ',') WITHIN GROUP (ORDER BY SERVICEPLANID, TOPUPPLANID) FROM ServicePlanTopUpPlanMapping");
    }

    @Test
    void lookUpsReadPlansAndMappings() throws Exception {
        sql("INSERT INTO ServicePlanTopUpPlanMapping VALUES (100, 1), (102, 2)");
        assertEquals(Set.of(1L), util.getTopUpPlans(100L).keySet());
        assertEquals("Ten hours", util.getTopUpPlansAsJson(100L).getJSONObject(0).get("PLAN_NAME"));
        assertEquals("Five tickets", util.getTopUpPlanName(2L));
        assertEquals(Set.of(100L), util.getServicePlansMapped(1L).keySet());
        assertEquals(Set.of(102L), util.getServicePlans(2L).keySet());
        assertEquals(Set.of(1L), util.getTopUpPlansForNewServicePlan().keySet());
        // Units follow the plan type passed in: hourly reads plan 1's 10 hour units, per incident
        // reads plan 2's 5 request units, and a fixed charge gives 0 even for plan 1.
        assertEquals(10L, util.getTopUpUnitsForPlan(1L, "Charge Per Hour"));
        assertEquals(5L, util.getTopUpUnitsForPlan(2L, "Charge Per Incident"));
        assertEquals(0L, util.getTopUpUnitsForPlan(1L, "Fixed Charge"));
        // Plan 1 has 0 request units and 10 hour units, so it counts as a zero-request plan but
        // not as a zero-hour one.
        assertTrue(util.isZeroReqTopUpPlan(1L));
        assertFalse(util.isZeroHrTopUpPlan(1L));
    }

    @Test
    void mappingServicePlansReplacesTheSetWithTheQualifyingPlans() throws Exception {
        sql("INSERT INTO ServicePlanTopUpPlanMapping VALUES (102, 1)");
        assertEquals(Set.of(102L), util.getServicePlans(1L).keySet());
        // Of the three service plans only 100 qualifies: 101 is a fixed charge, and 102 charges
        // per incident while plan 1 gives no request units. The earlier 102-1 mapping is therefore
        // replaced by 100-1 alone.
        assertEquals("Service plans mapped to the top-up plan successfully.", util.mapServicePlans("1", new String[]{"100", "101", "102"}).get("SUCCESSMSG"));
        assertEquals("100-1", mapped());
        assertEquals(Set.of(100L), util.getServicePlans(1L).keySet());
    }

    @Test
    void aBadIdRollsBackTheWholeMappingAndOnlyAdminsMayMap() throws Exception {
        sql("INSERT INTO ServicePlanTopUpPlanMapping VALUES (100, 1)");
        assertEquals(Set.of(100L), util.getServicePlans(1L).keySet());
        // One non-numeric id fails the whole call: 102 is not added and 100-1 is not removed.
        assertEquals("Service plans could not be mapped to the top-up plan.", util.mapServicePlans(1L, new String[]{"102", "x"}).get("ERRORMSG"));
        assertEquals("100-1", mapped());
        assertEquals(Set.of(100L), util.getServicePlans(1L).keySet());
        MDHThreadLocal.setUserId(2L);
        // A null array still gets the permission refusal, so the permission check comes before the
        // ids are used.
        assertEquals("You do not have permission to perform this operation.", util.mapServicePlans(1L, null).get("ERRORMSG"));
        assertEquals("100-1", mapped());
    }

    @Test
    void recomputingDropsPlansThatNoLongerGetUnits() throws Exception {
        sql("INSERT INTO ServicePlanTopUpPlanMapping VALUES (100, 1)", "UPDATE TopUpPlan SET HOURUNITS = 0 WHERE TOPUPPLANID = 1");
        // With plan 1's hour units set to 0, hourly plan 100 no longer qualifies, so recomputing
        // removes its only mapping.
        util.recomputeMappingForTopUpPlan(1L);
        assertNull(mapped());
    }

    @Test
    void mappingTopUpPlansToAServicePlan() throws Exception {
        // Returns true although only plan 1 is stored, because plan 2 gives no hour units and
        // hourly plan 100 needs them.
        assertTrue(util.mapTopUpPlans(100L, new String[]{"1", "2"}));
        assertEquals("100-1", mapped());
        assertFalse(util.mapTopUpPlans(100L, new String[]{"2", "x"}));
        assertEquals("100-1", mapped());
    }

    @Test
    void deletingOneMapping() throws Exception {
        sql("INSERT INTO ServicePlanTopUpPlanMapping VALUES (100, 1), (102, 2)");
        // The top-up plan id comes first and the service plan id second, the reverse of mapped()'s
        // order.
        assertEquals("Mapping deleted successfully.", util.deleteMapping("1", "100").get("SUCCESSMSG"));
        assertEquals("The mapping could not be deleted.", util.deleteMapping("2", "x").get("ERRORMSG"));
        MDHThreadLocal.setUserId(2L);
        assertEquals("You do not have permission to perform this operation.", util.deleteMapping("2", "102").get("ERRORMSG"));
        assertEquals("102-2", mapped());
    }

    @Test
    void topUpsAddTheirUnitsRecordHistoryAndResetTheUsageNotification() throws Exception {
        sql("INSERT INTO ServicePlanTopUpPlanMapping VALUES (100, 1)");
        assertEquals("The contract has been topped up successfully.", util.performTopUpAction("1000", "1").get("SUCCESSMSG"));
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse();
        util.handleTopUp(1000L, 1L, null, em, er, true);
        assertEquals(MessageType.SUCCESS, er.getFinalStatus());
        // Both top-ups add plan 1's 10 hours: 25 + 10 + 10 = 45.
        assertEquals(45L, value("SELECT TOPUPALLOWANCE FROM BillCycle WHERE CONTRACTID = 1000"));
        // One history row per top-up, each holding plan 1, 10 units, the plan's price 99.5 and
        // user 1 as owner.
        assertEquals("1-10-99.5-1,1-10-99.5-1", value("SELECT LISTAGG(TOPUPPLANID || '-' || TOPUPUNITS || '-' || PRICE || '-' || OPERATIONOWNERID, ',') FROM TopUpHistory WHERE CONTRACTID = 1000"));
        assertEquals(false, value("SELECT ISNOTIFIED FROM AccContNotification"));
        // The contract keeps the 90 units its bill cycle had consumed at the time of the top-up.
        assertEquals(90L, value("SELECT CONSUMEDDURINGTOPUP FROM AccountContract WHERE CONTRACTID = 1000"));
    }

    @Test
    void refusedTopUpsChangeNothing() throws Exception {
        sql("INSERT INTO ServicePlanTopUpPlanMapping VALUES (100, 1)");
        assertEquals("The top-up plan is not mapped to the contract's service plan.", util.performTopUpAction("1000", "2").get("ERRORMSG"));
        // Contract 1001 is on a fixed-charge plan, and 1002 is on hourly plan 100 but has no bill
        // cycle; both get the same refusal.
        assertEquals("This contract's service plan cannot be topped up.", util.performTopUpAction("1001", "1").get("ERRORMSG"));
        assertEquals("This contract's service plan cannot be topped up.", util.performTopUpAction("1002", "1").get("ERRORMSG"));
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse();
        util.handleTopUp(1000L, 2L, null, new EntityMessages(), er, true);
        assertEquals(MessageType.FAILED, er.getFinalStatus());
        MDHThreadLocal.setUserId(2L);
        assertEquals("You do not have permission to perform this operation.", util.performTopUpAction("1000", "1").get("ERRORMSG"));
        // After all the refusals the allowance is still the seeded 25, and no history row was
        // written.
        assertEquals(25L, value("SELECT TOPUPALLOWANCE FROM BillCycle WHERE CONTRACTID = 1000"));
        assertEquals(0L, value("SELECT COUNT(*) FROM TopUpHistory"));
    }
}
