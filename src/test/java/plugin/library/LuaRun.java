package plugin.library;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.ansca.corona.CoronaShell;

/** A shell that runs a Lua chunk against plugin.library and keeps what reached standard output. */
class LuaRun {
	static final String LIB = "local lib = require 'plugin.library'\n";

	final CoronaShell shell = new CoronaShell();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream original;

	/** Runs the chunk (lib is the library), then keeps the app alive until done or all the texts show. */
	LuaRun run(String lua, String... until) throws InterruptedException {
		original = System.out;
		System.setOut(new PrintStream(new TeeStream(original, out), true, StandardCharsets.UTF_8));
		shell.start(LIB + lua, "test");
		long end = System.currentTimeMillis() + 30_000;
		while (System.currentTimeMillis() < end && !shell.runUntilDone(1) && !shows(until)) {
			// keep the app alive
		}
		return this;
	}

	private boolean shows(String... texts) {
		String out = output();
		for (String text : texts) {
			if (text == null || !out.contains(text)) {
				return false;
			}
		}
		return texts.length > 0;
	}

	String output() {
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	void stop() {
		if (original != null) {
			shell.stop();
			System.setOut(original);
			original = null;
		}
	}

	private static final class TeeStream extends java.io.OutputStream {
		private final java.io.OutputStream a;
		private final java.io.OutputStream b;

		TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public synchronized void write(int c) throws java.io.IOException {
			a.write(c);
			b.write(c);
		}

		@Override
		public synchronized void write(byte[] bytes, int off, int len) throws java.io.IOException {
			a.write(bytes, off, len);
			b.write(bytes, off, len);
		}
	}
}
