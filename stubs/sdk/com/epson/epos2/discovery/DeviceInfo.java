package com.epson.epos2.discovery;

/**
 * Stand-in for the Epson ePOS2 SDK's DeviceInfo: a device that discovery found, with the target
 * string that Printer.connect takes ("TCP:" and its address).
 */
public class DeviceInfo {
	private final String ipAddress;

	DeviceInfo(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getTarget() {
		return "TCP:" + ipAddress;
	}
}
