/*
 * Stand-in for the Play in-app billing helper's IabResult (the billing service is not rebuilt): the
 * outcome of an IabHelper operation, a billing response code and a message.
 */
package eldaren.gr1d.billingutil;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
