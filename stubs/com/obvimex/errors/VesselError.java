// Stand-in for the Vessel SDK's VesselError: only the members this app calls.
package com.obvimex.errors;

public class VesselError extends Exception {

    public VesselError(String message) {
        super(message);
    }

    public VesselError(String message, Throwable cause) {
        super(message, cause);
    }
}
