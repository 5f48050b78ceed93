/*
 * Holds the author's first name, the author's encrypted user id and the message text, each
 * starting as "" and set through setters; it carries only the encrypted id, not the numeric one a
 * post also keeps.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

/**
 * A direct message to the author of a bulletin board post or comment.
 */
public class BulletinBoardMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mAuthorFirstName = "";
    public String getAuthorFirstName() { return mAuthorFirstName; }
    public void setAuthorFirstName(String authorFirstName) { mAuthorFirstName = authorFirstName; }

    private String mAuthorPmUserExIdEncrypted = "";
    public String getAuthorPmUserExIdEncrypted() { return mAuthorPmUserExIdEncrypted; }
    public void setAuthorPmUserExIdEncrypted(String authorPmUserExIdEncrypted) { mAuthorPmUserExIdEncrypted = authorPmUserExIdEncrypted; }

    private String mMessage = "";
    public String getMessage() { return mMessage; }
    public void setMessage(String message) { mMessage = message; }

    public BulletinBoardMessage() {
        super();
    }
}
