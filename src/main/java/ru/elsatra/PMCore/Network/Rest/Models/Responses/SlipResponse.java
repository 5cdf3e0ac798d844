package ru.elsatra.PMCore.Network.Rest.Models.Responses;

import ru.elsatra.PMCore.Network.Rest.Models.SlipCheque;

public class SlipResponse extends BaseResponse {
    public SlipCheque cheque;
}
