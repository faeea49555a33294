/*
 * Holds the fCMS answer to a purchase registration: whether it succeeded and the URL to return to.
 */
package de.pelsavia.framework.module.billing;

/**
 * Antwort des fCMS auf die Registrierung eines Kaufs.
 */
public class PurchaseRegistrationResult {

    /**
     * Starts as false, so a result that is never set reads as a failed registration.
     */
    private boolean success = false;
    private String callbackUrl;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }
}
