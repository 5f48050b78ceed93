package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of every resident web service. A request is a form POST with a requestType, sent to the
 * web-service URL of the chosen server country (Common.WEB_SERVICE_URL); the reply is XML, and
 * this object is also the SAX handler for it: element text ends up in mCurrentValue, an Error
 * element becomes the error message and an ErrorCode element the error code.
 */
public class WebServiceUtil extends DefaultHandler
{
    /**
     * Immutable name/value pair used for the form body.
     */
    public static class NameValuePair
    {
        private final String mName;
        private final String mValue;

        public NameValuePair(String name, String value)
        {
            mName = name;
            mValue = value;
        }

        public String getName()
        {
            return mName;
        }

        public String getValue()
        {
            return mValue;
        }
    }

    private static final int TIMEOUT_MILLIS = 120000;

    protected String mCurrentValue = "";
    String mErrorMessage = "";
    private Common.WebServiceErrorCode mErrorCode = Common.WebServiceErrorCode.OK;
    private StringBuilder mBuilder = new StringBuilder();
    /** Text of every element of the reply that is not inside a registered item, by name (any case). */
    private final Map<String, String> mValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** Item elements of the reply that become objects: element name (any case) to how. */
    private final Map<String, ItemType<?>> mItemTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Deque<Object> mItems = new ArrayDeque<>();
    private final Deque<ItemType<?>> mItemTypeStack = new ArrayDeque<>();
    private static final Map<Class<?>, Map<String, Method>> sSetters = new HashMap<>();

    private static class ItemType<T>
    {
        final Supplier<T> mFactory;
        final Consumer<T> mSink;

        ItemType(Supplier<T> factory, Consumer<T> sink)
        {
            mFactory = factory;
            mSink = sink;
        }

        @SuppressWarnings("unchecked")
        void add(Object item)
        {
            mSink.accept((T) item);
        }
    }

    //region Server URLs
    /**
     * The web-service URL of the country the user picked (Common.getCountry).
     */
    public static String getUSUrl(Context context)
    {
        return getUrl(context != null ? Common.getCountry(context) : Common.WebServiceServerCountry.US);
    }

    public static String getUKUrl()
    {
        return getUrl(Common.WebServiceServerCountry.UK);
    }

    /**
     * The web-service URL of that country's server: the setting (system property)
     * "resident.webServiceUrl.&lt;COUNTRY&gt;", e.g. resident.webServiceUrl.UK, else the common one,
     * Common.WEB_SERVICE_URL. The country also travels as the "country" parameter.
     */
    public static String getUrl(Common.WebServiceServerCountry country)
    {
        String url = country != null ? System.getProperty("resident.webServiceUrl." + country.name(), "") : "";
        if (!url.isEmpty())
            return url;
        return Common.WEB_SERVICE_URL != null ? Common.WEB_SERVICE_URL : "";
    }
    //endregion

    //region Parameters
    /**
     * Adds the signed-in user's session to the caller's list and returns that same list. The
     * marker "doForcePassInParam" is removed; "isForWidget" makes the widget's stored user count.
     */
    public static List<NameValuePair> setUsernamePassword(Context context, final List<NameValuePair> parameters)
    {
        boolean isForWidget = false;
        boolean foundUsername = false;
        boolean foundAccessToken = false;
        boolean foundPmUserExResXRefId = false;
        for (int i = parameters.size() - 1; i >= 0; i--)
        {
            String name = parameters.get(i).getName();
            if (name.equalsIgnoreCase("doForcePassInParam"))
                parameters.remove(i);
            else if (name.equalsIgnoreCase("isForWidget"))
                isForWidget = true;
            else if (name.equalsIgnoreCase("username"))
                foundUsername = true;
            else if (name.equalsIgnoreCase("accessToken"))
                foundAccessToken = true;
            else if (name.equalsIgnoreCase("pmUserExResXRefId"))
                foundPmUserExResXRefId = true;
        }

        if (context == null)
            return parameters;

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
        String username = prefs.getString(context.getString(isForWidget ? R.string.pref_key_username_widget : R.string.pref_key_username), "");
        String pmUserExResXRefId = prefs.getString(context.getString(isForWidget ? R.string.pref_key_pmuserexresxrefid_widget : R.string.pref_key_pmuserexresxrefid), "");

        if (!foundUsername && username != null && !username.isEmpty())
            parameters.add(new NameValuePair("username", username));
        if (!foundAccessToken && Common.ACCESS_TOKEN != null && !Common.ACCESS_TOKEN.isEmpty())
            parameters.add(new NameValuePair("accessToken", Common.ACCESS_TOKEN));
        if (!foundPmUserExResXRefId && pmUserExResXRefId != null && !pmUserExResXRefId.isEmpty())
            parameters.add(new NameValuePair("pmUserExResXRefId", pmUserExResXRefId));
        return parameters;
    }
    //endregion

    //region Posting
    /**
     * Posts to the server of the user's country. Returns the reply text, or "" when nothing came
     * back (no context, or the session has expired: the error code is then TIMEOUT_ERROR).
     */
    public String httpPost(Context context, List<NameValuePair> parameters) throws Exception
    {
        if (context == null)
            return "";
        return httpPost(context, Common.getCountry(context), parameters);
    }

    public String httpPost(Context context, Common.WebServiceServerCountry country, List<NameValuePair> parameters) throws Exception
    {
        if (context == null)
            return "";
        if (!hasNetworkConnectivity(context))
            throw new IOException("No internet connection available");

        String serviceUrl = getUrl(country);
        if (serviceUrl.isEmpty())
            throw new IOException("No web-service URL is set");

        String requestType = "";
        boolean foundCountry = false;
        for (NameValuePair parameter : parameters)
        {
            if (parameter.getName().equalsIgnoreCase("requestType"))
                requestType = parameter.getValue();
            else if (parameter.getName().equalsIgnoreCase("country"))
                foundCountry = true;
        }
        if (requestType != null && !requestType.isEmpty())
            serviceUrl += (serviceUrl.contains("?") ? "&" : "?") + "requestType=" + URLEncoder.encode(requestType, "UTF-8");

        if (!foundCountry && country != null)
            parameters.add(new NameValuePair("country", country.name()));
        if (Common.getWhiteLabelCompany() > 0)
            parameters.add(new NameValuePair("CompanyId", Integer.toString(Common.getWhiteLabelCompany())));
        else if (Common.getWhiteLabelProperty() > 0)
            parameters.add(new NameValuePair("WhiteLabelPropertyId", Integer.toString(Common.getWhiteLabelProperty())));
        parameters.add(new NameValuePair("devicemodel", Build.MODEL != null ? Build.MODEL : ""));
        parameters.add(new NameValuePair("systemname", "Android OS"));
        parameters.add(new NameValuePair("systemversion", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : ""));
        parameters.add(new NameValuePair("language", Common.getDeviceLanguage()));

        StringBuilder body = new StringBuilder();
        for (NameValuePair parameter : parameters)
        {
            if (body.length() > 0)
                body.append("&");
            body.append(URLEncoder.encode(parameter.getName(), "UTF-8"));
            body.append("=");
            body.append(URLEncoder.encode(parameter.getValue() != null ? parameter.getValue() : "", "UTF-8"));
        }

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            OutputStream os = connection.getOutputStream();
            Writer writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
            writer.write(body.toString());
            writer.flush();
            writer.close();

            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                // The server no longer accepts the session: callers log the user out.
                setErrorCode(Common.WebServiceErrorCode.TIMEOUT_ERROR);
                return "";
            }
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null)
                throw new IOException("HTTP " + status);
            String reply = readAll(stream);
            if (status >= 400)
            {
                if (reply.startsWith("<"))
                    return reply;
                throw new RentCafeResidentException(reply.isEmpty() ? "HTTP " + status : reply);
            }
            return reply;
        }
        catch (SSLHandshakeException | SSLPeerUnverifiedException ex)
        {
            throw new RentCafeCertificateException(ex.getMessage(), ex);
        }
        catch (ConnectException | UnknownHostException ex)
        {
            throw new IOException("Connection error", ex);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String readAll(InputStream stream) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
                sb.append(line).append("\n");
        }
        return sb.toString().trim();
    }
    //endregion


    //region Sending and reading the reply
    /** A new parameter list that starts with the request type. */
    protected static List<NameValuePair> request(String requestType)
    {
        List<NameValuePair> parameters = new java.util.ArrayList<>();
        parameters.add(new NameValuePair("requestType", requestType));
        return parameters;
    }

    /**
     * Sends the request with the signed-in user's session and reads the reply; an empty reply is
     * not read. Values of an earlier call on the same object are forgotten first.
     */
    protected String send(Context context, List<NameValuePair> parameters) throws Exception
    {
        return send(context, parameters, true);
    }

    protected String send(Context context, List<NameValuePair> parameters, boolean withSession) throws Exception
    {
        mValues.clear();
        String xml = httpPost(context, withSession ? setUsernamePassword(context, parameters) : parameters);
        parse(xml);
        return xml;
    }

    /**
     * The payment of a PaymentDetail as request parameters: Amount, PaymentType, AccountId,
     * AccountType, AccountDesc, PrePayAmount, PrePayAccountId, PrePayChargeCodeId, ExtraFeeAmount,
     * RewardAmount and the charges paid, "^"-joined in parallel: payCharges, payAmounts.
     */
    protected static void addPaymentParameters(List<NameValuePair> parameters, com.evremex.systems.rentcafe.resident.classes.PaymentDetail detail)
    {
        StringBuilder charges = new StringBuilder();
        StringBuilder amounts = new StringBuilder();
        if (detail.getUnpaidCharges() != null)
        {
            for (com.evremex.systems.rentcafe.resident.classes.UnpaidCharge charge : detail.getUnpaidCharges())
            {
                if (charge.getAmountToPay() <= 0)
                    continue;
                if (charges.length() > 0)
                {
                    charges.append("^");
                    amounts.append("^");
                }
                charges.append(charge.getChargeId());
                amounts.append(String.format(Locale.US, "%.2f", charge.getAmountToPay()));
            }
        }
        parameters.add(new NameValuePair("Amount", String.format(Locale.US, "%.2f", detail.getPaymentAmount())));
        parameters.add(new NameValuePair("PaymentType", detail.getPaymentType() != null ? detail.getPaymentType().name() : ""));
        parameters.add(new NameValuePair("AccountId", detail.getPaymentAccountId() != null ? detail.getPaymentAccountId() : ""));
        parameters.add(new NameValuePair("AccountType", detail.getPaymentAccountType() != null ? detail.getPaymentAccountType() : ""));
        parameters.add(new NameValuePair("AccountDesc", detail.getPaymentAccountDescription() != null ? detail.getPaymentAccountDescription() : ""));
        parameters.add(new NameValuePair("PrePayAmount", String.format(Locale.US, "%.2f", detail.getPrepaymentAmountToPay())));
        parameters.add(new NameValuePair("PrePayAccountId", detail.getPrepaymentAccountId() != null ? detail.getPrepaymentAccountId() : ""));
        parameters.add(new NameValuePair("PrePayChargeCodeId", detail.getPrepaymentChargeCodeId() != null ? detail.getPrepaymentChargeCodeId() : ""));
        parameters.add(new NameValuePair("ExtraFeeAmount", String.format(Locale.US, "%.2f", detail.getExtraFeeAmount())));
        parameters.add(new NameValuePair("RewardAmount", String.format(Locale.US, "%.2f", detail.getRewardAmount())));
        parameters.add(new NameValuePair("payCharges", charges.toString()));
        parameters.add(new NameValuePair("payAmounts", amounts.toString()));
    }

    /** Reads an XML reply with this object as the SAX handler. */
    protected void parse(String xml) throws Exception
    {
        if (xml == null || xml.isEmpty())
            return;
        mItems.clear();
        mItemTypeStack.clear();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        parser.parse(new InputSource(new StringReader(xml)), this);
    }

    /**
     * Makes each element of this name in the reply into a new object from the factory: its child
     * elements fill the object's setters of the same name (see setProperty), and the finished
     * object goes to the sink. Items may nest.
     */
    protected <T> void addItemType(String elementName, Supplier<T> factory, Consumer<T> sink)
    {
        mItemTypes.put(elementName, new ItemType<>(factory, sink));
    }

    /**
     * Sets each top-level value of the reply on the object's setter of the same name (see
     * setProperty); values without a setter are skipped.
     */
    protected void applyValues(Object target)
    {
        for (Map.Entry<String, String> entry : mValues.entrySet())
            setProperty(target, entry.getKey(), entry.getValue());
    }

    /** The item being read, or null outside items. */
    protected Object getCurrentItem()
    {
        return mItems.peek();
    }

    protected String getValue(String name)
    {
        String value = mValues.get(name);
        return value != null ? value : "";
    }

    protected boolean getBoolean(String name)
    {
        return Formatter.fromStringToBoolean(getValue(name));
    }

    protected double getDouble(String name)
    {
        try
        {
            return Double.parseDouble(getValue(name));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    protected long getLong(String name)
    {
        try
        {
            return Long.parseLong(getValue(name));
        }
        catch (NumberFormatException e)
        {
            return (long) getDouble(name);
        }
    }

    protected int getInt(String name)
    {
        return (int) getLong(name);
    }

    /** A narrative element: URL-decoded, then HTML turned into text. */
    protected String getNarrative(String name)
    {
        return decodeNarrative(getValue(name));
    }

    protected static String decodeNarrative(String value)
    {
        if (value == null || value.isEmpty())
            return "";
        try
        {
            value = URLDecoder.decode(value, "UTF-8");
        }
        catch (Exception e)
        {
            // not URL-encoded: kept as it is
        }
        return Common.fromHtml(value).toString().trim();
    }

    /** Dates of the reply: M/d/yyyy with or without a time, or ISO yyyy-MM-dd['T'HH:mm:ss]. */
    protected static Calendar toCalendar(String value)
    {
        if (value == null || value.trim().isEmpty())
            return null;
        String[] patterns = {"M/d/yyyy h:mm:ss a", "M/d/yyyy h:mm a", "M/d/yyyy H:mm:ss", "M/d/yyyy", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns)
        {
            Calendar calendar = Formatter.fromStringToCalendar(value, pattern, null);
            if (calendar != null)
                return calendar;
        }
        return null;
    }

    /**
     * Sets the object's property named like the element: the one-argument method set&lt;Name&gt;
     * or setIs&lt;Name&gt; (any case). The text is converted to the parameter's type (text,
     * number, flag, date or enum constant name).
     *
     * @return false when the object has no such setter or the text does not convert
     */
    protected static boolean setProperty(Object target, String name, String value)
    {
        if (target == null || name == null)
            return false;
        Method setter = findSetter(target.getClass(), name);
        if (setter == null)
            return false;
        Class<?> type = setter.getParameterTypes()[0];
        try
        {
            Object converted;
            if (type == String.class)
                converted = value;
            else if (type == boolean.class || type == Boolean.class)
                converted = Formatter.fromStringToBoolean(value);
            else if (type == int.class || type == Integer.class)
                converted = (int) Double.parseDouble(value.trim());
            else if (type == long.class || type == Long.class)
                converted = (long) Double.parseDouble(value.trim());
            else if (type == double.class || type == Double.class)
                converted = Double.parseDouble(value.trim());
            else if (type == Calendar.class)
                converted = toCalendar(value);
            else if (type.isEnum())
                converted = enumConstant(type, value);
            else
                return false;
            if (converted == null && type.isPrimitive())
                return false;
            setter.invoke(target, converted);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static Object enumConstant(Class<?> type, String value)
    {
        for (Object constant : type.getEnumConstants())
        {
            if (((Enum<?>) constant).name().equalsIgnoreCase(value.trim()))
                return constant;
        }
        return null;
    }

    private static Method findSetter(Class<?> type, String name)
    {
        Map<String, Method> setters;
        synchronized (sSetters)
        {
            setters = sSetters.get(type);
            if (setters == null)
            {
                setters = new HashMap<>();
                for (Method method : type.getMethods())
                {
                    if (method.getName().startsWith("set") && method.getParameterTypes().length == 1)
                        setters.put(method.getName().toLowerCase(Locale.US), method);
                }
                sSetters.put(type, setters);
            }
        }
        String key = name.toLowerCase(Locale.US);
        Method method = setters.get("set" + key);
        if (method == null)
            method = setters.get("setis" + key);
        if (method == null && key.startsWith("is"))
            method = setters.get("set" + key.substring(2));
        return method;
    }
    //endregion

    //region Errors
    public void setErrorMessage(String errorMessage)
    {
        // Null or blank messages are ignored and keep the previous message.
        if (errorMessage != null && errorMessage.trim().length() > 0)
            mErrorMessage = errorMessage.trim();
    }

    public String getErrorMessage()
    {
        return mErrorMessage != null ? mErrorMessage.trim() : "";
    }

    public void setErrorCode(Common.WebServiceErrorCode errorCode)
    {
        mErrorCode = errorCode;
    }

    public Common.WebServiceErrorCode getErrorCode()
    {
        return mErrorCode != null ? mErrorCode : Common.WebServiceErrorCode.OK;
    }
    //endregion

    //region SAX ContentHandler methods
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);
        ItemType<?> itemType = mItemTypes.get(localName);
        if (itemType != null)
        {
            mItemTypeStack.push(itemType);
            mItems.push(itemType.mFactory.get());
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);

        // The buffer is reset at every element end, so the value holds only the text since the
        // previous end tag.
        mCurrentValue = mBuilder.toString().trim();
        mBuilder = new StringBuilder();

        if (!mItems.isEmpty() && mItemTypes.get(localName) == mItemTypeStack.peek())
        {
            Object item = mItems.pop();
            mItemTypeStack.pop().add(item);
            return;
        }
        if (!mItems.isEmpty())
            setProperty(mItems.peek(), localName, mCurrentValue);
        else
            mValues.put(localName, mCurrentValue);

        if (localName.equalsIgnoreCase("Error"))
        {
            try
            {
                mErrorMessage = URLDecoder.decode(mCurrentValue, "UTF-8");
                mErrorMessage = mErrorMessage.replace("<br \\>", "\n");
                mErrorMessage = mErrorMessage.replace("\\n", "\n");
            }
            catch (UnsupportedEncodingException | IllegalArgumentException e)
            {
                mErrorMessage = mCurrentValue;
            }
        }
        else if (localName.equalsIgnoreCase("ErrorCode"))
        {
            for (Common.WebServiceErrorCode code : Common.WebServiceErrorCode.values())
            {
                if (code.name().equalsIgnoreCase(mCurrentValue))
                    mErrorCode = code;
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        mBuilder.append(ch, start, length);
    }
    //endregion

    //region Networking Utils
    public static boolean hasNetworkConnectivity(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
    //endregion
}
