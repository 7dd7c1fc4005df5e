package com.bh.premium.android;

import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.bh.premium.android.views.BBDrawOverChart;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Tarea asincrona para pintar los apartados altimétricos de las rutas en el
 * historial. Básicamente es una copia de ElevationAsyncTask, pero adaptado
 * para este caso
 * 
 * Consulta al servidor de google la altura sobre el mar de los puntos de la
 * ruta para luego poder mostrarla en el gráfico, junto con los datos de la
 * ruta
 * 
 */

public class ElevationTaskHistory extends
		AsyncTask<String, Integer, ArrayList<Pair<Double, LatLng>>> {
	private static final String TAG = "ElevationAsyncTask";
	private BBDrawOverChart grafico;
	private AppClass selfApp;
	private ArrayList<String> polylineList;
	private int pointCount;
	private float routeDistance;
	private final ContentLoadingProgressBar loading;

	

	/**
	 * Works like ElevationAsyncTask, but on a given polyline list and with routeDistance as the
	 * chart's total distance.
	 */
	public ElevationTaskHistory(BBDrawOverChart graficoActivitat, ArrayList<String> polylines, 
								int count, float routeDistance, AppClass appReferences, 
								final ContentLoadingProgressBar loadingIcon){
		grafico = graficoActivitat;
		selfApp = appReferences;
		polylineList = polylines;
		pointCount = count;
		this.routeDistance = routeDistance;
		loading=loadingIcon;
	}

	@Override
	protected ArrayList<Pair<Double, LatLng>> doInBackground(String... params) {

		ArrayList<Pair<Double, LatLng>> resultElevation = new ArrayList<Pair<Double, LatLng>>();
		float maxLength = 0;
		int maxLengthNumValues = 0;
		List<Float> lengthList = new ArrayList<Float>();

		// Measures each polyline in metres, as the live-route task does.
		for (String points : polylineList) {

			List<LatLng> polylinePoints = Util.decodePoly(points);
			// polylines without points are skipped
			if(polylinePoints.size()>0)
			{
			LatLng lastPoint = polylinePoints.get(0);
			float polylineLength = 0;

			// Calculem la distància d'aquesta polilínia
			for (LatLng p : polylinePoints) {

				float[] results = new float[1];
				Location.distanceBetween(lastPoint.latitude, lastPoint.longitude, p.latitude, p.longitude, results);
				polylineLength += results[0];
				lastPoint = p;
			}

			lengthList.add(polylineLength);

			if (polylineLength > maxLength) {
				maxLength = polylineLength;
				maxLengthNumValues = polylinePoints.size();
			}
		}
			else
			{
			// keep lengthList aligned with polylineList indexes
			lengthList.add(0f);
			}
		}

		// Polylines that decode to no points are skipped here, and their zero length never
		// produces a request.
		for (String points : polylineList) {
			String url, response = "";

			List<LatLng> polylinePoints = Util.decodePoly(points);
			// polylines without points are skipped
			if(polylinePoints.size()>0)
			{
			String path = String.format(Locale.US,"%f,%f|%f,%f",
							polylinePoints.get(0).latitude,
							polylinePoints.get(0).longitude,
							polylinePoints.get(polylinePoints.size() - 1).latitude,
							polylinePoints.get(polylinePoints.size() - 1).longitude);

			try {
				path = URLEncoder.encode(path, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}

			// calculate samples
			int samples;

			// If every length is zero, maxLength stays 0. The float division then yields NaN,
			// which casts to 0 samples.
			if (selfApp.BUSSINES_GOOGLE_API) {
				samples = (int) (lengthList.get(polylineList.indexOf(points)) * maxLengthNumValues / maxLength);
			} else {
				// Same proportional split as the business branch, but the budget is capped at
				// NOT_BUSSINES_MAX_SAMPLES.
				samples = (int) (lengthList.get(polylineList.indexOf(points)) * Math.min(maxLengthNumValues,selfApp.NOT_BUSSINES_MAX_SAMPLES) / maxLength);
			}

			url = String.format("http://maps.googleapis.com/maps/api/elevation/json?path=%s&samples=%d&sensor=true", path, samples);
			Log.i(TAG, url);

			if (samples > 0) {
				// Consultamos al servidor de google
				HttpGet httpGet = new HttpGet(url);
				try {
					BasicHttpParams httpParameters = new BasicHttpParams();
					HttpClient httpClient;
					HttpResponse httpResponse;
					httpClient = new DefaultHttpClient(httpParameters);
					httpResponse = httpClient.execute(httpGet);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						response = EntityUtils.toString(httpResponse.getEntity());
					} else {
						Log.e(TAG, "get getElevationFromGoogleMaps error");
					}
					// Shutting this polyline's client down releases its connection, read or not.
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage());
				}

				// On an HTTP failure response is empty, the JSONException is caught, and the
				// polyline adds no points.
				JSONObject elevation = null;
				try {
					elevation = new JSONObject(response);
					String status = elevation.getString("status");
					if (!status.equals("OK")) {
						continue;
					}
					JSONArray results = elevation.getJSONArray("results");

					// Results from all polylines are concatenated in list order into one profile.
					for (int i = 0; i < results.length(); i++) {
						Double elevacio = results.getJSONObject(i).getDouble("elevation");

						JSONObject geo = results.getJSONObject(i).getJSONObject("location");
						double lat = geo.getDouble("lat");
						double lng = geo.getDouble("lng");
						LatLng coordenades = new LatLng(lat, lng);
						Pair<Double, LatLng> parAltituds = new Pair<Double, LatLng>(elevacio,coordenades);
						resultElevation.add(parAltituds);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage());
				}
			}
			}
		}

		return resultElevation;
	}

	@Override
	protected void onPostExecute(ArrayList<Pair<Double, LatLng>> result) {

		super.onPostExecute(result);

		ArrayList<Float> altituds = new ArrayList<Float>();
		for (int i = 0; i < result.size(); i++) {
			altituds.add(Float.valueOf(result.get(i).first.toString()));
		}
	
		if (selfApp.selfAppConfigure.boolUserUnit) { // mi
			// An empty distance list means no intermediate plan-point distances are drawn for
			// history routes.
			grafico.doSetChartValue(altituds, new ArrayList<Float>(), routeDistance, "mi", "ft",true);

		} else {
			grafico.doSetChartValue(altituds, new ArrayList<Float>(), routeDistance, "KM", "M",true);
		}

		// Both chart values are routeDistance, so the chart shows the whole route as covered.
		grafico.doUpdateChartOP(routeDistance, routeDistance); 
		grafico.postInvalidate();
		
	
		if (loading.getVisibility() == View.VISIBLE){
			loading.setVisibility(View.INVISIBLE);
		}
	}
}
