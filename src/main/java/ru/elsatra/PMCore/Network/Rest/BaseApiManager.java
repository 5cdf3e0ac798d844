/*
 * Wraps each payment-service call in a method that builds a request model, posts it through the
 * inherited BaseWebService helpers and hands the parsed reply to the ApiEvents listener. Most
 * methods start a new Thread and return at once, so the Events callbacks run on that worker
 * thread, not the caller's. getSlipCheque and checkCardRejectStatus instead block the calling
 * thread and return the response directly. Login and GetUser store the signed-in user in
 * CurrentUser and set the static bearer token that every later JSON post sends. A null reply means
 * BaseWebService has already reported the error through BaseEvents, so these methods simply skip
 * their callback.
 */
package ru.elsatra.PMCore.Network.Rest;

import android.content.Context;
import android.os.Build;

import java.util.Calendar;

import ru.elsatra.PMCore.BuildConfig;
import ru.elsatra.PMCore.Helpers.BuildHelper;
import ru.elsatra.PMCore.Helpers.LocationHelper;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.CheckCardRejectStatusRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.CheckCardVerificationRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.GetDayOrdersRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.GetUserRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.GiftDecodeRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.LoginRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.OrderReversalRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.OrderSlipRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.PaymentRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.CheckCardRejectStatusResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.CheckCardVerificationResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.GetPaymentsResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.GiftDecodeResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.LoginResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.ReversalResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SessionResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SignResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SlipResponse;
import ru.elsatra.PMCore.Network.Rest.Models.TransactionType;
import ru.elsatra.PMCore.PMStartPurchaseModel;

abstract class BaseApiManager extends BaseWebService {

    private double lat;
    private double lng;
    protected String Locale;
    /**
     * Replaced only after a successful login or get_user reply; it stays at its previous value if
     * either call fails.
     */
    public LoginResponse CurrentUser;
    public ApiEvents Events;

    /**
     * Sent as the locale of the login request only.
     */
    public BaseApiManager(String locale) {
        this.Locale = locale;
    }

    public void Login(final String app_token, final String login, final String password, final String appVersion) {

        final LoginRequest loginRequest = new LoginRequest();
        loginRequest.app_token = app_token;
        loginRequest.login = login;
        loginRequest.password = password;
        loginRequest.locale = Locale;
        loginRequest.client_os = "Android " + Build.VERSION.RELEASE;
        // The version string joins the app version, the SDK version and a server tag chosen from
        // BuildHelper.isStage.
        loginRequest.client_app_version = appVersion + " | SDK " + BuildConfig.VERSION_NAME + (BuildHelper.isStage ? " srvStage" : " srvProd");
        loginRequest.client_device_name = getDeviceName();

        new Thread(new Runnable() {
            public void run() {

                LoginResponse lr = SendPostAndProcess("login", loginRequest, LoginResponse.class);
                if (lr != null) {
                    CurrentUser = lr;
                    // The static token is shared by every instance, and later JSON posts send it
                    // as a Bearer header.
                    BaseWebService.access_token = lr.access_token;
                    if (Events != null) {
                        Events.loginSuccess();
                    }
                }
            }
        }).start();
    }

    public void GetUser(final String access_token) {

        // Sets the shared static token before the request is built, so get_user is authorised with
        // it. The token stays set even if the call fails.
        this.access_token = access_token;

        final GetUserRequest userRequest = new GetUserRequest();

        new Thread(new Runnable() {
            public void run() {

                // The reply is parsed as a LoginResponse, so a restored session reaches the same
                // loginSuccess callback as a fresh login.
                LoginResponse lr = SendPostAndProcess("get_user", userRequest, LoginResponse.class);
                if (lr != null) {
                    CurrentUser = lr;
                    if (Events != null) {
                        Events.loginSuccess();
                    }
                }
            }
        }).start();
    }

    public void getSession() {

        new Thread(new Runnable() {
            public void run() {

                SessionResponse sessionResponse = SendPostAndProcess("get_session", new Object(), SessionResponse.class);
                if (sessionResponse != null) {
                    if (Events != null) {
                        Events.sessionReceived(sessionResponse);
                    }
                }
            }
        }).start();
    }

    // проверка карты
    public void CheckCardVerification(int device_model_id, String device_serial, String device_ice_data1, String device_ice_data2) {
        // The request is built on the caller's thread and only sent from the worker thread.
        CheckCardVerificationRequest request = new CheckCardVerificationRequest();
        request.device_ice_data1 = device_ice_data1;
        request.device_ice_data2 = device_ice_data2;
        request.device_serial = device_serial;
        request.device_model_id = device_model_id;

        new Thread(new Runnable() {
            public void run() {
                CheckCardVerificationResponse cr = SendPostAndProcess("checkcvm", request, CheckCardVerificationResponse.class);
                if (cr != null) {
                    if (Events != null) {
                        Events.CVMCheckResult(cr);
                    }
                }
            }
        }).start();
    }

    public void paymentPurchase(final Context context, final String appVersion, final TransactionType type, int device_model_id, String device_serial, final PMStartPurchaseModel purchase, String iceNeutral, String ice11, String ice22, final byte[] Sign, final Object extra) {

        final PaymentRequest request = new PaymentRequest();
        request.payment_amount = purchase.amount;
        // Coordinates are read from the LocationHelper singleton at call time, not when the
        // request is sent.
        request.payment_lat = LocationHelper.getInstance().latitude;
        request.payment_lng = LocationHelper.getInstance().longitude;
        request.payment_description = purchase.describe;
        request.customer_email = purchase.email;
        request.customer_phone = purchase.phone;
        request.device_serial = device_serial;
        request.device_model_id = device_model_id;
        request.client_os = "Android " + Build.VERSION.RELEASE;
        request.client_app_version = appVersion + " | SDK " + BuildConfig.VERSION_NAME + (BuildHelper.isStage ? " srvStage" : " srvProd");
        request.client_device_name = getDeviceName();
        request.payment_info = purchase.addInfo;
        request.merchant_id = purchase.merchantId;
        request.terminal_id = purchase.terminalId;

        // определение типа транзакции
        if (iceNeutral != null)
        {
            request.device_ice_data1 = iceNeutral;
        } else
        {
            // Card data is chosen in this order: iceNeutral alone if present, otherwise the
            // ice11/ice22 pair. If only one of the pair is non-null, neither data field is set.
            if ((ice11 != null) && (ice22 != null)) {
                request.device_ice_data1 = ice11;
                request.device_ice_data2 = ice22;
            }
        }

        new Thread(new Runnable() {
            public void run() {
                PurchaseResult pr = null;

                // With a signature, the raw bytes are uploaded first and the purchase carries the
                // returned id in customer_sign. If that upload yields no id, the purchase is never
                // sent, pr stays null and only BaseEvents hears of it.
                if (Sign != null) {
                    SignResponse sr = SendRawPostAndProcess("sign", Sign, SignResponse.class);

                    if ((sr != null) && (sr.id != null)) {
                        request.customer_sign = sr.id;
                        pr = SendPostAndProcess("purchase", request, PurchaseResult.class);
                    } else {
                        if (BaseEvents != null) {
                            BaseEvents.OnEventOccured(-999, "can't sign payment");
                        }
                    }
                } else {
                    pr = SendPostAndProcess("purchase", request, PurchaseResult.class);
                }

                if (pr != null) {
                    // GetResponseObject passes on only code 0 and code 3 replies, so the failure
                    // branch handles code 3 results.
                    if (pr.code == 0) {
                        if (Events != null) {
                            Events.paymentSuccess(pr);
                        }
                    } else {
                        // A zero bank response code on a failed purchase is replaced with -2 and a
                        // "no answer from the bank" text, so a listener never sees a failure that
                        // looks approved.
                        if (pr.response_code == 0) {
                            pr.response_code = -2;
                            pr.response_description = "Нет ответа от банка";
                        }
                        if (Events != null) {
                            Events.paymentFailed(pr);
                        }
                    }
                }
            }
        }).start();
    }

    public void getMonthPayments() {

        // The window runs from 30 days before now up to now. Both ends are taken from separate
        // Calendar instances just before the request is built.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -30);

        final GetDayOrdersRequest request = new GetDayOrdersRequest();
        request.date_from = cal.getTime();
        request.date_to = Calendar.getInstance().getTime();

        new Thread(new Runnable() {
            public void run() {

                GetPaymentsResponse pr = SendPostAndProcess("payments", request, GetPaymentsResponse.class);
                if (pr != null) {
                    if (Events != null) {
                        Events.getPaymentsResult(pr);
                    }
                }
            }
        }).start();
    }

    public void paymentReversal(String trans_id) {

        if (Events != null) {
            // Fires on the caller's thread before the request starts; OrderReversaled follows
            // later on the worker thread.
            Events.OrderReversalStarted();
        }

        final OrderReversalRequest request = new OrderReversalRequest();
        request.trans_id = trans_id;

        new Thread(new Runnable() {
            public void run() {
                ReversalResponse rr = SendPostAndProcess("reversal", request, ReversalResponse.class);
                if (rr != null) {
                    if (Events != null) {
                        // Only the transaction id and bank response code from the reply are passed
                        // on.
                        Events.OrderReversaled(rr.trans_id, rr.response_code);
                    }
                }
            }
        }).start();
    }

    /**
     * A synchronous call: it blocks the caller and returns null on any network, status or
     * server-code failure.
     */
    public SlipResponse getSlipCheque(String trans_id) {

        OrderSlipRequest request = new OrderSlipRequest();
        request.trans_id = trans_id;

        return SendPostAndProcess("getSlipCheque", request, SlipResponse.class);
    }

    public void GiftDecode(String sn, String ice_data1, int device_model_id) {

        final GiftDecodeRequest request = new GiftDecodeRequest();
        request.sn = sn;
        request.ice_data1 = ice_data1;
        request.device_model_id = device_model_id;

        new Thread(new Runnable() {
            public void run() {

                GiftDecodeResponse rr = SendPostAndProcess("gift_decode", request, GiftDecodeResponse.class);
                if (rr != null) {
                    if (Events != null) {
                        Events.GiftDataResult(rr);
                    }
                }
            }
        }).start();
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. For example, manufacturer "acme" with model "acme X1" gives
        // "Acme X1", and model "Z5" gives "Acme Z5".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(String s) {
        // A null or empty string gives "". Otherwise only the first character is upper-cased.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Also synchronous, with the same null-on-failure rule as getSlipCheque.
     */
    public CheckCardRejectStatusResponse checkCardRejectStatus(CheckCardRejectStatusRequest request) {
        return SendPostAndProcess(
                "ic_cid_check",
                request,
                CheckCardRejectStatusResponse.class
        );
    }
}
