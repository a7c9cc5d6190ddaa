/*
 * Holds a top-up plan's price, request units and hour units, fixed at construction, plus a map of
 * service plans by id that is set separately. The mapped plans stay null until
 * setServicePlansMapped is called, so readers must handle null.
 */
package com.adventnet.mspdesk.util;

import java.util.HashMap;

/**
 * Holds a top-up plan's settings and the service plans mapped to it.
 */
public class TopUpPlanDetails {

    private final Long topUpPlanId;
    private final String topUpPlanName;
    private final String description;
    private final double planPrice;
    private final Long reqUnits;
    private final Long hrUnits;
    private final boolean mapFutureServicePlans;
    private HashMap<Long, ServicePlanDetails> servicePlansMapped;

    public TopUpPlanDetails(Long topUpPlanId, String topUpPlanName, String description, double planPrice, Long reqUnits, Long hrUnits, boolean mapFutureServicePlans) {
        this.topUpPlanId = topUpPlanId;
        this.topUpPlanName = topUpPlanName;
        this.description = description;
        // planPrice is a primitive and can never be null, unlike the unit counts, which are Long.
        this.planPrice = planPrice;
        this.reqUnits = reqUnits;
        this.hrUnits = hrUnits;
        this.mapFutureServicePlans = mapFutureServicePlans;
    }

    public Long getTopUpPlanId() {
        return topUpPlanId;
    }

    public String getTopUpPlanName() {
        return topUpPlanName;
    }

    public double getPlanPrice() {
        return planPrice;
    }

    public Long getReqUnits() {
        return reqUnits;
    }

    public Long getHrUnits() {
        return hrUnits;
    }

    public boolean getMapFutureServicePlans() {
        return mapFutureServicePlans;
    }

    public HashMap<Long, ServicePlanDetails> getServicePlansMapped() {
        return servicePlansMapped;
    }

    public void setServicePlansMapped(HashMap<Long, ServicePlanDetails> servicePlansMapped) {
        // Stores the caller's map itself, not a copy, so changes the caller makes to it later show
        // through getServicePlansMapped.
        this.servicePlansMapped = servicePlansMapped;
    }
}
