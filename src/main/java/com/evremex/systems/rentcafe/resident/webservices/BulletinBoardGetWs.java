/*
 * Fetches the bulletin board and parses the reply into a category map and a list of posts. The
 * item types registered in the constructor build posts and attach comments and photos to the
 * current item when it is a post, while the overridden SAX callbacks collect top-level Category Id
 * and Name pairs, which are not registered items. getBulletinBoard clears both collections before
 * each request.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.BulletinBoardComment;
import com.evremex.systems.rentcafe.resident.classes.BulletinBoardPost;
import com.evremex.systems.rentcafe.resident.classes.Photo;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.SAXException;

/**
 * The property's bulletin board (GetBulletinBoard). Reply: Category{Id, Name}*, and
 * Post{PostId, PosterName, PosterPmUserExId, PosterPmUserExIdEncrypted, CategoryName, Message,
 * CreatedDate, Status, AllowDirectMessage, Photo{PhotoUrl}*, Comment{CommentId, PostId, Message,
 * CommenterName, CommenterPmUserExIdEncrypted, CreatedDate, Status, AllowDirectMessage}*}*.
 */
public class BulletinBoardGetWs extends WebServiceUtil
{
    private final HashMap<String, String> mCategories = new HashMap<>();
    private final ArrayList<BulletinBoardPost> mPosts = new ArrayList<>();
    private String mCategoryId = null;
    private boolean mInCategory = false;

    public BulletinBoardGetWs()
    {
        addItemType("Post", BulletinBoardPost::new, mPosts::add);
        // A comment or photo is dropped when the current item is not a post.
        addItemType("Comment", BulletinBoardComment::new, comment -> {
            if (getCurrentItem() instanceof BulletinBoardPost)
                ((BulletinBoardPost) getCurrentItem()).getComments().add(comment);
        });
        addItemType("Photo", Photo::new, photo -> {
            if (getCurrentItem() instanceof BulletinBoardPost)
                ((BulletinBoardPost) getCurrentItem()).getPhotos().add(photo);
        });
    }

    public void getBulletinBoard(Context context) throws Exception
    {
        // Clearing first keeps a reused instance from mixing an earlier board into this one.
        mCategories.clear();
        mPosts.clear();
        send(context, request("GetBulletinBoard"));
    }

    /** Category id to name. */
    public HashMap<String, String> getCategories()
    {
        return mCategories;
    }

    public ArrayList<BulletinBoardPost> getPosts()
    {
        return mPosts;
    }

    @Override
    public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);
        // Only a Category met while no item is being built starts category collection.
        if (localName.equalsIgnoreCase("Category") && getCurrentItem() == null)
        {
            mInCategory = true;
            mCategoryId = null;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);
        if (!mInCategory)
            return;
        // Id must close before Name: a Name with no Id before it is ignored, and two categories
        // with the same Id keep the later name.
        if (localName.equalsIgnoreCase("Id"))
            mCategoryId = mCurrentValue;
        else if (localName.equalsIgnoreCase("Name") && mCategoryId != null)
            mCategories.put(mCategoryId, mCurrentValue);
        else if (localName.equalsIgnoreCase("Category"))
            mInCategory = false;
    }
}
