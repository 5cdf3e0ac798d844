package devices;

import java.math.BigDecimal;
import java.math.RoundingMode;

import com.ansca.corona.CoronaShell;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Binder;

/**
 * Stand-ins for two other apps on the device. The Yodo POS app (intent co.yodo.launcher.POS)
 * charges the TOTAL it is given: the customer pays it rounded up to a whole unit, the change is the
 * difference, and each payment gets the next authorization number; with the setting yodo.cancel
 * the customer cancels, as does the app for a TOTAL that is no amount. The Vchasno device-manager
 * service binds when the setting vchasno.installed is true (the default), and is missing otherwise.
 */
public final class OtherApps {
	private static int authorization;

	private OtherApps() {
	}

	public static void attach() {
		authorization = 100000;
		CoronaShell.addOtherApp("co.yodo.launcher.POS", OtherApps::yodo);
		if (Boolean.parseBoolean(System.getProperty("vchasno.installed", "true"))) {
			CoronaShell.addOtherService("com.palmapos.mobile.dm.vchasno", intent -> {
				System.out.println("Vchasno device manager: bound by " + intent.getStringExtra("App"));
				return new Binder();
			});
		}
	}

	private static Instrumentation.ActivityResult yodo(Intent intent) {
		String total = intent.getStringExtra("TOTAL");
		BigDecimal purchase;
		try {
			purchase = new BigDecimal(total).setScale(2, RoundingMode.HALF_UP);
		} catch (RuntimeException e) {
			purchase = null;
		}
		if (purchase == null || purchase.signum() <= 0 || Boolean.getBoolean("yodo.cancel")) {
			System.out.println("Yodo POS: payment of " + total + " cancelled");
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
		}
		BigDecimal amount = purchase.setScale(0, RoundingMode.CEILING).setScale(2);
		Intent result = new Intent()
				.putExtra("RESULT_CODE", "0")
				.putExtra("RESULT_AUTH", String.valueOf(++authorization))
				.putExtra("RESULT_MSG", "approved")
				.putExtra("RESULT_ACC", "customer")
				.putExtra("RESULT_PURCHASE", purchase.toPlainString())
				.putExtra("RESULT_AMOUNT", amount.toPlainString())
				.putExtra("RESULT_DELTA", amount.subtract(purchase).toPlainString())
				.putExtra("RESULT_TIP", "0.00");
		System.out.println("Yodo POS: charged " + purchase + ", paid " + amount + ", authorization " + authorization);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, result);
	}
}
