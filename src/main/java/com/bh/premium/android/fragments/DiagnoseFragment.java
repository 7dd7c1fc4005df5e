/*
 * Shows a live diagnostic panel for the connected device, built from values kept on the shared
 * AppClass instance: a torque reading, the current error code with a description, highlighted
 * component icons and remedy steps, plus two battery gauges. onCreate must run before the others
 * because it sets selfApp, and onCreateView binds every view that later code writes to. While the
 * fragment is started, a Timer fires once a second on a background thread and posts mRunnable to a
 * Handler, so all view updates run on the handler's thread. The battery gauges are drawn only in
 * onResume, not on each tick. Each time the error code changes, one analytics screen view is sent
 * naming the error.
 */
package com.bh.premium.android.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.R;
import com.bh.premium.android.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds no device state of its own apart from ultimoError; every value it displays is read from
 * selfApp, which other code updates.
 */
public class DiagnoseFragment extends Fragment {
    // error codes reported by the device
    private static final int DEVICE_ERROR_NONE = 0;
    /**
     * Codes 1 and 2 share one switch case and the same description, and differ only in the motor
     * icon and the remedy text.
     */
    private static final int DEVICE_ERROR_SYSTEM_OVERCURRENT2 = 1;
    private static final int DEVICE_ERROR_SYSTEM_OVERCURRENT = 2;
    private static final int DEVICE_ERROR_TORQUE_SENSOR_SIGNAL_ABNORMAL = 3;
    private static final int DEVICE_ERROR_MOTOR_PHASE_ERROR = 4;
    private static final int DEVICE_ERROR_MOTOR_HALL_SENSOR = 5;
    private static final int DEVICE_ERROR_BATTERY_LOW = 8;
    private static final int DEVICE_ERROR_MOTOR_BLOCKED = 9;
    private static final int DEVICE_ERROR_CUR_OVER_LIMIT = 10;
    private static final int DEVICE_ERROR_MOTOR_OVER_HEATED = 11;
    private static final int DEVICE_ERROR_OVER_HEAT_PROTECTION = 12;
    private static final int DEVICE_ERROR_COMMUNICATION_ERROR = 13;
    private static final int DEVICE_ERROR_FOOT_ERROR = 14;
    private static final int DEVICE_ERROR_CAN_COMMUNICATION = 16;
    /**
     * The codes are not contiguous: 6, 7, 15 and 17 to 20 have no constant, and neither does any
     * value above 28.
     */
    private static final int DEVICE_ERROR_SYSTEM_OVERVOLTAGE = 21;
    /**
     * Shares a case with DEVICE_ERROR_POWER_ERROR_OUT_OF_RANGE, so both show as a torque sensor
     * fault.
     */
    private static final int DEVICE_ERROR_VOLTAGE_OUT_OF_RANGE = 22;
    private static final int DEVICE_ERROR_OVER_TEMPERATURE = 23;
    private static final int DEVICE_ERROR_BELOW_TEMPERATURE = 24;
    private static final int DEVICE_ERROR_CURRENT_OUT_OF_RANGE = 25;
    private static final int DEVICE_ERROR_POWER_ERROR_OUT_OF_RANGE = 26;
    private static final int DEVICE_ERROR_SPEED_SENSOR_SIGNAL = 27;
    private static final int DEVICE_ERROR_TEMPERATURE_DISCHARGE = 28;

    /**
     * Container for the error details; hidden when the device reports no error and shown for every
     * code that has a case.
     */
    private LinearLayout llErrors;
    /**
     * Visible only while the torque sensor signal error is active.
     */
    private LinearLayout torqueSensorCalibrationLayout;
    private ImageView ivController;
    private ImageView ivDisplay;
    private ImageView ivTorqueSensor;
    private ImageView ivMotor;
    private ImageView ivBattery;
    private TextView tvErrorCode;
    private TextView tvErrorDescription;
    private TextView tvComments;
    private TextView tvTorqueWarning;
    private TextView tvTorque;
    private Timer mTimer;
    /**
     * Created when the fragment is constructed, so it is bound to that thread's looper; the timer
     * task posts each refresh through it.
     */
    private Handler handler = new Handler();
    private AppClass selfApp;
    private ImageView ivSoc;
    private ImageView ivSoh;
    private TextView tvSoc;
    private TextView tvSoh;
    /**
     * Starts at -1, which matches none of the device codes, so the first refresh always sends one
     * analytics hit, even when there is no error.
     */
    private int ultimoError = -1;

    /**
     * Arguments are an empty Bundle; nothing in this class reads them back.
     */
    public static DiagnoseFragment newInstance() {
        DiagnoseFragment fragment = new DiagnoseFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One Slide object serves as both the enter and exit transition, moving the view in from
        // the right edge and back out over 500 ms.
        Slide slide = new Slide(Gravity.RIGHT);
        slide.setDuration(500);
        this.setEnterTransition(slide);
        this.setExitTransition(slide);
        // Requires the hosting activity's Application to be an AppClass, or the cast throws a
        // ClassCastException; getActivity() is non-null here because onCreate runs after
        // attachment.
        selfApp = (AppClass)getActivity().getApplication();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_diagnose, container, false);
        // Each id must exist in fragment_diagnose; a missing one leaves its field null, and the
        // refresh would then throw when it writes to that view.
        ivController = view.findViewById(R.id.iv_controller);
        ivDisplay = view.findViewById(R.id.iv_display);
        ivTorqueSensor = view.findViewById(R.id.iv_torque_sensor);
        ivMotor = view.findViewById(R.id.iv_motor);
        ivBattery = view.findViewById(R.id.iv_battery);
        llErrors = view.findViewById(R.id.ll_errors);
        torqueSensorCalibrationLayout = view.findViewById(R.id.torqueSensorCalibrationLayout);
        tvErrorCode = view.findViewById(R.id.tv_error_code);
        tvErrorDescription = view.findViewById(R.id.tv_error_description);
        tvComments = view.findViewById(R.id.tv_comments);
        tvTorqueWarning = view.findViewById(R.id.tv_torque_warning);
        tvTorque = view.findViewById(R.id.tv_torque);

        // The state-of-charge and state-of-health gauges are filled in onResume rather than on
        // each tick.
        ivSoc = view.findViewById(R.id.iv_soc);
        ivSoh = view.findViewById(R.id.iv_soh);
        tvSoc = view.findViewById(R.id.tv_soc);
        tvSoh = view.findViewById(R.id.tv_soh);

        return view;
    }

    @Override
    public void onStart() {
        // The Timer's thread is not the UI thread, which is why MyTimerTask posts to the handler
        // instead of touching views itself.
        super.onStart();
        // refresh the diagnostic information every second
        mTimer = new Timer();
        // A delay of 0 runs the first refresh at once rather than a second after the view appears.
        // A cancelled Timer accepts no new tasks, so a fresh one is created with each start.
        mTimer.schedule(new MyTimerTask(), 0, 1000);
    }

    @Override
    public void onResume() {
        // These gauges show the values read at resume time and are not redrawn by the
        // once-a-second refresh.
        super.onResume();

        //fill battery levels
        int batteryLevel = (selfApp.floatDeviceVoltage > 10) ? 100 : ((int) Math.round(selfApp.floatDeviceVoltage*10));
        // Any reading above 10 clamps to 100; otherwise the reading is scaled by ten and rounded.
        // For example, 7.46 gives 74.6, which rounds to 75, and exactly 10 gives 100.
        int sohBatteryLevel = (selfApp.floatDeviceBatterySOH > 10) ? 100 : ((int) Math.round(selfApp.floatDeviceBatterySOH*10));
        // Decoded once per resume and passed to both gauges as their background image.
        Bitmap batteryBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_battbgpview);
        Util.fillImageView(getContext(), ivSoc, batteryLevel, batteryBitmap);
        // The label shows only the bare number, with no percent sign.
        tvSoc.setText(String.valueOf(batteryLevel));
        Util.fillImageView(getContext(), ivSoh, sohBatteryLevel, batteryBitmap);
        tvSoh.setText(String.valueOf(sohBatteryLevel));

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // When the fragment detaches, onStop has already run and cancelled the timer that posts to
        // this handler.
        handler = null;
    }

    @Override
    public void onStop(){
        super.onStop();
        // Stops further ticks once the fragment is no longer visible; onStart begins them again. A
        // refresh already posted to the handler may still run after this.
        mTimer.cancel();
    }

    /**
     * Refreshes the whole panel on each tick from selfApp's current values, and records the code
     * it handled so that analytics fires only when the code changes.
     */
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            // A posted refresh can run after the fragment has left its activity. getResources()
            // would then throw IllegalStateException, so the refresh stops here.
            if(getContext() == null) return;

            // Readings below 0.3 show in red with the warning visible; a reading of exactly 0.3
            // counts as normal and shows in green.
            if (selfApp.floatDeviceTMMValue < 0.3f) {
                tvTorque.setTextColor(getResources().getColor(R.color.red));
                tvTorqueWarning.setVisibility(View.VISIBLE);
            } else {
                tvTorque.setTextColor(getResources().getColor(R.color.green));
                tvTorqueWarning.setVisibility(View.GONE);
            }

            // Locale.US keeps the decimal point as a dot whatever the device locale is. For
            // example, 1.234 is shown as "1.23V".
            tvTorque.setText(String.format(Locale.US, "%.2f", selfApp.floatDeviceTMMValue) + "V");

            int errorID = selfApp.intDeviceErrorID;
            // When there is no error the code label is blanked instead of showing 0.
            tvErrorCode.setText(errorID == DEVICE_ERROR_NONE ? "" : String.valueOf(errorID));

            // Every case that shows an error sets all five icons, so no highlight carries over
            // from the previous code. There is no default branch: a code with no case leaves the
            // panel as the last tick set it, while tvErrorCode already shows the new number.
            switch (errorID) {
                case DEVICE_ERROR_NONE:
                    // Only the container is hidden. The icon selections and the comment text keep
                    // their last values, but they are not visible.
                    llErrors.setVisibility(View.GONE);
                    // Cleared so that the analytics step below sees an empty description and
                    // reports the no-error label.
                    tvErrorDescription.setText("");
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    break;
                case DEVICE_ERROR_SYSTEM_OVERVOLTAGE:
                    llErrors.setVisibility(View.VISIBLE);
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    ivController.setSelected(true);
                    ivDisplay.setSelected(false);
                    ivTorqueSensor.setSelected(false);
                    ivMotor.setSelected(false);
                    ivBattery.setSelected(false);
                    tvErrorDescription.setText("System Overvoltage");
                    tvComments.setText("1.  Restart the system.\r\n2.  If error does not disappear, contact a BH Dealer.");
                    break;
                case DEVICE_ERROR_BATTERY_LOW:
                    llErrors.setVisibility(View.VISIBLE);
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    ivController.setSelected(false);
                    ivDisplay.setSelected(false);
                    ivTorqueSensor.setSelected(false);
                    ivMotor.setSelected(false);
                    ivBattery.setSelected(true);
                    tvErrorDescription.setText("Battery Low");
                    tvComments.setText("1.  Recharge the battery.\r\n2.  Check the battery voltage output.\r\n3.  If error does not disappear, contact a BH Dealer.");
                    break;
                case DEVICE_ERROR_SYSTEM_OVERCURRENT:
                // Code 1 also highlights the motor and suggests checking the motor connector
                // first. Code 2 highlights only the controller and points straight to replacing
                // it.
                case DEVICE_ERROR_SYSTEM_OVERCURRENT2:
                    llErrors.setVisibility(View.VISIBLE);
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    ivController.setSelected(true);
                    ivDisplay.setSelected(false);
                    ivTorqueSensor.setSelected(false);
                    ivMotor.setSelected(errorID == DEVICE_ERROR_SYSTEM_OVERCURRENT2);
                    ivBattery.setSelected(false);
                    tvErrorDescription.setText("System Overcurrent");
                    if(errorID == DEVICE_ERROR_SYSTEM_OVERCURRENT2) {
                        tvComments.setText("1.  Check connector between motor and controller.\r\n2.  If error does not disappear, contact a BH Dealer to change the damaged controller.");
                    }else{
                        tvComments.setText("1.  Contact a BH Dealer to change the damaged controller.");
                    }
                    break;
                case DEVICE_ERROR_OVER_HEAT_PROTECTION:
                    llErrors.setVisibility(View.VISIBLE);
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    ivController.setSelected(true);
                    ivDisplay.setSelected(false);
                    ivTorqueSensor.setSelected(false);
                    ivMotor.setSelected(true);
                    ivBattery.setSelected(false);
                    tvErrorDescription.setText("Over Heat Protection");
                    tvComments.setText("1.  Controller stopped the assistance to protect the motor.\r\n2.  Wait until the motor is cooled.\r\n3.  If error does not disappear, contact a BH Dealer.");
                    break;
                case DEVICE_ERROR_MOTOR_BLOCKED:
                    llErrors.setVisibility(View.VISIBLE);
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    ivController.setSelected(true);
                    ivDisplay.setSelected(false);
                    ivTorqueSensor.setSelected(false);
                    ivMotor.setSelected(true);
                    ivBattery.setSelected(false);
                    tvErrorDescription.setText("Motor Blocked");
                    tvComments.setText("1.  Check connector of the motor in the seat stay is correct.\r\n2.  If error does not disappear, contact a BH Dealer.\r\n3.  If throttle is working, controller is defective. If not, motor is defective.");
                    break;
                case DEVICE_ERROR_MOTOR_PHASE_ERROR:
                    llErrors.setVisibility(View.VISIBLE);
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    ivController.setSelected(true);
                    ivDisplay.setSelected(false);
                    ivTorqueSensor.setSelected(false);
                    ivMotor.setSelected(true);
                    ivBattery.setSelected(false);
                    tvErrorDescription.setText("Motor Phase Error");
                    tvComments.setText("1.  Check connector between motor and controller.\r\n2.  If error does not disappear, contact a BH Dealer.");
                    break;
                case DEVICE_ERROR_MOTOR_HALL_SENSOR:
                    llErrors.setVisibility(View.VISIBLE);
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    ivController.setSelected(true);
                    ivDisplay.setSelected(false);
                    ivTorqueSensor.setSelected(false);
                    ivMotor.setSelected(true);
                    ivBattery.setSelected(false);
                    tvErrorDescription.setText("Motor Hall Sensor");
                    tvComments.setText("1.  Check connector of the motor in the seat stay is correct.\r\n2.  If error does not disappear, contact a BH Dealer.\r\n3.  If throttle is working, controller is defective. If not, motor is defective.");
                    break;
                case DEVICE_ERROR_COMMUNICATION_ERROR:
                    llErrors.setVisibility(View.VISIBLE);
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    ivController.setSelected(false);
                    ivDisplay.setSelected(true);
                    ivTorqueSensor.setSelected(false);
                    ivMotor.setSelected(false);
                    ivBattery.setSelected(false);
                    tvErrorDescription.setText("Communication Error");
                    tvComments.setText("1.  Check connection between display and display bracket.\r\n2.  Check connection between display bracket and controller.\r\n3.  If error does not disappear, contact a BH Dealer.");
                    break;
                case DEVICE_ERROR_FOOT_ERROR:
                    llErrors.setVisibility(View.VISIBLE);
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    ivController.setSelected(false);
                    ivDisplay.setSelected(false);
                    ivTorqueSensor.setSelected(true);
                    ivMotor.setSelected(false);
                    ivBattery.setSelected(false);
                    tvErrorDescription.setText("Foot Error");
                    tvComments.setText("1.  When switching on the system, the foot was on the pedal.\r\n2.  Restart the system but removing the foot of the pedal.\r\n3.  If error does not disappear, contact a BH Dealer.");
                    break;
                case DEVICE_ERROR_TORQUE_SENSOR_SIGNAL_ABNORMAL:
                    llErrors.setVisibility(View.VISIBLE);
                    // This is the only case that shows the calibration section; every other case
                    // hides it, so it disappears as soon as the code changes.
                    torqueSensorCalibrationLayout.setVisibility(View.VISIBLE);
                    ivController.setSelected(false);
                    ivDisplay.setSelected(false);
                    ivTorqueSensor.setSelected(true);
                    ivMotor.setSelected(false);
                    ivBattery.setSelected(false);
                    tvErrorDescription.setText("Torque Sensor Signal Abnormal");
                    tvComments.setText("1.  Check connector between torque.\r\n2.  Check sensor calibration.\r\n3.  If error does not disappear, contact a BH Dealer.");
                    break;
                case DEVICE_ERROR_MOTOR_OVER_HEATED:
                    llErrors.setVisibility(View.VISIBLE);
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    ivController.setSelected(false);
                    ivDisplay.setSelected(false);
                    ivTorqueSensor.setSelected(false);
                    ivMotor.setSelected(true);
                    ivBattery.setSelected(false);
                    tvErrorDescription.setText("Motor Over Heated");
                    tvComments.setText("1.  Stop riding and wait until the motor is cooled.\r\n2.  If error does not disappear, contact a BH Dealer.");
                    break;
                case DEVICE_ERROR_CUR_OVER_LIMIT:
                    llErrors.setVisibility(View.VISIBLE);
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    ivController.setSelected(true);
                    ivDisplay.setSelected(false);
                    ivTorqueSensor.setSelected(false);
                    ivMotor.setSelected(true);
                    ivBattery.setSelected(false);
                    tvErrorDescription.setText("Current Over Limit");
                    tvComments.setText("1.  Check connector between motor and controller.\r\n2.  If error does not disappear, contact a BH Dealer to change the damaged controller.");
                    break;
                case DEVICE_ERROR_CAN_COMMUNICATION:
                    llErrors.setVisibility(View.VISIBLE);
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    ivController.setSelected(false);
                    ivDisplay.setSelected(false);
                    ivTorqueSensor.setSelected(false);
                    ivMotor.setSelected(true);
                    ivBattery.setSelected(false);
                    tvErrorDescription.setText("Can Communication");
                    tvComments.setText("1.  Check connection motor and can converter.\r\n2.  If error does not disappear, contact a BH Dealer.");
                    break;
                case DEVICE_ERROR_OVER_TEMPERATURE:
                    llErrors.setVisibility(View.VISIBLE);
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    ivController.setSelected(true);
                    ivDisplay.setSelected(false);
                    ivTorqueSensor.setSelected(false);
                    ivMotor.setSelected(false);
                    ivBattery.setSelected(false);
                    tvErrorDescription.setText("Over Temperature");
                    tvComments.setText("1.  Restart the system.\r\n2.  If error does not disappear, contact a BH Dealer.");
                    break;
                case DEVICE_ERROR_BELOW_TEMPERATURE:
                    llErrors.setVisibility(View.VISIBLE);
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    ivController.setSelected(true);
                    ivDisplay.setSelected(false);
                    ivTorqueSensor.setSelected(false);
                    ivMotor.setSelected(false);
                    ivBattery.setSelected(false);
                    tvErrorDescription.setText("Below Temperature");
                    tvComments.setText("1.  Restart the system.\r\n2.  If error does not disappear, contact a BH Dealer.");
                    break;
                case DEVICE_ERROR_SPEED_SENSOR_SIGNAL:
                    llErrors.setVisibility(View.VISIBLE);
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    ivController.setSelected(true);
                    ivDisplay.setSelected(false);
                    ivTorqueSensor.setSelected(false);
                    ivMotor.setSelected(false);
                    ivBattery.setSelected(false);
                    tvErrorDescription.setText("Speed Sensor Signal");
                    tvComments.setText("1.  Restart the system.\r\n2.  If error does not disappear, contact a BH Dealer.");
                    break;
                case DEVICE_ERROR_TEMPERATURE_DISCHARGE:
                    llErrors.setVisibility(View.VISIBLE);
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    ivController.setSelected(true);
                    ivDisplay.setSelected(false);
                    ivTorqueSensor.setSelected(false);
                    ivMotor.setSelected(false);
                    ivBattery.setSelected(false);
                    tvErrorDescription.setText("Temperature Discharging Error");
                    tvComments.setText("1.  Restart the system.\r\n2.  If error does not disappear, contact a BH Dealer.");
                    break;
                case DEVICE_ERROR_CURRENT_OUT_OF_RANGE:
                    llErrors.setVisibility(View.VISIBLE);
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    ivController.setSelected(true);
                    ivDisplay.setSelected(false);
                    ivTorqueSensor.setSelected(false);
                    ivMotor.setSelected(false);
                    ivBattery.setSelected(false);
                    tvErrorDescription.setText("Current Out Of Range");
                    tvComments.setText("1.  Restart the system.\r\n2.  If error does not disappear, contact a BH Dealer.");
                    break;
                case DEVICE_ERROR_VOLTAGE_OUT_OF_RANGE:
                // Voltage out of range and power out of range share one entry and display the same
                // text, highlighting the torque sensor.
                case DEVICE_ERROR_POWER_ERROR_OUT_OF_RANGE:
                    llErrors.setVisibility(View.VISIBLE);
                    torqueSensorCalibrationLayout.setVisibility(View.GONE);
                    ivController.setSelected(false);
                    ivDisplay.setSelected(false);
                    ivTorqueSensor.setSelected(true);
                    ivMotor.setSelected(false);
                    ivBattery.setSelected(false);
                    tvErrorDescription.setText("Torque Sensor Out Of Range");
                    tvComments.setText("1.  Restart the system.\r\n2.  If error does not disappear, contact a BH Dealer.");
                    break;
            }

            // Fires once per change of code, not on each tick. For example, going from 0 to 8
            // sends one hit, and further ticks that still read 8 send nothing.
            if(errorID != ultimoError){
                // The description is read back from the view, so the label follows whatever the
                // switch just wrote. For code 8 the screen name ends in " (Battery Low)"; for no
                // error it ends in the fixed " (sin errores)".
                String errorForGA = tvErrorDescription.length() == 0 ? " (sin errores)" : " ("+tvErrorDescription.getText().toString()+")";
                Tracker mTracker = selfApp.getTracker();
                mTracker.setScreenName("SETTINGS SYSTEM DIAGNOSTIC SYSTEM ERRORS" + errorForGA);
                mTracker.send(new HitBuilders.AppViewBuilder().build());
                // Updated only after the hit has been sent, so the next tick compares the new code
                // against the one just reported.
                ultimoError = errorID;
            }
        }
    };

    /**
     * Runs on the Timer's background thread once a second and only hands the refresh to the
     * handler, so every view access stays on the handler's thread.
     */
    private class MyTimerTask extends TimerTask {
        public void run() {
            handler.post(mRunnable);
        }
    }
}
