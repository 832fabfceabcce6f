/*
 * Shows the "adimg.jpg" banner from the app's external pictures directory, scaled for the current
 * orientation. onCreateView inflates the layout, keeps the ImageView, and calls loadImage at once,
 * so the image is read each time the view is created. Any failure, including a missing file, is
 * printed and leaves the view without a bitmap.
 */
package com.caltefen.flowercollage.adv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caltefen.flowercollage.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class BannerFragment extends Fragment {

    private ImageView adImgView;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.banner_fragment, container, false);
        adImgView = (ImageView) v.findViewById(R.id.bannerImg);
		
        //load banner        
        loadImage();
        return v;
    }
    
	/**
	 * Decodes the whole file, scales it and sets it on the view. It needs the fragment attached,
	 * because getActivity supplies the files directory and the display.
	 */
	public void loadImage(){
		File src = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),"adimg.jpg");
		try {
			InputStream is = new FileInputStream(src);
			Bitmap adImg = BitmapFactory.decodeStream(is);
			is.close();
			DisplayMetrics metrics =  new DisplayMetrics();
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			int imgWidth = adImg.getWidth();
			// If decodeStream returns null, getWidth throws and the generic catch below handles
			// it.
			float ratio = (float)imgWidth/(float)adImg.getHeight();
			int newWidth, newHeight;
            // Portrait means width is less than height. Width fills the screen minus a margin (a
            // tenth at 120 dpi, otherwise a twentieth), and height follows the ratio. A 720x1280
            // screen at 160 dpi with a 600x300 image gives 684x342.
            if ((float)metrics.widthPixels/metrics.heightPixels<1
                // Mode::PORTRAIT
                ) {
            	if(metrics.densityDpi == 120)
            	{
            		newWidth = metrics.widthPixels - metrics.widthPixels/10;
            	}else 
            		newWidth = metrics.widthPixels - metrics.widthPixels/20;
            	
            	newHeight = (int)(newWidth/ratio);
            }
            else
            	// Mode::LANDSCAPE
            {
                if(metrics.densityDpi == 120)
            	{
                	newHeight =  metrics.heightPixels*11/20;
            	}else 
            		newHeight =  metrics.heightPixels - metrics.heightPixels/20;
                
                newWidth =  (int)(newHeight * ratio);
            }
			
            // filter false scales without bilinear filtering.
            adImg = Bitmap.createScaledBitmap (adImg, newWidth, newHeight, false);
            
            adImgView.setImageBitmap(adImg);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();                
            Log.d("ERROR", "Error loading image" + e.getMessage());
        }		
	}
}
