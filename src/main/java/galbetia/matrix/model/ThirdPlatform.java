package galbetia.matrix.model;

/**
 * The name field is the platform identifier string, for example "weibo" for SINA.
 */
public enum ThirdPlatform {
    QQ("qq"),//qq登录
    SINA("weibo"),//新浪登录
    WEIXIN("weixin"),//微信登录
    JINGDONG("jingdong"),//京东登录
    FACEBOOK("facebook"),//Facebook登录
    TWITTER("twitter"),//推特登录
    INSTAGRAM("instagram");//照片登录


    public String name;

    ThirdPlatform(String name) {
        this.name=name;
    }

}
