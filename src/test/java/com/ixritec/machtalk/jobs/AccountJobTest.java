/*
 * Runs an account through the SDK's RequestManager against the local test cloud. It checks the
 * phone, sends and checks a registration code for a token, and registers with it to get an openId.
 * It then logs in over TCP, wrong password first, and reads the profile. Finally it runs the
 * bind-phone code flow and an email registration. Each request records its result through Reply,
 * and next() waits for results and takes them in the order they arrive.
 */
package com.ixritec.machtalk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.Custom;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.http.RequestManager;
import com.ixritec.machtalk.util.EnumData.UserType;
import com.ixritec.machtalk.util.EnumData.ValCodeType;

import org.json.JSONObject;
import org.junit.Test;

public class AccountJobTest extends CloudJobTest {

    @Test
    public void registerThenLogInOverTcp() throws Exception {
        String phone = "13800000001";
        initSdk(null);
        RequestManager rm = MachtalkSDK.getRequestManager();

        rm.isUserExist(phone, UserType.PHONE, new Reply<Integer>() { });
        assertEquals(0, next());
        rm.sendValCode(phone, UserType.PHONE, ValCodeType.VALCODE_REGIST, new Reply<Integer>() { });
        assertEquals(0, next());
        // The code checked is the one the cloud last issued for this phone.
        rm.checkValCode(phone, cloud.lastSmsCode(phone), UserType.PHONE, ValCodeType.VALCODE_REGIST,
                new Reply<Custom>() { });
        // The Custom content is the whole reply body, so the token is read from its top level.
        String token = new JSONObject(((Custom) next()).getContent()).getString("token");
        User user = new User();
        user.setTelephone(phone);
        user.setNickname("Ann");
        user.setPassword("secret");
        rm.regUser(user, UserType.PHONE, token, new Reply<Custom>() { });
        String openId = new JSONObject(((Custom) next()).getContent()).getString("openId");
        // The openId returned must be the id the cloud assigned to this phone.
        assertEquals(cloud.uid(phone), openId);

        rm.getUserInfo(new Reply<User>() { });
        assertTrue(String.valueOf(next()).contains("-3004")); // refused locally before the login

        login(phone, "wrong");
        // Each login event reads "login <code> <description>"; a failed login carries a
        // description.
        assertEquals("login 1009 10002", events.get(events.size() - 1));
        login(phone, "secret");
        // A successful login has an empty description, hence the trailing space.
        assertEquals("login 1007 ", events.get(events.size() - 1));

        rm.getUserInfo(new Reply<User>() { });
        // The nickname set at registration comes back once the session is logged in.
        assertEquals("Ann", ((User) next()).getNickname());

        // a code sent to bind a phone is checked as one for binding
        String other = "13800000002";
        rm.sendValCode(other, UserType.PHONE, ValCodeType.VALCODE_BIND_PHONE, new Reply<Integer>() { });
        assertEquals(0, next());
        rm.checkValCode(other, cloud.lastSmsCode(other), UserType.PHONE, ValCodeType.VALCODE_BIND_PHONE,
                new Reply<Custom>() { });
        assertTrue(new JSONObject(((Custom) next()).getContent()).has("token"));

        // registering with an email address sends that address
        String email = "ann@example.com";
        rm.sendValCode(email, UserType.EMAIL, ValCodeType.VALCODE_REGIST, new Reply<Integer>() { });
        assertEquals(0, next());
        rm.checkValCode(email, cloud.lastSmsCode(email), UserType.EMAIL, ValCodeType.VALCODE_REGIST,
                new Reply<Custom>() { });
        token = new JSONObject(((Custom) next()).getContent()).getString("token");
        User byMail = new User();
        byMail.setEmail(email);
        byMail.setPassword("secret");
        rm.regUser(byMail, UserType.EMAIL, token, new Reply<Custom>() { });
        openId = new JSONObject(((Custom) next()).getContent()).getString("openId");
        // The email account gets its own id from the cloud, separate from the phone's.
        assertEquals(cloud.uid(email), openId);
    }
}
