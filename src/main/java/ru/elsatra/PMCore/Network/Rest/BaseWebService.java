/*
 * Sends HTTP POSTs to the payment API and turns replies into BaseResponse subclasses, reporting
 * each failure through the BaseEvents listener. The constructor picks the base address from the
 * BuildHelper flags and builds a shared client over a single-connection manager. JSON calls go
 * SendPostAndProcess → SendPost → makePostQuery → ExecutePostQuery → GetResponseObject. Raw byte
 * calls take the parallel SendRawPost route. The bearer token, base address and client are static,
 * so they are shared by every instance, and each construction replaces the client and address.
 */
package ru.elsatra.PMCore.Network.Rest;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.HttpRequestRetryHandler;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.config.Registry;
import cz.msebera.android.httpclient.config.RegistryBuilder;
import cz.msebera.android.httpclient.conn.socket.ConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.ssl.SSLConnectionSocketFactory;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.impl.conn.BasicHttpClientConnectionManager;
import cz.msebera.android.httpclient.impl.conn.SystemDefaultDnsResolver;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.ssl.SSLContexts;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import ru.elsatra.PMCore.Helpers.BuildHelper;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.BaseResponse;

public class BaseWebService {

    /**
     * Added as a Bearer Authorization header only to JSON posts, and only when non-null.
     */
    protected static String access_token;
    private static String baseAddress = "https://api.service.example/";
    private static CloseableHttpClient client;
    public IBaseWebEvents BaseEvents;
    /**
     * A basic manager holds one connection. A second request made while one is in flight throws
     * IllegalStateException, which handleException reports as "previous request still running".
     */
    BasicHttpClientConnectionManager connManager;

    public BaseWebService() {
        SystemDefaultDnsResolver resolver = new SystemDefaultDnsResolver();
        // The first true flag wins in the order stage, test, beta. With isStage set in
        // BuildHelper, the stage address is used.
        if (BuildHelper.isStage) {
            Log.d("PMCore", "using stage server");
            baseAddress = "https://stage-api.service.example/";
        } else if (BuildHelper.isTest) {
            Log.d("PMCore", "using test server");
            baseAddress = "https://bo-0-api.service.example/";
        } else if (BuildHelper.isBeta) {
            Log.d("PMCore", "using beta server");
            baseAddress = "https://beta-api.service.example/";
        } else {
            Log.d("PMCore", "using prod server");
        }
        // A "pmcore.api" system property, if set, overrides the address picked above.
        baseAddress = System.getProperty("pmcore.api", baseAddress);
        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(SSLContexts.createSystemDefault());

        // Only the https scheme is registered, so the base address must use https.
        Registry socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("https", sslSocketFactory)
                .build();
        connManager = new BasicHttpClientConnectionManager(
                socketFactoryRegistry, null, null, resolver);

        client = HttpClients.custom()
                .setRetryHandler(new HttpRequestRetryHandler() {
                    @Override
                    public boolean retryRequest(IOException e, int executionCount, HttpContext httpContext) {
                        // Retry if the server dropped connection on us before the post was sent:
                        // one that was sent (a purchase) may have been processed already
                        if (executionCount > 3) {
                            //Do not retry if over max retry count
                            Log.d("PMCore", "Maximum tries reached for client http pool (NoHttpResponseException)");
                            return false;
                        }
                        if (e instanceof NoHttpResponseException) {
                            Log.d("PMCore", "No response from server on " + executionCount + " call (NoHttpResponseException)");
                            return !HttpClientContext.adapt(httpContext).isRequestSent();
                        }
                        return false;
                    }
                })
                .setConnectionManager(connManager)
                .build();
    }

    /**
     * The request object is serialised with a default Gson, while replies are parsed with a date
     * format. A null return means the failure was already reported through BaseEvents, or came
     * from handleException.
     */
    public <T extends BaseResponse> T SendPostAndProcess(String uri, Object request, Class<T> responseClass) {

        String strRequest = new Gson().toJson(request);
        if (BuildHelper.isDev) {
            Log.d("PMCore", "SendPostAndProcess: path " + uri);
        }
        ApiReply reply = SendPost(uri, strRequest);

        if (BuildHelper.isDev && reply != null) {
            Log.d("PMCore", "SendPostAndProcess: response " + reply.toString());
        }

        if (reply != null) {
            return GetResponseObject(reply, responseClass);
        }
        return null;
    }

    private <T extends BaseResponse> T GetResponseObject(ApiReply reply, Class<T> responseClass) {

        // Only these statuses are treated as carrying a parseable body: 200, 400, 401, 422 and
        // 500. For example, a 404 is reported as a connection error with the status in the text.
        if ((reply != null) && !CheckHTTPStatus(reply.status)) {
            if (BaseEvents != null) {
                BaseEvents.OnEventOccured(-999, "Ошибка интернет подключения (" + reply.status + ")");
            }

            return null;
        }

        if ((reply != null) && (reply.data != null) && (!reply.data.isEmpty())) {
            if (BuildHelper.isDev) {
                Log.d("PMCore", "SendPostAndProcess POST  Response status " + reply.status);
            }
            // Dates in replies must match this format, with a numeric zone offset such as +0300.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                    .create();

            T response = null;
            try {
                response = gson.fromJson(reply.data, responseClass);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                if (BaseEvents != null) {
                    BaseEvents.OnEventOccured(-999, "Некорректный ответ от сервера");
                }
                return null;
            }

            if (response != null) {
                // Codes 0 and 3 are returned to the caller. Any other code is reported with the
                // server's own code and message, and null is returned.
                if ((response.code != 0) && (response.code != 3)) {
                    if (BaseEvents != null) {
                        BaseEvents.OnEventOccured(response.code, response.message);
                    }
                    return null;
                } else {
                    return response;
                }
            } else {
                if (BaseEvents != null) {
                    BaseEvents.OnEventOccured(-999, "Ошибка интернет подключения (пустой ответ)");
                }
                return null;
            }
        } else {
            if (BaseEvents != null) {
                BaseEvents.OnEventOccured(-999, "Ошибка интернет подключения (пустой ответ)");
            }
            return null;
        }
    }

    /**
     * Skips the JSON serialisation but shares the same reply parsing and error rules.
     */
    public <T extends BaseResponse> T SendRawPostAndProcess(String uri, byte[] request, Class<T> responseClass) {

        if (BuildHelper.isDev) {
            Log.d("PMCore", "SendRawPostAndProcess POST Uri " + uri);
        }
        ApiReply reply = SendRawPost(uri, request);
        if (reply != null) {
            return GetResponseObject(reply, responseClass);
        }
        return null;
    }

    private ApiReply SendPost(String uri, String request) {
        return ExecutePostQuery(makePostQuery(uri, request));
    }

    /**
     * Every branch reports code -999. Exceptions of any other type are only printed.
     */
    private void handleException(Exception e) {
        e.printStackTrace();
        if (e instanceof IOException) {
            if (BaseEvents != null) {
                BaseEvents.OnEventOccured(-999, "Ошибка интернет подключения");
            }
        } else if (e instanceof IllegalStateException) {
            if (BaseEvents != null) {
                BaseEvents.OnEventOccured(-999, "Ошибка: Предыдущий запрос ещё выполняется");
            }
        } else if (e instanceof InterruptedException) {
            if (BaseEvents != null) {
                BaseEvents.OnEventOccured(-999, "Ошибка интернет подключения");
            }
        } else if (e instanceof ExecutionException) {
            if (BaseEvents != null) {
                BaseEvents.OnEventOccured(-999, "Ошибка интернет подключения");
            }
        }
    }

    /**
     * The raw post sets neither the Authorization nor the Content-type header; it carries just the
     * bytes.
     */
    private HttpPost makePostQuery(String uri, byte[] request) {
        HttpPost httpPost = new HttpPost(baseAddress + uri);
        httpPost.setEntity(new ByteArrayEntity(request));
        return httpPost;
    }

    private HttpPost makePostQuery(String uri, String request) {
        HttpPost httpPost = new HttpPost(baseAddress + uri);

        if (access_token != null) {
            httpPost.setHeader("Authorization", "Bearer " + access_token);
        }
        httpPost.setHeader("Content-type", "application/json");

        // The body is encoded with the UTF8 charset name.
        StringEntity stringEntity = new StringEntity(request, "UTF8");
        httpPost.setEntity(stringEntity);

        if (BuildHelper.isDev) {
            Log.d("PMCore", "SendPost POST: path\n " + httpPost.getURI());
        }
        return httpPost;
    }

    private ApiReply SendRawPost(String uri, byte[] request) {

        if (BuildHelper.isDev) {
            Log.d("PMCore", "SendRawPost POST Uri " + uri);
        }
        HttpPost httpPost = makePostQuery(uri, request);

        return ExecutePostQuery(httpPost);
    }

    private ApiReply ExecutePostQuery(HttpPost httpPost) {
        try {
            // The whole body is read into a string, then the entity is consumed and the response
            // closed so the single pooled connection is released for the next call.
            CloseableHttpResponse response = client.execute(httpPost);
            HttpEntity entity = response.getEntity();
            StatusLine status = response.getStatusLine();
            String data = EntityUtils.toString(entity);
            EntityUtils.consume(entity);
            response.close();

            return new ApiReply(data, status.getStatusCode());

        } catch (Exception e) {
            // Any exception, including an interruption or the single-connection conflict, becomes
            // a BaseEvents report and a null reply.
            handleException(e);
        }
        return null;
    }

    private boolean CheckHTTPStatus(int status) {
        return ((status == 200) || (status == 400) || (status == 422) || (status == 401) || (status == 500));
    }

}
