/*
 * Sends a device token to a push server with a blocking JSON POST over Apache HttpClient. Both
 * methods follow the same steps. They build the endpoint from the jp.co.syrirex.push.server system
 * property, falling back to a fixed default host. They then put regId, appId and a numeric type
 * into a JSONObject, POST it, and keep the response body in the ret field. Each call waits on the
 * network, so callers need to run it off the main thread. ret and retFlg are instance fields, so
 * concurrent calls on one instance overwrite each other's results.
 */
package jp.co.syrirex.push;

import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncNotificationServer {
    private static final String TAG = "NotificationsAPI";
    /** System property naming the registration server, e.g. http://127.0.0.1:8080 */
    public static final String SERVER_PROPERTY = "jp.co.syrirex.push.server";

    /**
     * Holds the body of the last 200 response, or null after any other status; it is written to
     * the log at the end of each call.
     */
    private String ret = "";
    /**
     * Holds the outcome of the most recent call. It is reset to true at the start of each call and
     * set to false when the JSON or the POST fails.
     */
    private boolean retFlg = true;

    /**
     * 通知を受け取るためのユーザtokenを登録する。
     *
     * @param appId アプリID
     * @param regId regIg
     * @return 結果（falseの場合はエラー発生)
     */
    public boolean registUserId(String appId, String regId) {
        // Returns false when building the JSON or sending the request fails. A 404 or another
        // non-200 status still returns true, with ret left null.
        URI url = null;
        // The reset stops a failure from an earlier call on this instance from carrying over into
        // this one.
        retFlg = true;
        // 1.POSTのみ
        try {
            url = new URI(System.getProperty(SERVER_PROPERTY, "http://203.0.113.10") + "/async/async-gcm/regist-gcm");
            Log.d(TAG,"URLはOK:" + url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        //2.Jsonオブジェクトの作成
        JSONObject kv1 = new JSONObject();

        try {
            kv1.put("regId", regId);
            kv1.put("appId", appId);
            // The device type is always sent as the integer 2.
            kv1.put("device_type",2);
        } catch (JSONException e) {
            e.printStackTrace();
            return retFlg = false;
        }

        // For example, this produces a body such as
        // {"regId":"abc","appId":"app1","device_type":2}.
        String json = kv1.toString();
        Log.d(TAG,"jsonデータ：" + json);
        //3.Postの作成
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            // 5 送信
            Log.d(TAG,"POST開始");
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new StringEntity(json, "UTF-8"));
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept-Encoding", "application/json");
            httpPost.setHeader("Accept-Language", "en-US");

            // Executing with a ResponseHandler returns whatever the handler returns and lets the
            // client release the response entity.
            ret = httpClient.execute(httpPost, new ResponseHandler<String>() {
                public String handleResponse(HttpResponse response) throws IOException {
                    // This local ret shadows the field. It holds the body for 200 and stays null
                    // for 404 and every other status, and that value is what the field receives.
                    String ret = null;
                    Log.d(TAG,"レスポンスコード：" + response.getStatusLine().getStatusCode());

                    switch (response.getStatusLine().getStatusCode()) {
                        case HttpStatus.SC_OK:
                            Log.d(TAG,"レスポンス取得に成功");
                            HttpEntity entity = response.getEntity();
                            ret = EntityUtils.toString(entity, "UTF-8");
                            break;
                        case HttpStatus.SC_NOT_FOUND:
                            Log.d(TAG,"データが存在しない");
                            break;
                        default:
                            Log.d(TAG,"通信エラー");
                            break;
                    }
                    return ret;
                }
            });
        } catch (IOException e) {
            Log.d(TAG,"通信に失敗：" + e.toString());
            retFlg = false;
        }finally {
            // Each call creates its own client, and the finally block shuts down its connection
            // manager whether the POST succeeded or threw.
            httpClient.getConnectionManager().shutdown();
        }
        Log.d(TAG,"結果："+ ret);
        return retFlg;

    }

    /**
     * Follows the same flow and return rules as registUserId. The JSON differs only in using the
     * key "type" instead of "device_type".
     */
    public boolean unregistUserId(String appId, String regId) {
        URI url = null;
        retFlg = true;
        // 1.POSTのみ
        try {
            url = new URI(System.getProperty(SERVER_PROPERTY, "http://203.0.113.10") + "/async/async-gcm/regist-gcm");
            Log.d(TAG,"URLはOK:" + url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        //2.Jsonオブジェクトの作成
        JSONObject kv1 = new JSONObject();

        try {
            kv1.put("regId", regId);
            kv1.put("appId", appId);
            kv1.put("type",2);
        } catch (JSONException e) {
            e.printStackTrace();
            return retFlg = false;
        }

        String json = kv1.toString();
        Log.d(TAG,"jsonデータ：" + json);
        //3.Postの作成
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            // 5 送信
            Log.d(TAG,"POST開始");
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new StringEntity(json, "UTF-8"));
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept-Encoding", "application/json");
            httpPost.setHeader("Accept-Language", "en-US");

            ret = httpClient.execute(httpPost, new ResponseHandler<String>() {
                public String handleResponse(HttpResponse response) throws IOException {
                    String ret = null;
                    Log.d(TAG,"レスポンスコード：" + response.getStatusLine().getStatusCode());

                    switch (response.getStatusLine().getStatusCode()) {
                        case HttpStatus.SC_OK:
                            Log.d(TAG,"レスポンス取得に成功");
                            HttpEntity entity = response.getEntity();
                            ret = EntityUtils.toString(entity, "UTF-8");
                            break;
                        case HttpStatus.SC_NOT_FOUND:
                            Log.d(TAG,"データが存在しない");
                            break;
                        default:
                            Log.d(TAG,"通信エラー");
                            break;
                    }
                    return ret;
                }
            });
        } catch (IOException e) {
            Log.d(TAG,"通信に失敗：" + e.toString());
            retFlg = false;
        }finally {
            httpClient.getConnectionManager().shutdown();
        }
        Log.d(TAG,"結果："+ ret);
        return retFlg;

    }


}
