package com.m800.sdk.credit;

/**
 * An interface for Credit management.
 */

public interface IM800CreditManager {
    /**
     * Gets current credit balance.
     *
     * @return current balance.
     */
    double getBalance();

    /**
     * Gets current currency code in order to devise the balance according to the currency.
     *
     * @return currency code.
     */
    int getCurrencyCode();

    /**
     * Receives the manager itself, so a listener can read balance and currency without holding its
     * own reference.
     */
    interface CreditListener {
        void onCreditChanged(IM800CreditManager creditManager);
    }

    /**
     * Adds a listener to monitor changes in credit.
     *
     * @param listener listener
     * @return true if it is added, otherwise false.
     */
    boolean addListener(CreditListener listener);
    /**
     * <pre>
     * ACTIVE - Credit account is currently active.
     * SUSPENDED - Credit account is currently suspended.
     * DEACTIVATED - Credit account is currently disabled.
     * </pre>
     */
    enum AccountState {
        /**
         * Credit account is currently active.
         */
        ACTIVE(1),
        /**
         * Credit account is currently suspended.
         */
        SUSPENDED(2),
        /**
         * Credit account is currently disabled.
         */
        DEACTIVATED(3);

        /**
         * Codes 1, 2 and 3 are what get() matches against, so changing a value changes how stored
         * codes map back to states.
         */
        int code;
        AccountState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear scan over three constants; returns null for any code outside 1–3, so callers must
         * handle null.
         */
        public static AccountState get(int code) {
            for (AccountState accountState : AccountState.values()) {
                if (code == accountState.code) {
                    return accountState;
                }
            }
            return null;
        }
    }

}
