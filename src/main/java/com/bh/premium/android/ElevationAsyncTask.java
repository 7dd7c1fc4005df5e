/*
 * Fetches elevation profiles for the route polylines held in AppClass and draws them on a chart.
 * On a worker thread, doInBackground decodes and measures each polyline. It then makes at most one
 * elevation request per polyline, sending only the polyline's first and last points and a sample
 * count scaled by its length against the longest polyline. The returned elevation and coordinate
 * pairs are appended in polyline order. onPostExecute then runs on the UI thread: it feeds the
 * altitudes and the cumulative plan distances to the chart, stores the altitudes back in AppClass,
 * and hides the loading indicator.
 */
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
 * Tarea asincrona que consulta al servidor de google la altura sobre el mar
 * de los puntos de la ruta para luego poder mostrarla en el gráfico, junto
 * con los datos de la ruta
 * 
 */

public class ElevationAsyncTask extends
		AsyncTask<String, Integer, ArrayList<Pair<Double, LatLng>>> {
	private static final String TAG = "ElevationAsyncTask";
	private BBDrawOverChart grafico;
	private AppClass selfApp;
	private final ContentLoadingProgressBar loading;
	
	/**
	 * The chart and progress bar are used only in onPostExecute; the app state also supplies the
	 * polylines that doInBackground reads.
	 */
	public ElevationAsyncTask(BBDrawOverChart graficoActivitat, AppClass appReferences, final ContentLoadingProgressBar loadingIcon) {
		grafico = graficoActivitat;
		selfApp = appReferences;
		loading = loadingIcon;
	}

	@Override
	protected ArrayList<Pair<Double, LatLng>> doInBackground(String... params) {

		ArrayList<Pair<Double, LatLng>> resultElevation = new ArrayList<Pair<Double, LatLng>>();
		// These track the length in metres and the point count of the longest polyline, and every
		// sample count below is scaled from them.
		float maxLength = 0;
		int maxLengthNumValues = 0;
		String path = "";
		// Holds one length per polyline in RoutingPolylines order, so the second loop can find a
		// polyline's length by its index.
		List<Float> lengthList = new ArrayList<Float>();
		

		for (String points : selfApp.RoutingPolylines) {
			List<LatLng> polylinePoints = Util.decodePoly(points);
			// Starting from the first point makes the first step measure zero, so the sum is the
			// length of the chain of points.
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

			// Because the test is strict, when lengths tie the earlier polyline keeps the maximum.
			if (polylineLength > maxLength) {
				maxLength = polylineLength;
				maxLengthNumValues = polylinePoints.size();
			}
		}

		for (String points : selfApp.RoutingPolylines) {
			if (points == null) continue;
			String url = "";
			String response = "";
			
			List<LatLng> polylinePoints = Util.decodePoly(points);
			// Locale.US keeps a decimal point in the numbers, so the commas between latitude and
			// longitude stay unambiguous.
			path = String.format(Locale.US,"%f,%f|%f,%f",polylinePoints.get(0).latitude, polylinePoints.get(0).longitude,
							polylinePoints.get(polylinePoints.size() - 1).latitude,
							polylinePoints.get(polylinePoints.size() - 1).longitude);
			
			try {
				// This percent-encodes the '|' and ',' characters in the path.
				path = URLEncoder.encode(path, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}

			// calculate samples
			int samples;
			if (selfApp.BUSSINES_GOOGLE_API){
				if (selfApp.RoutingPolylines != null) {
					// For example, a polyline of 500 m, with a longest polyline of 1000 m that has
					// 80 points, gives 500 * 80 / 1000 = 40 samples.
					samples = (int) (lengthList.get(selfApp.RoutingPolylines.indexOf(points)) * maxLengthNumValues / maxLength);
					
				} else {
					samples = 0;
				}
			} else {
				samples = 0;
				if (selfApp.RoutingPolylines != null) {
					// This uses the same scaling but caps the point count; if
					// NOT_BUSSINES_MAX_SAMPLES were 50, the example above would give 500 * 50 /
					// 1000 = 25.
					samples = (int) (lengthList.get(selfApp.RoutingPolylines.indexOf(points)) * Math.min(maxLengthNumValues, selfApp.NOT_BUSSINES_MAX_SAMPLES) / maxLength);
				} 
			}

			url = String.format("http://maps.googleapis.com/maps/api/elevation/json?path=%s&samples=%d&sensor=true", path, samples);
			
		

			Log.d("Num samples poly: ", ""+samples);

			// Short polylines can truncate to zero and get no request, for example 10 * 80 / 1000
			// = 0.8, which becomes 0. If every length is zero, 0/0 gives NaN, which also casts to
			// 0.
			if (samples > 0 ) {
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
						Log.e(TAG,"get getElevationFromGoogleMaps error");
					}
					// Shutting this polyline's client down releases its connection, read or not.
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage());

				}

				// If the HTTP call fails, response stays empty, the JSONException is caught, and
				// this polyline adds nothing.
				JSONObject elevation = null;
				try {
					elevation = new JSONObject(response);
					String status = elevation.getString("status");
					// A non-OK status skips only this polyline, and the loop goes on to the next
					// one.
					if (!status.equals("OK")) {
						continue;
					}
					JSONArray results = elevation.getJSONArray("results");

					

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

		return resultElevation;
	}

	@Override
	protected void onPostExecute(ArrayList<Pair<Double, LatLng>> result) {

		super.onPostExecute(result);
		
		ArrayList<Float> altituds = new ArrayList<Float>();
		ArrayList<Float> distance = new ArrayList<Float>(); 
		
		
		for (int i = 0; i < result.size(); i++) {
			// Each Double elevation is converted to a Float through its string form.
			altituds.add(Float.valueOf(result.get(i).first.toString()));	          
		}
		
		// Cumulative sums of the inner entries' second values, leaving out the first and last
		// entries; for example, seconds [0, 2, 3, 5] give [2, 5]. With two or fewer entries the
		// list stays empty.
		if (selfApp.listPlanPoint.size() > 2) {

			float sumDist = 0;
			
			for (Pair<LatLng, Float> pDist : selfApp.listPlanPoint.subList(1, selfApp.listPlanPoint.size() - 1)) {					
				
				sumDist += pDist.second;				
				distance.add(sumDist);
				}
		}

		if (selfApp.selfAppConfigure.boolUserUnit) { 
			grafico.doSetChartValue(altituds, distance,	selfApp.floatPlanDistance, "mi", "ft",true); 
			
		} else {
			grafico.doSetChartValue(altituds, distance,	selfApp.floatPlanDistance, "KM", "M", true); 
		}
		// Map_Type 4 passes the competitor's distance to go as the second value; otherwise both
		// values are floatDistanceTotal.
		if (selfApp.Map_Type == 4) {
			grafico.doUpdateChartOP(selfApp.floatDistanceTotal, selfApp.floatCompetitorDistanceToGo); 
		} else {
			grafico.doUpdateChartOP(selfApp.floatDistanceTotal, selfApp.floatDistanceTotal); 
		}
		grafico.postInvalidate();
		
		selfApp.altitudes =altituds;
		
		if (loading.getVisibility() == View.VISIBLE){
			loading.setVisibility(View.INVISIBLE);
		}

	}

	 
}
