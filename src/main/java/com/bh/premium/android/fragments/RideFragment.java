/*
 * Runs the ride screen: a pager with an info page, a map page and, when a planned route exists, an
 * ascent page, plus overlays for assistance level, mode choice, pause options, screen lock, boost
 * and light. Ride state is shared through the AppClass instance (isRouting, isPaused, opMode, the
 * pass indices along the route, the recorded track), while the bound RideService owns the ride
 * timer. startTIMER and stopTIMER drive that timer and start or halt a one-second UI refresh loop.
 * Stopping a ride goes stop timer, show the map page, ask for a name, save through DBManager, take
 * a map snapshot, then hand off to the host through onGoMyRides. onStart starts and binds the
 * service each time the screen shows, and onStop unbinds it.
 */
package com.bh.premium.android.fragments;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.transition.Slide;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bh.premium.android.APPConfigure;
import com.bh.premium.android.AppClass;
import com.bh.premium.android.DBManager;
import com.bh.premium.android.R;
import com.bh.premium.android.Util;
import com.bh.premium.android.adapters.MainPagerAdapter;
import com.bh.premium.android.interfaces.OnServiceActionClicked;
import com.bh.premium.android.models.Parameter;
import com.bh.premium.android.models.RoutePoint;
import com.bh.premium.android.services.RideService;
import com.bh.premium.android.util.MyToast;
import com.bh.premium.android.util.Utils;
import com.bh.premium.android.views.CustomBateryLevelImageView;
import com.bh.premium.android.views.CustomFrameLayout;
import com.bh.premium.android.views.CustomGPSLevelImageView;
import com.bh.premium.android.views.CustomHeartImageView;
import com.bh.premium.android.views.SlidingTabLayout;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * The fragment is its own map callback, the listener for its child pages, the touch handler of the
 * lock slider, the service's action callback and the parameter picker's callback. The host
 * activity must implement OnRideFragmentInteractionListener, otherwise onAttach throws.
 */
public class RideFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMyLocationChangeListener,
        RideInfoFragment.OnRideInfoFragmentInteractionListener, RideMapFragment.OnRideMapFragmentInteractionListener,
        AscentFragment.OnAscentFragmentInteractionListener, View.OnTouchListener,
        OnServiceActionClicked, ParametersFragment.OnParameterSelectedListener {
    /**
     * Verbose messages under this tag are written only when Log.isLoggable reports VERBOSE for it,
     * so the checks cost nothing in normal runs.
     */
    private static final String TAG = "RideFragment";

    // the fragment's initialization parameters
    private static final String ARG_OP_MODE = "operation_mode";

    /**
     * The mode is kept both in mOpMode and in selfApp.opMode. HR makes the main cell show heart
     * rate and gives doSetPWMOut its heart-rate formula. GPS and HR show the computed assistance
     * on the button during a ride, and only MANUAL lets the rider open the assistance seek bar.
     */
    public static final int OP_MODE_MANUAL = 1;
    public static final int OP_MODE_GPS = 2;
    public static final int OP_MODE_HR = 3;

    /**
     * The first fix centres the camera and zooms to 15, then this turns false. onStop also clears
     * it, so a screen that comes back keeps its camera where it was.
     */
    private boolean firstLocation = true;
    /**
     * Makes the heart-rate-disconnected toast show only once. onResume resets it, so each return
     * to the screen can warn again.
     */
    private boolean disconnectedBT;
    /**
     * Set by the lock button and cleared by unlock(). Each change is mirrored into
     * rideService.setScreenLock when the service instance exists.
     */
    private boolean isLocked = false;
    /**
     * True after the my-location button is pressed and false after any drag on the map page. While
     * it holds and a ride runs, each new fix moves the camera onto the rider.
     */
    private boolean myPositionLocked = false;
    private int mOpMode;

    private AppClass selfApp;

    private CustomGPSLevelImageView ivGPS;
    private CustomHeartImageView ivHeart;
    private CustomBateryLevelImageView ivBattery;
    private OnRideFragmentInteractionListener mListener;
    /**
     * timer_5_sec fires myTimerTaskClass5sec every 5 s after a 1 s delay. timerCountDown1Sec ticks
     * the start countdown. A cancelled Timer cannot take new tasks, so each of these is replaced
     * by a new Timer, never rescheduled.
     */
    private Timer timer_1_sec;
    private Timer timer_5_sec;
    private Timer timerCountDown1Sec;
    // The connection onStart bound, which onStop unbinds (a ride opened over this one replaces selfApp.mConnection)
    private ServiceConnection mBoundConnection;

    /**
     * Milliseconds that a long press on the boost button keeps selfApp.boolThrottle true.
     */
    private static final long TIME_BOOSTING = 2000;
    private Handler boostHandler;
    float boostTimeUp, boostTimeDown;

    /**
     * Created with the Looper of the thread that builds the fragment. Timer tasks run on the
     * Timer's own thread and post here so that view updates happen on that Looper.
     */
    private Handler myHandler = new Handler();
    private ViewPager pager;

    // Precisión (m) por debajo de la cual la señal GPS se considera buena
    private static final float GOOD_LOCATION_ACCURACY = 10.f;
    // Distancia de ventaja por debajo de la cual el competidor se considera cercano
    private static final float COMPETITOR_TOO_CLOSE = 10.f;

    private SlidingTabLayout tabs;
    private ArrayList<Fragment> fragments;

    /**
     * The competitor views are shown or hidden together, each time from selfApp.competitorMode: in
     * onResume, when the mode selector opens, and when competitor mode is toggled.
     */
    private ImageView ivCompetitor;
    private RelativeLayout relativeLayoutCompetitorMode;
    private TextView textViewCompetitorSpeed;
    private TextView textViewCompetitorSpeedUnit;
    private FrameLayout flCountDown;
    private TextView mTextViewCountDown;

    /**
     * Public counterpart of the lock button, reached from the lock slider in onTouch. The service
     * call is skipped while the service is not yet bound.
     */
    public void unlock() {
        isLocked = false;
        if (selfApp.rideService != null)
            selfApp.rideService.setScreenLock(false);
    }

    /**
     * Función para cancelar el timer de la cuenta atrás e iniciar el entrenamiento
     */
    public void cancelTimerCountDown(){
        // Public way to end the start countdown early and begin the ride. Unlike a tap on the
        // countdown overlay, it leaves flCountDown's visibility as it is.
        if (timerCountDown1Sec != null)
            timerCountDown1Sec.cancel();

        initializeRun();
    }

    /**
     * Starts a fresh ride. limpiarRuta is called with false, then the flags mark a running ride,
     * and startTIMER starts the service timer and the UI loop. startTIMER returns early when the
     * service is unbound or its timer already runs, so in those cases only the flags and the
     * button change.
     */
    private void initializeRun(){
        Utils.limpiarRuta(selfApp, false);
        selfApp.isRouting = true;
        selfApp.isPaused = false;
        ibPlayPause.setSelected(true);
        startTIMER();
    }

    private Animation countDownAnimation;
    /**
     * Reset to 10 each time a countdown starts. Each tick reports the current value and then
     * decrements, so the listener sees 10, 9, 8 and so on, with the first report right away.
     */
    private int mCountDown = 10; //Contador para la cuenta atrás

    /**
     * Drives the one-second screen refresh. updateUIStartRun sends the first message and
     * updateUIStopRun removes the pending ones.
     */
    private final Handler mUpdateTimeHandler = new UIUpdateHandler(this);

    private static final int MSG_UPDATE_TIME = 0;

    /**
     * Holds the fragment only through a WeakReference, so queued messages do not keep a destroyed
     * fragment reachable. Each MSG_UPDATE_TIME refreshes the screen and posts the next one 1000 ms
     * later, so a single send keeps the loop going until removeMessages clears it.
     */
    static class UIUpdateHandler extends Handler {
        private final static int UPDATE_RATE_MS = 1000;

        private final WeakReference<RideFragment> fragment;

        UIUpdateHandler(RideFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            if (MSG_UPDATE_TIME == message.what) {
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "updating time");
                }

                // get() is null once the fragment has been collected. The refresh is then skipped,
                // but the message is still posted again below.
                if (fragment.get() != null) {
                    fragment.get().updateUITimer();
                }
                sendEmptyMessageDelayed(MSG_UPDATE_TIME, UPDATE_RATE_MS);
            }
        }
    }

    public class myTimerTaskClass1sec extends TimerTask {
        @Override
        public void run() {
        }
    }

    /**
     * run() executes on the Timer thread, where views must not be touched, so it only posts
     * myRunnable5sec to myHandler.
     */
    public class myTimerTaskClass5sec extends TimerTask {
        @Override
        public void run() {
            myHandler.post(myRunnable5sec);
        }
    }

    // Refresca los indicadores de batería, GPS y pulso
    final Runnable myRunnable5sec = new Runnable() {

        @Override
        public void run() {
            // The battery icon reads the level kept in the app object and does not query the
            // device here.
            if (ivBattery != null) {
                ivBattery.setLevel(selfApp.intBatLevel);
            }

            if (ivGPS != null) {
                // Location.getAccuracy returns 0.0 when a fix has no accuracy, which counts as
                // low. Examples: accuracy 6 m gives high, 10 m and 25 m give medium since the test
                // is >= 10, and no fix at all gives low.
                if (mLocation != null) {
                    if (mLocation.getAccuracy() == 0.) {
                        ivGPS.setLevel("low");
                    } else if (mLocation.getAccuracy() >= GOOD_LOCATION_ACCURACY) {
                        ivGPS.setLevel("medium");
                    } else {
                        ivGPS.setLevel("high");
                    }
                } else {
                    ivGPS.setLevel("low");
                }
            }
            // The heart icon shows the last BPM stored on the app object, and is fed the same way
            // whether or not a sensor is connected.
            if (ivHeart != null) {
                // Mostramos los BPM en el pulsómetro
                float frequency = selfApp.floatHearthRateValue;
                ivHeart.setBeatRate(frequency);
            }
        }
    };

    /**
     * Each FrameLayout is a tappable item in the mode or pause overlays. The ids of these views
     * pick the case in the shared click listeners.
     */
    private FrameLayout flAssistance, flModeManual, flModeGPS, flModeHR, flModeCompetitor, flModeCancel;
    private FrameLayout flPauseCancel, flPauseChangeRoute, flPausePause, flPauseStop;
    private TextView textViewGPSMode;

    private LinearLayout llModeSelector;
    private LinearLayout llPauseSelector;

    private DiscreteSeekBar seekBarDiscrete;
    private SeekBar seekBar;
    private ImageButton ibLight;
    /**
     * These three flags record which bottom overlay is open. They keep a second tap from opening
     * one again and let checkDialogs close it.
     */
    private boolean isShowingSeekBar = false;
    private boolean isShowingModeSelector = false;
    private boolean isShowingPauseSelector = false;
    private ImageButton ibLock;
    private ImageButton ibBoost;
    /**
     * Full-screen backdrops behind the two overlays. A tap on one is turned into a click on the
     * matching cancel item.
     */
    private FrameLayout flModeSelectorDummy;
    private FrameLayout flPauseSelectorDummy;
    /**
     * Multiplier applied to the non-HR assistance before clamping to 0..100. At 1.0 it leaves the
     * value unchanged.
     */
    float fMux = 1.0F;
    private RideInfoFragment normalFragment;
    private RideMapFragment rideMapFragment;
    private MainPagerAdapter pagerAdapter;

    private TextView textViewCompetitorMode;
    private CharSequence[][][] cellValues = new CharSequence[2][3][3];
    private ImageView ivShuffle;
    private SupportMapFragment fragmentMapLayer;

    // Mapa
    private Polyline mRouteDonePolyline;
    private Polyline passedRoutePolyline;
    private GoogleMap map;

    private Button btAssistance;

    private AscentFragment ascentFragment;

    // Ubicación
    private Location mLocation;

    private DBManager db;

    private ProgressDialog mProgressDialog;
    /**
     * Marker of the last planned point, kept from dibujarRuta.
     */
    private Marker Endmarker;
    private ImageButton ibPlayPause;

    public RideFragment() {
        // Required empty public constructor
    }

    /**
     * Constructor de instancia para el fragmento
     *
     * @param opMode - Seleciona modo de operación.
     * @return A new instance of fragment RideFragment.
     */
    public static RideFragment newInstance(int opMode) {
        // The mode travels in the arguments Bundle, which the framework restores with the
        // fragment. onCreate copies it into mOpMode and selfApp.opMode.
        RideFragment fragment = new RideFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_OP_MODE, opMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same right-edge Slide of 500 ms is used for entering and leaving.
        Slide slide = new Slide(Gravity.RIGHT);
        slide.setDuration(500);
        setEnterTransition(slide);
        setExitTransition(slide);

        // Holds the app-wide ride state, and also the ServiceConnection that onStart binds.
        selfApp = (AppClass) getActivity().getApplication();
        // Without arguments mOpMode stays 0, which matches none of the mode cases, and
        // selfApp.opMode keeps its old value.
        if (getArguments() != null) {
            mOpMode = getArguments().getInt(ARG_OP_MODE);
            selfApp.opMode = mOpMode;
        }

        //Conectamos al servicio de ride.
        selfApp.mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Service bound");
                }

                // Almacenando la instancia del servicio
                RideService.RunServiceBinder binder = (RideService.RunServiceBinder) service;

                // The binder hands out the RideService instance. The fragment registers itself as
                // its callback through OnServiceActionClicked, whose onActionClicked treats 0 as
                // start and 1 as stop. serviceBound then unlocks startTIMER, stopTIMER and
                // updateUITimer, and background() is called while the screen is visible.
                selfApp.rideService = binder.getService();
                selfApp.rideService.setConnectionCallback(RideFragment.this);
                selfApp.serviceBound = true;
                selfApp.rideService.background();

                // When the service timer is already running, for example after the screen was
                // rebuilt during a ride, the UI refresh loop is restarted to follow it.
                if (selfApp.rideService.isTimerRunning()) {
                    updateUIStartRun();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Service disconnect");
                }

                // Clearing the flag makes the timer helpers and the UI refresh return without
                // touching the service.
                selfApp.serviceBound = false;
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Starting and binding service");
        }

        // startService runs first, so the started service keeps running after unbinding until
        // stopService. bindService is passed flags 0, without BIND_AUTO_CREATE, and connects to
        // the service that startService has just created.
        Intent startIntent = new Intent(getContext(), RideService.class);

        getActivity().startService(startIntent);
        mBoundConnection = selfApp.mConnection;
        getActivity().bindService(startIntent, mBoundConnection, 0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_ride, container, false);

        // The map page is built first, before the pages are put into the pager in order: info at
        // 0, map at 1, ascent at 2. Code elsewhere relies on index 1 being the map.
        rideMapFragment = RideMapFragment.newInstance();

        tabs = rootView.findViewById(R.id.sliding_tabs);
        pager = rootView.findViewById(R.id.pager);

        // Lectura de celdas para las vistas que se cargan en la página
        selfApp.loadCellValuesNew("CELL_VALUES");
        selfApp.loadCellValuesNew("MAP_VALUES");

        // Both loadCellValuesNew calls run before the pages exist, so setCells and the map
        // containers have values to read once their pages report ready.
        fragments = new ArrayList<>();

        normalFragment = RideInfoFragment.newInstance();

        fragments.add(normalFragment);
        fragments.add(rideMapFragment);

        // Solo hay perfil de ascenso si hay una ruta planificada
        if (selfApp.listPlanPoint != null && selfApp.listPlanPoint.size() != 0) {
            // The ascent page is added only here. This is why other code tests ascentFragment for
            // null and checks pagerAdapter.getCount() == 3 before going to page 2.
            ascentFragment = AscentFragment.newInstance();
            fragments.add(ascentFragment);
        }

        countDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_grow_animation);
        flCountDown = rootView.findViewById(R.id.fl_start_countdown);
        // A tap on the countdown overlay skips the rest of the countdown. It cancels the ticking
        // timer, hides the overlay and starts the ride at once.
        flCountDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (timerCountDown1Sec != null) {
                    timerCountDown1Sec.cancel();
                }

                flCountDown.setVisibility(View.GONE);
                initializeRun();
            }
        });
        mTextViewCountDown = rootView.findViewById(R.id.textViewCountDown);

        // The pages are nested fragments, so the child FragmentManager owns them.
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager(), fragments, getActivity());

        pager.setAdapter(pagerAdapter);

        tabs.setSelectedIndicatorColors(getResources().getColor(R.color.colorBlack));
        tabs.setViewPager(pager);

        // Iconos relacionados con el estado del equipo
        ivBattery = rootView.findViewById(R.id.iv_battery);
        ivGPS = rootView.findViewById(R.id.iv_gps);
        ivHeart = rootView.findViewById(R.id.iv_heart);
        ivCompetitor = rootView.findViewById(R.id.iv_competitor);
        relativeLayoutCompetitorMode = rootView.findViewById(R.id.relativeLayoutCompetitorMode);
        textViewCompetitorSpeed = rootView.findViewById(R.id.textViewCompetitorSpeed);
        textViewCompetitorSpeedUnit = rootView.findViewById(R.id.textViewCompetitorSpeedUnits);

        // This timer only runs until onResume, which cancels it and schedules a new one.
        timer_5_sec = new Timer();
        timer_5_sec.schedule(new myTimerTaskClass5sec(), 1000, 5000);

        // Created idle, so the cancel() calls in the play button and in onStop always have a timer
        // to act on.
        timerCountDown1Sec = new Timer();

        mCountDown = 10;
        seekBar = rootView.findViewById(R.id.sb_assistance_level);
        seekBarDiscrete = rootView.findViewById(R.id.sb_assistance_level_discrete);
        btAssistance = rootView.findViewById(R.id.bt_assistance);
        flAssistance = rootView.findViewById(R.id.fl_assistance_level);
        textViewCompetitorMode = rootView.findViewById(R.id.textView29);
        // Opens the assistance slider only in manual mode and only when it is not already open.
        // The panel becomes visible when the slide-in animation ends.
        btAssistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // El nivel de asistencia solo se puede cambiar en modo manual.
                if (!isShowingSeekBar && mOpMode == OP_MODE_MANUAL) {
                    isShowingSeekBar = true;
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            flAssistance.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    flAssistance.startAnimation(animation);
                }
            }
        });

        // Both seek bars write the level to selfApp.intPWMOut, relabel the button as "N %" and log
        // each change to asistencia.log.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                selfApp.intPWMOut = progress;
                btAssistance.setText(progress + " %");
                Util.logToFile("Nivel de asistencia: " + progress, "asistencia.log");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb closes the panel. The isShowingSeekBar check keeps it from
                // sliding out twice when checkDialogs has already closed it.
                if (isShowingSeekBar) {
                    isShowingSeekBar = false;
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            flAssistance.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    flAssistance.startAnimation(animation);
                }
            }
        });

        // The discrete bar and the button start from the level already stored, so the level
        // carries over between visits to this screen.
        seekBarDiscrete.setProgress(selfApp.intPWMOut);
        btAssistance.setText(selfApp.intPWMOut + " %");

        seekBarDiscrete.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                selfApp.intPWMOut = value;
                btAssistance.setText(value + " %");
                Util.logToFile("Nivel de asistencia: " + value, "asistencia.log");
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                if (isShowingSeekBar) {
                    isShowingSeekBar = false;
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            flAssistance.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    flAssistance.startAnimation(animation);
                }
            }
        });

        llModeSelector = rootView.findViewById(R.id.ll_mode_selector);
        flModeSelectorDummy = rootView.findViewById(R.id.modeSelectorDummy);
        flPauseSelectorDummy = rootView.findViewById(R.id.pauseSelectorDummy);
        flModeManual = rootView.findViewById(R.id.fl_mode_manual);
        flModeGPS = rootView.findViewById(R.id.fl_mode_gps);
        textViewGPSMode = rootView.findViewById(R.id.textView27);
        flModeHR = rootView.findViewById(R.id.fl_mode_hr);
        flModeCompetitor = rootView.findViewById(R.id.fl_mode_competitor);
        flModeCancel = rootView.findViewById(R.id.fl_mode_cancel);
        ivShuffle = rootView.findViewById(R.id.iv_shuffle);

        llPauseSelector = rootView.findViewById(R.id.ll_pause_selector);

        // Opciones cuando se pausa un entrenamiento
        flPauseChangeRoute = rootView.findViewById(R.id.fl_pause_change_route);
        flPausePause = rootView.findViewById(R.id.fl_pause_pause);
        flPauseStop = rootView.findViewById(R.id.fl_pause_stop);
        flPauseCancel = rootView.findViewById(R.id.fl_pause_cancel);

        // Opens the mode selector. When the animation starts, the competitor item label and the
        // competitor views are set from the current competitorMode, so the label offers to turn it
        // off while it is on.
        ivShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isShowingModeSelector) {
                    isShowingModeSelector = true;
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            if (selfApp.competitorMode) {
                                textViewCompetitorMode.setText(R.string.competitor_mode_selector_off);
                                ivCompetitor.setVisibility(View.VISIBLE);
                                relativeLayoutCompetitorMode.setVisibility(View.VISIBLE);
                                textViewCompetitorSpeed.setVisibility(View.VISIBLE);
                                textViewCompetitorSpeedUnit.setVisibility(View.VISIBLE);
                            } else {
                                textViewCompetitorMode.setText(R.string.competitor_mode_selector);
                                ivCompetitor.setVisibility(View.INVISIBLE);
                                relativeLayoutCompetitorMode.setVisibility(View.INVISIBLE);
                                textViewCompetitorSpeed.setVisibility(View.INVISIBLE);
                                textViewCompetitorSpeedUnit.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            llModeSelector.setVisibility(View.VISIBLE);
                            flModeSelectorDummy.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    llModeSelector.startAnimation(animation);
                }
            }
        });

        // Shared by the five mode items. The backdrop is hidden at once, and the chosen item is
        // acted on only after the slide-out ends, keyed by the clicked view's id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                isShowingModeSelector = false;

                flModeSelectorDummy.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        llModeSelector.setVisibility(View.INVISIBLE);
                        switch (v.getId()) {
                            case R.id.fl_mode_cancel:
                                break;

                            case R.id.fl_mode_competitor:
                                // Turning competitor mode off only hides its views. Turning it on
                                // pauses the ride: stopTIMER keeps the notification but updates it
                                // with the elapsed time.
                                if (selfApp.competitorMode) {
                                    selfApp.competitorMode = false;

                                    ivCompetitor.setVisibility(View.INVISIBLE);
                                    relativeLayoutCompetitorMode.setVisibility(View.INVISIBLE);
                                    textViewCompetitorSpeed.setVisibility(View.INVISIBLE);
                                    textViewCompetitorSpeedUnit.setVisibility(View.INVISIBLE);
                                } else {

                                    selfApp.competitorMode = true;

                                    // Se pausa el entrenamiento al seleccionar el modo competidor.
                                    if (selfApp.listPlanPoint != null && selfApp.listPlanPoint.size() != 0) {
                                        // With a planned route the host goes straight to
                                        // competitor setup. Without one it first goes to route
                                        // selection with the current mode and changeRoute false.
                                        selfApp.isRouting = false;
                                        selfApp.isPaused = true;
                                        stopTIMER();
                                        ibPlayPause.setSelected(false);

                                        mListener.onGoCompetitorSelection();
                                    } else {
                                        selfApp.isRouting = false;
                                        selfApp.isPaused = true;
                                        stopTIMER();
                                        ibPlayPause.setSelected(false);
                                        mListener.onGoRouteSelection(selfApp.opMode, false);
                                    }
                                }

                                break;

                            case R.id.fl_mode_hr:
                                // Captured before the switch, so the host gets the mode that was
                                // active before HR was chosen.
                                int oldOpMode = selfApp.opMode;

                                mOpMode = OP_MODE_HR;
                                selfApp.opMode = OP_MODE_HR;
                                selfApp.isRouting = false;
                                selfApp.isPaused = true;
                                stopTIMER(); // Se para el Timer + La notificación.
                                ibPlayPause.setSelected(false);

                                mListener.onGoHRSelection(oldOpMode);

                                break;

                            case R.id.fl_mode_gps:
                                // Only the GPS item is marked. Without a plan the ride pauses and
                                // route selection opens for GPS mode, while mOpMode and
                                // selfApp.opMode keep their previous value.
                                flModeManual.setSelected(false);
                                flModeGPS.setSelected(true);
                                flModeHR.setSelected(false);

                                // With a plan loaded, the ride continues in GPS mode, in place as
                                // Manual does.
                                if (selfApp.listPlanPoint != null && selfApp.listPlanPoint.size() != 0) {
                                    mOpMode = OP_MODE_GPS;
                                    selfApp.opMode = OP_MODE_GPS;
                                } else {
                                    selfApp.isRouting = false;
                                    selfApp.isPaused = true;
                                    stopTIMER(); // Se para el Timer + La notificación.
                                    ibPlayPause.setSelected(false);
                                    mListener.onGoRouteSelection(OP_MODE_GPS, false);
                                }
                                break;
                            case R.id.fl_mode_manual:
                                // Manual mode changes only the mode and the marked item. It does
                                // not pause the ride or call the host.
                                mOpMode = OP_MODE_MANUAL;
                                selfApp.opMode = OP_MODE_MANUAL;
                                flModeManual.setSelected(true);
                                flModeGPS.setSelected(false);
                                flModeHR.setSelected(false);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                llModeSelector.startAnimation(animation);
            }
        };
        flModeManual.setOnClickListener(listener);
        flModeGPS.setOnClickListener(listener);
        flModeHR.setOnClickListener(listener);
        flModeCompetitor.setOnClickListener(listener);
        flModeCancel.setOnClickListener(listener);

        // Tapping outside the selector acts as Cancel, which still runs the slide-out.
        flModeSelectorDummy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flModeCancel.performClick();
            }
        });

        flPauseSelectorDummy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flPauseCancel.performClick();
            }
        });

        // Botón de play/pause para el entrenamiento
        ibPlayPause = rootView.findViewById(R.id.ib_play_pause);
        // The button's selected state mirrors whether a ride is running.
        ibPlayPause.setSelected(selfApp.isRouting);
        ibPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button with three roles. During a ride it opens the pause options, when
                // paused it resumes, and otherwise it starts the countdown before a new ride.
                if (selfApp.isRouting) {
                    isShowingPauseSelector = true;
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            llPauseSelector.setVisibility(View.VISIBLE);
                            flPauseSelectorDummy.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    llPauseSelector.startAnimation(animation);
                } else if (selfApp.isPaused) {
                    // Resuming keeps the recorded data. Only the flags, the service timer and the
                    // button change.
                    selfApp.isRouting = true;
                    selfApp.isPaused = false;
                    startTIMER();
                    ibPlayPause.setSelected(true);
                } else {
                    // Cuenta atrás antes de empezar el entrenamiento
                    // The previous one (from onCreateView, or a countdown tapped again) ends first
                    timerCountDown1Sec.cancel();
                    // A new Timer is needed because a cancelled one cannot be scheduled again. The
                    // TimerTask runs on the Timer thread, so each tick hops to the UI thread
                    // before calling the listener and decrementing.
                    timerCountDown1Sec = new Timer();
                    mCountDown = 10;
                    timerCountDown1Sec.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onCountDownProgress(mCountDown);
                                    mCountDown--;
                                }
                            });
                        }
                    }, 0, 1000);
                }
            }
        });

        ibLock = rootView.findViewById(R.id.ib_lock);
        ibLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locking is one way here. unlock() undoes it, called from the lock slider or from
                // outside.
                if (!isLocked) {
                    isLocked = true;
                    if (selfApp.rideService != null)
                        selfApp.rideService.setScreenLock(true);
                    mListener.onLockView(RideFragment.this);
                }
            }
        });

        // Shared by the four pause options. As with the mode selector, the action runs after the
        // slide-out ends, and isShowingPauseSelector is cleared both before and after it.
        View.OnClickListener pauseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                isShowingPauseSelector = false;

                flPauseSelectorDummy.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        llPauseSelector.setVisibility(View.INVISIBLE);
                        switch (v.getId()) {
                            case R.id.fl_pause_cancel:
                                break;

                            case R.id.fl_pause_change_route:
                                // Pauses the ride and opens route selection with changeRoute true,
                                // unlike the mode selector, which passes false.
                                selfApp.isRouting = false;
                                selfApp.isPaused = true;
                                stopTIMER(); // Se para el Timer + La notificación.
                                ibPlayPause.setSelected(false);
                                mListener.onGoRouteSelection(selfApp.opMode, true);
                                break;

                            case R.id.fl_pause_pause:
                                selfApp.isRouting = false;
                                selfApp.isPaused = true;
                                stopTIMER(); // Se para el Timer + La notificación.
                                ibPlayPause.setSelected(false);
                                break;

                            case R.id.fl_pause_stop:
                                // stopTIMER(true) removes the notification instead of updating it.
                                // If the service is unbound or its timer has already stopped,
                                // stopTIMER returns early and the notification is left as it is.
                                selfApp.isRouting = false;
                                selfApp.isPaused = true;
                                stopTIMER(true); // Se para el Timer y se quita la notificación.

                                // The end point is stamped with the current time and recorded only
                                // when a fix exists. Cancelling the name dialog clears it again.
                                if (mLocation != null) {
                                    selfApp.finalRoutePoint = new RoutePoint();
                                    selfApp.finalRoutePoint.setLocation(mLocation);

                                    selfApp.finalRoutePoint.setTimeStamp(Calendar.getInstance().getTimeInMillis());
                                }

                                // Mostramos el mapa antes de guardar.
                                if (pager.getCurrentItem() == 1) {
                                    showPauseDialog();
                                } else {
                                    // Page 1 is the map. Showing it before the dialog keeps the
                                    // map on screen for the camera framing and snapshot that
                                    // follow a save.
                                    pager.setCurrentItem(1);
                                    showPauseDialog();
                                }

                                break;
                        }
                        isShowingPauseSelector = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                llPauseSelector.startAnimation(animation);
            }
        };

        flPauseChangeRoute.setOnClickListener(pauseClickListener);
        flPausePause.setOnClickListener(pauseClickListener);
        flPauseStop.setOnClickListener(pauseClickListener);
        flPauseCancel.setOnClickListener(pauseClickListener);

        // Boosting button
        boostHandler = new Handler();
        ibBoost = rootView.findViewById(R.id.ib_boost);
        // A long press vibrates for 200 ms and sets boolThrottle for TIME_BOOSTING ms. Each press
        // posts its own reset, so a second press 1500 ms after the first is cut short by the first
        // reset 500 ms later.
        ibBoost.setOnLongClickListener(new View.OnLongClickListener() {
                                           @Override
                                           public boolean onLongClick(View v) {
                                               Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                                               // Vibrate for 200 milliseconds
                                               vibrator.vibrate(200);
                                               selfApp.boolThrottle = true;
                                               Log.i(TAG, "Start boost");

                                               boostHandler.postDelayed(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       selfApp.boolThrottle = false;
                                                       Log.i(TAG, "Stop boost");
                                                   }
                                               }, RideFragment.TIME_BOOSTING);
                                               return false;
                                           }
                                       }

        );

        // Light button
        ibLight = rootView.findViewById(R.id.ib_light);
        // Toggles selfApp.boolLight and mirrors it in the button's selected state.
        ibLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selfApp.boolLight) {
                    selfApp.boolLight = false;
                    v.setSelected(false);
                } else {
                    selfApp.boolLight = true;
                    v.setSelected(true);
                }
            }
        });

        // With competitor mode on and the ascent page present, the screen opens on that page. The
        // competitor's speed is shown rounded in miles when the user unit flag is set, and in the
        // stored unit otherwise.
        if (selfApp.competitorMode
                && pager != null
                && pagerAdapter.getCount() == 3) {
            pager.setCurrentItem(2);
            textViewCompetitorSpeed.setText(String.valueOf(selfApp.selfAppConfigure.boolUserUnit ? Math.round(Util.KmToMiles(selfApp.intCompetitorSpeed)) : selfApp.intCompetitorSpeed));
            textViewCompetitorSpeedUnit.setText(selfApp.selfAppConfigure.boolUserUnit ? selfApp.infoSpeed_UNIT_US[0] : selfApp.infoSpeed_UNIT[0]);
        }

        return rootView;
    }

    /**
     * Lets callers see whether the screen lock is on.
     */
    public boolean isLocked() {
        return isLocked;
    }

    /**
     * Called by the service when start or stop is chosen outside this screen. Only the button and
     * the UI refresh loop follow; the ride flags are left unchanged.
     */
    @Override
    public void onActionClicked(int action) {
        // 0: inicio, 1: parada
        switch (action) {
            case 0:
                ibPlayPause.setSelected(true);
                updateUIStartRun();
                break;
            case 1:
                ibPlayPause.setSelected(false);
                updateUIStopRun();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the parameter picker over content_frame for an info cell, unless a picker is already
     * showing there. The cell's current title, at index 1 of its triple, is passed along, with
     * fromInfo true.
     */
    @Override
    public void onInfoCellClick(final int cellId, final int row, final int column) {
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (!(fm.findFragmentById(R.id.content_frame) instanceof ParametersFragment)) {
                ParametersFragment fragment = ParametersFragment.newInstance(cellId, row, column, selfApp.CELLVALUES[row][column][1].toString(), true);
                fragment.setCallback(this);
                fm.beginTransaction().add(R.id.content_frame, fragment, "fragment").addToBackStack(null).commit();
            }
        }
    }

    /**
     * Each cell holds a triple of value, title and unit. fromInfo picks whether the info grid or
     * the map containers are updated and saved under CELL_VALUES or MAP_VALUES. Popping the back
     * stack then closes the picker.
     */
    @Override
    public void onSelected(int cellId, int row, int column, Parameter newValue, boolean fromInfo) {
        System.out.println(cellId);
        if(fromInfo) {
            selfApp.CELLVALUES[row][column][0] = newValue.getValue();
            selfApp.CELLVALUES[row][column][1] = newValue.getTitle().toUpperCase();
            selfApp.CELLVALUES[row][column][2] = newValue.getUnit();
            normalFragment.setCells( selfApp.CELLVALUES);
            selfApp.saveCellValuesNew( selfApp.CELLVALUES, "CELL_VALUES");
        } else {

            selfApp.MAPVALUES[row][column][0] = newValue.getValue();
            selfApp.MAPVALUES[row][column][1] = newValue.getTitle().toUpperCase();
            selfApp.MAPVALUES[row][column][2] = newValue.getUnit();
            rideMapFragment.updateContainers();
            selfApp.saveCellValuesNew( selfApp.MAPVALUES, "MAP_VALUES");
        }
        getFragmentManager().popBackStack();
    }

    @Override
    public void onMainInfoClick() {

    }

    /**
     * The main value starts at "0", with the heart-rate title and unit in HR mode and the speed
     * title otherwise. The unit follows the user unit flag.
     */
    @Override
    public void onRideInfoFragmentReady() {
        // Una vez cargadas las celdas.
        if (selfApp.CELLVALUES != null)
            normalFragment.setCells( selfApp.CELLVALUES );

        if( mOpMode == OP_MODE_HR ) {
            normalFragment.setMain( new String[] { "0"
                    , selfApp.infoHEART_TITLE[0].toUpperCase()
                    , selfApp.infoHEART_UNIT[0] });
        } else {
            normalFragment.setMain( new String[] { "0"
                    , selfApp.infoSpeed_TITLE[0].toUpperCase()
                    , selfApp.selfAppConfigure.boolUserUnit ? selfApp.infoSpeed_UNIT_US[0] : selfApp.infoSpeed_UNIT[0] });
        }
    }

    public void onButtonPressed(Uri uri) {
    }

    /**
     * mListener is set only here and cleared in onDetach. Callbacks that use it rely on the
     * fragment being attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnRideFragmentInteractionListener) {
            mListener = (OnRideFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnRideFragmentInteractionListener");
        }
    }

    /**
     * Each return to the screen resets the one-time HR toast, restarts the 5 s status refresh,
     * resumes the UI loop for a running ride and shows or hides the competitor views.
     */
    @Override
    public void onResume() {
        super.onResume();

        disconnectedBT = false;

        // A cancelled Timer cannot take new tasks. A new Timer therefore replaces the one
        // cancelled in onStop, or the one onCreateView started, cancelled here. The null check
        // skips this only when onCreateView never ran.
        if (timer_5_sec != null) {
            timer_5_sec.cancel();
            timer_5_sec = new Timer();
            timer_5_sec.schedule(new myTimerTaskClass5sec(), 1000, 5000);
        }

        // The refresh loop was halted in onStop, so a running, unpaused ride needs it started
        // again.
        if (selfApp.isRouting && !selfApp.isPaused) {
            updateUIStartRun();
        }

        if (selfApp.competitorMode) {
            ivCompetitor.setVisibility(View.VISIBLE);
            relativeLayoutCompetitorMode.setVisibility(View.VISIBLE);
            textViewCompetitorSpeed.setVisibility(View.VISIBLE);
            textViewCompetitorSpeedUnit.setVisibility(View.VISIBLE);
            textViewCompetitorSpeed.setText(String.valueOf(selfApp.selfAppConfigure.boolUserUnit ? Math.round(Util.KmToMiles(selfApp.intCompetitorSpeed)) : selfApp.intCompetitorSpeed));
            textViewCompetitorSpeedUnit.setText(selfApp.selfAppConfigure.boolUserUnit ? selfApp.infoSpeed_UNIT_US[0] : selfApp.infoSpeed_UNIT[0]);
        } else {
            ivCompetitor.setVisibility(View.INVISIBLE);
            relativeLayoutCompetitorMode.setVisibility(View.INVISIBLE);
            textViewCompetitorSpeed.setVisibility(View.INVISIBLE);
            textViewCompetitorSpeedUnit.setVisibility(View.INVISIBLE);
        }

        // Marks the current mode's item in the selector. The other items are left as they were.
        switch (mOpMode) {
            case OP_MODE_MANUAL:
                flModeManual.setSelected(true);
                break;
            case OP_MODE_GPS:
                flModeGPS.setSelected(true);
                break;
            case OP_MODE_HR:
                flModeHR.setSelected(true);
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The my-location button locks the camera onto the rider and returns false, so the map's own
     * recentering still runs. A drag on the map page unlocks it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                myPositionLocked = true;
                return false;
            }
        });

        rideMapFragment.setOnDragListener(new CustomFrameLayout.OnDragListener() {
            @Override
            public void onDrag(MotionEvent event) {
                myPositionLocked = false;
            }
        });

        // Without the permission, checkPermission only asks for it. Setup of the map then happens
        // in onRequestPermissionsResult.
        if (checkPermission()) {

            map.setMyLocationEnabled(true);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.setPadding(0, Utils.dpToPx(getContext(), 60), 0, 0);
            map.setOnMyLocationChangeListener(this);
            dibujarRuta();
        }
    }

    /**
     * Returns true when fine location is already granted. Otherwise it requests it with request
     * code 0, which onRequestPermissionsResult matches, and returns false.
     */
    public boolean checkPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION},
                    0 /* REQUEST_LOCATION code*/);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // getContext() is null once the fragment is detached, and the result is then ignored. A
        // grant repeats the setup from onMapReady, and a refusal only shows a toast.
        if (getContext() != null && requestCode == 0) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                map.setPadding(0, Utils.dpToPx(getContext(), 60), 0, 0);
                map.setOnMyLocationChangeListener(this);
                dibujarRuta();
            } else {
                MyToast.makeText(getContext(), R.string.message_no_access_to_your_location, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Dibuja la ruta almacenada en app.
     */
    private void dibujarRuta() {
        // Runs only when both the planned points and the routing points exist. map.clear() removes
        // everything drawn before. Markers go start, intermediate, finish, so a plan of 3 points
        // gets one of each; for a single-point plan that point gets the start icon but is still
        // kept as Endmarker.
        if (selfApp.listPlanPoint != null && selfApp.RoutingPoints != null) {
            map.clear();
            for (int i = 0; i < selfApp.listPlanPoint.size(); i++) {
                // Add it to the view
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(selfApp.listPlanPoint.get(i).first);

                // Imagen según la posición del punto
                if (i == 0) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_start));
                } else if (i == selfApp.listPlanPoint.size() - 1) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_finish));
                } else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_intermediate));
                }

                // Guardamos el marcador final.
                if (i == selfApp.listPlanPoint.size() - 1)
                    Endmarker = map.addMarker(markerOptions);
                else
                    map.addMarker(markerOptions);
            }

            // The whole computed route is drawn as one red line, 10 px wide.
            PolylineOptions polyLineOptions = new PolylineOptions();
            polyLineOptions.addAll(selfApp.RoutingPoints);
            polyLineOptions.width(10);
            polyLineOptions.color(Color.RED);
            map.addPolyline(polyLineOptions);

            for (int i = 0; i < selfApp.RoutingPoints.size() - 1; i++) {
                float[] results = new float[1];

                Location.distanceBetween(selfApp.RoutingPoints.get(i).latitude, selfApp.RoutingPoints.get(i).longitude,
                        selfApp.RoutingPoints.get(i + 1).latitude, selfApp.RoutingPoints.get(i + 1).longitude, results);
            }
        }
    }

    /**
     * Actualiza el mapa y el avance sobre la ruta con cada nueva posición.
     */
    @Override
    public void onMyLocationChange(final Location fix) {
        // The fix is kept for the GPS icon, the end point and the ascent chart. Camera moves and
        // drawing happen only while a ride runs and is not paused.
        mLocation = fix;
        double latitude = fix.getLatitude();
        double longitude = fix.getLongitude();
        LatLng myPosition = new LatLng(latitude, longitude);

        // Only the first fix jumps to the rider and animates the zoom to level 15.
        if (firstLocation) {
            map.moveCamera(CameraUpdateFactory.newLatLng(myPosition));
            map.animateCamera(CameraUpdateFactory.zoomTo(15));
            firstLocation = false;
        }

        if (selfApp.isRouting && !selfApp.isPaused) {
            if (myPositionLocked)
                map.moveCamera(CameraUpdateFactory.newLatLng(myPosition));

            // Refrescamos el mapa
            if (selfApp.isRouting && !selfApp.isPaused)
                dibujarRutaRealizada();

            // Progress needs a computed route of at least two points and a previous pass point.
            if (selfApp.RoutingPoints != null && selfApp.RoutingPassPoint != null && selfApp.RoutingPoints.size() > 1) {
                float[] results = new float[1];

                // Distancia desde el punto anterior.
                Location.distanceBetween(selfApp.RoutingPassPoint.latitude, selfApp.RoutingPassPoint.longitude, myPosition.latitude, myPosition.longitude, results);

                // Only an index above 0 advances the pass point. RoutingPassFirstIndex is -1 until
                // the first such match, then keeps that index as the start of the passed stretch.
                int index = Utils.nearestRoutePointIndex(myPosition, selfApp);
                if (index > 0) {

                    selfApp.RoutingPassPoint = selfApp.RoutingPoints.get(index);
                    selfApp.RoutingPassIndex = index;
                    // Si no se ha inicializado le damos valor.
                    if (selfApp.RoutingPassFirstIndex == -1) {
                        selfApp.RoutingPassFirstIndex = index;
                    }
                }

                // Draws the passed stretch only once a first index is set and is not the last
                // point. subList excludes its end, so first 3 and index 8 give points 3 to 7, a
                // view backed by RoutingPoints.
                if (index > 0 && selfApp.RoutingPassFirstIndex != -1 && selfApp.RoutingPassFirstIndex < selfApp.RoutingPoints.size() - 1) {

                    if (index >= selfApp.RoutingPassFirstIndex) {
                        PolylineOptions polyLineOptions = new PolylineOptions();
                        List<LatLng> points;
                        points = selfApp.RoutingPoints.subList(selfApp.RoutingPassFirstIndex, index);
                        polyLineOptions.addAll(points);
                        polyLineOptions.width(10);

                        // El tramo recorrido se pinta en rojo claro
                        polyLineOptions.color(getResources().getColor(R.color.light_red));

                        // The passed polyline is created once and then only has its points
                        // replaced.
                        if (passedRoutePolyline != null)
                            passedRoutePolyline.setPoints(points);
                        else
                            passedRoutePolyline = map.addPolyline(polyLineOptions);

                        // The ascent page's views exist only once the pager has built it
                        if (ascentFragment != null && ascentFragment.horizontalScrollView != null) {
                            // Scrolls the ascent profile so the rider's position sits mid-screen.
                            // Example: width 1080 and x 2000 give scroll 1460, while x 300 gives
                            // max(0, -240), which is 0.
                            Display display = getActivity().getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            // Desplazamos el perfil para que la posición actual quede centrada
                            ascentFragment.horizontalScrollView.setScrollX(Math.max(0, (int) ascentFragment.selfDrawOverChartView.getCurrentX() - size.x / 2)); // Centrado
                        }
                    }

                }
            }
        }
    }

    /**
     * Cancels both timers, which also ends any countdown in progress, and halts the UI loop. When
     * bound, the service is moved to the foreground if its timer runs and stopped otherwise.
     */
    @Override
    public void onStop() {
        super.onStop();
        timer_5_sec.cancel();
        timerCountDown1Sec.cancel();
        firstLocation = false;
        updateUIStopRun();
        // Con el entrenamiento en marcha el servicio sigue en primer plano
        if (selfApp.serviceBound) {
            if (selfApp.rideService.isTimerRunning()) {
                selfApp.rideService.foreground();
            } else {
                getActivity().stopService(new Intent(getContext(), RideService.class));
            }
        }
        // Unbinds what onStart bound, also after a saved ride, which leaves the screen; onStart binds again
        getActivity().unbindService(mBoundConnection);
    }

    /**
     * Dibuja la ruta realizada
     */
    private void dibujarRutaRealizada() {
        // Rebuilds the whole done track from trayectoRealizado on every call and draws it in
        // yellow. The polyline is created once and later only gets new points.
        PolylineOptions polyLineOptions = new PolylineOptions();
        List<LatLng> trackPoints = new ArrayList<>();
        for (int j = 0; j < selfApp.trayectoRealizado.size(); j++) {
            double latitude = selfApp.trayectoRealizado.get(j).getLocation().getLatitude();
            double longitude = selfApp.trayectoRealizado.get(j).getLocation().getLongitude();

            trackPoints.add(new LatLng(latitude, longitude));
        }

        polyLineOptions.addAll(trackPoints);
        polyLineOptions.width(10);

        // El recorrido realizado se pinta en amarillo
        polyLineOptions.color(Color.YELLOW);

        if (mRouteDonePolyline != null)
            mRouteDonePolyline.setPoints(trackPoints);
        else
            mRouteDonePolyline = map.addPolyline(polyLineOptions);
    }

    /**
     * Map type changes are skipped until onMapReady has stored the map.
     */
    @Override
    public void onMapChangeClick(int mapId) {
        switch (mapId) {
            case R.id.frameNormalMap:
                if (map != null)
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.frameHybridMap:
                if (map != null)
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }
    }

    /**
     * Finds the nested map by its tag and requests it, which leads to onMapReady. The map page's
     * two containers read MAPVALUES row 0, with column 0 on the left and column 1 on the right.
     */
    @Override
    public void onRideMapFragmentReady() {
        fragmentMapLayer = (SupportMapFragment) rideMapFragment.getChildFragmentManager().findFragmentByTag("mapFragment");
        if (fragmentMapLayer != null) {
            fragmentMapLayer.getMapAsync(this);
            rideMapFragment.updateRightContainer(selfApp.MAPVALUES[0][1][0].toString(), selfApp.MAPVALUES[0][1][1].toString(), selfApp.MAPVALUES[0][1][2].toString());
            rideMapFragment.updateLeftContainer(selfApp.MAPVALUES[0][0][0].toString(), selfApp.MAPVALUES[0][0][1].toString(), selfApp.MAPVALUES[0][0][2].toString());
        }
    }

    /**
     * Same picker flow as onInfoCellClick, but it reads MAPVALUES and passes fromInfo false, so
     * onSelected writes to the map cells.
     */
    @Override
    public void onMapCellClick(int cellId, int row, int column) {

        if (getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (!(fm.findFragmentById(R.id.content_frame) instanceof ParametersFragment)) {
                ParametersFragment fragment = ParametersFragment.newInstance(cellId, row, column, selfApp.MAPVALUES[row][column][1].toString(), false);
                fragment.setCallback(this);
                fm.beginTransaction().add(R.id.content_frame, fragment, "fragment").addToBackStack(null).commit();
            }
        }
    }

    /**
     * Raw X of the finger at ACTION_DOWN, the origin for the lock slider's drag.
     */
    private float initPos;

    /**
     * Drives the unlock slider. It follows the finger to the right only, since leftward deltas are
     * clamped to 0. On release past half its width it hides and unlocks: with width 600, release
     * at 350 unlocks, at 250 it snaps back to 0. Every touch is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (v.getId()) {
            case R.id.fl_bloqueo:
                float delta;
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        initPos = e.getRawX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        delta = e.getRawX() - initPos;
                        if (delta < 0) {
                            delta = 0;
                        }
                        v.setX(delta);
                        v.requestLayout();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (v.getX() > v.getWidth() / 2) {
                            v.setVisibility(View.INVISIBLE);
                            // unlock() also frees the service's lock on the notification's play/pause
                            unlock();
                        }
                        v.setX(0);
                        break;
                }

                break;
        }
        return true;
    }

    /**
     * Debe implementarla la actividad que contiene este fragmento.
     */
    public interface OnRideFragmentInteractionListener {

        /**
         * Called after competitor mode is turned on with a planned route, once the ride has been
         * paused.
         */
        void onGoCompetitorSelection();

        /**
         * Receives the mode that was active before HR was chosen.
         */
        void onGoHRSelection(int oldOpMode);

        /**
         * changeRoute is true from the pause options and false from the mode selector.
         */
        void onGoRouteSelection(int opMode, boolean changeRoute);

        /**
         * Called once a ride has been saved and its route cleared.
         */
        void onGoMyRides();

        void onLockView(RideFragment rideFragment);

        /**
         * Receives each countdown value, starting at 10.
         */
        void onCountDownProgress(int countdown);

        void onCountDownEnds();
    }

    /**
     * Computes the assistance level into selfApp.intPWMOut. HR mode scales from the gap to the
     * target heart rate; the other modes use battery, weight, remaining distance and average
     * speed, clamped to 0..100.
     */
    private void doSetPWMOut() {
        int auxPWMOut = 1;
        APPConfigure cfg = selfApp.selfAppConfigure;
        if (mOpMode == OP_MODE_HR) {
            float userFreq = selfApp.floatHearthRateValue;

            // Without a connected heart-rate sensor the rate counts as 0. The toast shows once,
            // until onResume resets disconnectedBT.
            if (!selfApp.boolBLEHRConnect) {
                if (!disconnectedBT && getContext() != null) {
                    MyToast.makeText(getContext(), R.string.hr_disconnected, Toast.LENGTH_SHORT).show();
                    disconnectedBT = true;
                }

                userFreq = 0;
            }

            // Factor de asistencia según la distancia a la frecuencia cardíaca objetivo.
            float hrFactor = 0;

            // The first matching step wins. With intRideHRMaxSet 150: 105 gives 0, 125 gives 0.5,
            // exactly 150 gives 1.0, and 175 fails the tests for 190 and 180 and gives 2.0 at 170.
            // Rates matching no step keep 0.
            if (userFreq <= cfg.intRideHRMaxSet - 40)
                hrFactor = 0;
            else if (userFreq <= cfg.intRideHRMaxSet - 30)
                hrFactor = 0.25F;
            else if (userFreq <= cfg.intRideHRMaxSet - 20)
                hrFactor = 0.5F;
            else if (userFreq <= cfg.intRideHRMaxSet - 10)
                hrFactor = 0.75F;
            else if (userFreq == cfg.intRideHRMaxSet)
                hrFactor = 1.0F;
            else if (userFreq >= cfg.intRideHRMaxSet + 40)
                hrFactor = 3.0F;
            else if (userFreq >= cfg.intRideHRMaxSet + 30)
                hrFactor = 2.5F;
            else if (userFreq >= cfg.intRideHRMaxSet + 20)
                hrFactor = 2.0F;
            else if (userFreq >= cfg.intRideHRMaxSet + 10)
                hrFactor = 1.5F;

            // The factor becomes a percentage of up to 300 and is rescaled to 0..100 with integer
            // division. Factor 3.0 gives 300 and then 100, 1.0 gives 33, 0.25 gives 8.
            int aux = (int) (100 * hrFactor);

            selfApp.floatMotorPowerValue = selfApp.floatDeviceManPower * hrFactor;
            auxPWMOut = aux;
            selfApp.intPWMOut = auxPWMOut * 100 / 300;

            Log.d("ASISTENCIA", "ASISTENCIA---->> " + selfApp.intPWMOut);

            Log.d("CURRENT BPM", "PULSACIONES---->> " + userFreq);
        } else {
            float floatCurrentBatery = selfApp.floatDeviceVoltage;

            // Limitaciones de la BATERÍA
            if (floatCurrentBatery > 10) floatCurrentBatery = 10f;

            // Voltage is capped at 10 first. Example: 10 Ah, 10 V, 80 kg, distance 40 and average
            // speed 0 give 10, then 100 × 10/8.8 = 113, clamped to 100. A distance of 0 makes the
            // float infinite, and the int cast yields Integer.MAX_VALUE, which is also clamped to
            // 100.
            int intCurrentBatIntensityTotal = (int) (cfg.intBikeBatteryAH * floatCurrentBatery / 10f);

            int intCurrentInt;
            // Sin velocidad media no se aplica el factor de velocidad
            if (selfApp.floatSpeedTripAvg == 0) {
                intCurrentInt = (int) (100f * (intCurrentBatIntensityTotal / 8.8f)
                        * (80f / cfg.intUserWeight)
                        * (40f / selfApp.floatDistanceToGo)
                );
            } else {
                intCurrentInt = (int) (100f * (intCurrentBatIntensityTotal / 8.8f)
                        * (80f / cfg.intUserWeight)
                        * (40f / selfApp.floatDistanceToGo)
                        * (selfApp.floatSpeedTripAvg / 20f)
                );
            }

            auxPWMOut = (int) (intCurrentInt * fMux);

            // Limitamos a un 100% de asistencia como máximo.
            if (auxPWMOut > 100) auxPWMOut = 100;

            // La asistencia no será nunca negativa.
            if (auxPWMOut < 0) auxPWMOut = 0;

            selfApp.intPWMOut = auxPWMOut;
        }
    }

    /**
     * Actualiza los valores en pantalla con los datos del servicio.
     */
    private void updateUITimer() {
        // Runs every second from the UI loop, and only while bound and riding unpaused. It
        // refreshes the grid, the map containers and the main value, and in GPS and HR modes the
        // assistance label.
        if (selfApp.serviceBound && selfApp.isRouting && !selfApp.isPaused) {
            // Actualizamos la asistencia
            if (mOpMode == OP_MODE_GPS || mOpMode == OP_MODE_HR)
                btAssistance.setText(selfApp.intPWMOut + " %");

            int time = selfApp.intTripTime;
            int H = time / 3600; // Horas
            int Mr = time - (H * 3600);
            int M = Mr / 60;
            int Sr = Mr - (M * 60);

            String stg = H + ":" + String.format("%02d", (M)) + ":" + String.format("%02d", (Sr));

            updateGridValues();
            rideMapFragment.updateContainers();

            // HR shows the rounded BPM. The other modes show speed with one decimal, in miles when
            // the user unit flag is set, using Locale.US so the decimal separator stays a point.
            switch (mOpMode) {
                case OP_MODE_HR:
                    this.normalFragment.setMain(new String[] {
                            String.valueOf(Math.round(selfApp.floatHearthRateValue)),
                            selfApp.infoHEART_TITLE[0].toUpperCase(),
                            selfApp.infoHEART_UNIT[0]
                    });
                    break;
                default:
                    this.normalFragment.setMain(new String[] {
                            selfApp.selfAppConfigure.boolUserUnit ? String.format(Locale.US, "%.1f", Util.KmToMiles(selfApp.floatSpeedValue)) : String.format(Locale.US, "%.1f", selfApp.floatSpeedValue),
                            selfApp.infoSpeed_TITLE[0].toUpperCase(),
                            selfApp.selfAppConfigure.boolUserUnit ? selfApp.infoSpeed_UNIT_US[0] : selfApp.infoSpeed_UNIT[0]
                    });
                    break;
            }

            // Update AscentFragment
            // The ascent page's views exist only once the pager has built it
            if (ascentFragment != null && ascentFragment.selfDrawOverChartView != null && ascentFragment.selfDrawOverChartView.isShowingData() && selfApp.isRouting && !selfApp.isPaused) {
                // The chart gets both distances. The icon is red while behind the competitor,
                // orange when ahead by less than COMPETITOR_TOO_CLOSE, and green otherwise: 105
                // against 100 gives orange, 120 against 100 green.
                if (selfApp.competitorMode) {
                    ascentFragment.selfDrawOverChartView.doUpdateChartOP(selfApp.floatDistanceTotal, selfApp.floatCompetitorDistanceToGo, mLocation);
                    if (selfApp.floatDistanceTotal < selfApp.floatCompetitorDistanceToGo) {
                        ivCompetitor.setImageDrawable(getResources().getDrawable(R.drawable.ic_competitor_mode_red));
                    } else {
                        if (((selfApp.floatDistanceTotal - selfApp.floatCompetitorDistanceToGo) < COMPETITOR_TOO_CLOSE)) {
                            ivCompetitor.setImageDrawable(getResources().getDrawable(R.drawable.ic_competitor_mode_orange));
                        } else {
                            ivCompetitor.setImageDrawable(getResources().getDrawable(R.drawable.ic_competitor_mode_green));
                        }
                    }
                } else {
                    // Without a competitor, the rider's own distance is passed for both positions.
                    ascentFragment.selfDrawOverChartView.doUpdateChartOP(selfApp.floatDistanceTotal, selfApp.floatDistanceTotal, mLocation);
                }
                ascentFragment.selfDrawOverChartView.invalidate();
            }
        }
    }

    /**
     * Refreshes the 2 × 3 info grid. Each cell's value is looked up from the title stored in
     * CELL_VALUES for that row and column.
     */
    private void updateGridValues() {
        normalFragment.updateValue(0, 0, selfApp.getParameterValueFromTitle(0, 0, selfApp.CELLVALUES));
        normalFragment.updateValue(0, 1, selfApp.getParameterValueFromTitle(0, 1, selfApp.CELLVALUES));
        normalFragment.updateValue(0, 2, selfApp.getParameterValueFromTitle(0, 2, selfApp.CELLVALUES));
        normalFragment.updateValue(1, 0, selfApp.getParameterValueFromTitle(1, 0, selfApp.CELLVALUES));
        normalFragment.updateValue(1, 1, selfApp.getParameterValueFromTitle(1, 1, selfApp.CELLVALUES));
        normalFragment.updateValue(1, 2, selfApp.getParameterValueFromTitle(1, 2, selfApp.CELLVALUES));
    }

    /**
     * Sends one message, which starts the handler's self-repeating refresh.
     */
    private void updateUIStartRun() {
        mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
    }

    /**
     * Removes any pending refresh, which ends the loop.
     */
    private void updateUIStopRun() {
        mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
    }

    /**
     * Does nothing while unbound or when the service timer already runs. Otherwise it starts the
     * timer, then the UI loop, then the service's notification.
     */
    private void startTIMER() {
        if (!selfApp.serviceBound || selfApp.rideService.isTimerRunning())
            return;

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Starting timer");
        }

        selfApp.rideService.startTimer();
        updateUIStartRun();
        selfApp.rideService.createNotification();
    }

    private void stopTIMER() {
        stopTIMER(false);
    }

    /**
     * Does nothing while unbound or when the timer is already stopped. Otherwise it stops the
     * timer and the UI loop, then either removes the notification or updates it with the formatted
     * trip time.
     */
    private void stopTIMER(boolean clearNotification) {
        if (!selfApp.serviceBound || !selfApp.rideService.isTimerRunning())
            return;

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Stopping timer");
        }

        selfApp.rideService.stopTimer();
        updateUIStopRun();

        if (clearNotification)
            Utils.removeNotification(getActivity());
        else
            selfApp.rideService.updateNotification(Utils.getTripTimeFormated(selfApp.intTripTime));
    }

    /**
     * Asks for a name before saving. OK saves and ends the ride. Cancel drops the recorded end
     * point and resumes the ride.
     */
    private void showPauseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.route_name));
        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // The translated default name is shown as a hint and used as the name when the field is
        // left empty.
        final String hint = Utils.getTranslatedTrainingText(getContext());
        input.setHint(hint);
        // Names are capped at 50 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // getDimension already gives pixels
        int pad = (int) getResources().getDimension(R.dimen.padding_medium);
        linearLayout.setPadding(pad, pad, pad, pad);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.addView(input);
        builder.setView(linearLayout);
        builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both flags false marks the ride as ended. guardarRuta's camera callback checks
                // this pair before taking the snapshot.
                selfApp.isRouting = false;
                selfApp.isPaused = false;
                ibPlayPause.setSelected(false);

                guardarRuta(TextUtils.isEmpty(input.getText().toString()) ? hint : input.getText().toString());
            }
        });
        builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                // Cancel resumes the ride, restarting the service timer and the UI loop, and the
                // recorded end point is dropped.
                selfApp.isRouting = true;
                selfApp.isPaused = false;
                selfApp.finalRoutePoint = null;
                ibPlayPause.setSelected(true);
                startTIMER();
            }
        });
        builder.show();
    }

    /**
     * Saves the finished ride to the database. When a track exists, it also frames the track on
     * the map and stores a snapshot under snapshotString. Leaving the screen then happens in
     * takeSnapShot. With no track, cleanup and leaving happen at the end of this method. A failed
     * write does neither: the ride stays stopped with its data.
     */
    private void guardarRuta(final String name) {
        // Bounds are built only from a non-empty track, since LatLngBounds.Builder.build() throws
        // when no point was included.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // The current time in milliseconds makes the name unique per save. The same string goes
        // into the database record and names the private image file.
        final String snapshotString = "snapshot" + System.currentTimeMillis();

        if(selfApp.trayectoRealizado != null && selfApp.trayectoRealizado.size() > 0) {
            for (RoutePoint loc : selfApp.trayectoRealizado) {
                Location location = loc.getLocation();
                builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
            }
            LatLngBounds bounds = builder.build();

            int padding = 30; // offset from edges of the map in pixels
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // The snapshot waits for the framing animation to finish, so the image shows the whole
            // track.
            map.animateCamera(cu, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    // Only a ride the save ended (both flags false) is pictured, then cleared
                    if (!selfApp.isRouting && !selfApp.isPaused)
                        takeSnapShot(snapshotString);
                }

                @Override
                public void onCancel() {

                }
            });
        }

        final int timeTraining = selfApp.intRouteTime;
        // Worked example: 3725 s gives 1 hour, 2 minutes and 5 seconds, formatted as 1h02'05".
        int hours = timeTraining / 3600; // Horas
        int minutes = ((timeTraining % 3600) / 60); // Minutos restantes
        int seconds = timeTraining % 60;

        String userTime = hours + "h" + String.format("%02d", (minutes)) + "'" + String.format("%02d", (seconds)) + "\"";
        final ArrayList<String> encodedPolylines = new ArrayList<>();

        // Polilínea codificada del recorrido realizado
        ArrayList<LatLng> trackPoints = new ArrayList<>();

        if(selfApp.trayectoRealizado != null) {

            for (RoutePoint loc : selfApp.trayectoRealizado) {
                Location location = loc.getLocation();
                trackPoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
            }

            // The encoded strings collected in encodedPolylines are what gets stored with
            // the record.
            Util.encodePoly(trackPoints, 50, encodedPolylines);
        }

        float avgPower = selfApp.floatAvgPowerTrip.first / selfApp.floatAvgPowerTrip.second;

        final String userName = name;

        // Guardamos el recorrido en la base de datos
        db = new DBManager(getContext());
        try {
            // The database is opened for this one append and closed right after, on the failure
            // path as well.
            db.openDataBase();

            // Numbers are stored as one-decimal strings formatted with Locale.US, so the separator
            // does not depend on the device language.
            db.appendRecord(String.format(Locale.US, "%.1f", selfApp.floatDistanceTrip), userTime,
                    // The history shows this column as the average speed
                    String.format(Locale.US, "%.1f", selfApp.floatSpeedTripAvg),
                    encodedPolylines,
                    String.format(Locale.US, "%.1f", selfApp.floatPlanDistance),
                    String.format(Locale.US, "%.1f", selfApp.floatCaloriesTotal),
                    String.format(Locale.US, "%.1f", avgPower),
                    String.format(Locale.US, "%.1f", selfApp.floatSpeedTripMax),
                    String.format(Locale.US, "%.1f", selfApp.floatAscentRoute),
                    snapshotString,
                    userName,
                    selfApp.trayectoRealizado
            );
            db.close();

        } catch (SQLException | android.database.SQLException e) {
            // SQLite reports its failures as android.database.SQLException. The ride is not
            // saved: it stays stopped (paused) with its data, the rider is told, and Play then Stop
            // saves it again.
            e.printStackTrace();
            db.close();
            // With isRouting already false, this is the paused state the play button resumes from.
            // It also makes the pending camera callback skip the snapshot, so the route is not
            // cleared.
            selfApp.isPaused = true;
            MyToast.makeText(getContext(), R.string.ride_not_saved, Toast.LENGTH_LONG).show();
            return;
        }

        // Sin recorrido no hay captura del mapa, así que terminamos aquí
        if (selfApp.trayectoRealizado == null || selfApp.trayectoRealizado.size() == 0) {
            // limpiarRuta is called with true here, as after a snapshot, before leaving for the
            // ride list.
            Utils.limpiarRuta(selfApp, true);
            mListener.onGoMyRides();
        }
    }

    /**
     * One progress dialog is reused across saves. The snapshot waits for the map to finish loading
     * the newly framed view, then writes a PNG into private storage; PNG ignores the quality value
     * of 50.
     */
    private void takeSnapShot(final String snapshotString) {
        if(mProgressDialog != null) {
            mProgressDialog.show();
        } else {
            mProgressDialog = ProgressDialog.show(getContext(), null, selfApp.getString(R.string.saving_ride), true, true);
        }

        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
                    Bitmap bitmap;
                    @Override
                    public void onSnapshotReady(Bitmap snapshot) {
                        bitmap = snapshot;
                        try (FileOutputStream out = getContext().openFileOutput(snapshotString, Context.MODE_PRIVATE)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The route is cleared only once the image has been written, or has
                        // failed to be: the ride is saved either way. onStop unbinds the service
                        // as the screen is left.
                        Utils.limpiarRuta(selfApp, true);
                        // Removing the loaded callback keeps later map loads from taking another
                        // snapshot and navigating again.
                        map.setOnMapLoadedCallback(null);
                        mProgressDialog.dismiss();
                        mListener.onGoMyRides();
                    }
                };
                map.snapshot(callback);
            }
        });
    }

    /**
     * Closes whichever overlay is open, in the order mode selector, pause options, assistance
     * slider, and returns true. Returns false when none is open, so a caller can handle back
     * itself. Closing goes through the cancel items, so their slide-out runs.
     */
    public boolean checkDialogs() {

        if (isShowingModeSelector) {
            isShowingModeSelector = false;
            flModeSelectorDummy.setVisibility(View.GONE);
            flModeCancel.performClick();
            return true;
        } else if (isShowingPauseSelector) {
            flPauseSelectorDummy.setVisibility(View.GONE);
            isShowingPauseSelector = false;
            flPauseCancel.performClick();
            return true;
        } else if (isShowingSeekBar) {
            isShowingSeekBar = false;
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    flAssistance.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            flAssistance.startAnimation(animation);
            return true;
        } else {
            return false;
        }

    }
}
