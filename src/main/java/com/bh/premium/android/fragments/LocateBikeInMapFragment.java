package com.bh.premium.android.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.transition.Slide;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.DirectionsJSONParser;
import com.bh.premium.android.R;
import com.bh.premium.android.Util;
import com.bh.premium.android.util.MyToast;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Shows the user's position, the bike's position and a route between them from the Directions web
 * service. The route length is shown in km or mi. The route is drawn only once both positions are
 * known.
 */
public class LocateBikeInMapFragment extends Fragment  implements GoogleMap.OnMyLocationChangeListener, OnMapReadyCallback {

    // Mapa que muestra la localizacion
    private SupportMapFragment fragmentMapLayer;
    private GoogleMap map;

    // Localizacion
    private LatLng myLocation;

    // Localizacion de la bici
    private LatLng bikeLocation;

    /**
     * Passed to DirectionsJSONParser.parse. It receives origin and destination before each parse,
     * and the float is always 0.0f here.
     */
    private ArrayList<Pair<LatLng, Float>> localListPlanPoint = new ArrayList<>();

    // Puntos y lineas que forman la ruta entre ambas posiciones
    private ArrayList<LatLng> localRoutingPoints = new ArrayList<>();
    /**
     * Encoded polyline strings as returned by the parser, kept alongside their decoded points.
     */
    private ArrayList<String> localRoutingPolylines = new ArrayList<>(); // polylines

    // Distancia aproximada
    private float localFloatPlanDistance = 0.0f;

    // Para indicar si se quiere la primera localizacion
    private boolean isFirstLocation = true;

    // Captions
    private TextView tvStart;
    private TextView tvDestination;
    private TextView tvDistance;
    private TextView tvKm;

    // Distribuidor central
    private AppClass selfApp;

    //Valores que se esperan como argumentos
    private static final String ARG_LOCATION_LAT = "param_location_lat";
    private static final String ARG_LOCATION_LNG = "param_location_lng";

    // Codigo de la peticion del permiso de localizacion
    private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 0;

    public LocateBikeInMapFragment() {}

    /**
     * bikeLocation must be non-null. It is stored as two doubles and read back in onCreate.
     */
    public static LocateBikeInMapFragment newInstance(LatLng bikeLocation) {
        LocateBikeInMapFragment fragment = new LocateBikeInMapFragment();
        Bundle args = new Bundle();
        args.putDouble(ARG_LOCATION_LAT,bikeLocation.latitude);
        args.putDouble(ARG_LOCATION_LNG,bikeLocation.longitude);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Animaciones
        Slide slide = new Slide(Gravity.RIGHT);
        // The same 500 ms slide from the right serves both enter and exit.
        slide.setDuration(500);
        this.setEnterTransition(slide);
        this.setExitTransition(slide);

        selfApp = ((AppClass)getActivity().getApplication());

        // Without arguments, bikeLocation stays null and dibujarRuta never draws.
        if (getArguments() != null) {
            bikeLocation = new LatLng(
                    getArguments().getDouble(ARG_LOCATION_LAT),
                    getArguments().getDouble(ARG_LOCATION_LNG)
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_locate_bike_in_map, container, false);

        tvStart = view.findViewById(R.id.tv_start);
        tvDestination = view.findViewById(R.id.tv_destination);
        tvDistance = view.findViewById(R.id.tv_distance);
        tvKm = view.findViewById(R.id.tv_km);
        // boolUserUnit true means miles. The label is set now so it shows before any route is
        // computed.
        if(selfApp.selfAppConfigure.boolUserUnit) {
            tvKm.setText("mi");
        }
        else {
            tvKm.setText("KM");
        }

        Typeface myTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf");
        tvDistance.setTypeface(myTypeFace);

        // Incorporar el fragment al activity: MapView
        fragmentMapLayer = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragmentMapLayer);
        // map stays null until onMapReady runs later on the main thread.
        fragmentMapLayer.getMapAsync(this); // This will trigger when map is ready to use

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // myLocation is set only after map exists, so any draw that passes the check in
        // dibujarRuta has a map. The first resume usually draws nothing, because no position is
        // known yet.
        dibujarRuta();
    }

    private void dibujarRuta() {
        // La localizacion de la bici y la mia debe estar definida para poder dibujar una ruta
        if(myLocation!=null && bikeLocation!=null) {
            //Texto que deberia indicar de donde sale y a donde va
            Location startLocation = new Location("Start");
            startLocation.setLatitude( myLocation.latitude );
            startLocation.setLongitude( myLocation.longitude );
            // Both geocode tasks and the download run concurrently with no fixed completion order.
            // Each writes only its own caption.
            new GetAddressTask(getContext(), true).execute(startLocation);

            Location destLocation = new Location("Dest");
            destLocation.setLatitude( bikeLocation.latitude );
            destLocation.setLongitude( bikeLocation.longitude );
            new GetAddressTask(getContext(), false).execute(destLocation);

            String url = getDirectionsUrl();
            DownloadRouteTask downloadTask = new DownloadRouteTask();
            downloadTask.execute(url);
        }
    }

    /**
     * Example: me at (40.4, -3.7) and bike at (40.5, -3.6) give
     * "...json?origin=40.4,-3.7&destination=40.5,-3.6&sensor=true". String concatenation of
     * doubles always uses a dot, whatever the locale.
     */
    private String getDirectionsUrl() {

        // Origin of route
        String str_origin = "origin=" + myLocation.latitude + "," + myLocation.longitude;

        // Destination of route
        String str_dest = "destination=" + bikeLocation.latitude + "," + bikeLocation.longitude;

        // Sensor enabled
        String sensor = "sensor=true";

        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor;

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/directions/json?"+parameters;

        return url;
    }

    /** A class to download data from Google Directions URL */
    private class DownloadRouteTask extends AsyncTask<String, Void, String> {

        // Descargar en un thread aparte, la ruta
        @Override
        protected String doInBackground(String... url) {
            // Errors are logged, not rethrown, so onPostExecute and the parse step always run.
            String data = "";

            try{
                data = downloadUrl(url[0]);
            }catch(Exception e){
                Log.d("Background Task",e.toString());
            }

            return data;
        }

        // Ejecutar el parser de la ruta descargada.
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A failed download is told; the empty answer then parses to no route
            if (result.isEmpty() && getContext() != null)
                MyToast.makeText(getContext(), R.string.message_error, Toast.LENGTH_SHORT).show();

            // Origin first, then destination. ParserTask reads this list on its background thread.
            localListPlanPoint.add(new Pair<LatLng, Float>(myLocation, 0.0f));
            localListPlanPoint.add(new Pair<LatLng, Float>(bikeLocation, 0.0f));

            ParserTask parserTask = new ParserTask();
            parserTask.execute(result);
        }
    }

    private class ParserTask extends AsyncTask<String, Integer, ArrayList<String>> {

        // Parsing del archivo descargado
        @Override
        protected ArrayList<String> doInBackground(String... jsonData) {

            // Starts empty, so a parse failure yields no points: nothing is drawn and the distance
            // shows 0.00.
            ArrayList<String> routes = new ArrayList<>();

            try{
                JSONObject jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();

                //Se toman como parametros los puntos que forman la ruta.
                routes = parser.parse(jObject, localListPlanPoint);
            }catch(Exception e){
                e.printStackTrace();
            }

            return routes;
        }

        // Dibujar la ruta encontrada
        @Override
        protected void onPostExecute(ArrayList<String> resultPolyline) {

            // Los puntos ya fueron descargados.
            localRoutingPoints.clear();

            // Both lists are replaced by the latest result. Segments are concatenated in the order
            // the parser returned them.
            localRoutingPolylines.clear();

            // Traducir las polylines a una secuencia de puntos.
            for (String polyline : resultPolyline) {

                localRoutingPoints.addAll(Util.decodePoly(polyline));
                localRoutingPolylines.add(polyline);
            }

            // Determinar distancia de la ruta
            PolylineOptions polylineOptions = new PolylineOptions();
            LatLng prevLatLng = null;
            float distance = 0.0f;

            // REcalcular la distancia aproxiamada desde el parser
            for(int i=0; i< localRoutingPoints.size(); i++){
                if(i==0){
                    // Salida
                    prevLatLng = localRoutingPoints.get(0);
                }
                else{
                    // Determinar distancia entre puntos consegutivos en la lista
                    float results[] = new float[1];
                    Location.distanceBetween(
                            prevLatLng.latitude,
                            prevLatLng.longitude,
                            localRoutingPoints.get(i).latitude,
                            localRoutingPoints.get(i).longitude,
                            results
                    );
                    distance += results [0];
                    prevLatLng = localRoutingPoints.get(i);
                }
            }

            // Metres to km: 350 m becomes 0.35.
            localFloatPlanDistance = distance/1000.0f;

            if(selfApp.selfAppConfigure.boolUserUnit) {
                // Two decimals in the default locale, so the separator may be a comma.
                tvDistance.setText( String.format("%.02f", Util.KmToMiles(localFloatPlanDistance) ) );
                tvKm.setText("mi");
            }
            else {
                tvDistance.setText( String.format("%.02f", localFloatPlanDistance ) );
                tvKm.setText("KM");
            }

            // Configurar la polilinea con la nueva aproximacion
            polylineOptions.addAll(localRoutingPoints);
            // Width is in screen pixels.
            polylineOptions.width(10);
            polylineOptions.color(Color.RED);

            // Dibujar la ruta en el mapa
            map.addPolyline(polylineOptions);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng latLngPoint : localRoutingPoints) {
                builder.include(latLngPoint);
            }

            // Mover la camara a los bounds de la ruta
            if(localRoutingPoints.size()>0) {
                CameraUpdate movement = CameraUpdateFactory.newLatLngBounds(builder.build(), 30);
                map.moveCamera(movement);
            }
        }
    }

    /* **************************************************
     *    Descargar mapa desde el servicio de Google
     * **************************************************
     */
    private static String downloadUrl(String strUrl) throws IOException{

        // Reads the whole body line by line. Line breaks are dropped, which JSON tolerates.
        // Exceptions inside the try are swallowed; only close() can propagate IOException.
        String data = "";
        InputStream istream = null;
        HttpURLConnection urlConnection = null;

        try{
            URL url = new URL(strUrl);

            // Creating an http connection to communication with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            istream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(istream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            while( ( line = br.readLine()) != null){
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        }catch(Exception e){
        }finally{
            if(istream != null) {
                istream.close();
            }
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return data;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // If permission is missing, checkPermission requests it and returns false. startMap then
        // runs again from onRequestPermissionsResult.
        startMap( checkPermission() );
    }

    private void startMap(boolean isGranted) {

        // Habilitar la capa
        if(isGranted) {
            // Ahora si, se pueden pedir las localizaciones
            map.setMyLocationEnabled(true);
            // Location updates are enabled only in the granted branch, where location permission
            // exists.
            map.setOnMyLocationChangeListener(this);

            LocationManager service = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            String bestProvider = service.getBestProvider(criteria, true);
            // The last known fix gives a start point before the first live one. If there is none,
            // or no provider is enabled, myLocation waits for onMyLocationChange.
            Location location = bestProvider != null ? service.getLastKnownLocation(bestProvider) : null;

            // Definir la ultima localizacion
            if(location != null) {
                myLocation = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }
    }

    public boolean checkPermission(){
        int hasLocationPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            // Requested through the fragment, so the result comes to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_ACCESS_FINE_LOCATION: {

                // The result can arrive after the fragment has detached, when getContext() is
                // null.
                if( getContext()==null ) return;

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    boolean boolAcessToLocation = true;
                    startMap( boolAcessToLocation );
                }
                else {
                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    MyToast.makeText(getContext(), R.string.message_no_access_to_your_location, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Solo se usa la primera localizacion recibida para dibujar la ruta
        if(isFirstLocation) {
            myLocation = new LatLng(location.getLatitude(), location.getLongitude());
            isFirstLocation = false;
            dibujarRuta();
        }
    }

    /* ******************************************************
     *  Obtener la direccion de una localizacion
     * ******************************************************
     */
    private class GetAddressTask extends AsyncTask<Location, Void, String> {

        Context mContext;
        /**
         * Selects which caption receives the result: start when true, destination when false.
         */
        private final boolean isStartFlag;

        public GetAddressTask(Context context, boolean isStart) {
            super();
            mContext = context;
            isStartFlag = isStart;
        }

        /**
         * Get a Geocoder instance, get the latitude and longitude
         * look up the address, and return it
         *
         * @return A string containing the address of the current
         * location, "No address found" if no address can be found,
         * or an error message
         * @params params One or more Location objects
         */
        @Override
        protected String doInBackground(Location... params) {
            // The address language follows the device's default locale.
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            // Get the current location from the input parameter list
            Location loc = params[0];
            // Create a list to contain the result address
            List<Address> addresses = null;
            try {
                /*
                 * Return 1 address.
                 */
                addresses = geocoder.getFromLocation(loc.getLatitude(),
                        loc.getLongitude(), 1);
            } catch (IOException e1) {
                Log.e("LocationSampleActivity",
                        "IO Exception in getFromLocation()");
                e1.printStackTrace();
                // Error texts are returned as the address and shown in the caption instead.
                return ("IO Exception trying to get address");
            } catch (IllegalArgumentException e2) {
                // Error message to post in the log
                String errorString = "Illegal arguments "
                        + Double.toString(loc.getLatitude()) + " , "
                        + Double.toString(loc.getLongitude())
                        + " passed to address service";
                Log.e("LocationSampleActivity", errorString);
                e2.printStackTrace();
                return errorString;
            }
            // If the reverse geocode returned an address
            if (addresses != null && addresses.size() > 0) {
                // Get the first address
                Address address = addresses.get(0);
                /*
                 * Format the first line of address (if available).
                 */
                String addressText = String.format(
                        "%s",
                        // If there's a street address, add it
                        address.getMaxAddressLineIndex() >= 0 ? address
                                .getAddressLine(0) : "");
                // Return the text
                return addressText;
            } else {
                return "No address found";
            }
        }

        /**
         * A method that's called once doInBackground() completes. This
         * sets the text of the UI element that shows the start or the
         * destination address. If the lookup failed, it shows the error message.
         */
        @Override
        protected void onPostExecute(String address) {

            // Runs on the main thread, so setting the caption directly is allowed.
            if(isStartFlag) {
                tvStart.setText(address);
            }
            else {
                tvDestination.setText(address);
            }
        }
    }
}
