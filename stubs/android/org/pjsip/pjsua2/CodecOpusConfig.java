// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class CodecOpusConfig {
    private long sample_rate;
    private long channel_cnt;
    private long bit_rate;

    public void setSample_rate(long sample_rate) {
        this.sample_rate = sample_rate;
    }

    public void setChannel_cnt(long channel_cnt) {
        this.channel_cnt = channel_cnt;
    }

    public void setBit_rate(long bit_rate) {
        this.bit_rate = bit_rate;
    }
}
