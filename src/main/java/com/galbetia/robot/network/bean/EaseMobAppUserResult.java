/*
 * Holds an id and a password as public fields with matching getters and setters, a plain bean with
 * no logic of its own.
 */
package com.galbetia.robot.network.bean;

public class EaseMobAppUserResult {
    public String easeModId;
    public String password;

    public String getEaseModId() {
        return easeModId;
    }

    public void setEaseModId(String easeModId) {
        this.easeModId = easeModId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
