/*
 * Holds one bulletin board post as plain fields together with its comment and photo lists. The
 * poster is kept both as a numeric id and as an encrypted string, set separately, and nothing here
 * keeps the two in step. A new post has zero ids, empty strings, a null date, status APPROVED,
 * direct messages off and two empty lists.
 */
package com.evremex.systems.rentcafe.resident.classes;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A post on the property bulletin board, with its comments and photos (never null).
 */
public class BulletinBoardPost implements Serializable {
    private static final long serialVersionUID = 1L;

    private long mPostId = 0;
    public long getPostId() { return mPostId; }
    public void setPostId(long postId) { mPostId = postId; }

    private String mPosterName = "";
    public String getPosterName() { return mPosterName; }
    public void setPosterName(String posterName) { mPosterName = posterName; }

    /**
     * The numeric and encrypted ids are independent fields, so a caller filling one must also fill
     * the other if both are read.
     */
    private long mPosterPmUserExId = 0;
    public long getPosterPmUserExId() { return mPosterPmUserExId; }
    public void setPosterPmUserExId(long posterPmUserExId) { mPosterPmUserExId = posterPmUserExId; }

    private String mPosterPmUserExIdEncrypted = "";
    public String getPosterPmUserExIdEncrypted() { return mPosterPmUserExIdEncrypted; }
    public void setPosterPmUserExIdEncrypted(String posterPmUserExIdEncrypted) { mPosterPmUserExIdEncrypted = posterPmUserExIdEncrypted; }

    private String mCategoryName = "";
    public String getCategoryName() { return mCategoryName; }
    public void setCategoryName(String categoryName) { mCategoryName = categoryName; }

    private String mMessage = "";
    public String getMessage() { return mMessage; }
    public void setMessage(String message) { mMessage = message; }

    private Calendar mCreatedDate = null;
    public Calendar getCreatedDate() { return mCreatedDate; }
    public void setCreatedDate(Calendar createdDate) { mCreatedDate = createdDate; }

    /**
     * As on a comment, the status is APPROVED until set.
     */
    private Common.BulletinBoardStatus mStatus = Common.BulletinBoardStatus.APPROVED;
    public Common.BulletinBoardStatus getStatus() { return mStatus; }
    public void setStatus(Common.BulletinBoardStatus status) { mStatus = status; }

    private boolean mIsAllowDirectMessage = false;
    public boolean isAllowDirectMessage() { return mIsAllowDirectMessage; }
    public void setAllowDirectMessage(boolean isAllowDirectMessage) { mIsAllowDirectMessage = isAllowDirectMessage; }

    /**
     * The getter returns the stored list, so adding to it changes the post; the setter keeps the
     * list it is given, so callers must pass non-null lists to keep them non-null.
     */
    private ArrayList<BulletinBoardComment> mComments = new ArrayList<BulletinBoardComment>();
    public ArrayList<BulletinBoardComment> getComments() { return mComments; }
    public void setComments(ArrayList<BulletinBoardComment> comments) { mComments = comments; }

    /**
     * The same holds for photos: one shared list reference, empty at the start.
     */
    private ArrayList<Photo> mPhotos = new ArrayList<Photo>();
    public ArrayList<Photo> getPhotos() { return mPhotos; }
    public void setPhotos(ArrayList<Photo> photos) { mPhotos = photos; }

    public BulletinBoardPost() {
        super();
    }
}
