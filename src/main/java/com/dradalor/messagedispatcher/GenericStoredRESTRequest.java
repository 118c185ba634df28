package com.dradalor.messagedispatcher;

import com.solbevex.rest.RESTRequest;

/**
 * One row of the stored-request table: the rebuilt request, the time it was stored and its row id,
 * which deleteRESTRequest uses after a successful replay.
 */
public class GenericStoredRESTRequest {

    private RESTRequest request;
    private long timestamp;
    private int id;

    public GenericStoredRESTRequest( RESTRequest request, long timestamp, int id ) {
        this.request = request;
        this.timestamp = timestamp;
        this.id = id;
    }

    public RESTRequest getRequest() {
        return request;
    }

    public int getId() {
        return id;
    }
}
