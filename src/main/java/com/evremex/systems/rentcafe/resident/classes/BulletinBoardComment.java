/*
 * Holds one comment as plain fields: its own id and the id of the post it belongs to, the text,
 * the commenter's name and encrypted user id, the creation date, a status and a direct-message
 * flag. Nothing is checked. A new comment has ids of 0, empty strings, a null date, status
 * APPROVED and direct messages off.
 */
package com.evremex.systems.rentcafe.resident.classes;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A comment on a bulletin board post.
 */
public class BulletinBoardComment implements Serializable {
    private static final long serialVersionUID = 1L;

    private long mCommentId = 0;
    public long getCommentId() { return mCommentId; }
    public void setCommentId(long commentId) { mCommentId = commentId; }

    /**
     * The post id links the comment to a post by value only; the comment holds no reference to a
     * BulletinBoardPost object.
     */
    private long mPostId = 0;
    public long getPostId() { return mPostId; }
    public void setPostId(long postId) { mPostId = postId; }

    private String mMessage = "";
    public String getMessage() { return mMessage; }
    public void setMessage(String message) { mMessage = message; }

    private String mCommenterName = "";
    public String getCommenterName() { return mCommenterName; }
    public void setCommenterName(String commenterName) { mCommenterName = commenterName; }

    private String mCommenterPmUserExIdEncrypted = "";
    public String getCommenterPmUserExIdEncrypted() { return mCommenterPmUserExIdEncrypted; }
    public void setCommenterPmUserExIdEncrypted(String commenterPmUserExIdEncrypted) { mCommenterPmUserExIdEncrypted = commenterPmUserExIdEncrypted; }

    private Calendar mCreatedDate = null;
    public Calendar getCreatedDate() { return mCreatedDate; }
    public void setCreatedDate(Calendar createdDate) { mCreatedDate = createdDate; }

    /**
     * A new comment reads as APPROVED until the status is set, so code that never sets it shows it
     * as approved.
     */
    private Common.BulletinBoardStatus mStatus = Common.BulletinBoardStatus.APPROVED;
    public Common.BulletinBoardStatus getStatus() { return mStatus; }
    public void setStatus(Common.BulletinBoardStatus status) { mStatus = status; }

    /**
     * Direct messages are off until the setter is given true.
     */
    private boolean mIsAllowDirectMessage = false;
    public boolean isAllowDirectMessage() { return mIsAllowDirectMessage; }
    public void setAllowDirectMessage(boolean isAllowDirectMessage) { mIsAllowDirectMessage = isAllowDirectMessage; }

    public BulletinBoardComment() {
        super();
    }
}
