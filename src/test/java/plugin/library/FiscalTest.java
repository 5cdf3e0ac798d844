/*
 * Exercises the two fiscal printer drivers and the data link framing. Some tests run Lua chunks
 * through LuaRun that drive lib.MINIFP and lib.STBOX, then check the device journal or the printed
 * output. Others call MiniFPXX, PiFiscal and DataLink directly to check port opening, frame
 * layout, CRCs and a framing round trip.
 */
package plugin.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devices.Bluetooth;
import devices.MiniFp;
import devices.StboxServer;

@RunWith(RobolectricTestRunner.class)
public class FiscalTest {
	private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);
	private final LuaRun lua = new LuaRun();

	@After
	public void stop() {
		lua.stop();
	}

	@Test
	public void miniFpSellsTheGoodsThenReportsAndCancels() throws Exception {
		// Items are code::name::quantity::price, with quantity in thousandths and price in cents.
		// So 2000 and 1250 print as 2.000 x 12.50 = 25.00, and with the 3.20 cake the receipt
		// totals 28.20. The price x cannot be read, so receipt 2 is cancelled with nothing sold
		// and the Z report counts one receipt.
		lua.run("lib.MINIFP({'1::Tea green::2000::1250', '2::Cake::1000::320'}, 1)\n"
				+ "lib.MINIFP({}, 2)\n"
				+ "lib.MINIFP({'3::Milk::1000::x'}, 1)\n"
				+ "lib.MINIFP({'0::-::0::0'}, 4)\n"
				+ "lib.MINIFP({'0::-::0::0'}, 3)\n"
				+ "done = true\n");
		assertEquals(Arrays.asList("cashier 1 registered", "receipt 1 opened, cashier 1", "PLU 1 = Tea green",
				"  Tea green  2.000 x 12.50 = 25.00", "PLU 2 = Cake", "  Cake  1.000 x 3.20 = 3.20",
				"  TOTAL 28.20, paid 28.20 cash, change 0.00", "receipt 1 closed", "[cut]", "[cash box opened]",
				"X report: receipts 1, sales 28.20", "cashier 1 registered", "receipt 2 opened, cashier 1", "PLU 3 = Milk", "receipt 2 cancelled, 0.00 voided",
				"Z report 1: receipts 1, sales 28.20"), MiniFp.journal());
	}

	@Test
	public void miniFpPortDoesNotOpenWithoutAPrinterThatAnswers() {
		Bluetooth.reset();
		MiniFPXX printer = new MiniFPXX();
		// With no bonded printer the port does not open. Bonding one with null as the third
		// argument still gives false, and closePort afterwards must not throw.
		assertFalse(printer.openPort());
		Bluetooth.bond("MINI-FP 0001", "00:11:22:33:44:01", null);
		assertFalse(printer.openPort());
		printer.closePort();
	}

	@Test
	public void miniFpLinkStaysOpenWhileIdleBetweenCommands() throws Exception {
		lua.run("done = true\n");
		MiniFPXX printer = new MiniFPXX();
		// The 2000 ms sleep is longer than this 500 timeout, so the X report succeeds only if the
		// link survives the idle time.
		printer.mTimeOut = 500;
		assertTrue(printer.openPort());
		printer.cashierRegistration();
		Thread.sleep(2000);
		printer.executeXReport();
		printer.closePort();
		assertEquals(Arrays.asList("cashier 1 registered", "X report: receipts 0, sales 0.00"), MiniFp.journal());
	}

	@Test
	public void miniFpFramesCarryTheSettingsRowAndTheWholeComment() {
		byte[][] sent = new byte[1][];
		// The overrides keep the last frame sent and answer every burst with an empty array, so no
		// printer is needed.
		MiniFPXX printer = new MiniFPXX() {
			@Override
			public void sendBurst(byte[] buf, boolean waitOnReturn) {
				sent[0] = buf;
			}

			@Override
			public byte[] receiveBurst() {
				return new byte[0];
			}
		};
		printer.writeSettingsTable(4, 2, new byte[] {7});
		// Bytes 5 to 13 are the data: table 4 and row 2 as four-byte little-endian integers, then
		// the value byte 7.
		assertArrayEquals(new byte[] {4, 0, 0, 0, 2, 0, 0, 0, 7}, Arrays.copyOfRange(sent[0], 5, 14));
		String comment = "Cash collected by the evening shift, counted twice and sealed";
		printer.inOut((byte) 0, (byte) 1, 10000, comment);
		// The 61-character comment starts at offset 11 and must arrive whole.
		assertEquals(comment, new String(sent[0], 11, comment.length(), StandardCharsets.US_ASCII));
	}

	@Test
	public void miniFpFramesCarryTheKermitCrcThatCheckBurstChecks() {
		assertEquals(0x2189, MiniFPXX.calculateCrcCcittKermit(CHECK));
		MiniFPXX printer = new MiniFPXX();
		byte[] frame = printer.getBurst(MiniFPXX.REQ, "O8", new byte[] {1});
		// The frame opens with 0x1b and then a little-endian length of 3, which covers the command
		// O8 and its one data byte.
		assertArrayEquals(new byte[] {0x1b, 3, 0, 'O', '8', 1}, Arrays.copyOf(frame, 6));
		assertTrue(printer.checkBurst(frame));
		// Changing the data byte breaks the CRC check, and a one-byte frame fails it too.
		frame[5] = 0;
		assertFalse(printer.checkBurst(frame));
		assertFalse(printer.checkBurst(new byte[] {6}));
	}

	@Test
	public void stboxSellsAndReportsThroughTheFiscalServer() throws Exception {
		// Items are code::name::price in cents::quantity in hundredths::discount::tax. The fourth
		// argument is the pay type and the fifth an adjustment in cents. Tea 5.00 plus Cake 3.20 -
		// 0.20 = 3.00, less 0.50, gives 7.50; the cash in of 10000 then leaves 107.50 in the
		// drawer.
		String out = lua.run("lib.STBOX({'5::Tea::250::200::0::1', '7::Cake::320::100::20::2'}, 1, '127.0.0.1', 0, 50)\n"
				+ "lib.STBOX({'0::in::0::10000::0::0'}, 7, '127.0.0.1', 0, 0)\n"
				+ "lib.STBOX({'5::Tea::250::200::0::1'}, 1, '127.0.0.1', 9, 0)\n"
				+ "lib.STBOX({}, 3, '127.0.0.1', 0, 0)\n", "STBOX: Z report").output();
		assertTrue(out, out.contains("STBOX: --- receipt 1 ---\nSTBOX: Tea (code 5, tax 1)  2 x 2.50 = 5.00\n"
				+ "STBOX: Cake (code 7, tax 2)  1 x 3.20 -0.20 = 3.00\nSTBOX: adjustment -0.50, subtotal 7.50\n"
				+ "STBOX: TOTAL 7.50, paid 7.50 (pay type 0), change 0.00\n"));
		assertTrue(out, out.contains("STBOX: cash in 100.00, cash in drawer 107.50\n"));
		assertTrue(out, out.contains("STBOX: refused: total: no open receipt or pay type 9\nSTBOX: --- receipt voided ---\n"));
		assertTrue(out, out.contains("STBOX: Z report 1: receipts 1, cash 7.50, card 0.00, credit 0.00, other 0.00, "
				+ "cash in drawer 107.50\n"));
	}

	@Test
	public void stboxVoidsAFailedReceiptAndSellsOnAfterIt() throws Exception {
		// Both failed receipts are voided, so the Cake sale that follows is still receipt 1.
		String out = lua.run("lib.STBOX({'5::Tea::250::200::0::1', '7::Cake::-320::100::0::2'}, 6, '127.0.0.1', 0, 0)\n"
				+ "lib.STBOX({'5::Tea::250::x::0::1'}, 1, '127.0.0.1', 0, 0)\n"
				+ "lib.STBOX({'7::Cake::320::100::0::2'}, 1, '127.0.0.1', 0, 0)\n", "STBOX: --- receipt 1 closed ---").output();
		assertTrue(out, out.contains("STBOX: refused: negative price or quantity\nSTBOX: --- receipt voided ---\n"
				+ "STBOX: fiscal printer on /dev/ttyS1\nSTBOX: --- receipt 1 ---\nSTBOX: --- receipt voided ---\n"
				+ "STBOX: fiscal printer on /dev/ttyS1\nSTBOX: --- receipt 1 ---\nSTBOX: Cake (code 7, tax 2)  1 x 3.20 = 3.20\n"));
	}

	@Test
	public void stboxGivesItsSerialNumberLastReceiptAndCash() throws Exception {
		lua.run("done = true\n");
		PiFiscal.openServerConnection("127.0.0.1", StboxServer.PORT);
		String[] sn = {null};
		int[] num = {-1};
		// One-element arrays act as out parameters that PiFiscal fills in.
		float[] cash = {-1};
		PiFiscal.getSN(sn);
		PiFiscal.getLastReceiptNum(num);
		PiFiscal.getCash(cash);
		PiFiscal.closeServerConnection();
		assertEquals("STBOX-FP 0001", sn[0]);
		assertEquals(0, num[0]);
		assertEquals(0f, cash[0], 0);
	}

	@Test
	public void dataLinkFramesCarryTheirCrcAndReadAnswerChecksIt() {
		DataLink link = new DataLink();
		link.resetCheckSum();
		for (byte b : CHECK) {
			link.calcCheckSum(b);
		}
		// calcCheckSum accumulates into the static tempCheckSum, so resetCheckSum has to come
		// first.
		assertEquals(0x6F91, DataLink.tempCheckSum);

		link.newRequest();
		link.addChar((byte) 0);
		link.addString("Tea");
		link.addFloat(2.5f);
		link.finalizeRequest();
		byte[] frame = Arrays.copyOf(link.getRequestArray(), link.getOutputDataBuffer().limit());
		// Bytes 1 and 2 hold the little-endian length, which is five less than the whole frame.
		assertEquals(frame.length - 5, frame[1] & 0xff | (frame[2] & 0xff) << 8);
		link.getInputDataBuffer().clear();
		link.getInputDataBuffer().put(frame);
		assertTrue(link.readAnswer());
		assertEquals(0, link.getChar());
		assertEquals("Tea", link.getString());
		assertEquals(2.5f, link.getFloat(), 0);

		frame[5]++;
		// A changed byte fails the CRC check. The restored frame, split after six bytes, shows
		// that readAnswer gathers an answer that arrives in pieces.
		assertFalse(link.readAnswer(new java.io.ByteArrayInputStream(frame)));
		frame[5]--;
		assertTrue(link.readAnswer(new java.io.ByteArrayInputStream(frame)));
		assertTrue(link.readAnswer(new SequenceInputStream(new ByteArrayInputStream(frame, 0, 6),
				new ByteArrayInputStream(frame, 6, frame.length - 6))));
		assertEquals(ByteBuffer.wrap(frame).position(3).get(), (byte) 0);
	}
}
