/*
 * Network callback that, once enabled with a context, registers itself with the system
 * connectivity service for networks that have cellular or Wi-Fi transport. The request is built
 * once in the constructor and reused on each enable call.
 */
package com.renvorio.android.arziroqrplus.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

public class ConnectionStateMonitor extends ConnectivityManager.NetworkCallback{

        final private NetworkRequest networkRequest;
        private Context context;

        /**
         * Several transport types in one NetworkRequest are alternatives, so a network matches
         * when it has either cellular or Wi-Fi transport.
         */
        public ConnectionStateMonitor() {
            networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
        }

        /**
         * Stores the context before registering. When getSystemService returns null, storing it is
         * all that happens and no callback is registered.
         */
        public void enable(Context context) {
            this.context = context;
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager!=null){
                connectivityManager.registerNetworkCallback(networkRequest, this);
            }
        }

        @Override
        public void onAvailable(Network network) {
        }

    }
