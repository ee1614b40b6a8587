/*
 * Custom view that draws a row of five circles for signal strength, a dBm label under them and a
 * battery icon at the bottom centre. The constructor reads the colours and the starting texts from
 * XML attributes and decodes the twelve battery bitmaps once. onDraw derives every size from the
 * measured width, so the view needs a real width. The setters store the new value and invalidate,
 * so the next onDraw uses it.
 */
package com.bratavio.beaconmaker.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bratavio.beaconmaker.R;

public class SignalStrength extends View {
    /**
     * Kept as text because it is drawn as the label. getSignalStrength parses it, so it must hold
     * a whole number such as "-60" from the first draw on.
     */
    private String signalStrength;
    private Paint circlePaint;
    private int circleColor;
    private int textColor;
    private float batteryLevel = -1;
    private String battery;
    /**
     * Indices 0 to 10 hold battery0 to battery10 and index 11 the unknown icon. onDraw indexes by
     * this layout.
     */
    private Bitmap[] batteries;
    private Context mContext;


    public SignalStrength(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        circlePaint = new Paint();
        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SignalStrength, 0, 0);

        // The TypedArray is recycled in finally, so it is released even if reading an attribute
        // throws.
        try {
            textColor = a.getInteger(R.styleable.SignalStrength_signalTextColor, 0);
            circleColor = a.getInteger(R.styleable.SignalStrength_signalCircleColor, 0);
            signalStrength = a.getString(R.styleable.SignalStrength_signalText);
            battery = a.getString(R.styleable.SignalStrength_batteryText);
        } finally {
            a.recycle();
        }

        initBatteries();
    }

    public void initBatteries(){
        batteries = new Bitmap[12];

        batteries[0] = BitmapFactory.decodeResource(getResources(), R.drawable.battery0);
        batteries[1] = BitmapFactory.decodeResource(getResources(), R.drawable.battery1);
        batteries[2] = BitmapFactory.decodeResource(getResources(), R.drawable.battery2);
        batteries[3] = BitmapFactory.decodeResource(getResources(), R.drawable.battery3);
        batteries[4] = BitmapFactory.decodeResource(getResources(), R.drawable.battery4);
        batteries[5] = BitmapFactory.decodeResource(getResources(), R.drawable.battery5);
        batteries[6] = BitmapFactory.decodeResource(getResources(), R.drawable.battery6);
        batteries[7] = BitmapFactory.decodeResource(getResources(), R.drawable.battery7);
        batteries[8] = BitmapFactory.decodeResource(getResources(), R.drawable.battery8);
        batteries[9] = BitmapFactory.decodeResource(getResources(), R.drawable.battery9);
        batteries[10] = BitmapFactory.decodeResource(getResources(), R.drawable.battery10);
        batteries[11] = BitmapFactory.decodeResource(getResources(), R.drawable.batteryunknown);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Width is split into five slots. With a measured width of 500, width is 95 and diameter
        // 45, which drawCircle takes as the radius. Circles sit at x 85, 185, 285, 385 and 485
        // with centre y 67, and the label baseline is at y 200.
        int midleX = getMeasuredWidth() / 2;
        int width = getMeasuredWidth() / 5 - 5;
        int diameter = width / 2 - 2;

        circlePaint.setAntiAlias(true);
        circlePaint.setColor(circleColor);
        int signalCircles = 0;

        // The sign is dropped, so -60 gives 60 and three filled circles. Below 25 fills all five,
        // each further 25 removes one, and 100 or more leaves one.
        int signal = Math.abs(getSignalStrength());
        if(signal < 25)
            signalCircles = 5;
        else if(signal < 50)
            signalCircles = 4;
        else if(signal < 75)
            signalCircles = 3;
        else if(signal < 100)
            signalCircles = 2;
        else
            signalCircles = 1;

        int pos = width - 10;
        for (int i = 1; i <= 5; i++) {
            if (i <= signalCircles)
                circlePaint.setStyle(Paint.Style.FILL);
            else
                circlePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(pos, diameter / 2 + diameter, diameter, circlePaint);
            pos += width + 5;
        }

        // The one Paint is reused for text. Colour and style are set again at the start of the
        // next draw, before any circle is drawn.
        circlePaint.setColor(textColor);
        circlePaint.setTextAlign(Paint.Align.CENTER);
        circlePaint.setTextSize(22);
        canvas.drawText(signalStrength+" dBm", midleX, width * 2 + 10, circlePaint);

        // The level is a percentage: 0 to 100 pick battery0 to battery10 by tens. Any other level,
        // such as the -1 held until one is set, picks batteryunknown.
        Bitmap battery = (batteryLevel >= 0 && batteryLevel <= 100)
                ? batteries[Math.round(batteryLevel / 10)] : batteries[11];
        // The icon is centred horizontally, with its bottom edge 10 pixels above the view's
        // bottom.
        canvas.drawBitmap(battery, getMeasuredWidth() / 2-battery.getWidth() / 2,
                getMeasuredHeight() - (battery.getHeight() + 10), null);
    }

    public int getCircleColor() {
        return circleColor;
    }

    /**
     * Colour changes both redraw and request a new layout.
     */
    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
        invalidate();
        requestLayout();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
        requestLayout();
    }

    public int getSignalStrength() {
        return Integer.parseInt(signalStrength);
    }

    /**
     * Stored as text so onDraw can print it. The next draw recomputes the filled circles from it.
     */
    public void setSignalStrength(int signalStrength) {
        this.signalStrength = String.valueOf(signalStrength);
        invalidate();
        requestLayout();
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Only invalidates: the next onDraw picks the bitmap for the new level.
     */
    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
        invalidate();
    }

}
