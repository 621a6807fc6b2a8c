/*
 * Holds the title text that SectionBinder shows in a section header row.
 */
package com.valletix.appteacher.adapter.entity;

public class SectionItem {
    public String title;
}
