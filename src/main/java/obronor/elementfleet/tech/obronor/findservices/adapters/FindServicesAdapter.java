/*
 * Turns a list of ServiceStation records into RecyclerView rows and wires row taps to fragment
 * transactions on the host fragment's activity. onBindViewHolder picks each row's icon, title,
 * price, address, distance and button visibility from the station's flags and the adapter's
 * settings. Clicks go to one of two helpers: showDetailsFragment hides the list and adds a
 * ServiceDetailFragment, and showBookAppointment hides the details and adds a
 * MultipleVehicleFragment; both push a back-stack entry. Binding also stores the dialect code read
 * from shared preferences, and showDetailsFragment passes that field on, so it is only filled once
 * at least one row has been bound.
 */
package obronor.elementfleet.tech.obronor.findservices.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import obronor.elementfleet.tech.obronor.bookappointment.MultipleVehicleFragment;
import obronor.elementfleet.tech.obronor.findservices.detail.FindServiceMapFragment;
import obronor.elementfleet.tech.obronor.findservices.detail.FindServicesFragment;
import obronor.elementfleet.tech.obronor.findservices.detail.ServiceDetailFragment;
import obronor.elementfleet.tech.obronor.findservices.model.FuelPrice;
import obronor.elementfleet.tech.obronor.findservices.model.ServiceStation;
import obronor.elementfleet.tech.obronor.vehicle.maintenance.PmAcknowledgementFragment;

import java.util.List;
import java.util.Locale;

/**
 * Each position is its own item id and view type, so rows are identified by index rather than by
 * station.
 */
public class FindServicesAdapter extends RecyclerView.Adapter<FindServicesAdapter.ServiceViewHolder>
{

	/**
	 * Stored by reference, not copied, so callers that change this list must notify the adapter
	 * themselves.
	 */
	private List<ServiceStation> services;
	private Context context;
	private Fragment host;
	private String latitude;
	private String longitude;
	private boolean inlineMode = false;
	private boolean appointmentsEnabled;
	private String locationKey;
	/**
	 * These flags are strings compared with equalsIgnoreCase during binding, so chevronEnabled and
	 * shellEnabled must be non-null once rows are bound.
	 */
	String chevronEnabled, shellEnabled,extraParam;
	private boolean embedded=false;
	SharedPreferences prefs;
	/**
	 * Overwritten on every bind from shared preferences and read later by showDetailsFragment.
	 */
	String dialectCode;
	String countryCode;
	/**
	 * Constructor for embedded use; inlineMode keeps its default of false, so details always go to
	 * the base fragment frame.
	 */
	public FindServicesAdapter(
			Context context,
			List<ServiceStation> services,
			Fragment host,
			String lat,
			String lon,
			boolean appointmentsEnabled,
			String locationKey,
			String chevronEnabled,
			String shellEnabled,
			boolean Embedded,
			String extraParam,
			String countryCode)
	{
		this.context = context;
		this.services = services;
		this.host = host;
		this.latitude=lat;
		this.longitude=lon;
		this.appointmentsEnabled = appointmentsEnabled;
		this.locationKey = locationKey;
		this.chevronEnabled = chevronEnabled;
		this.shellEnabled = shellEnabled;
		this.embedded=Embedded;
		this.extraParam = extraParam;
        this.countryCode = countryCode;
		// Stable ids come from getItemId, which returns the position itself.
		this.setHasStableIds(true);
	}

	/**
	 * Constructor for inline use; embedded keeps its default of false, so rows show maps links
	 * rather than the embedded icon handling.
	 */
	public FindServicesAdapter(
			Context context,
			List<ServiceStation> services,
			Fragment host,
			String lat,
			String lon,
			boolean appointmentsEnabled,
			String locationKey,
			boolean inlineMode,
			String chevronEnabled,
			String shellEnabled,
			String extraParam,
			String countryCode)
	{
		this.context = context;
		this.services = services;
		this.host = host;
		this.latitude=lat;
		this.longitude=lon;
		this.appointmentsEnabled = appointmentsEnabled;
		this.locationKey = locationKey;
		this.inlineMode = inlineMode;
		this.chevronEnabled = chevronEnabled;
		this.shellEnabled = shellEnabled;
		this.extraParam = extraParam;
        this.countryCode = countryCode;
		this.setHasStableIds(true);
	}

	@Override
	public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Inflates without attaching, because the RecyclerView adds the row view itself.
		View v = LayoutInflater.from(parent.getContext()).
				inflate(R.layout.list_testdata, parent, false);
		ServiceViewHolder svh = new ServiceViewHolder(v);

		return svh;
	}


	public void onBindViewHolder(ServiceViewHolder holder, int position)
	{
		//Fill data
		final ServiceStation station = services.get(position);
		// Preferences are fetched again on every bind, and the dialect code read from them further
		// down decides the preference badge.
		prefs = context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);

		// Replaces the JVM default locale for the whole process on each bind, so later
		// locale-dependent formatting anywhere in the app uses en_US.
		Locale.setDefault(new Locale("en", "US"));


		boolean bSponsored= station.getPremium();

		// Branch order matters: a station with a bitmap that is not open takes this branch even if
		// it is expanded; otherwise expanded wins over open, and anything else gets the repair
		// icon.
		if (station.getBitmap()!=null && !station.getOpen())
		{
			holder.icon.setImageBitmap(station.getBitmap());

			holder.nameText.setText(station.getStreet());
			holder.flagIcon.setVisibility(View.GONE);

		}
		else if(station.getExpanded())
		{
			holder.icon.setImageResource(R.drawable.copy_fuel);
			// If both checks match, the Shell icon wins because it is set afterwards; note that
			// the Shell icon is applied when shellEnabled is "false".
			if(chevronEnabled.equalsIgnoreCase("true"))
			{
				if(station.getFeatures()!=null &&station.getFeatures().contains("Chevron"))
				{
					holder.icon.setImageResource(R.drawable.chevron_icon);
				}
			}
			if(shellEnabled.equalsIgnoreCase("false"))
			{
				if(station.getFeatures()!=null &&station.getFeatures().contains("Shell"))
				{
					holder.icon.setImageResource(R.drawable.shell_new1);
				}
			}
			if(station.getSponsored())
			{
				String sStreetName=station.getStreet();
					int sStreetNameLength=sStreetName.length();



					// Sponsored titles keep at most 30 characters plus an ellipsis, so a
					// 35-character street becomes 33 characters; the flag icon is shown either
					// way.
					if(sStreetNameLength>30)
					{
						String sta1=sStreetName.substring(0,30);
						String sta2=sta1+"...";
						holder.nameText.setText(sta2);
						holder.flagIcon.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.nameText.setText(sStreetName);
						holder.flagIcon.setVisibility(View.VISIBLE);
					}



				}

				else
				{
					holder.nameText.setText(station.getStreet());
					holder.flagIcon.setVisibility(View.GONE);
				}
			}

			else if(station.getOpen())
			{
				holder.icon.setImageResource(R.drawable.prohabited);
				holder.nameText.setText(station.getStreet());

				holder.prohibitedText.setText(context.getResources().getString(R.string.prohabited));
				holder.prohibitedText.setVisibility(View.VISIBLE);

				String sStreetName=station.getStreet();
				String sta2 = sStreetName;


				int sStreetNameLength=sStreetName.length();

				// Open stations allow only 24 characters, since the prohibited label shares the
				// row; a 30-character street becomes 24 plus "..." for 27.
				if(sStreetNameLength>24)
				{
					String sta1=sStreetName.substring(0,24);
					sta2=sta1+"...";
				}

				holder.nameText.setText(sta2);
				holder.flagIcon.setVisibility(View.GONE);

			}
			else
			{
				holder.icon.setImageResource(R.drawable.copy_repair);
				holder.nameText.setText(station.getStreet());
				holder.flagIcon.setVisibility(View.GONE);

			}


			// Only embedded rows give the icon a click handler, which clears the search and detail
			// fragments and hands the station to the acknowledgement form.
			if(this.embedded) {
				holder.icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							FragmentManager fragManager = host.getActivity().getSupportFragmentManager();
							for (Fragment fragment : fragManager.getFragments()) {
								if (fragment instanceof ServiceDetailFragment || fragment instanceof FindServicesFragment || fragment instanceof FindServiceMapFragment) {
									FragmentTransaction fragTransaction = fragManager.beginTransaction();
									fragTransaction.remove(fragment);
									// Each removal is committed and one back-stack entry is
									// popped, one fragment at a time, inside the loop.
									fragTransaction.commit();
									fragManager.popBackStack();

								}

								// The tapped station fills the acknowledgement fragment, which
								// stays in the manager while the search screens are removed.
								if (fragment instanceof PmAcknowledgementFragment) {
									((PmAcknowledgementFragment) fragment).fillFromServiceLocation(station);
								}

							}

						} catch (Exception ex) {

							// Any exception is printed and swallowed, so removals already
							// committed in earlier iterations still take effect.
							ex.printStackTrace();
						}
					}

				});
			}


		String State=station.getState();
		String Zip=station.getZip();


		// Every branch gives the same result: status and price text are shown only for expanded
		// stations.
		if(FindServicesFragment.activeTab==null)
        {
            if(station.getExpanded()==false)
            {
                holder.statusText.setVisibility(View.GONE);
                holder.priceText.setVisibility(View.GONE);
            }
            else
            {
                holder.statusText.setVisibility(View.VISIBLE);
                holder.priceText.setVisibility(View.VISIBLE);
            }
        }


        else if(FindServicesFragment.activeTab.equalsIgnoreCase("ViewAllchecked"))
        {
            if(station.getExpanded()==false)
            {
                holder.statusText.setVisibility(View.GONE);
                holder.priceText.setVisibility(View.GONE);
            }
            else
            {
                holder.statusText.setVisibility(View.VISIBLE);
                holder.priceText.setVisibility(View.VISIBLE);
            }
        }
		else
        {
            if(station.getExpanded()==false)
            {
                holder.statusText.setVisibility(View.GONE);
                holder.priceText.setVisibility(View.GONE);
            }
            else
            {
                holder.statusText.setVisibility(View.VISIBLE);
                holder.priceText.setVisibility(View.VISIBLE);
            }
        }
			String price = "";
			// Expanded stations must have at least one fuel price, as the first one is read; other
			// rows keep an empty price and the price text stays hidden.
			if(station.getExpanded()) {
				price = station.getFuelPrices().get(0).getPrice();
			}
			dialectCode = prefs.getString("phhDialectCd","");
			// Dialect "5" picks the Spanish badge and "3" the French one at a fixed 130-pixel
			// width; any other value, including the empty default, uses English.
			if(dialectCode.equalsIgnoreCase("5")) {
				Drawable yourDrawable3 = context.getResources().getDrawable(R.drawable.preferred_spanish);
				holder.preferenceText.setBackground(yourDrawable3);
			} else if(dialectCode.equalsIgnoreCase("3")){
				holder.preferenceText.getLayoutParams().width = 130;
				Drawable yourDrawable2 = context.getResources().getDrawable(R.drawable.preferred_french);
				holder.preferenceText.setBackground(yourDrawable2);
			}else {
				Drawable yourDrawable1 = context.getResources().getDrawable(R.drawable.preferred_english);
				holder.preferenceText.setBackground(yourDrawable1);
			}
			holder.priceText.setText(context.getResources().getString(R.string.price)+" $" + price);
		// Styling follows getPremium, while the flag icon above follows getSponsored, so the two
		// can differ for one station.
		if(bSponsored==true)
		{
			holder.priceText.setTextColor(context.getResources().getColor(R.color.background_text1));
			holder.priceText.setTypeface(holder.priceText.getTypeface(), Typeface.BOLD);
		}
		else
		{
			holder.priceText.setTextColor(context.getResources().getColor(R.color.color_black));
			holder.priceText.setTypeface(holder.priceText.getTypeface(), Typeface.NORMAL);
		}



		// The address is written when either part is present; when both are null the view's text
		// is not touched in this bind.
		if(State!= null || Zip != null)
			holder.addressText.setText(station.getState() + ", " + station.getZip());

		station.getDistance();
        // For country code "US" the row shows getDistance with one label; for any other code it
        // shows getRating with another, and a null countryCode throws here.
        if(countryCode.equalsIgnoreCase("US"))
            holder.distanceText.setText(station.getDistance() + " "+context.getResources().getString(R.string.away1));
        else
            holder.distanceText.setText(station.getRating() + " "+context.getResources().getString(R.string.away2));

		// Embedded rows never show the schedule controls, which the visibility rule further down
		// also enforces.
		if(embedded)
		{
			holder.scheduleIcon.setVisibility(View.GONE);
			holder.secondAppointmentText.setVisibility(View.GONE);
		}

		// In embedded mode the appointment icon opens the details screen; otherwise it and the
		// directions text both open the same maps URL.
		if(embedded) {
			holder.appointmentIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showDetailsFragment(station);
				}
			});
		}
		else {
			holder.directionsText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The destination is read from the row's current adapter position at click
					// time, not from the station captured when the row was bound.
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?saddr=" + latitude + "," + longitude + "&daddr=" + services.get(holder.getAdapterPosition()).getWebsite() + "," + services.get(holder.getAdapterPosition()).getHours()));
					context.startActivity(intent);
				}
			});

			holder.appointmentIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?saddr=" + latitude + "," + longitude + "&daddr=" + services.get(holder.getAdapterPosition()).getWebsite() + "," + services.get(holder.getAdapterPosition()).getHours()));
					context.startActivity(intent);
				}
			});
		}




		if(station.getSelected())
			{
				holder.preferenceText.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.preferenceText.setVisibility(View.GONE);
			}

		// Example: an expanded fuel station hides both schedule controls even when appointments
		// are enabled; a non-expanded station needs appointmentsEnabled and getOpen24Hours to show
		// them.
		holder.scheduleIcon.setVisibility(appointmentsEnabled && station.getOpen24Hours() && !station.getExpanded() && !embedded ? View.VISIBLE : View.GONE);

		holder.secondAppointmentText.setVisibility(appointmentsEnabled && station.getOpen24Hours() && !station.getExpanded() && !embedded ? View.VISIBLE : View.GONE);
		holder.scheduleIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AppCompatActivity) context).getSupportActionBar().hide();
				showBookAppointment(station);
			}
		});

		holder.secondAppointmentText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AppCompatActivity) context).getSupportActionBar().hide();
				showBookAppointment(station);
			}
		});

		// Tapping anywhere on the row opens the details screen in every mode.
		holder.rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				showDetailsFragment(station);
			}
		});



	}
    /**
     * Collects the hides and the add in one transaction, so the detail screen is hidden and the
     * vehicle picker shown in a single step that Back undoes together.
     */
    private void showBookAppointment(ServiceStation station) {
        FragmentTransaction ft = host.getActivity().getSupportFragmentManager().beginTransaction();
        FragmentManager fragManager = host.getActivity().getSupportFragmentManager();
        for (Fragment fragment : fragManager.getFragments()) {
            if (fragment instanceof ServiceDetailFragment) {
                ft.hide(fragment);

            }
        }

        ft.add(R.id.activity_base_frame_for_fragments, MultipleVehicleFragment.newInstance(station));

        ft.addToBackStack((String) null);
        ft.commit();
    }
	/**
	 * Uses the dialectCode left by the most recent bind, together with the adapter's location and
	 * flags, as arguments for the detail fragment.
	 */
	private void showDetailsFragment(ServiceStation station)
	{
		FragmentTransaction ft = host.getActivity().getSupportFragmentManager().beginTransaction();
		FragmentManager fragManager = host.getActivity().getSupportFragmentManager();
		for (Fragment fragment : fragManager.getFragments())
		{
			if (fragment instanceof FindServicesFragment )
			{
				ft.hide(fragment);
			}
		}
		// Outside inline mode the details fill the activity's base frame and carry the embedded
		// flag; inline mode uses the find-service root container and passes true plus locationKey
		// instead.
		if (!inlineMode)
		{
			ft.add(R.id.activity_base_frame_for_fragments, ServiceDetailFragment.newInstance(station, appointmentsEnabled, latitude, longitude, chevronEnabled, shellEnabled, embedded, dialectCode, "", countryCode));

		}
		else
		{
			ft.add(R.id.activity_find_service_root, ServiceDetailFragment.newInstance(station, appointmentsEnabled, latitude, longitude, true, chevronEnabled, shellEnabled, locationKey, dialectCode, "", countryCode));

		}
		ft.addToBackStack((String) null);
		ft.commit();
	}

	@Override
	public int getItemCount()
	{
		// Reflects the list's current size, so the list must not change without a matching notify
		// call.
		return services.size();
	}

	/**
	 * Looks up all row views once per holder, so binding only sets their content.
	 */
	class ServiceViewHolder extends RecyclerView.ViewHolder
	{
		//Declare ViewHolder here
		TextView directionsText, appointmentText, secondAppointmentText, prohibitedText;
		View rowView;
		ImageView icon;
		TextView nameText;
		ImageView scheduleIcon;
		ImageView appointmentIcon;
		TextView distanceText;
		TextView addressText;
		ImageView flagIcon;
		TextView priceText;
		TextView statusText;
		TextView preferenceText;


		ServiceViewHolder(View v)
		{
			super(v);
			//Initialise ViewHolder here
			rowView = v.findViewById(R.id.rowview_find_services);
			icon = (ImageView)v.findViewById(R.id.findplaces_rowview_icon);
			nameText = (TextView)v.findViewById(R.id.name_textview);
			scheduleIcon = (ImageView)v.findViewById(R.id.rowview_find_places_tv_schedule_appointmnt);
			appointmentIcon=(ImageView)v.findViewById((R.id.appoiment1));

			distanceText = (TextView)v.findViewById(R.id.distance_textview);
			addressText=(TextView)v.findViewById(R.id.txtaddress);
            flagIcon = (ImageView)v.findViewById(R.id.wexstationflag_imageview);
			priceText = (TextView)v.findViewById(R.id.txtprice);
			// The status view is looked up with an id from a different package's R class, so it is
			// null unless this layout contains a view with that id.
			statusText = (TextView)v.findViewById(abbi.io.abbisdk.R.id.text);
			preferenceText = (TextView)v.findViewById(R.id.imgpref);
			appointmentText = (TextView)v.findViewById(R.id.txtappoinment);
			directionsText = (TextView)v.findViewById(R.id.txt_directions);
			secondAppointmentText = (TextView)v.findViewById(R.id.txtappoinment1);
			prohibitedText = (TextView)v.findViewById(R.id.txtProhabited);

		}
	}
	@Override
	public long getItemId( int position )
	{
		// With stable ids enabled, the id follows the position, so moving a station in the list
		// changes its id.
		return position;
	}
	@Override
	public int getItemViewType( int position )
	{
		// Returning the position gives every row its own view type, so a holder is only reused for
		// the same position.
		return position;
	}
}
