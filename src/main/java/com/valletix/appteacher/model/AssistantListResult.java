/*
 * Models a reply whose data block holds an integer list, an application id, a lesson id and a
 * total count.
 */
package com.valletix.appteacher.model;

import java.util.List;

public class AssistantListResult {

    public AssistantList data;

    public static class AssistantList {

        public int application_id;
        public int milesson_id;
        public List<Integer> list;
        public int total_count;
    }
}
