/*
 * getInstance creates the single instance on first use without locking. The OTP length and
 * characters live in static fields, so every instance answers with whatever loadFromResources
 * stored last, which is 0 and null before its first call. The time slice is fixed at 30 and cha
 * mode is off.
 */
package com.pritatix.android.cat;

import android.content.Context;

import com.prirelix.android.token.VersionInfo;

/**
 * Lazily created singleton that answers VersionInfo with the OTP settings that new keys get.
 */
public class OtpConfig implements VersionInfo {

    private static OtpConfig instance;
    
    public static OtpConfig getInstance() {
        if (instance == null) {
            instance = new OtpConfig();
        }
        
        return instance;
    }
    
    static String otpChars;
    static int otpLength;
       
    OtpConfig() {
    }
    
    public static synchronized void loadFromResources(Context ctx) {
        otpLength = ctx.getResources().getIntArray(R.array.otp_len_values)[0];
        otpChars = ctx.getResources().getStringArray(R.array.otp_chars_values)[0];
    }

    @Override
    public int getTimeSlice() {
        return 30;
    }

    @Override
    public int getOtpLength() {
        return otpLength;
    }

    @Override
    public String getOtpChars() { 
        return otpChars;
    }

    @Override
    public boolean isChaMode() {
        return false;
    }
}
