package src.filter.iwater;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls to the cloud server. Each one posts a form built from CloudParameter to the string
 * resource cloud_url followed by the action's name, and gives the server's JSON reply, or null
 * when the server can't be reached or does not answer with JSON. They block, so callers run them
 * off the UI thread.
 */
public class DeviceTranscation {
    private static final String TAG = "DeviceTranscation";
    private static final int TIMEOUT_MS = 10000;

    public DeviceTranscation() {
    }

    /** Asks the server to mail a new password to CloudParameter.emailcld. */
    public JSONObject User_forget_password(Context context) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("email", CloudParameter.emailcld);
        return post(context, "forget_password", form);
    }

    /**
     * The member of CloudParameter.emailcld, with the password login stored in record 1 (the server
     * answers a wrong one with its msg): data holds name, phone, address, machine, limits.
     */
    public JSONObject User_get_member_order(Context context) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("email", CloudParameter.emailcld);
        form.put("password", new ItemDAO(context).get(1).getPassword());
        return post(context, "get_member_order", form);
    }

    /** Adds a record of the meter's capacity, remaining water and unit, as last read. */
    public JSONObject User_upload_data(Context context) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("email", CloudParameter.emailcld);
        form.put("mache_mac", CloudParameter.mache_maccld);
        form.put("mache_name", CloudParameter.mache_namecld);
        form.put("total_water", CloudParameter.totalwatercld);
        form.put("water", CloudParameter.remainwater);
        form.put("water_units", CloudParameter.waterunitscld);
        return post(context, "upload_data", form);
    }

    /** How many records the member has: data.rawdata_count. */
    public JSONObject User_get_raw_records_count(Context context) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("email", CloudParameter.emailcld);
        form.put("mache_mac", CloudParameter.mache_maccld);
        return post(context, "get_raw_records_count", form);
    }

    /**
     * The records numbered count_start to count_end: data is an array of total_water, water,
     * water_units, add_time.
     */
    public JSONObject User_get_raw_records(Context context) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("email", CloudParameter.emailcld);
        form.put("mache_mac", CloudParameter.mache_maccld);
        form.put("count_start", CloudParameter.count_start);
        form.put("count_end", CloudParameter.count_end);
        return post(context, "get_raw_records", form);
    }

    /**
     * POSTs the form, URL-encoded, and parses the reply (an error status's body too, since the
     * server explains itself in msg). Null on any network or JSON failure.
     */
    private JSONObject post(Context context, String action, Map<String, String> form) {
        HttpURLConnection connection = null;
        try {
            byte[] body = encode(form).getBytes(StandardCharsets.UTF_8);
            URL url = new URL(context.getString(R.string.cloud_url) + action);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }

            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                Log.e(TAG, action + ": HTTP " + code + " without a body");
                return null;
            }
            String reply;
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                reply = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
            Log.e(TAG, action + ": HTTP " + code + " " + reply);
            return new JSONObject(reply);
        } catch (IOException | JSONException e) {
            Log.e(TAG, action + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(Map<String, String> form) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            String value = field.getValue() == null ? "" : field.getValue();
            sb.append(URLEncoder.encode(field.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }
}
