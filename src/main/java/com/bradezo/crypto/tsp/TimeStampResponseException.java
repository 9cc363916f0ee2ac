/*
 * Carries a rejected TimeStampResponse so callers and the manager's log line can read its status,
 * status string and failure info. The message is either the response's status string or a given
 * reason such as a nonce mismatch.
 */
package com.bradezo.crypto.tsp;

import org.bouncycastle.tsp.TimeStampResponse;

public class TimeStampResponseException extends Exception {

    private static final long serialVersionUID = 7251175311632412302L;

    private final TimeStampResponse timeStampResponse;

    public TimeStampResponseException(TimeStampResponse tsRes) {
        super(tsRes.getStatusString());

        this.timeStampResponse = tsRes;
    }

    public TimeStampResponseException(String message, TimeStampResponse tsRes) {
        super(message);
        this.timeStampResponse = tsRes;
    }

    public int getStatus() {
        return timeStampResponse.getStatus();
    }

    public String getStatusString() {
        return timeStampResponse.getStatusString();
    }

    /**
     * Returns 0 when the response has no failure info.
     */
    public int getFailInfo() {
        if (timeStampResponse.getFailInfo() == null)
            return 0;

        return timeStampResponse.getFailInfo().intValue();
    }
}
