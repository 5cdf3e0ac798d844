package ru.elsatra.PMCore;

import ru.elsatra.PMCore.Devices.Readers.Readers;

/**
 * One purchase: what is paid, by whom, and on which reader.
 */
public class PMStartPurchaseModel {
    public double amount;
    public String describe;
    public String email;
    public String phone;
    public String addInfo;
    public String merchantId;
    public String terminalId;
    /** The Bluetooth name of the reader. */
    public String device;
    public Readers readerModel;
}
