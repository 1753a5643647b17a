/*
 * Resets a Google Workspace user's password through the Admin SDK Directory API. A signed JWT from
 * the input is first exchanged at the OAuth token endpoint for an access token. That token then
 * authorizes a PUT of the caller's JSON body to the user's directory entry. Every outcome is
 * folded into a result object holding isResetDone and, on failure, errorMessage. The instance
 * method turns a failure into a RuntimeException that carries that message.
 */
package com.adventnet.passtrix.actions;

import com.adventnet.passtrix.utils.ConnectionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleAppsPasswordActions {

    private static final Logger LOGGER = Logger.getLogger(GoogleAppsPasswordActions.class.getName()); 
    private static final String TOKEN_URI = "https://oauth2.googleapis.com/token";
    private static final String GOOGLE_WORKSPACE_UPDATE_API_URL = "https://www.googleapis.com/admin/directory/v1/users/";
    /**
     * Input for changeRemotePassword, read through its jwt, accountName, reqBody and proxyDetails
     * keys.
     */
    private final JSONObject gappsPasswordActionData;

    public GoogleAppsPasswordActions(JSONObject gappsPasswordActionData) {
        this.gappsPasswordActionData = gappsPasswordActionData;
    }

    /**
     * Returns true on success and never returns false: a failed reset throws with the result's
     * message, so callers must catch RuntimeException.
     */
    public boolean changePassword() {
        JSONObject resultData = changeRemotePassword(gappsPasswordActionData);
        if (resultData.getBoolean("isResetDone")) {
            return true;
        } else {
            throw new RuntimeException(resultData.getString("errorMessage"));
        }
    }

    /**
     * Never throws: missing keys, network errors and unparsable responses all land in the outer
     * catch with a generic message. On success the result holds only isResetDone set to true, so
     * errorMessage exists only when isResetDone is false.
     */
    public static JSONObject changeRemotePassword(JSONObject data) {
        JSONObject resultData = new JSONObject();
        boolean isResetDone = false;
        // Each call's own message, copied into its result on failure.
        String errorMessage = "";
        try {
            String jwt = data.getString("jwt");
            String accountName = data.getString("accountName");
            String requestPayload = data.getString("reqBody");

            String accessToken = getAccessToken(jwt);
            // Null means the token endpoint refused.
            if (accessToken == null) {
                errorMessage = "Failed to get access token";
                resultData.put("isResetDone", isResetDone);
                resultData.put("errorMessage", errorMessage);
                return resultData;
            }
            //Proxy info if any
            JSONArray proxyDetails = data.getJSONArray("proxyDetails");
            // accountName is appended as-is as the final path segment, so it must be the user key
            // the Directory API looks up.
            URL url = new URL(GOOGLE_WORKSPACE_UPDATE_API_URL + accountName);
            // proxyDetails is required. getJSONArray throws if the key is absent, which ends in
            // the generic failure message.
            HttpURLConnection connection = ConnectionUtils.getHTTPSURLConnection(url, proxyDetails);
            connection.setRequestMethod("PUT");
            // Limits only connection setup, to 10000 ms, which is 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setDoOutput(true);

            // The body must be written and the stream closed before getResponseCode, which
            // completes the request and reads the status.
            try (OutputStream outputStream = connection.getOutputStream()) {
                byte[] input = requestPayload.getBytes(StandardCharsets.UTF_8);
                outputStream.write(input, 0, input.length);
            }

            int responseCode = connection.getResponseCode();
            LOGGER.log(Level.FINEST, "ResponseCode for password reset api: " + responseCode);
            StringBuilder responseBuilder = new StringBuilder();
            // Only 200 counts as success; any other status, including other 2xx codes, goes to the
            // error branch.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseBuilder.append(line);
                    }
                }
                isResetDone = true;
                LOGGER.log(Level.FINEST, "Password Changed in Google App for the user has been done: {0}"+accountName);
                resultData.put("isResetDone", isResetDone);
            } else {
                // The error body is read as JSON with an error.message field. A non-JSON body or a
                // missing field throws and falls to the outer catch's generic message.
                try (BufferedReader errorIn = new BufferedReader(new InputStreamReader(connection.getErrorStream()))) {
                    String line;
                    while ((line = errorIn.readLine()) != null) {
                        responseBuilder.append(line);
                    }
                    JSONObject jsonResponse = new JSONObject(responseBuilder.toString());
                    errorMessage = jsonResponse.getJSONObject("error").getString("message");
                    // A 401 replaces the API's own text, so a rejected or expired token is
                    // reported as Invalid Credentials.
                    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        errorMessage = "Invalid Credentials";
                    }
                    LOGGER.log(Level.INFO, "Password Changed in Google App for the user  has been Failed {0}"+accountName);
                    LOGGER.log(Level.INFO, "Password Changed in Google App API Response: {0}"+responseBuilder.toString());
                    resultData.put("isResetDone", isResetDone);
                    resultData.put("errorMessage", errorMessage);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in Reset password Google apps" + e.getMessage());
            errorMessage = "Failed to password reset for gapps";
            resultData.put("isResetDone", isResetDone);
            resultData.put("errorMessage", errorMessage);
        }
        return resultData;
    }

    /**
     * Uses the JWT bearer grant: the signed assertion is posted as a form, and the token is read
     * from access_token. Returns null on an unsuccessful reply. An IOException or a missing
     * access_token propagates to changeRemotePassword's catch.
     */
    private static String getAccessToken(String jwt) throws IOException {

        OkHttpClient client = new OkHttpClient();

        RequestBody requestBody = new FormBody.Builder()
                .add("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer")
                .add("assertion", jwt)
                .build();

        Request request = new Request.Builder()
                .url(TOKEN_URI)
                .post(requestBody)
                .build();

        Response response = client.newCall(request).execute();

        // isSuccessful covers status codes 200 through 299; anything else is logged with its body
        // and yields null.
        if (!response.isSuccessful()) {
            LOGGER.log(Level.INFO, "Failed to get access token: {0}"+response.body().string());
            return null;
        }

        String responseBody = response.body().string();
        JSONObject responseJson = new JSONObject(responseBody);
        String accessToken = responseJson.getString("access_token");
        LOGGER.log(Level.FINEST, "SuccessFully Generated the Access Token for the google apps Password Reset");
        return accessToken;
    }

}
