/*
 * Walks a directions JSON response from routes to legs to steps. It writes each leg's distance
 * into the matching slot of the caller's list and collects every step's encoded polyline in order.
 */
package com.bh.premium.android;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsJSONParser {

    /**
     * Receives a directions JSONObject, stores each leg's distance in km into the
     * following entry of tramos and returns the encoded polylines of all steps
     */
    public ArrayList<String> parse(JSONObject jObject, ArrayList<Pair<LatLng,Float>> tramos)
    {
        ArrayList<String> listaPolilineas = new ArrayList<String>();

        JSONArray jRoutes = null;
        JSONArray jLegs = null;
        JSONArray jSteps = null;
        float distancia = 0;

        try {


            jRoutes = jObject.getJSONArray("routes");

            /** Traversing all routes */
            for(int i=0;i<jRoutes.length();i++){
                jLegs = ( (JSONObject)jRoutes.get(i) ).getJSONArray("legs");
                  /** Traversing all legs */
                for(int j=0;j<jLegs.length();j++){
                    // distance.value is in metres, so 2500 becomes 2.5 km. Leg j writes entry j+1
                    // and keeps its LatLng, so tramos needs one more entry than there are legs.
                    distancia = ((JSONObject)((JSONObject)jLegs.get(j)).get("distance")).getInt("value")/1000.0f;
                    // With several routes, each route's legs write the same slots again, so the
                    // last route's distances remain.
                    tramos.set(j+1, new Pair<LatLng, Float>(tramos.get(j+1).first, distancia));


                    jSteps = ( (JSONObject)jLegs.get(j) ).getJSONArray("steps");

                    /** Traversing all steps */
                    for(int k=0;k<jSteps.length();k++){

                        String polyline = (String)((JSONObject)((JSONObject)jSteps.get(k)).get("polyline")).get("points");
                        listaPolilineas.add(polyline);
                    }
                }
            }


        } catch (JSONException e) {
            // On any error the walk stops and the polylines collected so far are returned, which
            // can be an empty list.
            e.printStackTrace();
        }catch (Exception e){
        }

        return listaPolilineas;
    }
}
