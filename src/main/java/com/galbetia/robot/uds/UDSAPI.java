/*
 * Sends one asynchronous request through the shared ServiceDataManager. Callers set the api name
 * and parameters with the chaining methods, then call execute. A successful JSON string reply is
 * turned by Gson into an instance of the given class, and any MatrixError goes straight to the
 * callback.
 */
package com.galbetia.robot.uds;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class UDSAPI<T>{
    Class<T> clazz;
    String apiName;
    public Class classes;
    Map<String, Object> deviceParam = new HashMap<>();

    public UDSAPI(Class<T> clazz) {
        this.clazz = clazz;
    }

    /**
     * Parameters stay in the map across calls to execute, and a repeated key replaces the earlier
     * value.
     */
    public UDSAPI addParam(String key, String value){
        deviceParam.put(key, value);
        return this;
    }

    public UDSAPI apiName(String apiName){
        this.apiName = apiName;
        return this;
    }

    public void execute(final CallBack<T> callBack){
        ServiceDataManager.getInstance().requestAsync(apiName, deviceParam, new MatrixCallback<String>() {
            @Override
            public void success(String object) {
                T result = new Gson().fromJson(object, clazz);

                callBack.success(result);
            }

            @Override
            public void error(MatrixError error) {
                callBack.error(error);
            }
        });
    }


    /**
     * 成功/失败回调接口
     * @param <T>
     */
    public interface CallBack<T>{
        void success(T beanData);
        void error(MatrixError error);
    }
}
