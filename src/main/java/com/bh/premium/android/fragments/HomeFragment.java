/*
 * Runs the home screen. Each image button, and the products frame, sends a fixed integer code
 * through onButtonPressed to the hosting activity. That activity must implement both
 * OnHomeFragmentInteractionListener and MenuOptionsInteraction, or onAttach throws. onAttach
 * stores the activity as both listeners and onDetach clears them, so clicks while detached are
 * dropped. On every resume the two connect captions are set from the application's bike and
 * heart-rate connection flags, and the activity is asked to switch to an empty options menu. The
 * activity can also enable the connect buttons or set their captions directly, but only after
 * onCreateView has assigned those fields.
 */
package com.bh.premium.android.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.R;
import com.bh.premium.android.interfaces.MenuOptionsInteraction;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnHomeFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends Fragment {

    // Menu Options Listener
    private MenuOptionsInteraction menuListener;

    // Usado para registrar los eventos de los botones del Home
    private OnHomeFragmentInteractionListener mListener;

    // Botones
    private ImageButton btnLocate;
    private ImageButton btnConnectBike;
    private ImageButton btnConnectHR;
    private ImageButton btnRide;
    private ImageButton btnMyRides;
    private ImageButton btnDiagnose;
    /**
     * A FrameLayout rather than an ImageButton, so a tap anywhere in the products frame sends
     * PRODUCTS.
     */
    private FrameLayout flProducts;

    // Caption botones
    private TextView tvConnectBike;
    private TextView tvConnectHR;
    private TextView tvDiagnose;
    private TextView tvMyRides;
    private TextView tvLocate;
    private TextView tvProducts;

    /**
     * Application object cast to AppClass in onCreate; onResume reads its connection flags.
     */
    private AppClass selfApp;

    public HomeFragment() {}

    /**
     * Takes no parameters and sets no argument bundle, so the fragment carries no state from its
     * creator.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs after onAttach, so getActivity is non-null here; a ClassCastException
        // follows if the application is not an AppClass.
        selfApp = ((AppClass)getActivity().getApplication());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        //Locate button
        btnLocate = view.findViewById(R.id.btn_locate_home);
        // Every click listener only forwards its own code, for example tapping locate sends 1; the
        // activity decides what happens.
        btnLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed(OnHomeFragmentInteractionListener.LOCATE);
            }
        });

        //Btn connect Bike.
        btnConnectBike = view.findViewById(R.id.btn_connect_bike_home);
        btnConnectBike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed(OnHomeFragmentInteractionListener.CONNECT);
            }
        });
        //Btn connect HR.
        btnConnectHR = view.findViewById(R.id.btn_connect_hr_home);
        btnConnectHR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed(OnHomeFragmentInteractionListener.CONNECTHR);
            }
        });

        //Btn ride.
        btnRide = view.findViewById(R.id.btn_ride_home);
        btnRide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed(OnHomeFragmentInteractionListener.RIDE);
            }
        });

        //Btn My Rides.
        btnMyRides = view.findViewById(R.id.btn_my_rides_home);
        btnMyRides.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed(OnHomeFragmentInteractionListener.MY_RIDES);
            }
        });

        //Btn diagnose.
        btnDiagnose = view.findViewById(R.id.btn_diagnose_home);
        btnDiagnose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed(OnHomeFragmentInteractionListener.DIAGNOSE);
            }
        });

        flProducts = view.findViewById(R.id.fl_products);
        flProducts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed(OnHomeFragmentInteractionListener.PRODUCTS);
            }
        });

        // One typeface is loaded from assets each time the view is created and applied to all six
        // captions.
        Typeface myTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Light.ttf");

        tvConnectBike = view.findViewById(R.id.tv_connect_bike_home);
        tvConnectBike.setTypeface(myTypeFace);

        tvConnectHR = view.findViewById(R.id.tv_connect_hr_home);
        tvConnectHR.setTypeface(myTypeFace);

        tvDiagnose = view.findViewById(R.id.tv_diagnose_home);
        tvDiagnose.setTypeface(myTypeFace);

        tvMyRides = view.findViewById(R.id.tv_my_rides_home);
        tvMyRides.setTypeface(myTypeFace);

        tvLocate = view.findViewById(R.id.tv_locate_home);
        tvLocate.setTypeface(myTypeFace);

        tvProducts = view.findViewById(R.id.tv_products);
        tvProducts.setTypeface(myTypeFace);

        return view;
    }

    // Llama al Activity para procesar el evento de click de los botones del Home.
    public void onButtonPressed(int inPressedButton) {
        // Null once onDetach has run, so a late click is silently ignored instead of failing.
        if (mListener != null) {
            mListener.onHomeFragmentInteraction(inPressedButton);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verificar que la actividad implemente la Interface para los listener de los botones del Home.
        if(context instanceof OnHomeFragmentInteractionListener){
            mListener = (OnHomeFragmentInteractionListener)context;
        }
        else{
            throw new RuntimeException(context.toString()
                    + " must implement OnHomeFragmentInteractionListener");
        }

        // Verificar que la actividad implemente el listener del menu de opciones.
        if(context instanceof MenuOptionsInteraction){
            menuListener = (MenuOptionsInteraction) context;
        }
        else{
            throw new RuntimeException(context.toString()
                    + " must implement MenuOptionsInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing both references stops the fragment from holding on to a detached activity.
        mListener = null;
        menuListener=null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public static interface OnHomeFragmentInteractionListener {
        /**
         * These values are what the activity receives. They do not follow the button layout:
         * MY_RIDES is 4 and RIDE is 6. Changing a value changes which action the receiver runs.
         */
        public static final int LOCATE=1;
        public static final int CONNECT=2;
        public static final int CONNECTHR=3;
        public static final int MY_RIDES=4;
        public static final int DIAGNOSE=5;
        public static final int RIDE=6;
        public static final int PRODUCTS=7;
        public void onHomeFragmentInteraction(int inPressedButton);
    }

    /* ***********************************************
     *    Actualizar estado de los botones
     * ***********************************************
     */
    public void updateButtonsUI(boolean inEnabled){
        // Only the two connect buttons change; locate, ride, my rides, diagnose and products stay
        // clickable. Calling this before onCreateView throws a NullPointerException.
        btnConnectHR.setEnabled(inEnabled);
        btnConnectBike.setEnabled(inEnabled);
    }

    /* ***********************************************
     *    Actualizar texto del boton
     * ***********************************************
     */
    public void btnConnectHRSetText(CharSequence s) {tvConnectHR.setText(s);}
    public void btnConnectBikeSetText(CharSequence s) {tvConnectBike.setText(s);}

    @Override
    public void onResume() {
        super.onResume();
        // The button and its caption are both assigned in onCreateView, so a non-null button means
        // the caption exists too.
        if(btnConnectBike!=null){
            // The caption offers the opposite of the current state. If boolBLEBikeConnect is true
            // the label shows the disconnect text, otherwise the connect text.
            if (selfApp.boolBLEBikeConnect) {
                tvConnectBike.setText(R.string.disconnect_bike);
            }
            else {
                tvConnectBike.setText(R.string.connect_bike);
            }
        }

        if(btnConnectHR!=null){
            if(selfApp.boolBLEHRConnect) {
                tvConnectHR.setText(R.string.disconnect_hr);
            }
            else {
                tvConnectHR.setText(R.string.connect_hr);
            }
        }

        // menuListener was set in onAttach and is only cleared in onDetach, so it is non-null
        // while resumed.
        menuListener.changeOptions(R.menu.empty);
    }

    @Override
    public void onPause() {
        // Adds nothing to the superclass behaviour.
        super.onPause();
    }
}
