/*
 * Plain result holder for a signup server reply: success, device user identifiers, reload flag and
 * reservation settings.
 */
package com.prisalor.membership;

import com.prisalor.common.entities.NetworkResultEntity;

public class SignupApiResponse extends NetworkResultEntity {

    public boolean success;
    public String duih;
    public String deviceUserId;
    public boolean reload;
    public boolean reservationsCollectPhoneNumber;
    public String reservationsToken;

}
