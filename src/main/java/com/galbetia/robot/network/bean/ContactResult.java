package com.galbetia.robot.network.bean;

import java.util.List;

/**
 * Reply of listContacts (and deleteContact): the robot's contacts.
 */
public class ContactResult {
    /**
     * Stays null when the reply has no data.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One contact. A field the reply leaves out stays null.
     */
    public static class DataBean {
        private String contactId;
        private String name;
        private String phone;

        public String getContactId() {
            return contactId;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }
    }
}
