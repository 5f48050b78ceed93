/*
 * Sends one bulletin-board comment: setComment stores it and setBulletinBoardComment builds the
 * request from its post id and message.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.BulletinBoardComment;

import java.util.List;

/**
 * Adds the resident's comment to a bulletin-board post (SetBulletinBoardComment). Parameters:
 * PostId, Message.
 */
public class BulletinBoardCommentSetWs extends WebServiceUtil
{
    private BulletinBoardComment mComment = new BulletinBoardComment();

    public void setComment(BulletinBoardComment comment)
    {
        // Starts non-null and null is swapped for an empty comment, so sending has a comment to
        // read from.
        mComment = comment != null ? comment : new BulletinBoardComment();
    }

    public void setBulletinBoardComment(Context context) throws Exception
    {
        List<NameValuePair> parameters = request("SetBulletinBoardComment");
        parameters.add(new NameValuePair("PostId", Long.toString(mComment.getPostId())));
        // A null message is sent as an empty string.
        parameters.add(new NameValuePair("Message", mComment.getMessage() != null ? mComment.getMessage() : ""));
        send(context, parameters);
    }
}
