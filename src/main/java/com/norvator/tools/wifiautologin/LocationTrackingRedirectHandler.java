package com.norvator.tools.wifiautologin;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * An Extension to the DefaultRedirectHandler to be able to get at the last
 * location.
 */
public class LocationTrackingRedirectHandler extends DefaultRedirectHandler {
    /**
     * The URI from the most recent redirect, or null before any redirect or after
     * clearLastLocation. Access is synchronized so readers on other threads see the latest value.
     */
    private URI lastLocation = null;

    public LocationTrackingRedirectHandler() {
        super();
    }

    /**
     * Records the location when a redirect is processed.
     */
    @Override
    synchronized public URI getLocationURI(HttpResponse response,
            HttpContext context)
                    throws ProtocolException {
        // If super throws, the previous location is kept.
        lastLocation = super.getLocationURI(response, context);
        return lastLocation;
    }

    synchronized public URI getLastLocation() {
        return lastLocation;
    }

    synchronized public void clearLastLocation() {
        lastLocation = null;
    }

}
