/*
 * Builds a dialog menu of icon slots in three rows and reports each tap to the host as a numeric
 * action ID. onCreateView loads preferences and database access first, then setupMenu works out
 * which optional entries apply and binds either the full layout, when the driver status is "1", or
 * a reduced logged-out layout. The optional entries share the *Shown fields, so each is placed in
 * at most one slot, and the order in which rows are bound decides which slot gets which entry.
 * Tapping the background or dismissing sends action 0.
 */
package obronor.elementfleet.tech.obronor.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import obronor.elementfleet.tech.obronor.database.DatabaseAccessor;
import obronor.elementfleet.tech.obronor.database.DatabaseHelper;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;

import java.util.List;

public class MoreFragment extends DialogFragment {
    private SQLiteDatabase database;
    DatabaseHelper databaseHelper;
    private SharedPreferences prefs;

    private String driverStatus;
    /**
     * True when the hasMileageEntry preference is missing or equals "false" in any case; nothing
     * here sets it back to false, and bindFirstLayout then blanks the vehicle slot.
     */
    private boolean noMileage;
    private DatabaseAccessor query;

    /**
     * Record which optional entries bindOptionalItem has already placed; they are not reset when
     * setupMenu runs, and bindSecondLayout reads them to decide where the winshield_txt entry
     * goes.
     */
    private boolean atsShown = false, linksShown = false, invoiceShown = false, ceiShown = false, resourcesShown = false;
    /**
     * Which optional entries apply to this user; setupMenu recomputes all five before any slot is
     * bound.
     */
    private boolean links, ats, invoice, resources, migrated;
    private boolean pendingFlag = false;
    /**
     * Set only when the host context implements NotificationListener; while it is null, taps and
     * dismissal report nothing.
     */
    private NotificationListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_more, container, false);
        // Tapping the background outside any slot dismisses the menu, which in turn reports action
        // 0 from onDismiss.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });
        // The database handle and accessor must exist before setupMenu runs, since it queries the
        // invoice, CEI and ATS rows through them.
        databaseHelper = new DatabaseHelper(getActivity().getApplicationContext());
        database = databaseHelper.getReadableDatabase();
        query = new DatabaseAccessor(getActivity().getApplicationContext().getContentResolver());

        // Every setting read below, including corp code and driver status, comes from this one
        // private preferences file.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);

        if (prefs.getString("hasMileageEntry", "false").equalsIgnoreCase("false")) {
            noMileage = true;
        }

        // Defaults to "1", which setupMenu treats as the full logged-in menu; any other value
        // selects the logged-out layout.
        driverStatus = prefs.getString("driverStatusCode", "1");

        setupMenu(rootView);
        return rootView;
    }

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
        listener = null;
    }

    /**
     * Derives the availability flags, then binds the rows; any exception, including one thrown
     * while decrypting the user type, is only logged, leaving the rows as inflated or partly
     * bound.
     */
    void setupMenu(View rootView) {
        String corpCode = prefs.getString("corpCode", "FA");
        try {
            boolean premium;
            // API 27 and above go through AesIvCipher, older versions through AesKeyCipher; in
            // both, the preference key is looked up under its encrypted name and the stored value
            // is decrypted. When the entry is missing, the fallback "BASE" is passed through
            // decryption too, and only a result equal to PREMIUM in any case counts as premium.
            if (Build.VERSION.SDK_INT >= 27) {
                premium = AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "userType"), "BASE")).equalsIgnoreCase("PREMIUM");
            } else {
                premium = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "userType"), "BASE")).equalsIgnoreCase("PREMIUM");
            }

            links = false;
            ats = false;
            // Invoice starts enabled except for corp code CA, but the first invoice-access row,
            // when present, overrides both: Boolean.parseBoolean is true only for "true" in any
            // case, so "yes" or "1" disables it.
            invoice = true;
            resources = false;
            migrated = false;

            if (corpCode.equalsIgnoreCase("CA")) {
                invoice = false;
            }

            List<String> invoicePermission = query.getInvoiceAccess(database);
            if (!invoicePermission.isEmpty()) {
                String permission = invoicePermission.get(0);
                invoice = Boolean.parseBoolean(permission);
            }
            // CEI is offered only when at least one CEI link row exists and isClientMigrated reads
            // "true"; a missing preference falls back to its own key name and so leaves migrated
            // false.
            List<String> ceiLinksList = query.getCeiLinks(database);
            if (!ceiLinksList.isEmpty()) {
                String migratedString = prefs.getString("isClientMigrated", "isClientMigrated");
                String ceiLinks = ceiLinksList.get(0);
                if (migratedString.equalsIgnoreCase("true")) {
                    migrated = true;
                }
            }
            // ATS is enabled only when the first ATS row survives sanitize; a null row, or one
            // containing "null", becomes empty and leaves ats false.
            List<String> atsLinks = query.getAtsLinks(database);
            if (!atsLinks.isEmpty()) {
                String atsUrl = sanitize(atsLinks.get(0));
                if (!atsUrl.isEmpty()) {
                    ats = true;
                }
            }

            // Links and resources follow the premium flag alone.
            if (premium) {
                links = true;
                resources = true;
            } else {
                links = false;
                resources = false;
            }

            // The second row must be bound before the third, because both draw from the same pool
            // of optional entries through bindOptionalItem and the second row takes the first
            // picks.
            if (driverStatus.equalsIgnoreCase("1")) {
                bindFirstLayout(rootView, premium);
                bindSecondLayout(rootView, premium);
                hideExtraItems(rootView);
            } else {
                // Logged-out path: hide the optional slots first, then show the fixed logout, help
                // and settings slots in the first row.
                hideUnusedItems(rootView);
                bindLoggedOutLayout(rootView);
            }

        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
    }

    /**
     * Walks the third row from its last child down to index 2, hiding each slot and then offering
     * it to bindOptionalItem, which shows it with the next unplaced entry or collapses it with
     * GONE. Slots 0 and 1 keep their inflated state, and a row with fewer than three children is
     * left alone.
     */
    private void hideExtraItems(View view) {
        LinearLayout thirdLinearLayout = (LinearLayout) view.findViewById(R.id.third_linear_layout);
        for (int i = thirdLinearLayout.getChildCount() - 1; i >= 2; i--) {
            View child = thirdLinearLayout.getChildAt(i);
            child.setVisibility(View.INVISIBLE);
            child.setClickable(false);
            ImageView 		imageView 	= (ImageView) 	child.findViewById(R.id.more_icon_image);
            TextView		textView	= (TextView)	child.findViewById(R.id.more_icon_image_text);
            bindOptionalItem(child, imageView, textView);
        }
    }

    /**
     * Binds from the last child down, so slot 2 claims an optional entry before slots 1 and 0
     * check the *Shown flags; slot 3 is always settings (action 5). Example, premium and migrated:
     * slot 2 takes CEI, slot 1 sees ceiShown and takes links, and slot 0 shows winshield_txt
     * (action 12) if eligible. Premium but not migrated: slot 2 takes links, which none of the
     * four checked flags tracks, so slot 1 gets winshield_txt when eligible and slot 0 stays
     * hidden.
     */
    private void bindSecondLayout(View rootView, boolean premium) {
        LinearLayout secondLinearLayout = (LinearLayout) rootView.findViewById(R.id.second_linear_layout);
        final int n = secondLinearLayout.getChildCount();
        String corpCode = prefs.getString("corpCode", "FA");
        for (int i = n - 1; i >= 0; i--) {
            View child = secondLinearLayout.getChildAt(i);
            ImageView imageView = (ImageView) child.findViewById(R.id.more_icon_image);
            TextView textView = (TextView) child.findViewById(R.id.more_icon_image_text);
            if (i == 3) {
                imageView.setImageResource(R.drawable.more_setting);
                textView.setText(getResources().getString(R.string.more_string_setting_tittle));
                child.setVisibility(View.VISIBLE);
                child.setClickable(true);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dispatchAction(5);
                    }
                });
            } else if (i == 1) {
                // The winshield_txt entry goes here only while none of ATS, CEI, invoice and
                // resources has been placed; otherwise this slot takes the next optional entry.
                if (!atsShown && !ceiShown && !invoiceShown && !resourcesShown) {
                    prefs.getString("isSafeLiteElgible", "isSafeLiteElgible").equalsIgnoreCase("true");
                    // The eligibility preference falls back to its own key name when missing,
                    // which never equals "true", and corp code MX never gets this entry.
                    if (prefs.getString("isSafeLiteElgible", "isSafeLiteElgible").equalsIgnoreCase("true") && !corpCode.equalsIgnoreCase("MX")) {
                        imageView.setImageResource(R.drawable.nav_1);
                        textView.setText(getResources().getString(R.string.winshield_txt));
                        child.setVisibility(View.VISIBLE);
                        child.setClickable(true);
                        child.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dispatchAction(12);
                            }
                        });
                    } else {
                        bindOptionalItem(child, imageView, textView);
                    }
                } else {
                    bindOptionalItem(child, imageView, textView);
                }
            } else if (i == 0) {
                // This mirrors slot 1: the entry lands here only when an optional entry already
                // sits in slot 2, so it appears in at most one of the two slots.
                if (atsShown || ceiShown || invoiceShown || resourcesShown) {
                    if (prefs.getString("isSafeLiteElgible", "isSafeLiteElgible").equalsIgnoreCase("true")  && !corpCode.equalsIgnoreCase("MX")) {
                        imageView.setImageResource(R.drawable.nav_1);
                        textView.setText(getResources().getString(R.string.winshield_txt));
                        child.setVisibility(View.VISIBLE);
                        child.setClickable(true);
                        child.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dispatchAction(12);
                            }
                        });
                    } else {
                        child.setVisibility(View.INVISIBLE);
                        child.setClickable(false);
                    }
                }
                else {
                    child.setVisibility(View.INVISIBLE);
                    child.setClickable(false);
                }

            } else {
                // Slot 2, and any slot past 3: premium users get the next optional entry, while
                // non-premium users get help (action 2) in slot 2.
                if (premium) {
                    bindOptionalItem(child, imageView, textView);
                } else if(i == 2) {
                    imageView.setImageResource(R.drawable.more_more);
                    textView.setText(getResources().getString(R.string.more_string_help_tittle));
                    child.setVisibility(View.VISIBLE);
                    child.setClickable(true);
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dispatchAction(2);
                        }
                    });
                } else {
                    bindOptionalItem(child, imageView, textView);
                }
            }
        }
    }

    /**
     * Binds the fixed first row: slot 3 logout (action 1), slot 2 help (2) for premium or
     * documents (9) otherwise, slot 1 my info (3), slot 0 vehicle (4). Visibility and clickability
     * are not changed here, so the inflated layout's state applies.
     */
    private void bindFirstLayout(View rootView, boolean premium) {
        LinearLayout firstLinearLayout = (LinearLayout) rootView.findViewById(R.id.first_linear_layout);
        final int k = firstLinearLayout.getChildCount();
        for (int j = k - 1; j >= 0; j--) {
            View child = firstLinearLayout.getChildAt(j);
            ImageView imageView = (ImageView) child.findViewById(R.id.more_icon_image);
            TextView textView = (TextView) child.findViewById(R.id.more_icon_image_text);
            if (j == 3) {
                imageView.setImageResource(R.drawable.more_logout);
                textView.setText(getResources().getString(R.string.more_string_logout_tittle));
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dispatchAction(1);
                    }
                });
            } else if (j == 2) {
                if (premium) {
                    imageView.setImageResource(R.drawable.more_more);
                    textView.setText(getResources().getString(R.string.more_fragment_help_titile));
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dispatchAction(2);
                        }
                    });
                } else {
                    imageView.setImageResource(R.drawable.more_resources);
                    textView.setText(getResources().getString(R.string.more_fragment_document_titile));
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dispatchAction(9);
                        }
                    });

                }
            } else if (j == 1) {
                imageView.setImageResource(R.drawable.more_myinfo);
                textView.setText(getResources().getString(R.string.more_fragment_myinfo_titile));
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dispatchAction(3);
                    }
                });
            } else if (j == 0) {
                if (!noMileage) {
                    imageView.setImageResource(R.drawable.more_vehicle);
                    textView.setText(getResources().getString(R.string.more_fragment_vehicle_titile));
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dispatchAction(4);
                        }
                    });
                } else {
                    // With no mileage entry, only the icon and label are hidden; the slot keeps
                    // its space in the row and gets no click listener from this method.
                    imageView.setVisibility(View.INVISIBLE);
                    textView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Hides second-row slots from the last down to index 1, leaving slot 0 as inflated, then does
     * the same to the third row.
     */
    void hideUnusedItems(View rootView) {
        LinearLayout secondLinearLayout = (LinearLayout) rootView.findViewById(R.id.second_linear_layout);
        final int l = secondLinearLayout.getChildCount() - 1;
        for (int k = l; k >= 1; k--) {
            View child = secondLinearLayout.getChildAt(k);
            child.setVisibility(View.INVISIBLE);
            child.setClickable(false);
        }
        LinearLayout thirdLinearLayout = (LinearLayout) rootView.findViewById(R.id.third_linear_layout);
        thirdLinearLayout.getChildCount();
        // The third row is walked with the second row's child count
        for (int i = l; i >= 1; i--) {
            View child = thirdLinearLayout.getChildAt(i);
            child.setVisibility(View.INVISIBLE);
            child.setClickable(false);
        }
    }

    /**
     * Each first-row slot is hidden first, then slots 3, 2 and 1 are shown again as logout (1),
     * help (2) and settings (5); slot 0 and any slot past 3 stay hidden.
     */
    void bindLoggedOutLayout(View rootView) {
        LinearLayout firstLinearLayout = (LinearLayout) rootView.findViewById(R.id.first_linear_layout);
        final int k = firstLinearLayout.getChildCount();
        for (int j = k - 1; j >= 0; j--) {
            View child = firstLinearLayout.getChildAt(j);
            ImageView imageView = (ImageView) child.findViewById(R.id.more_icon_image);
            TextView textView = (TextView) child.findViewById(R.id.more_icon_image_text);
            child.setVisibility(View.INVISIBLE);
            child.setClickable(false);
            if (j == 3) {
                imageView.setImageResource(R.drawable.more_logout);
                textView.setText(getResources().getString(R.string.more_string_logout_tittle));
                child.setVisibility(View.VISIBLE);
                child.setClickable(true);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dispatchAction(1);
                    }
                });
            } else if (j == 2) {
                imageView.setImageResource(R.drawable.more_more);
                textView.setText(getResources().getString(R.string.more_fragment_help_titile));
                child.setVisibility(View.VISIBLE);
                child.setClickable(true);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dispatchAction(2);
                    }
                });
            } else if (j == 1) {
                imageView.setImageResource(R.drawable.more_setting);
                textView.setText(getResources().getString(R.string.more_string_setting_tittle));
                child.setVisibility(View.VISIBLE);
                child.setClickable(true);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dispatchAction(5);
                    }
                });
            }
        }
    }

    // Fills the slot with the first optional entry not shown yet, otherwise hides it
    void bindOptionalItem(View child, final ImageView imageView, final TextView textView) {
        // Priority runs CEI, links, ATS, invoice, resources, and each flag is set as its entry is
        // placed so later calls skip it. Example: with links and invoice enabled, three calls give
        // links, then invoice, then a GONE slot.
        if (migrated && !ceiShown) {
            imageView.setImageResource(R.drawable.more_resources);
            textView.setText(getResources().getString(R.string.more_fragment_cei_titile));
            child.setVisibility(View.VISIBLE);
            child.setClickable(true);
            ceiShown = true;
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchAction(11);
                }
            });
        } else if (links && !linksShown) {
            imageView.setImageResource(R.drawable.more_resources);
            textView.setText(getResources().getString(R.string.more_fragment_links_titile));
            child.setVisibility(View.VISIBLE);
            child.setClickable(true);
            linksShown = true;
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchAction(6);
                }
            });
        } else if (ats && !atsShown) {
            imageView.setImageResource(R.drawable.more_resources);
            textView.setText(getResources().getString(R.string.more_fragment_ats_titile));
            child.setVisibility(View.VISIBLE);
            child.setClickable(true);
            atsShown = true;
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchAction(7);
                }
            });
        } else if (invoice && !invoiceShown) {
            imageView.setImageResource(R.drawable.more_resources);
            textView.setText(getResources().getString(R.string.more_fragment_invoice_titile));
            child.setVisibility(View.VISIBLE);
            child.setClickable(true);
            invoiceShown = true;
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchAction(8);
                }
            });
        } else if (resources && !resourcesShown) {
            imageView.setImageResource(R.drawable.more_resources);
            textView.setText(getResources().getString(R.string.more_fragment_resources_titile));
            child.setVisibility(View.VISIBLE);
            child.setClickable(true);
            resourcesShown = true;
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchAction(10);
                }
            });
        } else {
            // GONE, unlike the INVISIBLE used elsewhere, also frees the slot's space in its row.
            child.setVisibility(View.GONE);
        }
    }

    /**
     * IDs sent: 0 dismissal, 1 logout, 2 help, 3 my info, 4 vehicle, 5 settings, 6 links, 7 ATS, 8
     * invoice, 9 documents, 10 resources, 11 CEI, 12 winshield_txt; with no listener the tap is
     * dropped.
     */
    void dispatchAction(int actionID) {
        if (listener != null) listener.onItemSelected(this, actionID);
    }

    void closeMenu() {
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Action 0 is reported after every dismissal, whether it comes from closeMenu or from the
        // dialog closing by other means.
        if (listener != null) listener.onItemSelected(this, 0);
    }

    private String sanitize(String url) {
        // Maps null, and any string containing "null" anywhere such as "abcnull", to an empty
        // string; other strings pass through unchanged.
        return url == null ? "" : url.contains("null") ? "" : url;
    }
}
