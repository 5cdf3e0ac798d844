package ru.elsatra.PMCore.Devices.Readers.ComboReader;

import java.util.HashMap;
import java.util.Map;

/**
 * The primitive values of a reader reply, by tag number (0x9f02 for tag "9f02"), as hex.
 */
public class ListOfTags {
    public final Map<Integer, String> tags = new HashMap<>();
}
