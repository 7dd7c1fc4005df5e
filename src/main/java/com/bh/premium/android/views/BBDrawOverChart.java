/*
 * Draws a filled profile chart of a float series against an X range, sampled to at most 49 points,
 * with axes, rotated Y labels, a dashed vertical grid and a flag bitmap at each checkpoint X
 * value. doSetChartValue stores the series, rounds the Y bounds to multiples of 50 and turns
 * values into pixel points through doUpdateChartValueToDraw. onSizeChanged recomputes the chart
 * rectangle and re-runs doSetChartValue so the points follow the new size, and draw paints
 * everything from those point lists. When AppClass holds routing points and a location came in
 * through doUpdateChartOP, draw also shades the stretch from the route's pass-first point to the
 * user, measured along the route by calculateDistanceBetweenTwoRoutePoints. The listener's onDrawn
 * runs at the end of each draw.
 */
package com.bh.premium.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.R;
import com.bh.premium.android.Util;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class BBDrawOverChart extends View {
    private final String TAG = "premium";

    /**
     * Notified at the end of every draw that gets that far.
     */
    private OnBBDrawOverChartInteractionListener mListener;
    private final AppClass selfApp;


    Paint paintBG = null;
    /**
     * User position from the three-argument doUpdateChartOP; the shaded overlay and circles are
     * drawn only while it is non-null.
     */
    private Location mLocation;

    Paint paintChartBG = null;
    Paint paintTimeLine = null,paintTimeLineUds = null,paintTimeLine1 = null;
    Paint paintChart = null,paintChartOver = null;
    Paint paintAvg = null,paintAvgCompetitor = null,paintAvgBG = null;

    int intViewW = 0;
    int intViewH = 0;

    /**
     * Left margin in pixels kept for the Y labels; onSizeChanged also leaves 20 px on the right
     * and 60 px below for X labels.
     */
    int intChartStartX = 60;
    int intChartStartY = 0;
    int intChartW = 0;
    int intChartH = 0;
    int intChartEndX = 0;
    int intChartEndY = 0;

    /**
     * X units between two consecutive drawn points, set only when a non-empty series is sampled;
     * indicePuntoMasCercano divides by it.
     */
    private float floatTimeLineValueXP2P;

    Rect rectBG = null,rectChartBG = null;

    /**
     * floatValueMaxX is the X range passed to doSetChartValue, while minimum X stays 0; the Y
     * bounds hold the rounded values, not the raw extremes.
     */
    float floatValueMaxY = 0,floatValueMaxX = 0;
    float floatValueMinY = 0,floatValueMinX = 0;
    float floatValueYCount = 0;

    /**
     * Scratch index shared by the axis loops, the path loop and the circle positions inside draw.
     */
    int intTimeLineIndex = 0;
    float floatTimeLineX = 0,floatTimeLineY = 0;//时间刻度 左上角坐标
    float floatTimeLineXPre=0,floatTimeLineYPre=0;//时间刻度 X、Y轴每一格像素值
    float floatTimeLineValue =0  ;//时间刻度 描绘值
    float floatTimeLineValueX = 0,floatTimeLineValueY = 0;
    float floatTimeLineValueXPre = 0, floatTimeLineValueYPre = 0;//时间刻度 X、Y轴每一格值

    /**
     * Raw series, checkpoint X values, and two parallel lists of pixel coordinates that always
     * have the same length after sampling.
     */
    ArrayList<Float> arrayFloatChartValue = null;
    ArrayList<Float> arrayFloatCheckpointsChartValue=null;
    ArrayList<Float> arrayFloatChartDrawPointX = null;
    ArrayList<Float> arrayFloatChartDrawPointY = null;
    String strUnitX = "";
    String strUnitY = "";
    /**
     * Together with drawAvg, enables the circle at the user's position.
     */
    public boolean boolAvgVisable = false;
    /**
     * floatXCur feeds getCurrentX and floatXAvg places the circle drawn in competitor mode;
     * neither is used for the overlay path itself.
     */
    public float floatXCur = 0,floatXAvg = 0;

    /**
     * isDrawed is set by draw once points exist, setedValues by doSetChartValue for a non-empty
     * series; both are cleared on reset.
     */
    private boolean isDrawed=false;
    private boolean setedValues=false;
    private boolean drawAvg=true;

    public BBDrawOverChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The application context must be an AppClass, or this cast throws; draw reads routing
        // data and settings from it.
        selfApp = (AppClass)context.getApplicationContext();

        paintBG = new Paint();
        paintBG.setColor(Color.WHITE);
        paintChartBG = new Paint();
        paintChartBG.setColor(getResources().getColor(R.color.colorWhite));

        paintTimeLine = new Paint();
        paintTimeLine.setAntiAlias(true);
        paintTimeLine.setColor(getResources().getColor(R.color.lightPrimary));

        paintTimeLine.setStrokeWidth(3);

        paintTimeLineUds = new Paint();
        paintTimeLineUds.setAntiAlias(true);
        paintTimeLineUds.setColor(getResources().getColor(R.color.dark_grey));
        paintTimeLineUds.setStrokeWidth(3);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        System.out.println("ESCALAAAAAAAAAA -------->>>>>><"+metrics.density+" / "+metrics.scaledDensity+" / "+ metrics.densityDpi+" / "+metrics.widthPixels+" / "+metrics.heightPixels);
        // 12 sp turned into pixels, so the labels follow the device's font scale.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,12,metrics );
        paintTimeLine.setTextSize(textSize);
        paintTimeLineUds.setTextSize(textSize);

        paintTimeLine1 = new Paint(Paint.ANTI_ALIAS_FLAG);

        paintChart = new Paint();
        paintChart.setAntiAlias(true);
        paintChart.setColor(getResources().getColor(R.color.red));
        paintChartOver = new Paint();
        paintChartOver.setAntiAlias(true);
        paintChartOver.setColor(getResources().getColor(R.color.light_red));

        paintAvg = new Paint();
        paintAvg.setAntiAlias(true);
        paintAvg.setColor(Color.argb(176, 255, 255,0));
        paintAvgCompetitor = new Paint();
        paintAvgCompetitor.setAntiAlias(true);
        paintAvgCompetitor.setColor(ContextCompat.getColor(getContext(), R.color.blue_color));
        paintAvgBG = new Paint();
        paintAvgBG.setAntiAlias(true);
        paintAvgBG.setColor(Color.BLACK);
        paintAvgBG.setStrokeWidth(3);
        paintAvgBG.setStyle(Paint.Style.STROKE);

        // Creates the empty lists up front so reset, clear and the copies taken in onSizeChanged
        // never work on null.
        doInitChartValue();


    }

    /**
     * Only lasts until the next onSizeChanged, which recomputes both; points already sampled keep
     * their old scale until doUpdateChartValueToDraw runs again.
     */
    public void setXY(int x,int y){
        intChartW = x;
        intChartH = y;
    }

    /**
     * Maps floatXCur to a proportional point index, then clamps it. For example, with 49 points,
     * an X range of 75 and floatXCur 30, the index is 30*49/75 = 19.6, cut to 19.
     */
    public float getCurrentX(){
        if(arrayFloatChartDrawPointX ==null)return 0;
        if(arrayFloatChartDrawPointX.size()==0)return 0;
        int index =(int)(floatXCur*arrayFloatChartDrawPointX.size()/floatValueMaxX);
        if(index>arrayFloatChartDrawPointX.size()-1)index=arrayFloatChartDrawPointX.size()-1;
        if(index<0)index=0;
        return arrayFloatChartDrawPointX.get(index);
    }

    /**
     * Turns off the user-position circle and gives the overlay the same red as the base fill; the
     * shown code has nothing that brings back the light_red paint.
     */
    public void makeChartHistory(){
        drawAvg=false;
        paintChartOver = new Paint();
        paintChartOver.setAntiAlias(true);
        paintChartOver.setColor(getResources().getColor(R.color.red));
    }

    public void setOnBBDrawOverChartInteractionListener(OnBBDrawOverChartInteractionListener listener) {
        mListener = listener;
    }

    public interface OnBBDrawOverChartInteractionListener {
        void onDrawn();

    }

    /**
     * With every bound at 0, both label steps come out 0.
     */
    public void doInitChartValue(){
        floatValueMaxX = 0;floatValueMaxY = 0;
        floatValueMinX = 0;floatValueMinY = 0;
        floatValueYCount = 0;

        floatTimeLineValueYPre = (floatValueMaxY-floatValueMinY)/5;
        floatTimeLineValueXPre = (floatValueMaxX - floatValueMinX) /5;

        arrayFloatChartValue = new ArrayList<>();
        arrayFloatCheckpointsChartValue = new ArrayList<>();
        arrayFloatChartDrawPointX = new ArrayList<>();
        arrayFloatChartDrawPointY = new ArrayList<>();
    }

    /**
     * The lists are cleared in place, so a list a caller passed to doSetChartValue is emptied here
     * too.
     */
    public void doResetChartValue(){
        floatValueMaxX = 0;floatValueMaxY = 0;
        floatValueMinX = 0;floatValueMinY = 0;
        floatValueYCount = 0;

        floatTimeLineValueYPre = (floatValueMaxY-floatValueMinY)/5;
        floatTimeLineValueXPre = (floatValueMaxX - floatValueMinX) /5;

        // With the series gone the view shows no data until a new one is set and drawn.
        isDrawed=false;
        setedValues=false;
        arrayFloatChartDrawPointX.clear();
        arrayFloatChartDrawPointY.clear();
        arrayFloatChartValue.clear();
        arrayFloatCheckpointsChartValue.clear();
    }

    /**
     * Fills the chart with 134 random values in [0,100), three checkpoints in [0,75) and an X
     * range of 75, then sets the current and average X.
     */
    void doRandomChartValue(){
        int cuantos=134;
        ArrayList<Float> list1 = new ArrayList<>();
        while (list1.size() < cuantos ) {
            list1.add((float)Math.random()*100);
        }
        ArrayList<Float> checkpoints = new ArrayList<>();
        int s=3;
        while (checkpoints.size() < s ) {
            checkpoints.add((float)Math.random()*75);
        }
        doSetChartValue(list1,checkpoints,75,"KM","M",true);
        doUpdateChartOP(130.12f,145.65f);
    }

    public boolean isShowingData(){
        return isDrawed && setedValues;
    }

    /**
     * Keeps the caller's lists as they are (no copies are made) and recomputes bounds and points
     * for the current chart size.
     */
    public void doSetChartValue(ArrayList<Float> inArrayFloat, ArrayList<Float> checkpoints, float floatValueSize,
                                String strX, String strY, boolean boolAvg){
        doResetChartValue();
        arrayFloatChartValue = inArrayFloat;
        arrayFloatCheckpointsChartValue=checkpoints;
        strUnitX = strX;strUnitY = strY;
        boolAvgVisable = boolAvg;

        // An empty series leaves the reset state, so there are no points, floatValueMaxX is 0 and
        // isShowingData is false.
        if(arrayFloatChartValue.size()>0){
            setedValues=true;
           // Collections.min and max throw on an empty list, which is why they are guarded by the
           // size check.
           floatValueMinY =  Collections.min(arrayFloatChartValue);
           floatValueMaxY =  Collections.max(arrayFloatChartValue);

            //Redondeamos por abajo a múltiplo de 50
            floatValueMinY-=(floatValueMinY%50);

            //Redondeamos por arriba a múltiplo de 50
            floatValueMaxY+=50-(floatValueMaxY%50);

            floatValueMaxX = floatValueSize;

            floatValueYCount = floatValueMaxY - floatValueMinY;
            floatTimeLineValueYPre = (floatValueMaxY - floatValueMinY) / 5;
            floatTimeLineValueXPre = (floatValueMaxX - floatValueMinX) / 5;
// Before the first layout the chart size is 0 or whatever setXY gave, so onSizeChanged repeats
// this once the real size is known.
doUpdateChartValueToDraw();
        }
    }

    /**
     * Samples the series to at most tam points and maps each to pixels. X runs evenly from
     * intChartStartX, and Y puts the rounded minimum at the chart bottom and the rounded maximum
     * at its top. For example, with chart height 300, bounds 1200 to 1500 and value 1350, y is 300
     * - 150*300/300 = 150.
     */
    void doUpdateChartValueToDraw(){
        int inSize = arrayFloatChartValue.size();

        int tam = 49;//Muestra suficiente para dibujar una gráfica suave

        arrayFloatChartDrawPointX.clear();
        arrayFloatChartDrawPointY.clear();

        if(inSize>0){
            float xstep=1;
            if(inSize>tam) {
                // In floats, so 134 values with tam 49 give xstep 2.73 and the 49 points read
                // indices 0, 2, 5, ..., 131.
                xstep = ((float) inSize/tam);
                inSize = tam;
            }
            float floatChartX =0,floatChartY =0;

            // With intChartW 1000 and 49 points this is 20.41 px, so the last point sits at 60 +
            // 48*20.41 = 1039.6, short of the chart edge; draw moves it to intChartEndX.
            float floatChartXConvertCount = intChartW *1.0f/inSize;

            for(int i = 0;i<inSize;i++) {
                floatChartX = floatChartXConvertCount * i + intChartStartX;
                floatChartY = intChartH - (arrayFloatChartValue.get((int)(i*xstep))  -  floatValueMinY) * intChartH / floatValueYCount+intChartStartY;
                arrayFloatChartDrawPointX.add(floatChartX);
                arrayFloatChartDrawPointY.add(floatChartY);
            }

            // For example, an X range of 75 over 49 points gives 1.53 per point.
            floatTimeLineValueXP2P = floatValueMaxX/inSize;
        }

    }

    /**
     * Nearest drawn point for an X value. For example, 30/1.53 rounds to 20. Values near the top
     * of the range can give an index equal to the point count, so draw checks the index before
     * using it.
     */
    public int indicePuntoMasCercano(float value){
        return Math.round(value/ floatTimeLineValueXP2P);
    }

    /**
     * Resets and asks for a redraw, which then finds no points and leaves isShowingData false.
     */
    public void doClearChart(){
        doResetChartValue();
        invalidate();
    }

    /**
     * Stores the values only; it does not ask for a redraw and leaves mLocation as it was.
     */
    public void doUpdateChartOP(float floatXCurValue, float floatXAvgValue){
        floatXCur = floatXCurValue;
        floatXAvg = floatXAvgValue;
    }

    public void doUpdateChartOP(float floatXCurValue, float floatXAvgValue, Location location){
        floatXCur = floatXCurValue;
        floatXAvg = floatXAvgValue;
        mLocation = location;
    }

    /**
     * Lays out the chart inside the view. For example, a 1080x400 view gives a 1000x340 chart
     * ending at (1060, 340), with grid steps of 200 px across and 68 px down.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        intViewW = w;
        intViewH = h;
        intChartW = intViewW-intChartStartX-20;
        intChartH = intViewH-60-intChartStartY;
        intChartEndX = intChartStartX+intChartW;
        intChartEndY = intChartStartY+intChartH;
        floatTimeLineXPre = intChartW/5f;
        floatTimeLineYPre = intChartH/5f;

        rectBG = new Rect(0,0,intViewW,intViewH);
        rectChartBG = new Rect(intChartStartX, intChartStartY, intChartEndX, intChartEndY);

        //Se pasan copias porque doSetChartValue vacía las listas actuales antes de asignarlas
        doSetChartValue(new ArrayList<>(arrayFloatChartValue),new ArrayList<>(arrayFloatCheckpointsChartValue),floatValueMaxX,strUnitX,strUnitY,boolAvgVisable);

        super.onSizeChanged(w, h, oldw, oldh);
    }


    /**
     * Paints in layers: backgrounds, Y axis, X axis with grid, series fill, overlay, circles,
     * checkpoint flags; later layers cover earlier ones.
     */
    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(rectBG, paintBG);
        canvas.drawRect(rectChartBG, paintChartBG);

        intTimeLineIndex = 0;
        {
            //Altitud
            canvas.drawLine(intChartStartX, intChartStartY, intChartStartX, intChartEndY, paintTimeLine);
            // 20 px left of the Y axis; used as the start of each Y tick and the anchor of its
            // rotated label.
            floatTimeLineX = intChartStartX-20;
            floatTimeLineValueX = 5;
            canvas.drawText(String.format(Locale.US,"%s", strUnitY), floatTimeLineValueX, 25, paintTimeLineUds);
        }


        intTimeLineIndex = 1;
        // Labels read min + step*(5-i). With min 1200 and step 60, i=1 shows 1440 and i=5 shows
        // 1200. The top value is never labelled; the loop ends at the chart bottom.
        while(intTimeLineIndex<=5){
            // Ticks 1 to 5 step down from the chart top; tick 5 lands on the chart bottom.
            floatTimeLineY = intTimeLineIndex*floatTimeLineYPre+intChartStartY;
            canvas.drawLine(floatTimeLineX, floatTimeLineY, intChartStartX, floatTimeLineY, paintTimeLine);
            floatTimeLineValueY = floatTimeLineY+10;
            floatTimeLineValue = floatValueMinY+floatTimeLineValueYPre*(5-intTimeLineIndex);

            // With intChartStartY at 0 this subtracts nothing.
            if(intTimeLineIndex==5 && floatTimeLineValue-intChartStartY>0)
                floatTimeLineValue-=intChartStartY;

            canvas.save();
            // Rotates around the label anchor so the text reads upward; save and restore keep the
            // rotation off everything drawn later.
            canvas.rotate(-90, floatTimeLineX-5, floatTimeLineValueY);

            // With boolUserUnit set, the rounded value goes through Util.MToFtRounded before it is
            // drawn; otherwise it is printed as a whole number.
            if (selfApp.selfAppConfigure.boolUserUnit){
                canvas.drawText(String.format(Locale.US,"%s", Util.MToFtRounded(String.valueOf(Math.round(floatTimeLineValue)))), floatTimeLineX-5, floatTimeLineValueY, paintTimeLine);
            }else
                canvas.drawText(String.format(Locale.US,"%d", Math.round(floatTimeLineValue)), floatTimeLineX-5, floatTimeLineValueY, paintTimeLine);

            canvas.restore();

            intTimeLineIndex++;

        }


        // Starts one pixel left so the X axis meets the Y axis.
        canvas.drawLine(intChartStartX-1, intChartEndY, intChartEndX, intChartEndY, paintTimeLine);
        floatTimeLineY = intChartEndY + 20;
        floatTimeLineValueY = intChartEndY + 50;
        intTimeLineIndex = 0;//x轴刻度
        // Six ticks, 0 to 5. With an X range of 75 the labels read 0.00, 15.00, 30.00, 45.00 and
        // 60.00, and the sixth spot shows the X unit instead of 75. With boolUserUnit set, each
        // value goes through Util.KmToMiles first.
        while(intTimeLineIndex<6){
            floatTimeLineX = intTimeLineIndex*floatTimeLineXPre+intChartStartX;
            canvas.drawLine(floatTimeLineX, intChartEndY, floatTimeLineX, floatTimeLineY, paintTimeLine);
            floatTimeLineValueX = floatTimeLineX - 15;
            Log.d(TAG, "floatTimeLineValueX="+floatTimeLineValueX);
            if(intTimeLineIndex==5){
                canvas.drawText(String.format(Locale.US,"%s", strUnitX), floatTimeLineValueX-25, floatTimeLineValueY+10, paintTimeLineUds);
            }else if (selfApp.selfAppConfigure.boolUserUnit)
                canvas.drawText(String.format(Locale.US, "%.02f",Util.KmToMiles(intTimeLineIndex*floatTimeLineValueXPre)), floatTimeLineValueX, floatTimeLineValueY, paintTimeLine);
            else
                canvas.drawText(String.format(Locale.US, "%.02f",intTimeLineIndex*floatTimeLineValueXPre),
                        floatTimeLineValueX, floatTimeLineValueY, paintTimeLine);
            paintTimeLine1.setStyle(Paint.Style.STROKE);
            paintTimeLine1.setStrokeWidth(1);
            // Dash pattern: 1 px on, 2 off, 4 on, 8 off, starting 1 px into the pattern.
            DashPathEffect effect = new DashPathEffect(new float[] {1, 2, 4, 8}, 1);
            paintTimeLine1.setPathEffect(effect);
            paintTimeLine1.setColor(getResources().getColor(R.color.lightPrimary));
            // Dashed grid line from the chart bottom up to y = 10.
            canvas.drawLine(floatTimeLineX,intChartStartY+intChartH ,floatTimeLineX, 10, paintTimeLine1);

            intTimeLineIndex++;
        }

        //绘制座標
        if (arrayFloatChartDrawPointX.size()>0){
            // Stretches the last point to the chart's right edge so the fill reaches it. Running
            // this on every draw gives the same result, since the last X is simply replaced again.
            arrayFloatChartDrawPointX.remove(arrayFloatChartDrawPointX.size()-1);
            arrayFloatChartDrawPointX.add(intChartEndX*1.0f);
        }
        if (arrayFloatChartDrawPointX.size()>0 &&
                arrayFloatChartDrawPointY.size()>0
                ){
            {
                isDrawed=true;
                //Area delimitada por la altitud
                Path path = new Path();

                path.moveTo(arrayFloatChartDrawPointX.get(0), arrayFloatChartDrawPointY.get(0));
                intTimeLineIndex=1;
                while (intTimeLineIndex < arrayFloatChartDrawPointX.size()) {
                    path.lineTo(arrayFloatChartDrawPointX.get(intTimeLineIndex), arrayFloatChartDrawPointY.get(intTimeLineIndex));
                    intTimeLineIndex++;
                }

                // Drops to the chart bottom at both ends so that the closed path fills the area
                // under the line.
                path.lineTo(arrayFloatChartDrawPointX.get(arrayFloatChartDrawPointX.size()-1),intChartStartY+intChartH);
                path.lineTo(intChartStartX,intChartStartY+intChartH);

                path.close();
                canvas.drawPath(path, paintChart);
            }

            Path path = new Path ();

            //dibujamos polilínea de la posición del usuario
            if(selfApp.RoutingPassFirstIndex !=-1&&selfApp.RoutingPoints.size()>0
                    &&selfApp.RoutingPassFirstIndex < selfApp.RoutingPoints.size()
                    && mLocation!=null){
                LatLng latLngFirstPoint = selfApp.RoutingPoints.get(selfApp.RoutingPassFirstIndex);

// Route distance from point 0 to the pass-first point, in km. For example, 12 km with 49 points
// and an X range of 75 gives index 7.84, cut to 7.
float calDistanceToBegin = calculateDistanceBetweenTwoRoutePoints(0, latLngFirstPoint);
                System.out.println("INIT DISTANCE ->> "+calDistanceToBegin);

                // Route distances are sums of non-negative lengths, so only the upper bound needs
                // clamping.
                int initialDistanceIndex =(int)(calDistanceToBegin*arrayFloatChartDrawPointX.size()/floatValueMaxX );

                if(initialDistanceIndex>arrayFloatChartDrawPointX.size()-1)
                    initialDistanceIndex=arrayFloatChartDrawPointX.size()-1;

                path.moveTo(arrayFloatChartDrawPointX.get(initialDistanceIndex),
                        arrayFloatChartDrawPointY.get(initialDistanceIndex));

float calDistanceToUser = calculateDistanceBetweenTwoRoutePoints(0,
                        new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
                System.out.println("ACTUAL DISTANCE ->> "+calDistanceToUser);

                // The user's route distance, turned into a point index the same way.
                int indiceEndOverChart =(int)(arrayFloatChartDrawPointX.size()*calDistanceToUser/floatValueMaxX );

                if(indiceEndOverChart>arrayFloatChartDrawPointX.size()-1)
                    indiceEndOverChart=arrayFloatChartDrawPointX.size()-1;


                for(int i=initialDistanceIndex;i<=indiceEndOverChart;i++)
                    path.lineTo(arrayFloatChartDrawPointX.get(i),
                            arrayFloatChartDrawPointY.get(i));

                // Closed down to the chart bottom like the main fill, then painted with
                // paintChartOver, which is light red unless makeChartHistory changed it.
                path.lineTo(arrayFloatChartDrawPointX.get(indiceEndOverChart), intChartStartY+intChartH);
                path.lineTo(arrayFloatChartDrawPointX.get(initialDistanceIndex), intChartStartY+intChartH);
path.close();
                canvas.drawPath(path, paintChartOver);
                //Dibujo del punto para el promedio
                if(boolAvgVisable && drawAvg){
                    // The user's point gets a semi-transparent yellow disc with a 3 px black ring;
                    // nothing is drawn at index 0.
                    intTimeLineIndex=(int)(calDistanceToUser*arrayFloatChartDrawPointX.size()/floatValueMaxX);
                    if(intTimeLineIndex>arrayFloatChartDrawPointX.size()-1)intTimeLineIndex=arrayFloatChartDrawPointX.size()-1;

                    if(intTimeLineIndex>0){
                        canvas.drawCircle(arrayFloatChartDrawPointX.get(intTimeLineIndex), arrayFloatChartDrawPointY.get(intTimeLineIndex), 8, paintAvg);
                        canvas.drawCircle(arrayFloatChartDrawPointX.get(intTimeLineIndex), arrayFloatChartDrawPointY.get(intTimeLineIndex), 8, paintAvgBG);
                    }
                }

                //Dibujo del punto para el competidor
                if(selfApp.competitorMode){
                    // Placed from floatXAvg rather than a route distance; only the upper bound is
                    // clamped.
                    intTimeLineIndex=(int)(floatXAvg*arrayFloatChartDrawPointX.size()/floatValueMaxX);
                    if(intTimeLineIndex>arrayFloatChartDrawPointX.size()-1)intTimeLineIndex=arrayFloatChartDrawPointX.size()-1;
                    canvas.drawCircle(arrayFloatChartDrawPointX.get(intTimeLineIndex), arrayFloatChartDrawPointY.get(intTimeLineIndex), 8, paintAvgCompetitor);
                    canvas.drawCircle(arrayFloatChartDrawPointX.get(intTimeLineIndex), arrayFloatChartDrawPointY.get(intTimeLineIndex), 8, paintAvgBG);

                }
            }
        }


        // The flag bitmap is decoded again on every draw.
        Bitmap bmp =BitmapFactory.decodeResource(getResources(), R.drawable.ic_flags_intermedios_ascent);

        int bmpW=bmp.getWidth();
        int bmpH=bmp.getHeight();

        // Each checkpoint's X value goes to its nearest drawn point, and the flag is centred on it
        // with its bottom edge at the point.
        for(Float cp:arrayFloatCheckpointsChartValue){
            int index=indicePuntoMasCercano(cp);
            if(index<arrayFloatChartDrawPointX.size()&&index<arrayFloatChartDrawPointY.size()) {
                canvas.drawBitmap(bmp, arrayFloatChartDrawPointX.get(index) - bmpW / 2, arrayFloatChartDrawPointY.get(index) - bmpH, paintTimeLine1);
                // indexOf gives the first equal value, so duplicate checkpoints log the same
                // number.
                Log.d("Altura relativa", "checkpoint:" + arrayFloatCheckpointsChartValue.indexOf(cp) + " Alt:" + getRelativeAltPoint(cp));
            }
        }
        if (mListener != null) {
            mListener.onDrawn();
        }
        super.draw(canvas);
    }

    /**
     * Series value at the drawn point nearest km, minus the first value. For example, point 20 of
     * 49 over 134 values reads value 20*134/49 = 54.69, cut to 54.
     */
    public float getRelativeAltPoint(float km){
        int index=indicePuntoMasCercano(km);
        // The drawn point's index, scaled back to the series it was sampled from.
        return arrayFloatChartValue.get((int)(index*arrayFloatChartValue.size()/(float)arrayFloatChartDrawPointX.size()))-arrayFloatChartValue.get(0);
    }
    /**
     * Overall rise as a percentage of the X range times 1000. For example, a rise of 300 over a
     * range of 75 gives 30000/75000 = 0.4; with no range it returns 0.
     */
    public float getPendienteMedia(){
        return floatValueMaxX > 0 ? (100f * getDesnivelInicioFin()) / (floatValueMaxX * 1000f) : 0;
    }

    /**
     * Raw extremes of the series, not the rounded chart bounds; 0 when there is no series.
     */
    public float getMaxElevation(){
        return (arrayFloatChartValue!=null&& arrayFloatChartValue.size()>0)? Collections.max(arrayFloatChartValue):0;
    }
    public float getMinElevation(){
        return (arrayFloatChartValue!=null&& arrayFloatChartValue.size()>0)? Collections.min(arrayFloatChartValue):0;
    }

    /**
     * Last value minus first, 0 for an empty series.
     */
    public float getDesnivelInicioFin(){
        return (arrayFloatChartValue!=null&&
                arrayFloatChartValue.size()>0)? (arrayFloatChartValue.get(arrayFloatChartValue.size()-1)-arrayFloatChartValue.get(0)):0;
    }


    /**
     * Walks the route's segments from pointIndex and returns the position's distance along the
     * route in km. It returns early when the position lies on a segment, returns the walked
     * distance up to RoutingPassIndex when the nearest route point is more than 50 m away, and
     * otherwise returns the summed segments. A route with fewer than two points returns 0.
     */
    private float calculateDistanceBetweenTwoRoutePoints(int pointIndex, LatLng currentPosition){


        // Each distance comes with its initial bearing, in [1].
        float[] distance = new float[2],
                distanceBetweenActualAndCurrent = new float[2];
        // accumulateDistance sums the segments whose start point was the nearest seen so far;
        // startWalkedKMs sums the segments up to RoutingPassIndex; minDistance is the nearest
        // point distance in metres, with 0 meaning not yet set.
        float accumulateDistance = 0f,
        minDistance = 0f,
        startWalkedKMs = 0f;

        if (selfApp.RoutingPoints != null && selfApp.RoutingPoints.size() > 0){
            for(int i = pointIndex; i < selfApp.RoutingPoints.size(); i++){
                LatLng latLngCheckpoint = selfApp.RoutingPoints.get(i); //La situamos en este
                // The last point is only reached as a segment end; its own distance to the
                // position is never measured.
                if(i+1 < selfApp.RoutingPoints.size()){

                    LatLng latLngNextCheckpoint = selfApp.RoutingPoints.get(i+1);

                    //Distancia desde este checkpoint al siguiente
                    Location.distanceBetween(latLngCheckpoint.latitude, latLngCheckpoint.longitude,
                            latLngNextCheckpoint.latitude, latLngNextCheckpoint.longitude, distance);

                    //Distancia desde este checkpoint a la posición actual del corredor
                    Location.distanceBetween(latLngCheckpoint.latitude, latLngCheckpoint.longitude,
                            currentPosition.latitude, currentPosition.longitude, distanceBetweenActualAndCurrent);

                    //Recorremos todos los checkpoint para acumular la distancia del checkpoint más cercano.
                    if(minDistance == 0f)minDistance = distanceBetweenActualAndCurrent[0];
                    else if(distanceBetweenActualAndCurrent[0] <  minDistance){
                        minDistance = distanceBetweenActualAndCurrent[0];
                    }

                    //Distancia hecha desde el checkpoint de la pasada
                    if(i+1 <= selfApp.RoutingPassIndex){
                        startWalkedKMs+=distance[0]/1000;

                    }

                    // If the position is closer to this point than the segment is long, and no more
                    // than 50 m across the segment's line (the distance times the sine of the angle
                    // between the two bearings), it counts as inside the segment. For example,
                    // with a 400 m segment and the user on it 150 m from its start, the result is
                    // the accumulated km plus 0.15. A position beside the route goes on to the 50 m
                    // off-route check below.
                    if(distanceBetweenActualAndCurrent[0] < distance[0] && Math.abs(distanceBetweenActualAndCurrent[0]
                            * Math.sin(Math.toRadians(distanceBetweenActualAndCurrent[1] - distance[1]))) <= 50){
                        //Si la posición actual está entre dos checkpoints
                        return accumulateDistance+(distanceBetweenActualAndCurrent[0]/1000);
                    }else if(distanceBetweenActualAndCurrent[0] <= minDistance){
                        //Si la distancia entre el checkpoint actual y la posición es menor que la
                        //acumulada hasta el momento, lo aceptamos y seguimos.
                        accumulateDistance+=distance[0]/1000;
                    }

                }
            }
        }

        //Si el punto está a más de 50 metros de la ruta calculada se considera que no se ha seguido
        //la misma.
        if(minDistance>50){
            System.out.println("FUERA DE RUTA!!");
            return startWalkedKMs;
        }

        return accumulateDistance;

    }



}
