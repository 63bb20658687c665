// Stand-in for the IoT cloud (test code, not the real cloud): see CloudStandIn.
package standin.cloud;

import static standin.cloud.CloudStandIn.BAD_PARAM;
import static standin.cloud.CloudStandIn.NO_SUCH_API;
import static standin.cloud.CloudStandIn.TOKEN_INVALID;
import static standin.cloud.CloudStandIn.json;
import static standin.cloud.CloudStandIn.time;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the cloud's zc-account service: users, verify codes, linked third-party ids, and
 * the tokens it issues and checks request signatures against.
 */
final class Accounts implements CloudStandIn.Handler {
    static final int NO_ACCOUNT = 3501;
    static final int ACCOUNT_EXISTS = 3502;
    static final int WRONG_PASSWORD = 3503;
    static final int WRONG_CODE = 3504;

    static final class User {
        final long id;
        String phone;
        String email;
        String password;
        String nickName;
        final JsonObject profile = new JsonObject();
        final List<JsonObject> openIds = new ArrayList<>();

        User(long id) {
            this.id = id;
        }
    }

    private static final class Token {
        final String value;
        final long userId;
        final long issuedAt;
        final boolean refresh;

        Token(String value, long userId, long issuedAt, boolean refresh) {
            this.value = value;
            this.userId = userId;
            this.issuedAt = issuedAt;
            this.refresh = refresh;
        }
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, String> verifyCodes = new HashMap<>();
    long accessLifetime = TimeUnit.HOURS.toMillis(2);
    long refreshLifetime = TimeUnit.DAYS.toMillis(30);
    private final List<Token> tokens = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    @Override
    public Object handle(CloudStandIn.Call call) throws CloudStandIn.CloudError {
        switch (call.api) {
            case "sendVerifyCode": {
                String account = call.string("account");
                String code = String.format("%06d", random.nextInt(1000000));
                verifyCodes.put(account, code);
                System.out.println("[cloud stand-in] verify code for " + account + ": " + code);
                return null;
            }
            case "checkVerifyCode":
                return json("valid", Objects.equals(verifyCodes.get(call.optString("account")), call.string("verifyCode")));
            case "checkExist":
                return json("exist", find(call.string("account")) != null);
            case "register": {
                String phone = call.optString("phone");
                String email = call.optString("email");
                String code = call.string("verifyCode");
                String account = code.equals(verifyCodes.get(phone)) ? phone : email;
                free(phone);
                free(email);
                useCode(account, code);
                User user = new User(users.size() + 1);
                users.put(user.id, user);
                user.phone = phone;
                user.email = email;
                user.password = call.string("password");
                user.nickName = call.optString("nickName");
                return signIn(user);
            }
            case "login": {
                User user = existing(call.string("account"));
                checkPassword(user, call.string("password"));
                return signIn(user);
            }
            case "loginWithVerifyCode": {
                User user = existing(call.string("account"));
                useCode(call.string("account"), call.string("verifyCode"));
                return signIn(user);
            }
            case "loginWithOpenId": {
                call.string("accessToken");
                User user = byOpenId(call.string("provider"), call.string("openId"));
                if (user == null) {
                    user = new User(users.size() + 1);
                    users.put(user.id, user);
                    user.openIds.add(json("provider", call.string("provider"), "openId", call.string("openId")));
                }
                return signIn(user);
            }
            case "updateAccessToken":
                return issueTokens(call.user());
            case "changePassword": {
                User user = users.get(call.user());
                checkPassword(user, call.optString("old"));
                user.password = call.string("new");
                return signIn(user);
            }
            case "resetPassword": {
                User user = existing(call.string("account"));
                useCode(call.string("account"), call.string("verifyCode"));
                user.password = call.string("password");
                return signIn(user);
            }
            case "changePhone":
            case "changeEmail": {
                String field = call.api.equals("changePhone") ? "phone" : "email";
                User user = users.get(call.user());
                checkPassword(user, call.string("password"));
                String account = call.string(field);
                free(account);
                useCode(account, call.string("verifyCode"));
                if (field.equals("phone")) user.phone = account;
                else user.email = account;
                return null;
            }
            case "changeNickName":
                users.get(call.user()).nickName = call.string("nickName");
                return null;
            case "getUserProfile":
                return json("userProfile", users.get(call.user()).profile);
            case "setUserProfile": {
                JsonObject profile = users.get(call.user()).profile;
                for (Map.Entry<String, JsonElement> e : call.object("userProfile").entrySet())
                    profile.add(e.getKey(), e.getValue());
                return null;
            }
            case "bindWithOpenId": {
                User user = users.get(call.user());
                call.string("accessToken");
                User holder = byOpenId(call.string("provider"), call.string("openId"));
                if (holder != null && holder != user)
                    throw new CloudStandIn.CloudError(ACCOUNT_EXISTS, "The open id is linked to another user");
                if (holder == null)
                    user.openIds.add(json("provider", call.string("provider"), "openId", call.string("openId")));
                return null;
            }
            case "bindWithAccount": {
                User user = users.get(call.user());
                boolean phone = call.has("phone");
                String account = call.string(phone ? "phone" : "email");
                free(account);
                useCode(account, call.string("verifyCode"));
                if (phone) user.phone = account;
                else user.email = account;
                user.password = call.string("password");
                user.nickName = call.string("nickName");
                return null;
            }
            case "listAllOpenIds":
                return json("openIds", users.get(call.user()).openIds);
            default:
                throw new CloudStandIn.CloudError(NO_SUCH_API, "No api zc-account/" + call.api);
        }
    }

    User find(String account) {
        for (User user : users.values()) {
            if (account.equals(user.phone) || account.equals(user.email)) return user;
        }
        return null;
    }

    CloudStandIn.BoundUser boundUser(long userId) {
        User user = users.get(userId);
        return new CloudStandIn.BoundUser(userId, user.nickName, user.phone);
    }

    private User existing(String account) throws CloudStandIn.CloudError {
        User user = find(account);
        if (user == null) throw new CloudStandIn.CloudError(NO_ACCOUNT, "No account " + account);
        return user;
    }

    private void free(String account) throws CloudStandIn.CloudError {
        if (account != null && find(account) != null)
            throw new CloudStandIn.CloudError(ACCOUNT_EXISTS, "Account " + account + " exists");
    }

    private User byOpenId(String provider, String openId) {
        for (User user : users.values()) {
            if (user.openIds.contains(json("provider", provider, "openId", openId))) return user;
        }
        return null;
    }

    private static void checkPassword(User user, String password) throws CloudStandIn.CloudError {
        if (user.password == null || !user.password.equals(password))
            throw new CloudStandIn.CloudError(WRONG_PASSWORD, "Wrong password");
    }

    /** A verify code serves once. */
    private void useCode(String account, String code) throws CloudStandIn.CloudError {
        if (account == null || !code.equals(verifyCodes.get(account)))
            throw new CloudStandIn.CloudError(WRONG_CODE, "Wrong verify code");
        verifyCodes.remove(account);
    }

    private JsonObject signIn(User user) {
        JsonObject reply = json("userId", user.id, "nickName", user.nickName, "phone", user.phone, "email", user.email);
        for (Map.Entry<String, JsonElement> e : issueTokens(user.id).entrySet())
            reply.add(e.getKey(), e.getValue());
        return reply;
    }

    private JsonObject issueTokens(long userId) {
        long now = System.currentTimeMillis();
        Token access = new Token(new BigInteger(130, random).toString(32), userId, now, false);
        Token refresh = new Token(new BigInteger(130, random).toString(32), userId, now, true);
        tokens.add(access);
        tokens.add(refresh);
        return json("token", access.value, "tokenExpire", time(now + accessLifetime, true),
                "refreshToken", refresh.value, "refreshTokenExpire", time(now + refreshLifetime, true));
    }

    /**
     * Returns the user whose token (the refresh token when refresh) signed the request, or throws
     * 3515 for an unknown, mismatched, expired or out-of-window signature.
     */
    long verify(String userId, String timestamp, String timeout, String nonce, String signature, boolean refresh)
            throws CloudStandIn.CloudError {
        try {
            long id = Long.parseLong(userId);
            long seconds = Long.parseLong(timestamp);
            long window = Long.parseLong(timeout);
            long now = System.currentTimeMillis();
            if (Math.abs(now / 1000 - seconds) > window)
                throw new CloudStandIn.CloudError(TOKEN_INVALID, "Signature out of its time window");
            for (Token token : tokens) {
                if (token.userId == id && token.refresh == refresh
                        && sign(token.value, "" + window + seconds + nonce).equals(signature)) {
                    if (token.issuedAt + (refresh ? refreshLifetime : accessLifetime) <= now)
                        throw new CloudStandIn.CloudError(TOKEN_INVALID, "Token expired");
                    return id;
                }
            }
        } catch (NumberFormatException e) {
            throw new CloudStandIn.CloudError(BAD_PARAM, "Malformed signature headers");
        }
        throw new CloudStandIn.CloudError(TOKEN_INVALID, "Unknown or mismatched token");
    }

    private static String sign(String token, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
