package com.evremex.systems.rentcafe.resident.classes;

/**
 * Holds the front and back images (Base64 text) of the check being scanned, so the scan and review
 * screens share them without passing large strings through Bundles. Both start as "".
 */
public class CheckImageSingleton {
    private static CheckImageSingleton sInstance;

    private String mFrontImage = "";
    private String mBackImage = "";

    private CheckImageSingleton() {
    }

    public static synchronized CheckImageSingleton getInstance() {
        if (sInstance == null)
            sInstance = new CheckImageSingleton();
        return sInstance;
    }

    public String getFrontImage() { return mFrontImage; }
    public void setFrontImage(String frontImage) { mFrontImage = frontImage; }

    public String getBackImage() { return mBackImage; }
    public void setBackImage(String backImage) { mBackImage = backImage; }
}
