// Stand-in for the carrier's billing service, which is not part of this project. It always answers
// unpaid: nothing is activated and every billing fails.
package cn.emagsoftware.gamebilling.api;

import android.app.Activity;

public class GameInterface {

  public interface BillingCallback {
    void onUserOperCancel();

    void onBillingSuccess();

    void onBillingFail();
  }

  public static void initializeApp(Activity activity, String gameName, String provider, String phone) {}

  public static boolean getActivateFlag(String billingIndex) {
    return false;
  }

  public static void doBilling(boolean useSms, boolean repeated, String billingIndex, BillingCallback callback) {
    callback.onBillingFail();
  }
}
