package com.epson.epos2.discovery;

/** Stand-in for the Epson ePOS2 SDK's DiscoveryListener: told of each device that discovery finds. */
public interface DiscoveryListener {
	void onDiscovery(DeviceInfo deviceInfo);
}
