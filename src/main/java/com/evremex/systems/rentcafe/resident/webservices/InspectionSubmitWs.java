/*
 * Posts a signed inspection form, sending its id, its form type name and the signature text.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.InspectionForm;

import java.util.List;

/**
 * Submits the resident's signed inspection form (SubmitInspectionForm). Parameters: FormId,
 * FormType, Signature.
 */
public class InspectionSubmitWs extends WebServiceUtil
{
    public void submitInspectionForm(Context context, InspectionForm form, String signature) throws Exception
    {
        List<NameValuePair> parameters = request("SubmitInspectionForm");
        // form must not be null, since its id is read here; the id goes out as a decimal string,
        // so 42 becomes "42".
        parameters.add(new NameValuePair("FormId", Long.toString(form.getFormId())));
        // A form with no type sends an empty FormType rather than failing.
        parameters.add(new NameValuePair("FormType", form.getFormType() != null ? form.getFormType().name() : ""));
        parameters.add(new NameValuePair("Signature", signature != null ? signature : ""));
        send(context, parameters);
    }
}
