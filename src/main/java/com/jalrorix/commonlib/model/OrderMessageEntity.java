/*
 * Serializable value object that says what a customer-service conversation is about, so it can be
 * put into an Intent or Bundle. It is built either field by field or through the all-fields
 * constructor.
 */
package com.jalrorix.commonlib.model;

import java.io.Serializable;

/**
 * The order (or topic) card sent along when the customer service is contacted: what the
 * question is about. Also read from the kefu_message key of a command.
 */
public class OrderMessageEntity implements Serializable {

    /** 0 for a topic without an order, else the kind of order. */
    public int type;
    public String title;
    public String desc;
    public String note;
    /** The product or lesson the question is about. */
    public String product;
    public String picture;
    public String url;

    /**
     * Leaves every field at its default, type 0 and strings null, which reads as a topic without
     * an order.
     */
    public OrderMessageEntity() {
    }

    public OrderMessageEntity(int type, String title, String desc, String note, String product, String picture, String url) {
        this.type = type;
        this.title = title;
        this.desc = desc;
        this.note = note;
        this.product = product;
        this.picture = picture;
        this.url = url;
    }
}
