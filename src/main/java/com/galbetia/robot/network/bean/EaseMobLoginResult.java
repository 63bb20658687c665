/*
 * A bean holding an id and a password, reachable both as public fields and through getter and
 * setter pairs, with no other behaviour.
 */
package com.galbetia.robot.network.bean;

public class EaseMobLoginResult {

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
