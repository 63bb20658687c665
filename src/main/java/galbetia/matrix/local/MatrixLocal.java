package galbetia.matrix.local;

import android.content.Context;

/**
 * LAN entry point: the domain whose devices the finders accept, and the LAN managers.
 */
public class MatrixLocal {
    /**
     * Package-visible for the finders. It is 0 until init runs.
     */
    static long domainId;

    /**
     * Only the domain is kept; the context is not.
     */
    public static void init(Context context, long domainId) {
        MatrixLocal.domainId = domainId;
    }

    /**
     * One manager of each kind per process, so the AES keys and the devices found are shared by
     * every caller.
     */
    private static final LocalDeviceManager localDeviceManager = new LocalDeviceManager();
    private static final ApModeNetConfigManager apModeNetConfigManager = new ApModeNetConfigManager();
    private static final SmartModeNetConfigManager smartModeNetConfigManager = new SmartModeNetConfigManager();

    public static LocalDeviceManager localDeviceManager() {
        return localDeviceManager;
    }

    public static ApModeNetConfigManager apModeNetConfigManager() {
        return apModeNetConfigManager;
    }

    public static SmartModeNetConfigManager smartModeNetConfigManager() {
        return smartModeNetConfigManager;
    }
}
