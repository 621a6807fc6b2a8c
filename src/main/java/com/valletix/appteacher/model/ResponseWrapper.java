/*
 * Envelope that each request helper here parses into: a retcode, a description and the typed data
 * payload.
 */
package com.valletix.appteacher.model;

public class ResponseWrapper<M> {
    public String retcode;
    public String description;
    public M data;
}
