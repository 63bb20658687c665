/*
 * Gives the app one shared MatrixService, named "raymondService" with version 1, created on the
 * first getInstance call. The volatile field and the double-checked lock keep two threads from
 * building separate instances.
 */
package com.galbetia.robot.uds;

import galbetia.matrix.service.MatrixService;

public class ServiceDataManager extends MatrixService {
    private static volatile ServiceDataManager mServiceDataManager;

    public static ServiceDataManager getInstance() {
        if (mServiceDataManager == null) {
            synchronized (ServiceDataManager.class) {
                if (mServiceDataManager == null) {
                    mServiceDataManager = new ServiceDataManager("raymondService", 1);
                }
            }
        }
        return mServiceDataManager;
    }

    private ServiceDataManager(String name, int version) {
        super(name, version);
    }
}
