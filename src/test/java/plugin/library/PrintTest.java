package plugin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ansca.corona.CoronaShell;

import devices.ReceiptPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
	/**
	 * A Lua literal, quotes included: Java turns the doubled backslash into one, so Lua sees \n
	 * and the printer gets two lines, as the expected lists show.
	 */
	private static final String RECEIPT = "'Чек № 7: Хлеб 25.00\\nReceipt 7: Bread 25.00'";

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private final CoronaShell shell = new CoronaShell();

	@After
	public void stop() {
		shell.stop();
	}

	/** Runs the chunk, lets the app run until a printer prints last (at most the seconds), gives the printer's lines. */
	private List<String> print(String chunk, String printer, String last, int seconds) throws Exception {
		shell.run("local library = require 'plugin.library'\n" + chunk, "print");
		// Runs one second at a time, for at most seconds turns, and stops early once any recorded
		// line ends with last.
		for (int i = 0; i < seconds && !ReceiptPrinter.printed().stream().anyMatch(l -> l.endsWith(last)); i++) {
			shell.runUntilDone(1);
		}
		// Keeps only this printer's lines and cuts each after its first ": ", so "lan printer:
		// Receipt 7" gives "Receipt 7".
		return ReceiptPrinter.printed().stream().filter(l -> l.startsWith(printer))
				.map(l -> l.substring(l.indexOf(": ") + 2)).collect(Collectors.toList());
	}

	/**
	 * Starts the shell with an empty script first, because the chunk is run on the runtime that
	 * start creates.
	 */
	private List<String> print(String chunk, String printer, String last) throws Exception {
		shell.start("", "start");
		return print(chunk, printer, last, 15);
	}

	@Test
	public void printDirectSendsTheReceiptToTheLanPrinter() throws Exception {
		assertEquals(Arrays.asList("[ESC @ initialize]", "Чек № 7: Хлеб 25.00", "Receipt 7: Bread 25.00",
				"[GS V cut, feed 64]"), print("result = library.printDirect('127.0.0.1', " + RECEIPT + ")",
				"lan printer", "[GS V cut, feed 64]"));
		assertEquals("done", shell.global("result"));
	}

	@Test
	public void printBTDirectSendsTheReceiptToTheBondedPrinterByName() throws Exception {
		assertEquals(Arrays.asList("[ESC @ initialize]", "Чек № 7: Хлеб 25.00", "Receipt 7: Bread 25.00",
				"[GS V cut, feed 64]"), print("library.printBTDirect('bt printer', " + RECEIPT + ")",
				"bluetooth printer", "[GS V cut, feed 64]"));
	}

	@Test
	public void printBitmapPrintsTheImageAsARasterOnTheBluetoothPrinter() throws Exception {
		// A 10x2 image: row 0 is black in its first 3 pixels and row 1 in the other 7, which the
		// expected raster below mirrors.
		BufferedImage image = new BufferedImage(10, 2, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 10; x++) {
			image.setRGB(x, 0, x < 3 ? Color.BLACK.getRGB() : Color.WHITE.getRGB());
			image.setRGB(x, 1, x < 3 ? Color.WHITE.getRGB() : Color.BLACK.getRGB());
		}
		File png = folder.newFile("image.png");
		ImageIO.write(image, "png", png);
		// The raster width is 16 for a 10-pixel image, so row 0 is 3 marks then 13 dots and row 1
		// is 3 dots, 7 marks and 6 dots.
		assertEquals(Arrays.asList("[ESC t code page 28]", "[ESC a align center]", "[GS v 0 raster image 16x2]",
				"###.............", "...#######......", "[GS V cut, feed 3]"),
				print("library.printBitmap(0, '', '" + png + "')", "bluetooth printer", "[GS V cut, feed 3]"));
	}

	@Test
	public void printEpsonFindsThePrinterAndPrintsOnIt() throws Exception {
		assertEquals(Arrays.asList("[ESC @ initialize]", "Чек № 7: Хлеб 25.00", "Receipt 7: Bread 25.00",
				"[GS V cut, feed 0]"), print("library.printEpson('127.0.0.1', " + RECEIPT + ")",
				"lan printer", "[GS V cut, feed 0]"));
	}

	@Test
	public void printSunmiPrintsOnTheBuiltInPrinterService() throws Exception {
		assertEquals(Arrays.asList("Чек № 7: Хлеб 25.00", "Receipt 7: Bread 25.00", "[feed 3 lines]"),
				print("library.printSunmi(" + RECEIPT + ")", "sunmi printer", "[feed 3 lines]"));
	}

	@Test
	public void wrongAddressesPrintNothing() throws Exception {
		// The shell starts before addOtherService because start clears OTHER_SERVICES; the
		// service's null binder makes binding fail.
		shell.start("", "start");
		CoronaShell.addOtherService("woyou.aidlservice.jiuiv5.IWoyouService", intent -> null);
		// With printer "" every recorded line matches, and the last marker "never" keeps the loop
		// going for all 5 seconds, so the empty list means no printer printed anything.
		assertEquals(Arrays.asList(), print("results = table.concat({"
				+ "library.printDirect('127.0.0.2', 'x'), library.printBTDirect('No Such Printer', 'x'),"
				+ "library.printBitmap(2, '127.0.0.2', 'x.png'), library.printEpson('192.0.2.1', 'x'),"
				+ "library.printSunmi('x')}, ',')", "", "never", 5));
		// Each of the five calls still returns "done", and table.concat joins them with commas.
		assertEquals("done,done,done,done,done", shell.global("results"));
	}
}
