/*
 * Calls Callelia(1) from Lua on a plain thread and expects it to return "done". A second thread
 * waits until the pad's journal holds five requests and then sets done. The test then checks the
 * pad's requests and the order of the dialog messages shown while the service started, connected
 * and reached terminalConnected.
 */
package com.peldetia.yodopos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;

import com.ansca.corona.CoronaShell;

import devices.PinPad;

@RunWith(RobolectricTestRunner.class)
public class CalleliaFunctionTest {
	private final CoronaShell shell = new CoronaShell();

	@After
	public void stop() {
		shell.stop();
	}

	@Test
	public void calleliaConnectsTheFirstPairedPadAndInitializesIt() throws Exception {
		shell.start("", "callelia");
		// Lua calls it on the runtime thread, which has no looper.
		Thread runtime = new Thread(() -> shell.run("started = require('plugin.library').Callelia(1)", "callelia"));
		runtime.start();
		runtime.join();
		assertEquals("done", shell.global("started"));
		Thread initialized = new Thread(() -> {
			try {
				// Polls every 100 ms. An interrupt ends the thread without setting done, so
				// runUntilDone then returns false.
				while (PinPad.pad().journal().size() < 5) {
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				return;
			}
			shell.run("done = true", "initialized");
		});
		initialized.start();
		assertTrue(shell.runUntilDone(60));
		assertEquals("[97, 44, 87|ML, 87|PE, 97]", PinPad.pad().journal().toString());
		List<String> shown = ShadowDialog.getShownDialogs().stream()
				.map(dialog -> String.valueOf(shadowOf((AlertDialog) dialog).getMessage())).collect(Collectors.toList());
		// Two start dialogs must come before the service-connected and terminal-connected dialogs,
		// in that order.
		assertEquals(List.of("start", "start", "onServiceConnected", "terminalConnected"), shown);
	}
}
