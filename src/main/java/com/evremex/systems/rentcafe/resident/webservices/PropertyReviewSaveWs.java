/*
 * Sends one review: four text fields, with null sent as empty, then each rating as a numbered
 * category and value pair, and finally their count.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Saves the resident's review of the property (SavePropertyReview). Parameters: Title,
 * DisplayName, Email, Message, RatingCount and per rating RatingCategory{i}, RatingValue{i}.
 */
public class PropertyReviewSaveWs extends WebServiceUtil
{
    public void savePropertyReview(Context context, String title, String displayName, String email, String message,
                                   Map<String, Integer> ratings) throws Exception
    {
        List<NameValuePair> parameters = request("SavePropertyReview");
        parameters.add(new NameValuePair("Title", title != null ? title : ""));
        parameters.add(new NameValuePair("DisplayName", displayName != null ? displayName : ""));
        parameters.add(new NameValuePair("Email", email != null ? email : ""));
        parameters.add(new NameValuePair("Message", message != null ? message : ""));
        int i = 0;
        if (ratings != null)
        {
            // Numbering follows the map's iteration order, so a HashMap gives no fixed order;
            // categories and values stay paired by index.
            for (Map.Entry<String, Integer> rating : ratings.entrySet())
            {
                parameters.add(new NameValuePair("RatingCategory" + i, rating.getKey()));
                parameters.add(new NameValuePair("RatingValue" + i, Integer.toString(rating.getValue() != null ? rating.getValue() : 0)));
                i++;
            }
        }
        // Added after the loop so it equals the pairs sent: {Staff=5, Noise=null} gives two pairs,
        // the null value sent as 0, and RatingCount=2.
        parameters.add(new NameValuePair("RatingCount", Integer.toString(i)));
        send(context, parameters);
    }
}
