package ru.elsatra.PMCore.Network.Rest.Models;

/**
 * What a card slip shows; Lua receives it as JSON.
 */
public class SlipCheque {
    public String trans_id;
    public String date;
    public double amount;
    public String description;
    public String card;
    public String approval_code;
    public boolean signed;
}
