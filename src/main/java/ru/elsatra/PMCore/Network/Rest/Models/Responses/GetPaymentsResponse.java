package ru.elsatra.PMCore.Network.Rest.Models.Responses;

import java.util.List;

import ru.elsatra.PMCore.Network.Rest.Models.Transaction;

public class GetPaymentsResponse extends BaseResponse {
    public List<Transaction> transactions;
}
