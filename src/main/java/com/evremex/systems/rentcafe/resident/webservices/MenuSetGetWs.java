/*
 * Requests the signed-in user's menu set and turns the XML reply into a list of top-level menu
 * entries, each holding its sub-items, plus a separate list of tile items and a default-menu flag.
 * getMenuSet adds the credentials, posts the request and parses the reply with this object as the
 * SAX handler. startElement creates the lists when MenuSet opens and starts a header or an item
 * record. endElement copies child values into the current item and files finished items under the
 * current header. Both list getters return null until a reply containing MenuSet has been parsed.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.classes.MenuItemData;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MenuSetGetWs extends WebServiceUtil
{
    public MenuSetGetWs() {}

    // region Public properties
    public ArrayList<MenuItemData> getMenuItems() { return mMenuItems; }
    public ArrayList<MenuItemData> getTileSet() { return mTiles; }
    public boolean useDefaultMenuSet() { return mUseDefaultMenuSet; }
    //endregion

	// region WebServiceUtil overrides
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // A MenuSet element replaces both lists, so parsing a new reply drops the previous entries
        // instead of adding to them.
        if (localName.equalsIgnoreCase("MenuSet")) {
            mMenuItems = new ArrayList<>();
            mTiles = new ArrayList<>();
            mCurrentHeader = null;
            mCurrentItem = null;
        }

        else if (localName.equalsIgnoreCase("MenuSection"))
            mCurrentHeader = new MenuItemData();

        else if (localName.equalsIgnoreCase("MenuItem"))
            mCurrentItem = new MenuItemData();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // A finished section is added only while a list exists; clearing mCurrentHeader means any
        // item after this point and before the next MenuSection is discarded by the MenuItem
        // branch.
        if (localName.equalsIgnoreCase("MenuSection")) {
            if (mCurrentHeader != null && mMenuItems != null) {
                mMenuItems.add(mCurrentHeader);
                mCurrentHeader = null;
            }
        }

        else if (localName.equalsIgnoreCase("MenuItem")) {
            if (mMenuItems != null && mCurrentItem != null) {
                // An item outside an open section is stored nowhere, not even in the tile list.
                if (mCurrentHeader != null) {
                    // If the header's Hmy is zero or negative, the finished item takes the
                    // header's place. The section end then adds that item to mMenuItems, and if
                    // its Hmy is positive, later items in the section become its sub-items.
                    if (mCurrentHeader.getHmy() <= 0)
                        mCurrentHeader = mCurrentItem;

                    else
                        mCurrentHeader.getSubItems().add(mCurrentItem);

                    // A tile is recorded here as well as in the section structure, so the same
                    // object appears in both lists.
                    if (mCurrentItem.isTile())
                        mTiles.add(mCurrentItem);
                }

                mCurrentItem = null;
            }
        }

        else if (localName.equalsIgnoreCase("Hmy"))
            mCurrentItem.setHmy(Long.parseLong(mCurrentValue));

        else if (localName.equalsIgnoreCase("Caption"))
            mCurrentItem.setCaption(mCurrentValue);

        else if (localName.equalsIgnoreCase("Key"))
            mCurrentItem.setKey(mCurrentValue);

        else if (localName.equalsIgnoreCase("iOrder"))
            mCurrentItem.setOrder(Integer.parseInt(mCurrentValue));

        else if (localName.equalsIgnoreCase("iType")) {
            // Maps the numeric type: 1 is CustomPage, 2 is ItemOfInterest, 3 is NewSection, and
            // any other number, such as 0 or 4, becomes Standard. Non-numeric text makes parseInt
            // throw, which ends the parse.
            int i = Integer.parseInt(mCurrentValue);

            if (i == 1)
                mCurrentItem.setType(MenuItemData.MenuItemType.CustomPage);

            else if (i == 2)
                mCurrentItem.setType(MenuItemData.MenuItemType.ItemOfInterest);

            else if (i ==3)
                mCurrentItem.setType(MenuItemData.MenuItemType.NewSection);

            else
                mCurrentItem.setType(MenuItemData.MenuItemType.Standard);
        }

        else if (localName.equalsIgnoreCase("hParent")) {
            long l = Long.parseLong(mCurrentValue);
            mCurrentItem.setParentId(l);
        }

        else if (localName.equalsIgnoreCase("hThemeMenuItem")) {
            long l = Long.parseLong(mCurrentValue);
            mCurrentItem.setObjectPointer(l);
        }

        else if (localName.equalsIgnoreCase("IsTile")) {
            // Only the value 1 marks a tile; 0 or any other number leaves it off.
            int i = Integer.parseInt(mCurrentValue);
            mCurrentItem.setIsTile(i == 1);
        }

        else if (localName.equalsIgnoreCase("bUseDefaultMenuSet")) {
            // Same rule as IsTile: only 1 selects the default menu set.
            int i = Integer.parseInt(mCurrentValue);
            mUseDefaultMenuSet = i == 1;
        }

        // Replace the old confirm dialog icon with the big confirm icon
        else if (localName.equalsIgnoreCase("Icon")) {
            if (mCurrentValue.compareToIgnoreCase("ic_confirm_dialog_48.png") == 0)
                mCurrentValue = "ic_confirm_big.png";

            mCurrentItem.setIcon(mCurrentValue);
        }
    }
	// endregion

    // region Web methods
    public void getMenuSet(Activity activity) throws Exception
    {
        Locale.getDefault();
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetMenuSet"));
        nameValuePairs = setUsernamePassword(activity, nameValuePairs);
        // An empty reply skips parsing, so the lists and flag keep what an earlier parse left, or
        // null and false if there was none.
        String result = httpPost(activity, nameValuePairs);

        if (!result.isEmpty()) {
            // Load the response data from the XML response
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(result)), (MenuSetGetWs) this);
        }
    }
	// endregion

	// region Private properties
    private boolean mUseDefaultMenuSet = false;
    /**
     * Top-level entries in reply order; each is either a section header or an item that took a
     * header's place.
     */
    private ArrayList<MenuItemData> mMenuItems;
    private ArrayList<MenuItemData> mTiles;
    /**
     * The section being built, or null between sections; the MenuItem branch relies on it to
     * decide where a finished item goes.
     */
    private MenuItemData mCurrentHeader;
    private MenuItemData mCurrentItem;
	// endregion
}
