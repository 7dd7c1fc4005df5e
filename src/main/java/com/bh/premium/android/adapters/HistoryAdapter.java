/*
 * Shows each recorded ride as one row of a RecyclerView, with its map snapshot, title, date, start
 * and end addresses, ride figures, upload status and a hidden panel of options. onBindViewHolder
 * fills a row from a History and wires its clicks. Start and end addresses are taken from stored
 * text, or looked up by GetAddressTask from the first and last route point or from decoded
 * polylines. A long press sets the row's flag in isShowingButtons and slides the options panel in;
 * Cancel slides it out. Delete removes the database record and the snapshot file, then drops the
 * route and its flag from both lists and tells the listener through onChangeAdapter.
 */
package com.bh.premium.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bh.premium.android.DBManager;
import com.bh.premium.android.R;
import com.bh.premium.android.Util;
import com.bh.premium.android.models.History;
import com.bh.premium.android.models.RoutePoint;
import com.bh.premium.android.util.GetAddressTask;
import com.bh.premium.android.views.RideInfoCell;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    private int itemLayout;
    private ArrayList<History> routes;
    /**
     * One flag per entry of routes, kept at the same index; true while that row's options panel is
     * shown, so the panel state survives rebinding and recycling.
     */
    private ArrayList<Boolean> isShowingButtons;
    private OnItemCLickListener mItemClickListener;
    /**
     * Taken from the parent in onCreateViewHolder, so it is set before the first bind reads it for
     * files, preferences, the vibrator and animations.
     */
    private Context mContext;
    private DBManager db;
    /**
     * Set by a long press so that the click which follows it is ignored instead of opening the
     * route.
     */
    private boolean longClick;

    /**
     * When true, distance and maximum speed are shown converted to miles; when false, the stored
     * kilometre values are shown as they are.
     */
    private boolean boolUserUnit;

    public HistoryAdapter(ArrayList<History> objects, int itemLayout, boolean boolUserUnit) {
        this.routes = objects;
        isShowingButtons = new ArrayList<>();
        this.itemLayout = itemLayout;
        this.boolUserUnit = boolUserUnit;
    }

    public void setOnItemClickListener(OnItemCLickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }


    /**
     * The layout is the itemLayout resource given to the constructor, inflated without attaching
     * so RecyclerView can add the row itself.
     */
    public HistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        mContext = parent.getContext();
        return new HistoryAdapter.ViewHolder(view);
    }

    /**
     * The new list replaces the old one, and its flags the old flags: one false flag per item, so
     * isShowingButtons has an entry at every index that onBindViewHolder reads.
     */
    public void addAll(ArrayList<History> data) {
        this.routes = data;
        isShowingButtons.clear();
        for (int i = 0; i < this.routes.size(); i++) {
            isShowingButtons.add(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final History route = routes.get(position);

        // The row's frame carries its History as a tag, so code that holds only the view can reach
        // the route.
        holder.frItem.setTag(route);
        if (isShowingButtons.get(position)) {
            holder.llOptions.setVisibility(View.VISIBLE);
        } else {
            holder.llOptions.setVisibility(View.INVISIBLE);
        }
        // decodeFile returns null when the snapshot file is missing or can't be decoded. The image
        // is then cleared, so a recycled row shows no other route's snapshot.
        Bitmap bmp = BitmapFactory.decodeFile(mContext.getFilesDir() + "/" + route.getSnapshot());
        holder.ivSnapshot.setImageBitmap(bmp);
        // The snapshot gets a transition name unique to its position because that ImageView is
        // passed to onItemClick as the shared view.
        holder.ivSnapshot.setTransitionName("route" + position);
        holder.tvDatatime.setText(route.getDatatime());

        if( ! TextUtils.isEmpty( route.getTitle())) {
            holder.tvTitle.setText(route.getTitle());
        } else {
            holder.tvTitle.setText(R.string.route_name);
        }
        GetAddressTask getAddressTask;
        // Both address views are cleared first: a recycled row would otherwise keep the last
        // route's addresses while a lookup runs, or when no address can be found.
        holder.tvStart.setText("");
        holder.tvDestination.setText("");
        ArrayList<RoutePoint> routePoints = route.getRoutePoints();
        ArrayList<String> polylines = route.getPolylines();
        // At least two recorded points are needed for this branch; with zero or one point the
        // addresses come from the polylines instead.
        if (routePoints != null && routePoints.size() > 1) {

            if (TextUtils.isEmpty(route.getStartAddress())) {
                Location location = routePoints.get(0).getLocation();
                // The last argument is 0 for the start view and 1 for the destination view; the
                // lookup runs on the thread pool so binding is not held up.
                getAddressTask = new GetAddressTask(mContext, holder.tvStart, route, 0);
                getAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
            } else {
                holder.tvStart.setText(route.getStartAddress());
            }

            if (TextUtils.isEmpty(route.getEndAddress())) {
                Location location = routePoints.get(routePoints.size() - 1).getLocation();
                getAddressTask = new GetAddressTask(mContext, holder.tvDestination, route, 1);
                getAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
            } else {
                holder.tvDestination.setText(route.getEndAddress());
            }

        } else {
            // Polylines are a fallback: the start is the first point of the first decoded polyline
            // and the end is the last point of the last one, which is the same polyline when there
            // is only one.
            if (polylines != null && polylines.size() > 0) {

                List<LatLng> firstPath = Util.decodePoly(route.getPolylines().get(0));
                List<LatLng> lastPath = Util.decodePoly(route.getPolylines().get(route.getPolylines().size() - 1));
                // If either decoded path is empty, neither address is looked up and both views
                // stay blank.
                if ((firstPath.size() > 0) && (lastPath.size() > 0)) {
                    if (TextUtils.isEmpty(route.getStartAddress())) {
                        LatLng pos = firstPath.get(0);
                        Location location = new Location("start");
                        location.setLatitude(pos.latitude);
                        location.setLongitude(pos.longitude);

                        getAddressTask = new GetAddressTask(mContext, holder.tvStart, route, 0);
                        getAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
                    } else {
                        holder.tvStart.setText(route.getStartAddress());
                    }

                    if (TextUtils.isEmpty(route.getEndAddress())) {
                        LatLng pos = lastPath.get(lastPath.size() - 1);
                        Location location = new Location("end");
                        location.setLatitude(pos.latitude);
                        location.setLongitude(pos.longitude);
                        getAddressTask = new GetAddressTask(mContext, holder.tvDestination, route, 1);
                        getAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);

                    } else {
                        holder.tvDestination.setText(route.getEndAddress());
                    }
                }
            } else {
                // With no usable points and no polylines, both address views show the no-routes
                // text.
                holder.tvStart.setText(R.string.no_routes_found);
                holder.tvDestination.setText(R.string.no_routes_found);
            }
        }
        holder.seq = route.getSeq();

        // Locale.US keeps a dot as the decimal separator, and %.1f keeps one decimal, so a
        // converted value of 7.66 is shown as 7.7.
        if (boolUserUnit) {
            holder.icDistance.setUnit("mi");
            holder.icSpeedMax.setUnit("mi/h");

            holder.icDistance.setValue(String.format(Locale.US, "%.1f",Util.KmToMiles(Float.valueOf(route.getDistance()))));
            holder.icSpeedMax.setValue(String.format(Locale.US, "%.1f",Util.KmToMiles(Float.valueOf(route.getSpeed_max()))));
        } else {
            holder.icDistance.setUnit("Km");
            holder.icSpeedMax.setUnit("Km/h");

            holder.icDistance.setValue(route.getDistance());
            holder.icSpeedMax.setValue(route.getSpeed_max());
        }
        holder.icPowerAvg.setUnit("W");

        // Trip time is shown without a unit label.
        holder.icTripTime.setUnitVisivility(View.GONE);

        holder.icPowerAvg.setValue(route.getPower_avg());
        holder.icTripTime.setValue(route.getTrip_time());

        holder.frItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener reads the position captured at bind time; a tap is dropped while
                // the options panel is open or when it is the click that ends a long press.
                if (longClick || isShowingButtons.get(position)) {
                    longClick = false;
                } else {
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(position, routes.get(position), view.findViewById(R.id.iv_snapshot));
                    }
                }
            }
        });

        holder.frItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only a hidden panel is animated in, so a second long press on an open row does
                // nothing more than set longClick.
                if (!isShowingButtons.get(position)) {
                    Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(200);
                    isShowingButtons.set(position, true);
                    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The panel is made visible only when the slide-in ends; the flag is
                            // set earlier so a rebind during the animation already shows it.
                            holder.llOptions.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    holder.llOptions.startAnimation(animation);
                }
                // Returning false lets the View still deliver a click when the finger lifts, and
                // this flag makes the click listener swallow that one click.
                longClick = true;
                return false;
            }
        });

        holder.frCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before the animation so any rebind during the slide-out
                // already binds the panel as hidden.
                isShowingButtons.set(position, false);
                Animation animation = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_out_right);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        holder.llOptions.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                holder.llOptions.startAnimation(animation);

            }
        });

        holder.frDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowingButtons.set(position, false);
                Animation animation = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_out_right);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        holder.llOptions.setVisibility(View.INVISIBLE);
                        // The snapshot file is deleted, and the row removed, only when borrarRuta
                        // reports success; a failed database delete leaves the row in place.
                        if (borrarRuta(route.getSeq())) {
                            File snapshot = null;
                            File filesDir = mContext.getFilesDir();
                            try {
                                snapshot = new File(filesDir, route.getSnapshot());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            boolean deleted = false;
                            if (snapshot != null) {
                                deleted = snapshot.delete();
                            }
                            // The position captured at bind time may have moved since (another
                            // row deleted first), so the route is looked up in the list before
                            // removing. Its flag goes with it, and notifyDataSetChanged rebinds
                            // every row with fresh positions.
                            int index = routes.indexOf(route);
                            if (index >= 0) {
                                // The log tag records whether the file delete succeeded, with the
                                // full snapshot path as the message.
                                Log.i(deleted ? "File deleted" : "File not deleted", filesDir.getPath() + "/" + route.getSnapshot());
                                routes.remove(index);
                                isShowingButtons.remove(index);
                                HistoryAdapter.this.notifyDataSetChanged();
                                mItemClickListener.onChangeAdapter();
                            }
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                holder.llOptions.startAnimation(animation);
            }
        });

        // A non-empty access token saved under user_info is required before the upload area is
        // shown at all.
        String token = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("accessToken", null);

        // While the route is being checked, the progress bar replaces the status text.
        if( ! route.isChecking() ) {
            holder.stravaProgressBar.setVisibility(View.GONE);
            holder.mTextViewStravaState.setVisibility(View.VISIBLE);
        } else {
            holder.stravaProgressBar.setVisibility(View.VISIBLE);
            holder.mTextViewStravaState.setVisibility(View.GONE);
        }

        // Unlike the address code, a single recorded point is enough here; a route with only
        // polylines never shows the upload area.
        if (!TextUtils.isEmpty(token) && route.getRoutePoints() != null && route.getRoutePoints().size() > 0) {
            holder.relativeStravaInfo.setVisibility(View.VISIBLE);
            holder.relativeStravaInfo.setEnabled(true);

            // Both ids set shows the OK label and disables the area; an upload id alone shows the
            // check label; any other combination, including an activity id without an upload id,
            // shows the upload label.
            if (!TextUtils.isEmpty(route.getStravaUploadId()) && !TextUtils.isEmpty(route.getStravaActivityId())) {
                holder.mTextViewStravaState.setText(R.string.label_ok);
                holder.relativeStravaInfo.setEnabled(false);
            } else if( ! TextUtils.isEmpty(route.getStravaUploadId()) && TextUtils.isEmpty(route.getStravaActivityId()) ) {
                holder.mTextViewStravaState.setText(R.string.label_check);
            } else {
                holder.mTextViewStravaState.setText(R.string.label_upload);
            }
        } else {
            holder.relativeStravaInfo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens a new DBManager, deletes the record with the given id and closes the database in
     * finally; the result is false only when a SQLException is thrown, and true otherwise.
     */
    private boolean borrarRuta(int id) {
        db = new DBManager(mContext);
        boolean ret = true;
        try {
            db.openDataBase();
            db.deleteData(id);

        } catch( SQLException ex ) {
            ret = false;
            ex.printStackTrace();
        } finally {
            db.close();
        }

        return ret;
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout frItem;
        public FrameLayout frDelete;
        public FrameLayout frCancel;
        public LinearLayout llOptions;
        public ImageView ivSnapshot;
        public TextView tvDatatime;
        public TextView tvTitle;
        public TextView tvStart;
        public TextView tvDestination;
        public RideInfoCell icDistance, icSpeedMax, icPowerAvg, icTripTime;
        /**
         * Filled with the route's seq on every bind, so it always matches the route currently
         * shown in this holder.
         */
        public int seq;

        private TextView mTextViewStravaState;
        private RelativeLayout relativeStravaInfo;
        private ProgressBar stravaProgressBar;

        public ViewHolder(View itemView) {
            super(itemView);

            frItem = itemView.findViewById(R.id.fr_item);
            frDelete = itemView.findViewById(R.id.fr_delete);
            frCancel = itemView.findViewById(R.id.fr_cancel);
            llOptions = itemView.findViewById(R.id.ll_options);
            ivSnapshot = itemView.findViewById(R.id.iv_snapshot);
            tvDatatime = itemView.findViewById(R.id.tv_datatime);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvStart = itemView.findViewById(R.id.tv_start);
            tvDestination = itemView.findViewById(R.id.tv_destination);
            icDistance = itemView.findViewById(R.id.ic_distance);
            icSpeedMax = itemView.findViewById(R.id.ic_speed_max);
            icPowerAvg = itemView.findViewById(R.id.ic_power_avg);
            icTripTime = itemView.findViewById(R.id.ic_trip_time);

            mTextViewStravaState = itemView.findViewById(R.id.textViewStravaState);
            relativeStravaInfo = itemView.findViewById(R.id.relativeStravaInfo);
            stravaProgressBar = itemView.findViewById(R.id.progressBarStrava);
            // Hidden until a bind finds the route in its checking state.
            stravaProgressBar.setVisibility(View.GONE);

            relativeStravaInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mItemClickListener != null) {
                        // This listener is set once per holder, so it reads the adapter position
                        // at click time to get the route the holder shows now.
                        int position = getAdapterPosition();
                        mItemClickListener.onButtonClick(position, routes.get(position), view);
                    }
                }
            });
        }
    }

    /**
     * onChangeAdapter is called after a route has been deleted and removed from the list.
     */
    public interface OnItemCLickListener {
        void onItemClick(int position, History route, View shared);

        void onButtonClick(int position, History route, View button);

        void onChangeAdapter();
    }
}
