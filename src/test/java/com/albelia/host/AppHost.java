package com.albelia.host;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.utils.database.AppStringRepo;
import com.albelia.utils.database.DatabaseHelper;
import com.albelia.utils.database.PageContentRepo;

import org.json.JSONObject;

import standin.StandInServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * The host's part of a run: one backend stand-in on a free local port, and the app's own server
 * settings (the ones the splash screen's debug dialog sets) pointed at it.
 */
public class AppHost {

    private static StandInServer sServer;

    public static synchronized StandInServer server() {
        if (sServer == null) {
            try {
                sServer = StandInServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        APIMethod.SERVER_URL_MANUALLY = sServer.baseUrl() + "/mobileApi";
        APIMethod.CHANGE_SERVER_URL_MANUALLY = true;
        APIMethod.PCI_SERVER_URL_MANUALLY = sServer.baseUrl();
        APIMethod.CHANGE_SERVER_PCI_URL_MANUALLY = true;
        return sServer;
    }

    /** A plain GET on the stand-in, e.g. the till's own endpoint (the restaurant side, no part of the app). */
    public static String get(String pathAndQuery) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server().baseUrl() + pathAndQuery).openConnection();
            InputStream in = connection.getInputStream();
            try {
                return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes a new user at the stand-in (PIN 1234), with a Visa card when asked, through the
     * server's own calls and a cookie jar of its own, so the app's session stays untouched.
     */
    public static void newUser(String email, boolean withCard) {
        try {
            java.net.CookieManager jar = new java.net.CookieManager();
            post(jar, "/mobileApi/register", "FName=Test&LName=User&DOB=&Pass=1234&Locale=en_US&Username=" + email);
            post(jar, "/mobileApi/login", "Pass=1234&Locale=en_US&Username=" + email);
            if (withCard) {
                String token = new JSONObject(post(jar, "/mobileApi/GetAcceesTokenMPI", "")).getString("token");
                HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + "/PaymentManager/InsertCreditCard").openConnection();
                c.setRequestProperty("token", token);
                send(c, "cardNumber=4111111111111111&expMonth=12&expYear=2030&cvv=123");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String post(java.net.CookieManager jar, String path, String form) throws Exception {
        URL url = new URL(server().baseUrl() + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        for (java.net.HttpCookie cookie : jar.getCookieStore().getCookies()) {
            c.addRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
        }
        String body = send(c, form);
        jar.put(url.toURI(), c.getHeaderFields());
        return body;
    }

    private static String send(HttpURLConnection c, String form) throws IOException {
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        InputStream in = c.getInputStream();
        try {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    /** Waits until the app's start-up loader has stored the server's app strings and page addresses over the asset seeds. */
    public static void awaitAppStrings(Context context) {
        try {
            JSONObject strings = new JSONObject(get("/mobileApi/appStrings"));
            String faq = new JSONObject(get("/mobileApi/getPageContent")).getJSONObject("Content").getString("FAQ");
            AppStringRepo repo = DatabaseHelper.getInstance(context).getAppStringRepo();
            PageContentRepo pages = DatabaseHelper.getInstance(context).getPageContentRepo();
            long end = System.currentTimeMillis() + 20000;
            while (!strings.getString("blockAppMsg").equals(repo.getDataByAppStringKey("blockAppMsg"))
                    || !strings.getString("minAllowedVersionAndroid").equals(repo.getDataByAppStringKey("minAllowedVersionAndroid"))
                    || !faq.equals(pages.getDataByPageContentKey("FAQ"))) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("app strings or pages not loaded from the server");
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
