package IAB;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app purchases that the user owns.
 */
public class Inventory {
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	void addPurchase(Purchase purchase) {
		mPurchases.add(purchase);
	}

	/** A line per owned purchase, originalJson;signature, as the purchase flow sends it to Unity. */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (Purchase purchase : mPurchases) {
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(purchase.getOriginalJson()).append(';').append(purchase.getSignature());
		}
		return text.toString();
	}
}
