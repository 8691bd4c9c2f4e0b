/*
 * Lists trips in a RecyclerView, rendering every position except the last as a trip row and the
 * last as a footer. Trip rows show type and direction icons, start and end addresses from
 * NetworkUtils.buildAddressLines, and the distance with a unit chosen from the stored corpCode
 * preference. Row and trash taps go to the TripClickListener given to setListener, which receives
 * the adapter position to index into the same list.
 */
package obronor.elementfleet.tech.obronor.addtrip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;

import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;

public class TripLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<Trip> trips;
    private SharedPreferences prefs;

    TripLogAdapter(Context context, ArrayList<Trip> trips) {

        this.context = context;
        this.trips = trips;
        // Opened once here and read on every bind, so a changed corpCode takes effect on the next
        // bind.
        prefs = context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 1 gets the footer layout; every other type gets a trip row.
        if(viewType == 1) {
            View newView = LayoutInflater.from(context).inflate(R.layout.trip_log_recycler_item_footer_view, parent, false);
            return new FooterViewHolder(newView);
        }

        View newView = LayoutInflater.from(context).inflate(R.layout.trip_logs_recycler_item, parent, false);
        return new TripViewHolder(newView);
    }

    // The last item is shown as the footer.
    @Override
    public int getItemViewType(int position) {

        // With n trips, index n-1 gets footer type 1 and its Trip data is never shown. An empty
        // list produces no items at all.
        if(position == trips.size() - 1)
            return 1;

        return 2;
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof TripViewHolder) {

            TripViewHolder tripViewHolder = (TripViewHolder) holder;

            tripViewHolder.tripTypeIcon.setImageResource(trips.get(position).getTripTypeIconRes());
            tripViewHolder.directionIcon.setImageResource(trips.get(position).getDirectionIconRes());

            // Index 0 is used as the start address and index 1 as the end. An empty entry shows
            // the location-unavailable text instead.
            String [] location = NetworkUtils.buildAddressLines(trips.get(position));

            if (!location[0].isEmpty()) {

                tripViewHolder.startLocationText.setText(location[0]);
            } else {
                tripViewHolder.startLocationText.setText(context.getString(R.string.location_unavalilable));
            }

            if (!location[1].isEmpty()) {

                tripViewHolder.endLocationText.setText(location[1]);
            } else {
                tripViewHolder.endLocationText.setText(context.getString(R.string.location_unavalilable));
            }

            String distance = trips.get(position).getDistance();
            String units="";

            // A missing preference falls back to the key's own name, which does not match CA, so
            // distance defaults to miles. The match is case-insensitive.
            String sharedPrefcorpCode= prefs.getString("corpCode","corpCode");
            if (sharedPrefcorpCode.equalsIgnoreCase("CA"))
                units="km";
            else
                units="miles";

            // The number and unit are split over two lines.
            tripViewHolder.distanceText.setText(String.valueOf(trips.get(position).getDistance())+"\n"+units);
            // The delete drawable is set as the background, not as the image.
            tripViewHolder.trashIcon.setBackgroundResource(trips.get(position).getDeleteIconRes());
        }
        else if( holder instanceof FooterViewHolder ) {
            // The footer binds no data; its layout is static.
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

        }
    }

    public class TripViewHolder extends RecyclerView.ViewHolder    {

        private final ImageView tripTypeIcon;
        private final ImageView directionIcon;
        private final TextView startLocationText;
        private final TextView endLocationText;
        private final TextView distanceText;
        private final ImageView trashIcon;
        private final RelativeLayout tripLayout;

        TripViewHolder(View itemView) {

            super(itemView);

            tripTypeIcon = (ImageView) itemView.findViewById(R.id.tripTypeIconImageView);
            directionIcon = (ImageView) itemView.findViewById(R.id.tripDirectionIconImageView);
            startLocationText = (TextView) itemView.findViewById(R.id.startTripLocationTextView);
            endLocationText = (TextView) itemView.findViewById(R.id.endTripLocationTextView);
            distanceText = (TextView) itemView.findViewById(R.id.tripDistanceTextView);
            trashIcon = (ImageView) itemView.findViewById(R.id.tripTrashImageView);
            tripLayout = (RelativeLayout) itemView.findViewById(R.id.layout_trip);

            // Delete taps are reported without the click lock used for row taps.
            trashIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {

                        listener.onDeleteClick(v, getAdapterPosition());
                    }
                }
            });

            tripLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {

                        listener.onItemClick(v, getAdapterPosition());
                        // Both targets are disabled after the listener runs, so repeated taps
                        // within the next 2000 ms reach neither listener method.
                        tripLayout.setClickable(false);
                        trashIcon.setClickable(false);

                        // Re-enable clicks after 2 seconds
                        Handler handler = new Handler();
                        // The Handler is bound to the thread that handles the click, so the
                        // re-enable runs there. If the holder is recycled in the meantime, the
                        // timer still re-enables the views it captured.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                tripLayout.setClickable(true);
                                trashIcon.setClickable(true);
                            }
                        }, 2000);
                    }

                }
            });
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {

        FooterViewHolder(View itemView) {
            super(itemView);
        }

    }

    public interface TripClickListener {

        void onItemClick(View view, int position);
        void onDeleteClick(View view, int position);
    }
    /**
     * Null until setListener is called; both click handlers check for it and ignore taps until
     * then.
     */
    private TripClickListener listener;
    void setListener(TripClickListener listener) {

        this.listener = listener;
    }
}
