package com.prisalor.setting;

import com.prisalor.AppTestCase;
import com.prisalor.app.AppCore;
import com.prisalor.model.BZProfile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingJsonParserTest extends AppTestCase {

    @Test
    public void userInfoDecidesConnectionsAndWhetherThereIsAUser() {
        AppCore.getInstance().init(RuntimeEnvironment.getApplication());
        SettingJsonParser parser = SettingJsonParser.getInstance();
        BZProfile profile = BZProfile.getInstance();

        SettingResponseInfo social = parser.parseSetting("[{\"show_social\":true,\"facebook\":true,\"twitter\":\"0\","
                + "\"user_profile\":{\"name\":\"Bob Jones\",\"email\":\"\"},"
                + "\"user_info\":{\"facebook\":{\"userid\":\"fb-200\",\"username\":\"Bob Jones\"}}}]");
        assertTrue(social.hasUserInfo);
        assertTrue(social.facebook);
        assertFalse(social.twitter);
        assertTrue(profile.facebookConnected);
        assertFalse(profile.twitterConnected);
        assertEquals("Bob Jones", profile.name);

        SettingResponseInfo email = parser.parseSetting("[{\"user_profile\":{\"name\":\"Ann Smith\",\"email\":\"ann@example.com\"},"
                + "\"user_info\":{}}]");
        assertTrue("an email account is a user without social info", email.hasUserInfo);
        assertFalse(profile.facebookConnected);

        assertFalse(parser.parseSetting("[{\"user_info\":{}}]").hasUserInfo);
        assertFalse(parser.parseSetting("[{\"user_profile\":{\"email\":\"\"}}]").hasUserInfo);
    }
}
