/*
 * Shows a sectioned list of parameters, each with a radio button, and reports which one was
 * picked. newInstance stores a cell id, two indices, a title and a flag in the arguments, and
 * onCreate reads them back. On each resume the list is rebuilt from arrays held on the application
 * object. Each group becomes a header row followed by one selectable row per entry, and an entry
 * starts checked when its upper-cased title equals the stored title. Tapping a selectable row or
 * its radio button passes the chosen Parameter, with the stored values, to the listener set
 * through setCallback.
 */
package com.bh.premium.android.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.R;
import com.bh.premium.android.models.Parameter;

import java.util.ArrayList;
import java.util.List;

public class ParametersFragment extends ListFragment {
    /**
     * Set only through setCallback and cleared in onDetach; both click paths call it, so it must
     * be set before the list can be tapped.
     */
    private OnParameterSelectedListener mListener;

    /**
     * Argument keys; each pairs with the field after it, is written in newInstance and is read
     * back in onCreate.
     */
    private static final String CELL_ID = "CELL_ID";
    private int cellId;
    private static final String FILA = "FILA";
    private int fila;
    private static final String COLUMNA = "COLUMNA";
    private int columna;
    private static final String CELL_TITLE = "CELL_TITLE";
    private static final String FROM_INFO = "FROM_INFO";
    private boolean fromInfo;

    /**
     * Compared against each entry's upper-cased title, so only an upper-case value can match:
     * "SPEED" matches an entry "Speed", but "Speed" matches nothing.
     */
    private String title;

    /**
     * Replaced on every resume, which also resets the adapter's remembered selection.
     */
    private ParametersAdapter mParametersAdapter;
    /**
     * Application object whose TITLE, DATA and UNIT arrays feed configureParameterTable.
     */
    private AppClass selfApp;

    /**
     * The values go into the arguments Bundle rather than fields so they survive the framework
     * re-creating the fragment; onCreate copies them back.
     */
    public static ParametersFragment newInstance(int  cellId, int fila, int columna, String cellTitle, boolean fromInfo) {
        ParametersFragment fragment = new ParametersFragment();
        Bundle args = new Bundle();
        args.putInt(CELL_ID, cellId);
        args.putInt(FILA, fila);
        args.putInt(COLUMNA, columna);
        args.putString(CELL_TITLE, cellTitle);
        args.putBoolean(FROM_INFO, fromInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this no-arg constructor, so all inputs must
     * travel through the arguments.
     */
    public ParametersFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One Slide from the right edge lasting 500 ms is used for both the enter and exit
        // transitions.
        Slide slide = new Slide(Gravity.RIGHT);
        slide.setDuration(500);
        this.setEnterTransition(slide);
        this.setExitTransition(slide);

        selfApp = (AppClass)getActivity().getApplication();
        // Without arguments the ints stay 0, fromInfo stays false and title stays null.
        if (getArguments() != null) {
            cellId = getArguments().getInt(CELL_ID);
            fila = getArguments().getInt(FILA);
            columna = getArguments().getInt(COLUMNA);
            title = getArguments().getString(CELL_TITLE);
            fromInfo = getArguments().getBoolean(FROM_INFO);
        }
    }

    /**
     * The listener is not looked up on attach; callers must set it after creating the fragment and
     * again after a detach, since onDetach drops it.
     */
    public void setCallback(OnParameterSelectedListener listener) {
        mListener = listener;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // This layout replaces ListFragment's default one; initialize later attaches the adapter
        // to the list inside it.
        return inflater.inflate(R.layout.fragment_parameters, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener so the fragment does not keep calling into it once detached.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt from the current application data on every resume. onPause empties
        // it (and tells the list), so values never carry over between pauses.
        initialize();
    }

    private void initialize() {
        // A fresh adapter starts with no remembered radio button (position -1).
        mParametersAdapter = new ParametersAdapter();

        // fill the parameters list
        mParametersAdapter.addAllParameters(configureParameterTable());

        setListAdapter(mParametersAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause always follows onResume, so the adapter exists here; clear also notifies the
        // list, so no rows show while paused.
        mParametersAdapter.clear();
    }

    /**
     * Builds the flat row list in a fixed group order: ascent, cadence, calories, distance, heart
     * rate, motor power, time, power, speed, total power. A group whose TITLE array is null is
     * skipped together with its header, and an empty one yields a header with no rows. TITLE, DATA
     * and UNIT are read at the same index, so DATA and UNIT must be at least as long as TITLE. A
     * null application object gives an empty list.
     */
    private List<Parameter> configureParameterTable(){
        List<Parameter> list = new ArrayList<>();

        if (selfApp!=null){
            Parameter parameter;

            if (selfApp.infoASCENT_TITLE!=null){
                // Header rows use type 0, no data or unit and are never checked; onListItemClick
                // and getView tell them apart by that type.
                list.add(new Parameter(getText(R.string.parameters_header_ascent).toString(), null,null, 0, false));
                for (int i=0; i<selfApp.infoASCENT_TITLE.length; i++){
                    // Selectable rows use type 1. Only ascent, distance and speed switch to their
                    // _UNIT_US arrays when boolUserUnit is true; the other groups read the same
                    // unit array in both branches.
                    parameter = new Parameter(selfApp.infoASCENT_TITLE[i], selfApp.infoASCENT_DATA[i], (selfApp.selfAppConfigure.boolUserUnit?selfApp.infoASCENT_UNIT_US[i]:selfApp.infoASCENT_UNIT[i]),
                            1, (selfApp.infoASCENT_TITLE[i].toUpperCase().compareTo(title)==0));
                    list.add(parameter);
                }
            }
            if (selfApp.infoCADENCE_TITLE!=null){
                list.add(new Parameter(getText(R.string.parameters_header_cadence).toString(), null, null, 0, false));
                for (int i=0; i<selfApp.infoCADENCE_TITLE.length; i++){
                    parameter = new Parameter(selfApp.infoCADENCE_TITLE[i], selfApp.infoCADENCE_DATA[i], (selfApp.selfAppConfigure.boolUserUnit?selfApp.infoCADENCE_UNIT[i]:selfApp.infoCADENCE_UNIT[i]),
                            1, (selfApp.infoCADENCE_TITLE[i].toUpperCase().compareTo(title)==0));
                    list.add(parameter);
                }
            }
            if (selfApp.infoCALORIES_TITLE!=null){
                list.add(new Parameter(getText(R.string.parameters_header_calories).toString(), null, null, 0, false));
                for (int i=0; i<selfApp.infoCALORIES_TITLE.length; i++){
                    parameter = new Parameter(selfApp.infoCALORIES_TITLE[i], selfApp.infoCALORIES_DATA[i], (selfApp.selfAppConfigure.boolUserUnit?selfApp.infoCALORIES_UNIT[i]:selfApp.infoCALORIES_UNIT[i]),
                            1, (selfApp.infoCALORIES_TITLE[i].toUpperCase().compareTo(title)==0));
                    list.add(parameter);
                }
            }
            if (selfApp.infoDISTANCE_TITLE!=null){
                list.add(new Parameter(getText(R.string.parameters_header_distance).toString(), null, null, 0, false));
                for (int i=0; i<selfApp.infoDISTANCE_TITLE.length; i++){
                    parameter = new Parameter(selfApp.infoDISTANCE_TITLE[i], selfApp.infoDISTANCE_DATA[i], (selfApp.selfAppConfigure.boolUserUnit?selfApp.infoDISTANCE_UNIT_US[i]:selfApp.infoDISTANCE_UNIT[i]),
                            1, (selfApp.infoDISTANCE_TITLE[i].toUpperCase().compareTo(title)==0));
                    list.add(parameter);
                }
            }
            if (selfApp.infoHEART_TITLE!=null){
                list.add(new Parameter(getText(R.string.parameters_header_heart_rate).toString(), null, null, 0, false));
                for (int i=0; i<selfApp.infoHEART_TITLE.length; i++){
                    parameter = new Parameter(selfApp.infoHEART_TITLE[i], selfApp.infoHEART_DATA[i], (selfApp.selfAppConfigure.boolUserUnit?selfApp.infoHEART_UNIT[i]:selfApp.infoHEART_UNIT[i]),
                            1, (selfApp.infoHEART_TITLE[i].toUpperCase().compareTo(title)==0));
                    list.add(parameter);
                }
            }

            if (selfApp.infoMotor_TITLE!=null){
                list.add(new Parameter(getText(R.string.parameters_header_motor_power).toString(), null, null, 0, false));
                for (int i=0; i<selfApp.infoMotor_TITLE.length; i++){
                    parameter = new Parameter(selfApp.infoMotor_TITLE[i], selfApp.infoMotor_DATA[i], (selfApp.selfAppConfigure.boolUserUnit?selfApp.infoMotor_UNIT[i]:selfApp.infoMotor_UNIT[i]),
                            1, (selfApp.infoMotor_TITLE[i].toUpperCase().compareTo(title)==0));
                    list.add(parameter);
                }
            }

            if (selfApp.infoTime_TITLE!=null){
                list.add(new Parameter(getText(R.string.parameters_header_time).toString(), null, null, 0, false));
                for (int i=0; i<selfApp.infoTime_TITLE.length; i++){
                    parameter = new Parameter(selfApp.infoTime_TITLE[i], selfApp.infoTime_DATA[i], (selfApp.selfAppConfigure.boolUserUnit?selfApp.infoTime_UNIT[i]:selfApp.infoTime_UNIT[i]),
                            1, (selfApp.infoTime_TITLE[i].toUpperCase().compareTo(title)==0));
                    list.add(parameter);
                }
            }

            if (selfApp.infoPower_TITLE!=null){
                list.add(new Parameter(getText(R.string.parameters_header_power).toString(), null, null, 0, false));
                for (int i=0; i<selfApp.infoPower_TITLE.length; i++){
                    parameter = new Parameter(selfApp.infoPower_TITLE[i], selfApp.infoPower_DATA[i], (selfApp.selfAppConfigure.boolUserUnit?selfApp.infoPower_UNIT[i]:selfApp.infoPower_UNIT[i]),
                            1, (selfApp.infoPower_TITLE[i].toUpperCase().compareTo(title)==0));
                    list.add(parameter);
                }
            }

            if (selfApp.infoSpeed_TITLE!=null){
                list.add(new Parameter(getText(R.string.parameters_header_speed).toString(), null, null, 0, false));
                for (int i=0; i<selfApp.infoSpeed_TITLE.length; i++){
                    parameter = new Parameter(selfApp.infoSpeed_TITLE[i], selfApp.infoSpeed_DATA[i], (selfApp.selfAppConfigure.boolUserUnit?selfApp.infoSpeed_UNIT_US[i]:selfApp.infoSpeed_UNIT[i]),
                            1, (selfApp.infoSpeed_TITLE[i].toUpperCase().compareTo(title)==0));
                    list.add(parameter);
                }
            }

            // Last group; adapter positions equal indices in the returned list because rows are
            // added in this order and never filtered.
            if (selfApp.infoTotPower_TITLE!=null){
                list.add(new Parameter(getText(R.string.parameters_header_total_power).toString(), null, null, 0, false));
                for (int i=0; i<selfApp.infoTotPower_TITLE.length; i++){
                    parameter = new Parameter(selfApp.infoTotPower_TITLE[i], selfApp.infoTotPower_DATA[i], (selfApp.selfAppConfigure.boolUserUnit?selfApp.infoTotPower_UNIT[i]:selfApp.infoTotPower_UNIT[i]),
                            1, (selfApp.infoTotPower_TITLE[i].toUpperCase().compareTo(title)==0));
                    list.add(parameter);
                }
            }

        }
        return list;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position maps straight to the adapter's list index.
        Parameter mParameter = mParametersAdapter.getParameter(position);
        // Header rows (type 0) do nothing when tapped.
        if (mParameter == null || mParameter.getType()==0)
            return;

        // Hands back the values from the arguments unchanged, plus the chosen entry.
        mListener.onSelected(cellId, fila, columna, mParameter, fromInfo);
    }

    /**
     * Implemented by whoever calls setCallback; receives the same cell id, indices and flag given
     * to newInstance.
     */
    public interface OnParameterSelectedListener {
        void onSelected(int  cellId, int fila, int columna, Parameter parameter, boolean fromInfo);
    }

    /**
     * Holds the rows and remembers the last radio button clicked and its position (-1 when none),
     * so a click on another row can uncheck the previous one.
     */
    private class ParametersAdapter extends BaseAdapter {
        private ArrayList<Parameter> mParameters;
        private LayoutInflater mInflator;
        private RadioButton mSelectedRB;
        private int mSelectedPosition = -1;

        public ParametersAdapter() {
            super();
            mParameters = new ArrayList<Parameter>();
            mInflator = getActivity().getLayoutInflater();
        }

        public void addParameter(Parameter parameter) {
            // Relies on Parameter.equals, so an equal entry is added only once.
            if (!mParameters.contains(parameter)) {
                mParameters.add(parameter);
            }
        }

        /**
         * Replaces the current rows with the given list; unlike addParameter, duplicates in that
         * list are kept.
         */
        public void addAllParameters(List<Parameter> list) {
            if (mParameters != null) {
                mParameters.clear();
                mParameters.addAll(list);
            }
        }

        public Parameter getParameter(int position) {
            // Throws IndexOutOfBoundsException for a position outside 0 to getCount() minus 1.
            return mParameters.get(position);
        }

        public void clear() {
            mParameters.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mParameters.size();
        }

        @Override
        public Object getItem(int i) {
            return mParameters.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are positions, so they change whenever the rows change.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            View currentView = view;

            // A fresh view is inflated on every call instead of reusing the recycled one; the
            // header layout is chosen for type 0 and the item layout otherwise.
            Parameter parameterSelected = mParameters.get(position);
            if (parameterSelected.getType()==0)
                currentView = mInflator.inflate(R.layout.parameter_header, null);
            else
                currentView = mInflator.inflate(R.layout.parameter_item, null);

            // Only the views present in the chosen layout are found; the other field stays null,
            // and that decides the branch below.
            viewHolder = new ViewHolder();
            viewHolder.rbParameter = currentView.findViewById(R.id.rb_parameter);
            viewHolder.title = currentView.findViewById(R.id.tv_parameter);
            currentView.setTag(viewHolder);

            // A one-element array lets the anonymous click listener, which can only capture final
            // locals, replace the Parameter it reads.
            final Parameter[] parameter = {mParameters.get(position)};

            String parameterTitle = parameter[0].getTitle();

            if (viewHolder.rbParameter != null) {
                viewHolder.rbParameter.setChecked(parameter[0].isChecked());

                if (parameterTitle != null && parameterTitle.length() > 0)
                    viewHolder.rbParameter.setText(parameterTitle);
                else
                    viewHolder.rbParameter.setText(parameter[0].getTitle());

                // set the click listener to select the Radio Button and color the Text
                viewHolder.rbParameter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Example: the button at position 3 is remembered and position 5 is
                        // tapped, so 3 is unchecked and turned black before 5 becomes the
                        // remembered one; tapping 3 again skips this step.
                        if (position != mSelectedPosition && mSelectedRB != null) {
                            mSelectedRB.setChecked(false);
                            mSelectedRB.setTextColor(getResources().getColor(R.color.colorBlack));
                        }

                        mSelectedPosition = position;
                        mSelectedRB = (RadioButton) v;

                        // The button has already updated its own checked state when onClick runs,
                        // so this colours it by its current state.
                        if (mSelectedRB.isChecked())
                            mSelectedRB.setTextColor(getResources().getColor(R.color.red));
                        else
                            mSelectedRB.setTextColor(getResources().getColor(R.color.colorBlack));

                        // Reads the row from the adapter at click time rather than using the
                        // Parameter bound when the view was built.
                        parameter[0] = mParametersAdapter.getParameter(position);
                        if (parameter[0] == null)
                            return;

                        mListener.onSelected(cellId, fila, columna, parameter[0], fromInfo);
                    }
                });

                // A row bound as checked becomes the remembered selection, so a later click
                // elsewhere unchecks it; if several rows are checked, the last one bound wins.
                if (parameter[0].isChecked()) {
                    mSelectedPosition = position;
                    mSelectedRB = viewHolder.rbParameter;

                    if (mSelectedRB != null && viewHolder.rbParameter != mSelectedRB)
                        mSelectedRB = viewHolder.rbParameter;
                }
            } else if (viewHolder.title != null){
                viewHolder.title.setText(parameterTitle);
            }

            return currentView;
        }
    }

    /**
     * Leaves through the activity's back handling, and only while the fragment still has a context
     * and an activity.
     */
    public void closeFragment() {
        if (getContext() != null && getActivity() != null)
            getActivity().onBackPressed();
    }

    /**
     * Stored as the row view's tag; getView builds a new one on every call.
     */
    static class ViewHolder {
        RadioButton rbParameter;
        TextView title;
    }
}
