/*
 * Exposes a ProgressBar through the Settings interface: limit and count are its max and progress,
 * and the enabled flag is its indeterminate mode.
 */
package com.pritatix.android.cat;

import android.widget.ProgressBar;

import com.prirelix.android.token.Settings;

class ProgressBarWrapper implements Settings {
    final ShowOTP owner;
    ProgressBar bar;
    ProgressBarWrapper(ShowOTP owner, ProgressBar bar) {
        this.owner = owner;
        this.bar = bar;
    }
    @Override
    public int getLimit() {
        return bar.getMax();
    }
    @Override
    public int getCount() {
        return bar.getProgress();
    }
    @Override
    public void setLimit(int max) {
        bar.setMax(max);
    }
    @Override
    public void setCount(int progress) {
        bar.setProgress(progress);
    }
    @Override
    public boolean isEnabled() {
        return bar.isIndeterminate();
    }
    @Override
    public void setEnabled(boolean indicator) {
        bar.setIndeterminate(indicator);
    }
    @Override
    public void setPosition(int pos) {
        // setPosition adds to the current progress instead of setting it, so at progress 10 a call
        // with 5 gives 15.
        bar.incrementProgressBy(pos);
    }
}
