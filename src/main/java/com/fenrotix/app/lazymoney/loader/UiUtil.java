package com.fenrotix.app.lazymoney.loader;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.com.moneymaker.app.framework.AppUtil;
import com.com.moneymaker.app.framework.UserProfile;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class UiUtil {

    public static void enableDisableButton(Button button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1.0f : 0.5f);
    }

    public static void showWarningText(Context context, TextView label, String text) {
        showText(context, label, text, R.color.colorWarning);
    }

    public static void showErrorText(Context context, TextView label, String text) {
        showText(context, label, text, R.color.colorError);
    }

    private static void showText(Context context, TextView label, String text, int colorId) {
        label.setTextColor(ContextCompat.getColor(context, colorId));
        label.setText(text);
        label.setVisibility(View.VISIBLE);
    }

    /** The country calling code of the profile's number ("44"), else of its region; "1" when neither is known. */
    public static String getCountryCode(UserProfile userProfile) {
        Phonenumber.PhoneNumber number = parse(userProfile);
        if (number != null)
            return String.valueOf(number.getCountryCode());
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(userProfile.getRegionCode());
        return String.valueOf(code == 0 ? 1 : code);
    }

    /** The number as the profile holds it: calling code and national number, no plus (447700900123). */
    public static String getPhoneNumber(String nationalNumber, String countryCode) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = util.parse(nationalNumber, util.getRegionCodeForCountryCode(Integer.parseInt(countryCode)));
            return String.valueOf(number.getCountryCode()) + util.getNationalSignificantNumber(number);
        } catch (NumberParseException | NumberFormatException e) {
            return countryCode + nationalNumber.replaceAll("[^0-9]", "");
        }
    }

    public static String getPhoneNumberWithoutCountryCode(UserProfile userProfile) {
        Phonenumber.PhoneNumber number = parse(userProfile);
        return number == null ? "" : PhoneNumberUtil.getInstance().getNationalSignificantNumber(number);
    }

    private static Phonenumber.PhoneNumber parse(UserProfile userProfile) {
        String phoneNumber = userProfile.getPhoneNumber();
        if (phoneNumber == null || phoneNumber.isEmpty())
            return null;
        try {
            return PhoneNumberUtil.getInstance().parse("+" + AppUtil.removePlusFromPhoneNumberIfExists(phoneNumber), null);
        } catch (NumberParseException e) {
            return null;
        }
    }
}
