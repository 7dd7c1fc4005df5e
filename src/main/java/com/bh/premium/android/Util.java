package com.bh.premium.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.telephony.SmsManager;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.bh.premium.android.util.MyToast;
import com.google.android.gms.maps.model.LatLng;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Util {

    /**
     * Codifica la polilinea de coordenadas en trozos de como mucho max_len caracteres
     * (aproximadamente) y los añade a muestreadas.
     * @param gp puntos a codificar
     * @param max_len longitud maxima de cada trozo
     * @param muestreadas lista donde se añaden los trozos codificados
     */
    public static void encodePoly(ArrayList<LatLng> gp, int max_len, ArrayList<String> muestreadas)
    {
    	 // Each chunk restarts the deltas from (0,0), so every string added to muestreadas decodes
    	 // on its own with decodePoly.
    	 StringBuffer encodedPoints = new StringBuffer();
    	 // Index of the current point
    	 int i=0;

         // Previous point in google coordinates; each point is encoded as the
         // difference to the previous one.
         long e0 = 0;
         long e1 = 0;
    	 // The length is checked before a point is added, so a chunk can exceed max_len by the
    	 // characters of one point (up to two encoded values).
    	 while ( i<gp.size() && encodedPoints.length()<max_len)
    	 {
	    		// Here we convert the gps coordinate to the google coordinates.         
	            // Times 10^5 (Google), rounded to long.
	            long g0 = Math.round(gp.get(i).latitude * 1.0e5);
	            long g1 = Math.round(gp.get(i).longitude * 1.0e5);
	            
	            // Difference to the previous point.
	            long dg0 = g0 - e0;
	            long dg1 = g1 - e1;
	            
	            // Set the previous point to the actual coordinate expressed in google coordinates.
	            e0 = g0;
	            e1 = g1;
	                
	            // Encode the changes.
	    		encode(dg0, encodedPoints);
	    		encode(dg1, encodedPoints);
	    		i++;
    	 }
    	 String muestra = encodedPoints.toString();
    	 muestreadas.add(muestra);
    	 
    	 if (i<gp.size())
    	 {
    		 // The next chunk starts again at the last encoded point.
    		 i--;
    		 
    		 // Recursion continues until every point is used, adding one string per call to
    		 // muestreadas.
    		 encodePoly(new ArrayList<LatLng>(gp.subList(i, gp.size())), max_len, muestreadas);
    	 }
    }
    /**
     * Codifica un valor (ya multiplicado por 1e5 y redondeado) en formato de polilinea:

	    1- Desplaza 1 bit a la izquierda; si el valor es negativo, invierte todos los bits.
	
	    2- Parte el numero resultante en porciones de 5 bits empezando por los bits de menor peso.
	
	    3- A cada porcion, salvo la ultima, se le hace OR con 0x20.
	
	    4- A cada porcion se le suma 63 y se añade el caracter ASCII correspondiente.
     * @param v valor a codificar
     * @param encodedPoints buffer donde se añaden los caracteres
     */
    private static void encode(long v, StringBuffer encodedPoints)
    {
    	 //Paso 1
        v = (v < 0) ? ~(v << 1) : (v << 1);
        //Pasos 2, 3 y 4
        while (v >= 0x20L)
        {
            // Example: 17 becomes 34, giving chunk 2|0x20 = 34, char 97 'a'; then 1 gives char 64
            // '@'. So 17 encodes as "a@".
            encodedPoints.append( Character.toChars((int)(( 0x20L | (v & 0x1f)) + 63)));
            v >>= 5;
            
        }
        //  Ultima porcion.            
        encodedPoints.append( Character.toChars((int)( v + 63)));
    }

    /**
     * Decodifica la polilinea y devuelve una lista de coordenadas
     * @param pol polilinea codificada
     * @return lista de coordenadas
     */
    public static List<LatLng> decodePoly(String pol)
    {
        // pol must hold complete pairs of values; a string that ends mid-value makes charAt throw
        // StringIndexOutOfBoundsException. An empty string returns an empty list.
        List<LatLng> decodedPolyline=new ArrayList<LatLng>();
        int n = pol.length();
        int index = 0;
        int latitude = 0;
        int longitude = 0;
        // Values are deltas, so latitude and longitude accumulate across points and start at 0,
        // matching the reset in encodePoly.
        while (index < n)
        {
            // Decode the first coordinate of this pair.
            int result = 0;
            int shift = 0;
            int v;
            do
            {
                v = pol.charAt(index++) - 63;
                result |= (v & 0x1f) << shift;
                shift += 5;
            } while (v >= 0x20);
            // Undoes the sign folding of encode: "a@" gives result 34, which is even, so 17 is
            // added.
            latitude += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            // Decode the second coordinate of this pair.
            result = 0;
            shift = 0;
            do
            {
                v = pol.charAt(index++) - 63;
                result |= (v & 0x1f) << shift;
                shift += 5;
            } while (v >= 0x20);
            longitude += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            decodedPolyline.add( new LatLng(latitude / 1e5, longitude / 1e5));
        }
        return decodedPolyline;
    }

    private static int convertToInteger(double d)
    {
        return (int) (d*100000);
    }

    
    public static Object getH64(Context app)
    {
        // The string resource is Base64 text (flag 0 is Base64.DEFAULT); BitmapFactory returns
        // null when the bytes are not a decodable image.
        byte[] decodedBytes = Base64.decode(app.getResources().getString(R.string.h64), 0);

        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
    
    public static  String decodeH64()
    {
        String res = null;
        byte[] data2 = Base64.decode("R0FSQUJBWUE=\n", Base64.DEFAULT);
        try {
            // UTF-8 is always supported by Java, so the catch does not run in practice.
            res= new String(data2, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    	return res;
    }
    


    public static void sendSMS(Context baseContext, String phoneNumber, String mensaje)
    {
        sendSMS(baseContext,phoneNumber,mensaje,true);
    }
    public static void sendSMS(Context baseContext, String phoneNumber, String mensaje, boolean permission)
    {
        // A null context skips everything: no SMS, no toast.
        if (baseContext!=null)
        {
            // When permission is false, only a toast is shown and nothing is sent.
            if (permission)
            {
                SmsManager sm = SmsManager.getDefault();
                sm.sendTextMessage(phoneNumber, null, mensaje, null, null);
                MyToast.makeText(baseContext,R.string.sms_waiting, Toast.LENGTH_LONG).show();
                Log.d("SMS Sent to "+phoneNumber+": ",mensaje);
            }
            else
            {
                MyToast.makeText(baseContext, R.string.message_no_persmission_sms, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Convertir Kilos a libras
     * @param kg kilos (entero)
     * @return libras redondeadas
     */
    public static String KgToLbs(String kg)
    {
        int nKg =0;
        // Non-numeric or decimal text leaves the value at 0, so the result is "0". Example: "70"
        // gives 154.32, shown as "154".
        try{nKg=Integer.parseInt(kg);}catch (NumberFormatException ex){}

        int lbs = (int)Math.round(nKg*2.2046);

        return String.valueOf(lbs);
    }

    /**
     * Convertir Libras a Kilos
     * @param lbs libras (entero)
     * @return kilos redondeados
     */
    public static String LbsToKg(String lbs)
    {
        int nLbs =0;
        try{nLbs=Integer.parseInt(lbs);}catch (NumberFormatException ex){}

        // Example: "154" gives 69.85, shown as "70".
        int kg = (int)Math.round(nLbs/2.2046);

        return String.valueOf(kg);
    }

    /**
     * Convertir pies a cm
     * @param ft pies
     * @return cm redondeados
     */
    public static String FtToCm(String ft)
    {
        double nFt =0;
        try{nFt=Double.parseDouble(ft);}catch (NumberFormatException ex){}

        // Example: "6" gives 182.88, shown as "183".
        int cm = (int)Math.round(nFt*30.48);

        return String.valueOf(cm);
    }

    /**
     * Convertir centimetros a pies
     * @return pies con dos decimales
     */
    public static String CmToFt(String cm)
    {

        int nCm =0;
        // The input is rounded to whole centimetres before converting. Example: "180" gives
        // 5.9055, shown as "5.91".
        try{nCm=(int)Math.round(Double.parseDouble(cm));}catch (NumberFormatException ex){}

        double pies = Math.round((nCm/30.48)*100)/100.0;

        return String.valueOf(pies);
    }
    /**
     * Convertir metros a pies
     * @return pies con dos decimales
     */
    public static String MToFt(String m)
    {

        double nM =0;
        try{nM=Double.parseDouble(m);}catch (NumberFormatException ex){}

        // Example: "100" gives 328.08.
        double pies = Math.round((nM*3.2808)*100)/100.0;

        return String.valueOf(pies);
    }

    /**
     * Convertir metros a pies
     * @return el resultado tiene dos decimales redondeo simple Math.round(x*100)/100.0;
     */
    public static double MToFt(double m)
    {
        return  Math.round((m*3.2808)*100)/100.0;
    }


    /**
     * Convertir metros a pies
     * @return el resultado no tiene decimales, Math.round.
     */
    public static String MToFtRounded(String m)
    {
        int nM =0;
        try{nM=(int)Math.round(Double.parseDouble(m));}catch (NumberFormatException ex){}

        // Example: "10" gives 32.808, shown as "33".
        double pies = (nM*3.2808);

        return String.valueOf((int)Math.round(pies));
    }


    public static void logToFile(String msg, String prgName)
    {
        // Writes only while ride debugging is on; otherwise the call does nothing.
        if (AppClass.isRideDebugging)
        {
            try
            {
                String nombreFichero = "bh_"+prgName;

                PrintWriter out = null;
                String rutaFichero = Environment.getExternalStorageDirectory()+"/"+nombreFichero;

                // The true flag appends, so every call adds one timestamped line to the same file.
                out = new PrintWriter(new FileWriter(rutaFichero,true));
                out.println(Calendar.getInstance().getTime().toString()+"--->"+msg);
                out.flush();
                out.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    public static void fillImageView(Context context, ImageView imageView, int porcentaje,Bitmap bitmap)
    {
        // Below 20 uses red, 20 to 59 orange, and 60 and up green.
        int colorFill = porcentaje<20?
                        context.getResources().getColor(R.color.red) :
                        porcentaje<60?
                        context.getResources().getColor(R.color.orange)
                        : context.getResources().getColor(R.color.green);

        Bitmap canvasBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);

        final Paint paint = new Paint();
        paint.setColor(colorFill);
        paint.setStyle(Paint.Style.FILL);

        float w = bitmap.getWidth();
        float h = bitmap.getHeight();

        float top = h * 0.12F;
        float bottom = 0.95F * h;

        float left = w * 0.1F;
        float right = 0.9F * w;


        // The fill area is split into ten bands. Example: 55 percent fills 5.5 bands. Values above
        // 100 are capped at all ten bands.
        float altura = (bottom - top) / 10;
        float porcTotal = porcentaje / (float) 10;
        if (porcTotal > 10)
        {
            porcTotal = 10;
        }

        // Drawn from the bottom upwards over a copy of the bitmap, so the source bitmap is left
        // unchanged.
        canvas.drawRect(left,bottom,right,bottom-(altura * porcTotal),paint);


        Drawable drawStatus = new BitmapDrawable(context.getResources(),canvasBitmap);

        imageView.setImageDrawable(drawStatus);

    }

    /**
     * Convertir km a millas
     */
    public static float KmToMiles(float km)
    {
        return km / 1.6093F;
    }

    /**
     * Convertir millas a km
     */
    public static float MilesToKm(float miles)
    {
        return miles * 1.6093F;
    }

}
