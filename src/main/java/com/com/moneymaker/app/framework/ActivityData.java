package com.com.moneymaker.app.framework;

/** The account's referral figures; a value the server did not give is null. */
public class ActivityData {
    private final Integer _referralCount;
    private final Float _referralIncome;

    public ActivityData(Integer referralCount, Float referralIncome) {
        _referralCount = referralCount;
        _referralIncome = referralIncome;
    }

    public Integer getReferralCount() {
        return _referralCount;
    }

    public Float getReferralIncome() {
        return _referralIncome;
    }
}
