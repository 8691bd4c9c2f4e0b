/*
 * Runs the intro pager and the terms step, adding a privacy-policy step for users mapped to Canada
 * or Mexico. onCreate sets the locale from the stored dialect code, binds views, builds the pager
 * and reads the stored token and login; if the device already holds an agreement key for that
 * login it goes straight to BaseActivity, otherwise it loads the document HTML into a WebView.
 * Each agree posts an acceptance, and the isPrivacyPolicy flag switches both requests between the
 * two documents. The country set while building the fetch body later decides whether the policy
 * step follows or the agreement is stored and the screen closes.
 */
package obronor.elementfleet.tech.obronor.termscondition;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.database.DatabaseAccessor;
import obronor.elementfleet.tech.obronor.database.DatabaseHelper;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.AppConstants;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class TermsAndConditionActivity extends AppCompatActivity {
	private TextView errorMessage;
	private String authToken;
	private String login;
	private String corpCode;
	private String dialectCode;
	private String country;
	private String language;
	private WebView termsWebView;
	private RequestHelper apiClient;
	private Button agreeButton, disagreeButton;
	private SharedPreferences prefs;
	private SharedPreferences deviceIdPrefs;
	private String canada = "Canada";
	private String mexico = "Mexico";
	private DatabaseAccessor agreementDao;
	private String docTypeKey = "docType";
	private String statusKey = "Status";
	private boolean isPrivacyPolicy = false;
	private ViewPager viewPager;
	private LinearLayout dotsLayout;
	TextView [] dotViews;
	private int [] pageLayouts;
	TermsPagerAdapter pagerAdapter;
	private Button nextButton, skipButton;
	LinearLayout policiesLayout;
	RelativeLayout welcomeInfoLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets Application Default LANGUAGE
		applyLocale();

		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_terms_and_condition);
		bindViews();
		setupClickListeners();

		setupPager();

		// Run again after the views and pager exist; besides the locale it sets the language field
		// that buildTermsRequestBody sends, and it reassigns prefs to the same file setupPager
		// opened.
		applyLocale();

		SQLiteDatabase xcelerateDB = new DatabaseHelper(this).getReadableDatabase();
		agreementDao = new DatabaseAccessor(getContentResolver());

		// Only the presence of this key is tested, not its value; saveAgreementRecord writes it
		// after the last acceptance. login is read in setupPager, so that call must come first.
		if (this.deviceIdPrefs.contains("showTNC_" + login)) {
			navigateToBase();
		} else {
			// Offline, only the error text is shown and no document request is made.
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				errorMessage.setVisibility(View.GONE);
				getSupportActionBar().setTitle(getResources().getString(R.string.terms_condition_tittle));
				loadTermsContent();
			} else {
				NetworkUtils.showMessage(
					errorMessage,
					getResources().getString(R.string.error_check_network)
				);
			}
		}
	}

	private void navigateToBase() {
		// CLEAR_TOP drops any activities stacked above an existing BaseActivity in the task; the
		// EXIT extra is left for BaseActivity to read, and finish() takes this screen off the
		// stack.
		Intent homeIntent = new Intent(TermsAndConditionActivity.this, BaseActivity.class);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		homeIntent.putExtra("EXIT", true);
		startActivity(homeIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen
	}

	/**
	 * Sets up dots for reference on the current welcome screen page
	 * @param position index of the selected page
	 */
	private void updateDots(int position){
		// Rebuilds every dot on each call rather than recolouring, so position must be below
		// pageLayouts.length. With four layouts and position 2, four bullets in the inactive
		// colour are added and the third is then switched to the active colour.
		dotViews = new TextView[pageLayouts.length];

		int activeDotColor = getResources().getColor(R.color.dot_light, getTheme());
		int inactiveDotColor = getResources().getColor(R.color.dot_dark, getTheme());
		dotsLayout.removeAllViews();

		for (int i = 0; i < dotViews.length; i++){
			dotViews[i] = new TextView(this);
			dotViews[i].setText(Html.fromHtml("&#8226;"));
			dotViews[i].setTextSize(35);
			dotViews[i].setTextColor(inactiveDotColor);
			dotsLayout.addView(dotViews[i]);
		}
		// Guards an empty page list, where indexing by position would throw.
		if (dotViews.length > 0){
			dotViews[position].setTextColor(activeDotColor);
		}
	}

	/**
	 * @return the index of the page the given offset away from the current one
	 */
	private int offsetPageIndex(int offset){
		// No bounds check here; the Next listener compares the result with pageLayouts.length
		// itself.
		return viewPager.getCurrentItem() + offset;
	}

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			updateDots(position);
			// Only the last page, index 3 with the four layouts from bindViews, turns Next into
			// the Get Started button with the bordered background and hides Skip; every other page
			// restores the transparent Next styling and shows Skip.
			if (position == pageLayouts.length - 1){
				nextButton.setText(getString(R.string.getStarted));
				nextButton.setTextColor(getResources().
						getColor(R.color.text_color_white, getTheme()));
				nextButton.setBackground(
						getResources().getDrawable(R.drawable.
								border_button_green, getTheme()));
				skipButton.setVisibility(View.GONE);
			}
			else {
				nextButton.setText(getString(R.string.next));
				nextButton.setBackgroundColor(getResources().
						getColor(R.color.transparent, getTheme()));
				nextButton.setTextColor(getResources().
						getColor(R.color.text_black, getTheme()));
				skipButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * Initializes the pager object
	 */
	private void setupPager(){
		pagerAdapter = new TermsPagerAdapter(pageLayouts, this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(pageChangeListener);

		// Both preference files must be opened here, before onCreate reads deviceIdPrefs for the
		// agreement key.
		prefs = getSharedPreferences("com.element.xceleratedrivers.sharedprefs", MODE_PRIVATE);
		deviceIdPrefs = getSharedPreferences("DeviceIdSharedPre", MODE_PRIVATE);

		try {
			// API 27 and up use AesIvCipher and older devices AesKeyCipher, and
			// saveAgreementRecord chooses the same way. Entries sit under encrypted key names, so
			// each plain key is encrypted before lookup and the value decrypted after. An
			// exception skips the remaining reads, leaving those fields null, and is only logged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
				authToken = AesIvCipher.decryptString("AES",
						prefs.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
				login = AesIvCipher.decryptString("AES",
						prefs.getString(AesIvCipher.encryptString("AES", "login"), "login"));
				corpCode = prefs.getString("corpCode", "");
				dialectCode = prefs.getString("phhDialectCd", "");
			} else {
				authToken = AesKeyCipher.decryptString("AES",
						prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
				login = AesKeyCipher.decryptString("AES",
						prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login"));
				corpCode = prefs.getString("corpCode", "");
				dialectCode = prefs.getString("phhDialectCd", "");
			}
		} catch (Exception e) {
			Log.d("DecryptionEx:", e.toString());
		}
	}

	/**
	 * Sets the app locale based on dialect code
	 */
	private void applyLocale() {

		// Reads its own copy of the dialect code because it first runs before setupPager has
		// filled the dialectCode field.
		this.prefs = getSharedPreferences("com.element.xceleratedrivers.sharedprefs", MODE_PRIVATE);
		String dialectCode = this.prefs.getString("phhDialectCd", "");

		String languageToLoad;

		// Dialect code 3 = French, 5 = Spanish, otherwise English
		if(dialectCode.equalsIgnoreCase("3")) {
			this.language = "French";
			languageToLoad = "fr";
		}
		else if(dialectCode.equalsIgnoreCase("5")){
			this.language = "Spanish";
			languageToLoad = "es";
		}
		else{
			this.language = "English";
			languageToLoad = "en";
		}

		// Setting both the JVM default and the base context configuration makes resources fetched
		// after this point resolve in the chosen language; onCreate sets the theme and layout only
		// afterwards.
		Locale locale = new Locale(languageToLoad);

		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext()
				.getResources()
				.updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}

	/**
	 * Sets up listeners for all buttons being used in this class
	 */
	private void setupClickListeners(){
		this.nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With four pages, pressing Next on index 3 yields 4, which fails the check, so
				// the button is restyled and the screen goes home; lower indexes just move the
				// pager forward.
				int next_item = offsetPageIndex(1);
				if (next_item < pageLayouts.length){
					viewPager.setCurrentItem(next_item);
				} else {
					nextButton.setText(getResources().getText(R.string.getStarted));
					nextButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
					nextButton.setTextColor(getResources().getColor(R.color.text_color_white,
							getTheme()));
					nextButton.setBackground(getResources().getDrawable(R.drawable.border_button_green,
							getTheme()));
					navigateToBase();
				}
			}
		});

		this.skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				navigateToBase();
			}
		});

		this.agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (NetworkUtils.isNetworkAvailable(TermsAndConditionActivity.this)) {
					errorMessage.setVisibility(View.GONE);
					// The same button serves both steps: each agree posts acceptTerms, whose reply
					// goes on to handleAgreement for the terms and home for the privacy policy.
					acceptTerms();
				} else {
					NetworkUtils.showMessage(errorMessage, getResources().getString(R.string.error_check_network));
				}
			}
		});
		this.disagreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDisagreeDialog();
			}
		});
	}

	/**
	 * Shows a message when the user disagrees
	 */
	private void showDisagreeDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,
				R.style.MyDialogTheme);
		String description;
		// The flag set by showPrivacyPolicy picks the message, and OK only dismisses the dialog,
		// so the user stays on the document until agreeing.
		if (isPrivacyPolicy){
			description = getString(R.string.disagree_popup_privacy_policy);
		} else {
			description = getResources().getString(R.string.disagree_popup);
		}
		alertDialogBuilder.setMessage(description);

		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.OK),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
								int which) {
				dialog.dismiss();
			}
		});
		alertDialogBuilder.show();
	}

	/**
	 * Loads policy content
	 */
	private void loadTermsContent() {
		try {
			// The progress dialog is dismissed once the HTML is shown, on an error response, on a
			// bad response, or when building the request throws.
			ProgressDialogHelper.getInstance().show(this);
			this.apiClient = new RequestHelper(this);
			String url = "https://api.driverapp.example/v2.0/service/data/personalize/TNCPolicy";
			apiClient.requestString(
					1,
					url,
					buildTermsRequestBody(),
					getTermsHeaders(),
					new ResponseCallback() {
						@Override
						public void onSuccess(String
							response) {
							try {
								JSONObject jsonObj = new JSONObject(response);
								// Status "true" shows the document with its buttons; "false" skips
								// the document and goes straight home; any other value changes
								// nothing.
								if (jsonObj.getString(statusKey).equals("true")) {
									String text = jsonObj.getString("data");
									text = replacePhoneLinks(text);
									termsWebView.setVisibility(View.VISIBLE);
									termsWebView.getSettings().setJavaScriptEnabled(true);
									termsWebView.loadDataWithBaseURL("", text, "text/html", "UTF-8", null);
									agreeButton.setVisibility(View.VISIBLE);
									disagreeButton.setVisibility(View.VISIBLE);
									agreeButton.setText(getResources().getText(R.string.agree));
									disagreeButton.setText(getResources().getText(R.string.disagree));
									ProgressDialogHelper.getInstance().dismiss();
								} else if (jsonObj.getString(statusKey).equals("false")) {
									navigateToBase();
								}
							} catch (JSONException e) {
								// A reply that is not valid JSON or lacks Status or data lands
								// here; the dialog's button reruns loadTermsContent, which fetches
								// whichever document isPrivacyPolicy currently selects.
								final TermsAndConditionActivity activityRef = TermsAndConditionActivity.this;
								DialogHelper.showSimpleDialog(activityRef, activityRef.getString(R.string.app_name),
										activityRef.getString(R.string.tnc_error_loading_agreement),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
												loadTermsContent();
											}
										});
							}
						}

						@Override
						public void onErrorResponse(String errorMessage) {
							ProgressDialogHelper.getInstance().dismiss();
							final TermsAndConditionActivity activityRef = TermsAndConditionActivity.this;
							DialogHelper.showSimpleDialog(activityRef,
									activityRef.getString(R.string.app_name),
									activityRef.getString(R.string.tnc_error_loading_agreement),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
											loadTermsContent();
										}
									});
						}

						@Override
						public void onBadResponse() {
							// A bad response only clears the progress dialog, with no message or
							// retry.
							ProgressDialogHelper.getInstance().dismiss();
						}
					}
			);
		} catch (Exception e) {
			ProgressDialogHelper.getInstance().dismiss();
		}
	}

	/**
	 * Wraps every occurrence of a few fixed phone numbers in tel: anchors so tapping them in the
	 * WebView can start a call. The final check matches a space-separated form of the third number
	 * and links it to the hyphenated form, because external still holds that number.
	 */
	private String replacePhoneLinks(String text){
		String external = "1-800-555-0100";
		if(text.contains(external)){
			String replacement = "<a href=\"tel:"+external+"\">"+external + "</a>";
			text = text.replace(external, replacement);
		}
		String fallBack = "800-555-0101";
		if(text.contains(fallBack)){
			String replacement = "<a href=\"tel:"+fallBack+"\">"+fallBack + "</a>";
			text = text.replace(fallBack, replacement);
		}
		external = "410-555-0102";
		if(text.contains(external)){
			String replacement = "<a href=\"tel:"+external+"\">"+external + "</a>";
			text = text.replace(external, replacement);
		}
		if(text.contains("410 555-0102")){
			String replacement = "<a href=\"tel:"+external+"\">"+external + "</a>";
			text = text.replace("410 555-0102", replacement);
		}
		return text;
	}

	/**
	 * Headers for the document fetch; the acceptance call sends the same set plus X-USER.
	 */
	private HashMap<String, String> getTermsHeaders() {
		HashMap<String, String> httpHeaders = new HashMap<>();
		httpHeaders.put("Content-Type", "application/json");
		httpHeaders.put("X-AUTH-ST", authToken);
		httpHeaders.put("X-DEVICETYPE", "ANDROID");
		return httpHeaders;
	}

	private JSONObject buildTermsRequestBody(){
		// Country derivation, for example: corpCode FA with dialect 5 gives Mexico and FA with any
		// other dialect gives US; CA gives Mexico for dialect 5, otherwise Canada; MX always gives
		// Mexico; any other code falls to getCountryForDialect. The result is kept in the country
		// field, which handleAgreement reads after acceptance, so only Canada and Mexico lead on
		// to the privacy step.
		JSONObject bodyParams = null;
		if (corpCode.equalsIgnoreCase("CA")) {
			if (dialectCode.equalsIgnoreCase("5")) {
				country = mexico;
			} else {
				country = canada;
			}
		} else if (corpCode.equalsIgnoreCase("FA")) {
			if (dialectCode.equalsIgnoreCase("5")) {
				country = mexico;
			} else {
				country = "US";
			}
		} else if (corpCode.equalsIgnoreCase("MX")) {
			country = mexico;
		} else {
			country = getCountryForDialect(dialectCode);
		}
		bodyParams = new JSONObject();
		try {
			bodyParams.put("country", country);
			bodyParams.put("login", login);
			bodyParams.put("corpCd", corpCode);
			bodyParams.put("application_Type", "Native");
			bodyParams.put("language", language);

			if (isPrivacyPolicy){
				bodyParams.put(docTypeKey, "Policy");
			}
			else {
				bodyParams.put(docTypeKey, "TNC");
			}
			bodyParams.put("loginFlag", "true");
		} catch (Exception e) {
			Log.d("onErrorResponse", e.toString());
		}
		return bodyParams;
	}

	/**
	 * Writes the country field as well as returning it, so the caller's assignment stores the same
	 * value again.
	 */
	private String getCountryForDialect(String dialectCode) {
		if (dialectCode.equalsIgnoreCase("5")) {
			country = mexico;
		} else {
			country = canada;
		}
		return country;
	}

	private void bindViews() {
		this.errorMessage = findViewById(R.id.tv_error_msg_prompt);
		this.agreeButton = findViewById(R.id.activity_terms_condition_btn_agree);
		this.disagreeButton = findViewById(R.id.activity_terms_condition_btn_disagree);
		this.termsWebView = findViewById(R.id.activity_terms_condition_webview_terms_n_condition);
		this.welcomeInfoLayout = findViewById(R.id.activity_terms_condition_rl_welcome_app_info);
		this.policiesLayout = findViewById(R.id.activity_terms_condition_ll_agree_policies);
		this.viewPager = findViewById(R.id.activity_terms_condition_view_pager);
		this.dotsLayout = findViewById(R.id.activity_terms_condition_layoutDots);
		this.nextButton = findViewById(R.id.activity_terms_condition_btn_next);
		this.skipButton = findViewById(R.id.activity_terms_condition_btn_skip);
		nextButton.setText(getResources().getText(R.string.next));

		// pageLayouts is set here, so bindViews must run before setupPager builds the adapter and
		// before the page listener or Next button read its length.
		pageLayouts = new int[]{
				R.layout.interaction_welcome_screen,
				R.layout.interaction_track_reports_miles,
				R.layout.interaction_find_suppliers,
				R.layout.interaction_self_suppliers
		};
		// Marks the first page's dot as active before any page change fires.
		updateDots(0);
		welcomeInfoLayout.setVisibility(View.GONE);
		policiesLayout.setVisibility(View.VISIBLE);
	}

	private void acceptTerms() {
		try {
			ProgressDialogHelper.getInstance().show(this);
			this.apiClient = new RequestHelper(this);
			String url = "https://api.driverapp.example/v2.0/service/app/personalize/acceptTNC";
			apiClient.requestString(
					1,
					url,
					buildAcceptRequestBody(),
					getAcceptHeaders(),
					new ResponseCallback() {
						@Override
						public void onSuccess(String response) {
							// Dismissed first because the terms path may go on to
							// showPrivacyPolicy, which opens a new progress dialog for the next
							// fetch.
							ProgressDialogHelper.getInstance().dismiss();
							JSONObject jsonObj = null;
							try {
								jsonObj = new JSONObject(response);
								// After the policy step the agreement is stored and the screen
								// closes; after the terms step handleAgreement decides between the
								// policy and finishing. A false status or unreadable reply only
								// clears the progress dialog, leaving the buttons in place for
								// another try.
								if (jsonObj.getString("Status").equals("true")) {
									if (isPrivacyPolicy) {
										saveAgreementRecord();
										navigateToBase();
									} else {
										handleAgreement();
									}
								} else {
									ProgressDialogHelper.getInstance().dismiss();
								}
							} catch (JSONException e) {
								ProgressDialogHelper.getInstance().dismiss();
							}
						}

						@Override
						public void onErrorResponse(String errorMessage) {
							ProgressDialogHelper.getInstance().dismiss();
						}

						@Override
						public void onBadResponse() {
							ProgressDialogHelper.getInstance().dismiss();
						}
					}
			);
		} catch (Exception e) {
			Log.d("onErrorResponse", e.toString());
		}
	}

	private void handleAgreement(){
		// country was last set by buildTermsRequestBody for the terms fetch, so it reflects the
		// user's corporate and dialect codes.
		if(country.equalsIgnoreCase(canada) || country.equalsIgnoreCase(mexico)) {
			showPrivacyPolicy();
		} else {
			saveAgreementRecord();
			navigateToBase();
		}
	}

	private void showPrivacyPolicy() {
		// Set before the fetch so buildTermsRequestBody, buildAcceptRequestBody and the disagree
		// dialog all switch to the policy; it stays set even when the device is offline.
		isPrivacyPolicy = true;
		if (NetworkUtils.isNetworkAvailable(this)) {
			errorMessage.setVisibility(View.GONE);
			getSupportActionBar().setTitle(getResources().getString(R.string.privacy_policy_tittle));
			loadTermsContent();
		} else {
			NetworkUtils.showMessage(
				this.errorMessage,
				getResources().getString(R.string.error_check_network)
			);
		}
	}

	private void saveAgreementRecord(){
		// commit() writes synchronously, so the key is in place before navigateToBase starts
		// BaseActivity, and onCreate skips this screen next time for the same login. The stored
		// value itself is never read, only the key's presence.
		SharedPreferences.Editor device_id_editor = this.deviceIdPrefs.edit();
		device_id_editor.putString("showTNC_" + login, "false");
		device_id_editor.commit();

		ArrayList<String> termsConditionAgreementValuesList = new ArrayList<>();

		// Values line up with colName by position: the encrypted login goes under USERNAME and the
		// encrypted agreed marker under TERMS_CONDITION_AGREEMENT_VALUE, using the same API-level
		// cipher choice as setupPager.
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
				termsConditionAgreementValuesList.add(AesIvCipher.encryptString("AES", login));
				termsConditionAgreementValuesList.add(AesIvCipher.encryptString("AES", "Agreed"));
			} else {
				termsConditionAgreementValuesList.add(AesKeyCipher.encryptString("AES", login));
				termsConditionAgreementValuesList.add(AesKeyCipher.encryptString("AES", "Agreed"));
			}
		} catch (Exception e) {
			Log.d("DecryptionEx:", e.toString());
		}

		String[] colName = new String[]{"USERNAME", "TERMS_CONDITION_AGREEMENT_VALUE"};

		this.agreementDao.insertValues(
			colName,
			termsConditionAgreementValuesList,
			AppConstants.termsConditionAgreementDetailUri
		);
	}

	private HashMap<String, String> getAcceptHeaders() {
		HashMap<String, String> httpHeaders = new HashMap<>();
		httpHeaders.put("Content-Type", "application/json");
		httpHeaders.put("X-AUTH-ST", authToken);
		httpHeaders.put("X-USER", login);
		httpHeaders.put("X-DEVICETYPE", "ANDROID");
		return httpHeaders;
	}

	private JSONObject buildAcceptRequestBody(){
		// Unlike the fetch body this carries no country or language; the docType again follows
		// isPrivacyPolicy.
		JSONObject bodyParams = null;
		bodyParams = new JSONObject();
		try {
			bodyParams.put("login", login);
			bodyParams.put("corpCd", corpCode);
			bodyParams.put("application_Type", "Native");

			if (isPrivacyPolicy) {
				bodyParams.put(docTypeKey, "Policy");
			} else {
				bodyParams.put(docTypeKey, "TNC");
			}
		} catch (Exception e) {
			Log.d("onErrorResponse", e.toString());
		}
		return bodyParams;
	}
}
