package IAB;

/**
 * The outcome of an in-app billing operation: a response code (Google Play's, or one of the
 * helper's own negative codes) and a message.
 */
public class FunyoursIabResult {
	private final int mResponse;
	private final String mMessage;

	public FunyoursIabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == FunyoursIabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
