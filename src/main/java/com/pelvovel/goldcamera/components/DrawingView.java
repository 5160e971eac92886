/*
 * Draws an overlay with a touch-focus rectangle and a circle for each detected face, over whatever
 * sits beneath it. Callers push state through setHaveFocusTouch and setHaveFaces. Each of these
 * stores its values and calls postInvalidate, and onDraw then reads the stored fields on the next
 * frame. One Paint is shared by both shapes, so its colour and stroke width are set again before
 * each kind of shape is drawn.
 */
package com.pelvovel.goldcamera.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class DrawingView extends View{
	
    private boolean focusActive = false;
    private Rect focusRect;
    private int focusColor;
    private boolean facesDetected = false;
    private Paint paint;
    private List<Rect> faces;
    
    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Turns drawing on explicitly so that onDraw is called for this view.
        setWillNotDraw(false);
        paint = new Paint();
        // Semi-transparent light grey as default stroke color
        paint.setColor(0xEED7D7D7);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        focusActive = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
    	canvas.drawColor(Color.TRANSPARENT);
        if (focusActive) {
            paint.setColor(focusColor);
            paint.setStrokeWidth(2);
            // focusRect must be non-null whenever focusActive is true, because it is drawn without
            // a null check.
            canvas.drawRect(focusRect, paint);
        }
        if (facesDetected && faces!=null) {
            paint.setColor(Color.YELLOW);
            paint.setStrokeWidth(5);
            if (faces.size() > 0) {
                for (Rect rect : faces) {
                    // The radius is half the rect width, so the circle spans the face's width. For
                    // example, a face rect 100 px wide centred at (150, 200) gives a circle of
                    // radius 50 at (150, 200).
                    canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width()/2, paint);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    // Tells the view whether faces were detected and which ones to draw
    public void setHaveFaces(boolean facesDetected, List<Rect> faces){
        this.facesDetected =facesDetected;
        this.faces = faces;
        // postInvalidate, unlike invalidate, may be called from a non-UI thread, such as a camera
        // callback.
        postInvalidate();
    }

    public void setHaveFocusTouch(boolean activeTouchFocus, Rect finalRect, int color){
    	this.focusActive = activeTouchFocus;
    	this.focusRect = finalRect;
        this.focusColor = color;
    	postInvalidate();
    }

}
