// Stands in for the Facebook, Twitter and Google sign-in SDKs: answers cancel unless a test's or run's own call gave an account.
package signin;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class SignInStandIn {

    public interface Callback {
        void onSignedIn(String id, String name, String email, String avatarUrl);

        void onCancel();
    }

    private static final Map<String, String[]> mAccounts = new HashMap<String, String[]>();

    private SignInStandIn() {
    }

    public static synchronized void giveAccount(String network, String id, String name, String email, String avatarUrl) {
        mAccounts.put(network, new String[]{id, name, email, avatarUrl});
    }

    public static synchronized void clear() {
        mAccounts.clear();
    }

    /**
     * Shows no login screen: the callback, run on the main thread, gets only an account given
     * earlier through giveAccount, else onCancel.
     */
    public static void signIn(String network, final Callback cb) {
        final String[] account;
        synchronized (SignInStandIn.class) {
            account = mAccounts.get(network);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account != null) {
                    cb.onSignedIn(account[0], account[1], account[2], account[3]);
                } else {
                    cb.onCancel();
                }
            }
        });
    }

    public static synchronized void signOut(String network) {
        mAccounts.remove(network);
    }
}
