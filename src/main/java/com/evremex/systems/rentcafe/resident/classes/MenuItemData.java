package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One entry of the menu set (drawer and tiles) as GetMenuSet sends it. A section header holds its
 * entries in the sub-item list. The id stays 0 until set.
 */
public class MenuItemData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The server's iType: 1 custom page, 2 item of interest, 3 new section, anything else standard.
     */
    public enum MenuItemType {
        Standard,
        CustomPage,
        ItemOfInterest,
        NewSection
    }

    private long mHmy = 0;
    public long getHmy() { return mHmy; }
    public void setHmy(long hmy) { mHmy = hmy; }

    private String mCaption = "";
    public String getCaption() { return mCaption; }
    public void setCaption(String caption) { mCaption = caption; }

    private String mKey = "";
    public String getKey() { return mKey; }
    public void setKey(String key) { mKey = key; }

    private int mOrder = 0;
    public int getOrder() { return mOrder; }
    public void setOrder(int order) { mOrder = order; }

    private MenuItemType mType = MenuItemType.Standard;
    public MenuItemType getType() { return mType; }
    public void setType(MenuItemType type) { mType = type; }

    private long mParentId = 0;
    public long getParentId() { return mParentId; }
    public void setParentId(long parentId) { mParentId = parentId; }

    private long mObjectPointer = 0;
    public long getObjectPointer() { return mObjectPointer; }
    public void setObjectPointer(long objectPointer) { mObjectPointer = objectPointer; }

    private boolean mIsTile = false;
    public boolean isTile() { return mIsTile; }
    public void setIsTile(boolean isTile) { mIsTile = isTile; }

    private String mIcon = "";
    public String getIcon() { return mIcon; }
    public void setIcon(String icon) { mIcon = icon; }

    private ArrayList<MenuItemData> mSubItems = new ArrayList<MenuItemData>();
    public ArrayList<MenuItemData> getSubItems() { return mSubItems; }

    public MenuItemData() {
        super();
    }
}
