/*
 * Persists the signed-in user id and two tokens, each with an expiry time, in app preferences
 * through PreferencesUtils. saveUserResult writes a server reply, turning its UTC "yyyy-MM-dd
 * HH:mm:ss" expiry strings into epoch milliseconds, or removes everything when given null.
 * TokenType pairs each token key with its expiry key and provides restore, the expiry test and
 * clear.
 */
package galbetia.matrix.app;

import galbetia.matrix.model.User;
import galbetia.matrix.util.PreferencesUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class AccountStorage {

    public static final String KEY_USER_ID = "galbetia_private_userId";
    public static final String KEY_TOKEN = "galbetia_private_token";
    public static final String KEY_TOKEN_EXPIRE = "galbetia_private_token_expire";
    public static final String KEY_REFRESH_TOKEN = "galbetia_private_refresh_token";
    public static final String KEY_REFRESH_TOKEN_EXPIRE = "galbetia_private_fefresh_token_expire";

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    static {
        DATE_FORMAT.setTimeZone(UTC);
    }

    public static void saveUserResult(UserResult result) throws ParseException {

        if (result != null) {
            // A non-positive id leaves the stored one untouched, so a refresh reply can omit it.
            if (result.userId > 0) {
                PreferencesUtils.putLong(Matrix.appContext, KEY_USER_ID, result.userId);
            }
            // Each expiry is parsed before its token is written. If tokenExpire fails to parse,
            // the user id may already be saved but neither token is; if refreshTokenExpire fails,
            // the new access token is already saved.
            TokenType.Access.save(result.token, DATE_FORMAT.parse(result.tokenExpire).getTime());
            TokenType.Refresh.save(result.refreshToken,
                    DATE_FORMAT.parse(result.refreshTokenExpire).getTime());
        } else {
            PreferencesUtils.remove(Matrix.appContext, KEY_USER_ID);
            TokenType.Access.clear();
            TokenType.Refresh.clear();
        }
    }

    public static long restoreUserId() {
        return PreferencesUtils.getLong(Matrix.appContext, KEY_USER_ID);
    }

    enum TokenType {
        Access(KEY_TOKEN, KEY_TOKEN_EXPIRE), Refresh(KEY_REFRESH_TOKEN, KEY_REFRESH_TOKEN_EXPIRE);

        static final long API_VERSION = 1;
        private final String tokenKey;
        private final String expireKey;

        TokenType(String tokenKey, String expireKey) {
            this.tokenKey = tokenKey;
            this.expireKey = expireKey;
        }

        private void save(String token, long expire) {
            PreferencesUtils.putString(Matrix.appContext, tokenKey, token);
            PreferencesUtils.putLong(Matrix.appContext, expireKey, expire);
        }

        public String restore() {
            return PreferencesUtils.getString(Matrix.appContext, tokenKey);
        }

        public boolean isExpire() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(UTC);
            // Calendar's millisecond value is epoch time, so setting the UTC zone does not change
            // it. With a stored expiry of 1,000,000 and now at 996,000, 1,000,000 < 1,001,000
            // makes the token expired.
            return PreferencesUtils.getLong(Matrix.appContext, expireKey) <
                    (calendar.getTimeInMillis() + 5000L);   //如果token 有效期小于5秒，都认为token已失效
        }

        public void clear(){
            PreferencesUtils.remove(Matrix.appContext, tokenKey);
            PreferencesUtils.remove(Matrix.appContext, expireKey);
        }
    }

    public static class UserResult extends User {
        /**
         * Gson fills these fields by name from the reply JSON; the two expiry fields must be
         * strings in DATE_FORMAT's pattern.
         */
        String refreshToken;
        String refreshTokenExpire;
        String token;
        String tokenExpire;
    }
}
