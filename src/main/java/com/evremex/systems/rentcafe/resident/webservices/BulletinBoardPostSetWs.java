package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.BulletinBoardPost;

import java.util.List;

/**
 * Saves the resident's new bulletin-board post, or the edit of the resident's own post
 * (SetBulletinBoardPost). Parameters: PostId (0 for a new post), CategoryId, Message,
 * AllowDirectMessage (1/0). Reply: PostId.
 */
public class BulletinBoardPostSetWs extends WebServiceUtil
{
    public void setPost(Context context, BulletinBoardPost post, String categoryId) throws Exception
    {
        List<NameValuePair> parameters = request("SetBulletinBoardPost");
        parameters.add(new NameValuePair("PostId", Long.toString(post.getPostId())));
        parameters.add(new NameValuePair("CategoryId", categoryId != null ? categoryId : ""));
        parameters.add(new NameValuePair("Message", post.getMessage() != null ? post.getMessage() : ""));
        parameters.add(new NameValuePair("AllowDirectMessage", post.isAllowDirectMessage() ? "1" : "0"));
        send(context, parameters);
    }

    public long getPostId()
    {
        return getLong("PostId");
    }
}
