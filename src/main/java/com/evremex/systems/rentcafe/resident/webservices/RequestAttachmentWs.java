/*
 * Downloads the photos or voice recordings attached to a work order and collects them into two
 * lists. getAttachment picks the request type from the enum, posts it, and parses the XML reply
 * with this object as SAX handler. Each MaintenanceWorkOrder element starts a fresh Photo and
 * RequestRecording, and its child elements fill them in. When the element closes, each item is
 * kept only if ShowOnPortal was true and the item carries content. The lists are not cleared here,
 * so reusing one instance adds to earlier results.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evremex.systems.rentcafe.resident.classes.Photo;
import com.evremex.systems.rentcafe.resident.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RequestAttachmentWs extends WebServiceUtil {
  /**
   * Sent as WOVoiceId only for RECORDING_BY_ID. It stays 0 unless setRecordingId is called first.
   */
  private long mWorkOrderRecordingId = 0;
  /**
   * The photo being built for the current MaintenanceWorkOrder. It is null outside one, so image
   * elements there are ignored.
   */
  @Nullable
  private Photo mPhoto = null;
  @NonNull
  private final ArrayList<Photo> mPhotos = new ArrayList<>();
  @Nullable
  private RequestRecording mRecording = null;
  @NonNull
  private final ArrayList<RequestRecording> mRecordings = new ArrayList<>();
  /**
   * Reset to false at each MaintenanceWorkOrder start, so a work order without ShowOnPortal keeps
   * nothing.
   */
  private boolean mShowOnPortal = false;

  public enum RequestAttachmentRequestType {
    PHOTOS, RECORDING_COUNT, RECORDING_BY_ID
  }

  public void setRecordingId(long recordingId) {
    mWorkOrderRecordingId = recordingId;
  }

  public ArrayList<Photo> getPhotos() {
    return mPhotos;
  }

  public ArrayList<RequestRecording> getRecordings() {
    return mRecordings;
  }

  /**
   * Sums the per-recording counts, but only over recordings that endElement kept: those shown on
   * the portal and holding encoded audio. A work order without WOVoice text adds nothing.
   */
  public int getRecordingCount() {
    int result = 0;
    for (RequestRecording recording: mRecordings) {
      result += recording.getRecordingCount();
    }

    return result;
  }

  @Override
  public void startElement(String namespaceUri, String localName, String qName, Attributes attSet) throws SAXException {
    super.startElement(namespaceUri, localName, qName, attSet);

    if (localName.equalsIgnoreCase("MaintenanceWorkOrder")) {
      mShowOnPortal = false;
      mPhoto = new Photo();
      mPhoto.setIsNew(false);
      mRecording = new RequestRecording();
      mRecording.setIsNew(false);
      // The count starts at 0, so a missing VoiceCount leaves it at 0.
      mRecording.setRecordingCount(0);
    }
  }

  @Override
  public void endElement(String namespaceUri, String localName, String nameOfEndElem) throws SAXException {
    super.endElement(namespaceUri, localName, nameOfEndElem);

    if (localName.equalsIgnoreCase("VoiceCount")) {
      try {
        if (mRecording != null) {
          mRecording.setRecordingCount(Integer.parseInt(mCurrentValue));
        }
      }
      catch (NumberFormatException nfe) {
        // Non-numeric text falls back to 0 instead of failing the parse.
        if (mRecording != null) {
          mRecording.setRecordingCount(0);
        }
      }
    }
    else if (localName.equalsIgnoreCase("WOVoice")) {
      // Clearing the photo means any WOImage or WOImageURL after a WOVoice in the same work order
      // is ignored, and that work order yields no photo.
      mPhoto = null;
      if (mRecording != null && mCurrentValue != null && !mCurrentValue.isEmpty()) {
        mRecording.setEncodedRecordingString(mCurrentValue);
      }
    }
    else if (localName.equalsIgnoreCase("MaintenanceWorkOrder")) {
      if (mShowOnPortal) {
        // A photo is kept if it has either encoded image data or a URL.
        if (mPhoto != null && mPhoto.getEncodedPhotoString() != null && !mPhoto.getEncodedPhotoString().isEmpty() ||
            mPhoto != null && mPhoto.getPhotoUrl() != null && !mPhoto.getPhotoUrl().isEmpty()) {
          mPhotos.add(mPhoto);
        }

        if (mRecording != null && mRecording.getEncodedRecordingString() != null && !mRecording.getEncodedRecordingString().isEmpty()) {
          mRecordings.add(mRecording);
        }
      }

      // Nulled so elements after this work order cannot change items already in the lists.
      mPhoto = null;
      mRecording = null;
    }
    else if (localName.equalsIgnoreCase("WOImage")) {
      if (mPhoto != null && mCurrentValue != null && !mCurrentValue.isEmpty()) {
        mPhoto.setEncodedPhotoString(mCurrentValue);
        // Image data and URL exclude each other, so whichever of WOImage and WOImageURL closes
        // last wins.
        mPhoto.setPhotoUrl("");
      }
    }
    else if (localName.equalsIgnoreCase("WOImageURL")) {
      if (mPhoto != null && mCurrentValue != null && !mCurrentValue.isEmpty()) {
        String url = "";
        try {
          // URL-decoded, then passed through Common.fromHtml. If either throws, url stays empty
          // and the photo is left unchanged.
          String photoUrl = URLDecoder.decode(mCurrentValue, "UTF-8");
          url = Common.fromHtml(photoUrl).toString();
        }
        catch (Exception e) {
          e.printStackTrace();
        }

        if (!url.isEmpty()) {
          mPhoto.setEncodedPhotoString("");
          mPhoto.setPhotoUrl(url);
        }
      }
    }
    else if (localName.equalsIgnoreCase("ShowOnPortal")) {
      // If xml value is "1" or "true" then ShowOnPortal == true
      boolean showOnPortalB = false;
      int showOnPortalI = 0;
      try {
        // parseBoolean runs first because parseInt throws on true, and the catch then skips only
        // the integer part. Example: true gives B=true and I=0, 1 gives B=false and I=1, and 2
        // also counts as shown.
        showOnPortalB = Boolean.parseBoolean(mCurrentValue);
        showOnPortalI = Integer.parseInt(mCurrentValue);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }

      mShowOnPortal = showOnPortalB || showOnPortalI != 0;
    }
  }

  public void getAttachment(Activity activity, String workOrderID, RequestAttachmentRequestType requestAttachmentRequestType) throws Exception {
    List<NameValuePair> nameValuePairs = new ArrayList<>();
    String requestType = "";
    switch(requestAttachmentRequestType) {
      case PHOTOS: {
        requestType = "GetWOImages";
        break;
      }
      case RECORDING_COUNT: {
        requestType = "GetWOVoices";
        break;
      }
      case RECORDING_BY_ID: {
        requestType = "GetWOVoiceById";
        // Only this request type carries the recording id.
        nameValuePairs.add(new NameValuePair("WOVoiceId", Long.toString(mWorkOrderRecordingId)));
        break;
      }
    }

    // requestType and WOId are added after the switch, so for RECORDING_BY_ID the WOVoiceId pair
    // comes first in the list.
    nameValuePairs.add(new NameValuePair("requestType", requestType));
    nameValuePairs.add(new NameValuePair("WOId", workOrderID));

    // The pairs pass through the inherited setUsernamePassword before posting. Exceptions from
    // posting or parsing propagate to the caller.
    String xml = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
    // An empty reply leaves both lists as they were.
    if (xml.length() > 0) {
      InputSource inSource = new InputSource(new StringReader(xml));
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      SAXParser sp = spf.newSAXParser();
      sp.parse(inSource, this);
    }
  }
}
