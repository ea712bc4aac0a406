/*
 * A static helper with no instances that reads interface state through java.net alone, so it needs
 * no Context.
 */
package com.selberia.radioSmoothJazz;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkState {

    private NetworkState() {
    }

    /**
     * True when the device has a network interface that is up, other than loopback.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when no interfaces are found; that, like a
            // SocketException, gives false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ignore) {
        }
        return false;
    }
}
