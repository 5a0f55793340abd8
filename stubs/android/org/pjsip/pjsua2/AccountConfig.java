// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

/**
 * Account here reads only the credentials and timeoutSec; pjsua2 also applies the id URI and the
 * media, NAT and video settings.
 */
public class AccountConfig {
    private String idUri;
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    private AccountMediaConfig mediaConfig = new AccountMediaConfig();
    private AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountNatConfig natConfig = new AccountNatConfig();
    private final AccountVideoConfig videoConfig = new AccountVideoConfig();

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    public AccountSipConfig getSipConfig() {
        return sipConfig;
    }

    public AccountMediaConfig getMediaConfig() {
        return mediaConfig;
    }

    public void setMediaConfig(AccountMediaConfig mediaConfig) {
        this.mediaConfig = mediaConfig;
    }

    public AccountRegConfig getRegConfig() {
        return regConfig;
    }

    public void setRegConfig(AccountRegConfig regConfig) {
        this.regConfig = regConfig;
    }

    public AccountNatConfig getNatConfig() {
        return natConfig;
    }

    public AccountVideoConfig getVideoConfig() {
        return videoConfig;
    }
}
