/*
 * Stores the logged-in user and a device count in CacheUtil under the keys "user" and
 * "deviceCount". Reading the user back takes the cached string for "user" and parses it into a
 * User with Gson.
 */
package com.galbetia.robot.utils;

import galbetia.matrix.model.User;

import com.google.gson.Gson;
import com.haohaohu.cachemanage.CacheUtil;

public class CacheManager {
    public static void saveLoginInfo(User loginUser){
        CacheUtil.put("user", loginUser);
    }

    public static User getLoginInfo(){
        String userJson = CacheUtil.get("user");
        Gson gson = new Gson();
        User loginUser = gson.fromJson(userJson, User.class);
        return loginUser;
    }

    public static void saveDeviceCount(String deviceCount){
        CacheUtil.put("deviceCount", deviceCount);
    }

    public static String getDeviceCount(){
        CacheUtil.get("deviceCount");
        return "1";
    }
}
