/*
 * Drives Matrix's AccountManager against the cloud CloudTest provides. It covers signing up and in
 * by password, by verification code and by third-party id, changing account data, linking
 * platforms, a phone and an email, refreshing tokens, and the checks on arguments and login. The
 * calls are callback-based: await yields the success value and failure the error, so each test
 * reads as one sequence. Every code-based step first calls requireVerifyCode and then reads the
 * code back from the cloud with lastVerifyCode.
 */
package galbetia.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import galbetia.matrix.app.AccountManager;
import galbetia.matrix.app.AccountStorage;
import galbetia.matrix.app.Matrix;
import galbetia.matrix.model.ThirdPlatform;
import galbetia.matrix.model.ThirdPlatformInfo;
import galbetia.matrix.model.User;
import galbetia.matrix.util.PreferencesUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountTest extends CloudTest {
    /**
     * Fetched from Matrix once for each test instance.
     */
    private final AccountManager accounts = Matrix.accountManager();

    @Test
    public void signsUpAndIn() throws Exception {
        // A phone not yet registered, so the first existence check answers false.
        String phone = newPhone();
        assertFalse(await(cb -> accounts.checkAccountExist(phone, cb)));
        await(cb -> accounts.requireVerifyCode(phone, 1, cb));
        String code = cloud.lastVerifyCode(phone);
        // A code with an extra leading character is rejected, and the real one is accepted.
        assertFalse(await(cb -> accounts.checkVerifyCode(phone, "x" + code, cb)));
        assertTrue(await(cb -> accounts.checkVerifyCode(phone, code, cb)));
        // Registering signs the new user in, as isLogin shows next.
        User user = await(cb -> accounts.register(phone, null, "pw1", code, "Ann", cb));
        assertTrue(accounts.isLogin());
        assertTrue(await(cb -> accounts.checkAccountExist(phone, cb)));
        accounts.logout();
        assertFalse(accounts.isLogin());
        // A wrong password fails with the cloud's error code; the right one returns the same
        // userId.
        assertEquals(3503, failure(cb -> accounts.login(phone, "pw2", cb)).getErrorCode());
        assertEquals(user.userId, ((User) await(cb -> accounts.login(phone, "pw1", cb))).userId);
        await(cb -> accounts.requireVerifyCode(phone, 1, cb));
        User again = await(cb -> accounts.loginWithVerifyCode(phone, cloud.lastVerifyCode(phone), cb));
        assertEquals("Ann", again.nickName);
        // A new third-party id creates a different user, and that user's id is the one
        // AccountStorage keeps, since it was signed in last.
        User other = await(cb -> accounts.loginWithOpenId("weixin", "wx-1", "third-token", cb));
        assertNotEquals(user.userId, other.userId);
        assertEquals(other.userId, AccountStorage.restoreUserId());
    }

    @Test
    public void changesTheAccount() throws Exception {
        String phone = newPhone();
        signUp(phone);
        // The old password is the one signUp set; a real user comes back.
        User changed = await(cb -> accounts.changePassword("secret", "pw2", cb));
        assertTrue(changed.userId > 0);
        String newPhone = newPhone();
        await(cb -> accounts.requireVerifyCode(newPhone, 1, cb));
        // changePhone takes the new password, so it also shows that the password change took.
        await(cb -> accounts.changePhone(newPhone, "pw2", cloud.lastVerifyCode(newPhone), cb));
        await(cb -> accounts.requireVerifyCode("ann@example.com", 1, cb));
        await(cb -> accounts.changeEmail("ann@example.com", "pw2", cloud.lastVerifyCode("ann@example.com"), cb));
        await(cb -> accounts.changeNickName("Anna", cb));
        await(cb -> accounts.setUserProfile(Collections.singletonMap("city", "Oslo"), cb));
        // The string returned by the upload is what the profile holds under "_avatar".
        String avatar = await(cb -> accounts.uploadAvatar(new byte[] {1, 2, 3}, null, cb));
        Map<String, Object> profile = await(cb -> accounts.getUserProfile(cb));
        assertEquals("Oslo", profile.get("city"));
        assertEquals(avatar, profile.get("_avatar"));
        accounts.logout();
        // Resetting needs no login; the email's code sets pw3.
        await(cb -> accounts.requireVerifyCode("ann@example.com", 2, cb));
        await(cb -> accounts.resetPassword("ann@example.com", "pw3", cloud.lastVerifyCode("ann@example.com"), cb));
        // Logging in by the new phone with pw3 shows that the phone, password, nickname and email
        // changes all reached one account.
        User user = await(cb -> accounts.login(newPhone, "pw3", cb));
        assertEquals("Anna", user.nickName);
        assertEquals("ann@example.com", user.email);
    }

    @Test
    public void linksAccounts() throws Exception {
        User user = await(cb -> accounts.loginWithOpenId("qq", "qq-7", "third-token", cb));
        await(cb -> accounts.associateThirdPlatfrom(ThirdPlatform.SINA, "wb-7", "third-token", cb));
        String phone = newPhone();
        await(cb -> accounts.requireVerifyCode(phone, 1, cb));
        await(cb -> accounts.associatePhone(phone, "pw", "Bo", cloud.lastVerifyCode(phone), cb));
        await(cb -> accounts.requireVerifyCode("bo@example.com", 1, cb));
        await(cb -> accounts.associateEmail("bo@example.com", "pw", "Bo", cloud.lastVerifyCode("bo@example.com"), cb));
        List<ThirdPlatformInfo> platforms = await(cb -> accounts.listAllPlatformInfo(cb));
        // Two platforms: the qq id from the first login, then the linked SINA id in second place.
        assertEquals(2, platforms.size());
        assertEquals(ThirdPlatform.SINA, platforms.get(1).getThirdPlatform());
        assertEquals("wb-7", platforms.get(1).getOpenId());
        accounts.logout();
        // Logging in with the linked email and the password set by associateEmail reaches the user
        // first created through qq.
        assertEquals(user.userId, ((User) await(cb -> accounts.login("bo@example.com", "pw", cb))).userId);
    }

    @Test
    public void refreshesAnExpiredTokenBeforeTheCall() throws Exception {
        // Set before sign-up, so the token that sign-up stores carries this lifetime; a different
        // stored token after the call shows it was refreshed.
        cloud.setTokenLifetime(3000, TimeUnit.DAYS.toMillis(1));
        signUp(newPhone());
        String token = storedToken();
        await(cb -> accounts.changeNickName("Cy", cb));
        assertNotEquals(token, storedToken());
    }

    @Test
    public void refreshesTheTokenTheCloudRefused() throws Exception {
        signUp(newPhone());
        String token = storedToken();
        // The lifetime is shortened only after sign-up, and the sleep outlasts it, so the token is
        // refused and has to be refreshed before the nickname change succeeds.
        cloud.setTokenLifetime(2000, TimeUnit.DAYS.toMillis(1));
        Thread.sleep(2100);
        await(cb -> accounts.changeNickName("Di", cb));
        assertNotEquals(token, storedToken());
    }

    /** A refresh that fails before a call is the call's one answer: nothing is sent as well. */
    @Test
    public void answersOnceWhenTheRefreshFails() throws Exception {
        // Records each answer, 0 for success or the error code; it is copy-on-write because
        // callbacks come from another thread.
        List<Integer> codes = new CopyOnWriteArrayList<>();
        accounts.changePassword("pw", "pw2", new MatrixCallback<User>() {
            @Override
            public void success(User user) {
                codes.add(0);
            }

            @Override
            public void error(MatrixError error) {
                codes.add(error.getErrorCode());
            }
        });
        Thread.sleep(1500);
        // Exactly one entry after 1.5 s: a success would add 0, and a second answer would add a
        // second entry.
        assertEquals(Collections.singletonList(1992), codes);
    }

    @Test
    public void checksArgumentsAndLogin() throws Exception {
        try {
            // A null callback is enough, because the empty account must throw before any callback
            // would be used.
            accounts.login("", "pw", null);
            throw new AssertionError("An empty account was taken");
        } catch (IllegalArgumentException expected) {
            // the account is checked before anything is sent
        }
        // Without a login, the call fails with NO_LOGIN through its callback rather than by
        // throwing.
        assertEquals(MatrixError.NO_LOGIN, failure(cb -> accounts.changeNickName("Ed", cb)).getErrorCode());
    }

    private static String storedToken() {
        // The token as persisted in preferences; tests compare it before and after a call to
        // detect a refresh.
        return PreferencesUtils.getString(RuntimeEnvironment.getApplication(), AccountStorage.KEY_TOKEN);
    }
}
