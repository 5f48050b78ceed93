/*
 * Hosts a three-step registration flow whose first screen is a property list fragment, with a
 * toolbar search box and a country picker above it. With the searchable configuration attached to
 * the SearchView, a submitted query comes back to this activity as an ACTION_SEARCH intent, and
 * handleIntent turns it into a PropertySearchTask that queries the web service off the main
 * thread. The results go to whichever fragment is in the container, but only if it is the property
 * list. The field mPropertySearchTask holds the one current search: each new search cancels the
 * previous one, and a cancelled task shows its error only if it is still the current one. The
 * chosen country is stored through Common, and the options menu is rebuilt so the flag reflects
 * it.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.Property;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.RegistrationPropertySearchWs;
import com.evremex.systems.rentcafe.resident.webservices.WebServiceUtil;

/**
 * mSearchView and mSearchMenuItem stay null until onCreateOptionsMenu runs, which can be after a
 * search intent has already been handled, so the code that can run earlier checks them for null.
 */
public class RegistrationActivity extends AppCompatActivity
{
    //region CONTROLS
    private PaymentStepView mStepView;
    /**
     * Set from the search menu item's action view; enableSearch and onPreExecute guard against it
     * being null.
     */
    private SearchView mSearchView;
    private MenuItem mSearchMenuItem;
    //endregion

    //region BROADCAST RECEIVER
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);
    //endregion

    //region TASKS
    private PropertySearchTask mPropertySearchTask;
    //endregion

    //region =================================== LIFE CYCLE ===================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // The action bar may be absent depending on the theme. The up arrow it shows is routed
        // through onOptionsItemSelected to onBackPressed.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A launch intent carrying ACTION_SEARCH starts a search here, before the menu exists, so
        // the task then runs with mSearchView and mSearchMenuItem still null.
        handleIntent(getIntent());

        // Lets the window draw the status bar background itself.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        mStepView = findViewById(R.id.psv_activity_registration_steps);
        // The step view has three labels, in step order; they are upper-cased from the string
        // resources.
        mStepView.setLabels(new String[]{
                getString(R.string.registration_search).toUpperCase(),
                getString(R.string.registration_register).toUpperCase(),
                getString(R.string.registration_verify).toUpperCase()
        });

        // The list fragment is committed without addToBackStack, so the back stack count stays at
        // zero while it is the only screen, and onBackPressed then finishes the activity.
        RegistrationPropertyListFragment propertyList = RegistrationPropertyListFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The tag lets other code look the fragment up. onPostExecute and onBackPressed find it by
        // container id instead.
        fragmentTransaction.replace(R.id.container_activity_registration, propertyList, "registration_property_list");
        fragmentTransaction.commit();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Register to receive messages from the Cloud Messaging Service
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Checked on every return to the foreground. The missing connection is only reported in a
        // dialog with an empty title and does not stop the screen from loading.
        final boolean hasInternetConnection = WebServiceUtil.hasNetworkConnectivity(this);

        if (!hasInternetConnection)
        {
            Common.createInformationDialog(this, "", getString(R.string.system_no_internet));
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A new intent delivered to an existing instance does not replace getIntent(), so the
        // intent is passed directly to handleIntent, which starts the search.
        handleIntent(intent);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Unregister the receiver
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(mBroadcastReceiver);
    }
    //endregion

    //region =================================== OPTIONSMENU ===================================
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_registration, menu);

        // The US flag is the fallback icon, and the default branch leaves the country name empty
        // for the content description.
        int icon_country = R.drawable.ic_action_flag_us;
        String string_country_selected = "";
        String string_country_content_description;

        // Each case indexes R.array.countries in the same order as the dialog switch in
        // onOptionsItemSelected, where which 0 is AUSTRALIA through 22 for US. For example, CANADA
        // reads index 3 here and is set by which == 3 there, so adding a country means updating
        // the array and both switches together.
        switch(Common.getCountry(RegistrationActivity.this))
        {
            case AUSTRALIA:
                icon_country = R.drawable.ic_action_flag_au;
                string_country_selected = getResources().getStringArray(R.array.countries)[0];
                break;
            case AUSTRIA:
                icon_country = R.drawable.ic_action_flag_aut;
                string_country_selected = getResources().getStringArray(R.array.countries)[1];
                break;
            case BELGIUM:
                icon_country = R.drawable.ic_action_flag_bel;
                string_country_selected = getResources().getStringArray(R.array.countries)[2];
                break;
            case CANADA:
                icon_country = R.drawable.ic_action_flag_ca;
                string_country_selected = getResources().getStringArray(R.array.countries)[3];
                break;
            case CHILE:
                icon_country = R.drawable.ic_action_flag_chl;
                string_country_selected = getResources().getStringArray(R.array.countries)[4];
                break;
            case COLOMBIA:
                icon_country = R.drawable.ic_action_flag_col;
                string_country_selected = getResources().getStringArray(R.array.countries)[5];
                break;
            case DENMARK:
                icon_country = R.drawable.ic_action_flag_den;
                string_country_selected = getResources().getStringArray(R.array.countries)[6];
                break;
            case FRANCE:
                icon_country = R.drawable.ic_action_flag_fr;
                string_country_selected = getResources().getStringArray(R.array.countries)[7];
                break;
            case GERMANY:
                icon_country = R.drawable.ic_action_flag_de;
                string_country_selected = getResources().getStringArray(R.array.countries)[8];
                break;
            case INDIA:
                icon_country = R.drawable.ic_action_flag_in;
                string_country_selected = getResources().getStringArray(R.array.countries)[9];
                break;
            case IRELAND:
                icon_country = R.drawable.ic_action_flag_irl;
                string_country_selected = getResources().getStringArray(R.array.countries)[10];
                break;
            case ITALY:
                icon_country = R.drawable.ic_action_flag_it;
                string_country_selected = getResources().getStringArray(R.array.countries)[11];
                break;
            case MEXICO:
                icon_country = R.drawable.ic_action_flag_mex;
                string_country_selected = getResources().getStringArray(R.array.countries)[12];
                break;
            case NETHERLANDS:
                icon_country = R.drawable.ic_action_flag_nl;
                string_country_selected = getResources().getStringArray(R.array.countries)[13];
                break;
            case POLAND:
                icon_country = R.drawable.ic_action_flag_pl;
                string_country_selected = getResources().getStringArray(R.array.countries)[14];
                break;
            case PORTUGAL:
                icon_country = R.drawable.ic_action_flag_prt;
                string_country_selected = getResources().getStringArray(R.array.countries)[15];
                break;
            case QATAR:
                icon_country = R.drawable.ic_action_flag_qa;
                string_country_selected = getResources().getStringArray(R.array.countries)[16];
                break;
            case SPAIN:
                icon_country = R.drawable.ic_action_flag_es;
                string_country_selected = getResources().getStringArray(R.array.countries)[17];
                break;
            case SWEDEN:
                icon_country = R.drawable.ic_action_flag_swe;
                string_country_selected = getResources().getStringArray(R.array.countries)[18];
                break;
            case TRINIDAD_TOBAGO:
                icon_country = R.drawable.ic_action_flag_tt;
                string_country_selected = getResources().getStringArray(R.array.countries)[19];
                break;
            case UAE:
                icon_country = R.drawable.ic_action_flag_uae;
                string_country_selected = getResources().getStringArray(R.array.countries)[20];
                break;
            case UK:
                icon_country = R.drawable.ic_action_flag_uk;
                string_country_selected = getResources().getStringArray(R.array.countries)[21];
                break;
            case US:
                icon_country = R.drawable.ic_action_flag_us;
                string_country_selected = getResources().getStringArray(R.array.countries)[22];
                break;
            default:
                icon_country = R.drawable.ic_action_flag_us;
                string_country_selected = "";
                break;
        }

        // When Common.IS_QA is set, a fixed string resource replaces the localized description
        // that names the selected country.
        if (Common.IS_QA)
            string_country_content_description = getString(R.string.acc_id_login_country);
        else
            string_country_content_description = getString(R.string.login_select_country_acc, string_country_selected);

        boolean hideCountry = false;

        // The country picker is hidden when a white-label company or property id greater than zero
        // is configured.
        if (Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0)
            hideCountry = true;


        final MenuItem menuItemCountry = menu.findItem(R.id.action_country);
        // The compat call sets the description on platform versions whose MenuItem lacks the
        // method.
        MenuItemCompat.setContentDescription(menuItemCountry, string_country_content_description);
        menuItemCountry.setVisible(!hideCountry);
        menuItemCountry.setIcon(icon_country);

        mSearchMenuItem = menu.findItem(R.id.action_search);
        // The search item is expanded before its action view is taken, so the search box appears
        // open as soon as the menu is built.
        mSearchMenuItem.expandActionView();
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);

        mSearchView.setBackgroundColor(ColorManager.getInstance().getColor(this, R.color.c_dark));


        // The SearchView's inner text field is looked up by the appcompat internal id. The null
        // check keeps the styling optional if that lookup fails.
        AutoCompleteTextView autoCompleteTextView = mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (autoCompleteTextView != null)
        {
            if (Common.IS_QA)
                autoCompleteTextView.setContentDescription(this.getString(R.string.acc_id_registration_search));

            autoCompleteTextView.setTextColor(ContextCompat.getColor(this, R.color.c_light_x2));
            autoCompleteTextView.setHintTextColor(ColorManager.getInstance().getColor(this, R.color.c_light_x3));
        }

        // Attaching this activity's searchable info makes a submitted query launch ACTION_SEARCH
        // at this activity, and lets the SearchView take its suggestions from the configured
        // provider.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
        mSearchView.setSearchableInfo(searchableInfo);


        mSearchView.setOnSearchClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Common.hideSoftKeyboard(RegistrationActivity.this);
            }
        });


        // Both selecting and clicking a suggestion read its first text column and submit it with
        // setQuery(result, true), which runs the same search path as typing. Returning true tells
        // the SearchView the event was handled.
        mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener()
        {
            @Override
            public boolean onSuggestionSelect(int position)
            {
                Cursor cursor = (Cursor)mSearchView.getSuggestionsAdapter().getItem(position);
                String result = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                mSearchView.setQuery(result, true);
                Common.hideSoftKeyboard(RegistrationActivity.this);
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position)
            {
                Cursor cursor = (Cursor)mSearchView.getSuggestionsAdapter().getItem(position);
                String result = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                mSearchView.setQuery(result, true);
                Common.hideSoftKeyboard(RegistrationActivity.this);

                return true;
            }
        });

        // Submit returns false so the SearchView still fires its default search intent, which
        // reaches handleIntent. The item is collapsed first, and onPreExecute collapses it again.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                Common.hideSoftKeyboard(RegistrationActivity.this);
                mSearchMenuItem.collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Typing starts no search. Returning false leaves suggestion filtering to the
                // SearchView.
                return false;
            }
        });

        // Returning true makes the inflated menu shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // The toolbar up arrow takes the same path as the system back button, including the
        // fragment's chance to consume it.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        else if (item.getItemId() == R.id.action_country)
        {
            AlertDialog.Builder countriesDialog = new AlertDialog.Builder(this);
            countriesDialog.setTitle(R.string.login_select_country);

            // which is the position in R.array.countries, matched case by case to the enum. An
            // index beyond 22 sets no country and only rebuilds the menu.
            countriesDialog.setItems(R.array.countries, (dialog, which) ->
            {
                switch(which)
                {
                    case 0:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.AUSTRALIA);
                        break;
                    case 1:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.AUSTRIA);
                        break;
                    case 2:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.BELGIUM);
                        break;
                    case 3:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.CANADA);
                        break;
                    case 4:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.CHILE);
                        break;
                    case 5:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.COLOMBIA);
                        break;
                    case 6:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.DENMARK);
                        break;
                    case 7:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.FRANCE);
                        break;
                    case 8:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.GERMANY);
                        break;
                    case 9:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.INDIA);
                        break;
                    case 10:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.IRELAND);
                        break;
                    case 11:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.ITALY);
                        break;
                    case 12:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.MEXICO);
                        break;
                    case 13:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.NETHERLANDS);
                        break;
                    case 14:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.POLAND);
                        break;
                    case 15:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.PORTUGAL);
                        break;
                    case 16:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.QATAR);
                        break;
                    case 17:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.SPAIN);
                        break;
                    case 18:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.SWEDEN);
                        break;
                    case 19:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.TRINIDAD_TOBAGO);
                        break;
                    case 20:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.UAE);
                        break;
                    case 21:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.UK);
                        break;
                    case 22:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.US);
                        break;
                }

                // Rebuilding the menu reruns onCreateOptionsMenu, which redraws the flag and
                // description for the new country. No new search is started here, so the list
                // stays as it is until the next search.
                invalidateOptionsMenu();
            });

            AlertDialog countryDialog = countriesDialog.create();
            countryDialog.show();

            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }
    //endregion

    //region =================================== OVERRIDDEN METHODS ===================================
    @Override
    public void onBackPressed()
    {
        // The fragment in the container is asked first. If it implements OnBackClickListener and
        // returns true, it has consumed the press and nothing else happens.
        boolean callSuperOnBackPressed = true;

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_registration);
        if (fragment instanceof Common.OnBackClickListener)
            callSuperOnBackPressed = !((Common.OnBackClickListener)fragment).onBackClicked();

        if (callSuperOnBackPressed)
        {
            // When fragment transactions are on the back stack, super pops the top one. With an
            // empty back stack, as with the initial list fragment, the activity finishes.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                super.onBackPressed();
            else
                finish();
        }
    }
    //endregion

    //region =================================== HELPER METHODS ===================================
    MenuItem getSearchMenuItem()
    {
        // Package-private, for fragments in this package. It returns null until the options menu
        // has been created.
        return mSearchMenuItem;
    }

    SearchView getSearchView()
    {
        return mSearchView;
    }

    /**
     * Only ACTION_SEARCH intents do anything here; any other action, including a plain launch, is
     * ignored.
     */
    private void handleIntent(final Intent intent)
    {
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            Common.hideSoftKeyboard(this);

            String query = intent.getStringExtra(SearchManager.QUERY);

            // Saving the query adds it to the recent-suggestions store that the SearchView's
            // suggestion list reads. The authority string has to match the one the suggestion
            // provider is registered under.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, "com.evremex.systems.rentcafe.resident.utils.SearchSuggestionProvider", 1);
            suggestions.saveRecentQuery(query, null);

            // The old task is cancelled while the field still points to it, and the field is
            // reassigned before the old task's onCancelled runs on the main thread. That callback
            // then sees it is no longer current and only dismisses its own dialog, showing no
            // error.
            if (mPropertySearchTask != null)
                mPropertySearchTask.cancel(true);

            mPropertySearchTask = new PropertySearchTask(query);
            // The thread-pool executor lets this request run alongside other AsyncTasks instead of
            // waiting behind them on the default serial executor.
            mPropertySearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Re-shows the search box and restores plain text input. It does nothing before the menu has
     * been created.
     */
    public void enableSearch()
    {
        if (mSearchView != null)
        {
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    public PaymentStepView getStepView()
    {
        return mStepView;
    }

    /**
     * Runs the search with empty text. onPostExecute then picks the first result itself when a
     * white-label property id greater than zero is set, and otherwise fills the list.
     */
    public void startWebserviceForSingleProperty()
    {
        if (mPropertySearchTask != null)
            mPropertySearchTask.cancel(true);

        mPropertySearchTask = new PropertySearchTask("");
        mPropertySearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    //endregion

    //region *************************** TASKS ***************************
    private class PropertySearchTask extends AsyncTask<Void, Void, Void>
    {
        private final String mSearchText;
        private final Dialog mProgressDialog;
        private final RegistrationPropertySearchWs mWebService;

        /**
         * Runs on the caller's thread and creates the loading dialog here, so each task owns its
         * own dialog and can dismiss it in onPostExecute or onCancelled.
         */
        PropertySearchTask(final String searchText)
        {
            mWebService = new RegistrationPropertySearchWs();
            mProgressDialog = Common.showLoadingDialog(RegistrationActivity.this);
            mSearchText = searchText;
        }

        /**
         * Announces loading to accessibility services, collapses the search item through both the
         * compat and direct calls, and then shows a dialog that cannot be cancelled. Any exception
         * is printed and swallowed, so the background request still runs.
         */
        @Override
        protected void onPreExecute()
        {
            try
            {
                if (mSearchView != null)
                    mSearchView.announceForAccessibility(getString(R.string.loading_content));

                if (mSearchMenuItem != null)
                {
                    MenuItemCompat.collapseActionView(mSearchMenuItem);
                    mSearchMenuItem.collapseActionView();
                }

                if (mSearchView != null)
                    mSearchView.onActionViewCollapsed();

                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /**
         * A failure is recorded on the web service object and the task cancels itself, so
         * onCancelled runs instead of onPostExecute. A RentCafeResidentException stores its
         * message, a certificate failure sets CERTIFICATE_ERROR, and anything else is only logged.
         * onCancelled shows a generic message for every case except the certificate error, not the
         * stored text.
         */
        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                mWebService.setSearchText(mSearchText);
                mWebService.getProperties(RegistrationActivity.this, Common.getCountry(RegistrationActivity.this));
            }
            catch (RentCafeResidentException ex)
            {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException ex)
            {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            try
            {
                // The dialog is dismissed only while the activity is not finishing. mSearchView is
                // used without a null check here, and any exception falls to the catch below.
                if (!isFinishing())
                {
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                    {
                        mProgressDialog.dismiss();
                        mSearchView.announceForAccessibility(getString(R.string.loading_finished));
                    }
                }

                // A non-empty error message left by the web service is shown in a long Snackbar,
                // and the results are still delivered below.
                if (mWebService.getErrorMessage().length() > 0)
                {
                    final View rootView = findViewById(android.R.id.content);

                    if (rootView != null)
                        Snackbar.make(findViewById(android.R.id.content), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
                }

                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentById(R.id.container_activity_registration);
                // Results are delivered only if the property list fragment is still in the
                // container. If the user has moved on to another step, they are dropped.
                if (fragment instanceof RegistrationPropertyListFragment)
                {
                    // With a white-label property id greater than zero, the first property is
                    // selected directly. An empty list makes get(0) throw, which the catch below
                    // logs, so nothing is selected.
                    if (Common.getWhiteLabelProperty() > 0)
                        ((RegistrationPropertyListFragment) fragment).onPropertySelected((Property) mWebService.getPropertyList().get(0));
                    else
                        ((RegistrationPropertyListFragment) fragment).setPropertyList(mWebService.getPropertyList());
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }

        /**
         * Runs both when doInBackground cancels itself on an error and when handleIntent or
         * startWebserviceForSingleProperty cancels a task to replace it. The task's own dialog is
         * dismissed in either case.
         */
        @Override
        protected void onCancelled()
        {
            try
            {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();

                // UI is only shown if the activity is alive, its content view exists and this task
                // has not been replaced by a newer search.
                if (mPropertySearchTask == this && !isFinishing() && findViewById(android.R.id.content) != null)
                {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    {
                        // The retry callback starts a new task with the same search text and
                        // stores it as the current task, so a repeated certificate failure takes
                        // this same branch again.
                        Common.getInvalidCertificateAlertDialog(RegistrationActivity.this, () ->
                        {
                            mPropertySearchTask = new PropertySearchTask(mSearchText);
                            mPropertySearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        }).show();
                    }
                    else
                    {
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }
    //endregion
}
