package galbetia.matrix.model;

import java.util.Map;

/**
 * Public fields for one user. userType stays TYPE_UNDEFINED (-1) until it is set to TYPE_OWNER (1)
 * or TYPE_USER (0).
 */
public class User {

    public static final int TYPE_UNDEFINED = -1;
    public static final int TYPE_OWNER = 1;
    public static final int TYPE_USER = 0;

    public long userId;
    public String nickName;
    public String phone;
    public String email;
    public Map<String, Object> userProfile;
    public int userType = TYPE_UNDEFINED;
}
