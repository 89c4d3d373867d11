/*
 * Holds an attendee's name and avatar string with plain getters and setters.
 */
package com.prisalor.events.v2;

public class EventAttendeeEntity {
    private String mName;
    private String mAvatar;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }
}
