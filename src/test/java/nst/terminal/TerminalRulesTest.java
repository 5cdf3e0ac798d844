package nst.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.util.Base64;

import JavaAPI.Receipt;
import base24Msg.Base24SpdhMsg;
import nst.pospad.Pospad;

/** The rules the money transactions rest on: the pad's framing, a gateway reply, the receipt fill. */
@RunWith(RobolectricTestRunner.class)
public class TerminalRulesTest {
	private static final String STX = "\u0002", ETX = "\u0003", EOT = "\u0004", ACK = "\u0006", NAK = "\u0015", FS = "\u001c";

	private static char lrc(String s) {
		int lrc = 0;
		for (char c : s.toCharArray()) {
			lrc ^= c;
		}
		return (char) lrc;
	}

	@Test
	public void spdhGoesFramedWithItsLrcAndIsResentOnNak() throws Exception {
		PipedInputStream fromPad = new PipedInputStream();
		PipedOutputStream pad = new PipedOutputStream(fromPad);
		String reply = "9.01I9004187" + FS + "B1234";
		String[] answers = {NAK, ACK + "001" + STX + reply + ETX + lrc(reply + ETX) + EOT};
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		OutputStream toPad = new OutputStream() {
			int answered;

			@Override
			public void write(int b) throws java.io.IOException {
				sent.write(b);
				if (b == 4 && answered < answers.length) {
					pad.write(answers[answered++].getBytes(StandardCharsets.ISO_8859_1));
					pad.flush();
				}
			}
		};
		Pospad pospad = new Pospad(fromPad, toPad);
		Thread dataEvents = new Thread(() -> {
			while (!Thread.interrupted()) {
				pospad.serialEvent();
			}
		});
		dataEvents.setDaemon(true);
		dataEvents.start();
		String request = "9.01I9004187" + FS + "B1234" + FS + "q;5454545454545454=2712?";
		assertEquals(reply, pospad.request(request));
		dataEvents.interrupt();
		String frame = STX + request + ETX + lrc(request + ETX) + EOT;
		assertEquals(frame + frame + ACK, sent.toString(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void gatewayReplyParsesBehindItsMlHeader() throws Exception {
		String ml = "ML" + "0000" + "0210" + "000000" + "261217" + "08443700" + "0" + " ".repeat(25) + "M " + "0" + "0".repeat(16);
		String spdh = "9.01I900418700000000000000261217084437FO00000051" + FS + "gDECLINED 000000" + FS + "h0000660002" + ETX;
		Base24SpdhMsg reply = new Base24SpdhMsg((ml + spdh).substring(75), ETX);
		assertEquals("051 I9004187 DECLINED 000000 0000660002", reply.getSpdhField("RESPONSE CODE") + " "
				+ reply.getSpdhField("TERMINAL ID") + " " + reply.getFid("g") + " " + reply.getFid("h"));
		assertEquals(spdh, new String(reply.getBytes(), StandardCharsets.ISO_8859_1));
		reply.setFid("6", new LinkedHashMap(Map.of("E", "051")));
		assertEquals("\u001eE051", new Base24SpdhMsg(new String(reply.getBytes(), StandardCharsets.ISO_8859_1), ETX).getFid("6"));
		assertTrue(reply.toXml(), reply.toXml().contains("\t<6>\n\t<E>051</E>\n\t</6>\n"));
		try {
			new Base24SpdhMsg(ml + spdh, FS);
			fail("a reply must end with its terminator");
		} catch (Exception expected) {
		}
		Purchase purchase = new Purchase("o1", "12.34", null, null, null, null);
		purchase.receiptMap = new LinkedHashMap(Map.of("b24Response", spdh));
		purchase.getMLSPDHResponseCode();
		assertEquals("051", purchase.receiptMap.get("ResponseCode"));
		purchase.receiptMap.put("b24Response", spdh.replace(ETX, ""));
		purchase.getMLSPDHResponseCode();
		assertEquals("", purchase.receiptMap.get("ResponseCode"));
	}

	/** A command on a terminal of this id (its first two letters are the device type), filled from the pad's final reply. */
	private static TerminalReceipt filled(Command command, String terminalId, String reply) throws Exception {
		Terminal terminal = new Terminal();
		terminal.setEcrNo(terminalId);
		command.setTerminal(terminal);
		command.setResponseKeys();
		Map conf = new LinkedHashMap();
		conf.put("SpedResponse", reply.replace("|", FS));
		TerminalReceipt receipt = new TerminalReceipt();
		receipt.fill(command.updateReceiptMap(conf,
				new Receipt("<response><receipt><TransID>660007</TransID><CardType>M</CardType></receipt></response>")));
		return receipt;
	}

	@Test
	public void receiptFillsFromTheFinalReplyOfEachDeviceType() throws Exception {
		TerminalReceipt i6 = filled(new Purchase("o1", "12.34", null, null, null, null), "I6004187",
				"099|00|261217084437|1500|545454******5454|2712|00|000|947911|0000660007|1|I6004187|S|4|MASTERCARD|S|N|N");
		assertEquals("000 00 947911 15.00 2.66 2026-12-17 08:44:37 I60041870000660007 2712 660007 M S", i6.getResponseCode()
				+ " " + i6.getIsoCode() + " " + i6.getAuthCode() + " " + i6.getAmount() + " " + i6.getTipAmount() + " "
				+ i6.getTransDate() + " " + i6.getTransTime() + " " + i6.getRefNum() + " " + i6.getExpDate() + " "
				+ i6.getTransactionNo() + " " + i6.getCardType() + " " + i6.getPanEntry());
		TerminalReceipt declined = filled(new Purchase("o2", "12.34", null, null, null, null), "I9004187", "051");
		assertEquals("51 Pospad Error Code: 051", declined.getErrorCode() + " " + declined.getErrorMessage());

		CreditPreAuth preauth = new CreditPreAuth("o3", "20.00", null, null, null, null);
		TerminalReceipt chip = filled(preauth, "I9004187", "099|01|261217084437|2000|545454******5454|2712201|00|000|947909"
				+ "|0000660003|1|I9004187|C|4|A0000000041010|MASTERCARD|MC CREDIT|MASTERCARD|ARQC1|0000008000|TC1|0000008000"
				+ "|P|E800||M|ENC|||||");
		assertEquals("2712 201 C A0000000041010", chip.getExpDate() + " " + chip.getServiceCode() + " " + chip.getPanEntry()
				+ " " + chip.getAid());
		String completionData = new String(Base64.decode(chip.getEmvCompletionData(), Base64.DEFAULT), StandardCharsets.ISO_8859_1);
		assertEquals("|||||||A0000000041010|MASTERCARD|MC CREDIT|ARQC1|0000008000|TC1|0000008000|E800|ENC|2000|M|C|P|MASTERCARD",
				completionData.replace(FS, "|"));

		CreditPreAuthCompletion completion = new CreditPreAuthCompletion("o3", "660003", "20.00", null, null, null, "07");
		Terminal terminal = new Terminal();
		terminal.setEcrNo("I9004187");
		completion.setTerminal(terminal);
		completion.setEmvCompletionData(chip.getEmvCompletionData(), "5454545454545454", "2712", "947909");
		String[] request = completion.getPospadRequest().split(FS);
		assertEquals("02 2000 ;545454******5454=2712? 947909 A0000000041010 C", request[0] + " " + request[1] + " "
				+ request[2].split("\u001d")[0] + " " + request[3] + " " + request[14] + " " + request[26]);
		// a card with no name: the data's last field is empty
		CreditPreAuthCompletion nameless = new CreditPreAuthCompletion("o3", "660003", "20.00", null, null, null, "07");
		nameless.setTerminal(terminal);
		nameless.setEmvCompletionData(Base64.encodeToString(completionData.substring(0, completionData.lastIndexOf(FS) + 1)
				.getBytes(StandardCharsets.ISO_8859_1), Base64.DEFAULT), "5454545454545454", "2712", "947909");
		assertEquals("A0000000041010", nameless.getPospadRequest().split(FS)[14]);
	}
}
