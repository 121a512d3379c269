/*
 * Answers from java.net.NetworkInterface whether any non-loopback interface is up; it does not
 * check that anything can be reached.
 */
package id.torratia.sholawatmuhammadnabina;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkChecker {

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException ex) {
        }
        return false;
    }
}
