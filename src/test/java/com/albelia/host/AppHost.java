package com.albelia.host;

import com.albelia.api.APIMethod;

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

    /** Calls the till's own endpoint of the stand-in (the restaurant side, no part of the app). */
    public static String till(String pathAndQuery) {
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
}
