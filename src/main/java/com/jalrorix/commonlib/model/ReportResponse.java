/*
 * Serializable reply that holds only a string return code.
 */
package com.jalrorix.commonlib.model;

import java.io.Serializable;

public class ReportResponse implements Serializable {

    public String retcode;
}
