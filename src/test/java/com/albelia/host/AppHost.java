package com.albelia.host;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.utils.database.AppStringRepo;
import com.albelia.utils.database.DatabaseHelper;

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

    /** Waits until the app's start-up loader has stored the server's app strings over the asset seeds. */
    public static void awaitAppStrings(Context context) {
        try {
            JSONObject strings = new JSONObject(get("/mobileApi/appStrings"));
            AppStringRepo repo = DatabaseHelper.getInstance(context).getAppStringRepo();
            long end = System.currentTimeMillis() + 20000;
            while (!strings.getString("blockAppMsg").equals(repo.getDataByAppStringKey("blockAppMsg"))
                    || !strings.getString("minAllowedVersionAndroid").equals(repo.getDataByAppStringKey("minAllowedVersionAndroid"))) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("app strings not loaded from the server");
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
