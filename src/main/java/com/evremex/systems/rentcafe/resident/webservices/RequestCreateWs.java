/*
 * Submits a new maintenance work order or leasing office request and reads back the id the server
 * returns. createRequest turns a Request into name-value pairs, adding optional fields only when
 * present and attaching new photos, recordings and user-defined fields. It then posts them through
 * setUsernamePassword and parses the XML reply with this object as SAX handler. endElement stores
 * the text of an Id element in mCode, which getCode returns afterwards.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.evremex.systems.rentcafe.resident.classes.Photo;
import com.evremex.systems.rentcafe.resident.classes.Request;
import com.evremex.systems.rentcafe.resident.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.classes.RequestUserDefinedField;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RequestCreateWs extends WebServiceUtil {
  /**
   * Empty until a reply with an Id element is parsed. With several Id elements, the last one wins.
   */
  @NonNull
  private String mCode = "";

  public String getCode() {
    return mCode;
  }

  @Override
  public void endElement(String namespaceUri, String localName, String nameOfEndElem) throws SAXException {
    super.endElement(namespaceUri, localName, nameOfEndElem);
    if (localName.equalsIgnoreCase("Id")) {
      this.mCode = mCurrentValue;
    }
  }

  public void createRequest(Activity activity, Request request, Common.RequestType requestType) throws Exception {
    List<NameValuePair> nameValuePairs = new ArrayList<>();
    String wsMethodName;
    // Any request type other than Maintenance goes to the leasing office method.
    if (requestType == Common.RequestType.Maintenance) {
      wsMethodName = "CreateWorkOrder";
    }
    else {
      wsMethodName = "CreateLeasingOfficeRequest";
    }

    nameValuePairs.add(new NameValuePair("requestType", wsMethodName));

    // Property id is sent only when both the property object and a non-empty id exist. The unit
    // check below works the same way.
    if (request.getProperty() != null && request.getPropertyId() != null && request.getPropertyId().length() > 0) {
      nameValuePairs.add(new NameValuePair("PropertyId", request.getPropertyId()));
    }

    if (request.getUnit() != null && request.getUnitId() != null && request.getUnitId().length() > 0) {
      nameValuePairs.add(new NameValuePair("UnitId", request.getUnitId()));
    }

    if (request.getOccupantId() != null && request.getOccupantId().length() > 0) {
      nameValuePairs.add(new NameValuePair("OccupantId", request.getOccupantId()));
    }

    // getStatus, getPriority, getCategory, getSubcategory and getAccessNotes must not return null,
    // since length is called on them directly. Empty values are simply not sent.
    if (request.getStatus().length() > 0) {
      nameValuePairs.add(new NameValuePair("STATUS", request.getStatus()));
    }

    if (request.getPriority().length() > 0) {
      nameValuePairs.add(new NameValuePair("PRIORITY", request.getPriority()));
    }

    if (request.getCategory().length() > 0) {
      nameValuePairs.add(new NameValuePair("CATEGORY", request.getCategory()));
    }

    if (request.getSubcategory().length() > 0) {
      nameValuePairs.add(new NameValuePair("SUBCAT", request.getSubcategory()));
    }

    if (request.getAccessNotes().length() > 0) {
      nameValuePairs.add(new NameValuePair("ACCESSNOTES", request.getAccessNotes()));
    }

    if (request.getFullDescription().length() > 0) {
      String fullDescription = request.getFullDescription();
      if (fullDescription != null) {
        // Trims and strips angle brackets, so <b>Leak</b> becomes bLeak/b.
        fullDescription = fullDescription.trim().replaceAll("<", "").replaceAll(">", "");
      }

      // BRIEFDESC defaults to the first 32 characters of the cleaned description. A 40-character
      // text is cut to 32, while a 20-character one is sent whole.
      String briefDescription = fullDescription.length() > 32 ? fullDescription.substring(0, 32) : fullDescription;
      if (request.getLocations() != null) {
        locationSearch:
        for (String location : request.getLocations()) {
          // The first non-blank entry in getLocations only decides that the location replaces the
          // brief description. The value sent is request.getLocation(), cut to 32 characters, and
          // a null location is first set to the empty string, giving an empty BRIEFDESC.
          if (location != null && location.trim().length() > 0) {
            if (request.getLocation() == null) {
              request.setLocation("");
            }

            briefDescription = request.getLocation().length() > 32 ? request.getLocation().substring(0, 32)
                : request.getLocation();
            // Leaves the labelled loop after the first match.
            break locationSearch;
          }
        }
      }

      nameValuePairs.add(new NameValuePair("BRIEFDESC", briefDescription));
      nameValuePairs.add(new NameValuePair("FULLDESC", fullDescription));
    }

    // Both flags are always sent, as 1 or 0.
    nameValuePairs.add(new NameValuePair("OKTOENTER", (request.isOkToEnter()) ? "1" : "0"));
    nameValuePairs.add(new NameValuePair("HasPet", request.hasPet() ? "1" : "0"));

    // add photos
    if (request.getPhotos().size() > 0) {
      // The count covers every photo, but only new ones are sent, keyed by their position in the
      // full list. Example: for [existing, new], WOImageNum is 2 and only WOImage_1 is sent.
      nameValuePairs.add(new NameValuePair("WOImageNum", Integer.toString(request.getPhotos().size())));

      for (int i = 0; i < request.getPhotos().size(); i++) {
        Photo photo = request.getPhotos().get(i);
        if (photo.isNew()) {
          nameValuePairs.add(new NameValuePair("WOImage_" + i, photo.getEncodedPhotoString()));
        }
      }
    }

    // add recordings
    if (request.getRecordings().size() > 0) {
      // Same rule as photos: the count includes existing recordings, but only new ones get a
      // WOVoice_i pair.
      nameValuePairs.add(new NameValuePair("WOVoiceNum", Integer.toString(request.getRecordings().size())));

      for (int i = 0; i < request.getRecordings().size(); i++) {
        RequestRecording recording = request.getRecordings().get(i);
        if (recording.isNew()) {
          nameValuePairs.add(new NameValuePair("WOVoice_" + i, recording.getEncodedRecordingString()));
        }
      }
    }

    // add request user defined fields
    if (request.getUserDefinedFields() != null && request.getUserDefinedFields().size() > 0) {
      nameValuePairs.add(new NameValuePair("WOUdfCount", Integer.toString(request.getUserDefinedFields().size())));
      for (int i = 0; i < request.getUserDefinedFields().size(); i++) {
        RequestUserDefinedField userDefinedField = request.getUserDefinedFields().get(i);

        // Locale.US keeps the index in ASCII digits whatever the device locale. Keys run WOUdfId0,
        // WOUdfValue0, WOUdfId1 and so on, and a null id or value is sent as an empty string.
        nameValuePairs.add(new NameValuePair(String.format(Locale.US, "WOUdfId%d", i),
            (userDefinedField.getFieldId() != null) ? userDefinedField.getFieldId() : ""));

        nameValuePairs.add(new NameValuePair(String.format(Locale.US, "WOUdfValue%d", i),
            (userDefinedField.getFieldValue() != null) ? userDefinedField.getFieldValue() : ""));
      }
    }

    // Exceptions from posting or parsing go to the caller. mCode is unchanged if the reply is
    // empty or has no Id.
    String xml = httpPost(activity, setUsernamePassword(activity, nameValuePairs));

    if (xml.length() > 0) {
      InputSource inSource = new InputSource(new StringReader(xml));

      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);

      SAXParser sp = spf.newSAXParser();
      // Parsing calls back into endElement, so mCode is set by the time this returns.
      sp.parse(inSource, this);
    }
  }
}
