/*
 * Shows the saved route history in a list and lets each route be uploaded to Strava and followed
 * until Strava reports an activity for it. The history is read from the database by GetHistoryTask
 * once the enter animation ends, and onHistoryLoaded fills routes and the adapter. A row's button
 * writes a GPX file and starts a NetWorkLoadTask that posts it. If Strava returns an upload id,
 * that id is stored and a Timer keyed by the route's seq re-queries the upload status every two
 * seconds. All responses return through onTaskCompleted, which dispatches on the task's tag. The
 * options menu shows either connect or disconnect, depending on whether an access token is stored
 * in the "user_info" preferences.
 */
package com.bh.premium.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.DBManager;
import com.bh.premium.android.R;
import com.bh.premium.android.adapters.HistoryAdapter;
import com.bh.premium.android.asynctasks.GetHistoryTask;
import com.bh.premium.android.asynctasks.NetWorkLoadTask;
import com.bh.premium.android.interfaces.NetWorkEvents;
import com.bh.premium.android.interfaces.OnDBLoadedInterface;
import com.bh.premium.android.models.History;
import com.bh.premium.android.models.MenuSections.DbMenuSection;
import com.bh.premium.android.models.UploadActivityResponse;
import com.bh.premium.android.util.GPX;
import com.bh.premium.android.util.MyToast;
import com.bh.premium.android.util.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MyRoutesFragment extends Fragment implements
		HistoryAdapter.OnItemCLickListener, NetWorkEvents, OnDBLoadedInterface {

	/**
	 * Request code that setTargetFragment hands to the login fragment; onActivityResult only
	 * reacts when this code comes back.
	 */
	private final int REQ_LOGIN = 100;
	private OnMyRoutesInteractionListener mListener;
	private RecyclerView recyclerView;
	LinearLayoutManager mLayoutManager;
	private TextView textViewNoResults;
	private ProgressBar mProgressBar;
	/**
	 * Replaced as a whole by onHistoryLoaded. onTaskCompleted uses the adapter position a task was
	 * started with as an index into this list.
	 */
	private ArrayList<History> routes = new ArrayList<>();
	/**
	 * Holds the polling timers, keyed by route seq. There is one timer per seq at most, because a
	 * timer is only created when get returns null. The map is created in onCreateView, so it is
	 * null until the view exists.
	 */
	private HashMap<Integer, Timer> mHashMapTimers;
	private ProgressDialog mProgressDialog;
	private NetWorkLoadTask mStravaUpLoadTask;
	private NetWorkLoadTask mStravaDisconnectTask;
	private Menu mMenu;
	/**
	 * Holds the positions that have a request in flight. loadNewUploadInstance adds a position, so
	 * each poll adds the same position again. removeTaskPosition drops every copy of a position,
	 * and checkLoading reports whether any are left.
	 */
	private List<Integer> mPositionsLoading;
	private HistoryAdapter adaptador;
	AppClass selfApp;
	private DBManager db;

	public MyRoutesFragment() {

	}

	@SuppressWarnings("unused")
	public static MyRoutesFragment newInstance() {
		MyRoutesFragment fragment = new MyRoutesFragment();
		// Sets an empty arguments bundle, so getArguments is not null.
		fragment.setArguments(new Bundle());
		return fragment;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same slide-in-from-right transition is used for both entering and leaving.
		Slide slide = new Slide(Gravity.RIGHT);
		slide.setDuration(500);
		setEnterTransition(slide);
		setExitTransition(slide);

		// Read here because onCreateView needs selfApp's unit setting to build the adapter.
		selfApp = (AppClass) getActivity().getApplication();


		db = new DBManager(getContext());

		setHasOptionsMenu(true);

	}

	@Override
	public Animation onCreateAnimation(int transit, final boolean enter,
			int nextAnim) {
		// Only the enter animation gets a listener. Exits fall back to the default animation.
		if (!enter) {
			return super.onCreateAnimation(transit, enter, nextAnim);
		}

		Animation animation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_in_right);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// The history load starts only after the slide-in has finished, so the list fills
				// after the animation. Until then the progress bar shown in onCreateView stays
				// visible.
				new GetHistoryTask(getContext(), MyRoutesFragment.this)
						.execute();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});
		return animation;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Only the two tasks kept in fields are cancelled here. Upload and check tasks started by
		// loadNewUploadInstance are not kept, so they still report to onTaskCompleted.
		if (mStravaUpLoadTask != null && !mStravaUpLoadTask.isCancelled()) {
			mStravaUpLoadTask.cancel(true);
		}

		if (mStravaDisconnectTask != null && !mStravaDisconnectTask.isCancelled()) {
			mStravaDisconnectTask.cancel(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The upload checks still polling end with the screen
		if (mHashMapTimers != null) {
			for (Timer timer : mHashMapTimers.values()) {
				timer.cancel();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.history_menu_display, menu);
		mMenu = menu;
		SharedPreferences prefs = getContext().getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		// A missing or empty token shows connect; any other value shows disconnect.
		String accessToken = prefs.getString("accessToken", null);

		for (int i = 0; i < mMenu.size(); i++) {
			MenuItem it = mMenu.getItem(i);

			switch (it.getItemId()) {
			case R.id.action_connect:
				it.setVisible(TextUtils.isEmpty(accessToken));
				break;
			case R.id.action_disconnect:
				it.setVisible(!TextUtils.isEmpty(accessToken));
				break;
			}
		}
	}

	/**
	 * Needs mMenu to have been set by onCreateOptionsMenu. Passing true means connected, which
	 * shows disconnect and hides connect.
	 */
	private void updateMenuStrava(boolean connect) {
		for (int i = 0; i < mMenu.size(); i++) {
			MenuItem it = mMenu.getItem(i);

			switch (it.getItemId()) {
			case R.id.action_connect:
				it.setVisible(!connect);
				break;
			case R.id.action_disconnect:
				it.setVisible(connect);
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_connect:
			connectWithStrava();
			break;
		case R.id.action_disconnect:
			disconnectWithStrava();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void connectWithStrava() {
		StravaLogginFragment stravaLogginFragment = StravaLogginFragment
				.newInstance();
		// The target is set so the login fragment can report back with REQ_LOGIN, which
		// onActivityResult handles.
		stravaLogginFragment.setTargetFragment(this, REQ_LOGIN);

		// Without a network connection the login screen is not opened; a toast is shown instead.
		if (getContext() != null && Utils.isNetworkAvaiable(getContext())) {
			getActivity()
					.getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, stravaLogginFragment)
					.addToBackStack(null).commit();
		} else {
			if (getContext() != null) {
				MyToast.makeText(getContext(), R.string.message_no_internet_connection, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void disconnectWithStrava() {
		String tag = "TAG_DISCONNECT";
		loadNewDisconnectInstance(tag);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case (REQ_LOGIN):
			switch (resultCode) {
			// On success the menu switches to disconnect, and every row is rebound so its Strava
			// state is redrawn.
			case Activity.RESULT_OK:
				if (adaptador != null) {
					updateMenuStrava(true);
					adaptador.notifyDataSetChanged();
				}
				break;
			case Activity.RESULT_CANCELED:
				if (getContext() != null) {
					updateMenuStrava(false);
					MyToast.makeText(getContext(), R.string.message_error, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_my_routes, container, false);
		recyclerView = v.findViewById(R.id.my_recycler_view);
		recyclerView.setHasFixedSize(true);
		// The timer map and the loading-position list are created with the view, and so are reset
		// each time the view is recreated.
		mHashMapTimers = new HashMap<>();

		textViewNoResults = v.findViewById(R.id.textViewNoResults);
		mProgressBar = v.findViewById(R.id.progressBar);
		mPositionsLoading = new ArrayList<>();

		mLayoutManager = new LinearLayoutManager(getActivity());
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(mLayoutManager);
		// The adapter starts empty and is only filled once onHistoryLoaded runs.
		adaptador = new HistoryAdapter(new ArrayList<History>(), R.layout.route_item,selfApp.selfAppConfigure.boolUserUnit);
		adaptador.setOnItemClickListener(this);
		recyclerView.setAdapter(adaptador);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		mProgressBar.setVisibility(View.VISIBLE);
		return v;
	}

	private void checkResults() {
		if (routes.size() == 0) {
			textViewNoResults.setVisibility(View.VISIBLE);
		} else {
			textViewNoResults.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement the listener. Any other host fails at attach time with
		// a RuntimeException.
		if (context instanceof OnMyRoutesInteractionListener) {
			mListener = (OnMyRoutesInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnMyRoutesInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onItemClick(int p, History item, View v) {
		// Row clicks are passed straight to the host activity.
		mListener.onRouteClick(p, item, v);
	}

	@Override
	public void onButtonClick(int position, History history, View button) {

		// Each press writes a new file named "GPX_" plus the current milliseconds. Only the upload
		// branch of loadNewUploadInstance uses it.
		String fileName = "GPX_" + System.currentTimeMillis() + ".gpx";
		GPX.writePath(getContext(), fileName, history);

		// A route without an upload id is uploaded. A route that has one only gets its status
		// checked.
		String tag = TextUtils.isEmpty(history.getStravaUploadId()) ? "TAG_UPLOAD_ACTIVITY"
				: "TAG_CHECK_ACTIVITY";

		// The button's own spinner is shown and its state text hidden until the row is redrawn
		// after the response.
		if (button instanceof RelativeLayout) {
			ProgressBar progressBar = button
					.findViewById(R.id.progressBarStrava);
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			TextView textViewState = button.findViewById(R.id.textViewStravaState);
			if (textViewState!=null){
				textViewState.setVisibility(View.GONE);
			}
		}
		// Marks the route as busy; every branch of onTaskCompleted that ends the request clears
		// this flag again.
		history.setIsChecking(true);
		loadNewUploadInstance(tag, history, position, fileName);
	}

	/**
	 * True while any request position is recorded in mPositionsLoading.
	 */
	public boolean checkLoading() {
		boolean loading = false;
		if (mPositionsLoading != null && mPositionsLoading.size() > 0) {
			loading = true;
		}
		return loading;
	}

	@Override
	public void onChangeAdapter() {
		// Refreshes the "no results" label whenever the adapter reports a change.
		if (routes != null) {
			checkResults();
		}
	}

	private void deleteToken() {

		if (getActivity() != null) {
			SharedPreferences prefs = getActivity().getSharedPreferences(
					"user_info", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Clears every key in "user_info", not only the access token.
			editor.clear();
			editor.apply();
		}
	}

	@Override
	public void onTaskCompleted(String tag, Object response, int pos) {

		// Responses that arrive after the fragment has lost its context or activity are ignored.
		if (getContext() != null && getActivity() != null) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (response != null) {

				// A String response is treated as a lost connection. The row's busy state is
				// cleared, and its pending position is dropped.
				if (response instanceof String) {
					MyToast.makeText(getContext(), R.string.message_no_internet_connection, Toast.LENGTH_SHORT).show();
					History history = routes.get(pos);
					if (history != null) {
						history.setIsChecking(false);
						removeTaskPosition(pos);
						if (adaptador != null) {
							adaptador.notifyItemChanged(pos);
						}
					}
				} else {
					switch (tag) {
					case "TAG_UPLOAD_ACTIVITY":
						if (response instanceof UploadActivityResponse) {
							UploadActivityResponse uploadActivityResponse = (UploadActivityResponse) response;
							History history = routes.get(pos);

							if (history != null) {
								// Any polling timer for this route is stopped before the upload
								// response is examined.
								stopTimer(history.getSeq());
							}

							if (!TextUtils.isEmpty(uploadActivityResponse
									.getError())) {
								if (history != null) {
									history.setIsChecking(false);
									removeTaskPosition(pos);
								}

								MyToast.makeText(getContext(), uploadActivityResponse
										.getError(), Toast.LENGTH_SHORT).show();
								// A Strava-side error removes the stored token and switches the
								// menu back to connect. All rows are rebound because each one's
								// Strava state depends on the token.
								if (uploadActivityResponse.isStravaError()) {
									deleteToken();

									if (adaptador != null) {
										adaptador.notifyDataSetChanged();
									}
									updateMenuStrava(false);
								}else{
									if (adaptador != null) {
										adaptador.notifyItemChanged(pos);
									}
								}
							} else if (!TextUtils.isEmpty(uploadActivityResponse
									.getUploadId())
									&& history != null) {

								if (history != null) {
									history.setStravaUploadId(uploadActivityResponse
											.getUploadId());
									updateHistory(history);

									if (mHashMapTimers != null) {
										Timer timer = mHashMapTimers
												.get(history.getSeq());
										if (timer == null) {
											timer = generateNewTimer(history,
													pos);
											mHashMapTimers.put(
													history.getSeq(), timer);
										}
									}
									adaptador.notifyItemChanged(pos);
								}
							}
						}
						break;
					case "TAG_CHECK_ACTIVITY":
						if (response instanceof UploadActivityResponse) {
							UploadActivityResponse uploadActivityResponse = (UploadActivityResponse) response;
							History history = routes.get(pos);
							// The busy flag and pending position are cleared on every check
							// response, whatever its outcome.
							if (history != null) {
								history.setIsChecking(false);
								removeTaskPosition(pos);
							}
							if (TextUtils.isEmpty(uploadActivityResponse
									.getError())) {
								// An activity id ends polling once it is stored and persisted. A
								// response with neither an error nor an activity id leaves the
								// timer running, so the next tick asks again.
								if (!TextUtils
										.isEmpty(uploadActivityResponse
												.getActivityId()) && history != null) {
									history.setStravaActivityId(uploadActivityResponse
											.getActivityId());
									updateHistory(history);
									stopTimer(history.getSeq());
									adaptador.notifyItemChanged(pos);

								}
							} else {
								// An error always stops polling. The toast is shown only for
								// errors that are not Strava-side; a Strava-side error clears the
								// token instead.
								if (history != null) {
									stopTimer(history.getSeq());
								}
								if (uploadActivityResponse.isStravaError()) {
									deleteToken();
									if (adaptador != null) {
										adaptador.notifyDataSetChanged();
									}
									// The token is gone: the menu offers to connect
									updateMenuStrava(false);
								} else {
									MyToast.makeText(getContext(),uploadActivityResponse
											.getError(), Toast.LENGTH_SHORT).show();

								}
								if (adaptador != null) {
									adaptador.notifyItemChanged(pos);
								}
							}
						}
						break;
					case "TAG_DISCONNECT":
						// Success is recognized only by a JSONObject response. The preferences are
						// then cleared, the WebView cookies removed, and the menu switched back to
						// connect.
						if (response instanceof JSONObject) {
							deleteToken();
							deleteCacheAndCookies();
							updateMenuStrava(false);
							adaptador.notifyDataSetChanged();

						}
						break;
					default:
						break;
					}
				}
			} else {
				// A null response counts as a generic failure, and the row is released just as in
				// the String case.
				MyToast.makeText(getContext(), R.string.message_error, Toast.LENGTH_SHORT).show();
				History history = routes.get(pos);
				if (history != null) {
					history.setIsChecking(false);
					removeTaskPosition(pos);
					if (adaptador != null) {
						adaptador.notifyItemChanged(pos);
					}
				}
			}
		}
	}

	@Override
	public void onProgressUpdate(int pos) {

	}

	/**
	 * Removes every entry equal to pos. For example, with [3, 5, 3] and pos 3: i=0 matches and
	 * leaves [5, 3] with i back to 0; 5 is skipped, so i=1; 3 matches and leaves [5]; the loop
	 * then ends with [5].
	 */
	private void removeTaskPosition(int pos) {
		if (mPositionsLoading != null) {
			int i = 0;
			while (i < mPositionsLoading.size()) {
				int position = mPositionsLoading.get(i);
				if (position == pos) {
					// i stays on the element that moves into the removed one's place
					mPositionsLoading.remove(i--);
				}
				i++;
			}
		}
	}

	private void stopTimer(int seq) {
		if (mHashMapTimers != null) {
			Timer timer = mHashMapTimers.get(seq);
			if (timer != null) {
				// Cancels the timer and removes it from the map. A later successful upload for
				// this seq can then create a fresh timer.
				timer.cancel();
				mHashMapTimers.remove(seq);
			}
		}
	}

	// Polls the upload status every two seconds until the timer is stopped
	private Timer generateNewTimer(final History history, final int position) {
		Timer timer = new Timer();
		// The first check runs after 2000 ms. TimerTask runs on the Timer's own thread, so the
		// request is moved to the UI thread before it is started.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Once the fragment is detached, ticks do nothing, but the timer keeps running
				// until stopTimer or onDestroy cancels it.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							String tag = "TAG_CHECK_ACTIVITY";
							// Passes a null path, which makes this a GET status check for the
							// route's stored upload id.
							loadNewUploadInstance(tag, history, position, null);
						}
					});
				}
			}
		}, 2000, 2000);
		return timer;
	}

	private void deleteCacheAndCookies() {
		// Removes all WebView cookies, so the next connect starts a new login session. The result
		// callback is ignored.
		CookieManager
				.getInstance()
				.removeAllCookies(new ValueCallback<Boolean>() {

					@Override
					public void onReceiveValue(Boolean value) {

					}
				});
	}

	private void updateHistory(History item) {
		// An open failure is only printed. The update is still attempted, and close runs in every
		// case.
		try {
			db.openDataBase();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			db.updateStravaHistory(item);
		} finally {
			db.close();
		}
	}

	/**
	 * Must be implemented by the host activity; onAttach checks for it.
	 */
	public interface OnMyRoutesInteractionListener {
		void onRouteClick(int p, History item, View v);
	}

	@Override
	public void onMenuLoaded(ArrayList<DbMenuSection> mItems) {

	}

	@Override
	public void onHistoryLoaded(ArrayList<History> requestResults) {
		// The result may be null. In that case routes and the adapter get an empty list instead.
		routes = requestResults != null ? requestResults : new ArrayList<History>();
		if (adaptador != null) {
			if (requestResults != null) {
				// The same list object that routes now refers to is handed to the adapter.
				adaptador.addAll(requestResults);
			} else {
				adaptador.addAll(new ArrayList<History>());
			}
		}
		// Hides the loading spinner and shows the "no results" label if the list is empty.
		mProgressBar.setVisibility(View.GONE);
		checkResults();
	}

	@Override
	public void onPreExecute(String str) {
	}

	private void loadNewUploadInstance(String tag, History item, int pos,
			String path) {
		// Only an upload uses POST and keeps the file path. Any other tag becomes a GET, and any
		// path passed in is dropped.
		String request = "GET";
		if (tag.compareTo("TAG_UPLOAD_ACTIVITY") == 0) {
			request = "POST";
		} else {
			path = null;
		}

		NetWorkLoadTask mTask = new NetWorkLoadTask(getActivity(),
				MyRoutesFragment.this, tag);

		// The position is recorded before the request starts. The response handlers remove it
		// again through removeTaskPosition.
		mPositionsLoading.add(pos);

		mTask.setmRequestMethod(request);

		ArrayList<String> endPoint = new ArrayList<>();

		mTask.setPosition(pos);

		// A request with a file attaches it and warns the user. Otherwise the stored upload id is
		// added to endPoint so the request targets that upload.
		if (!TextUtils.isEmpty(path) && getContext() != null) {
			MyToast.makeText(getContext(),R.string.uploading_to_strava, Toast.LENGTH_LONG).show();
			mTask.setHasFile(true);
			mTask.setFileName(path);
		} else if (!TextUtils.isEmpty(item.getStravaUploadId())) {
			endPoint.add(item.getStravaUploadId());
		}
		mTask.setmDataObject(item);

		// The request goes to the Strava uploads URL. The task carries the route itself and its
		// position, and that position comes back to onTaskCompleted as pos.
		Utils.executeNetWorkLoadTask(
				mTask,
				Utils.getURLRequestParams("https://www.strava.com/api/v3/uploads", endPoint,
						new HashMap<String, String>()));
	}

	private void loadNewDisconnectInstance(String tag) {
		// Any earlier disconnect request that is still running is cancelled, so only one is kept
		// in the field.
		if (mStravaDisconnectTask != null && !mStravaDisconnectTask.isCancelled()) {
			mStravaDisconnectTask.cancel(true);
		}

		mStravaDisconnectTask = new NetWorkLoadTask(getActivity(),
				MyRoutesFragment.this, tag);

		// A POST with no path segments and no parameters; its response is handled under
		// TAG_DISCONNECT.
		mStravaDisconnectTask.setmRequestMethod("POST");
		ArrayList<String> endPoint = new ArrayList<>();
		HashMap<String, String> mParams = new HashMap<>();
		Utils.executeNetWorkLoadTask(
				mStravaDisconnectTask,
				Utils.getURLRequestParams("https://www.strava.com/oauth/deauthorize", endPoint,
						mParams));
	}

}
