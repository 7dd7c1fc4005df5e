/*
 * Renders a track as map tiles, coloring it by speed from the low color to the high color.
 * calculatePointsAndSpeeds, run by the constructor and again after the list changes, caches
 * projected points, segment midpoints and each segment's speed. getTile scales these into one
 * tile's pixels and draws them, using gradient strokes where speed changes. The speed clamps are
 * static fields set through setMaxMinSpeedKMH; until that call they are 0, and getSpeedProportion
 * divides by the high clamp.
 */
package com.bh.premium.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bh.premium.android.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** Tile provider that draws a path colored by the speed at each point */
public class CustomPolyLineOverlay<T extends CustomPolyLineOverlay.PointHolder> implements TileProvider
{
    /**
     * These are static, so calling setMaxMinSpeedKMH on any instance changes the clamps for every
     * overlay.
     */
    public static double LOW_SPEED_CLAMP_KMpH;
    public static double HIGH_SPEED_CLAMP_KMpH;
    public static double LOW_SPEED_CLAMP_MpS;
    public static double HIGH_SPEED_CLAMP_MpS;

    /**
     * Converts km/h to m/s by multiplying by 1000/3600: 36 km/h becomes 10 m/s.
     */
    public void setMaxMinSpeedKMH(double maxSpeedKMH, double minSpeedKMH){
        HIGH_SPEED_CLAMP_KMpH = maxSpeedKMH;
        LOW_SPEED_CLAMP_KMpH = minSpeedKMH;

        LOW_SPEED_CLAMP_MpS = (LOW_SPEED_CLAMP_KMpH *1000/3600);
        HIGH_SPEED_CLAMP_MpS = (HIGH_SPEED_CLAMP_KMpH *1000/3600);
    }

    /**
     * Index 0 is the low-speed end and index 1 the high-speed end. Both interpolateColor and the
     * gradient shader use this order.
     */
    public static int[] getSpeedColors(Context ctx) {
        return new int[] { ctx.getResources().getColor(R.color.red), ctx.getResources().getColor(R.color.green) };
    }

    public static final int BASE_TILE_SIZE = 256;

    public static class MutPoint {
        public double x, y;
        /**
         * Turns a world point (0..256 at zoom 0) into pixels inside the tile by scaling, then
         * subtracting the tile's top-left corner. Example: x=100, zoomScale 4, tileX 1, tileSize
         * 512 gives 400-512 = -112, which is left of this tile and gets clipped.
         */
        public MutPoint set(Point pt, float zoomScale, int tileX, int tileY, int tileSize) {
            x = pt.x*zoomScale - tileX*tileSize;
            y = pt.y*zoomScale - tileY*tileSize;
            return this;
        }
    }

    public static interface PointHolder {
        LatLng getLatLng();
        double getSpeed();
        long getTime();
    }

    public static interface PointCollection<T extends PointHolder> {
        public List<T> getPoints();
    }

    /**
     * Clamps the speed to [low, high] and divides by high, so results run from low/high up to 1,
     * not from 0. With low 10 m/s and high 20 m/s: 5 gives 0.5, 15 gives 0.75, and 30 gives 1.
     */
    public static float getSpeedProportion(double speedMpS) {
        return (float) (Math.max(Math.min(speedMpS, HIGH_SPEED_CLAMP_MpS), LOW_SPEED_CLAMP_MpS) / HIGH_SPEED_CLAMP_MpS);
    }

    /**
     * Blends colors with tent weights: f = proportion*(n-1), and color i weighs max(1-|f-i|, 0).
     * With two colors and proportion 0.25, the first color weighs 0.75 and the second 0.25.
     * Channels are truncated per color, and Color.rgb makes the result opaque.
     */
    public static int interpolateColor(int[] colors, float proportion) {
        float f = proportion * (colors.length - 1);
        int r = 0, g = 0, b = 0;
        for (int i = 0; i < colors.length; i++) {
            float ratio = Math.max(1f - Math.abs(f - (float)i), 0f);
            r += (int)((float)Color.red(colors[i]) * ratio);
            g += (int)((float)Color.green(colors[i]) * ratio);
            b += (int)((float)Color.blue(colors[i]) * ratio);
        }
        return Color.rgb(r, g, b);
    }

    protected final Context context;
    protected final PointCollection<T> pointsCollection;
    protected final SphericalMercatorProjection projection;
    protected final float density;
    protected final int tileDimension;
    protected final int[] speedColors;

    /**
     * projectedPtMids and speeds hold one entry per segment, so they are one shorter than the
     * point arrays.
     */
    protected LatLng[] trailLatLngs;
    protected Point[] projectedPts, projectedPtMids;
    protected double[] speeds;

    public CustomPolyLineOverlay(Context ctx, PointCollection pointsCollection) {
        this.context = ctx;
        this.pointsCollection = pointsCollection;
        this.speedColors = getSpeedColors(context);
        density = context.getResources().getDisplayMetrics().density;
        tileDimension = (int)((float)BASE_TILE_SIZE*density);
        projection = new SphericalMercatorProjection(BASE_TILE_SIZE);
        calculatePointsAndSpeeds();
    }

    /**
     * renderTrail reads these cached arrays but loops over the live list's size, so this must be
     * rerun whenever the list changes. Lists of 0 or 1 points give empty midpoint and speed
     * arrays.
     */
    public void calculatePointsAndSpeeds() {
        trailLatLngs = new LatLng[pointsCollection.getPoints().size()];
        projectedPts = new Point[pointsCollection.getPoints().size()];
        projectedPtMids = new Point[Math.max(pointsCollection.getPoints().size() - 1, 0)];
        speeds = new double[Math.max(pointsCollection.getPoints().size() - 1, 0)];
        List<T> points = pointsCollection.getPoints();
        for (int i = 0; i < points.size(); i++) {
            LatLng curPt = points.get(i).getLatLng();
            trailLatLngs[i] = curPt;
            projectedPts[i] = projection.toPoint(curPt);

            if (i > 0) {
                LatLng prevPt = points.get(i-1).getLatLng();
                // The midpoint is taken along the great circle, not in projected space.
                // renderTrail splits each segment into two halves at this point.
                LatLng ptMid = SphericalUtil.interpolate(prevPt, curPt, 0.5);
                projectedPtMids[i-1] = projection.toPoint(ptMid);

                // Each segment takes the speed reported by its starting point
                double speed = points.get(i-1).getSpeed();
                speeds[i-1] = speed;
            }
        }
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Each tile is a fresh bitmap, 256 times density on a side, so the tile holds
        // density-scaled pixels.
        Bitmap bitmap = Bitmap.createBitmap(tileDimension, tileDimension, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Matrix matrix = new Matrix();

        Paint gradientPaint = new Paint(); {
            gradientPaint.setStyle(Paint.Style.STROKE);
            gradientPaint.setStrokeWidth(3f * density);
            gradientPaint.setStrokeCap(Paint.Cap.BUTT);
            gradientPaint.setStrokeJoin(Paint.Join.ROUND);
            gradientPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            // The gradient runs from 0 to 1 along x. drawLine maps that range onto each segment
            // through the local matrix.
            gradientPaint.setShader(new LinearGradient(0f, 0f, 1f, 0f, speedColors, null, Shader.TileMode.CLAMP));
            gradientPaint.getShader().setLocalMatrix(matrix);
        }

        Paint solidPaint = new Paint(); {
            solidPaint.setStyle(Paint.Style.STROKE);
            solidPaint.setStrokeWidth(3f * density);
            solidPaint.setStrokeCap(Paint.Cap.BUTT);
            solidPaint.setStrokeJoin(Paint.Join.ROUND);
            solidPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        }

        // World coordinates span 256 at zoom 0 and double with each zoom level. Multiplying by
        // density matches tileDimension.
        float zoomScale = (float) (density*Math.pow(2, zoom));

        renderTrail(canvas, matrix, gradientPaint, solidPaint, zoomScale, x, y);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG keeps the transparent background around the trail; the quality argument has no
        // effect for PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return new Tile(tileDimension, tileDimension, stream.toByteArray());
    }

    public void renderTrail(Canvas canvas, Matrix matrix, Paint gradientPaint, Paint solidPaint, float zoomScale, int tileX, int tileY) {

        List<T> points = pointsCollection.getPoints();

        MutPoint mPrev = new MutPoint();
        MutPoint mPt = new MutPoint();
        MutPoint mNext = new MutPoint();
        MutPoint mPtPrev = new MutPoint();
        MutPoint mPtNext = new MutPoint();

        // A single point draws a dot colored as speed 0, which clamps to the low end. An empty
        // list matches no branch that draws and leaves the tile blank.
        if (points.size() == 1) {
            mPt.set(projectedPts[0], zoomScale, tileX, tileY, tileDimension);
            float curProportion = CustomPolyLineOverlay.getSpeedProportion(0f);
            solidPaint.setStyle(Paint.Style.FILL);
            solidPaint.setColor(CustomPolyLineOverlay.interpolateColor(speedColors, curProportion));
            canvas.drawCircle((float)mPt.x, (float)mPt.y, solidPaint.getStrokeWidth()/2f, solidPaint);
            solidPaint.setStyle(Paint.Style.STROKE);
        } else if (points.size() == 2) {
            mPrev.set(projectedPts[0], zoomScale, tileX, tileY, tileDimension);
            mPt.set(projectedPts[1], zoomScale, tileX, tileY, tileDimension);
            drawLine(canvas, solidPaint, mPrev, mPt, CustomPolyLineOverlay.getSpeedProportion(speeds[0]));
        } else {
            // Each pass handles point i-1. It draws a dot there, a half segment from the previous
            // midpoint to it, and another from it to the next midpoint. The first and last passes
            // reach the real end points instead of midpoints. With 3 points, the single pass draws
            // p0 to p1 and p1 to p2.
            for (int i = 2; i < points.size(); i++) {
                mPrev.set(projectedPts[i-2], zoomScale, tileX, tileY, tileDimension);
                mPt.set(projectedPts[i-1], zoomScale, tileX, tileY, tileDimension);
                mNext.set(projectedPts[i], zoomScale, tileX, tileY, tileDimension);
                mPtPrev.set(projectedPtMids[i-2], zoomScale, tileX, tileY, tileDimension);
                mPtNext.set(projectedPtMids[i-1], zoomScale, tileX, tileY, tileDimension);

                double speedPrev = speeds[i-2];
                double speedNext = speeds[i-1];

                float speedPtPrev = CustomPolyLineOverlay.getSpeedProportion((speedPrev));
                // The point itself takes the average of its two segments' speeds, so the color
                // meets evenly from both sides.
                float speedPtMid = CustomPolyLineOverlay.getSpeedProportion((speedPrev + speedNext)/2.0);
                float speedPtNext = CustomPolyLineOverlay.getSpeedProportion((speedNext));

                // These account for a seam that is visible otherwise at every point boundary
                solidPaint.setStyle(Paint.Style.FILL);
                solidPaint.setColor(CustomPolyLineOverlay.interpolateColor(speedColors, speedPtMid));
                canvas.drawCircle((float)mPt.x, (float)mPt.y, solidPaint.getStrokeWidth()/2f, solidPaint);
                // The same paint draws the following lines, so the style must go back to STROKE
                // after the dot.
                solidPaint.setStyle(Paint.Style.STROKE);

                drawLine(canvas, matrix, gradientPaint, solidPaint, (i-2 == 0) ? mPrev : mPtPrev, mPt, speedPtPrev, speedPtMid);
                drawLine(canvas, matrix, gradientPaint, solidPaint, mPt, (i == points.size()-1) ? mNext : mPtNext, speedPtMid, speedPtNext);
            }
        }
    }

    /**
     * Equal end proportions draw one solid color. Otherwise the matrix maps the shader's 0..1
     * gradient so that position speedAlpha lands on pt1 and speedNext lands on pt2, along the
     * line's direction.
     */
    public void drawLine(Canvas canvas, Matrix matrix, Paint gradientPaint, Paint solidPaint, MutPoint pt1, MutPoint pt2, float speedAlpha, float speedNext) {
        if (speedAlpha == speedNext) {
            drawLine(canvas, solidPaint, pt1, pt2, speedNext);
        } else {
            matrix.reset();
            matrix.preRotate((float) Math.toDegrees(Math.atan2(pt2.y - pt1.y, pt2.x - pt1.x)), (float)pt1.x, (float)pt1.y);
            matrix.preTranslate((float)pt1.x, (float)pt1.y);
            // The segment's pixel length stretches the unit gradient to the length of the line.
            float pathDist = (float)Math.sqrt(Math.pow(pt2.x - pt1.x, 2) + Math.pow(pt2.y - pt1.y, 2));
            matrix.preScale(pathDist, pathDist);
            float alphaNextDelta = speedNext - speedAlpha;
            // Dividing by the change in proportion makes only the [speedAlpha, speedNext] part of
            // 0..1 span the line. For example, going from 0.5 to 0.75 shows a quarter of the color
            // range.
            float alphaNextDeltaInv = 1f/alphaNextDelta;
            matrix.preScale(alphaNextDeltaInv, alphaNextDeltaInv);
            matrix.preTranslate(-speedAlpha, 0); // Translate the shader

            gradientPaint.getShader().setLocalMatrix(matrix);
            canvas.drawLine((float)pt1.x, (float)pt1.y, (float)pt2.x, (float)pt2.y, gradientPaint);
        }
    }

    /**
     * The solid-color variant takes its color from the proportion passed in.
     */
    public void drawLine(Canvas canvas, Paint solidPaint, MutPoint pt1, MutPoint pt2, float speedNext) {
        int lineColor = CustomPolyLineOverlay.interpolateColor(speedColors, speedNext);
        solidPaint.setColor(lineColor);
        canvas.drawLine((float)pt1.x, (float)pt1.y, (float)pt2.x, (float)pt2.y, solidPaint);
    }
}
