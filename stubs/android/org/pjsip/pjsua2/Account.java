// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

/**
 * Registration answers from the account's own config: 200 when it carries a credential with a
 * username and data, else 401; an unregistration answers 200 with expiration 0.
 */
public class Account {
    private static int lastId;
    private static volatile Account registered;

    private AccountConfig config;
    private int id = -1;
    private volatile boolean valid;

    public void create(AccountConfig cfg) {
        config = cfg;
        id = lastId++;
        valid = true;
        register(true);
    }

    public void modify(AccountConfig cfg) {
        config = cfg;
        register(true);
    }

    public void setRegistration(boolean renew) {
        register(renew);
    }

    public int getId() {
        return id;
    }

    public boolean isValid() {
        return valid;
    }

    public void delete() {
        valid = false;
    }

    public void onRegState(OnRegStateParam prm) {
    }

    /** The network's part: an INVITE for the account registered last arrives as call callId. */
    public static void receive(int callId, SipRxData invite) {
        Account a = registered;
        Endpoint.instance().post(() -> a.onIncomingCall(new OnIncomingCallParam(callId, invite)), 0);
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    private void register(boolean renew) {
        boolean creds = false;
        for (AuthCredInfo c : config.getSipConfig().getAuthCreds()) {
            creds |= c.username != null && !c.username.isEmpty() && c.data != null && !c.data.isEmpty();
        }
        int code = !renew || creds ? 200 : 401;
        long expiration = renew ? config.getRegConfig().timeoutSec : 0;
        Endpoint.instance().post(() -> {
            if (valid) {
                registered = code == 200 && expiration > 0 ? this : registered;
                onRegState(new OnRegStateParam(code, code == 200 ? "OK" : "Unauthorized", expiration));
            }
        }, 50);
    }
}
