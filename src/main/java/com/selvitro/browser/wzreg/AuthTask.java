/*
 * Asks a token service, on a background thread, for an access token, a user id and a list of
 * servers (name, host, port, country code), sending device details that depend on the phone and
 * account permission flags passed in. The constructor reads the saved token and id from the "th"
 * shared preferences and gathers system info. doInBackground tries the request up to three times
 * until a non-empty body arrives, parses it and updates the saved token and id. onPostExecute then
 * hands the server list to the listener on the UI thread; context and listener are held through
 * weak references and skipped once cleared.
 */
package com.selvitro.browser.wzreg;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthTask extends AsyncTask<Void, Void, Void> {
    private static final String URL = "https://api.browser-vendor.example/get-token?";
    private static final String SP_NAME           = "th";
    private static final String SP_TOKEN_KEY      = "token";
    private static final String SP_ID_KEY        = "id";
    private static final String JSON_UID_KEY    = "id";
    private static final String JSON_TOKEN_KEY    = "token";
    /**
     * Total tries in doInBackground; a refused, timed-out or failed request returns an empty
     * string and is tried again.
     */
    private static final int    ATTEMPT_COUNT = 3;
    /**
     * Connect and read timeout in milliseconds.
     */
    private static final int    TIME_OUT          = 5000;

    private final WeakReference<Context>                    mContext;
    private final WeakReference<ServersListDownloadedListener> mSrvListListener;
    /**
     * Stays null when the body can't be parsed or has no servers array, and the listener then
     * receives null.
     */
    private       ArrayList<ServerDescription>                  mSrvList;
    private String mBaseUrl;

    /**
     * An empty value means no token, and getJSONString then leaves the token parameter out.
     */
    private String mToken = "";
    private String mUID;
    private String mPhoneNumber;
    private String mDeviceId;
    private String mAccount;
    private String mOsId;
    private String mModel;
    /**
     * Set by getJSONString on any status but 200 and reset at the start of each try, so only the
     * last try counts; it makes parseJson store the empty token and id.
     */
    private boolean mRefused;

    boolean mPhonePermsGranted;
    boolean mAccountPermsGranted;

    public AuthTask(Context context, ServersListDownloadedListener srvListListener,
                    boolean phonePermsGranted,
                    boolean accountPermsGranted) {
        mPhonePermsGranted   = phonePermsGranted;
        mAccountPermsGranted = accountPermsGranted;
        Log.d("AuthTask","Cosructor start");

        mContext = new WeakReference<>(context);
        mSrvListListener = new WeakReference<>(srvListListener);
        mBaseUrl = URL;
        // Sent as osid in every request.
        mOsId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        mToken = loadToken(context);
        mUID = loadId(context);
        // Runs after the permission flags are set, because they decide whether device id, phone,
        // model and account are read or left empty.
        getSysInfo(context);
        Log.d("AuthTask","Cosructor end");
    }

    private String getJSONString() {
        int           responseCode;
        HttpURLConnection urlConnection   = null;
        URL           urlToRequest;
        StringBuffer  response            = null;
        String        str                 = "";
        String        newLine             = System.getProperty("line.separator");

        mRefused = false;
        try {
            Log.d("AuthTask","get JSON STRIN");
            // A saved token goes first in the query; without one the server is asked without it.
            // mModel is not passed through encode because getSysInfo already encoded it.
            if (!mToken.isEmpty()) {
                urlToRequest = new URL(mBaseUrl +
                                       String.format(
                        "token=%s&account=%s&devid=%s&phone=%s&devModel=%s&platform=android&locale=%s&osid=%s",
                        encode(mToken),
                        encode(mAccount),
                        encode(mDeviceId),
                        encode(mPhoneNumber),
                        mModel,
                        Locale.getDefault().getLanguage(),
                        encode(mOsId)));
            } else {
                urlToRequest = new URL(mBaseUrl +
                                       String.format(
                                               "account=%s&devid=%s&phone=%s&devModel=%s&platform=android&locale=%s&osid=%s",
                                               encode(mAccount),
                                               encode(mDeviceId),
                                               encode(mPhoneNumber),
                                               mModel,
                                               Locale.getDefault().getLanguage(),
                                               encode(mOsId)));
            }
            // Logs only the base URL, not the query holding the device details.
            Log.d("AuthTask", "Url:" + mBaseUrl);

            urlConnection = (HttpURLConnection) urlToRequest.openConnection();
            urlConnection.setConnectTimeout(TIME_OUT);
            urlConnection.setReadTimeout(TIME_OUT);

            // getResponseCode sends the request; any code but 200 counts as a refusal.
            responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader bufReader =
                        new BufferedReader(
                                new InputStreamReader(
                                        urlConnection.getInputStream()));

                response = new StringBuffer("");
                // Lines are joined again with the platform line separator, which the JSON parser
                // treats as whitespace.
                while ((str = bufReader.readLine()) != null) {
                    response.append(str)
                            .append(newLine);
                }
                bufReader.close();
            } else {
                Log.d("AuthTask","Connection error code:" + responseCode);
                mRefused = true;
                return "";
            }
        } catch (SocketTimeoutException ex) {
            // A timeout returns empty without setting mRefused, so the saved token survives.
            Log.d("AuthTask","Timeout exeption: " + ex.getMessage());
            return "";
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.d("AuthTask","IOException exeption: " + ex.getMessage());
            // a body cut off by the error is no answer
            return "";
        } finally {
            // Runs on every path, the early returns included.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Only the 200 path reaches this line, and there response has been filled.
        return response == null ? "" : response.toString();
    }

    /** A query value, with "+", "&" and other reserved characters escaped; null stays "null". */
    private static String encode(String value) throws UnsupportedEncodingException {
        // Example: "a+b&c" becomes "a%2Bb%26c", and a space becomes "+".
        return URLEncoder.encode(String.valueOf(value), "utf-8");
    }

    private void getSysInfo (Context context) {
        if (mPhonePermsGranted) {
            Log.d("AuthTask","PHONE GRANTED");
            mDeviceId = DeviceInformer.getDeviceID(context);
            mPhoneNumber = DeviceInformer.getPhoneNumber(context);
            try {
                // Encoded here, so getJSONString inserts mModel as is; if encoding fails, the
                // literal "unresolved" is sent.
                mModel = URLEncoder.encode(DeviceInformer.getDeviceName(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mModel = "unresolved";
            }
        } else {
            Log.d("AuthTask","PHONE NOT GRANTED");
            // Without phone permission the device id, phone number and model go out as empty
            // strings.
            mModel = "";
            mPhoneNumber = "";
            mDeviceId = "";
        }
        if (mAccountPermsGranted) {
            Log.d("AuthTask","ACCOUNT GRANTED");
            mAccount = DeviceInformer.getAccount(context);
        } else {
            Log.d("AuthTask","ACCOUNT NOT GRANTED");
            mAccount = "";
        }
    }

    private String loadId(Context context) {
        // Mode 0 is Context.MODE_PRIVATE; when no id is saved, the literal "androidDefId" is
        // returned.
        return context.getSharedPreferences(SP_NAME, 0)
                .getString(SP_ID_KEY, "androidDefId");
    }

    private String loadToken(Context context) {
        Log.d("AuthTask","load token");
        // Empty when nothing is saved, so the first request goes out without a token.
        return context.getSharedPreferences(SP_NAME, 0)
                .getString(SP_TOKEN_KEY, "");
    }

    private void parseJson(String jsonString) {
        Log.d("AuthTask","parse string");
        String          token            = "";
        String          id               = "";
        JSONObject      jsonData;
        JSONArray       jsonServersArray;

        try {
            jsonData = new JSONObject(jsonString);

            if (jsonData != null) {
                if (jsonData.has(JSON_TOKEN_KEY)) {
                    token = jsonData.getString(JSON_TOKEN_KEY);
                }
                // Token and id are read independently; a missing key leaves "" in place.
                if (jsonData.has(JSON_UID_KEY)) {
                    id = jsonData.getString(JSON_UID_KEY);
                }
            }

            // A missing servers array throws here, which skips the list but keeps the token and id
            // already read for the saving step below.
            jsonServersArray = jsonData.getJSONArray("servers");
            Log.d("PROXYLST", "begin parsing server list");

            int len = jsonServersArray.length();
            mSrvList = new ArrayList<>();

            for (int i = 0; i < len; i++) {
                JSONObject data = jsonServersArray.getJSONObject(i);
                ServerDescription server = new ServerDescription();

                // Each field is required: an entry missing name, host, port or code throws and
                // ends the loop, leaving mSrvList with only the entries before it.
                server.name = data.getString("name");
                server.host = data.getString("host");
                server.port = data.getString("port");
                server.countryCode = data.getString("code");

                mSrvList.add(server);
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.d("PROXYLST", "parsce exception" + ex.getMessage());
        }

        if (mContext != null) {
            Context c = mContext.get();
            // A refusal (a code other than 200) wipes the token and id, so the next start asks
            // without a token; no answer, or a 200 answer without a token, keeps those saved before.
            if (c != null && (!token.isEmpty() || mRefused)) {
                saveToken(c, token);
                saveId(c, id);
            }
        }

        // The in-memory values are replaced even when the stored ones were kept, so after a failed
        // run mToken is empty.
        mToken = token;
        mUID = id;
    }

    private void saveId(Context context, String id){
        // commit writes synchronously; parseJson calls it from doInBackground, off the UI thread.
        context.getSharedPreferences(SP_NAME, 0)
                .edit()
                .putString(SP_ID_KEY, id)
                .commit();
    }

    private void saveToken(Context context, String token){
        Log.d("AuthTask","save token");
        context.getSharedPreferences(SP_NAME, 0)
                .edit()
                .putString(SP_TOKEN_KEY, token)
                .commit();
    }

    @Override
    protected Void doInBackground(Void... params) {

        String tmp = "";

        // Stops at the first non-empty body; after three empty results tmp stays "".
        for (int i = 0; i < ATTEMPT_COUNT; i++) {
            tmp = getJSONString();
            if ( !tmp.isEmpty()) {
                break;
            }
        }

        Log.d("WEBPROXY", "String length: " + tmp.length());

        // Runs even when every try failed: the empty string then fails to parse, mSrvList stays
        // null, and the saved token is wiped only if the last try was refused.
        parseJson(tmp);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        Log.d("AuthTask", "mUID" + mUID);
        // Runs on the UI thread; the listener receives null when no list was parsed.
        if (mSrvListListener != null) {
            ServersListDownloadedListener listener = mSrvListListener.get();
            //Notify UI thread
            if (listener != null) {
                listener.onServersListDownload(mSrvList);
                Log.d("PROXYLST", "list is sent to UI thread");
            }
        }
    }
}
