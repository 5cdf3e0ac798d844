package com.epson.epos2.discovery;

/** Stand-in for the Epson ePOS2 SDK's FilterOption: which kind of device discovery looks for. */
public class FilterOption {
	private int deviceType;

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
}
