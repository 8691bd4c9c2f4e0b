/*
 * Fetches the signed-in person's service cards from a remote endpoint and shows each card as one
 * page of a ViewPager. onCreateView calls loadCards, which builds a JSON body and headers from
 * values in SharedPreferences and sends the request. On success, parseCards refills the static
 * cards list and the static policy flags, and then setupViewPager attaches a
 * ServiceCardPagerAdapter. Each page is a CardDetailFragment that reads its entry from the shared
 * cards list by its "pos" argument, so the list must be filled before any page is built. Pages
 * open child fragments for retrieving a PIN or replacing a card, and react to their completion
 * through listeners and static flags on ReplaceCardFragment.
 */
package obronor.elementfleet.tech.obronor.servicecard;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.FleetCodeMapper;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;
import obronor.elementfleet.tech.obronor.vehicle.VehicleFragment;
import obronor.elementfleet.tech.obronor.vehicle.servicecard.ServiceCard;
import obronor.elementfleet.tech.obronor.vehicle.servicecard.ServiceCardDetails;
import obronor.elementfleet.tech.obronor.vehicle.servicecard.VehicleDetail;

public class ServiceCardFragment2 extends Fragment {
    /**
     * Static, so the list is shared by this fragment, the adapter's count and every
     * CardDetailFragment page, and it outlives any one fragment instance. It is cleared on each
     * successful response before parsing, and page fragments index into it by their "pos"
     * argument.
     */
    protected static List<ServiceCardDetails> cards = new ArrayList<>();
    /**
     * Static holder for the policy strings from the last response. CardDetailFragment compares
     * them case-insensitively with "true" and "0" to decide button visibility, so these flags must
     * be set before pages bind.
     */
    protected static AppConfig policy = new AppConfig();
    private View rootView;
    ServiceCardPagerAdapter pagerAdapter;
    private NotificationListener listener;
    private SharedPreferences prefs;
    private TextView noDataView;
    /**
     * Static, so one value is shared by every instance; within this class it is read and written
     * only through getReady and setReady.
     */
    static boolean ready;

    public static boolean getReady() {
        return ready;
    }

    public static void setReady(boolean r) {
        ready = r;
    }


    /**
     * Keeps the inflated view in rootView because the pager is set up later, from the asynchronous
     * success callback, and needs a view to search.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_service_card, container, false);
        rootView = view;
        // listener is assigned in onAttach only when the host activity implements
        // NotificationListener. onAttach runs before onCreateView, so this call requires such a
        // host.
        listener.showMessage(getActivity().getResources().getString(R.string.servicecard_title));
        // Must be assigned before loadCards, because buildHeaders and buildRequestBody both read
        // from prefs; CardDetailFragment.bindViews opens the same preferences file.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        // A new network load starts every time this view is created, for example when the fragment
        // comes back from the back stack.
        loadCards();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The listener is taken from the context only when the type check passes; otherwise it stays
     * null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment holds no reference to an activity that may be
        // destroyed.
        listener = null;
    }

    /**
     * Runs from the success callback after parseCards, so the adapter count already matches the
     * new list. Each call creates a fresh adapter and looks up noDataView, which the callback then
     * uses.
     */
    private void setupViewPager(View top) {
        ViewPager viewPager = top.findViewById(R.id.rv_servicecard);
        noDataView = top.findViewById(R.id.tv_no_data);
        // Uses the child fragment manager because the card pages are nested inside this fragment
        // rather than the activity.
        pagerAdapter = new ServiceCardPagerAdapter(getChildFragmentManager());
        // Setting the limit to the card count keeps every created page alive instead of destroying
        // and rebuilding pages while swiping. With three cards, up to three pages on each side of
        // the current one are retained. ViewPager raises any value below one to one.
        viewPager.setOffscreenPageLimit(cards.size());
        viewPager.setAdapter(pagerAdapter);

        // Only page selection has behaviour; the scroll callbacks are empty.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Sends the service card title to the host again on every page change.
                listener.showMessage(getActivity().getResources().getString(R.string.servicecard_title));
                CardDetailFragment fragment = (CardDetailFragment) pagerAdapter.getFragment(position);
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * The request headers are built here. For each stored value, the preference key is the
     * encrypted form of a plain name such as "login", and the stored value is decrypted before
     * use. When a key is missing, the plain name itself is passed to decryptString. If decryption
     * throws, the exception is logged and the map is returned with only the headers added up to
     * that point, so X-AUTH-LT or both auth headers may be absent.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            // The cipher class is chosen by API level, and the same class both encrypts the key
            // name and decrypts the value, so each branch reads what that class would have
            // written.
            if (Build.VERSION.SDK_INT >= 27) {
                headers.put("X-USER", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
            } else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
            }
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return headers;
    }

    /**
     * Shows the shared progress dialog, then sends the card request with the body and headers
     * built from prefs. The success path dismisses the dialog after the pager is ready; the error
     * paths dismiss it through showError.
     */
    private void loadCards() {
        ProgressDialogHelper.getInstance().show(getActivity());
        RequestHelper requestHelper = new RequestHelper(getContext());
        try {
            // buildRequestBody and buildHeaders are evaluated here, before the request is issued,
            // so prefs must already be assigned.
            requestHelper.requestJsonObject(
                    1,
                    "https://api.cardservice.example/v2.0/service/data/servicecard/serviceCardDetails",
                    buildRequestBody(),
                    buildHeaders(),
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                // Clearing first makes a reload replace the list rather than
                                // append to it. Because the list is static, entries from an
                                // earlier fragment instance would otherwise remain.
                                cards.clear();
                                parseCards(response);
                                // The pager is built only after parsing, so getCount and the pages
                                // see the new entries.
                                setupViewPager(rootView);
                                pagerAdapter.notifyDataSetChanged();
                                // noDataView is looked up inside setupViewPager, so this check
                                // must come after it; an empty list shows the no-data label.
                                if (cards.isEmpty() == false)
                                    noDataView.setVisibility(View.GONE);
                                else
                                    noDataView.setVisibility(View.VISIBLE);
                            } catch (Exception ex) {
                                // Any exception from parsing or pager setup is only printed, and
                                // the progress dialog below is still dismissed.
                                ex.printStackTrace();
                            }
                            ProgressDialogHelper.getInstance().dismiss();
                        }

                        @Override
                        public void onErrorResponse(String response) {
                            // Error and bad responses show the same dialog. When no corpCode is
                            // stored, the default text "corpCode" falls to the general message.
                            showError(prefs.getString("corpCode", "corpCode"));
                        }

                        @Override
                        public void onBadResponse() {
                            showError(prefs.getString("corpCode", "corpCode"));
                        }
                    });
        } catch (JSONException jsonEx) {
            Log.d("JSONException", jsonEx.toString());
        }
    }

    /**
     * Dismisses the progress dialog first so it cannot stay over the alert. The one-element array
     * lets the button listener, which is created before the dialog exists, dismiss the dialog
     * assigned later.
     */
    public void showError(String corpCode) {

        ProgressDialogHelper.getInstance().dismiss();
        AlertDialog[] dialog = new AlertDialog[1];
        String errorMessage = null;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // Only a corpCode equal to "FA", ignoring case, gets the message with the two support
        // lines; any other value gets the single-number message.
        if (corpCode.equalsIgnoreCase("FA")) {
            errorMessage = "A error has occurred.Please try again later, or if the problem persists call FAS : 1-800-555-0100 / Traditional: 1-800-555-0101 to report the problem.";
        } else {
            errorMessage = "A error has occurred.Please try again later, or if the problem persists call  1-800-555-0102 to report the problem.";
        }

        alertDialogBuilder.setMessage(errorMessage);
        // Not cancelable, so only the Ok button closes the dialog; back presses and outside taps
        // do not.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                dialog[0].dismiss();
            }
        });

        // The dialog is assigned here, after the listener that reads dialog[0] has been
        // registered, which is why the array holder is needed.
        dialog[0] = alertDialogBuilder.create();
        try {
            //check if activity is present and running and then show dialog
            if (!getActivity().isFinishing()) {
                dialog[0].show();
                // getButton only returns a button after show() has run.
                dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Builds the request body with the decrypted person id, using the same API-level cipher choice
     * as buildHeaders, plus a fixed imageSize value. If decryption throws, control jumps to the
     * catch before imageSize is put, so the returned object is empty.
     */
    private JSONObject buildRequestBody() {
        JSONObject object = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT >= 27) {
                object.put("personID", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
            } else {
                object.put("personID", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
            }
            object.put("imageSize", 3);
        } catch (JSONException ex) {
            Log.d("JsonEx:", ex.toString());
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return object;
    }

    /**
     * Reads the top-level array and policy flags with getString and getJSONArray, so a missing
     * top-level key throws, is logged, and adds no cards. The policy setters run in order, so if
     * one key is missing, the flags set before it are updated while later flags keep their
     * previous values.
     */
    private void parseCards(String response) {
        try {
            JSONObject object = new JSONObject(response);
            JSONArray array = object.getJSONArray("serviceCardDetails");
            policy.setDefaultPolicyFlag(object.getString("defaultPolicyFlag"));
            policy.setInstructionPolicy(object.getString("instructionPolicy"));
            policy.setHideRetrievePinPolicy(object.getString("hideRetrievePinPolicy"));
            policy.setHideLostStolenPolicy(object.getString("hideLostStolenPolicy"));
            policy.setPolicyApplyFlag(object.getString("policyApplyFlag"));

            // Each entry is read with optString, which gives an empty string for a missing key and
            // the text "null" for a JSON null. This is why later checks compare values with
            // "null".
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                ServiceCardDetails card = new ServiceCardDetails();
                card.setDefaultPin(entry.optString("defaultPin"));
                card.setCardImage(entry.optString("cardImage"));
                card.setCardBackImage(entry.optString("cardBackImage"));
                card.setCardLimit(entry.optString("cardLimit"));
                card.setServiceCall(entry.optString("serviceCall"));
                // optJSONObject returns null when the nested object is missing; the following
                // optString call then throws, and the generic catch below stops the loop with the
                // cards added so far kept.
                JSONObject serviceCard = entry.optJSONObject("serviceCard");
                ServiceCard details = new ServiceCard();
                details.setSvcCardNo(serviceCard.optString("svcCardNo"));
                details.setSvcCardSuffixNo(serviceCard.optString("svcCardSuffixNo"));
                details.setSpinAssetId(serviceCard.optString("spin_asset_id"));
                details.setSvcCardTypeCd(serviceCard.optString("svcCardTypeCd"));
                details.setSvcCardImprintNm(serviceCard.optString("svcCardImprintNm"));
                details.setSpinSvcCardId(serviceCard.optString("spinSvcCardId"));
                details.setSvcCardExpirDt(serviceCard.optString("svcCardExpirDt"));
                // Only the employee number is trimmed; every other field is stored exactly as
                // received.
                details.setSvcCardEmpNo(serviceCard.optString("svcCardEmpNo").trim());
                details.setServiceCardNumberIssueDate(serviceCard.optString("serviceCardNumberIssueDate"));
                details.setServiceCardRequestDate(serviceCard.optString("serviceCardRequestDate"));
                details.setFleetAcctCardNo(serviceCard.optString("fleetAcctCardNo"));
                details.setVehicleCardNo(serviceCard.optString("vehicleCardNo"));
                details.setFleetCardPin(serviceCard.optString("fleetCardPin"));
                details.setFleetAcctNo(serviceCard.optString("fleetAcctNo"));
                details.setServiceCardStatusDesc(serviceCard.optString("serviceCardStatusDesc"));
                details.setServiceCardTypeDesc(serviceCard.optString("serviceCardTypeDesc"));
                details.setServiceCardColorCode(serviceCard.optString("serviceCardColorCode"));
                details.setFuelInd(serviceCard.optString("fuelInd"));
                // The card details are attached before the vehicle object is read, so each card is
                // complete only once both nested objects have parsed.
                card.setServiceCard(details);

                JSONObject vehicle = entry.optJSONObject("vehicleDetail");
                VehicleDetail detail = new VehicleDetail();
                detail.setPsnId(vehicle.optString("psnId"));
                detail.setCorpCd(vehicle.optString("corpCd"));
                detail.setCliNo(vehicle.optString("cliNo"));
                detail.setUnitNo(vehicle.optString("unitNo"));
                detail.setAstId(vehicle.optString("astId"));
                detail.setStatus(vehicle.optString("status"));
                detail.setVehicleType(vehicle.optString("vehicleType"));
                detail.setTagNo(vehicle.optString("tag_no"));
                detail.setTagIssStCd(vehicle.optString("tagIssStCd"));
                detail.setProdLine(vehicle.optString("prodLine"));
                detail.setSeries(vehicle.optString("series"));
                detail.setModel(vehicle.optString("model"));
                detail.setModCd(vehicle.optString("modCd"));
                detail.setModYr(vehicle.optString("modYr"));
                detail.setAsgnFromDate(vehicle.optString("asgnFromDate"));
                detail.setModelDescription(vehicle.optString("modelDescription"));
                detail.setRegDescription(vehicle.optString("regDescription"));
                detail.setVehSelectDesc(vehicle.optString("vehSelectDesc"));
                detail.setVehWorkflowdesc(vehicle.optString("vehWorkflowdesc"));
                detail.setStatusCode(vehicle.optString("statusCode"));
                detail.setProdLineCdShortDesc(vehicle.optString("prodLineCdShortDesc"));
                detail.setNmpl(vehicle.optString("nmpl"));
                detail.setVin(vehicle.optString("vin"));
                detail.setServiceCardType(vehicle.optString("serviceCardType"));
                detail.setOrgId(vehicle.optString("orgId"));
                detail.setPersonFirstName(vehicle.optString("person_first_name"));
                detail.setPersonLastName(vehicle.optString("person_last_name"));
                detail.setPersonBreakdown(vehicle.optString("person_breakdown"));
                detail.setPersonEmployeeId(vehicle.optString("person_employee_id"));
                detail.setMidNm(vehicle.optString("mid_nm"));
                detail.setClientName(vehicle.optString("clientName"));
                detail.setOtrDt(vehicle.optString("otrDt"));
                detail.setDriverCompanyName(vehicle.optString("driverCompanyName"));
                detail.setPersonPhone(vehicle.optString("personPhone"));
                detail.setDan(vehicle.optString("dan"));
                card.setVehicleDetail(detail);
                // A card is appended only after both nested objects are read, so a failure partway
                // through an entry never adds that entry.
                cards.add(card);
            }
        } catch (JSONException ex) {
            Log.d("JsonEx:", ex.toString());
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
    }


    /**
     * Creates one CardDetailFragment per position, passing the index as "pos". It also records
     * each created page by position so getFragment can return it. Its count follows the static
     * cards list, so notifyDataSetChanged must follow any change to that list.
     */
    public class ServiceCardPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Indexed by page position; entries are null for positions whose fragment this adapter has
         * not created.
         */
        private final List<Fragment> fragments = new ArrayList<>();

        public ServiceCardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Every call returns a new page fragment; the page reads its card from the static list
            // by "pos" when its view is created.
            Fragment fragment = new CardDetailFragment();
            Bundle args = new Bundle();
            args.putInt("pos", position);
            fragment.setArguments(args);
            // The list is padded up to the position and the entry there is replaced, so a page
            // the pager restores without calling getItem stays null until it is recreated.
            while (fragments.size() <= position) {
                fragments.add(null);
            }
            fragments.set(position, fragment);
            return fragment;
        }

        /**
         * Returns null for positions at or past the list end, as well as for padded positions not
         * yet filled.
         */
        public Fragment getFragment(int position) {
            return position < fragments.size() ? fragments.get(position) : null;
        }

        @Override
        public int getCount() {
            // The count comes straight from the static list, so it changes as soon as loadCards
            // clears or refills it.
            return cards.size();
        }
    }


    /**
     * Static nested class, so the system can recreate it without an outer instance; it reaches
     * card data only through the static cards list and policy. The lint suppression covers the
     * fragment construction checks.
     */
    @SuppressLint("ValidFragment")
    public static class CardDetailFragment extends Fragment {
        private TextView statusView, prefixView, companyView,
                driverView;
        /**
         * Adds the PIN fragment into this page's own child container and puts it on the back stack
         * under the fragment's class name, so popping that entry removes it.
         */
        private RetrievePinFragment.PinFragmentListener pinFragmentListener = new RetrievePinFragment.PinFragmentListener() {
            @Override
            public void showFragment(Fragment fragment) {
                getChildFragmentManager()
                        .beginTransaction()
                        .add(R.id.servicecard_framelayout, fragment)
                        .addToBackStack(RetrievePinFragment.class.getName())
                        .commit();
            }
        };
        /**
         * Same pattern as the PIN listener, but targets the replace-card container and uses its
         * own back-stack name.
         */
        private ReplaceCardFragment.ReplaceCardFragmentListener replaceFragmentListener = new ReplaceCardFragment.ReplaceCardFragmentListener() {
            @Override
            public void showFragment(Fragment fragment) {
                getChildFragmentManager()
                        .beginTransaction()
                        .add(R.id.fragment_replace_card, fragment)
                        .addToBackStack(ReplaceCardFragment.class.getName())
                        .commit();
            }
        };

        /**
         * Card front height, assigned directly to LayoutParams.height, so it is in pixels: 270, or
         * 320 on screens at least 2500 pixels tall.
         */
        private int cardHeight = 270;
        /**
         * Called when the replace-card flow finishes; it restores the views hidden by the
         * lost-card click. It reads the static flags on ReplaceCardFragment and resets them, so
         * each result is shown once. If both flags are true, the success message is shown and the
         * error dialog also appears.
         */
        private ReplaceCardFragment.ReplaceCardDoneListener replaceDoneListener = new ReplaceCardFragment.ReplaceCardDoneListener() {
            @Override
            public void onDone() {

                cardHolder.setVisibility(View.VISIBLE);
                bottomButtonLayout.setVisibility(View.VISIBLE);
                alertLayout.setVisibility(View.VISIBLE);
                lostCardButton.setVisibility(View.VISIBLE);
                if (ReplaceCardFragment.showSuccess) {
                    successMessageLayout.setVisibility(View.VISIBLE);
                    ReplaceCardFragment.showSuccess = false;
                } else {
                    successMessageLayout.setVisibility(View.GONE);
                }
                if (ReplaceCardFragment.hasError) {
                    ReplaceCardFragment.hasError = false;
                    ReplaceCardFragment.showSuccess = false;
                    String error = getActivity().getResources().getString(R.string.service_card_error_msg);
                    showError(error);
                }
                //Show/hide retrieve pin button based on policy flags
                if (policy.getPolicyApplyFlag() != null && policy.getPolicyApplyFlag().equalsIgnoreCase("true")) {
                    // retrievePinFlag holds this page's serviceCall value, set in onViewCreated;
                    // the button shows only when the instruction policy is "0" and the flag is
                    // "yes".
                    if (policy.getInstructionPolicy().equalsIgnoreCase("0") && retrievePinFlag.equalsIgnoreCase("yes")) {
                        retrievePinButton.setVisibility(View.VISIBLE);
                    } else {
                        retrievePinButton.setVisibility(View.GONE);
                    }
                }

            }

        };
        /**
         * Called when the PIN flow resets. It removes the highlight that the retrieve-pin click
         * applied to the account or hidden card number and shows the retrieve-pin button again
         * without checking policy. The lost-card button follows the same policy rule used in
         * onViewCreated.
         */
        private RetrievePinFragment.PinResetListener pinDoneListener = new RetrievePinFragment.PinResetListener() {

            @Override
            public void onReset() {
                accountNoView.setBackground(null);
                hiddenCardNoView.setBackground(null);
                // Only the text colour needs the activity, so backgrounds and padding are reset
                // even when the page is detached.
                if (getActivity() != null) {
                    accountNoView.setTextColor(getActivity().getResources().getColor(R.color.text_black));
                    hiddenCardNoView.setTextColor(getActivity().getResources().getColor(R.color.text_black));
                }
                accountNoView.setPadding(0, 0, 0, 0);
                hiddenCardNoView.setPadding(0, 0, 0, 0);
                // The lost-card button is hidden only when policy is applied and
                // hideLostStolenPolicy is anything other than "0".
                if (policy.getPolicyApplyFlag() != null && policy.getPolicyApplyFlag().equalsIgnoreCase("true") && !policy.getHideLostStolenPolicy().equalsIgnoreCase("0")) {
                    lostCardButton.setVisibility(View.GONE);
                } else {
                    lostCardButton.setVisibility(View.VISIBLE);
                }
                retrievePinButton.setVisibility(View.VISIBLE);

            }

        };
        /**
         * The serviceCall value of this page's card; both onViewCreated and replaceDoneListener
         * compare it with "yes".
         */
        String retrievePinFlag;
        LinearLayout contentLayout;
        private RelativeLayout frontCardLayout;
        private SharedPreferences prefs;
        TextView carName;
        TextView registrationNumber;
        TextView unitNumber;
        RelativeLayout cardFrontLayout;
        View separator;
        private TextView prefixLabel, cardNoLabel;
        LinearLayout successMessageLayout;
        private RelativeLayout cardBackLayout;
        FrameLayout cardHolder;
        private TextView hiddenCardNoView;
        private TextView accountNoView;
        private TextView cardNoView;
        private TextView expiryView;
        private LinearLayout alertLayout;
        private ImageView flipIcon;
        Button lostCardButton, retrievePinButton;
        LinearLayout bottomButtonLayout;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_vehicledetails, container, false);
            return v;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Views and prefs must be bound before anything below touches them.
            bindViews(view);
            // The index set by ServiceCardPagerAdapter.getItem; it selects this page's entry in
            // the static list.
            int position = getArguments().getInt("pos");
            // With an empty list nothing is bound, and the progress dialog is not dismissed here.
            if (cards.size() > 0) {
                ServiceCardDetails item = cards.get(position);
                bindItem(item);
                VehicleDetail detail = item.getVehicleDetail();
                // Joins model year, product line and the nmpl value with single spaces, then
                // passes the result through FleetCodeMapper.getOrEmpty.
                carName.setText(FleetCodeMapper.getOrEmpty(detail.getModYr() + " " + detail.getProdLine() + " " + detail.getNmpl()));

                // A registration line needs both tag number and issuing state code. If either is
                // empty or the text "null", the field is blank; otherwise it reads tag, space,
                // hyphen, space, state code.
                if (detail.getTagNo().equalsIgnoreCase("") || detail.getTagNo().equalsIgnoreCase("null") || detail.getTagNo() == null || detail.getTagIssStCd().equalsIgnoreCase("") || detail.getTagIssStCd().equalsIgnoreCase("null") || detail.getTagIssStCd() == null) {
                    registrationNumber.setText("");
                } else {
                    registrationNumber.setText(FleetCodeMapper.getOrEmpty(detail.getTagNo()) + " - " + FleetCodeMapper.getOrEmpty(detail.getTagIssStCd()));
                }
                // The unit number is prefixed with "#".
                unitNumber.setText("#" + FleetCodeMapper.getOrEmpty(detail.getUnitNo()));
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int height = displayMetrics.heightPixels;
                // Example: a 2560-pixel-tall display gets a 320-pixel card front; a 2400-pixel one
                // gets 270.
                if (height >= 2500) {
                    cardFrontLayout.getLayoutParams().height = cardHeight + 50;
                } else {
                    cardFrontLayout.getLayoutParams().height = cardHeight;
                }


                // The front panel gets a grey background with white texts and separator, set in
                // code so that every card looks the same.
                cardFrontLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.neutral_grey, getActivity().getTheme()));
                carName.setTextColor(getActivity().getResources().getColor(android.R.color.white, getActivity().getTheme()));
                registrationNumber.setTextColor(getActivity().getResources().getColor(android.R.color.white, getActivity().getTheme()));
                unitNumber.setTextColor(getActivity().getResources().getColor(android.R.color.white, getActivity().getTheme()));

                separator.setBackgroundColor(getActivity().getResources().getColor(R.color.text_white, getActivity().getTheme()));

                // Tapping the card front selects the mileage tab when it is enabled, otherwise the
                // more tab, and replaces the activity's main frame with a VehicleFragment for this
                // vehicle's asset id.
                cardFrontLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseActivity) getActivity()).selectTab(BaseActivity.mileageTabEnabled ? R.id.action_mileage : R.id.action_more);
                        Fragment frg = new VehicleFragment(detail.getAstId());
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.activity_base_frame_for_fragments, frg).commit();
                    }
                });
                // Opens the replace-card flow for this same position, with the done listener
                // attached. The card, buttons, alert and success message are hidden until
                // replaceDoneListener.onDone shows them again.
                lostCardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle arg = new Bundle();
                        arg.putInt("pos", position);
                        ReplaceCardFragment frg = new ReplaceCardFragment();
                        frg.setDoneListener(replaceDoneListener);
                        frg.setArguments(arg);
                        replaceFragmentListener.showFragment(frg);
                        successMessageLayout.setVisibility(View.GONE);
                        cardHolder.setVisibility(View.GONE);
                        bottomButtonLayout.setVisibility(View.GONE);
                        alertLayout.setVisibility(View.GONE);
                    }
                });
                // Opens the PIN flow for this position. Before opening, it highlights the field
                // that corpCode selects: the account number for "FA", the hidden card number for
                // "CA", and nothing for other codes. Both buttons stay hidden until
                // pinDoneListener.onReset restores them.
                retrievePinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle arg = new Bundle();
                        arg.putInt("pos", position);
                        RetrievePinFragment frg = new RetrievePinFragment();
                        frg.setPinResetListener(pinDoneListener);
                        String corpCode = prefs.getString("corpCode", "corpCode");
                        if (corpCode.equalsIgnoreCase("FA")) {
                            accountNoView.setBackground(getActivity().getResources().getDrawable(R.drawable.textview_orange_border_retrieve_pin));
                            accountNoView.setTextColor(getActivity().getResources().getColor(R.color.secondary_orange, getActivity().getTheme()));

                        } else if (corpCode.equalsIgnoreCase("CA")) {
                            hiddenCardNoView.setBackground(getActivity().getResources().getDrawable(R.drawable.drawable_new_card));
                            hiddenCardNoView.setTextColor(getActivity().getResources().getColor(R.color.secondary_orange, getActivity().getTheme()));

                        }
                        frg.setArguments(arg);
                        pinFragmentListener.showFragment(frg);
                        lostCardButton.setVisibility(View.GONE);
                        retrievePinButton.setVisibility(View.GONE);
                    }
                });

                // A serviceCall of "yes" shows the retrieve-pin button. Any other non-null value
                // hides it and adds 40 pixels of right padding to the lost-card button. A null
                // value leaves both as the layout set them.
                retrievePinFlag = item.getServiceCall();
                if (retrievePinFlag != null) {
                    if (retrievePinFlag.equalsIgnoreCase("yes")) retrievePinButton.setVisibility(View.VISIBLE);
                    else {
                        retrievePinButton.setVisibility(View.GONE);
                        lostCardButton.setPadding(0, 0, 40, 0);
                    }
                }
                //Show/hide retrieve pin button based on policy flags
                if (policy.getPolicyApplyFlag() != null && policy.getPolicyApplyFlag().equalsIgnoreCase("true")) {
                    // When policy applies, this decision replaces the serviceCall-based choice
                    // made just above.
                    if (policy.getInstructionPolicy().equalsIgnoreCase("0") && retrievePinFlag.equalsIgnoreCase("yes")) {
                        retrievePinButton.setVisibility(View.VISIBLE);
                    } else {
                        retrievePinButton.setVisibility(View.GONE);
                    }
                    //Show/hide lost button based on policy flags
                    if (policy.getHideLostStolenPolicy().equalsIgnoreCase("0")) {
                        lostCardButton.setVisibility(View.VISIBLE);
                    } else {
                        lostCardButton.setVisibility(View.GONE);
                    }
                }

                // Binding always starts on the front side; the back side keeps the visibility set
                // by the layout until the flip icon is tapped.
                frontCardLayout.setVisibility(View.VISIBLE);
                alertLayout.setVisibility(View.VISIBLE);
                // Each bound page also dismisses the shared progress dialog, so it closes once any
                // page has bound.
                ProgressDialogHelper.getInstance().dismiss();
            }
        }

        /**
         * Opens the same preferences file as the outer fragment, looks up every view this page
         * writes to, and wires the flip icon.
         */
        public void bindViews(View view) {
            prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
            cardFrontLayout = (RelativeLayout) view.findViewById(R.id.fragment_mileage_cardview_with_click);
            separator = view.findViewById(R.id.separator);
            carName = view.findViewById(R.id.tv_carname);
            registrationNumber = view.findViewById(R.id.tv_registrationnumber);
            unitNumber = view.findViewById(R.id.tv_unitnumber);
            frontCardLayout = view.findViewById(R.id.rl_cardimagege);
            cardBackLayout = view.findViewById(R.id.rl_cardimageback);
            statusView = view.findViewById(R.id.tv_status);
            hiddenCardNoView = view.findViewById(R.id.tv_card_no_hidden);
            prefixView = view.findViewById(R.id.tv_prefix_no);
            accountNoView = view.findViewById(R.id.tv_account_no);
            cardNoView = view.findViewById(R.id.tv_cardno);
            expiryView = view.findViewById(R.id.tv_good_thru);
            companyView = view.findViewById(R.id.tv_companname);
            driverView = view.findViewById(R.id.tv_drivername);
            alertLayout = view.findViewById(R.id.ll_alert_layout);
            prefixLabel = view.findViewById(R.id.label_prefix);
            cardNoLabel = view.findViewById(R.id.label_card_no);
            flipIcon = view.findViewById(R.id.card_flip_icon);
            lostCardButton = view.findViewById(R.id.btn_lost_card);
            retrievePinButton = view.findViewById(R.id.btn_retrive_pin);
            bottomButtonLayout = view.findViewById(R.id.ll_bottom_btn_layout);
            cardHolder = view.findViewById(R.id.fl_card_holder);
            successMessageLayout = (LinearLayout) view.findViewById(R.id.linear_success_msg);
            contentLayout = view.findViewById(R.id.linear_layout_1);
            // The flip decides by the front's current visibility, so the two panels always swap:
            // front visible becomes back visible, and the reverse.
            flipIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (frontCardLayout.getVisibility() == View.VISIBLE) {
                        frontCardLayout.setVisibility(View.GONE);
                        cardBackLayout.setVisibility(View.VISIBLE);
                    } else {
                        frontCardLayout.setVisibility(View.VISIBLE);
                        cardBackLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        /**
         * Shows the given text in a non-cancelable dialog. getButton returns a button only after
         * show(), so the colour is set after it. The array holder lets the click listener dismiss
         * a dialog created later.
         */
        public void showError(String error) {
            final AlertDialog[] dialog = new AlertDialog[1];
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(error);
            builder.setCancelable(false);
            builder.setPositiveButton(
                    getResources().getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog2, int id) {
                            dialog[0].dismiss();
                        }
                    });

            dialog[0] = builder.create();
            dialog[0].show();
            dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));

        }

        /**
         * Decodes both card images from Base64 into backgrounds, then fills status, driver and
         * company from the vehicle and the masked numbers and expiry from the card details. Each
         * of the two groups is skipped when its object is null.
         */
        public void bindItem(ServiceCardDetails item) {
            ServiceCard details = item.getServiceCard();
            VehicleDetail vehicle = item.getVehicleDetail();
            frontCardLayout.setBackground(new BitmapDrawable(getResources(), decodeImage(item.getCardImage())));
            cardBackLayout.setBackground(new BitmapDrawable(getResources(), decodeImage(item.getCardBackImage())));
            if (vehicle != null) {
                String vehicleStatus = vehicle.getStatus().trim();
                if (vehicleStatus != null) {
                    String defaultpin = item.getDefaultPin();
                    //Set card limit and status
                    if (defaultpin != null && !defaultpin.equalsIgnoreCase("null") && !defaultpin.equalsIgnoreCase("")) {
                        // Example: default PIN text "ABC" and limit "DEF" become "ABC\nDEF", which
                        // bindStatus turns into "Abc\ndef".
                        bindStatus(item.getDefaultPin().trim() + "\n" + item.getCardLimit().trim());
                    } else {
                        bindStatus(vehicleStatus);
                    }
                }
                // Driver name is first and last name joined by one space, each passed through
                // FleetCodeMapper.getOrEmpty.
                driverView.setText(FleetCodeMapper.getOrEmpty(vehicle.getPersonFirstName()) + " " + FleetCodeMapper.getOrEmpty(vehicle.getPersonLastName()));
                companyView.setText(FleetCodeMapper.getOrEmpty(vehicle.getDriverCompanyName()));
            }
            if (details != null) {
                // Exceptions from the hidden card number are logged, so the prefix, card number
                // and expiry below are still bound.
                try {
                    //Set hidden card number
                    bindHiddenCardNo(details.getVehicleCardNo());
                } catch (Exception ex) {
                    Log.d("DecryptionEx:", ex.toString());
                }
                //Set prefix and account number
                bindPrefix(details.getSvcCardImprintNm());
                //Set card number
                bindCardNo(details.getSvcCardNo());
                //Set expiry date
                expiryView.setText(formatDate(FleetCodeMapper.getOrEmpty(details.getSvcCardExpirDt()), "MM/yy"));
            }
        }

        /**
         * A null, "null", empty or "*" value hides the label with INVISIBLE, which keeps its space
         * in the layout, and clears the text. Any other value is shown in the form produced by
         * maskCardNo.
         */
        private void bindCardNo(String cardNo) {
            //show card number value
            if (cardNo == null || cardNo.equalsIgnoreCase("null") || cardNo.equalsIgnoreCase("") || cardNo.equalsIgnoreCase("*")) {
                cardNoLabel.setVisibility(View.INVISIBLE);
                cardNoView.setText("");
            } else {
                cardNoLabel.setVisibility(View.VISIBLE);
                cardNoView.setText(FleetCodeMapper.getOrEmpty(maskCardNo(cardNo)));
            }
        }

        /**
         * Shows the first six characters of the imprint as the prefix and the last thirteen as the
         * account number, with all but the last four replaced by X. An empty or "null" imprint
         * shows the empty-card-number string instead.
         */
        private void bindPrefix(String prefixNo) {
            prefs.getString("corpCode", "corpCode");
            //show prefix no value
            if (prefixNo == null || prefixNo.equalsIgnoreCase("null") || prefixNo.equalsIgnoreCase("")) {
                prefixLabel.setVisibility(View.INVISIBLE);
                prefixView.setText("");
                accountNoView.setText(getResources().getString(R.string.empty_card_no));
            } else {
                prefixLabel.setVisibility(View.VISIBLE);
                prefixView.setText(FleetCodeMapper.getOrEmpty(extractPrefix(prefixNo)));
                //set last 13 digit of imprint
                if (prefixNo.length() > 13) {
                    prefixNo = prefixNo.substring((prefixNo.length() - 13));
                }
                // Example: a 17-character imprint "12345678901234567" has the prefix "123456",
                // keeps "5678901234567", and shows "XXXXXXXXX4567".
                accountNoView.setText(maskNumber(prefixNo));
            }


        }

        /**
         * Cuts the value to its last 14 characters, so a 16-character number loses its first two,
         * and sets that as the text. For corpCode "CA", the view also gets the bordered
         * background.
         */
        private void bindHiddenCardNo(String hiddenCardNo) {
            String corpCode = prefs.getString("corpCode", "corpCode");
            //set last 14 digit of hidden card
            if (hiddenCardNo != null && hiddenCardNo.length() > 14) {
                hiddenCardNo = hiddenCardNo.substring((hiddenCardNo.length() - 14));
            }
            maskNumber(hiddenCardNo);
            if (corpCode.equalsIgnoreCase("CA")) {
                hiddenCardNoView.setBackground(getActivity().getResources().getDrawable(R.drawable.textview_orange_border_retrieve_pin));
            }
            hiddenCardNoView.setText(hiddenCardNo);
        }

        /**
         * Capitalizes the first character and lowercases the rest, so "ACTIVE" becomes "Active".
         * The exact text "null\nnull" leaves the view unchanged.
         */
        private void bindStatus(String status) {
            //first letter capital and rest lower case
            if (status != null && !status.equalsIgnoreCase("null\nnull")) {
                String statusCap = status.substring(0, 1).toUpperCase() + status.substring(1).toLowerCase();
                statusView.setText(statusCap);
            }
        }

        /**
         * Returns the first six characters only when the text is longer than six; a six-character
         * or shorter value, or "null", gives an empty string.
         */
        public String extractPrefix(String prefixImprint) {
            String prefix = "";
            if (prefixImprint != null && !prefixImprint.equalsIgnoreCase("null") && !prefixImprint.equalsIgnoreCase("") && prefixImprint.length() > 6) {
                prefix = prefixImprint.substring(0, 6);
            }
            return prefix;
        }

        /**
         * Keeps the first four characters and the last one, joined by a hyphen, so "123456789"
         * becomes "1234-9". Four characters or fewer, empty, null or "null" give "*_*".
         */
        public String maskCardNo(String cardNo) {
            String output = "*_*";
            if (cardNo != null && !cardNo.equalsIgnoreCase("null") && !cardNo.equalsIgnoreCase("") && cardNo.length() > 4) {
                output = cardNo.substring(0, 4) + "-" + cardNo.substring(cardNo.length() - 1);
            }
            return output;
        }


        /**
         * Base64.decode throws IllegalArgumentException on malformed input, and BitmapFactory
         * returns null when the bytes are not a decodable image.
         */
        public Bitmap decodeImage(String img) {
            byte[] decodedString = Base64.decode(img, Base64.DEFAULT);
            Bitmap bitmapImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            return bitmapImage;
        }

        /**
         * Replaces every character except the last four with X, so "123456" becomes "XX3456";
         * values of four characters or fewer come back unchanged.
         */
        private String maskNumber(String hiddenNumber) {

            StringBuilder sb = new StringBuilder(hiddenNumber);
            for (int i = 0; i < sb.length() - 4; i++) {
                if (sb.length() > i) {
                    sb.setCharAt(i, 'X');
                }
            }
            hiddenNumber = sb.toString();
            return hiddenNumber;
        }

        public String formatDate(String date, String format) {
            // The input is expected as yyyy-MM-dd. On a parse failure the error is logged and an
            // empty string is returned, so a bad or empty expiry shows nothing.
            DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // The parsed value goes through a Calendar and is formatted with the requested
            // pattern; with "MM/yy" the result is a two-digit month, a slash, and a two-digit
            // year.
            Calendar cal = Calendar.getInstance();
            try {
                Date parsedDate = originalFormat.parse(date);
                cal.setTime(parsedDate);
            } catch (ParseException e) {
                Log.d("Parse Exception", e.toString());
                return "";
            }
            // Both parsing and formatting use the device's default locale, so the digits and month
            // text follow the device settings.
            return new SimpleDateFormat(format, Locale.getDefault()).format(cal.getTimeInMillis());
        }
    }
}
