package com.jalvedex.cache;

import java.util.Vector;

/**
 * Handles the server commands it is registered for with SessionHost.registerCmds; the vector is
 * the whole message, [command, arguments...].
 */
public interface ConnectionDelegate {
	void handleServerResponse(Vector<Object> response);
}
