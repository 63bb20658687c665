package galbetia.matrix.model;

/**
 * Pairs a third-party login platform with the user's openId on it. Both are set only by the
 * constructor and read through the getters.
 */
public class ThirdPlatformInfo {
    String openId;
    ThirdPlatform mThirdPlatform;

    public ThirdPlatformInfo(ThirdPlatform mThirdPlatform, String openId) {
        this.mThirdPlatform = mThirdPlatform;
        this.openId = openId;

    }

    public ThirdPlatform getThirdPlatform() {
        return mThirdPlatform;
    }

    public String getOpenId() {
        return openId;
    }
}
