package top.landatia.lilianan;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Client of the cloud ledger. The session token lives in its own preferences file, cloud_session,
 * because PetStore.resetForAccount clears all of pet_state. Any failure throws; callers catch it.
 */
final class CloudClient {
    private final SharedPreferences prefs;
    private final String base;

    CloudClient(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("cloud_session", Context.MODE_PRIVATE);
        base = context.getString(R.string.cloud_url);
    }

    boolean hasSession() { return !prefs.getString("token", "").isEmpty(); }
    /**
     * Signs in with a form body and keeps the token that the server answers; a refused sign-in
     * throws and keeps the old session.
     */
    void signIn(String email, String password) throws IOException { prefs.edit().putString("token", request("POST", "/signin", "application/x-www-form-urlencoded", "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))).commit(); }
    /**
     * The account's stored ledger, or null while it has none (the server answers 204).
     */
    JSONObject download() throws Exception { String text = request("GET", "/ledger", null, null); return text.isEmpty() ? null : new JSONObject(text); }
    void upload(JSONObject ledger) throws IOException { request("PUT", "/ledger", "application/json; charset=utf-8", ledger.toString()); }

    private String request(String method, String path, String type, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setRequestMethod(method); connection.setConnectTimeout(10000); connection.setReadTimeout(15000);
            connection.setRequestProperty("Authorization", "Bearer " + prefs.getString("token", ""));
            if (body != null) { connection.setDoOutput(true); connection.setRequestProperty("Content-Type", type);
                try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes("UTF-8")); } }
            int code = connection.getResponseCode(); if (code / 100 != 2) throw new IOException("HTTP " + code); if (code == 204) return "";
            try (InputStream in = connection.getInputStream()) { ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n); return bytes.toString("UTF-8"); }
        } finally { connection.disconnect(); }
    }
}
