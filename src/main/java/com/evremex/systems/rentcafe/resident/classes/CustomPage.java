package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

/**
 * A property-defined page (or a link the app builds the same way). It shows either its HTML data or
 * its URL; a Caffeine URL needs the Caffeine session rather than the portal one.
 */
public class CustomPage implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CustomPageType {
        CustomPage,
        ItemOfInterest
    }

    private long mHmy = 0;
    public long getHmy() { return mHmy; }
    public void setHmy(long hmy) { mHmy = hmy; }

    private CustomPageType mType = CustomPageType.CustomPage;
    public CustomPageType getType() { return mType; }
    public void setType(CustomPageType type) { mType = type; }

    private String mCaption = "";
    public String getCaption() { return mCaption; }
    public void setCaption(String caption) { mCaption = caption; }

    private String mData = "";
    public String getData() { return mData; }
    public void setData(String data) { mData = data; }

    private String mUrl = "";
    public String getUrl() { return mUrl; }
    public void setUrl(String url) { mUrl = url; }

    private boolean mIsDeepLink = false;
    public boolean isDeepLink() { return mIsDeepLink; }
    public void setIsDeepLink(boolean isDeepLink) { mIsDeepLink = isDeepLink; }

    private boolean mCaffeineUrl = false;
    public boolean isCaffeineUrl() { return mCaffeineUrl; }
    public void setCaffeineUrl(boolean caffeineUrl) { mCaffeineUrl = caffeineUrl; }

    public CustomPage() {
        super();
    }
}
