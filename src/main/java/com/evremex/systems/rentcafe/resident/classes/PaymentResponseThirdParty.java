package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

/**
 * The result a third-party payment processor page reports back for one transaction, kept as the
 * text the page delivered.
 */
public class PaymentResponseThirdParty implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mLogId = "";
    public String getLogId() { return mLogId; }
    public void setLogId(String logId) { mLogId = logId; }

    private String mProvider = "";
    public String getProvider() { return mProvider; }
    public void setProvider(String provider) { mProvider = provider; }

    private String mTransId = "";
    public String getTransId() { return mTransId; }
    public void setTransId(String transId) { mTransId = transId; }

    private String mTranStatus = "";
    public String getTranStatus() { return mTranStatus; }
    public void setTranStatus(String tranStatus) { mTranStatus = tranStatus; }

    private String mCartId = "";
    public String getCartId() { return mCartId; }
    public void setCartId(String cartId) { mCartId = cartId; }

    private String mFeeAmt = "";
    public String getFeeAmt() { return mFeeAmt; }
    public void setFeeAmt(String feeAmt) { mFeeAmt = feeAmt; }

    private String mTotAmt = "";
    public String getTotAmt() { return mTotAmt; }
    public void setTotAmt(String totAmt) { mTotAmt = totAmt; }

    public PaymentResponseThirdParty() {
        super();
    }
}
