/*
 * Serializable value holder for account credit: a balance, an expiration timestamp, a currency
 * code, and two integer status codes, plus named constants for the status values.
 */
package com.elvavo.management.messages.dto;


import com.google.common.base.MoreObjects;

import java.io.Serializable;

public class MUMSCreditInformation implements Serializable {
    
    private static final long serialVersionUID = -8456681589958354310L;
    
    /**
     * Codes expected in accountStatus. setAccountStatus accepts any int, and a field that is never
     * set reads 0, which matches none of them.
     */
    public static final int ACCOUNT_STATUS_ACTIVE = 1;
    public static final int ACCOUNT_STATUS_SUSPENDED = 2;
    public static final int ACCOUNT_STATUS_DEACTIVATED = 3;

    /**
     * Two named balance status codes, 1 and 2. No field in this class is tied to them in code, and
     * nothing restricts creditStatus to these values.
     */
    public static final int BALANCE_STATUS_ACTIVE = 1;
    public static final int BALANCE_STATUS_INACTIVE = 2;
    
    /**
     * A double, so decimal amounts can carry binary rounding; for example, 0.1 + 0.2 is stored as
     * 0.30000000000000004.
     */
    private double currentBalance;
    private long creditExpirationTimestamp;
    private int currencyCode;
    private int accountStatus;
    private int creditStatus;
    
    /**
     * A plain constructor that creates an empty {@link MUMSCreditInformation} object.
     */
    public MUMSCreditInformation() {
    }

    public double getCurrentBalance() {
        return currentBalance;
    }

    public void setCurrentBalance(double currentBalance) {
        this.currentBalance = currentBalance;
    }

    public long getCreditExpirationTimestamp() {
        return creditExpirationTimestamp;
    }

    public void setCreditExpirationTimestamp(long creditExpirationTimestamp) {
        this.creditExpirationTimestamp = creditExpirationTimestamp;
    }

    public int getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(int currencyCode) {
        this.currencyCode = currencyCode;
    }

    public int getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(int accountStatus) {
        this.accountStatus = accountStatus;
    }

    public int getCreditStatus() {
        return creditStatus;
    }

    public void setCreditStatus(int creditStatus) {
        this.creditStatus = creditStatus;
    }

    /**
     * Prints currencyCode under the key creditCurrency rather than its field name.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("currentBalance", currentBalance)
            .add("creditExpirationTimestamp", creditExpirationTimestamp)
            .add("creditCurrency", currencyCode)
            .add("accountStatus", accountStatus)
            .add("creditStatus", creditStatus)
            .toString();
    }
    
    

}
