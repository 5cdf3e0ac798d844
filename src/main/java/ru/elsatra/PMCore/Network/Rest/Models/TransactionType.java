package ru.elsatra.PMCore.Network.Rest.Models;

public enum TransactionType {
    Purchase
}
