package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.classes.ResidentService;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Signs the user in (LoginWithMFA) with a sign-in method and its proof: a password, a one-time
 * code, an e-mail link's data or a provider's code/state/id token. No session is sent.
 * Reply: Token, TokenExpiresIn (seconds, optional), Username (the account signed in), and one
 * ResidentProfile element per resident the user may act as; each child element of a profile sets
 * the ResidentProfile property of its name (ThirdPartyLinkDomain, PropertyReviewCategory,
 * YppRedirectBankName and Service{Type, Active, Url, Caption, DisplayMethod, MenuOption} repeat).
 * On success the token becomes the app's session and the username is stored.
 */
public class LoginWs extends WebServiceUtil
{
    private final ArrayList<ResidentProfile> mResidentProfiles = new ArrayList<>();

    public LoginWs()
    {
        addItemType("ResidentProfile", ResidentProfile::new, mResidentProfiles::add);
        addItemType("Service", ResidentService::new, service -> {
            if (getCurrentItem() instanceof ResidentProfile && ((ResidentProfile) getCurrentItem()).getServices() != null)
                ((ResidentProfile) getCurrentItem()).getServices().add(service);
        });
    }

    public ArrayList<ResidentProfile> getResidentProfiles()
    {
        return mResidentProfiles;
    }

    public void loginWithMFA(Context context, String username, String method, String payload) throws Exception
    {
        loginWithMFA(context, username, method, payload, null, null, null);
    }

    public void loginWithMFA(Context context, String username, String method, String payload,
                             String code, String state, String idToken) throws Exception
    {
        mResidentProfiles.clear();
        List<NameValuePair> parameters = request("LoginWithMFA");
        parameters.add(new NameValuePair("username", username != null ? username : ""));
        parameters.add(new NameValuePair("LoginMethod", method != null ? method : ""));
        parameters.add(new NameValuePair("Payload", payload != null ? payload : ""));
        if (code != null)
            parameters.add(new NameValuePair("Code", code));
        if (state != null)
            parameters.add(new NameValuePair("State", state));
        if (idToken != null)
            parameters.add(new NameValuePair("IdToken", idToken));
        send(context, parameters, false);

        String token = getValue("Token");
        if (getErrorMessage().isEmpty() && !token.isEmpty())
        {
            Common.ACCESS_TOKEN = token;
            long expiresIn = getLong("TokenExpiresIn");
            Common.ACCESS_TOKEN_EXPIRATION = expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : 0;
            String signedInUser = getValue("Username").isEmpty() ? username : getValue("Username");
            if (signedInUser != null && !signedInUser.isEmpty())
            {
                context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                        .putString(context.getString(R.string.pref_key_username), signedInUser)
                        .commit();
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);
        if (getCurrentItem() instanceof ResidentProfile)
        {
            ResidentProfile profile = (ResidentProfile) getCurrentItem();
            if (localName.equalsIgnoreCase("ThirdPartyLinkDomain") && profile.getThirdPartyLinkDomains() != null)
                profile.getThirdPartyLinkDomains().add(mCurrentValue);
            else if (localName.equalsIgnoreCase("PropertyReviewCategory") && profile.getPropertyReviewCategories() != null)
                profile.getPropertyReviewCategories().add(mCurrentValue);
            else if (localName.equalsIgnoreCase("YppRedirectBankName") && profile.getYppRedirectBankNames() != null)
                profile.getYppRedirectBankNames().add(mCurrentValue);
        }
    }
}
