package com.ingenico.pclutilities;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Stand-in for the PIN-pad vendor's PCL utilities: the companions are the bonded Bluetooth devices
 * of the PIN-pad class (peripheral, card reader), and activating one writes its address to the
 * pairing file that PclService reads when it starts.
 */
public class PclUtilities {
	/** Bluetooth class of device of a PIN pad: major class peripheral, minor class card reader. */
	public static final int PIN_PAD_CLASS = 0x0518;

	private final Context context;
	private final String fileName;

	public PclUtilities(Context context, String packageName, String fileName) {
		this.context = context;
		this.fileName = fileName;
	}

	/** The bonded PIN pads, in the order the adapter lists them; empty when there are none. */
	public Set<BluetoothCompanion> GetPairedCompanions() {
		Set<BluetoothCompanion> companions = new LinkedHashSet<>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			return companions;
		}
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			BluetoothClass type = device.getBluetoothClass();
			if (type != null && type.getDeviceClass() == PIN_PAD_CLASS) {
				companions.add(new BluetoothCompanion(device));
			}
		}
		return companions;
	}

	/** Makes the PIN pad at this address the one PclService connects to; false if it is not paired. */
	public boolean ActivateCompanion(String address) {
		for (BluetoothCompanion companion : GetPairedCompanions()) {
			if (companion.getBluetoothDevice().getAddress().equals(address)) {
				try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					out.write(address.getBytes(StandardCharsets.US_ASCII));
					return true;
				} catch (IOException e) {
					return false;
				}
			}
		}
		return false;
	}

	/** A paired PIN pad. */
	public static class BluetoothCompanion {
		private final BluetoothDevice device;

		BluetoothCompanion(BluetoothDevice device) {
			this.device = device;
		}

		public BluetoothDevice getBluetoothDevice() {
			return device;
		}
	}
}
