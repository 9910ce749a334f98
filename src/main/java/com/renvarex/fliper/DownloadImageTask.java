/*
 * Loads a bitmap into an ImageView off the UI thread. When file caching is on, it first tries a
 * PNG named after the key in the app cache directory. Otherwise, or when that fails, it downloads
 * the image and saves it back as a PNG. On the UI thread it shows the image and, if asked, adds it
 * to DataManager's memory cache under the same key.
 */
package com.renvarex.fliper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.renvarex.fliper.data.DataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	static final String TAG="DownloadImageTask";
	Context myContext;
    ImageView bmImage; 
    String keyString;
    String cacheFileNameString;
    Boolean saveToBitmap;
    Boolean saveToReadFromFile;
	private DataManager mDataManager;
    
    public DownloadImageTask(Context context, ImageView bmImage, String key, Boolean toBitmap, Boolean toFile) {
    	myContext=context;
        this.bmImage = bmImage;
        keyString=key;
        saveToBitmap=toBitmap;
        saveToReadFromFile=toFile;
        if(saveToReadFromFile) {
        	// Built only when toFile is true, as cacheDir/key.png; with toFile false the path
        	// stays null.
        	cacheFileNameString=myContext.getCacheDir()+"/"+keyString+".png";  
        }
        mDataManager=DataManager.getInstance();
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
    	// The current milliseconds go in as a "Time" query value, so the requested URL is
    	// different on every call.
    	String urldisplay = urls[0]+"?Time="+System.currentTimeMillis();//create a image address which adds time after original address in order to avoid cache
        Bitmap bitmap = null;    	
        try {        	
        	File file=null;
        	if(saveToReadFromFile) {
            	file=new File(cacheFileNameString);        	
            	if (file.exists()){ //Read from device
        			try{       
        				try {
        					bitmap = BitmapFactory.decodeFile(cacheFileNameString); 
        			    } catch(OutOfMemoryError e){
        			    	Log.e(TAG,"decodeFile, OutOfMemoryError: "+e.getMessage());
        		            e.printStackTrace();
        			    }
        		        
        			// A cached file that decodes to null, including after running out of memory,
        			// is deleted and the image is downloaded again.
        			if(bitmap!=null)
        				return bitmap;        			
        			else{
        				Log.e(TAG,"bitmap==null, delete file:"+cacheFileNameString);
        				file.delete();
        			}   	        			
        			}catch(Exception ee){
        	    		ee.printStackTrace();        				
        			}
        	    }
            }
        	
        	//Download from network	   	
        	InputStream in = new URL(urldisplay).openStream();
			try {
				// An OutOfMemoryError while decoding leaves bitmap null, and the finally block
				// closes the stream either way.
				bitmap = BitmapFactory.decodeStream(in);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} finally {
				in.close();
			}
			
        	if(bitmap == null){
        		Log.e(TAG,"bitmap==null, delete file:"+cacheFileNameString);
        	}else{
        		if(saveToReadFromFile) {
        			OutputStream outStream = null;
        			try {
        				outStream = new FileOutputStream(file);
        				// file was created above whenever saveToReadFromFile is true. PNG is
        				// lossless, so the quality value of 100 has no effect.
        				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        				outStream.flush();
        			} catch (Exception e) {
        				e.printStackTrace();
        			} finally {
        				if (outStream != null) outStream.close();
        			}//Save to device
       	        }   		       		
        	}
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
    	// On null, the ImageView keeps its previous state and nothing is added to the memory
    	// cache.
    	if(result!=null) {
            bmImage.setImageBitmap(result);   
            bmImage.setVisibility(View.VISIBLE);
            if(saveToBitmap) mDataManager.addBitmapToMemoryCache(keyString, result);
        }else {
        	Log.e(TAG,"result==null");
        }
    }
    
    
}
