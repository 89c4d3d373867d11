/*
 * Feeds SignupJsonParser three kinds of sign-up answer: a refusal, a success with log-in data, and
 * text that is not JSON. It checks the parsed response fields and the shared BZProfile that a
 * success fills.
 */
package com.prisalor.membership;

import com.prisalor.AppTestCase;
import com.prisalor.app.AppCore;
import com.prisalor.model.BZProfile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignupJsonParserTest extends AppTestCase {

    @Test
    public void signupAnswerIsRefusedOkOrUnreadable() {
        AppCore.getInstance().init(RuntimeEnvironment.getApplication());
        SignupJsonParser parser = SignupJsonParser.getInstance();

        SignupApiResponse refused = parser.parseSignupApiResponse("{\"success\":false,\"error\":\"email or password is incorrect\"}");
        assertFalse(refused.success);
        // A refusal parses with success false and no device user id.
        assertNull(refused.deviceUserId);

        // "success" is given as the number 1 here, not a boolean, and still reads as success.
        SignupApiResponse ok = parser.parseSignupApiResponse("{\"success\":1,\"loginData\":{\"device_user_id\":\"1001\","
                + "\"duih\":\"d1\",\"username\":\"Ann Smith\",\"email\":\"ann@example.com\"},\"reload\":false,"
                + "\"reservations_token\":\"rt-1\",\"reservations_collect_phone_number\":true}");
        assertTrue(ok.success);
        assertEquals("1001", ok.deviceUserId);
        assertEquals("rt-1", ok.reservationsToken);
        assertTrue(ok.reservationsCollectPhoneNumber);
        // A successful parse also writes the email and name into the BZProfile singleton.
        assertEquals("ann@example.com", BZProfile.getInstance().email);
        assertEquals("Ann Smith", BZProfile.getInstance().name);

        // Text that is not JSON gives null rather than a refused response.
        assertNull(parser.parseSignupApiResponse("<html>Server error</html>"));
    }
}
