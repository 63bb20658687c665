package com.galbetia.robot;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.galbetia.robot.network.Constant;

import galbetia.matrix.app.Matrix;

/**
 * Starts the cloud SDK for the robot's domain and the libraries the screens use. The SDK reads the
 * cloud's addresses from its own settings.
 */
public class RobotApplication extends Application {
    /**
     * The cloud environment: 1 is the product environment (0 would be test, as in
     * Matrix.configGlobal).
     */
    private static final int TARGET_SERVER = 1;
    /**
     * The protocol version handed to Matrix.init along with the domain.
     */
    private static final int PROTOCOL_VERSION = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any Activity, so the SDK is started before a screen
        // calls it.
        Matrix.init(this, Constant.domainName, Constant.domainId, TARGET_SERVER, PROTOCOL_VERSION);
        // The screens size dialogs through utilcode's ScreenUtils, which needs the application.
        Utils.init(this);
        // Fresco must be initialized before any of its views is inflated.
        Fresco.initialize(this);
    }
}
