/*
 * Reports an engine type and server address for an id to a Listener, through an AsyncTask that
 * start() launches. The background step hands back no EngineVersionInfo, so onPostExecute
 * substitutes ENGINETYPE.pg with RecoLivePGImpl.P2P_SERVER before calling the listener on the main
 * thread.
 */
package com.weltarix.p2p.impl;

import android.os.AsyncTask;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class EngineVersionChecker {
    static final String TAG = "EngineVersionChecker";
    String id;
    Listener listener;

    /**
     * The id is passed back unchanged as the tag argument of onEngineTypeDetected, so a caller can
     * tell which check a callback answers.
     */
    public EngineVersionChecker(String id, Listener listener) {
        this.id = id;
        this.listener = listener;
    }

    /**
     * Each call builds a new task because an AsyncTask instance can be executed only once; calling
     * start twice gives two callbacks.
     */
    public void start() {
        RequestTask task = new RequestTask();
        task.execute();
    }

    public interface Listener {
        // if detect fail, type = pg, serverAddress = default p2p server
        void onEngineTypeDetected(String tag, ENGINETYPE type, String serverAddress);
    }

    public enum ENGINETYPE {
        pg, unknown
    }

    /**
     * Holds the result carried from doInBackground to onPostExecute.
     */
    public static class EngineVersionInfo {
        public EngineVersionInfo(ENGINETYPE type, String serverAddress) {
            this.type = type;
            this.serverAddress = serverAddress;
        }

        public ENGINETYPE type;
        public String serverAddress;
    }

    class RequestTask extends AsyncTask<String, String, EngineVersionInfo> {
        @Override
        protected EngineVersionInfo doInBackground(String... uri) {
            return null;
        }

        @Override
        protected void onPostExecute(EngineVersionInfo result) {
            // With no listener the result is dropped and nothing else happens.
            if (listener != null) {
                if (result == null) {
                    result = new EngineVersionInfo(ENGINETYPE.pg, RecoLivePGImpl.P2P_SERVER);
                }
                listener.onEngineTypeDetected(id, result.type, result.serverAddress);
            }
        }
    }

    public static void main(String[] args) throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException, KeyManagementException   {

    }

    private enum Fields {
        use_new_p2p, errno, errmsg, p2p_service, device_id, enable_new
    }

}
