package com.evremex.systems.rentcafe.resident.classes;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.Serializable;

/**
 * A resident's saved credit or debit card. The card type tells credit from debit; the
 * association is the card brand (Visa, MC, ...). The processor's card info id is 0 when there is none.
 */
public class CreditCardAccount implements Serializable, IconActionDropDownItem {
    private static final long serialVersionUID = 1L;

    private long mCardId = 0;
    public long getCardId() { return mCardId; }
    public void setCardId(long cardId) { mCardId = cardId; }

    private String mCardAssociation = "";
    public String getCardAssociation() { return mCardAssociation; }
    public void setCardAssociation(String cardAssociation) { mCardAssociation = cardAssociation; }

    private String mCardNumber = "";
    public String getCardNumber() { return mCardNumber; }
    public void setCardNumber(String cardNumber) { mCardNumber = cardNumber; }

    private Common.PaymentType mCardType = Common.PaymentType.NONE;
    public Common.PaymentType getCardType() { return mCardType; }
    public void setCardType(Common.PaymentType cardType) { mCardType = cardType; }

    private long mPPCreditCardInfoId = 0;
    public long getPPCreditCardInfoId() { return mPPCreditCardInfoId; }
    public void setPPCreditCardInfoId(long pPCreditCardInfoId) { mPPCreditCardInfoId = pPCreditCardInfoId; }

    public CreditCardAccount() {
        super();
    }

    @Override
    public String getDropDownText(Context context) {
        return mCardAssociation + " " + mCardNumber;
    }
}
