/*
 * Keeps one shared handler that applies a sign-up reply to the app settings and then posts the
 * device token on a background thread. getInstance replaces the stored context on each call, so
 * the most recent caller's context is used.
 */
package com.prisalor.membership;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.prisalor.app.AppCore;
import com.prisalor.common.entities.AppSettings;
import com.prisalor.loyalty.LoyaltyHandler;
import com.prisalor.messages.BZMessageHandler;
import com.prisalor.utils.StringUtils;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

public class SigningHandler {
  private static SigningHandler instance;
  private Context mContext;

  public static SigningHandler getInstance(final Context context) {
    if (instance == null) {
      instance = new SigningHandler(context);
    }
    // The context is overwritten even when the instance already exists.
    instance.setContext(context);

    return instance;
  }

  private SigningHandler() {
  }

  private SigningHandler(final Context context) {
    mContext = context;
  }

  private void setContext(final Context context) {
    this.mContext = context;
  }

  public void handle(final SignupApiResponse response) {
    update(response);

    // mContext is read when the thread runs, so a later getInstance call can change it, and the
    // cast requires an Activity.
    Thread postLocationThread = new Thread(new Runnable() {
      @Override
      public void run() {
        final Location location = AppCore.getInstance().getLocationFinder().getCurrentLocation();
        final BZMessageHandler messageHandler = BZMessageHandler.getInstance(mContext);

        String appCode = AppCore.getInstance().getAppCode();
        JSONObject jsonObject = messageHandler.postDeviceToken(appCode, location);
        if (jsonObject != null) {
          LoyaltyHandler.getInstance((Activity) mContext).saveLoyaltyOffer(JSONObjectInstrumentation.toString(jsonObject));
        }

      }
    });
    postLocationThread.start();
  }

  public void update(final SignupApiResponse response) {
    final AppSettings appSettings = AppCore.getInstance().getAppSettings();

    // The device user id is always written; the reservations token is written only when non-empty,
    // so an earlier token is kept.
    appSettings.setDeviceUserId(mContext, response.deviceUserId);

    if (StringUtils.isNotEmpty(response.reservationsToken)) {
      appSettings.setReservationsToken(mContext, response.reservationsToken);
    }
    appSettings.setReservationsCollectPhoneNumber(mContext,
        response.reservationsCollectPhoneNumber);
  }
}
