/*
 * Loads the new-request form: the constructor registers Property, Unit and UserDefinedField
 * elements, endElement adds plain Category texts and each field's ListValues, and getForm empties
 * all three lists before sending so the getters show only the latest reply.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.RequestProperty;
import com.evremex.systems.rentcafe.resident.classes.RequestUnit;
import com.evremex.systems.rentcafe.resident.classes.RequestUserDefinedField;

import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * What a new request may name (GetWorkOrderForm): the resident's properties with their units, the
 * categories, and the property's own fields. Reply: Property{PropertyId, PropertyName,
 * Unit{UnitId, UnitName}*}*, Category*, UserDefinedField{FieldId, FieldName, IsRequired, IsList,
 * ListValues*}*.
 */
public class RequestFormGetWs extends WebServiceUtil
{
    /**
     * All three lists are filled by one parse; the getters return these same objects, so a later
     * getForm clears what callers hold.
     */
    private final ArrayList<RequestProperty> mProperties = new ArrayList<>();
    private final ArrayList<String> mCategories = new ArrayList<>();
    private final ArrayList<RequestUserDefinedField> mUserDefinedFields = new ArrayList<>();

    public RequestFormGetWs()
    {
        addItemType("Property", RequestProperty::new, mProperties::add);
        // The item in progress is cast to RequestProperty, so a Unit element must sit inside a
        // Property.
        addItemType("Unit", RequestUnit::new, unit -> ((RequestProperty) getCurrentItem()).getUnits().add(unit));
        addItemType("UserDefinedField", RequestUserDefinedField::new, mUserDefinedFields::add);
    }

    public void getForm(Context context) throws Exception
    {
        mProperties.clear();
        mCategories.clear();
        mUserDefinedFields.clear();
        send(context, request("GetWorkOrderForm"));
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);
        // Only a Category read while no item is in progress counts as a form category; one nested
        // in an item is not collected here.
        if (localName.equalsIgnoreCase("Category") && getCurrentItem() == null)
            mCategories.add(mCurrentValue);
        else if (localName.equalsIgnoreCase("ListValues") && getCurrentItem() instanceof RequestUserDefinedField)
            ((RequestUserDefinedField) getCurrentItem()).getListValues().add(mCurrentValue);
    }

    public ArrayList<RequestProperty> getProperties()
    {
        return mProperties;
    }

    public ArrayList<String> getCategories()
    {
        return mCategories;
    }

    public ArrayList<RequestUserDefinedField> getUserDefinedFields()
    {
        return mUserDefinedFields;
    }
}
