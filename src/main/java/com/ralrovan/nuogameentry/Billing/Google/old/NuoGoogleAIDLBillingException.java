/*
 * Checked exception that carries a NuoGoogleAIDLBillingResult. Each constructor either builds a
 * result or takes one, and all of them end in the last constructor, which uses the result's
 * message as the exception message together with an optional cause.
 */
package com.ralrovan.nuogameentry.Billing.Google.old;

public class NuoGoogleAIDLBillingException extends Exception {
	
    private NuoGoogleAIDLBillingResult mResult;

	public NuoGoogleAIDLBillingException(int response, String message) {
        this(new NuoGoogleAIDLBillingResult(response, message));
    }
	
	public NuoGoogleAIDLBillingException(NuoGoogleAIDLBillingResult r) {
        this(r, null);
    }
	
	public NuoGoogleAIDLBillingException(int response, String message, Exception cause) {
        this(new NuoGoogleAIDLBillingResult(response, message), cause);
    }
	
	public NuoGoogleAIDLBillingException(NuoGoogleAIDLBillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
	
    public NuoGoogleAIDLBillingResult getResult() {
    	return mResult;
    }
}
