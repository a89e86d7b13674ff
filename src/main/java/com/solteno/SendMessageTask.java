/*
 * Sends a TaxiMessage as a JSON POST to an ASMX web service and hands the parsed
 * TaxiMessageResponse to a listener on the Android main thread. The request URL comes from
 * prepareRequest. In Ekstra mode it picks a host from a list of alternate hosts by the static
 * device location, and it refreshes that list and a company tariff with blocking HttpURLConnection
 * calls. The request itself goes through OkHttp, either on a new thread (execute) or on the
 * caller's thread (executeSynchronously). parseResponse then chooses one of three JSON shapes by
 * message class. Host, location, alternate-host list and tariff are static, so all tasks share
 * them, while the message, listeners, client and retry state belong to each instance.
 */
package com.solteno;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solteno.model.Model;
import com.solteno.requests.AddAnonymousAppUserLocallyForEkstra;
import com.solteno.requests.AddAppUserLocallyForEkstra;
import com.solteno.requests.GetActiveTargetsByDriverRequest;
import com.solteno.requests.GetActiveTargetsByVehicleRequest;
import com.solteno.requests.GetActiveVehiclesRequest;
import com.solteno.requests.GetCanceledTargetStatus;
import com.solteno.requests.GetData;
import com.solteno.requests.GetDefaultTariff;
import com.solteno.requests.GetDriverImage;
import com.solteno.requests.GetNearestAddress;
import com.solteno.requests.GetNearestAddressByName;
import com.solteno.requests.GetOrderHistory;
import com.solteno.requests.GetRouteBetweenPoints;
import com.solteno.requests.GetWaitingTargets;
import com.solteno.requests.HandleWaitingTarget;
import com.solteno.requests.MobileAppTargetHasNoTaxi;
import com.solteno.requests.PayWithTaxiBlok;
import com.solteno.requests.TaxiMessage;
import com.solteno.requests.UpdateFirebaseInstanceId;
import com.solteno.requests.UserHasCompanyOrders;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AlternateHost;
import com.solteno.util.AppSettings;
import com.solteno.util.CompanyTariff;
import com.splunk.mint.Mint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageTask {

    private static final String TAG = "SendMessageTask";
    /**
     * Base URL used by the previous request across all instances; since it starts empty, the first
     * prepareRequest always fires onAlternateHostChanged.
     */
    private static String oldURL = "";
    public static String currentConnection = "";
    /**
     * Location fields are set from outside; host matching is done only when both are greater than
     * zero.
     */
    public static double locationLat;
    public static double locationLon;
    /**
     * Time of the last successful alternate-host fetch; the list is fetched again once it is more
     * than 300000 ms (5 minutes) old.
     */
    private static long alternateHostFilledTime=System.currentTimeMillis();
    /**
     * Tariff cached for currentAlternateHostId; it is set to null after a failed fetch so the next
     * host lookup fetches it again.
     */
    private static CompanyTariff companyTariff=null;
    /**
     * Id of the matched alternate host, or 0 when the start host is used; it is also the idCompany
     * sent for the tariff.
     */
    private static int currentAlternateHostId=0;
    private static ArrayList<AlternateHost> alternateHosts;
    private Context mContext;
    private OnTaxiServiceResponseListener mResponseListener;
    private OnTaxiServiceProgressListener mProgressListener;
    private OkHttpClient mClient = null;
    private Callback mCallback = null;
    private TaxiMessage mMessage;
    private String mTransactionId = null;
    private String forcedServiceUrl = null;
    private boolean saveForcedServiceUrl;
    /**
     * Set only by the asynchronous OkHttp failure callback, so executeSynchronously never takes
     * the retry path.
     */
    private boolean executionFailedDueToUnresolvedHost=false;
    /**
     * Number of retries already made for this message; parseResponse passes it on to the next task
     * it creates.
     */
    private int reRunTaskCount=0;


    private OnTaxiServiceEkstraListener mEkstraListener;

    public interface OnTaxiServiceResponseListener {
        void onResponse(TaxiMessage request, TaxiMessageResponse response);
    }

    public interface OnTaxiServiceEkstraListener {
        void onAlternateHostsFilled(ArrayList<AlternateHost> alternateHosts);

        void onPriceListUpdated(CompanyTariff companyTariff);
        void onAlternateHostChanged();
    }

    /**
     * The status constants are used both as progress events and as the value stored in a response
     * through setResponse.
     */
    interface OnTaxiServiceProgressListener {
        // Progress
        int SERVICE_CONNECTED = 0;
        int SERVICE_MSG_SENT = 1;
        int SERVICE_RESPONSE_RECIEVED = 2;
        int SERVICE_ERROR = 3;

        void onProgressChanged(int status);
    }

    public SendMessageTask(OnTaxiServiceResponseListener responseListener, Context context) {
        mResponseListener = responseListener;
        mContext = context;
        saveForcedServiceUrl = false;
        // The Ekstra listener is taken from the response listener when it also implements that
        // interface; otherwise the ClassCastException is swallowed and the field stays null.
        try {
            mEkstraListener = (OnTaxiServiceEkstraListener) responseListener;
        } catch (Exception e) {

        }
    }

    /**
     * Used by the retry path so that the attempt count survives across new task instances.
     */
    public SendMessageTask(OnTaxiServiceResponseListener responseListener, Context context, int reRunTaskCount) {
        this(responseListener,context);
        this.reRunTaskCount=reRunTaskCount;
    }

    /**
     * A forced URL replaces every computed URL in prepareRequest and must end with a slash,
     * because the message type is appended to it directly.
     */
    public SendMessageTask(OnTaxiServiceResponseListener responseListener, Context context, String serviceUrl, boolean saveForcedServiceUrl) {
        this(responseListener,context);
        this.forcedServiceUrl = serviceUrl;
        this.saveForcedServiceUrl = saveForcedServiceUrl;
    }

    /**
     * An explicit Ekstra listener overrides the one that the delegated constructor may have taken
     * from the response listener.
     */
    public SendMessageTask(OnTaxiServiceResponseListener responseListener, OnTaxiServiceEkstraListener ekstraListener, Context context) {
        this(responseListener,context);
        try {
            mEkstraListener = ekstraListener;
        } catch (Exception e) {

        }
    }

    /**
     * Returns the host without scheme and updates currentConnection and currentAlternateHostId as
     * side effects; in Ekstra mode it may block on two network calls.
     */
    private String getServiceHostURLByLocation() {
        String startHost=AppSettings.getHost();
        if (!AppSettings.getEnableEkstraMode()) {
            currentConnection=startHost;
            return currentConnection;
        }

        // While an order is in progress, stay on the current host
        if ((Model.currentState!=null && Model.currentState!=Model.SessionState.WithoutOrder)) {
              return currentConnection;
        }

        Location locationFrom = new Location("myCurrentLocation");
        locationFrom.setLatitude(locationLat);
        locationFrom.setLongitude(locationLon);

        // A refresh also happens when Model.alternateHosts is null, even if this class still holds
        // a fresh list.
        if (alternateHosts==null||Model.alternateHosts==null || (System.currentTimeMillis()-alternateHostFilledTime)>(60000*5) ) //just if null, or expired after 5 min
            fillAlternateHosts();

        // A failed fetch leaves the list null, so the start host is used and no tariff is
        // requested.
        if (alternateHosts==null) {
            currentConnection=startHost;
            return currentConnection;
        }

        // Both values are reset before matching so that a host chosen on an earlier call does not
        // persist when nothing matches now.
        currentConnection = startHost;
        currentAlternateHostId = 0;
        // Coordinates that are zero or negative skip matching entirely and stay on the start host.
        if (locationLat>0 && locationLon>0) {
            // The first enabled host whose range contains the location wins, so the order of the
            // server's list decides overlaps.
            for (AlternateHost alternateHost : alternateHosts) {
                if (alternateHost!=null && alternateHost.IsEnabled) {
                    if (alternateHost.isLocationInRange(locationFrom)) {
                        currentConnection = alternateHost.ConnectionUrl;
                        currentAlternateHostId=alternateHost.IdAlternateHost;
                        break;
                    }
                }
            }
        }



        // Any alternate host other than the start host fetches the tariff on every call; the start
        // host fetches it only when none is cached or the cached id differs.
        if (companyTariff==null || companyTariff.IdCompany!=currentAlternateHostId || !startHost.equalsIgnoreCase(currentConnection))
            fillCompanyTariff();

        // An alternate host with an empty ConnectionUrl falls back to the start host, but only
        // after the tariff decision above has used the empty value.
        if (currentConnection.equals(""))
            currentConnection = startHost;



        return currentConnection;
    }

    /**
     * Blocks the calling thread for up to 5 s to connect and 5 s per read, posting no body.
     */
    private void fillAlternateHosts() {
        Log.d(TAG, "fillAlternateHosts");
        String mainConnectionURL = "https://" + AppSettings.getEkstraWsHost() + "NetCabAppServer.asmx/" + "GetAlternateConnections";

        URL url = null;
        try {
            url = new URL(mainConnectionURL);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);

            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-type", "application/json; charset=utf-8");

            connection.connect();

            // A non-200 status leaves the list null and does not update the timestamp, so the next
            // lookup tries again.
            if (connection.getResponseCode() == 200)
            {
                BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line).append("\n");
                }
                r.close();


                JSONObject object = new JSONObject(total.toString());
                JSONArray jsonArray = object.getJSONArray("d");

                // Each element of the "d" array becomes one AlternateHost, keeping server order
                // for the matching loop.
                alternateHosts = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject objectElement = jsonArray.getJSONObject(i);
                    AlternateHost alternateHost = new AlternateHost(objectElement);
                    alternateHosts.add(alternateHost);
                }

                if (mEkstraListener!=null)
                mEkstraListener.onAlternateHostsFilled(alternateHosts);

                alternateHostFilledTime=System.currentTimeMillis();
            } else {
                alternateHosts=null;
            }
            connection.disconnect();
        } catch (Exception e) {
            alternateHosts=null;
            Log.e("err", "fillAlternateHosts", e);
        }
    }
    /**
     * Blocking POST of {"idCompany": currentAlternateHostId}; an id of 0 requests the tariff for
     * the start host.
     */
    private void fillCompanyTariff() {
        String mainConnectionURL = "https://" + AppSettings.getEkstraWsHost() + "NetCabAppServer.asmx/" + "GetCompanyDefaultTariff";

        URL url = null;
        try {
            url = new URL(mainConnectionURL);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-type", "application/json; charset=utf-8");

            JSONObject params = new JSONObject();
            params.put("idCompany", currentAlternateHostId);

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(params.toString());
            writer.flush();
            writer.close();
            os.close();

            // No status check here: on an HTTP error status getInputStream throws, and the catch
            // below clears the tariff.
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"), 8);
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr).append("\n");
            streamReader.close();
            connection.disconnect();

            JSONObject object = new JSONObject(responseStrBuilder.toString());
            // The tariff is read from the "d" object; a missing key throws and is handled as a
            // failed fetch.
            companyTariff=new CompanyTariff(object.getJSONObject("d"));


            if (mEkstraListener!=null)
                mEkstraListener.onPriceListUpdated(companyTariff);
        } catch (Exception e) {
            companyTariff=null;
            Log.e("err", "fillCompanyTariff", e);
        }
    }

    void setProgressListener(OnTaxiServiceProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * The client is built lazily and once per task instance, with 30 s timeouts, no proxy and
     * BASIC request logging.
     */
    private OkHttpClient getHttpClient() {
        // If the client doesn't exist, create it
        if (mClient == null) {

            HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
            logger.setLevel(HttpLoggingInterceptor.Level.BASIC);

            mClient = new OkHttpClient.Builder()
                    .addInterceptor(logger)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .proxy(Proxy.NO_PROXY)
                    .build();
        }
        return mClient;
    }

    /**
     * One callback per instance, created lazily; both paths end in parseResponse, which reads the
     * mMessage set by prepareRequest.
     */
    private Callback getCallback() {
        if (mCallback == null) {
            mCallback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Failures are reported as a service error; an unresolved host is tried again
                    executionFailedDueToUnresolvedHost = e instanceof UnknownHostException;
                    try {
                        parseResponse(null);
                    } catch (IOException ignored) {
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    parseResponse(response);
                }
            };
        }
        return mCallback;
    }



    /**
     * Runs on OkHttp's thread for execute and on the caller's thread for executeSynchronously; a
     * null response stands for a transport failure.
     */
    private TaxiMessageResponse parseResponse(Response response) throws IOException {
        // Starts from the message's default response, so a parse failure still returns and
        // delivers an object marked SERVICE_ERROR.
        TaxiMessageResponse parsedResponse = mMessage.parseResponseFromJson(null);

        StringBuilder result = new StringBuilder();

        // A non-200 status or a null response leaves the text empty, and parsing "" throws, which
        // sends the call into the error branch below.
        if (response != null && response.code() == 200 && response.body() != null) {
            result.append(response.body().string());
        }
        if (response != null)
            response.close();
        try {
            JSONObject json = new JSONObject(result.toString());
            JSONArray jsonArray;

            // These messages expect the "d" value to be a JSON array.
            if ((mMessage instanceof GetData) ||
                    (mMessage instanceof GetRouteBetweenPoints) ||
                    (mMessage instanceof GetNearestAddressByName) ||
                    (mMessage instanceof GetNearestAddress) ||
                    (mMessage instanceof GetOrderHistory) ||
                    (mMessage instanceof GetActiveVehiclesRequest) ||
                    (mMessage instanceof GetActiveTargetsByVehicleRequest) ||
                    (mMessage instanceof GetActiveTargetsByDriverRequest) ||
                    (mMessage instanceof GetWaitingTargets)  ) {
                jsonArray = json.getJSONArray("d");
                parsedResponse = mMessage.parseResponseFromJsonArray(jsonArray);
            } else if
                ((mMessage instanceof GetDefaultTariff) ||
                    (mMessage instanceof UserHasCompanyOrders) ||
                    (mMessage instanceof MobileAppTargetHasNoTaxi) ||
                    (mMessage instanceof GetDriverImage) ||
                    (mMessage instanceof UpdateFirebaseInstanceId) ||
                    (mMessage instanceof GetCanceledTargetStatus) ||
                    mMessage instanceof HandleWaitingTarget ||
                    mMessage instanceof PayWithTaxiBlok
            ) {
                // These messages parse the whole top-level object themselves.
                parsedResponse = mMessage.parseResponseFromJson(json);
            } else {
                // All other messages expect "d" to be a JSON object.
                JSONObject jsonMainObject = json.getJSONObject("d");
                parsedResponse = mMessage.parseResponseFromJson(jsonMainObject);
            }
        } catch (Exception e) {
            Log.d(TAG, "SERVICE_ERROR");
            //-----Mint-----
            e.printStackTrace();
            // The error is recorded on the default response, and the Mint transaction is cancelled
            // with the exception details.
            if (parsedResponse!=null)
            parsedResponse.setResponse(OnTaxiServiceProgressListener.SERVICE_ERROR);
            if (mProgressListener != null) {
                mProgressListener.onProgressChanged(OnTaxiServiceProgressListener.SERVICE_ERROR);
            }
            HashMap<String, Object> extraData = new HashMap<>();
            extraData.put( "Exception Message" , e.getMessage());
            extraData.put( "Exception Stack trace" , e.getStackTrace());
            Mint.transactionCancel(mTransactionId, "SERVICE_ERROR", extraData);
            //-----Mint End-----
        }

        // SERVICE_RESPONSE_RECIEVED is reported even after SERVICE_ERROR, so a progress listener
        // sees both on failure.
        if (mProgressListener != null) {
            mProgressListener.onProgressChanged(OnTaxiServiceProgressListener.SERVICE_RESPONSE_RECIEVED);
        }
        Mint.transactionStop(mTransactionId);

        // For the two Ekstra user messages the status is forced to SERVICE_CONNECTED, and this
        // also overrides an earlier SERVICE_ERROR.
        if (mMessage instanceof AddAppUserLocallyForEkstra&&parsedResponse!=null)
            parsedResponse.setResponse(OnTaxiServiceProgressListener.SERVICE_CONNECTED);

        if (mMessage instanceof AddAnonymousAppUserLocallyForEkstra&&parsedResponse!=null)
            parsedResponse.setResponse(OnTaxiServiceProgressListener.SERVICE_CONNECTED);

        // An unresolved host is retried up to 3 times: counts 0, 1 and 2 each schedule a new task,
        // and the task with count 3 reports its result, so there are at most 4 attempts.
        if (executionFailedDueToUnresolvedHost && reRunTaskCount<3){
            reRunTaskCount++;

            // The retry runs 500 ms later as a new task built from the response listener and
            // context only, so any forced URL or explicit Ekstra listener is not carried over.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Log.d(TAG, "executing " +mMessage.getType(true) +" for the "+(reRunTaskCount+1)+". time");
                new SendMessageTask(mResponseListener, mContext, reRunTaskCount).execute(mMessage);
            }, 500);

            // While a retry is pending the listener is not called, and the caller gets null.
            return null;
        }



        // The listener is called on the main looper, including when this method was reached
        // through executeSynchronously.
        if (mResponseListener != null) {
            TaxiMessageResponse finalParsedResponse = parsedResponse;
            new Handler(Looper.getMainLooper()).post(() -> {
                mResponseListener.onResponse(mMessage, finalParsedResponse);
            });
        }

        return parsedResponse;

    }

    /**
     * Must run before parseResponse, because it stores the message in mMessage and starts the Mint
     * transaction that parseResponse stops.
     */
    private String prepareRequest(TaxiMessage message) {
        String mainConnectionURL;
        Log.d(TAG, "started fetching data");

        mainConnectionURL = "https://" + getServiceHostURLByLocation() + "/NetCabAppServer.asmx/";

        // oldURL is static, so a host change is detected across separate tasks, not just within
        // one.
        if (!oldURL.equals(mainConnectionURL))
        {
            try {
                Log.d(TAG, "Switching to " + mainConnectionURL);
                if (mEkstraListener!=null)
                    mEkstraListener.onAlternateHostChanged();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        oldURL = mainConnectionURL;

        mMessage = message;

        // The transaction starts before the main-host override and the forced URL are applied, so
        // it covers the request whichever host is used.
        mTransactionId = Mint.transactionStart(mMessage.getType(true));

        if (AppSettings.getEnableEkstraMode()) {
            final String msgType=mMessage.getType(true);
            // These methods always go to the main Ekstra host
            List<String> mainHostMethods =  new ArrayList<String>() {{
                add("Login");
                add("LogOff");
                add("Register");
                add("UpdateUserStatus");
                add("ResendValidation");
                add("ResetPassword");
                add("AddAnonymousAppUserLocallyForEkstra");
            }};
            if(mainHostMethods.contains(msgType)){
                mainConnectionURL = "https://" + AppSettings.getEkstraWsHost() + "/NetCabAppServer.asmx/";
            }
        }

        // A forced URL takes precedence over both the location-based host and the main-host
        // methods.
        if (forcedServiceUrl != null) {
            mainConnectionURL = forcedServiceUrl;
            if (saveForcedServiceUrl) {
                currentConnection = mainConnectionURL.replace("https://", "").replace("/NetCabAppServer.asmx/", "");
            }
        }
        if (mProgressListener != null) {
            mProgressListener.onProgressChanged(OnTaxiServiceProgressListener.SERVICE_CONNECTED);
        }
        return mainConnectionURL;
    }

    /**
     * Sends the message the same way as execute, which starts its own thread.
     */
    public void executeOnExecutor(Executor executor, TaxiMessage message) {
        execute(message);
    }

    /**
     * Returns at once; host selection, which may involve blocking fetches, and the request both
     * start on a new thread.
     */
    public void execute(TaxiMessage message) {


        new Thread(() -> {
            String url = prepareRequest(message);

            // A forced URL without an http or https scheme ends the task with no request and no
            // listener callback.
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                return;

            try {

                // The message type is appended to the base URL, for example
                // ".../NetCabAppServer.asmx/" plus "Login"; a JSONException from toJson is only
                // printed, so no callback follows.
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mMessage.toJson());
                Request request = new Request.Builder()
                        .url(url + mMessage.getType(true))
                        .post(body)
                        .build();
                Call call = getHttpClient().newCall(request);
                call.enqueue(getCallback());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }


    /**
     * Runs host selection and the HTTP call on the caller's thread and returns the parsed
     * response, while the listener also receives it on the main thread.
     */
    public TaxiMessageResponse executeSynchronously(TaxiMessage message) {
        String url = prepareRequest(message);

        TaxiMessageResponse parsedResponse;


        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mMessage.toJson());
            Request request = new Request.Builder()
                    .url(url + mMessage.getType(true))
                    .post(body)
                    .build();
            Response response = getHttpClient().newCall(request).execute();
            parsedResponse = parseResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
            // A transport or serialization failure returns null without calling parseResponse, so
            // no listener callback or progress update follows.
            parsedResponse = null;
        }

        return parsedResponse;
    }


}
