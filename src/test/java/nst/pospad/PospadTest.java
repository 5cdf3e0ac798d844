package nst.pospad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PospadTest {
	/** serialEvent reads what has arrived and returns, so a reply that comes in two parts still completes. */
	@Test(timeout = 10000)
	public void aReplyArrivingInTwoDataEventsAnswersTheRequest() throws Exception {
		PipedOutputStream pad = new PipedOutputStream();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		Pospad pospad = new Pospad(new PipedInputStream(pad), sent);
		CompletableFuture<String> reply = request44(pospad, sent);
		pad.write("099\u001cI9".getBytes("ISO-8859-1"));
		pospad.serialEvent();
		pad.write("\u001cI9004187\u0004".getBytes("ISO-8859-1"));
		pospad.serialEvent();
		assertEquals("099\u001cI9\u001cI9004187", reply.get(5, TimeUnit.SECONDS));
		assertEquals("44\u0004\u0006", sent.toString("ISO-8859-1"));
	}

	/** A read error with no response handler set ends the request that waits for its reply. */
	@Test(timeout = 10000)
	public void aReadErrorEndsThePendingRequest() throws Exception {
		InputStream broken = new InputStream() {
			@Override
			public int available() {
				return 1;
			}

			@Override
			public int read() throws IOException {
				throw new IOException("link lost");
			}
		};
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		Pospad pospad = new Pospad(broken, sent);
		CompletableFuture<String> reply = request44(pospad, sent);
		pospad.serialEvent();
		assertNull(reply.get(5, TimeUnit.SECONDS));
	}

	@Test(timeout = 10000)
	public void setDisplayLangSendsTheLanguageAsked() throws Exception {
		PipedOutputStream pad = new PipedOutputStream();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		Pospad pospad = new Pospad(new PipedInputStream(pad), sent);
		CompletableFuture<Boolean> set = CompletableFuture.supplyAsync(() -> pospad.setDisplayLang(2));
		while (sent.size() < 5) {
			Thread.sleep(10);
		}
		pad.write("099\u0004".getBytes("ISO-8859-1"));
		pospad.serialEvent();
		assertTrue(set.get(5, TimeUnit.SECONDS));
		assertEquals("43\u001c2\u0004\u0006", sent.toString("ISO-8859-1"));
	}

	/** Asks the pad for request 44 on another thread and returns once the request is sent. */
	private static CompletableFuture<String> request44(Pospad pospad, ByteArrayOutputStream sent) throws InterruptedException {
		CompletableFuture<String> reply = CompletableFuture.supplyAsync(() -> {
			try {
				return pospad.request("44");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		while (sent.size() < 3) {
			Thread.sleep(10);
		}
		return reply;
	}
}
