/*
 * Shows one recorded route as a header with title and time over a two-page pager: a map page with
 * summary cells, and a graph page with an elevation chart and per-interval rows. onCreate reads
 * the route from the arguments, and onCreateView then fills every value already stored on it.
 * onCreateView also asks for the map asynchronously and starts two background tasks. Their results
 * come back later through onMapReady (draws the route), onDrawn (elevation cells) and onDataLoaded
 * (interval rows), and all of these read the shared mRoute. Renaming through the edit dialog
 * updates mRoute, the database and the header together.
 */
package com.bh.premium.android.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.DBManager;
import com.bh.premium.android.ElevationTaskHistory;
import com.bh.premium.android.MyPagerAdapter;
import com.bh.premium.android.R;
import com.bh.premium.android.Util;
import com.bh.premium.android.asynctasks.GetIntervalDataTask;
import com.bh.premium.android.interfaces.OnIntervalLoadedInterface;
import com.bh.premium.android.models.History;
import com.bh.premium.android.models.HistoryInterval;
import com.bh.premium.android.models.RoutePoint;
import com.bh.premium.android.views.BBDrawOverChart;
import com.bh.premium.android.views.CustomPolyLineOverlay;
import com.bh.premium.android.views.CustomScrollView;
import com.bh.premium.android.views.HistoryInfoCell;
import com.bh.premium.android.views.SlidingTabLayout;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.viewpagerindicator.CirclePageIndicator;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements three callbacks: the chart reports drawing through onDrawn, the map fragment through
 * onMapReady, and GetIntervalDataTask through onDataLoaded.
 */
public class RouteFragment extends Fragment implements BBDrawOverChart.OnBBDrawOverChartInteractionListener, OnMapReadyCallback, OnIntervalLoadedInterface {
    /**
     * Argument key for the parcelled History; newInstance writes it and onCreate reads it.
     */
    private static final String ARG_ROUTE = "argRoute";
    /**
     * Argument key for the shared-element transition name that is applied to ivSnapshot.
     */
    private static final String ARG_TRANSITION = "argTransition";
    /**
     * Route shown by this screen; nearly every method reads it, and the rename dialog changes its
     * title in place.
     */
    private History mRoute;
    private String mTransitionName;
    /**
     * Application object whose selfAppConfigure.boolUserUnit picks miles, feet and mi/h over km, m
     * and km/h throughout.
     */
    private AppClass selfApp;
    private FrameLayout mFrameLayoutEdit;
    private TextView tvRouteTitle;
    private TextView tvRouteTime;

    private ViewPager mViewPager;
    private ImageView ivSnapshot;
    private CustomScrollView mCustomScrollView;
    private ImageView ivTest;
    private SlidingTabLayout tabs;
    private HistoryInfoCell hiDistance;
    private HistoryInfoCell hiTime;
    private HistoryInfoCell hiSpeedAvg;
    private HistoryInfoCell hiMaxSpeed;
    private HistoryInfoCell hiElevation;
    private HistoryInfoCell hiMaxElevation;
    private HistoryInfoCell hiMinElevation;
    private HistoryInfoCell hiCalories;
    private HistoryInfoCell hiAscent;
    private HistoryInfoCell hiAverageRamp;
    private FrameLayout flMap;
    /**
     * Looked up in the activity's fragment manager rather than a child manager, which is why
     * onDestroyView removes it explicitly.
     */
    private SupportMapFragment fragmentMapLayer;
    private GoogleMap map;

    /**
     * Elevation chart; onDrawn reads its computed figures once it reports being drawn.
     */
    private BBDrawOverChart selfDrawOverChartView;
    private ContentLoadingProgressBar loading;
    private CirclePageIndicator indicator;
    /**
     * Receives one inflated row per interval from addInterval.
     */
    private LinearLayout intervalContainer;

    /**
     * Packs the route and transition name into arguments and sets the change_image_transform
     * transition as the shared-element enter transition, so the snapshot image can animate in from
     * the caller's matching view.
     */
    public static RouteFragment newInstance(Context context, History route, String transitionName) {
        RouteFragment fragment = new RouteFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ROUTE, route);
        args.putString(ARG_TRANSITION, transitionName);
        Transition changeTransform = TransitionInflater.from(context).
                inflateTransition(R.transition.change_image_transform);
        fragment.setSharedElementEnterTransition(changeTransform);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty constructor so the framework can recreate the fragment; state comes only from the
     * arguments.
     */
    public RouteFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same 500 ms slide from the right serves as both enter and exit transition.
        Slide slide = new Slide(Gravity.RIGHT);
        slide.setDuration(500);
        setEnterTransition(slide);
        setExitTransition(slide);
        selfApp = (AppClass) getActivity().getApplication();
        // Arguments are required in practice: onCreateView dereferences mRoute without a null
        // check.
        if (getArguments() != null) {
            mRoute = getArguments().getParcelable(ARG_ROUTE);
            mTransitionName = getArguments().getString(ARG_TRANSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_route, container, false);
        tvRouteTitle = v.findViewById(R.id.tv_route_title);
        tvRouteTime = v.findViewById(R.id.tv_route_time);

        mFrameLayoutEdit = v.findViewById(R.id.frameLayoutEdit);
        mFrameLayoutEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditRouteNameDialog();
            }
        });

        // Both pages are inflated without a parent because they are handed to the pager adapter
        // below rather than attached here.
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View viewMap = mInflater.inflate(R.layout.history_map, null);

        View viewGraph = mInflater.inflate(R.layout.history_elevation, null);

        loading = viewGraph.findViewById(R.id.loading_auto);
        // Visible from the start; the bar is passed to the elevation task started at the end of
        // this method.
        loading.setVisibility(View.VISIBLE);

        tabs = v.findViewById(R.id.sliding_tabs);

        ivSnapshot = viewMap.findViewById(R.id.iv_snapshot);
        // The snapshot file name is stored on the route and resolved under the app's files
        // directory; decodeFile returns null for a missing or undecodable file, and the image then
        // keeps its layout default.
        Bitmap b = BitmapFactory.decodeFile(getContext().getFilesDir() + "/" + mRoute.getSnapshot());
        if(b != null)
            ivSnapshot.setImageBitmap(b);

        // Must equal the name the caller used so the shared-element transition pairs the two
        // views.
        ivSnapshot.setTransitionName(mTransitionName);

        hiDistance = viewMap.findViewById(R.id.hi_distance);
        hiTime = viewMap.findViewById(R.id.hi_time);
        hiSpeedAvg = viewMap.findViewById(R.id.hi_speed_avg);
        hiMaxSpeed = viewMap.findViewById(R.id.hi_max_speed);
        hiCalories = viewMap.findViewById(R.id.hi_calories);
        flMap = viewMap.findViewById(R.id.fl_map);
        mCustomScrollView = viewMap.findViewById(R.id.customScrollView);
        mCustomScrollView.addInterceptScrollView(flMap);

        hiElevation = viewMap.findViewById(R.id.hi_elevation);
        hiMaxElevation = viewMap.findViewById(R.id.hi_max_elevation);
        hiMinElevation = viewMap.findViewById(R.id.hi_min_elevation);
        hiAscent = viewMap.findViewById(R.id.hi_ascent);
        hiAverageRamp = viewMap.findViewById(R.id.hi_average_ramp);

        intervalContainer = viewGraph.findViewById(R.id.intervalContainer);
        selfDrawOverChartView = viewGraph.findViewById(R.id.bb_elevation);
        selfDrawOverChartView.makeChartHistory();
        // Registers this fragment so onDrawn runs once the chart has its elevation data.
        selfDrawOverChartView.setOnBBDrawOverChartInteractionListener(this);

        tvRouteTitle.setText(mRoute.getTitle());
        tvRouteTime.setText(mRoute.getDatatime());

        hiTime.setValue(mRoute.getTrip_time());

        // Distance is stored as a string, so a non-numeric value throws NumberFormatException
        // here; Locale.US forces a dot separator, so a metric "12.5" shows as "12.50".
        float distance;
        if (selfApp.selfAppConfigure.boolUserUnit) {
            distance = Util.KmToMiles(Float.parseFloat(mRoute.getDistance()));
            hiDistance.setValue(String.format(Locale.US, "%.02f", distance));
            hiDistance.setUnit("mi");
        } else {
            hiDistance.setValue(String.format(Locale.US, "%.02f", Float.parseFloat(mRoute.getDistance())));
            hiDistance.setUnit("Km");
        }

        // Speeds get one decimal, so a metric "23.46" shows as "23.5"; the same unit flag decides
        // each block below.
        if (selfApp.selfAppConfigure.boolUserUnit) {
            hiSpeedAvg.setValue(String.format(Locale.US, "%.1f", Util.KmToMiles(Float.valueOf(mRoute.getSpeed()))));
            hiSpeedAvg.setUnit("mi/h");
        } else {
            hiSpeedAvg.setValue(String.format(Locale.US, "%.1f", Float.valueOf(mRoute.getSpeed())));
            hiSpeedAvg.setUnit("Km/h");
        }

        if (selfApp.selfAppConfigure.boolUserUnit) {
            hiMaxSpeed.setValue(String.format(Locale.US, "%.1f", Util.KmToMiles(Float.valueOf(mRoute.getSpeed_max()))));
            hiMaxSpeed.setUnit("mi/h");
        } else {
            hiMaxSpeed.setValue(String.format(Locale.US, "%.1f", Float.valueOf(mRoute.getSpeed_max())));
            hiMaxSpeed.setUnit("Km/h");
        }
        // Ascent stays a string both ways; Util.MToFt takes and returns the string form.
        if (selfApp.selfAppConfigure.boolUserUnit) {
            hiAscent.setValue(Util.MToFt(mRoute.getAscent()));
            hiAscent.setUnit("ft");
        } else {
            hiAscent.setValue(mRoute.getAscent());
            hiAscent.setUnit("m");
        }

        hiCalories.setValue(mRoute.getCalories());

        // Page order fixes the tab order: the map page is index 0 and the graph page index 1,
        // paired with the route_tab_names strings.
        ArrayList<View> views = new ArrayList<>();
        views.add(viewMap);
        views.add(viewGraph);

        mViewPager = v.findViewById(R.id.viewpager);
        mViewPager.setAdapter(new MyPagerAdapter(views, getResources().getStringArray(R.array.route_tab_names)));
        mViewPager.setCurrentItem(0);
        tabs.setSelectedIndicatorColors(getResources().getColor(R.color.colorBlack));
        tabs.setViewPager(mViewPager);

        // getMapAsync calls onMapReady later, so nothing here may touch map, which is still null.
        fragmentMapLayer = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragmentMapLayer);
        fragmentMapLayer.getMapAsync(this);

        // The decoded points are only counted here, to give the elevation task the total number of
        // points.
        List<LatLng> latLngList = new ArrayList<>();
        for(String points : mRoute.getPolylines()){
            latLngList.addAll(Util.decodePoly(points));
        }
        GetIntervalDataTask mGetIntervalDataTask;
        mGetIntervalDataTask = new GetIntervalDataTask(getContext(), this, selfApp);
        // Both tasks run on the thread-pool executor so they proceed in parallel rather than
        // queued one after another on the default serial executor; the interval task reports back
        // through onDataLoaded.
        mGetIntervalDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mRoute);
        ElevationTaskHistory mElevationTask = new ElevationTaskHistory(selfDrawOverChartView, mRoute.getPolylines(), latLngList.size(), Float.valueOf(mRoute.getDistance()), selfApp, loading);
        mElevationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return v;
    }

    private void showEditRouteNameDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        alert.setTitle(getResources().getString(R.string.message_edit_route_name_title));
        // Set an EditText view to get user input
        final EditText input = new EditText(getContext());
        // Titles are capped at 50 characters as the user types.
        final InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(50);
        input.setFilters(FilterArray);

        final LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        // getDimension already gives pixels
        int padding = (int) getResources().getDimension(R.dimen.padding_medium);
        container.setPadding(padding, padding, padding, padding);
        // The wrapper layout exists so the padding can inset the text field inside the dialog.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(layoutParams);
        container.addView(input);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(mRoute.getTitle());

        alert.setView(container);

        // The title is set on mRoute before updateHistoryName because that method persists
        // whatever mRoute holds; an empty string is accepted as a title.
        alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                mRoute.setTitle(value);
                updateHistoryName();
                tvRouteTitle.setText(mRoute.getTitle());
            }
        });

        alert.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Opens a database manager, writes the route's current title and closes it; an SQLException
     * from opening is only printed and the update is still tried, while close runs in finally
     * whether or not the update throws.
     */
    private void updateHistoryName() {
        DBManager db = new DBManager(getContext());
        try {
            db.openDataBase();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            db.updateHistoryName(mRoute);
        } finally {
            db.close();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Called back by the chart once drawn. The three elevation figures are rounded to whole meters
     * before any conversion, e.g. 123.6 becomes "124" and, with US units, that string goes through
     * Util.MToFt. The metric branch leaves the unit labels as the layout set them.
     */
    @Override
    public void onDrawn() {
        DecimalFormat format;
        if (selfApp.selfAppConfigure.boolUserUnit) {
            hiElevation.setValue(Util.MToFt(String.valueOf(Math.round(selfDrawOverChartView.getDesnivelInicioFin()))));
            hiElevation.setUnit("ft");

            hiMaxElevation.setValue(Util.MToFt(String.valueOf(Math.round(selfDrawOverChartView.getMaxElevation()))));
            hiMaxElevation.setUnit("ft");

            hiMinElevation.setValue(Util.MToFt(String.valueOf(Math.round(selfDrawOverChartView.getMinElevation()))));
            hiMinElevation.setUnit("ft");
        } else {
            hiElevation.setValue(String.valueOf(Math.round(selfDrawOverChartView.getDesnivelInicioFin())));

            hiMaxElevation.setValue(String.valueOf(Math.round(selfDrawOverChartView.getMaxElevation())));

            hiMinElevation.setValue(String.valueOf(Math.round(selfDrawOverChartView.getMinElevation())));

        }

        // "#.#" keeps at most one decimal and drops a trailing zero, so 4.56 shows as "4.6" and
        // 3.0 as "3", using the default locale's separator.
        format = new DecimalFormat("#.#");
        hiAverageRamp.setValue(format.format(selfDrawOverChartView.getPendienteMedia()));
    }

    /**
     * Stores the map for the drawing methods. If both location permissions are denied, nothing is
     * drawn and flMap is never faded in.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without any location permission the route is not drawn
        } else {
            dibujarRuta();
        }
    }

    /**
     * Concatenates every encoded polyline into one point list. A route without per-point data gets
     * a single red 10 px line, and otherwise a speed-coloured tile overlay replaces it. The camera
     * then fits all points, and the map frame fades in.
     */
    private void dibujarRuta() {
        PolylineOptions rectOptions = new PolylineOptions();
        List<LatLng> latLngList = new ArrayList<>();
        for (String polyLinePoints : mRoute.getPolylines()) {
            List<LatLng> list = Util.decodePoly(polyLinePoints);
            latLngList.addAll(list);
        }

        rectOptions.addAll(latLngList);
        rectOptions.width(10);
        rectOptions.color(Color.RED);

        if (mRoute.getRoutePoints() == null || mRoute.getRoutePoints().size() == 0)
            map.addPolyline(rectOptions);
        else
            generateSpeedPolyline();

        // LatLngBounds.Builder.build throws when no point was included, so the camera move is
        // skipped for a route with no decoded points.
        if (latLngList != null && latLngList.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng latLng : latLngList) {
                builder.include(latLng);
            }

            final LatLngBounds bounds = builder.build();

            int padding = 30; // offset from edges of the map in pixels

            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            map.moveCamera(cu);
        }

        // flMap becomes visible only when the fade-in ends.
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                flMap.setVisibility(View.VISIBLE);
            }
        });
        flMap.startAnimation(fadeIn);
    }

    /**
     * Wraps each RoutePoint as a point holder for CustomPolyLineOverlay, gives it the speed range
     * of the route, and adds it to the map as a tile provider. Points are read from mRoute each
     * time getPoints is called.
     */
    private void generateSpeedPolyline() {
        CustomPolyLineOverlay poly;
        poly = new CustomPolyLineOverlay<>(getContext(), new CustomPolyLineOverlay.PointCollection() {

            @Override
            public List getPoints() {
                final ArrayList<RoutePoint> routePoints = mRoute.getRoutePoints();
                List<CustomPolyLineOverlay.PointHolder> points = new ArrayList<>();
                for (final RoutePoint point : routePoints) {
                    points.add(new CustomPolyLineOverlay.PointHolder() {

                        @Override
                        public LatLng getLatLng() {
                            // Position comes from the point's Location coordinates.
                            return new LatLng(point.getLocation().getLatitude(), point.getLocation().getLongitude());
                        }

                        // The overlay takes m/s, as its limits from setMaxMinSpeedKMH; the
                        // points keep km/h (mi/h with US units, as the limits then do)
                        @Override
                        public double getSpeed() {
                            // Speed is stored as a string; "36" gives 10.0.
                            return Double.valueOf(point.getSpeed()) / 3.6;
                        }

                        @Override
                        public long getTime() {
                            return point.getTimeStamp();
                        }
                    });
                }

                return points;
            }
        });

        // Limits come straight from the stored point speeds, unconverted.
        poly.setMaxMinSpeedKMH(getMaxSpeed(), getMinSpeed());

        map.addTileOverlay(new TileOverlayOptions().tileProvider(poly));
    }

    /**
     * Starts at 0, so an empty list or speeds that are all negative return 0; each point's speed
     * string is parsed, and a non-numeric one throws.
     */
    private float getMaxSpeed() {
        float maxSpeed = 0.0f;
        float tempSpeed;
        final ArrayList<RoutePoint> routePoints = mRoute.getRoutePoints();
        for (RoutePoint point : routePoints) {
            tempSpeed = Float.valueOf(point.getSpeed());
            if (tempSpeed > maxSpeed) {
                maxSpeed = tempSpeed;
            }
        }
        return maxSpeed;
    }

    /**
     * Starts at 9999, so an empty list returns 9999 and a speed above that never lowers it; speeds
     * 12, 5 and 30 give 5.
     */
    private float getMinSpeed() {
        float minSpeed = 9999.0f;
        float tempSpeed;
        final ArrayList<RoutePoint> routePoints = mRoute.getRoutePoints();
        for (RoutePoint point : routePoints) {
            tempSpeed = Float.valueOf(point.getSpeed());
            if (tempSpeed < minSpeed) {
                minSpeed = tempSpeed;
            }
        }
        return minSpeed;
    }

    /**
     * Converts a speed value to a value proportional to the maximum speed
     *
     * @param speed the speed to convert
     * @param min   lower limit for the speed
     * @param max   upper limit for the speed
     * @return - the clamped speed divided by max
     */
    public static float getSpeedProportion(float speed, float min, float max) {
        // The clamp keeps the result between min/max and 1: with min 10 and max 40, speed 20 gives
        // 0.5, 5 gives 0.25 and 50 gives 1. A max of 0 divides by zero and yields NaN or infinity.
        return (Math.max(Math.min(speed, max), min)) / (max);
    }

    /**
     * Interpolates a color from the given colors based on the proportion (0 to 1) put in
     *
     * @param colors     colors to interpolate between
     * @param proportion position between the first (0) and the last (1) color
     * @return the interpolated color
     */
    public static int interpolateColor(int[] colors, float proportion) {
        // Maps the proportion onto color indices, where each color weighs 1 - |p - i| floored at
        // 0, so at most two neighbouring colors contribute. With three colors and proportion 0.75,
        // p is 1.5 and colors 1 and 2 each weigh 0.5. Each channel is truncated per color before
        // summing, and a proportion outside 0 to 1 leaves weights summing below 1, giving a darker
        // color.
        float p = proportion * (colors.length - 1);

        int red = 0;
        int green = 0;
        int blue = 0;

        for (int i = 0; i < colors.length; i++) {

            float v = Math.max(1 - Math.abs(p - i), 0);

            red += (int) (v * (Color.red(colors[i])));
            green += (int) (v * (Color.green(colors[i])));
            blue += (int) (v * (Color.blue(colors[i])));

        }

        return Color.rgb(red, green, blue);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map fragment lives in the activity's manager and would outlive this view otherwise;
        // commitAllowingStateLoss avoids the exception a plain commit throws after the activity
        // state is saved.
        getActivity().getSupportFragmentManager().beginTransaction()
                .remove(fragmentMapLayer)
                .commitAllowingStateLoss();
    }

    private void setIntervalData(int intervals_in_meters) {
        mRoute.getRoutePoints();
    }

    /**
     * Each interval computes its figures before addInterval reads its getters, and rows are
     * appended in list order.
     */
    @Override
    public void onDataLoaded(ArrayList<HistoryInterval> intervals) {
        for(HistoryInterval interval : intervals){
            interval.calculateData();
            addInterval(interval);
        }
    }

    private void addInterval(HistoryInterval hItem) {
        // Skipped when the fragment is detached, e.g. when the task finishes after the user has
        // left this screen.
        if (getActivity() != null) {
            // Inflated against the container so its layout params apply, but not attached until
            // addView below.
            RelativeLayout intervalRow = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.history_interval, intervalContainer, false);
            TextView textViewTime = intervalRow.findViewById(R.id.textViewTime);
            TextView tvDistance = intervalRow.findViewById(R.id.textViewDistance);
            TextView tvSpeed = intervalRow.findViewById(R.id.textViewSpeed);
            TextView tvAscent = intervalRow.findViewById(R.id.textViewAscent);

            textViewTime.setText(hItem.getTime());
            tvDistance.setText(hItem.getDistance());
            tvSpeed.setText(hItem.getSpeed());
            tvAscent.setText(hItem.getAscent());

            intervalContainer.addView(intervalRow);
        }
    }
}
