/*
 * Tests the paymentPayme Lua function and the classes behind it. PAY wraps lib.paymentPayme with
 * fixed account details, so each chunk passes only the password, reversal flag, id, amount, reader
 * name and callback. System properties choose the card presented and the user's actions, and the
 * callback's arguments land in globals once done is set. The last tests drive PaymeTerminalWorker
 * and ApiManager directly, against a local TLS socket or port 1.
 */
package plugin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.bluetooth.BluetoothAdapter;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaShell;

import devices.Tls;

import ru.elsatra.PMCore.Network.Rest.ApiManager;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.OrderSlipRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.PaymentRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SlipResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Transaction;

@RunWith(RobolectricTestRunner.class)
public class PaymentPaymeTest {
	/** pay(password, isReversal, id, amount, reader, then): paymentPayme with the stand-in merchant's account. */
	private static final String PAY = "local lib = require 'plugin.library'\n"
			+ "function pay(password, isReversal, id, amount, reader, after)\n"
			+ "  lib.paymentPayme(after, amount, reader, 'app-1', '380501234567', password, 'b@example.com', '380671112233', isReversal, id)\n"
			+ "end\n";

	private final CoronaShell shell = new CoronaShell();

	@After
	public void stop() {
		shell.stop();
		System.clearProperty("user");
		System.clearProperty("reader.card");
	}

	private void run(String lua) throws InterruptedException {
		shell.start(PAY + lua, "pay");
		assertTrue(shell.runUntilDone(30));
	}

	@Test
	public void purchaseSendsTheSlipAndTransactionId() throws Exception {
		// With an empty reader name and id, the slip carries the masked card, a six-digit approval
		// code and signed false, and the second argument repeats the transaction id.
		run("pay('secret', 0, '', 12.5, '', function(slip, id) result, second = slip, id; done = true end)");
		String slip = shell.global("result");
		assertTrue(slip, slip.matches("\\{\"trans_id\":\"000001\",\"date\":\"[-0-9 :]+\",\"amount\":12.5,\"description\":\"\","
				+ "\"card\":\"4111\\*\\*\\*\\*1111\",\"approval_code\":\"\\d{6}\",\"signed\":false}"));
		assertEquals("000001", shell.global("second"));
	}

	@Test
	public void cardThatWantsASignatureIsPaidOnceSigned() throws Exception {
		System.setProperty("reader.card", "signature");
		// The user property lists the actions sign and ok in turn. The slip then reports signed
		// true, with the amount 30 written as 30.0.
		System.setProperty("user", "sign,ok");
		run("pay('secret', 0, '', 30, 'Vi218-0417', function(slip, id) result, second = slip, id; done = true end)");
		assertTrue(shell.global("result"), shell.global("result").matches(".*\"amount\":30.0,.*\"card\":\"5500\\*\\*\\*\\*0004\".*\"signed\":true}"));
		assertEquals("000001", shell.global("second"));
	}

	@Test
	public void reversalOfAPurchaseOfTheRun() throws Exception {
		// The reversal is made inside the purchase callback, using the id that purchase returned
		// and an amount of 0. Its callback gets a status JSON and an empty text.
		run("pay('secret', 0, '', 8, '', function(slip, id)\n"
				+ "  pay('secret', 1, id, 0, '', function(json, text) result, second = json, text; done = true end)\n"
				+ "end)");
		assertEquals("{\"status\":\"success\",\"trans_id\":\"000001\"}", shell.global("result"));
		assertEquals("", shell.global("second"));
	}

	@Test
	public void failuresReachTheCallbackAsErrors() throws Exception {
		System.setProperty("reader.card", "expired");
		// Four failures run as a chain, each started from the previous callback: a wrong password,
		// the expired card, a reversal of an unknown id, and a reader name with nothing behind it.
		// Every callback gets an error JSON and an empty second argument, which are joined here
		// with a bar.
		run("errors = {}\n"
				+ "local function failed(json, second) errors[#errors + 1] = json .. '|' .. second end\n"
				+ "pay('wrong', 0, '', 5, '', function(...) failed(...)\n"
				+ "  pay('secret', 0, '', 5, '', function(...) failed(...)\n"
				+ "    pay('secret', 1, '999999', 0, '', function(...) failed(...)\n"
				+ "      pay('secret', 0, '', 5, 'Vi218-none', function(...) failed(...)\n"
				+ "        result = table.concat(errors, '\\n'); done = true end) end) end) end)");
		assertEquals("{\"message_type\":\"error\",\"code\":2,\"description\":\"Неверный логин или пароль\"}|\n"
				+ "{\"message_type\":\"error\",\"code\":54,\"description\":\"Истёк срок действия карты\"}|\n"
				+ "{\"message_type\":\"error\",\"code\":4,\"description\":\"Транзакция не найдена\"}|\n"
				+ "{\"message_type\":\"error\",\"code\":-999,\"description\":\"Нет связи с ридером Vi218-none\"}|",
				shell.global("result"));
	}

	@Test
	public void withNoReaderBondedThePaymentFailsWithAnError() throws Exception {
		shell.start(PAY, "pay");
		// The bonded devices are emptied after the shell starts and before the payment runs, so
		// the error names an empty reader.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
		shell.run("pay('secret', 0, '', 5, '', function(json) result = json; done = true end)", "no reader");
		assertTrue(shell.runUntilDone(30));
		assertEquals("{\"message_type\":\"error\",\"code\":-999,\"description\":\"Нет связи с ридером \"}", shell.global("result"));
	}

	@Test
	public void workerOfTheTwoArgumentConstructorPaysFromTheLoginCallback() throws Exception {
		shell.start("", "none");
		UserData user = new UserData();
		user.setLogin("380501234567");
		user.setPassword("secret");
		final BlockingQueue<String> paid = new ArrayBlockingQueue<>(1);
		new PaymeTerminalWorker(CoronaEnvironment.getCoronaActivity(), user).setTransactionListener(new PaymeTransactionListener() {
			public void onSuccess(PurchaseResult res) { paid.add(res.trans_id); }
			public void onError(int code, String description) { paid.add(description); }
			public void onReversalPayment(String trans_id, int status) { }
			public void onTransactionResultReceived(List<Transaction> transactions) { }
			// The payment is started from the login callback, so a trans_id in the queue shows the
			// two-argument constructor logged in by itself.
			public void onLoginSuccessfull(PaymeTerminalWorker ptWorker) { ptWorker.ProceedTransaction(5); }
		});
		// poll returns null if neither a result nor an error arrives within 20 seconds.
		assertEquals("000001", paid.poll(20, TimeUnit.SECONDS));
	}

	@Test
	public void purchasePostThatGetsNoReplyIsSentOnce() throws Exception {
		shell.start("", "none");
		// A TLS server on the loopback address and a free port. Its thread reads each request up
		// to the first closing brace, counts it and closes the connection without answering.
		final ServerSocket server = Tls.context().getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final AtomicInteger posts = new AtomicInteger();
		new Thread(() -> {
			while (true) {
				try (Socket connection = server.accept()) {
					InputStream in = connection.getInputStream();
					while (in.read() != '}') { }
					posts.incrementAndGet();
				} catch (Exception e) {
					return;
				}
			}
		}).start();
		System.setProperty("pmcore.api", "https://127.0.0.1:" + server.getLocalPort() + "/");
		assertNull(new ApiManager("ru").SendPostAndProcess("purchase", new PaymentRequest(), PurchaseResult.class));
		// Closing the socket makes accept throw, which ends the thread. A count of exactly one
		// shows the unanswered post was not sent again.
		server.close();
		assertEquals(1, posts.get());
	}

	@Test
	public void webServiceReportsServerCodesAndLostConnections() throws Exception {
		shell.start("", "none");
		final StringBuilder events = new StringBuilder();
		ApiManager api = new ApiManager("ru");
		api.BaseEvents = (code, message) -> events.append(code).append(' ').append(message).append('\n');
		OrderSlipRequest request = new OrderSlipRequest();
		request.trans_id = "000001";
		// The first request goes to the API address already in effect and reports code 1. The
		// second, sent to port 1, reports -999. BaseEvents records both in order.
		assertNull(api.SendPostAndProcess("getSlipCheque", request, SlipResponse.class));
		System.setProperty("pmcore.api", "https://127.0.0.1:1/");
		api = new ApiManager("ru");
		api.BaseEvents = (code, message) -> events.append(code).append(' ').append(message).append('\n');
		assertNull(api.SendPostAndProcess("getSlipCheque", request, SlipResponse.class));
		assertEquals("1 Не авторизован\n-999 Ошибка интернет подключения\n", events.toString());
	}
}
