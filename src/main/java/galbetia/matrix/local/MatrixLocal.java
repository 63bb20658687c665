package galbetia.matrix.local;

import android.content.Context;

/**
 * LAN entry point. SKELETON: the LAN work fills it in.
 */
public class MatrixLocal {
    static long domainId;

    public static void init(Context context, long domainId) {
        MatrixLocal.domainId = domainId;
    }

    public static LocalDeviceManager localDeviceManager() {
        throw new UnsupportedOperationException("LAN not written yet");
    }

    public static ApModeNetConfigManager apModeNetConfigManager() {
        throw new UnsupportedOperationException("LAN not written yet");
    }

    public static SmartModeNetConfigManager smartModeNetConfigManager() {
        throw new UnsupportedOperationException("LAN not written yet");
    }
}
