/*
 * Composites camera images: one method lays a sticker onto a copy of a photo using a frame page's
 * transform, and the other fits a photo to a template's width and draws the template over it. The
 * sticker path copies the frame's position, scale and rotation into a Layer and lets ImageEntity
 * build a matrix against portrait-oriented dimensions. That matrix is then turned to match the
 * image rotation. The template path goes through scaleBitmap, which can recycle the caller's
 * bitmap.
 */
package com.pelvovel.goldcamera.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.ImageEntity;
import com.pelvovel.goldcamera.framepager.StickerFramePage;

public class GeoFilterHelper {
	// Scales to the given width keeping the aspect ratio; recycles the source when a new bitmap is made
	private static Bitmap scaleBitmap(Bitmap bmp, int width, int height){
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		// Integer math truncates the height: a 1000x500 source at width 800 gives 800*500/1000 =
		// 400.
		int scaleHeight = width * bmpHeight / bmpWidth;
		
		// A bitmap already at the target size is returned as is and not recycled.
		if(bmpWidth == width && bmpHeight == scaleHeight){
			return bmp;
		}
		
		float scaleWidth = ((float) width) / bmp.getWidth();	
		float scaleHeight2 = ((float) scaleHeight) / bmp.getHeight();

		Matrix matrix = new Matrix();
		matrix.setScale(scaleWidth, scaleHeight2, 0,	0);
		
		Bitmap finalbmp = Bitmap.createBitmap(width, scaleHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(finalbmp);
		canvas.setMatrix(matrix);
		canvas.drawBitmap(bmp, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
		bmp.recycle();
		
		return finalbmp;
	}
    public static Bitmap mergeImageAndSticker(Bitmap backimg, Bitmap sticker, StickerFramePage frame, int rotation)
    {
        Bitmap starting = Bitmap.createBitmap(backimg.getWidth(), backimg.getHeight(), backimg.getConfig());
        Canvas mergeCanvas = new Canvas(starting);
        mergeCanvas.drawBitmap(backimg, 0, 0, null);
        
        Layer layer = new Layer();
		layer.setX(frame.getX());
		layer.setY(frame.getY());
		layer.setScale(frame.getScale());
		layer.setRotationInDegrees(frame.getRotation());
		int screenHeight, screenWidth;
		// The shorter side is always passed as the width, so the entity computes its matrix as if
		// the image were portrait.
		if(mergeCanvas.getWidth()<mergeCanvas.getHeight()) {
			screenHeight = mergeCanvas.getHeight();
			screenWidth = mergeCanvas.getWidth();
		} else {
			screenHeight = mergeCanvas.getWidth();
			screenWidth = mergeCanvas.getHeight();
		}
		ImageEntity mImageEntity = new ImageEntity(layer, sticker, frame.getFrame(), screenWidth,
				screenHeight);
		mImageEntity.updateMatrix();
		
		Matrix matrix = mImageEntity.getMatrix();
		// Rotating by -90 about the origin sends a point's y to -x, which puts the sticker above
		// the canvas. Translating by the height brings it back. Any rotation other than 90, 180 or
		// 270 leaves the matrix as built.
		if(rotation == 90) {
			matrix.postRotate(-90f);
			matrix.postTranslate(0, mergeCanvas.getHeight());
		} else if(rotation == 270) {
			matrix.postRotate(90f);
			matrix.postTranslate(mergeCanvas.getWidth(), 0);
		} else if(rotation == 180) {
			matrix.postRotate(180f);
			matrix.postTranslate(mergeCanvas.getWidth(), mergeCanvas.getHeight());
		}
		
		mergeCanvas.drawBitmap(sticker, matrix, null);

        return starting;
    }
    
    public static Bitmap mergeImageAndTemplate(Bitmap backimg, Bitmap template)
    {
    	// backimg is recycled here unless it already has the target size, so callers must not
    	// reuse it.
    	Bitmap originScale = scaleBitmap(backimg, template.getWidth(), template.getHeight());
    	
        Bitmap starting = Bitmap.createBitmap(template.getWidth(), template.getHeight(), template.getConfig());
        Canvas mergeCanvas = new Canvas(starting);
        // A shorter photo is centred vertically: with a template 1200 high and a photo 400 high,
        // the rect runs from 400 to 800. A taller photo starts at the top and is cropped by the
        // canvas.
        if(originScale.getHeight() < template.getHeight()) {
        	Rect targetRect = new Rect(0, (template.getHeight()-originScale.getHeight())/2, originScale.getWidth(),
        			template.getHeight() - (template.getHeight()-originScale.getHeight())/2);
            mergeCanvas.drawBitmap(originScale, null, targetRect, null);
        } else {
            mergeCanvas.drawBitmap(originScale, null, new Rect(0,0,originScale.getWidth(), originScale.getHeight()), null);
        }
        
        Rect srcRect = new Rect();
        srcRect.set(0, 0, template.getWidth(), template.getHeight());
        // The template is drawn last so it covers the photo.
        mergeCanvas.drawBitmap(template, srcRect, srcRect, null);

        return starting;
    }
}
