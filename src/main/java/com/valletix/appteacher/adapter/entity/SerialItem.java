/*
 * Holds the course levels that SerialBinder renders as one nested list row.
 */
package com.valletix.appteacher.adapter.entity;

import com.valletix.appteacher.model.SerialPage;

import java.util.List;

public class SerialItem {
    public List<SerialPage.SerialLevel> levels;
}
