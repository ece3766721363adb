/*
 * Checks for a usable network by scanning the device's interfaces for one that is up and is not
 * loopback.
 */
package com.fensanex.barabara_bere;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isConnected() {
		boolean connected = false;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// The loop stops at the first match; a null enumeration or a SocketException leaves
			// the result false.
			while (interfaces != null && interfaces.hasMoreElements() && !connected) {
				NetworkInterface networkInterface = interfaces.nextElement();
				connected = networkInterface.isUp() && !networkInterface.isLoopback();
			}
		}
		catch (SocketException e) {
		}
		return connected;
	}
}
