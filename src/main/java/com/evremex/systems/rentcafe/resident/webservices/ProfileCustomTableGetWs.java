/*
 * Loads the property's extra profile fields as a tree: CustomTable elements become top-level
 * tables, Column elements join the table being read, endElement adds each ListOption text to the
 * column being read, and getCustomTables(Context) empties the list before each request.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.CustomTable;
import com.evremex.systems.rentcafe.resident.classes.CustomTableColumn;

import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * The property's extra profile fields (GetCustomTables). Reply: CustomTable{TableDisplayName,
 * Column{Type, TextType, Description, ListOption*, IsMandatory, Data, TextLength}*}*.
 */
public class ProfileCustomTableGetWs extends WebServiceUtil
{
    private final ArrayList<CustomTable> mCustomTables = new ArrayList<>();

    public ProfileCustomTableGetWs()
    {
        addItemType("CustomTable", CustomTable::new, mCustomTables::add);
        // A Column is attached only when the item in progress is a CustomTable; otherwise it is
        // dropped.
        addItemType("Column", CustomTableColumn::new, column -> {
            if (getCurrentItem() instanceof CustomTable)
                ((CustomTable) getCurrentItem()).getColumns().add(column);
        });
    }

    public void getCustomTables(Context context) throws Exception
    {
        mCustomTables.clear();
        send(context, request("GetCustomTables"));
    }

    public ArrayList<CustomTable> getCustomTables()
    {
        return mCustomTables;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);
        // Runs after the base class's handling, with mCurrentValue holding the closed element's
        // text; an option outside a column is ignored.
        if (localName.equalsIgnoreCase("ListOption") && getCurrentItem() instanceof CustomTableColumn)
            ((CustomTableColumn) getCurrentItem()).getListOptions().add(mCurrentValue);
    }
}
