// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

/**
 * Account here reads only timeoutSec; pjsua2 also retries, refreshes and routes registration by
 * the other settings.
 */
public class AccountRegConfig {
    long timeoutSec = 300;
    private long firstRetryIntervalSec;
    private long retryIntervalSec;
    private long delayBeforeRefreshSec;
    private long unregWaitMsec;
    private String registrarUri;
    private long proxyUse;

    public void setTimeoutSec(long timeoutSec) {
        this.timeoutSec = timeoutSec;
    }

    public void setFirstRetryIntervalSec(long firstRetryIntervalSec) {
        this.firstRetryIntervalSec = firstRetryIntervalSec;
    }

    public void setRetryIntervalSec(long retryIntervalSec) {
        this.retryIntervalSec = retryIntervalSec;
    }

    public void setDelayBeforeRefreshSec(long delayBeforeRefreshSec) {
        this.delayBeforeRefreshSec = delayBeforeRefreshSec;
    }

    public void setUnregWaitMsec(long unregWaitMsec) {
        this.unregWaitMsec = unregWaitMsec;
    }

    public void setRegistrarUri(String registrarUri) {
        this.registrarUri = registrarUri;
    }

    public void setProxyUse(long proxyUse) {
        this.proxyUse = proxyUse;
    }
}
