package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One field of a CustomTable. The type is "Label", "List" or "Text"; a text field's text type is
 * "Money", "Num", "Int", "Phone" or "Date". The data is the field's current value.
 */
public class CustomTableColumn implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mType = "";
    public String getType() { return mType; }
    public void setType(String type) { mType = type; }

    private String mTextType = "";
    public String getTextType() { return mTextType; }
    public void setTextType(String textType) { mTextType = textType; }

    private String mDescription = "";
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }

    private ArrayList<String> mListOptions = new ArrayList<String>();
    public ArrayList<String> getListOptions() { return mListOptions; }
    public void setListOptions(ArrayList<String> listOptions) { mListOptions = listOptions; }

    private boolean mIsMandatory = false;
    public boolean isMandatory() { return mIsMandatory; }
    public void setIsMandatory(boolean isMandatory) { mIsMandatory = isMandatory; }

    private String mData = "";
    public String getData() { return mData; }
    public void setData(String data) { mData = data; }

    private int mTextLength = 0;
    public int getTextLength() { return mTextLength; }
    public void setTextLength(int textLength) { mTextLength = textLength; }

    public CustomTableColumn() {
        super();
    }
}
