package ru.elsatra.PMCore.Devices.Readers;

/**
 * The card reader models; a reader's Bluetooth name starts with its model's name.
 */
public enum Readers {
    Vi218(1);

    /** The model's number in the payment API's requests (device_model_id). */
    public final int id;

    Readers(int id) {
        this.id = id;
    }
}
