/*
 * A membership reply. isOk is true only for status exactly "ok"; a null status is false.
 */
package com.prisalor.membership;

import java.util.List;

public class MembershipResponse {
    public String status;
    public int type;
    public List<String> tabIds;

    public boolean isOk() {
        return "ok".equals(status);
    }
}
