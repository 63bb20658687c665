package com.galbetia.robot.network.bean;

import java.util.List;

/**
 * Reply of listBindUser (and unbindDevice): the users bound to the robot.
 */
public class BindUserResult {
    /**
     * Stays null when the reply has no data.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * userType 1 is the robot's admin (owner), 0 an ordinary user.
     */
    public static class DataBean {
        private long id;
        private String name;
        private String phone;
        /**
         * 1 for the admin and 0 for an ordinary user; other values are not given a meaning here.
         */
        private int userType;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public int getUserType() {
            return userType;
        }
    }
}
