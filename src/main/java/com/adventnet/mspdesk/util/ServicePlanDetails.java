/*
 * Holds one service plan's settings in memory: its name, type, billing mode, fixed allowance, base
 * charge, cost details and flags such as deductOnlyOperhours. The constructor sets fourteen
 * fields, while differential pricing, the bill rule map and the mapped SLA map are set only
 * through their setters and stay null until then. The Boolean settings are wrapper objects and may
 * be null, so a caller must test before unboxing, as the usage check does with
 * getDeductOnlyOperhours.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.persistence.DataAccessException;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ServicePlanDetails {

    private CostDetails costDetails;
    private Boolean rollOverUnits;
    private Boolean allowAddCharges;
    private Boolean allowTimeModify;
    private Boolean deductOnlyOperhours;
    private Boolean isActive;
    private String servicePlanName;
    private Long servicePlanId;
    private String planType;
    /**
     * No constructor argument sets this field; it stays null until setDiffrentialPricing is
     * called.
     */
    private Boolean diffrentialPricing;
    /**
     * The usage check reads its allowance through MSPBillingUtil.getFixedAllowance, not through
     * this getter.
     */
    private Long fixedAllowence;
    private Boolean blockRequest;
    private String timePeriod;
    private Double fixedBaseCharge;
    /**
     * billingMode is a primitive int, unlike the other settings, so it always has a value.
     */
    private int billingMode;
    /**
     * The setter stores the given map itself rather than a copy, and the getter returns that same
     * map, so a change made through either side is seen by both.
     */
    private LinkedHashMap<Long,SPBillRuleDetails> spBillRuleDetailsMap;
    private HashMap<Long,String> mappedSla;

   /**
    * The arguments are stored as given, with no checks, and null is accepted for every object
    * argument.
    */
   public ServicePlanDetails(Long spId,String spName,String spType,int billingMode,Long fixedAllowence,Double fixedBaseCharge,Boolean blockRequest,String timePeriod,CostDetails costDetails,Boolean isActive,Boolean rollOverUnits,Boolean allowAddCharges,Boolean allowTimeModify,Boolean deductOnlyOperhours)throws DataAccessException{
       this.servicePlanName = spName;
       this.servicePlanId = spId;
       this.planType = spType;
       this.billingMode = billingMode;
       this.fixedAllowence = fixedAllowence;
       this.blockRequest = blockRequest;
       this.timePeriod = timePeriod;
       this.fixedBaseCharge = fixedBaseCharge;
       this.costDetails = costDetails;
       this.isActive = isActive;
       this.rollOverUnits = rollOverUnits;
       this.allowAddCharges = allowAddCharges;
       this.allowTimeModify = allowTimeModify;
       this.deductOnlyOperhours = deductOnlyOperhours;
    }

    public CostDetails getCostDetails() {
        return costDetails;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public Boolean getRollOverUnits() {
        return rollOverUnits;
    }

    public Boolean getAllowAddCharges() {
        return allowAddCharges;
    }

    public Boolean getAllowTimeModify() {
        return allowTimeModify;
    }

    public Boolean getDeductOnlyOperhours() {
        return deductOnlyOperhours;
    }

    public String getServicePlanName(){
        return servicePlanName;
    }

    public Long getServicePlanId(){
        return servicePlanId;
    }

    public String getPlanType(){
        return planType;
    }

    public void setDiffrentialPricing(Boolean diffrentialPricing){
         this.diffrentialPricing = diffrentialPricing;
    }
    public Boolean getDiffrentialPricing(){
        return diffrentialPricing;
    }
    public Long getFixedAllowence(){
        return fixedAllowence;
    }
    public Boolean getBlockRequest(){
        return blockRequest;
    }
    public String getTimePeriod(){
        return timePeriod;
    }
    /**
     * Returns the value passed to the constructor as fixedBaseCharge.
     */
    public Double getBaseCharge(){
        return fixedBaseCharge;
    }
    public int getBillingMode(){
        return billingMode;
    }
    public void setSPBillRuleDetailsMap(LinkedHashMap<Long,SPBillRuleDetails> spBillRuleDetailsMap){
        this.spBillRuleDetailsMap = spBillRuleDetailsMap;
    }
    public LinkedHashMap<Long,SPBillRuleDetails> getSPBillRuleDetailsMap(){
        return spBillRuleDetailsMap;
    }
    /**
     * The given map is stored by reference, like the bill rule map, and is null until this setter
     * runs.
     */
    public void setMappedSlaMap(HashMap<Long,String> mappedSla){
        this.mappedSla = mappedSla;
    }
    public HashMap<Long,String> getMappedSlaMap(){
        return mappedSla;
    }
}
