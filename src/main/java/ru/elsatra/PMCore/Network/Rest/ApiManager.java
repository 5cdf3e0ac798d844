package ru.elsatra.PMCore.Network.Rest;

/**
 * The payment API client that PMEngine uses.
 */
public class ApiManager extends BaseApiManager {

    public ApiManager(String locale) {
        super(locale);
    }
}
