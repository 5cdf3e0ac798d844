package devices;

import com.ansca.corona.CoronaShell;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Stand-in for the built-in printer service of Sunmi terminals (another app's bindable service,
 * action woyou.aidlservice.jiuiv5.IWoyouService): prints the text it is given line by line as
 * "sunmi printer: ...", and the paper fed by lineWrap.
 */
public final class SunmiPrinter {
	private SunmiPrinter() {
	}

	public static void attach() {
		ReceiptPrinter.clear();
		CoronaShell.addOtherService(IWoyouService.DESCRIPTOR, intent -> new IWoyouService.Stub() {
			private final StringBuilder text = new StringBuilder();

			@Override
			public synchronized void printText(String printed, ICallback callback) {
				text.append(printed);
				for (int end; (end = text.indexOf("\n")) >= 0; text.delete(0, end + 1)) {
					ReceiptPrinter.line("sunmi printer", text.substring(0, end));
				}
			}

			@Override
			public synchronized void lineWrap(int n, ICallback callback) {
				if (text.length() > 0) {
					ReceiptPrinter.line("sunmi printer", text.toString());
					text.setLength(0);
				}
				ReceiptPrinter.line("sunmi printer", "[feed " + n + " lines]");
			}
		});
	}
}
