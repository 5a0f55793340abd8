/*
 * Writes a duration in milliseconds into a TextView as whole seconds followed by a double-quote
 * mark, clearing and hiding the view when the duration is -1.
 */
package com.torbeto.mobile.ezuc.chat;

import android.view.View;
import android.widget.TextView;

public class DurationViewUtil {

    public static void setDuration(TextView v, long duration) {

        // Any other value under 1000, including 0, shows 1"; from 1000 up, 2200 shows 2" and 2201
        // shows 3".
        if(duration == -1){
            v.setText("");
            v.setVisibility(View.GONE);
        } else {
            // round up to the next second when more than 200 ms over
            if (duration < 1000) {
                String content = 1 + "\"";
                v.setText(content);
            } else {
                long d = duration / 1000;
                if ((duration % 1000) > 200) {
                    d++;
                }
                String content = d + "\"";
                v.setText(content);
            }
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rounding without the one-second minimum: 150 ms shows 0" and 500 ms shows 1".
     */
    public static void setDurationPlay(TextView v, long duration_ms) {

        if(duration_ms == -1){
            v.setText("");
            v.setVisibility(View.GONE);
        } else {
            long d = duration_ms / 1000;
            if ((duration_ms % 1000) > 200) {
                d++;
            }
            String content = d + "\"";
            v.setText(content);
            v.setVisibility(View.VISIBLE);
        }

    }

}
