/*
 * Outcomes of a sign-in: completed, cancelled or failed, each passing the handler of the network
 * involved.
 */
package com.prisalor.common.social;

public interface OnSocialLoginListener {

    void onLoginCompleted(CommonSocialNetworkHandler socialHandler);

    void onCancel(CommonSocialNetworkHandler socialHandler);

    void onError(CommonSocialNetworkHandler socialHandler, String errorType, String errorMessage);
}
