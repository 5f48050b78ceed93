/*
 * Fetches the property's custom pages with GetCustomPages. Each CustomPage built from the reply is
 * kept in one list, which the getter hands out once the fetch returns.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.CustomPage;

import java.util.ArrayList;

/**
 * The property's custom pages (GetCustomPages). Reply: CustomPage{Hmy, Type, Caption, Url, Data,
 * IsDeepLink, CaffeineUrl}*.
 */
public class CustomPagesWs extends WebServiceUtil
{
    private final ArrayList<CustomPage> mCustomPages = new ArrayList<>();

    public CustomPagesWs()
    {
        addItemType("CustomPage", CustomPage::new, mCustomPages::add);
    }

    public void getCustomPages(Context context) throws Exception
    {
        // The registered sink appends, so this list is emptied before each request; without the
        // clear, a second fetch would add its pages after the first fetch's.
        mCustomPages.clear();
        send(context, request("GetCustomPages"));
    }

    public ArrayList<CustomPage> getCustomPages()
    {
        return mCustomPages;
    }
}
