/*
 * Shows a main reading and a grid of six RideInfoCell views arranged as two rows of three, and
 * reports taps to a listener. The listener is not passed in: onAttach takes the fragment tagged
 * "fragment" from the activity's support fragment manager and requires it to implement the
 * interface. onCreateView binds the views, wires clicks and then calls onRideInfoFragmentReady so
 * the listener can fill them. Content then comes through setCells, setMain and the update methods,
 * indexed with the same two positions used when a cell tap is reported.
 */
package com.bh.premium.android.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bh.premium.android.R;
import com.bh.premium.android.views.RideInfoCell;

public class RideInfoFragment extends Fragment implements View.OnClickListener{
    /**
     * Taken from the tagged host fragment in onAttach and cleared in onDetach.
     */
    private OnRideInfoFragmentInteractionListener mListener;

    private RelativeLayout rlMainInfo;
    private TextView tvMainTitle, tvMainValue, tvMainUnit;

    private RideInfoCell ic1a, ic1b, ic1c, ic2a, ic2b, ic2c;
    /**
     * Row 0 holds ic1a to ic1c and row 1 holds ic2a to ic2c; it stays null until onCreateView
     * runs, which the update methods check for.
     */
    private RideInfoCell[][] cells;

    public interface OnRideInfoFragmentInteractionListener {
        void onRideInfoFragmentReady();
        void onMainInfoClick();
        void onInfoCellClick(int id, int fila, int columna);
    }

    public RideInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Uses an empty arguments Bundle; the fragment takes no inputs.
     */
    public static RideInfoFragment newInstance() {
        RideInfoFragment newFragment = new RideInfoFragment();
        Bundle args = new Bundle();
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_ride_info, container, false);

        ic1a = rootView.findViewById(R.id.ic_1a);
        ic1b = rootView.findViewById(R.id.ic_1b);
        ic1c = rootView.findViewById(R.id.ic_1c);
        ic2a = rootView.findViewById(R.id.ic_2a);
        ic2b = rootView.findViewById(R.id.ic_2b);
        ic2c = rootView.findViewById(R.id.ic_2c);
        cells = new RideInfoCell[][]{{ic1a, ic1b, ic1c}, {ic2a, ic2b, ic2c}};


        rlMainInfo = rootView.findViewById(R.id.rl_main_info);
        tvMainTitle = rootView.findViewById(R.id.tv_main_title);
        tvMainValue = rootView.findViewById(R.id.tv_main_value);
        tvMainUnit = rootView.findViewById(R.id.tv_main_unit);

        ic1a.setOnClickListener(this);
        ic1b.setOnClickListener(this);
        ic1c.setOnClickListener(this);
        ic2a.setOnClickListener(this);
        ic2b.setOnClickListener(this);
        ic2c.setOnClickListener(this);
        rlMainInfo.setOnClickListener(this);

        // The font is loaded from assets each time the view is created, and font padding is turned
        // off for the large value text.
        tvMainValue.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Thin.ttf"));
        tvMainValue.setIncludeFontPadding(false);
        // Fired only after every view is bound, so the listener may call setCells or setMain from
        // inside it.
        if (mListener != null)
            mListener.onRideInfoFragmentReady();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The context must be a FragmentActivity, and the fragment tagged "fragment" must
        // implement the listener interface, or a RuntimeException ends the attach.
        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentByTag("fragment");
        if (currentFragment instanceof OnRideInfoFragmentInteractionListener) {
            mListener = (OnRideInfoFragmentInteractionListener) currentFragment;
        } else {
            throw new RuntimeException(currentFragment.toString()
                    + " must implement OnRideInfoFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // The main area reports with no indices; otherwise all six cells are scanned, e.g. tapping
        // ic2b matches at [1][1] and reports (its id, 1, 1).
        if (view.getId() == R.id.rl_main_info)
            mListener.onMainInfoClick();
        else
            for(int fila=0; fila<2; fila++) {
                for (int columna=0; columna<3; columna++) {
                    if (cells[fila][columna].getId() == view.getId()) {
                        mListener.onInfoCellClick(view.getId(), fila, columna);
                    }
                }
            }
    }

    /**
     * Expects cellsData shaped [2][3][3], with value, title and unit for each cell. Out-of-range
     * array access raises ArrayIndexOutOfBoundsException, a subclass of the caught type, so a
     * short array returns false at the first bad cell while earlier cells keep their new values.
     * It also returns false when the views do not exist yet or cellsData is null.
     */
    public boolean setCells(CharSequence[][][] cellsData){
        if (cells!=null && cellsData!=null) {
            for (int fila=0; fila<2; fila++) {
                for (int columna=0; columna<3; columna++) {
                    try {
                        cells[fila][columna].setValue(cellsData[fila][columna][0]);
                        cells[fila][columna].setTitle(cellsData[fila][columna][1]);
                        if (cellsData[fila][columna][2].equals("")) {
                            cells[fila][columna].setUnitVisivility(View.GONE);
                        } else {
                            cells[fila][columna].setUnit(cellsData[fila][columna][2]);
                            cells[fila][columna].setUnitVisivility(View.VISIBLE);
                        }
                    }
                    catch (IndexOutOfBoundsException anEx)
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        else
            return false;
    }

    /**
     * Indices must be 0 to 1 and 0 to 2; the call is ignored before the view exists.
     */
    public void updateValue(int fila, int columna, CharSequence value) {
        if (cells!=null)
            cells[fila][columna].setValue(value);
    }

    public void updateTitle(int fila, int columna, CharSequence title) {
        if (cells!=null)
            cells[fila][columna].setTitle(title);
    }

    /**
     * The unit is hidden only when it equals the String ""; any other value is shown.
     */
    public void updateUnit(int fila, int columna, CharSequence unit) {
        if (cells!=null)
            if (unit.equals("")) {
                cells[fila][columna].setUnitVisivility(View.GONE);
            } else {
                cells[fila][columna].setUnit(unit);
                cells[fila][columna].setUnitVisivility(View.VISIBLE);
            }
    }

    /**
     * data needs at least three entries, in order value, title and unit; value and title are set
     * only once the main text views are bound.
     */
    public void setMain(CharSequence[] data) {
        if (tvMainTitle != null) {
            tvMainValue.setText(data[0]);
            tvMainTitle.setText(data[1]);
        }

        if (tvMainUnit != null) {
            if (data[2].equals("")) {
                tvMainUnit.setVisibility(View.GONE);
            } else {
                tvMainUnit.setVisibility(View.VISIBLE);
                tvMainUnit.setText(data[2]);
            }
        }
    }
}
