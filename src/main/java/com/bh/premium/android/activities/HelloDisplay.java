/*
 * Splash screen that shows the app version, opens the local database and runs a background preload
 * of menu sections and menu entries. PreloadTask reports each result to onTaskCompleted, which
 * records it in three flags. checkPrecargaState then reads those flags and does one of three
 * things: it keeps waiting, it starts a timer that fills the donut and opens the main activity
 * when it ends, or it cancels the task and shows a retry/exit dialog. Retrying clears the flags
 * and launches a fresh task, so the same path repeats.
 */
package com.bh.premium.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.BHTimerCtrl;
import com.bh.premium.android.DBManager;
import com.bh.premium.android.R;
import com.bh.premium.android.asynctasks.PreloadTask;
import com.bh.premium.android.interfaces.NetWorkEvents;
import com.bh.premium.android.models.MenuEntries.DbMenuEntryDataContainer;
import com.bh.premium.android.models.MenuSections.DbMenuSectionDataContainer;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.sql.SQLException;

public class HelloDisplay extends Activity implements NetWorkEvents
{
    private final String TAG = "premium";
    HelloDisplay self;
    AppClass selfApp = null;
    BHTimerCtrl selfTimer = null;

    TextView tv_version = null;
    DonutProgress pb_main = null;



    private PreloadTask mPreloadTask;
    /**
     * Three-state flag, like the next one: null means no result has come for that call, true means
     * a usable result arrived, and false means it arrived with an error string or null data.
     */
    private Boolean mMenuSectionLoaded;
    private Boolean mMenuEntriesLoaded;
    /**
     * Cleared by any failed or unusable result and set back to true only by resetChecks, so a
     * later good result cannot undo an earlier failure.
     */
    private boolean precargaOk = true;
    /**
     * Kept so that a repeated failure report does not stack a second dialog on top of one already
     * showing.
     */
    private AlertDialog mErrorDialog;

    private ImageView iv_bg;

    ImageView iv_bh;
    ImageView iv_emotion;
    TextView tv_premium;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hello_display);

        tv_version = findViewById(R.id.tv_main_version_app);
        iv_emotion = findViewById(R.id.iv_emotion);
        iv_bg = findViewById(R.id.iv_bg);
        iv_bh = findViewById(R.id.iv_bh);
        tv_premium = findViewById(R.id.tv_premium);

       try
       {
           // Reads this package's own version name; if the lookup fails, the error is only logged
           // and the label keeps its layout text.
           PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
           tv_version.setText("v " +pInfo.versionName);
       } catch (PackageManager.NameNotFoundException e)
       {
           e.printStackTrace();
       }


        pb_main = findViewById(R.id.pb_main);

        selfApp = (AppClass)getApplication();
        self = this;


        // A failure to open the database is only logged; the preload is started regardless.
        DBManager dbHelper = new DBManager(this.getBaseContext());
        try
        {
            dbHelper.openDataBase();
        } catch (SQLException e)
        {
           e.printStackTrace();
        }

        startPreload();

    }


    /**
     * The timer calls back off the UI thread, so the navigation and the progress update are each
     * posted with runOnUiThread.
     */
    BHTimerCtrl.BHTimerCtrlEvent selfTimerEvent = new BHTimerCtrl.BHTimerCtrlEvent()
    {
        @Override
        public void onTimerStart(BHTimerCtrl timer)
        {
        }

        @Override
        public void onTimerEnd(BHTimerCtrl timer)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    doShowHomeDisplay();
                }
            });
        }

        @Override
        public void onTimerTimeOut(BHTimerCtrl timer)
        {
        }

        @Override
        public void onTimerPercent(final int percent)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    pb_main.setProgress(percent);
                }
            });
        }
    };

    public void doShowHomeDisplay()
    {
        selfApp.doInitAppConfigure();
        Intent it = new Intent(self, ActivityMain.class);
        startActivity(it);
    }

    /**
     * Builds a new task on every call, so a retry never reuses the task that was cancelled.
     */
    public PreloadTask newPreloadTask()
    {
        return new PreloadTask(getBaseContext(), this);
    }

    public void startPreload()
    {
        mPreloadTask = newPreloadTask();
        mPreloadTask.execute();
    }

    @Override
    public void onTaskCompleted(String tag, Object result,int position)
    {
        // Results delivered after cancellation are dropped, so the remaining result of a failed
        // run cannot reopen the flow.
        if (mPreloadTask!= null)
        {
            if(mPreloadTask.isCancelled()){
                return;
            }
        }
        if(result != null){
            // A Boolean result is ignored entirely: no flag changes and checkPrecargaState is not
            // called.
            if(result instanceof Boolean){
                return;
            }
            switch (tag){
                case "TAG_GET_MENU_SECTIONS":
                    // Set to true first; an error string or null data turns it back to false. A
                    // result of another type leaves it true but still clears precargaOk, and that
                    // clearing is what leads to the error dialog.
                    mMenuSectionLoaded = true;
                    if (result instanceof DbMenuSectionDataContainer)
                    {
                        DbMenuSectionDataContainer container = (DbMenuSectionDataContainer)result;
                        if(!TextUtils.isEmpty(container.getError())){
                            mMenuSectionLoaded = false;
                            precargaOk = false;
                            break;
                        }
                        if(container.getData() == null){
                            mMenuSectionLoaded = false;
                            precargaOk = false;
                        }
                    }else{
                        precargaOk = false;
                    }
                    break;
                case "TAG_GET_MENU_ENTRIES":
                    mMenuEntriesLoaded = true;
                    if (result instanceof DbMenuEntryDataContainer)
                    {
                        DbMenuEntryDataContainer container = (DbMenuEntryDataContainer)result;
                        if(!TextUtils.isEmpty(container.getError())){
                            mMenuEntriesLoaded = false;
                            precargaOk = false;
                            break;
                        }
                        if(container.getData() == null){
                            mMenuEntriesLoaded = false;
                            precargaOk = false;
                        }
                    }else{
                        precargaOk = false;
                    }
                    break;
            }
        }else{

            // A null result counts as a failure for any tag.
            precargaOk = false;
        }

        // Runs after every non-Boolean result, including one with an unknown tag, which changes no
        // flag.
        checkPrecargaState();
    }

    @Override
    public void onPreExecute(String tag) {

    }

    @Override
    public void onProgressUpdate(int progress) {

    }

    /**
     * Puts the flags back to the not-yet-reported state, so the next run has to hear from both
     * calls again.
     */
    private void resetChecks()
    {
        mMenuSectionLoaded = null;
        mMenuEntriesLoaded = null;
        precargaOk = true;
    }

    private void checkPrecargaState(){
        // A result can arrive after the activity was destroyed (a rotation, say): it opens nothing.
        if (isDestroyed()) return;

        if(precargaOk){
            // Success needs both tags. For example, if sections have arrived but entries are still
            // null, this returns and nothing happens yet.
            if(mMenuSectionLoaded == null || mMenuEntriesLoaded == null)
                return;

            // Once both calls succeed, the timer, not the preload, decides when ActivityMain
            // opens; its percent ticks fill pb_main.
            selfTimer = new BHTimerCtrl(0,2000,selfTimerEvent,false,10,true);
        }else{
            // A failure is acted on at the first bad result, without waiting for the other call;
            // cancelling makes onTaskCompleted ignore the remaining result.
            if (mPreloadTask != null && !mPreloadTask.isCancelled())
                mPreloadTask.cancel(true);
            if(getBaseContext() == null) return;

            if (mErrorDialog != null && mErrorDialog.isShowing()) return;


            mErrorDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.message_error_title)
                    .setMessage(R.string.message_error)
                    .setPositiveButton(R.string.button_retry,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    // Flags are reset before the new task starts, so no value from
                                    // the failed run is read. startPreload builds its own task,
                                    // which replaces the one assigned on the next line.
                                    resetChecks();
                                    mPreloadTask = newPreloadTask();
                                    startPreload();
                                }
                            })
                    .setNegativeButton(R.string.button_exit,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // This is the only place in this class that finishes the
                                    // activity.
                                    HelloDisplay.this.finish();
                                }
                            })
                    .setIcon(R.mipmap.ic_launcher).setCancelable(false).show();
        }
    }

    /**
     * With back ignored, the user leaves this screen either through the timer opening ActivityMain
     * or through the dialog's exit button.
     */
    @Override
    public void onBackPressed()
    {
       // Back is disabled on the splash screen
    }
}
