/*
 * Lets the user plan a route on a map and hands it to the hosting activity. Map taps, steered by
 * the selected flag, add points to localListPlanPoint, which keeps the start at index 0 and the
 * destination at the last index, with intermediates in between. Each change rebuilds the markers
 * with situarMarcas. Once both ends exist, dibujarRuta builds a Directions URL; DownloadRouteTask
 * fetches it and ParserTask decodes the returned polylines, sums their length and draws them.
 * GetAddressTask reverse-geocodes the two ends into the text fields. Confirming copies the plan
 * into AppClass and calls onRouteSelectionFinished(true); declining nulls the AppClass plan and
 * calls it with false.
 */
package com.bh.premium.android.fragments;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.transition.Slide;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.DirectionsJSONParser;
import com.bh.premium.android.R;
import com.bh.premium.android.Util;
import com.bh.premium.android.interfaces.MenuOptionsInteraction;
import com.bh.premium.android.util.MyToast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Serves as its own listener for map taps, marker taps, info-window taps and the five clickable
 * views, so all plan edits run on the UI thread through these callbacks. onAttach must have
 * succeeded, and the map must be ready, before any plan edit: the edits use the listeners and call
 * map.clear.
 */
public class RouteSelectionFragment extends Fragment implements GoogleMap.OnMyLocationChangeListener,
        GoogleMap.OnMapClickListener,
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        View.OnClickListener {

    private static String TAG = RouteSelectionFragment.class.getSimpleName();

    /**
     * These codes serve both as the selectedFlag value picked in onClick and as the option
     * argument of fillMarkerOptions.
     */
    private final static int START_FLAG_SELECTED = 1;
    private final static int DESTINATION_FLAG_SELECTED = 2;
    private final static int INTERMEDIATE_FLAG_SELECTED = 3;

    /**
     * These defaults are replaced in onCreateView by localized strings. Marker titles are built
     * from these fields and later compared with them, so both sides always use the same text.
     */
    private static String LABEL_START = "Start";
    private static String LABEL_DESTINATION = "Destination";
    private static String LABEL_INTERMEDIATE = "Intermediate";

    /**
     * The map is reached asynchronously through fragmentMapLayer; map stays null until onMapReady,
     * or for good if Play services are missing.
     */
    SupportMapFragment fragmentMapLayer       = null;
    GoogleMap          map                    = null;
    /**
     * Tell whether index 0 holds the start and whether the last index holds the destination.
     * situarMarcas, the URL builder and the title-to-index mapping all depend on these two flags.
     */
    private boolean     boolDestSet = false;
    private boolean     boolStartSet = false;
    /**
     * Each point is paired with a Float. onMapClick stores 0 for a start and -1 for the
     * destination and intermediates; readjustMarkers stores 0 for any dragged point. After
     * onMapReady, onResume or a confirm, this may be the same list object as
     * selfApp.listPlanPoint, so edits reach AppClass directly.
     */
    public  ArrayList<Pair<LatLng, Float>> localListPlanPoint            = new ArrayList<>();
    /**
     * True from a tap on the intermediate flag until the next map tap, which then appends a new
     * intermediate. Later taps with the flag still selected move the last intermediate instead.
     */
    private boolean         isAddingNewIntermediate = false;
    private ArrayList<String> localRoutingPolylines = new ArrayList<>();
    private ArrayList<LatLng> localRoutingPoints    = new ArrayList<>();
    /**
     * Both hold kilometres, computed in ParserTask.onPostExecute; distance-to-go starts equal to
     * the plan distance.
     */
    private float   localFloatPlanDistance;
    private float   localFloatDistanceToGo;
    /**
     * -1 means no flag is chosen, so map taps place nothing. Its initial value 0 matches no flag
     * either.
     */
    private int     selectedFlag;
    /**
     * Read from the "MODE" argument; it stays 0 when no arguments were set.
     */
    private int modeSelection;
    TextView tvStart;
    TextView tvDestination;
    TextView tvDistance;
    TextView tvKm;

    RelativeLayout rlStartFlag;
    RelativeLayout rlIntermediateFlag;
    RelativeLayout rlDestinationFlag;

    FrameLayout flNoRoute;
    FrameLayout flSelectedRoute;
    private ProgressDialog mProgressDialog;
    // The route's download, then its parse; a newer route cancels it, so only the latest is drawn
    private AsyncTask<String, ?, ?> routeTask;

    private AppClass      selfApp;

    /**
     * Both are set in onAttach and nulled in onDetach; onButtonPressed checks mListener before
     * use.
     */
    private OnRouteSelectionFragmentInteractionListener mListener;
    private MenuOptionsInteraction menuListener;
    private View rootView;

    /**
     * Kept so the info-window adapter in startMap can inflate its layout.
     */
    private LayoutInflater inflater;

    public interface OnRouteSelectionFragmentInteractionListener {
        void onRouteSelectionFinished(boolean goSelectedRoute);
    }

    public RouteSelectionFragment() {
    }

    /**
     *  Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RouteSelectionFragment.
     */
    public static RouteSelectionFragment newInstance(int mode) {
        // The mode travels in the arguments bundle under "MODE" so that onCreate can read it back.
        RouteSelectionFragment fragment = new RouteSelectionFragment();
        Bundle args = new Bundle();
        args.putInt("MODE",mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One right-edge Slide of 500 ms serves as both enter and exit transition.
        Slide transition = new Slide(Gravity.RIGHT);
        transition.setDuration(500);
        setEnterTransition(transition);
        setExitTransition(transition);
        // The fragment is already attached when onCreate runs, so getActivity() is available here.
        selfApp = ((AppClass) getActivity().getApplication());
        if (getArguments() != null)
            modeSelection = getArguments().getInt("MODE");
    }

    /**
     * Turns competitor mode off when it is on; when it is off, the call changes nothing.
     */
    public void checkCompetitorMode(){
        if(selfApp.competitorMode)
            selfApp.competitorMode = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.inflater = inflater;
        // A root view kept from an earlier call is removed from its old parent before a new one is
        // inflated and replaces it.
        if( rootView != null){
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if( parent != null){
                parent.removeView( rootView);
            }
        }
        LABEL_START = getString(R.string.route_selection_start);
        LABEL_DESTINATION = getString(R.string.route_selection_destination);
        LABEL_INTERMEDIATE = getString(R.string.route_selection_intermediate);
        try{
            rootView = inflater.inflate(R.layout.fragment_route_selection, container, false);
            tvStart = rootView.findViewById(R.id.tv_start);
            tvDestination = rootView.findViewById(R.id.tv_destination);
            tvDistance = rootView.findViewById(R.id.tv_distance);
            tvKm = rootView.findViewById(R.id.tv_km);

            // boolUserUnit picks miles; the same choice is made again when ParserTask writes the
            // distance.
            if(selfApp.selfAppConfigure.boolUserUnit){
                tvKm.setText("mi");
            }else {
                tvKm.setText("KM");
            }

            rlStartFlag = rootView.findViewById(R.id.rl_start_flag);
            rlStartFlag.setOnClickListener(this);
            rlIntermediateFlag = rootView.findViewById(R.id.rl_intermediate_flag);
            rlIntermediateFlag.setOnClickListener(this);
            // Every touch event on this flag, not only a finished tap, sets it pressed and runs
            // onClick. Returning true consumes the event, so the view's own click handling does
            // not fire as well. The pressed state stays on until another flag is chosen or an
            // intermediate is placed.
            rlIntermediateFlag.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    rlIntermediateFlag.setPressed(true);
                    rlIntermediateFlag.performClick();
                    return true;
                }
            });
            rlDestinationFlag = rootView.findViewById(R.id.rl_destination_flag);
            rlDestinationFlag.setOnClickListener(this);

            flNoRoute = rootView.findViewById(R.id.fl_no_route);
            flSelectedRoute = rootView.findViewById(R.id.fl_selected_route);
            flNoRoute.setOnClickListener(this);
            flSelectedRoute.setOnClickListener(this);
            // The confirm button stays disabled until ParserTask finds at least one route
            // polyline.
            flSelectedRoute.setEnabled(false);


            Typeface tf = Typeface.createFromAsset(getContext().getAssets(),"fonts/Roboto-Medium.ttf");
            tvDistance.setTypeface(tf);

            // Without Play services an error dialog is shown (request code 10), and getMapAsync is
            // never called, so map stays null.
            int errorCode= GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getBaseContext());
            //If gotten result from the method, it is not available.
            if(errorCode !=  ConnectionResult.SUCCESS){
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), 10);
                errorDialog.show();
            }else{

                fragmentMapLayer = (SupportMapFragment) getChildFragmentManager()
                        .findFragmentById(R.id.fragmentMapLayer);
                fragmentMapLayer.getMapAsync(this);
            }
        }catch (InflateException e) { }

        return rootView;
    }

    /**
     * Passing true confirms the plan and false leaves without one. Confirming only acts when both
     * ends are set and there are at least two points; otherwise the press is ignored.
     */
    public void onButtonPressed(boolean option) {
        if (mListener != null) {
            if(option && boolDestSet && boolStartSet && localListPlanPoint.size() > 1) {
                //Put the list of planned route point into AppClass
                selfApp.listPlanPoint = localListPlanPoint;
                selfApp.RoutingPolylines = localRoutingPolylines;
                selfApp.RoutingPoints = localRoutingPoints;
                selfApp.floatPlanDistance = localFloatPlanDistance;
                selfApp.floatDistanceToGo = localFloatDistanceToGo;
                // The pass point and the competitor distance are reset with each newly confirmed
                // plan.
                selfApp.RoutingPassPoint = null;
                selfApp.floatCompetitorDistanceToGo = 0;
                // -1 leaves the current opMode as it is; any other mode becomes the new opMode.
                if (modeSelection != -1) {
                    selfApp.opMode = modeSelection;
                }
                mListener.onRouteSelectionFinished(true);
            }else if (!option){
                // In competitor mode the user is asked first. Yes turns competitor mode off and
                // finishes without a route; No only closes the dialog and leaves the map in place.
                if(!selfApp.competitorMode) {
                    finishWithoutRoute();
                }else {
                    showCompetitorAlertDialog();
                }
            }
        }
    }

    /**
     * Drops the plan and leaves without a route. Leaving GPS mode this way falls back to manual.
     */
    private void finishWithoutRoute() {
        // Only the AppClass copies are dropped; the local list and the markers on this map stay as
        // they are.
        selfApp.listPlanPoint = null;
        selfApp.RoutingPolylines = null;
        selfApp.RoutingPoints = null;
        selfApp.floatPlanDistance = 0;
        selfApp.floatDistanceToGo = 0;
        if(modeSelection == RideFragment.OP_MODE_GPS)
            selfApp.opMode = RideFragment.OP_MODE_MANUAL;
        mListener.onRouteSelectionFinished(false);
    }

    private void showCompetitorAlertDialog(){
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.message_no_competitor_check_title)
                .setMessage(R.string.message_no_competitor_check_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        selfApp.competitorMode = false;
                        finishWithoutRoute();
                    }})
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //esto simplemente hace que se cierre y pueda ver el som mapa
                    }})
                .show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement both interfaces; otherwise attaching throws at once, rather than
        // later when a callback is needed.
        if (context instanceof OnRouteSelectionFragmentInteractionListener) {
            mListener = (OnRouteSelectionFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnRouteSelectionFragmentInteractionListener");
        }
        if (context instanceof MenuOptionsInteraction) {
            menuListener = (MenuOptionsInteraction) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement MenuOptionsInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        menuListener = null;
    }

    /**
     * Returning false keeps the map's default behaviour of centring on the marker and opening its
     * info window. That info window is the way to remove a marker.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        String markerTitle = marker.getTitle();
        int markerNumber;
        // Removing index 0 shifts every other point down by one; situarMarcas then rebuilds all
        // titles from the new indices.
        if(markerTitle.equals(LABEL_START)){
            localListPlanPoint.remove(0);
            boolStartSet = false;
        }else if( markerTitle.equals(LABEL_DESTINATION) ) {
            localListPlanPoint.remove(localListPlanPoint.size() - 1);
            // Cleared as for the start, so the next destination is added, not put in the last point's place
            boolDestSet = false;
        }else {
            // Intermediate titles carry the number situarMarcas gave them. When a start exists the
            // number is the list index; otherwise it is the index plus one, so it is shifted back
            // by one here. Example: with no start and points [A, B, D], B is titled "Intermediate
            // 2" and sits at index 1. The bound is checked on the shifted index.
            markerNumber = Integer.valueOf(markerTitle.replace(LABEL_INTERMEDIATE + " ", ""));
            int index = markerNumber;
            if( !boolStartSet && markerNumber > 0)
                index--;
            if(index < localListPlanPoint.size()) {
                localListPlanPoint.remove(index);
            }
        }
        // situarMarcas clears the old polyline with the markers. dibujarRuta draws a new one only
        // while both ends are still set, so after removing an end no route is shown.
        situarMarcas();
        dibujarRuta();
        // Clearing the flag selection means the next map tap places nothing until the user picks a
        // flag again.
        selectedFlag=-1;
        isAddingNewIntermediate = false;
        rlStartFlag.setSelected(false);
        rlIntermediateFlag.setSelected(false);
        rlDestinationFlag.setSelected(false);
        rlIntermediateFlag.setPressed(false);

    }

    /**
     * Called at the end of a drag. It replaces the dragged marker's point in place, keeping its
     * list position, and re-geocodes the start or destination text when an end moved.
     */
    private void readjustMarkers(Marker marker){
        String markerTitle = marker.getTitle();
        int markerNumber;
        Location location;
        if(markerTitle.equals(LABEL_START)){
            localListPlanPoint.remove(0);
            // The start is replaced, not inserted, so the list length is unchanged and no other
            // point's index moves.
            localListPlanPoint.add(0, new Pair(marker.getPosition(), Float.valueOf(0)));
            location = new Location("Start");
            location.setLatitude(marker.getPosition().latitude);
            location.setLongitude(marker.getPosition().longitude);
            new GetAddressTask(getContext(), true).execute(location);
        }else if(markerTitle.equals(LABEL_DESTINATION)){
            localListPlanPoint.remove(localListPlanPoint.size() - 1);
            localListPlanPoint.add(new Pair(marker.getPosition(), Float.valueOf(0)));
            location = new Location("Dest");
            location.setLatitude(marker.getPosition().latitude);
            location.setLongitude(marker.getPosition().longitude);
            new GetAddressTask(getContext(), false).execute(location);
        }else {
            // Intermediate titles map to list indices the same way as in onInfoWindowClick, the
            // bound checked on the shifted index.
            markerNumber = Integer.valueOf(markerTitle.replace(LABEL_INTERMEDIATE + " ", ""));
            int index = markerNumber;
            if( !boolStartSet && markerNumber > 0)
                index--;
            if(index < localListPlanPoint.size()) {
                localListPlanPoint.remove(index);
                localListPlanPoint.add(index, new Pair(marker.getPosition(), Float.valueOf(0)));
            }
        }
        // The full rebuild, route redraw and flag reset run as in onInfoWindowClick, so the moved
        // marker gets a fresh title and the route follows the new position.
        situarMarcas();
        dibujarRuta();
        selectedFlag=-1;
        isAddingNewIntermediate = false;
        rlStartFlag.setSelected(false);
        rlIntermediateFlag.setSelected(false);
        rlDestinationFlag.setSelected(false);
        rlIntermediateFlag.setPressed(false);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Before any flag is chosen, selectedFlag is 0. That passes this check but matches no
        // branch, so the tap only rebuilds the markers.
        if (selectedFlag != -1){
            if(selectedFlag == START_FLAG_SELECTED){
                if(boolStartSet)
                    localListPlanPoint.remove(0); // Borro Start y donde yo tenia ya el start lo agrego con el cupo e igual la lista sehace dinamica en ese espacio vacio.
                // Inserting at 0 shifts any intermediates and the destination one place to the
                // right, keeping the destination last.
                localListPlanPoint.add(0, new Pair(latLng, Float.valueOf(0)));
                boolStartSet = true;
                Location location = new Location("Start");
                location.setLatitude(latLng.latitude);
                location.setLongitude(latLng.longitude);
                new GetAddressTask(getContext(), true).execute(location);
            }
            if (selectedFlag == DESTINATION_FLAG_SELECTED) {
                if(boolDestSet)
                    localListPlanPoint.remove(localListPlanPoint.size() - 1); // Borro Dest y donde yo tenia ya el start lo agrego con el cupo e igual la lista sehace dinamica en ese espacio vacio.
                // An existing destination has just been removed, so appending keeps exactly one
                // destination at the last index.
                localListPlanPoint.add(new Pair(latLng, Float.valueOf(-1)));
                boolDestSet = true;
                Location location = new Location("Dest");
                location.setLatitude(latLng.latitude);
                location.setLongitude(latLng.longitude);
                new GetAddressTask(getContext(), false).execute(location);
            }
            // With the business key, intermediates are unlimited. Otherwise the list must stay
            // below NOT_BUSSINES_MAX_ROUTE_POINTS, with one slot kept free for a destination not
            // yet placed. Example with a maximum of 10: with a destination and 9 points, the tap
            // is accepted; without one, 8 points are allowed, leaving the tenth for the
            // destination. The size is checked before any removal below.
            if ((selectedFlag == INTERMEDIATE_FLAG_SELECTED && selfApp.BUSSINES_GOOGLE_API) ||
                (selectedFlag == INTERMEDIATE_FLAG_SELECTED &&  boolDestSet
                        && !selfApp.BUSSINES_GOOGLE_API && localListPlanPoint.size() < selfApp.NOT_BUSSINES_MAX_ROUTE_POINTS) ||
                (selectedFlag == INTERMEDIATE_FLAG_SELECTED && !boolDestSet
                        && !selfApp.BUSSINES_GOOGLE_API && localListPlanPoint.size() < selfApp.NOT_BUSSINES_MAX_ROUTE_POINTS - 1 )) {
                // A tap that is not the first since the flag was pressed moves the last
                // intermediate: the point just before the destination, or the last point when
                // there is none.
                if (!isAddingNewIntermediate) {
                    if (boolDestSet)
                        localListPlanPoint.remove(localListPlanPoint.size() - 2);
                    else
                        localListPlanPoint.remove(localListPlanPoint.size() - 1);
                }else {
                    rlIntermediateFlag.setPressed(false);
                    isAddingNewIntermediate = false;
                }
                // New intermediates go just before the destination so it stays last; without one
                // they are appended.
                if(boolDestSet)
                    localListPlanPoint.add(localListPlanPoint.size() - 1, new Pair(latLng, Float.valueOf(-1)));
                else
                    localListPlanPoint.add(new Pair(latLng, Float.valueOf(-1)));
            }
            situarMarcas();
            // The route is only requested once a destination exists; dibujarRuta checks the start
            // as well.
            if(boolDestSet)
                dibujarRuta();
        }
    }

    /**
     * Requests a route only when the list has a start, a destination and at least two points. The
     * progress dialog is created once and reused; it is dismissed in ParserTask.onPostExecute.
     */
    private void dibujarRuta(){
        // Getting URL to the Google Directions API
        if (localListPlanPoint.size() > 1 && boolStartSet && boolDestSet) {
            String url = getDirectionsUrl();
            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog.show(getContext(), null, selfApp.getString(R.string.loading_route), true, true);
                mProgressDialog.show();
            }else{
                mProgressDialog.show();
            }
            // routeTask can be either the download or the parse. Cancelling whichever is running
            // stops an older route from being drawn over this one.
            if (routeTask != null)
                routeTask.cancel(true);
            DownloadRouteTask downloadTask = new DownloadRouteTask();
            routeTask = downloadTask.execute(url);
        }
    }

    /**
     * Choosing a flag only sets selectedFlag and the selected look; nothing is placed until the
     * next map tap. The two route buttons go through onButtonPressed.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.rl_start_flag:
                rlStartFlag.setSelected(true);
                rlIntermediateFlag.setSelected(false);
                rlDestinationFlag.setSelected(false);
                rlIntermediateFlag.setPressed(false);
                selectedFlag = START_FLAG_SELECTED;
                break;
            // Each tap on this flag sets isAddingNewIntermediate, so the next map tap adds a new
            // intermediate instead of moving the last one.
            case R.id.rl_intermediate_flag:
                rlStartFlag.setSelected(false);
                rlIntermediateFlag.setSelected(true);
                rlDestinationFlag.setSelected(false);
                isAddingNewIntermediate = true;
                selectedFlag = INTERMEDIATE_FLAG_SELECTED;
                break;
            case R.id.rl_destination_flag:
                rlStartFlag.setSelected(false);
                rlIntermediateFlag.setSelected(false);
                rlDestinationFlag.setSelected(true);
                rlIntermediateFlag.setPressed(false);
                selectedFlag = DESTINATION_FLAG_SELECTED;
                break;
            case R.id.fl_selected_route:
                onButtonPressed(true);
                break;
            case R.id.fl_no_route:
                onButtonPressed(false);
                break;
        }
    }

    /**
     * Resets the plan, distances, texts and map; it needs the view created and map ready. When
     * localListPlanPoint is the same object as selfApp.listPlanPoint, clearing it empties the
     * AppClass plan too.
     */
    public void clearMap(){
        boolDestSet = false;
        boolStartSet = false;
        localListPlanPoint.clear();
        localFloatDistanceToGo = 0;
        localFloatPlanDistance = 0;
        localRoutingPoints.clear();
        localRoutingPolylines.clear();
        tvStart.setText("");
        tvDistance.setText("0");
        tvDestination.setText("");
        map.clear();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // When location permission is missing, checkPermission requests it and startMap runs
        // without my-location. A later grant runs startMap again with true from
        // onRequestPermissionsResult.
        startMap(checkPermission());
        // A plan stored in AppClass is adopted as the same list object. Both flags are set because
        // such a plan is only stored by a confirm, which requires both ends.
        if(selfApp.listPlanPoint != null && selfApp.listPlanPoint.size() > 0) {
            localListPlanPoint = selfApp.listPlanPoint;
            boolDestSet = true;
            boolStartSet = true;

            situarMarcas();
            dibujarRuta();
            calculateStartEndAddresses();
        }
    }

    private void startMap(boolean start){
        map.setOnMapClickListener(this);
        map.setOnMarkerClickListener(this);
        map.setOnInfoWindowClickListener(this);
        // A drag start gives a 200 ms vibration, checked against a detached fragment. A drag end
        // writes the new position back through readjustMarkers.
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                System.out.println("START");
                if(getContext() != null) {
                    Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(200);
                }
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                System.out.println("END");
                readjustMarkers(marker);
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }
        });

        final LayoutInflater mInflater = inflater;

        // getInfoWindow returning null keeps the default frame, with getInfoContents supplying the
        // inner view. That view shows the title, the snippet (which situarMarcas never sets) and a
        // hint that a tap removes the marker.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View v = mInflater.inflate(R.layout.custom_infowindow, null);

                TextView tvInfoWindowTitle = v.findViewById(R.id.textViewInfoWindowTitle);
                TextView tvInfoWindowPosition = v.findViewById(R.id.textViewInfoWindowPosition);
                TextView tvInfoWindowInfo = v.findViewById(R.id.textViewInfoWindowInfo);

                tvInfoWindowTitle.setText(marker.getTitle());
                tvInfoWindowPosition.setText(marker.getSnippet());
                tvInfoWindowInfo.setText(R.string.remove_marker);


                return v;
            }
        });

        if(start) {
            map.setMyLocationEnabled(true);
            map.setOnMyLocationChangeListener(this);
            LocationManager lm =
                    (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // getBestProvider with true considers only enabled providers, and gives null when none
            // is (getLastKnownLocation throws on null). The last known fix can be null too, and
            // then the camera is left where it is.
            String provider = lm.getBestProvider(criteria, true);
            Location myLocation = provider != null ? lm.getLastKnownLocation(provider) : null;
            if (myLocation != null) {
                LatLng myLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                map.moveCamera(CameraUpdateFactory
                        .newLatLng(myLatLng));
                // The camera jumps to the last fix, then animates to street-level zoom 15.
                map.animateCamera(CameraUpdateFactory.zoomTo(15f));
            }
        }
    }

    @Override
    public void onMyLocationChange(Location location) {

    }

    /**
     * Returns true only when fine location is already granted. Otherwise it starts a request with
     * code 0, which onRequestPermissionsResult matches, and returns false.
     */
    public boolean checkPermission(){
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if(getContext() != null) {
            switch (requestCode) {
                case 0: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Granted now, so the map is set up again with my-location and the camera
                        // move.
                        startMap(true);
                    } else {
                        MyToast.makeText(getContext(), R.string.message_no_access_to_your_location, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Reloads the AppClass plan each time the fragment resumes, but only once the map exists;
     * before that, onMapReady does the same work.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(getContext() != null) {
            if (fragmentMapLayer != null)
                fragmentMapLayer.onResume();

            if (map != null) {
                if (selfApp.listPlanPoint != null){
                    if(selfApp.listPlanPoint.size() > 0){
                        localListPlanPoint = selfApp.listPlanPoint;
                        boolDestSet = true;
                        boolStartSet = true;
                        situarMarcas();
                        dibujarRuta();
                        calculateStartEndAddresses();
                    }
                } else{
                    // With no stored plan only the map is cleared; the local list and flags are
                    // left untouched.
                    map.clear();
                }
            }
            // Switches the host's menu to the route-selection options on each resume.
            menuListener.changeOptions(R.menu.route_selection);
        }
    }

    /**
     * Starts reverse geocoding for the first and last points only; the loop skips every index in
     * between. It requires an AppClass plan and both ends set.
     */
    private void calculateStartEndAddresses(){
        LatLng         coords;
        Location       location;

        if ((selfApp.listPlanPoint != null) && localListPlanPoint.size() > 1 && boolDestSet && boolStartSet){
            for( int i = 0; i < localListPlanPoint.size(); i++) {
                coords = localListPlanPoint.get(i).first;
                if( i == 0) {
                    location = new Location("Start");
                    location.setLatitude(coords.latitude);
                    location.setLongitude(coords.longitude);
                    new GetAddressTask(getContext(), true).execute(location);
                }else if( i == localListPlanPoint.size() - 1 ) {
                    location = new Location("End");
                    location.setLatitude(coords.latitude);
                    location.setLongitude(coords.longitude);
                    new GetAddressTask(getContext(), false).execute(location);
                }
            }
        }
    }

    /**
     * Mutates and returns the passed options. Only intermediates get the number, so a null number
     * gives the title "Intermediate " with a trailing space. Every marker is made draggable.
     */
    public MarkerOptions fillMarkerOptions(int option, MarkerOptions markerOptions, String markerNumber){
        if(markerNumber == null)
            markerNumber = "";
        switch (option){
            case START_FLAG_SELECTED:
                markerOptions.title(LABEL_START);
                break;
            case DESTINATION_FLAG_SELECTED:
                markerOptions.title(LABEL_DESTINATION);
                break;
            case INTERMEDIATE_FLAG_SELECTED:
                markerOptions.title(LABEL_INTERMEDIATE + " " + markerNumber);
                break;
        }
        markerOptions.draggable(true);

        return markerOptions;
    }

    /**
     * Rebuilds every marker from localListPlanPoint. map.clear() also removes the route
     * polyline, so callers redraw it with dibujarRuta afterwards. One MarkerOptions is reused, and
     * position, icon and title are set again before each addMarker, so nothing carries over
     * between markers.
     */
    public void situarMarcas() {
        map.clear();
        MarkerOptions markerOptions = new MarkerOptions();

        // Full plan: intermediates are titled with their list index. For example, [S, A, B, D]
        // gives A "Intermediate 1" and B "Intermediate 2"; onInfoWindowClick maps these numbers
        // straight back to indices.
        if (localListPlanPoint.size() > 1 && boolDestSet && boolStartSet) {
            for (int i = 0; i < localListPlanPoint.size(); i++) {
                markerOptions.position(localListPlanPoint.get(i).first);
                if(i == 0) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_start));
                    map.addMarker(fillMarkerOptions(START_FLAG_SELECTED, markerOptions, null));
                }else if(i == localListPlanPoint.size() - 1){
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_finish));
                    map.addMarker(fillMarkerOptions(DESTINATION_FLAG_SELECTED, markerOptions, String.valueOf(i)));
                }else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_intermediate));
                    map.addMarker(fillMarkerOptions(INTERMEDIATE_FLAG_SELECTED, markerOptions, String.valueOf(i)));
                }
            }
        }else if (localListPlanPoint.size() == 1){
            // A single point is drawn as whichever end is set; a lone intermediate is titled 1.
            markerOptions.position(localListPlanPoint.get(0).first);
            if (boolStartSet){
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_start));
                map.addMarker(fillMarkerOptions(START_FLAG_SELECTED, markerOptions, null));
            }else if (boolDestSet){
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_finish));
                map.addMarker(fillMarkerOptions(DESTINATION_FLAG_SELECTED, markerOptions, null));
            }else{
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_intermediate));
                map.addMarker(fillMarkerOptions(INTERMEDIATE_FLAG_SELECTED, markerOptions, "1"));
            }
        }else if (boolStartSet){
            // Start but no destination: intermediates keep their list index as their number.
            for (int i = 0; i < localListPlanPoint.size(); i++){
                markerOptions.position(localListPlanPoint.get(i).first);
                if (i == 0){
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_start));
                    map.addMarker(fillMarkerOptions(START_FLAG_SELECTED, markerOptions, null));
                }else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_intermediate));
                    map.addMarker(fillMarkerOptions(INTERMEDIATE_FLAG_SELECTED, markerOptions, String.valueOf(i)));
                }
            }
        }else if (boolDestSet){
            // Destination but no start: numbers are index plus one, since index 0 is an
            // intermediate. onInfoWindowClick and readjustMarkers subtract that one again.
            for (int i = 0; i < localListPlanPoint.size(); i++){
                markerOptions.position(localListPlanPoint.get(i).first);
                if (i == localListPlanPoint.size() - 1){
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_finish));
                    map.addMarker(fillMarkerOptions(DESTINATION_FLAG_SELECTED, markerOptions, String.valueOf(i + 1)));
                }else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_intermediate));
                    map.addMarker(fillMarkerOptions(INTERMEDIATE_FLAG_SELECTED, markerOptions, String.valueOf(i + 1)));
                }
            }
        }else {
            // No ends set: every point is an intermediate numbered index plus one.
            for (int i = 0; i < localListPlanPoint.size(); i++) {
                markerOptions.position(localListPlanPoint.get(i).first);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_intermediate));
                map.addMarker(fillMarkerOptions(INTERMEDIATE_FLAG_SELECTED, markerOptions, String.valueOf(i + 1)));
            }
        }

        // Once the last point is removed, both flags are reset, so the next start or destination
        // tap adds a point instead of removing one.
        if(localListPlanPoint.size() == 0){
            boolDestSet = false;
            boolStartSet = false;
        }

    }

    /**
     * Needs at least one point; dibujarRuta only calls it with two or more. The first point is the
     * origin, the last the destination, and any points between become waypoints.
     */
    private String getDirectionsUrl() {
        // Origin of route
        LatLng coords     = localListPlanPoint.get(0).first;
        String str_origin = "origin=" + coords.latitude + "," + coords.longitude;

        // Destination of route
        coords = localListPlanPoint.get(localListPlanPoint.size() - 1).first;
        String str_dest = "destination=" + coords.latitude + "," + coords.longitude;

        // Sensor enabled
        String sensor     = "sensor=true";

        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor;

        // Waypoints exist only with three or more points. Example: [S, A, B, D] gives
        // "waypoints=latA,lngA|latB,lngB", with each coordinate printed to six decimals.
        if (localListPlanPoint.size() > 2) {
            String strVia = String.format("%s&waypoints=", parameters);

            String waypoints = "";
            for (int i = 1; i < localListPlanPoint.size()-1; i++){
                coords = localListPlanPoint.get(i).first;
                if (i > 1)
                    waypoints += "|";

                // Locale.US keeps a dot as the decimal separator whatever the device locale, so
                // the coordinates stay parseable in the query.
                waypoints = String.format(Locale.US, "%s%.06f,%.06f", waypoints, coords.latitude, coords.longitude);
                Log.i("Lat y Long", String.valueOf(coords.latitude) + String.valueOf(coords.longitude));
            }

            parameters = String.format("%s%s", strVia, waypoints);
            Log.d(TAG, "strVia=" + parameters);

        }

        // Building the url to the web service
        String output = "json";
        String url = "https://maps.googleapis.com/maps/api/directions/"
                + output + "?" + parameters;
        // The API key is only appended while the fragment still has a context.
        if( getContext() != null)
            url = url.concat("&key=").concat(getContext().getString(R.string.google_maps_key));

        Log.d(TAG,"URL="+url);
        return url;
    }

    // Fetches data from url passed
    private class DownloadRouteTask extends AsyncTask<String, Void, String> {

        // Downloading data in non-ui thread
        @Override
        protected String doInBackground(String... url) {

            // For storing data from web service
            String data = "";

            // Any failure is logged and leaves data empty. The parse that follows then finds no
            // route and shows the no-route toast.
            try {
                // Fetching the data from web service
                data = downloadUrl(url[0]);

            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        // Executes in UI thread, after the execution of
        // doInBackground()
        @Override
        protected void onPostExecute(String result) {
            // AsyncTask skips onPostExecute for a cancelled task, so a superseded download never
            // starts a parse.
            super.onPostExecute(result);

            // Storing the parser in routeTask lets a newer dibujarRuta cancel the parse as well.
            ParserTask parserTask = new ParserTask();

            // Invokes the thread for parsing the JSON data
            routeTask = parserTask.execute(result);
        }
    }

    /**
     * Reads the whole response body into one string; line breaks are dropped, which a JSON body
     * does not need. Errors while connecting or reading are logged and give an empty string. Only
     * the stream close can throw out of this method.
     */
    private static String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL(strUrl);

            // Creating an http connection to communcate with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb  = new StringBuffer();

            String line = "";
            while( ( line = br.readLine()) != null){
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        }catch(Exception e){
            Log.d(TAG, e.toString());
        }finally{
            // A connection that failed before its stream has none to close
            if (iStream != null)
                iStream.close();
            urlConnection.disconnect();
        }
        return data;
    }

    /**
     * Reverse-geocodes one location off the UI thread and writes the result into the start or
     * destination text, as chosen by isStartFlag.
     */
    private class GetAddressTask extends AsyncTask<Location, Void, String> {
        Context mContext;

        private final boolean isStartFlag;

        public GetAddressTask(Context context, boolean isStartFlag) {
            super();
            mContext = context;
            this.isStartFlag = isStartFlag;
        }

        /**
         * Error text from doInBackground lands in the same field, so a failed lookup shows its
         * message instead of an address.
         */
        @Override
        protected void onPostExecute(String address) {
            // Show the address on the UI
            if(isStartFlag)
                tvStart.setText(address);
            else
                tvDestination.setText(address);
            Log.d(TAG, "address=" + address);
        }

        @Override
        protected String doInBackground(Location... params) {
            Geocoder geocoder =
                    new Geocoder(mContext, Locale.getDefault());
            String result = "";

            Location location = params[0];
            List<Address> addresses = null;

            // Asks for a single result; only its first address line is used.
            try {
                addresses = geocoder.getFromLocation(location.getLatitude(),
                        location.getLongitude(),
                        1);
            } catch (IOException ioException) {
                Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
                ioException.printStackTrace();
                return ("IO Exception trying to get address");
            } catch (IllegalArgumentException illegalArgumentException) {
                String errorString = "Illegal arguments " +
                        Double.toString(location.getLatitude()) +
                        " , " +
                        Double.toString(location.getLongitude()) +
                        " passed to address service";
                Log.e("LocationSampleActivity", errorString);
                illegalArgumentException.printStackTrace();
                return errorString;
            }
            // An address with no lines gives an empty string; an empty or null result list gives
            // "No address found".
            if (addresses != null && addresses.size() > 0) {
                Log.d(TAG, "addresses=" + addresses);
                Address address = addresses.get(0);
                String addressText = String.format("%s",
                        address.getMaxAddressLineIndex() >= 0 ?
                                address.getAddressLine(0) : (result));
                result = addressText;
            } else {
                result = "No address found";
            }
            return result;
        }
    }

    /**
     * Turns the Directions JSON into encoded polylines with DirectionsJSONParser. It then decodes
     * them, measures the route, draws it and enables the confirm button when a route was found.
     */
    private class ParserTask extends
            AsyncTask<String, Integer, ArrayList<String>> {

        // Parsing the data in non-ui thread
        @Override
        protected ArrayList<String> doInBackground(String... jsonData) {

            JSONObject jObject;
            ArrayList<String> routes = new ArrayList<String>();

            // Bad or empty JSON throws here; the exception is printed and the empty list is
            // returned, which leads to the no-route toast.
            try {
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();

                // Starts parsing data
                routes = parser.parse(jObject, localListPlanPoint);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return routes;
        }

        // Executes in UI thread, after the parsing process
        @Override
        protected void onPostExecute(ArrayList<String> result) {
            if (mProgressDialog != null) { // Aca se debe ocultar el loading
                mProgressDialog.dismiss();
            }
            // Both lists are rebuilt from this result alone, so points from an earlier route never
            // mix in.
            localRoutingPoints.clear();
            localRoutingPolylines.clear();
            PolylineOptions lineOptions;
            float          distance = 0;

            // Fetching all the points in route
            for (String polyline : result) {
                // All polylines are decoded into one continuous point list, in the order the
                // parser returned them.
                localRoutingPoints.addAll(Util.decodePoly(polyline));
                localRoutingPolylines.add(polyline);
            }

            LatLng prevPoint = null;
            // Adds the metre distance between each consecutive pair, starting from the second
            // point. Example: segments of 1200 m and 300 m sum to 1500, which becomes 1.5 km.
            for (int i = 0; i < localRoutingPoints.size(); i++) {
                float[] results = new float[1];
                if( i == 0)
                {
                    prevPoint = localRoutingPoints.get(0);
                    continue;
                }
                else
                {
                    Location.distanceBetween(prevPoint.latitude, prevPoint.longitude, localRoutingPoints.get(i).latitude, localRoutingPoints.get(i).longitude, results);
                    distance += results[0];
                    prevPoint = localRoutingPoints.get(i);
                }
            }
            localFloatPlanDistance = distance / 1000;
            Log.e("DISTANCIA","FLOAT PLAN DISTANCE ->" + localFloatPlanDistance);
            // Two decimals in the default locale. Miles are converted for display only, while the
            // stored values stay in kilometres.
            if(selfApp.selfAppConfigure.boolUserUnit){
                tvDistance.setText(String.format("%.02f", Util.KmToMiles(localFloatPlanDistance)));
                tvKm.setText("mi");
            }else {
                tvDistance.setText(String.format("%.02f", localFloatPlanDistance));
                tvKm.setText("KM");
            }
            // A new plan has nothing travelled yet, so the distance to go equals the whole plan.
            localFloatDistanceToGo = localFloatPlanDistance;
            Log.d(TAG, "floatDistanceToGo" +localFloatDistanceToGo);

            lineOptions = new PolylineOptions();

            // Adding all the points in the route to LineOptions
            lineOptions.addAll(localRoutingPoints);
            lineOptions.width(10);
            lineOptions.color(Color.RED);

            Log.d(TAG, "Point Count=" + localRoutingPoints.size());

            // Drawing the route polyline in the Google Map
            map.addPolyline(lineOptions);
            // The confirm button is enabled only when at least one polyline came back. Otherwise
            // it is disabled and a toast is shown, provided the fragment still has a context.
            if( localRoutingPolylines.size() > 0 )
                flSelectedRoute.setEnabled(true);
            else if( getContext() != null) {
                MyToast.makeText(getContext(), R.string.message_no_route_found, Toast.LENGTH_LONG).show();
                flSelectedRoute.setEnabled(false);
            }
        }
    }
}
