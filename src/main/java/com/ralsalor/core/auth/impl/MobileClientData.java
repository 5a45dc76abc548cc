package com.ralsalor.core.auth.impl;

import com.ralsalor.core.auth.ext.Device;

import javax.servlet.http.HttpServletRequest;

/**
 * The mobile device of the current request, as its client names it in the x-wl-device-id,
 * x-wl-device-os and x-wl-device-model headers.
 */
public class MobileClientData {

	/** @return the device, or null when the request names none */
	public static Device getContextDevice() {
		HttpServletRequest request = AuthenticationContext.getCurrentRequest();
		String id = request == null ? null : request.getHeader("x-wl-device-id");
		if (id == null) {
			return null;
		}
		return new Device(id, request.getHeader("x-wl-device-os"), request.getHeader("x-wl-device-model"));
	}
}
