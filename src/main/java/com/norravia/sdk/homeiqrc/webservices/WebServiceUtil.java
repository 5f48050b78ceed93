/*
 * Sends form-encoded POST requests to a configured web service and collects error text from XML
 * responses. Static fields hold one shared session and app configuration:
 * setAuthenticationParameters, setAdditionalParameters and setExtraParameters fill it, and
 * clearAll resets it. setUsernamePassword merges that configuration into a caller's parameter list
 * wherever the caller left a name out. httpPost then adds the request type and user id to the URL,
 * can append white-label and device details, writes the list as the request body and returns the
 * trimmed response text. As a SAX handler, an instance buffers element text and keeps the decoded
 * text of any Error element for getErrorMessage.
 */
package com.norravia.sdk.homeiqrc.webservices;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.norravia.sdk.homeiqrc.utils.Common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The configuration fields are static, so every instance and thread shares them, and the setters
 * must run before any request that depends on them; only the error state and the SAX buffers
 * belong to an instance.
 */
public class WebServiceUtil extends DefaultHandler
{
    /**
     * Immutable name and value pair used for both request parameters and merged defaults; neither
     * part is checked for null here.
     */
    public static class NameValuePair
    {
        private final String mName;
        private final String mValue;

        public String getName()
        {
            return mName;
        }

        public String getValue()
        {
            return mValue;
        }

        public NameValuePair(String name, String value)
        {
            mName = name;
            mValue = value;
        }
    }

    //region Variables Parameters
    private static String sWebServiceUrl = null;
    private static String sUsername = null;
    private static String sPassword = null;
    private static String sAccessToken = null;
    private static String sPhoneNumber = null;
    private static String sVerificationCode = null;
    private static boolean sIsUsingVerificationCode = false;
    private static int sWhiteLabelCompany = 0;
    private static int sWhiteLabelProperty = 0;
    private static int sWhiteLabelPortfolio = 0;
    private static String sAppName = null;
    /**
     * Holds caller-defined extra parameters, merged last by setUsernamePassword; it is never
     * reassigned, so clearAll and setExtraParameters change its contents in place.
     */
    private static Map<String, String> sExtraParameters = new HashMap<String, String>();

    /**
     * Appended to every request URL as requestUserId and sent as userId; it stays 0 until set.
     */
    private static long sUserId = 0;
    private static String sVersionName = null;
    private static String sDeviceLanguage = null;
    private static int sLoginMethodType = 0;
    private static String sPmUserExResXRefId = null;
    private static boolean sIsGuarantor = false;
    private static long sFlexPersonHmy = 0;
    private static long sFlexPropId = 0;
    private static String sCountry = null;
    private static String sPushNotificationTokenValue = null;
    private static String sIsQA = null;
    private static String sIsUAT = null;
    private static String sIsDEV = null;
    private static String sPreferencesName = null;
    private static String sTheme = null;
    private static String sPushTokenKey = null;
    /**
     * Sent as a body parameter named webServiceUrl, which is separate from sWebServiceUrl, the
     * endpoint that the two-argument httpPost posts to.
     */
    private static String sWebServiceUrlParam = null;
    //endregion

    //region Variables Other
    protected String mCurrentValue = "";
    /**
     * Package-private so handlers in this package can set it directly; endElement overwrites it
     * whenever an Error element closes.
     */
    String mErrorMessage = "";
    private Common.WebServiceErrorCode mErrorCode = Common.WebServiceErrorCode.OK;
    /**
     * Collects character data between element ends; endElement replaces it, so each element starts
     * with an empty buffer.
     */
    private StringBuilder mBuilder = new StringBuilder();
    //endregion

    //region Clear, Set Params methods
    public void clearAll()
    {
        sWebServiceUrl = null;
        sUsername = null;
        sPassword = null;
        sAccessToken = null;
        sPhoneNumber = null;
        sVerificationCode = null;
        sIsUsingVerificationCode = false;
        sWhiteLabelCompany = 0;
        sWhiteLabelProperty = 0;
        sWhiteLabelPortfolio = 0;
        sAppName = null;
        sUserId = 0;
        sVersionName = null;
        sDeviceLanguage = null;
        sLoginMethodType = 0;
        sPmUserExResXRefId = null;
        sIsGuarantor = false;
        sFlexPersonHmy = 0;
        sFlexPropId = 0;
        sCountry = null;
        sPushNotificationTokenValue = null;
        sIsQA = null;
        sIsUAT = null;
        sIsDEV = null;
        sPreferencesName = null;
        sTheme = null;
        sPushTokenKey = null;
        sWebServiceUrlParam = null;
        sExtraParameters.clear();
    }

    /**
     * Stores the session values in the static fields; a null string later means that parameter is
     * left out, while numbers and booleans are always sent.
     */
    public void setAuthenticationParameters(String username, String password, String accessToken, String phoneNumber,
                                            String verificationCode, boolean isUsingVerificationCode, int whiteLabelCompany, int whiteLabelProperty, int whiteLabelPortfolio, String appName,
                                            String webServiceUrl, long userId, String versionName, String deviceLanguage, int loginMethodType, String pmUserExResXRefId,
                                            boolean isGuarantor, long flexPersonHmy, long flexPropId)
    {
        sUsername = username;
        sPassword = password;
        sAccessToken = accessToken;
        sPhoneNumber = phoneNumber;
        sVerificationCode = verificationCode;
        sIsUsingVerificationCode = isUsingVerificationCode;
        sWhiteLabelCompany = whiteLabelCompany;
        sWhiteLabelProperty = whiteLabelProperty;
        sWhiteLabelPortfolio = whiteLabelPortfolio;
        sAppName = appName;
        sWebServiceUrl = webServiceUrl;
        sUserId = userId;
        sVersionName = versionName;
        sDeviceLanguage = deviceLanguage;
        sLoginMethodType = loginMethodType;
        sPmUserExResXRefId = pmUserExResXRefId;
        sIsGuarantor = isGuarantor;
        sFlexPersonHmy = flexPersonHmy;
        sFlexPropId = flexPropId;
    }

    /**
     * Values stored as null here are never added to requests by setUsernamePassword.
     */
    public void setAdditionalParameters(String country, String pushNotificationTokenValue, String isQA, String isUAT, String isDEV,
                                        String preferencesName, String theme, String pushTokenKey, String webServiceUrlParam)
    {
        sCountry = country;
        sPushNotificationTokenValue = pushNotificationTokenValue;
        sIsQA = isQA;
        sIsUAT = isUAT;
        sIsDEV = isDEV;
        sPreferencesName = preferencesName;
        sTheme = theme;
        sPushTokenKey = pushTokenKey;
        sWebServiceUrlParam = webServiceUrlParam;
    }

    /**
     * A null argument leaves the current extras untouched, while any non-null map, even an empty
     * one, replaces them completely.
     */
    public void setExtraParameters(Map<String, String> extraParameters)
    {
        if (extraParameters != null)
        {
            sExtraParameters.clear();
            sExtraParameters.putAll(extraParameters);
        }
    }

    /**
     * Mutates and returns the same list, so the caller must pass a modifiable list that supports
     * add and remove; names the caller supplied always keep the caller's values.
     */
    public static List<NameValuePair> setUsernamePassword(Context context, final List<NameValuePair> parameters)
    {
        boolean foundUsername = false;
        boolean foundFlexPropId = false;
        boolean foundPassword = false;
        boolean foundSYS_String_PhoneNumber = false;
        boolean foundVerificationCode = false;
        boolean foundIsUsingVerificationCode = false;
        boolean foundWhitelabelCompany = false;
        boolean foundWhitelabelProperty = false;
        boolean foundWhitelabelPortfolio = false;
        boolean foundAppName = false;
        boolean foundPmUserExResXRefId = false;
        boolean foundIsGuarantor = false;
        boolean foundFlexPersonHmy = false;
        boolean foundCountry = false;
        boolean foundUserId = false;
        boolean foundPushNotificationToken = false;
        boolean foundIsQa = false;
        boolean foundIsUAT = false;
        boolean foundIsDev = false;
        boolean foundPreferencesName = false;
        boolean foundTheme = false;
        boolean foundPushTokenKey = false;
        boolean foundWebServiceUrl = false;
        // Refers to the last pair named doForcePassInParam, which is removed before merging so it
        // never reaches the server.
        NameValuePair doForcePassInParam = null;

        //Check if parameters were passed in
        boolean isForWidget = false;
        boolean foundAccessToken = false;
        // Names match without regard to case, so a caller's "USERNAME" stops the stored username
        // from being added.
        for (NameValuePair kvParam : parameters)
        {
            if (kvParam.getName().compareToIgnoreCase("username") == 0)
                foundUsername = true;
            else if (kvParam.getName().compareToIgnoreCase("password") == 0)
                foundPassword = true;
            else if (kvParam.getName().compareToIgnoreCase("pmUserExResXRefId") == 0)
                foundPmUserExResXRefId = true;
            else if (kvParam.getName().compareToIgnoreCase("phoneNumber") == 0)
                foundSYS_String_PhoneNumber = true;
            else if (kvParam.getName().compareToIgnoreCase("verificationCode") == 0)
                foundVerificationCode = true;
            else if (kvParam.getName().compareToIgnoreCase("IsGuarantor") == 0)
                foundIsGuarantor = true;
            else if (kvParam.getName().compareToIgnoreCase("FlexPersonHmy") == 0)
                foundFlexPersonHmy = true;
            else if (kvParam.getName().compareToIgnoreCase("FlexPropId") == 0)
                foundFlexPropId = true;
            else if (kvParam.getName().compareToIgnoreCase("isForWidget") == 0)
                isForWidget = true;
            else if(kvParam.getName().compareToIgnoreCase("doForcePassInParam") == 0)
                doForcePassInParam = kvParam;
            else if (kvParam.getName().compareToIgnoreCase("country") == 0)
                foundCountry = true;
            else if (kvParam.getName().compareToIgnoreCase("userId") == 0)
                foundUserId = true;
            else if (kvParam.getName().compareToIgnoreCase("whiteLabelCompany") == 0)
                foundWhitelabelCompany = true;
            else if (kvParam.getName().compareToIgnoreCase("whiteLabelProperty") == 0)
                foundWhitelabelProperty = true;
            else if (kvParam.getName().compareToIgnoreCase("whiteLabelPortfolio") == 0)
                foundWhitelabelPortfolio = true;
            else if (kvParam.getName().compareToIgnoreCase("appName") == 0)
                foundAppName = true;
            else if (kvParam.getName().compareToIgnoreCase("pushNotificationToken") == 0)
                foundPushNotificationToken = true;
            else if (kvParam.getName().compareToIgnoreCase("isQA") == 0)
                foundIsQa = true;
            else if (kvParam.getName().compareToIgnoreCase("isUAT") == 0)
                foundIsUAT = true;
            else if (kvParam.getName().compareToIgnoreCase("isDEV") == 0)
                foundIsDev = true;
            else if (kvParam.getName().compareToIgnoreCase("preferencesName") == 0)
                foundPreferencesName = true;
            else if (kvParam.getName().compareToIgnoreCase("accessToken") == 0)
                foundAccessToken = true;
            else if (kvParam.getName().compareToIgnoreCase("isUsingVerificationCode") == 0)
                foundIsUsingVerificationCode = true;
            else if (kvParam.getName().compareToIgnoreCase("theme") == 0)
                foundTheme = true;
            else if (kvParam.getName().compareToIgnoreCase("pushTokenKey") == 0)
                foundPushTokenKey = true;
            else if (kvParam.getName().compareToIgnoreCase("webServiceUrl") == 0)
                foundWebServiceUrl = true;
        }

        // Removal compares object identity because NameValuePair does not override equals, so only
        // that exact pair is removed and any earlier pair with the same name stays.
        if (doForcePassInParam != null)
            parameters.remove(doForcePassInParam);

        // String values are added only when stored as non-null, so after clearAll no username,
        // password or token is sent.
        if (!foundUsername && sUsername != null)
            parameters.add(new NameValuePair("username", sUsername));
        if (!foundAccessToken && sAccessToken != null)
            parameters.add(new NameValuePair("accessToken", sAccessToken));
        if (!foundPassword && sPassword != null)
            parameters.add(new NameValuePair("password", sPassword));
        if (!foundSYS_String_PhoneNumber && sPhoneNumber != null)
            parameters.add(new NameValuePair("phoneNumber", sPhoneNumber));
        if (!foundVerificationCode && sVerificationCode != null)
            parameters.add(new NameValuePair("verificationCode", sVerificationCode));
        // Boolean and numeric values are added whenever the caller did not supply them, even at
        // their defaults; with nothing configured this sends isUsingVerificationCode=false, each
        // white-label id as 0 and userId=0.
        if (!foundIsUsingVerificationCode)
            parameters.add(new NameValuePair("isUsingVerificationCode", String.valueOf(sIsUsingVerificationCode)));
        if (!foundWhitelabelCompany)
            parameters.add(new NameValuePair("whiteLabelCompany", String.valueOf(sWhiteLabelCompany)));
        if (!foundWhitelabelProperty)
            parameters.add(new NameValuePair("whiteLabelProperty", String.valueOf(sWhiteLabelProperty)));
        if (!foundWhitelabelPortfolio)
            parameters.add(new NameValuePair("whiteLabelPortfolio", String.valueOf(sWhiteLabelPortfolio)));
        if (!foundAppName && sAppName != null)
            parameters.add(new NameValuePair("appName", sAppName));
        // Detection ignores case, but the default is added under the all-lowercase name.
        if (!foundPmUserExResXRefId && sPmUserExResXRefId != null)
            parameters.add(new NameValuePair("pmuserexresxrefid", sPmUserExResXRefId));
        // Sent as "1" or "0", unlike isUsingVerificationCode above, which is sent as "true" or
        // "false".
        if(!foundIsGuarantor)
            parameters.add(new NameValuePair("IsGuarantor", sIsGuarantor ? "1" : "0"));
        if(!foundFlexPersonHmy)
            parameters.add(new NameValuePair("FlexPersonHmy", Long.toString(sFlexPersonHmy)));
        if(!foundFlexPropId)
            parameters.add(new NameValuePair("FlexPropId", Long.toString(sFlexPropId)));
        if(!foundCountry && sCountry != null)
            parameters.add(new NameValuePair("country", sCountry));
        if(!foundUserId)
            parameters.add(new NameValuePair("userId", Long.toString(sUserId)));
        if(!foundPushNotificationToken && sPushNotificationTokenValue != null)
            parameters.add(new NameValuePair("pushNotificationToken", sPushNotificationTokenValue));
        if(!foundIsQa && sIsQA != null)
            parameters.add(new NameValuePair("isQA", sIsQA));
        if(!foundIsUAT && sIsUAT != null)
            parameters.add(new NameValuePair("isUAT", sIsUAT));
        if(!foundIsDev && sIsDEV != null)
            parameters.add(new NameValuePair("isDEV", sIsDEV));
        if(!foundPreferencesName && sPreferencesName != null)
            parameters.add(new NameValuePair("preferencesName", sPreferencesName));
        if(!foundTheme && sTheme != null)
            parameters.add(new NameValuePair("theme", sTheme));
        if(!foundPushTokenKey && sPushTokenKey != null)
            parameters.add(new NameValuePair("pushTokenKey", sPushTokenKey));
        if (!foundWebServiceUrl && sWebServiceUrlParam != null)
            parameters.add(new NameValuePair("webServiceUrl", sWebServiceUrlParam));
        // Each extra is checked against the list as it now stands, including the defaults just
        // added, so an extra named "userId" never replaces the default; extras with null values
        // are skipped.
        if (sExtraParameters != null && !sExtraParameters.isEmpty())
        {
            for (Map.Entry<String, String> extraParamEntry : sExtraParameters.entrySet())
            {
                final boolean doesExtraParameterExist = parameters.stream().anyMatch(existingparam -> existingparam.getName().equalsIgnoreCase(extraParamEntry.getKey()));
                if (!doesExtraParameterExist && extraParamEntry.getValue() != null)
                    parameters.add(new NameValuePair(extraParamEntry.getKey(), extraParamEntry.getValue()));
            }
        }

        return parameters;
    }

    //endregion

    //region URL Calls - getXML and post
    /**
     *
     * @param context android context
     * @param parameters
     * a "requestType" parameter is appended to the URL
     * @return String response from the web service, or an empty string when there is no context or web service URL.
     */
    public String httpPost(Context context, List<NameValuePair> parameters) throws Exception
    {
        // Posts to the stored endpoint with the app and device details turned on; a null context
        // or an unset endpoint returns an empty string without any network access.
        if (context != null && sWebServiceUrl != null)
            return httpPost(context, sWebServiceUrl, parameters, true);
        else
            return "";
    }

    /**
     * Adds entries to the caller's list, so the same list grows on every call; a null context
     * returns an empty string, and having no active network throws an IOException before anything
     * is sent.
     */
    public String httpPost(Context context, String strServiceUrl, List<NameValuePair> parameters, boolean appendAppVersionDetails) throws Exception
    {
        if (context == null)
            return "";

        // Check for any connectivity first
        if (!hasNetworkConnectivity(context))
            throw new IOException("No internet connection available");

        boolean found_CompanyId = false;
        boolean found_WhiteLabelPropertyId = false;
        boolean found_PortfolioId = false;
        // Starts as an empty string, so a request without a requestType still gets "requestType="
        // with no value in the URL; a requestType pair whose value is null leaves it null and the
        // URL unchanged.
        String requestType = "";
        boolean foundAppName = false;

        //Check if parameters were passed in
        for (NameValuePair kvParam : parameters)
        {
            if (kvParam.getName().compareToIgnoreCase("CompanyId") == 0)
                found_CompanyId = true;
            if (kvParam.getName().compareToIgnoreCase("WhiteLabelPropertyId") == 0)
                found_WhiteLabelPropertyId = true;
            if (kvParam.getName().compareToIgnoreCase("PortfolioId") == 0)
                found_PortfolioId = true;
            if(kvParam.getName().compareToIgnoreCase("AppName") == 0)
                foundAppName = true;
            // When several pairs are named requestType, the last one wins.
            if (kvParam.getName().compareToIgnoreCase("requestType") == 0)
                requestType = kvParam.getValue();
        }

        //Append the request type and user id to the url
        if (requestType != null && !requestType.equalsIgnoreCase("VerifyUsername"))
        {
            // The separator depends on an existing query; for example "svc?x=1" with requestType
            // GetUnits and user 42 becomes "svc?x=1&requestType=GetUnits&requestUserId=42", while
            // "svc" becomes "svc?requestType=GetUnits&requestUserId=42".
            if (strServiceUrl.contains("?"))
                strServiceUrl = String.format(Locale.US, "%s&requestType=%s&requestUserId=%d", strServiceUrl, requestType, sUserId);
            else
                strServiceUrl = String.format(Locale.US, "%s?requestType=%s&requestUserId=%d", strServiceUrl, requestType, sUserId);
        }

        if (appendAppVersionDetails)
        {
            //Add the white label, app and device details to the parameters
            if(!found_CompanyId && sWhiteLabelCompany > 0)
            {
                // A company id takes priority: once CompanyId is added, or was supplied by the
                // caller, WhiteLabelPropertyId is skipped, so company 5 with property 9 sends only
                // CompanyId=5.
                parameters.add(new WebServiceUtil.NameValuePair("CompanyId", Integer.toString(sWhiteLabelCompany)));
                found_CompanyId = true;

                // PortfolioId is added only together with a company id added here, never on its
                // own.
                if(!found_PortfolioId && sWhiteLabelPortfolio > 0)
                    parameters.add(new WebServiceUtil.NameValuePair("PortfolioId", Integer.toString(sWhiteLabelPortfolio)));
            }

            // The property id is used only when no company id was supplied or configured and the
            // property id is positive.
            if(!found_CompanyId && !found_WhiteLabelPropertyId && sWhiteLabelProperty > 0)
            {
                parameters.add(new WebServiceUtil.NameValuePair("WhiteLabelPropertyId", Integer.toString(sWhiteLabelProperty)));
            }

            // The check ignores case, so an "appName" pair added earlier by setUsernamePassword
            // prevents a second entry.
            if(!foundAppName && sAppName != null && !sAppName.isEmpty())
                parameters.add(new WebServiceUtil.NameValuePair("AppName", sAppName));

            // The device and version fields are appended without checking for existing names, so a
            // caller-supplied pair with the same name is sent twice.
            parameters.add(new WebServiceUtil.NameValuePair("devicemodel",Build.MODEL));
            parameters.add(new WebServiceUtil.NameValuePair("systemname", "Android OS"));
            parameters.add(new WebServiceUtil.NameValuePair("systemversion", Build.VERSION.RELEASE));
            // Falls back to a fixed SDK version string and to "en" when the version or language
            // was never set.
            parameters.add(new WebServiceUtil.NameValuePair("version", sVersionName != null ? sVersionName : "NorraVia_SDK_1.0"));
            parameters.add(new WebServiceUtil.NameValuePair("language", sDeviceLanguage != null ? sDeviceLanguage : "en"));
            parameters.add(new WebServiceUtil.NameValuePair("LoginMethodType", Integer.toString(sLoginMethodType)));
        }

        //Convert the parameters array into a string of values for the URL
        StringBuilder urlParams = new StringBuilder();
        // Builds the body as name=value pairs joined by "&"; only values are URL-encoded in UTF-8,
        // so the value "a b" is sent as "a+b" while names go out as they are.
        for (NameValuePair parameter : parameters)
        {
            try
            {
                urlParams.append(urlParams.length() != 0 ? "&" : "");
                urlParams.append(parameter.getName());
                urlParams.append("=");
                urlParams.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        // Both references are kept outside the try so the finally block can disconnect whichever
        // one was opened.
        HttpURLConnection linkConn = null;
        HttpsURLConnection httpsLinkConn = null;
        InputStream responseStream = null;

        try
        {
            URL url = new URL(strServiceUrl);

            String urlString = strServiceUrl;

            // The scheme test on the string is case-sensitive and picks the connection type; both
            // branches send the same request.
            if(urlString.startsWith("https:"))
            {
                httpsLinkConn = (HttpsURLConnection) url.openConnection();
                // 120000 ms gives two minutes each for connecting and for waiting on data.
                httpsLinkConn.setReadTimeout(120000);
                httpsLinkConn.setConnectTimeout(120000);
                httpsLinkConn.setRequestMethod("POST");
                httpsLinkConn.setRequestProperty("Cache-Control", "no-cache");
                httpsLinkConn.setDoInput(true);
                httpsLinkConn.setDoOutput(true);
                httpsLinkConn.setUseCaches(false);
                httpsLinkConn.setDefaultUseCaches(false);
                // The body is written and closed before getInputStream, which completes the
                // request; an error status makes getInputStream throw an IOException that reaches
                // the final catch unchanged.
                OutputStream os = httpsLinkConn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(urlParams.toString());
                writer.flush();
                writer.close();
                os.close();
                responseStream = httpsLinkConn.getInputStream();
            }
            else {
                linkConn = (HttpURLConnection) url.openConnection();
                linkConn.setReadTimeout(120000);
                linkConn.setConnectTimeout(120000);
                linkConn.setRequestMethod("POST");
                linkConn.setRequestProperty("Cache-Control", "no-cache");
                linkConn.setDoInput(true);
                linkConn.setDoOutput(true);

                linkConn.setUseCaches(false);
                linkConn.setDefaultUseCaches(false);

                OutputStream os = linkConn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(urlParams.toString());
                writer.flush();
                writer.close();
                os.close();

                responseStream = linkConn.getInputStream();
            }

            // No charset is given, so the response is read with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(responseStream));

            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = br.readLine()) != null)
            {
                // Lines are joined with newlines, and trim then removes the final newline along
                // with any surrounding whitespace.
                sb.append(line).append("\n");
            }

            String strRep = sb.toString();
            br.close();

            return strRep.trim();
        }
        catch (ConnectException ex)
        {
            // The original exception and its details are replaced by a short message suited for
            // display.
            throw new IOException("Connection error");
        }
        catch (UnknownHostException ex)
        {
            throw new IOException("No internet connection");
        }
        catch (SocketException ex)
        {
            throw new IOException("Connection error");
        }
        catch (SocketTimeoutException ex)
        {
            throw new IOException("Connection timeout");
        }
        catch (Exception ex)
        {
            // Any other failure, such as a malformed URL or an error status, is rethrown
            // unchanged.
            throw ex;
        }
        finally
        {
            // Closing errors are ignored so they cannot hide the result or the exception already
            // on its way out.
            if (responseStream != null)
            {
                try
                {
                    responseStream.close();
                } catch (Exception e)
                {
                }
            }
            if (httpsLinkConn != null)
            {
                httpsLinkConn.disconnect();
            }
            if (linkConn != null)
            {
                linkConn.disconnect();
            }
        }
    }

    /**
     * Null or blank text is ignored and the previous message stays; other text is stored trimmed.
     */
    public void setErrorMessage(String errorMessage)
    {
        if ((errorMessage != null) && (errorMessage.trim().length() > 0))
        {
            mErrorMessage = errorMessage.trim();
        }
    }

    /**
     * Returns an empty string instead of null, so callers can test with isEmpty.
     */
    public String getErrorMessage()
    {
        if (mErrorMessage != null)
        {
            return mErrorMessage.trim();
        }
        return "";
    }

    public void setErrorCode(Common.WebServiceErrorCode errorCode)
    {
        mErrorCode = errorCode;
    }

    /**
     * A null code set through setErrorCode reads back as OK.
     */
    public Common.WebServiceErrorCode getErrorCode()
    {
        if (mErrorCode == null)
        {
            return Common.WebServiceErrorCode.OK;
        }
        else
        {
            return mErrorCode;
        }
    }
    //endregion

    //region SAX ContentHandler methods
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Every closing element takes the buffered text as mCurrentValue and resets the buffer, so
        // a parent element with children sees only the text after its last child.
        super.endElement(uri, localName, qName);

        mCurrentValue = mBuilder.toString().trim();
        mBuilder = new StringBuilder();

        // Only elements whose local name is Error, in any case, change the stored error message.
        if (localName.equalsIgnoreCase("Error"))
        {
            try
            {
                // URL decoding turns '+' into spaces and %xx sequences into characters, and the
                // replacements that follow convert line-break markup and literal backslash-n pairs
                // into real newlines.
                mErrorMessage = URLDecoder.decode(mCurrentValue, "UTF-8");
                mErrorMessage = mErrorMessage.replace("<br \\>", "\n");
                mErrorMessage = mErrorMessage.replace("\\n", "\n");
            }
            catch (UnsupportedEncodingException e)
            {
            }
        }
    }

    /**
     * A parser may deliver one element's text in several calls, so the pieces are collected here
     * and joined in endElement.
     */
    @Override
    public void characters(char[] ch, int start, int length)
    {
        int tempStop = start + length;

        // Copies exactly the length characters from start, leaving the rest of the shared array
        // alone.
        for (int index = start; index < tempStop; index++)
        {
            mBuilder.append(ch[index]);
        }
    }
    //endregion

    //region Networking Utils
    public static boolean hasNetworkConnectivity(Context context)
    {
        // Counts a network that is still connecting as available, so httpPost can still fail later
        // with a connection error.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }
    //endregion
}
