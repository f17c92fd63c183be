/*
 * Holds the per-row state for a ShowOTP owner in public fields, with no accessors or checks.
 */
package com.pritatix.android.cat;

import com.prirelix.android.token.ServerTimeTask;

class OtpViewHolder {
    final ShowOTP owner;

    OtpViewHolder(ShowOTP owner) {
        this.owner = owner;
    }

    public ServerTimeTask serverTimeTask;
    public String label;
    public Boolean enabled;
    public Integer length;
    public Integer period;
}
