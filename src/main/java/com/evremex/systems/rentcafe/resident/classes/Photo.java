package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

/**
 * A photo attached to a request or a bulletin board post: either a new one, held as Base64 text,
 * or one already on the server, held by its URL.
 */
public class Photo implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean mIsNew = false;
    public boolean isNew() { return mIsNew; }
    public void setIsNew(boolean isNew) { mIsNew = isNew; }

    private String mEncodedPhotoString = "";
    public String getEncodedPhotoString() { return mEncodedPhotoString; }
    public void setEncodedPhotoString(String encodedPhotoString) { mEncodedPhotoString = encodedPhotoString; }

    private String mPhotoUrl = "";
    public String getPhotoUrl() { return mPhotoUrl; }
    public void setPhotoUrl(String photoUrl) { mPhotoUrl = photoUrl; }

    public Photo() {
        super();
    }
}
