/*
 * Pairs an action string with a URL; SerialPage nests it twice.
 */
package com.valletix.appteacher.model;

public class ActionUrl {

    public String action;
    public String url;


}
