/*
 * Exposes the account service as methods that validate their arguments, build a parameter map and
 * send one named request through the shared MatrixService. Replies reach the caller in one of
 * three ways: DelegateCallback for calls with no result, inline callbacks that read a single field
 * from the JSON reply, or AccountStorageCallback, which parses the reply into
 * AccountStorage.UserResult and saves the user id and tokens before reporting. Several methods
 * that act on a signed-in account first call isLogin, which reads what AccountStorage saved, and
 * report NO_LOGIN through the callback instead of sending anything. updateAccessToken and
 * listAllPlatformInfo instead run blocking requests signed with a stored token, and avatar upload
 * chains a blob upload into setUserProfile.
 */
package galbetia.matrix.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.model.ThirdPlatform;
import galbetia.matrix.model.ThirdPlatformInfo;
import galbetia.matrix.model.User;
import galbetia.matrix.service.I18NMatrixConfiguration;
import galbetia.matrix.service.MatrixCore;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.service.ServiceApi;
import galbetia.matrix.service.StringRequest;
import galbetia.matrix.util.DelegateCallback;
import galbetia.matrix.util.GsonUtil;
import galbetia.matrix.util.PreferencesUtils;
import galbetia.matrix.util.Utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {
    /**
     * Each endpoint pairs a service method name with an access type. The login, registration,
     * verify-code, reset and existence-check calls pass null, UPDATE_ACCESS_TOKEN is tied to the
     * refresh token and CHANGE_PASSWORD to the access token, while the single-argument ones take
     * whatever ServiceApi defaults to.
     */
    private static final ServiceApi LOGIN = new ServiceApi("login", null, 1L);
    private static final ServiceApi LOGIN_WITH_OPENID = new ServiceApi("loginWithOpenId", null, 1L);
    private static final ServiceApi REGISTER = new ServiceApi("register", null, 1L);
    private static final ServiceApi UPDATE_ACCESS_TOKEN = new ServiceApi("updateAccessToken", ServiceApi.AccessType.USER_REFRESH_TOKEN, 1L);
    private static final ServiceApi SEND_VERIFY_CODE = new ServiceApi("sendVerifyCode", null);
    private static final ServiceApi CHECK_VERIFY_CODE = new ServiceApi("checkVerifyCode", null);
    private static final ServiceApi CHANGE_PASSWORD = new ServiceApi("changePassword", ServiceApi.AccessType.USER_ACCESS_TOKEN, 1L);
    private static final ServiceApi RESET_PASSWORD = new ServiceApi("resetPassword", null, 1L);
    private static final ServiceApi BIND_WITH_OPENID = new ServiceApi("bindWithOpenId");
    private static final ServiceApi BIND_WITH_ACCOUNT = new ServiceApi("bindWithAccount");
    private static final ServiceApi LIST_ALL_OPENIDS = new ServiceApi("listAllOpenIds");
    private static final ServiceApi CHECKEXIST = new ServiceApi("checkExist",null,1L);
    private static final ServiceApi CHANGEPHONE = new ServiceApi("changePhone");
    private static final ServiceApi CHANGEEMAIL = new ServiceApi("changeEmail");
    private static final ServiceApi CHANGENICKNAME = new ServiceApi("changeNickName");
    private static final ServiceApi LOGINWITHVERIFYCODE = new ServiceApi("loginWithVerifyCode",null,1L);
    /**
     * Every request from this class, asynchronous or blocking, goes through this one service
     * instance.
     */
    private final MatrixService service = new MatrixService("zc-account", 1);

    AccountManager() {
    }

    /**
     * 检测账户是否存在
     * @param callback 回调结果 true 存在；false 不存在
     */
    public void checkAccountExist(String account, final MatrixCallback<Boolean> callback){

        Utils.assertNotEmpty(account,"Account");

        Map<String,Object> params = new HashMap<>();
        params.put("account",account);

        // Only the account is checked here; the String reply is reduced to the boolean under the
        // "exist" key before the caller sees it, so callers never parse JSON themselves.
        service.requestAsync(CHECKEXIST, params, new MatrixCallback<String>() {
            @Override
            public void success(String result) {
                callback.success(GsonUtil.parseBoolean(result, "exist"));
            }

            @Override
            public void error(MatrixError error) {
                callback.error(error);
            }
        });
    }


    /**
     * 更换手机号
     * @param phone
     * @param password
     * @param verifyCode
     * @param callback
     */
    public void changePhone(String phone, String password, String verifyCode, final MatrixCallback<Void> callback) {

        // The login guard runs before the argument checks, so a signed-out call with an empty
        // phone gets a NO_LOGIN error through the callback rather than reaching the assertion, and
        // nothing is sent.
        if (!isLogin()) {
            callback.error(new MatrixError(MatrixError.NO_LOGIN, "no login"));
            return;
        }

        Utils.assertNotEmpty(phone, "Phone");
        Utils.assertNotEmpty(password, "Password");
        Utils.assertNotEmpty(verifyCode,"Verify code");

        Map<String,Object> params = new HashMap<>();
        params.put("phone",phone);
        params.put("password",password);
        params.put("verifyCode",verifyCode);


        // The request's String reply goes to DelegateCallback, which wraps the Void callback the
        // caller passed in.
        service.requestAsync(CHANGEPHONE,params,new DelegateCallback(callback));

    }

    /**
     * 更换邮箱
     * @param email
     * @param password
     * @param verifyCode
     * @param callback
     */
    public void changeEmail(String email, String password, String verifyCode, final MatrixCallback<Void>callback){
        // Same guard and check order as changePhone; only the "email" key and the CHANGEEMAIL
        // endpoint differ.
        if (!isLogin()) {
            callback.error(new MatrixError(MatrixError.NO_LOGIN, "no login"));
            return;
        }

        Utils.assertNotEmpty(email, "Email");
        Utils.assertNotEmpty(password, "Password");
        Utils.assertNotEmpty(verifyCode,"Verify code");

        Map<String,Object> params = new HashMap<>();
        params.put("email",email);
        params.put("password",password);
        params.put("verifyCode",verifyCode);


        service.requestAsync(CHANGEEMAIL,params,new DelegateCallback(callback));

    }

    /**
     * 更换昵称
     * @param nickName
     * @param callback
     */
    public void changeNickName(String nickName, final MatrixCallback<Void> callback) {
        if (!isLogin()) {
            callback.error(new MatrixError(MatrixError.NO_LOGIN, "no login"));
            return;
        }


        // The nickname is checked only after the login guard, matching the order used by the other
        // profile changes.
        Utils.assertNotEmpty(nickName,"NickName");
        Map<String,Object> params = new HashMap<>();
        params.put("nickName", nickName);


        service.requestAsync(CHANGENICKNAME, params, new DelegateCallback(callback));
    }

    /**
     * 通过验证码登录
     * @param account
     * @param verifyCode
     * @param callback
     */
    public void loginWithVerifyCode(String account, String verifyCode, MatrixCallback<User> callback) {
        Utils.assertNotEmpty(account,"Account");
        Utils.assertNotEmpty(verifyCode,"VerifyCode");
        Map<String,Object> params = new HashMap<>();
        params.put("account",account);
        params.put("verifyCode",verifyCode);

        // AccountStorageCallback saves the returned user id and both tokens before calling back,
        // so by the time callback.success runs, isLogin already reads the new session.
        service.requestAsync(LOGINWITHVERIFYCODE,params, new AccountStorageCallback(callback));
    }

    /**
     * 登录
     * @param account
     * @param password
     * @param callback
     */
    public void login(String account, String password, MatrixCallback<User> callback) {

        Utils.assertNotEmpty(account, "Account");
        Utils.assertNotEmpty(password, "Password");

        Map<String, Object> params = new HashMap<>();
        params.put("account", account);
        params.put("password", password);

        service.requestAsync(LOGIN, params, new AccountStorageCallback(callback));
    }

    /**
     * 第三方登录
     * @param thirdPlatformName
     * @param openId
     * @param thirdAccessToken
     * @param callback
     */
    public void loginWithOpenId(String thirdPlatformName, String openId, String thirdAccessToken, MatrixCallback<User> callback) {

        Utils.assertNotEmpty(thirdPlatformName, "ThirdPlatformName");
        Utils.assertNotEmpty(openId, "OpenId");
        Utils.assertNotEmpty(thirdAccessToken, "ThirdAccessToken");

        Map<String, Object> params = new HashMap<>();
        // The platform name is sent as given under "provider"; associateThirdPlatfrom fills the
        // same key from ThirdPlatform.name, so both must use the same spelling for a platform.
        params.put("provider", thirdPlatformName);
        params.put("openId", openId);
        params.put("accessToken", thirdAccessToken);
        service.requestAsync(LOGIN_WITH_OPENID, params, new AccountStorageCallback(callback));
    }

    /**
     * 绑定第三方平台
     * @param thirdPlatform
     * @param openId
     * @param thirdAccessToken
     * @param callback
     */
    public void associateThirdPlatfrom(@NonNull ThirdPlatform thirdPlatform, String openId, String thirdAccessToken, MatrixCallback<Void> callback) {

        if (!isLogin()) {
            callback.error(new MatrixError(MatrixError.NO_LOGIN, "no login"));
            return;
        }

        Utils.assertNotEmpty(openId, "OpenId");
        Utils.assertNotEmpty(thirdAccessToken, "ThirdAccessToken");


        Map<String, Object> params = new HashMap<>();
        // Unlike openId and the token, the platform has no assertion; its name field is what goes
        // into "provider".
        params.put("provider", thirdPlatform.name);
        params.put("openId", openId);
        params.put("accessToken", thirdAccessToken);
        service.requestAsync(BIND_WITH_OPENID, params, new DelegateCallback(callback));
    }

    /**
     * 绑定手机号
     * @param phone
     * @param password
     * @param nickName
     * @param verifyCode
     * @param callback
     */
    public void associatePhone(String phone, String password, String nickName, String verifyCode, MatrixCallback<Void> callback) {
        if (!isLogin()) {
            callback.error(new MatrixError(MatrixError.NO_LOGIN, "no login"));
            return;
        }


        Utils.assertNotEmpty(phone, "phone");
        Utils.assertNotEmpty(password, "password");
        Utils.assertNotEmpty(nickName, "nickName");
        Utils.assertNotEmpty(verifyCode, "verifyCode");

        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        params.put("nickName", nickName);
        params.put("verifyCode", verifyCode);

        // Phone and email binding share BIND_WITH_ACCOUNT; the two requests differ only in whether
        // the map carries "phone" or "email".
        service.requestAsync(BIND_WITH_ACCOUNT, params, new DelegateCallback(callback));
    }

    /**
     * 绑定邮箱
     * @param email
     * @param password
     * @param nickName
     * @param verifyCode
     * @param callback
     */
    public void associateEmail(String email, String password, String nickName, String verifyCode, MatrixCallback<Void> callback) {
        if (!isLogin()) {
            callback.error(new MatrixError(MatrixError.NO_LOGIN, "no login"));
            return;
        }



        Utils.assertNotEmpty(email, "email");
        Utils.assertNotEmpty(password, "password");
        Utils.assertNotEmpty(nickName, "nickName");
        Utils.assertNotEmpty(verifyCode, "verifyCode");


        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("nickName", nickName);
        params.put("verifyCode", verifyCode);
        service.requestAsync(BIND_WITH_ACCOUNT, params, new DelegateCallback(callback));
    }

    /**
     * 列出所有已绑定的第三方登陆平台
     * @param callback
     */
    public void listAllPlatformInfo(MatrixCallback<List<ThirdPlatformInfo>> callback){

        if (!isLogin()) {
            callback.error(new MatrixError(MatrixError.NO_LOGIN, "no login"));
            return;
        }

        try {
            // Despite taking a callback, this method is blocking: service.request returns the
            // reply directly, so the whole round trip happens on the calling thread and the
            // callback runs before this method returns.
            StringRequest request = new StringRequest(LIST_ALL_OPENIDS,null);
            // The request is signed with the stored access token before sending; the same pattern
            // in updateAccessToken uses the refresh token instead.
            request.reSignRequest(request, AccountStorage.TokenType.Access.restore());
            String result = service.request(request);

            // The reply must hold an "openIds" array of objects with "openId" and "provider"
            // strings; a missing key throws JSONException, which is wrapped into a MatrixError
            // below.
            JSONArray openIds = new JSONObject(result).getJSONArray("openIds");
            final List<ThirdPlatformInfo> platformInfos = new ArrayList<ThirdPlatformInfo>();
            for (int i = 0; i < openIds.length(); i++) {
                JSONObject jsonObject = openIds.getJSONObject(i);
                String openId = (String) jsonObject.get("openId");
                String provider = (String) jsonObject.get("provider");

                // Only the seven listed platforms are mapped; an entry with any other provider is
                // skipped, so a three-entry reply with one unknown provider yields a two-item
                // list.
                if (provider.equals(ThirdPlatform.QQ.name)) {
                    platformInfos.add(new ThirdPlatformInfo(ThirdPlatform.QQ,openId));

                } else if (provider.equals(ThirdPlatform.SINA.name)) {
                    platformInfos.add(new ThirdPlatformInfo(ThirdPlatform.SINA,openId));

                } else if (provider.equals(ThirdPlatform.WEIXIN.name)) {
                    platformInfos.add(new ThirdPlatformInfo(ThirdPlatform.WEIXIN,openId));

                } else if (provider.equals(ThirdPlatform.JINGDONG.name)) {
                    platformInfos.add(new ThirdPlatformInfo(ThirdPlatform.JINGDONG,openId));

                } else if (provider.equals(ThirdPlatform.FACEBOOK.name)) {
                    platformInfos.add(new ThirdPlatformInfo(ThirdPlatform.FACEBOOK,openId));

                } else if (provider.equals(ThirdPlatform.TWITTER.name)) {
                    platformInfos.add(new ThirdPlatformInfo(ThirdPlatform.TWITTER,openId));

                } else if (provider.equals(ThirdPlatform.INSTAGRAM.name)) {
                    platformInfos.add(new ThirdPlatformInfo(ThirdPlatform.INSTAGRAM,openId));
                }
            }
            // An empty "openIds" array still succeeds, with an empty list.
            callback.success(platformInfos);
        } catch (MatrixError error) {
            callback.error(error);
        } catch (JSONException e) {
            callback.error(new MatrixError(e));
        }
    }

    /**
     * 注销
     */
    public void logout() {
        // Logging out is purely local: no request is sent, and saveUserResult(null) removes the
        // stored user id and both tokens. The null branch parses no dates, so the ParseException
        // handler is not reached from here.
        try {
            AccountStorage.saveUserResult(null);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册
     * @param phone  用户手机号
     * @param email  用户邮箱
     * @param password 用户密码
     * @param verifyCode
     * @param nickName
     * @param callback
     */
    public void register(String phone, String email, String password, String verifyCode, String nickName, MatrixCallback<User> callback) {
        // At least one of email and phone is required; this check throws synchronously instead of
        // reporting through the callback.
        if(Utils.isEmpty(email)&&Utils.isEmpty(phone)){
            throw new IllegalArgumentException("Email and phone are both empty");
        }

        Utils.assertNotEmpty(password, "Password");
        Utils.assertNotEmpty(verifyCode, "Verify code");

        Map<String, Object> params = new HashMap<>();
        // Optional fields enter the map only when non-empty, so a phone-only registration sends
        // just phone, password and verifyCode; when both email and phone are given, both are sent.
        if(!Utils.isEmpty(email)){
            params.put("email",email);
        }
        if(!Utils.isEmpty(phone)){
            params.put("phone",phone);
        }
        params.put("password", password);
        params.put("verifyCode", verifyCode);
        if (!Utils.isEmpty(nickName)){
            params.put("nickName", nickName);
        }

        service.requestAsync(REGISTER, params, new AccountStorageCallback(callback));
    }

    /**
     * 发送验证码
     * @param account
     * @param templateNumber
     * @param callback
     */
    public void requireVerifyCode(String account, int templateNumber, MatrixCallback<Void> callback) {
        Utils.assertNotEmpty(account, "Account");
        // Zero is accepted; only negative template numbers are rejected before anything is sent.
        if (templateNumber < 0) throw new IllegalArgumentException("Invalid template number");

        Map<String, Object> params = new HashMap<>();
        params.put("account", account);
        params.put("template", templateNumber);
        this.service.requestAsync(SEND_VERIFY_CODE, params, new DelegateCallback(callback));
    }

    /**
     * 校验验证码
     * @param account
     * @param verifyCode
     * @param callback
     */
    public void checkVerifyCode(String account, String verifyCode, final MatrixCallback<Boolean> callback) {
        // Only the code is asserted; the account is placed in the map as given, and the reply is
        // reduced to the boolean under "valid".
        Utils.assertNotEmpty(verifyCode, "Verify code");

        Map<String, Object> params = new HashMap<>();
        params.put("account",account);
        params.put("verifyCode", verifyCode);
        this.service.requestAsync(CHECK_VERIFY_CODE, params, new MatrixCallback<String>() {
            @Override
            public void success(String result) {
                callback.success(GsonUtil.parseBoolean(result, "valid"));
            }

            @Override
            public void error(MatrixError error) {
                callback.error(error);
            }
        });
    }

    /**
     * 判断是否登录
     * @return
     */
    public boolean isLogin() {

        //国际版还需已获取云平台当前地区公钥
        if(MatrixCore.sConfiguration instanceof I18NMatrixConfiguration &&
                TextUtils.isEmpty(PreferencesUtils.getString(Matrix.appContext, MatrixCore.sConfiguration.getRegionDes()))){
            // A session only counts once the region's cloud public key is stored under the key
            // named by getRegionDes(); AccountStorageCallback requests that key after login when
            // it is missing.
            return false;
        }

        // Only the refresh token's expiry is consulted, not the access token's. A stored user id
        // of 42 with a refresh token expiring in 3 seconds gives false, because isExpire treats
        // anything within 5 seconds as expired.
        return AccountStorage.restoreUserId() > 0 && !AccountStorage.TokenType.Refresh.isExpire();
    }

    /**
     * 修改密码
     * @param oldPassword
     * @param newPassword
     * @param callback
     */
    public void changePassword(String oldPassword, String newPassword, MatrixCallback<User> callback) {

        // This method has no login guard; the endpoint's access type is USER_ACCESS_TOKEN, and
        // oldPassword is sent without an emptiness check. The reply goes through
        // AccountStorageCallback, so the returned tokens replace the stored ones.
        Utils.assertNotEmpty(newPassword, "New password");

        Map<String, Object> params = new HashMap<>();
        params.put("old", oldPassword);
        params.put("new", newPassword);

        service.requestAsync(CHANGE_PASSWORD, params, new AccountStorageCallback(callback));
    }

    /**
     * 重置密码
     * @param account
     * @param password
     * @param verifyCode
     * @param callback
     */
    public void resetPassword(String account, String password, String verifyCode,
                              MatrixCallback<User> callback) {

        // Only the verify code is asserted; account and password go into the map as given.
        Utils.assertNotEmpty(verifyCode, "Verify code");

        Map<String, Object> params = new HashMap<>();
        params.put("account",account);
        params.put("password", password);
        params.put("verifyCode", verifyCode);

        service.requestAsync(RESET_PASSWORD, params, new AccountStorageCallback(callback));
    }

    /**
     * 获取用户配置
     * @param callback
     */
    public void getUserProfile(final MatrixCallback<Map<String, Object>> callback) {
        // This overload takes the method name as a plain string instead of a ServiceApi constant,
        // as does setUserProfile.
        service.requestAsync("getUserProfile", null, new MatrixCallback<String>() {
            @Override
            public void success(String result) {
                // The anonymous TypeToken subclass keeps the Map<String, Object> type past
                // erasure, so Gson can build the map from the "userProfile" element.
                Map<String, Object> profile = GsonUtil.parseElement(result, "userProfile",
                        new TypeToken<Map<String, Object>>() {
                        });
                callback.success(profile);
            }

            @Override
            public void error(MatrixError error) {
                callback.error(error);
            }
        });
    }

    /**
     * 设置用户配置
     * @param userProfile
     * @param callback
     */
    public void setUserProfile(Map<String,Object> userProfile, MatrixCallback<Void> callback){
        Map<String,Object> params = new HashMap<>();
        // The whole map is nested under "userProfile"; buildProfileCallback uses this with a
        // single "_avatar" entry.
        params.put("userProfile", userProfile);
        service.requestAsync("setUserProfile", params, new DelegateCallback(callback));

    }

    /**
     * 上传用户头像
     *
     * @param fileData (Required)参数类型：byte数组
     * @param path 上传进度回调
     * @param imageCallback  头像上传并写入用户配置后的回调，返回头像URL
     */
    public void uploadAvatar (byte[] fileData, final MatrixCallback<Integer> path, final MatrixCallback<String> imageCallback){

        // A fresh random UUID per upload gives each avatar its own blob name, so an upload never
        // reuses an earlier name.
        String blobName = UUID.randomUUID().toString();
        UploadBlob uploadBlob = new UploadBlob("avatar", blobName, UploadBlob.AccessType.PUBLIC);

        Matrix.blobStoreManager().uploadBlob(uploadBlob, fileData,path, buildProfileCallback(imageCallback));
    }

    /**
     * 上传用户头像
     *
     * @param fileData (Required)参数类型：File
     * @param path 上传进度回调
     * @param imageCallback  头像上传并写入用户配置后的回调，返回头像URL
     */
    public void uploadAvatar (File fileData, final MatrixCallback<Integer> path, final MatrixCallback<String> imageCallback){

        String blobName = UUID.randomUUID().toString();
        UploadBlob uploadBlob = new UploadBlob("avatar", blobName, UploadBlob.AccessType.PUBLIC);

        Matrix.blobStoreManager().uploadFile(uploadBlob, fileData,path, buildProfileCallback(imageCallback));
    }

    /**
     * Chains two steps. When the blob upload succeeds, its String result is written to the user
     * profile as "_avatar", and imageCallback receives that same string only after the profile
     * write succeeds. A failure at either step goes to imageCallback.error, so the caller sees one
     * outcome.
     */
    private MatrixCallback<String> buildProfileCallback(final MatrixCallback<String> imageCallback) {
        return new MatrixCallback<String>() {
            @Override
            public void success(final String result) {
                Map<String, Object> userProfile = new HashMap<String, Object>();
                userProfile.put("_avatar", result);
                setUserProfile(userProfile, new MatrixCallback<Void>() {
                    @Override
                    public void success(Void result2) {
                        imageCallback.success(result);
                    }

                    @Override
                    public void error(MatrixError error) {
                        imageCallback.error(error);
                    }
                });
            }

            @Override
            public void error(MatrixError error) {
                imageCallback.error(error);
            }
        };
    }

    /**
     * Blocking refresh of the access token. It throws NO_LOGIN unless isLogin holds, which also
     * needs the refresh token to be more than 5 seconds from expiry, then signs with the refresh
     * token and saves the reply. Because saveUserResult keeps the stored user id when the reply's
     * id is not positive, a reply without an id leaves the existing id in place.
     */
    void updateAccessToken() throws MatrixError {
        if (!this.isLogin()) throw new MatrixError(MatrixError.NO_LOGIN, "Login required");

        StringRequest request = new StringRequest(UPDATE_ACCESS_TOKEN, null);
        request.reSignRequest(request, AccountStorage.TokenType.Refresh.restore());
        String result = this.service.request(request);

        AccountStorage.UserResult storage = new Gson().fromJson(result, AccountStorage.UserResult.class);
        // Date parse failures are rethrown as MatrixError so callers handle one exception type;
        // the user id may already be written by then.
        try {
            AccountStorage.saveUserResult(storage);
        } catch (ParseException e) {
            throw new MatrixError(e);
        }
    }

    /**
     * Used by the login, registration and password calls; the User handed to the caller is the
     * parsed UserResult itself, token fields included.
     */
    private static class AccountStorageCallback implements MatrixCallback<String> {
        private final MatrixCallback<User> callback;

        public AccountStorageCallback(MatrixCallback<User> callback) {
            this.callback = callback;
        }

        @Override
        public void success(String result) {
            try {
                AccountStorage.UserResult userResult = new Gson().fromJson(result,
                        AccountStorage.UserResult.class);
                // Saving comes first, so the tokens stay stored even if the public-key step below
                // fails and the caller then gets an error.
                AccountStorage.saveUserResult(userResult);

                //需要获取云平台当前地区公钥
                if(MatrixCore.sConfiguration instanceof I18NMatrixConfiguration &&
                        TextUtils.isEmpty(PreferencesUtils.getString(Matrix.appContext, MatrixCore.sConfiguration.getRegionDes()))){
                    // Without a stored regional public key, isLogin stays false for the
                    // international configuration, so the key is requested right after the session
                    // is saved and before success is reported.
                    Matrix.wareHouseManager().getCloudPublicKey();
                }
                callback.success(userResult);
            } catch (MatrixError error) {
                // Failures from saving or from the key request are reported through
                // callback.error, with JSON and date-parse errors wrapped in MatrixError.
                error.printStackTrace();
                callback.error(error);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.error(new MatrixError(e));

            } catch (ParseException e) {
                e.printStackTrace();
                callback.error(new MatrixError(e));
            }
        }

        @Override
        public void error(MatrixError error) {
            callback.error(error);
        }
    }
}
