package ru.elsatra.PMCore.Network.Rest.Models;

/**
 * One payment in the list that the payments request returns.
 */
public class Transaction {
    public String trans_id;
    public String date;
    public double amount;
    public boolean reversed;
}
