/*
 * Fetches a property's resident-registration settings and stores them for later reads.
 * getValidationInfo keeps the context and clears the security questions. It then posts a
 * GetValidationInfo request with the property id set through setPropertyId, and parses the XML
 * reply with this object as the SAX handler. endElement maps each recognised element onto one
 * field, matching on local name without regard to case, and the getters expose those fields
 * afterwards. A flag absent from the reply keeps its prior value, which is false on a new
 * instance.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RegistrationValidationInfoGetWs extends WebServiceUtil {
  /**
   * Set by getValidationInfo before parsing so endElement can load the localized narrative. It is
   * null until then, and in that case the narrative text is kept as received.
   */
  private Context mContext;
  /**
   * Sent as propertyId. It stays 0 if setPropertyId is never called before getValidationInfo.
   */
  private int mPropertyId = 0;
  private boolean mShowFirstName = false;
  private boolean mShowLastName = false;
  private boolean mShowPhoneNumber = false;
  private boolean mShowEmail = false;
  private boolean mShowDateOfBirth = false;
  private boolean mShowRegistrationCode = false;
  private boolean mShowApartmentNumber = false;
  private boolean mValidateFirstName = false;
  private boolean mValidateLastName = false;
  private boolean mValidatePhoneNumber = false;
  private boolean mValidateEmail = false;
  private boolean mValidateDateOfBirth = false;
  private boolean mValidateRegistrationCode = false;
  private boolean mValidateApartmentNumber = false;
  private boolean mValidateEitherRegistrationCodeOrPhoneNumber = false;
  /**
   * Filled by splitting the SecurityQuestions element on '^'. It is cleared at the start of each
   * getValidationInfo call and again when that element ends, so one reply's questions never mix
   * with another's.
   */
  @NonNull
  private final ArrayList<String> mSecurityQuestions = new ArrayList<>();
  private boolean mShowEmailSignUpOption = false;
  private boolean mShowPhoneCountryPicker = false;
  private boolean mShowMarketingOptIn = false;
  private boolean mUseDoubleOptIn = false;
  /**
   * Starts as the empty string. It is replaced by the decoded EmailSignUpNarrative text, by a
   * string resource for one fixed English phrase, or by the empty string if decoding fails.
   */
  @Nullable
  private String mEmailSignUpNarrative = "";
  /**
   * Starts as the empty string. It is replaced by the decoded CustomNarrative text, or blanked
   * again if decoding fails.
   */
  @Nullable
  private String mCustomNarrative = "";

  public void setPropertyId(int propertyId) {
    mPropertyId = propertyId;
  }

  public boolean getShowFirstName() {
    return mShowFirstName;
  }

  public boolean getShowLastName() {
    return mShowLastName;
  }

  public boolean getShowPhoneNumber() {
    return mShowPhoneNumber;
  }

  public boolean getShowEmail() {
    return mShowEmail;
  }

  public boolean getShowDateOfBirth() {
    return mShowDateOfBirth;
  }

  public boolean getShowRegistrationCode() {
    return mShowRegistrationCode;
  }

  public boolean getShowApartmentNumber() {
    return mShowApartmentNumber;
  }

  public boolean getValidateFirstName() {
    return mValidateFirstName;
  }

  public boolean getValidateLastName() {
    return mValidateLastName;
  }

  public boolean getValidatePhoneNumber() {
    return mValidatePhoneNumber;
  }

  public boolean getValidateEmail() {
    return mValidateEmail;
  }

  public boolean getValidateDateOfBirth() {
    return mValidateDateOfBirth;
  }

  public boolean getValidateRegistrationCode() {
    return mValidateRegistrationCode;
  }

  public boolean getValidateApartmentNumber() {
    return mValidateApartmentNumber;
  }

  public boolean getValidateEitherRegistrationCodeOrPhoneNumber() {
    return mValidateEitherRegistrationCodeOrPhoneNumber;
  }

  /**
   * Returns the field itself, so callers see later clears and refills of this same list.
   */
  @NonNull
  public ArrayList<String> getSecurityQuestions() {
    return mSecurityQuestions;
  }

  public boolean showEmailSignUpOption() {
    return mShowEmailSignUpOption;
  }

  public boolean showPhoneCountryPicker() {
    return mShowPhoneCountryPicker;
  }

  public boolean showMarketingOptIn() {
    return mShowMarketingOptIn;
  }

  public boolean useDoubleOptIn() {
    return mUseDoubleOptIn;
  }

  @Nullable
  public String getEmailSignUpNarrative() {
    return mEmailSignUpNarrative;
  }

  @Nullable
  public String getCustomNarrative() {
    return mCustomNarrative;
  }

  @Override
  public void startElement(String namespaceUri, String localName, String qName, Attributes attSet) throws SAXException {
    super.startElement(namespaceUri, localName, qName, attSet);
  }

  @Override
  public void endElement(String namespaceUri, String localName, String nameOfEndElem) throws SAXException {
    // The base handler runs first. Each branch below reads the inherited mCurrentValue as the
    // value of the element that just closed.
    super.endElement(namespaceUri, localName, nameOfEndElem);

    // Names are compared case-insensitively, so showfirstname also matches. An element name not
    // listed here changes nothing.
    if (localName.equalsIgnoreCase("ShowFirstName")) {
      // Formatter.fromStringToBoolean converts the element text into the flag. The same conversion
      // is used for every Show and Validate element.
      mShowFirstName = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("ShowLastName")) {
      mShowLastName = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("ShowPhoneNumber")) {
      mShowPhoneNumber = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("ShowEmail")) {
      mShowEmail = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("ShowDateOfBirth")) {
      mShowDateOfBirth = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("ShowRegistrationCode")) {
      mShowRegistrationCode = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("ShowApartmentNumber")) {
      mShowApartmentNumber = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("ValidateFirstName")) {
      mValidateFirstName = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("ValidateLastName")) {
      mValidateLastName = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("ValidatePhoneNumber")) {
      mValidatePhoneNumber = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("ValidateEmail")) {
      mValidateEmail = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("ValidateDateOfBirth")) {
      mValidateDateOfBirth = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("ValidateRegistrationCode")) {
      mValidateRegistrationCode = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("ValidateApartmentNumber")) {
      mValidateApartmentNumber = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("ValidateEitherRegistrationCodeOrPhoneNumber")) {
      mValidateEitherRegistrationCodeOrPhoneNumber = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("SecurityQuestions")) {
      // Cleared first so a second SecurityQuestions element replaces the list rather than
      // extending it.
      mSecurityQuestions.clear();

      try {
        // URLDecoder turns + into spaces and %XX escapes into UTF-8 characters, then
        // Common.fromHtml turns the markup into text. mCurrentValue itself is overwritten with the
        // result.
        mCurrentValue = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
        // The caret is escaped because split takes a regular expression, where a bare ^ is an
        // anchor. Example: Pet name^First car^City becomes three questions, and split drops
        // trailing empty pieces.
        mSecurityQuestions.addAll(Arrays.asList(mCurrentValue.split("\\^")));
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    else if (localName.equalsIgnoreCase("ShowEmailSignUpOption")) {
      mShowEmailSignUpOption = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("ShowPhoneCountryPicker")) {
      mShowPhoneCountryPicker = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("ShowMarketingOptIn")) {
      mShowMarketingOptIn = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("UseDoubleOptIn")) {
      mUseDoubleOptIn = Formatter.fromStringToBoolean(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("EmailSignUpNarrative")) {
      try {
        mEmailSignUpNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();

        // Only this exact phrase, ignoring case, is swapped for the app's string resource. Any
        // other narrative is kept as sent.
        if (mEmailSignUpNarrative.equalsIgnoreCase("Receive Future Marketing Messages")) {
          // mContext is set by getValidationInfo before parsing. Without a context, the English
          // phrase is kept.
          if (mContext != null) {
            mEmailSignUpNarrative = mContext.getString(R.string.err_msg_registration_marketing);
          }
        }
      }
      catch (Exception e) {
        // On a decoding error the narrative is blanked rather than left holding the raw encoded
        // text.
        mEmailSignUpNarrative = "";
      }
    }
    else if (localName.equalsIgnoreCase("CustomNarrative")) {
      try {
        // Decoded the same way as EmailSignUpNarrative, but with no phrase substitution.
        mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
      }
      catch (Exception e) {
        mCustomNarrative = "";
      }
    }
  }

  public void getValidationInfo(@NonNull Context context, Common.WebServiceServerCountry appCountry) throws Exception {
    // Stored before parsing because endElement needs it to load the localized narrative.
    mContext = context;
    // Cleared up front so a reply without SecurityQuestions yields an empty list instead of the
    // previous call's questions.
    mSecurityQuestions.clear();
    List<NameValuePair> nameValuePairs = new ArrayList<>();
    nameValuePairs.add(new NameValuePair("requestType", "GetValidationInfo"));
    nameValuePairs.add(new NameValuePair("propertyId", Integer.toString(this.mPropertyId)));
    // Any exception from posting or parsing is passed to the caller.
    String xml = httpPost(context, appCountry, nameValuePairs);

    // An empty reply skips parsing and leaves every field at its prior value.
    if (xml.length() > 0) {
      InputSource inSource = new InputSource(new StringReader(xml));
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // Namespace awareness makes the parser fill in localName, which endElement matches on.
      // Without it localName can be empty, and no field would be set.
      spf.setNamespaceAware(true);
      SAXParser sp = spf.newSAXParser();
      // This object is the handler, so parse calls back into endElement and the fields are filled
      // by the time it returns.
      sp.parse(inSource, this);
    }
  }
}
