/*
 * Gives static access to device and app queries through an Activity that the constructor stores in
 * a static field, so an instance must be built before any static call that reaches the Activity.
 * getTotalMemory estimates memory in kB by adding the private dirty and PSS memory of every
 * running process to the system's available memory, and caches the first nonzero result. saveImage
 * encodes an ARGB pixel array as a JPEG in the external image store and asks the media scanner to
 * index it. A content-ready flag is shared through a static setter and getter, and getVersion
 * reads the package version name.
 */
package com.renmelor;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Debug;
import android.provider.MediaStore;
import android.util.Log;

import java.io.OutputStream;
import java.util.List;

public class Query {
	private static Activity activity = null;
	private static boolean contentReady = false;
	private static long totalMemory = 0;

	/**
	 * Each new instance replaces the shared Activity and resets the flag and the cached total, so
	 * the next getTotalMemory call measures again.
	 */
	public Query(Activity _activity){
		activity = _activity;
		contentReady = false;
		totalMemory = 0;
	}
	
	public static void setContentReady(boolean value){
		contentReady = value;
	}
	
	public static long getTotalMemory(){
		// Zero means "not yet measured", so a computed total of zero would be measured again on
		// every call.
		if(totalMemory == 0){
			ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

			am.getMemoryInfo(mi);
		   	Log.i("SpyMouse","MemoryInfo: availMem=" + mi.availMem + " lowMemory=" + mi.lowMemory + " threshold=" + mi.threshold);
		                     		       	   		       	
	   		Log.i("SpyMouse","MemoryInfo: availMem=" + mi.availMem / 1024 / 1024 + "Mb lowMemory=" + mi.lowMemory + " threshold=" + mi.threshold / 1024 / 1024 + "Mb");
	   		
	   		List<ActivityManager.RunningAppProcessInfo> lst = am.getRunningAppProcesses();
	   		
	   		// pids keeps the order of lst, so the Debug.MemoryInfo entry at index i belongs to the
	   		// process logged at index i.
	   		int pids[] = new int[lst.size()];
	   		
	   		for(int i = 0 ; i < lst.size() ; i++){
	   			ActivityManager.RunningAppProcessInfo pi = lst.get(i);
	   			Log.i("SpyMouse","Process " + i + ": processName=" + pi.processName + " pid=" + pi.pid);
	   			pids[i] = pi.pid;
	   		}
	   		
	   		Debug.MemoryInfo[] cmi = am.getProcessMemoryInfo(pids);
	   		
	   		// Debug.MemoryInfo reports kB, and the final sum converts availMem from bytes to kB.
	   		// For example, 200000 kB private dirty, 300000 kB PSS and 524288000 bytes available
	   		// give 200000 + 300000 + 512000 = 1012000 kB.
	   		long totalTPD = 0;
	   		long totalTPSS = 0;
	   		long totalTSD = 0;
	   		
	   		for(int i = 0 ; i < cmi.length ; i++){
	   			Log.i("SpyMouse","Process " + i + ": pid=" + pids[i] + " TPD=" + cmi[i].getTotalPrivateDirty() / 1024 + "Mb TPSS=" + cmi[i].getTotalPss() / 1024 + "Mb TSD=" + cmi[i].getTotalSharedDirty() / 1024 + "Mb");
	   			totalTPD += cmi[i].getTotalPrivateDirty();
	   			totalTPSS += cmi[i].getTotalPss();
	   			totalTSD += cmi[i].getTotalSharedDirty();
	   		}
	   		Log.i("SpyMouse","TPD=" + totalTPD / 1024 + "Mb TPSS=" + totalTPSS / 1024 + "Mb TSD=" + totalTSD / 1024 + "Mb");
	   		Log.i("SpyMouse","total?=" + ((totalTPD / 1024) + (totalTPSS / 1024) + (mi.availMem / 1024 / 1024)) + "Mb");
			// all terms in kB
			totalMemory = totalTPD + totalTPSS + (mi.availMem / 1024); 
		}
		return totalMemory;
	}
	
	public static void saveImage(String filename, int[] colors, int width, int height){
		Log.i("Query","saveImage(" + filename + ", " + colors + "," + width + "," + height + ")");
	
		// The row is inserted first to get a uri to write to. If encoding or writing throws, the
		// catch block deletes that row so no empty entry remains.
		ContentValues values = new ContentValues(3);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.TITLE, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        
        // colors must hold at least width*height pixels in ARGB order, row by row. For example,
        // 640x480 needs 307200 entries.
        Bitmap img = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        
        try {
            OutputStream outStream = activity.getContentResolver().openOutputStream(uri);
            // Quality 90 on the 0 to 100 JPEG scale.
            img.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
            outStream.close();
        } catch (Exception e) {
            Log.e("SpyMouseActivity", "exception while writing image", e);
            if (uri != null) {
                activity.getContentResolver().delete(uri, null, null);
            }
            return;
        }        
 
        // Reached only after a successful write, since the catch block returns.
        MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[] { uri.toString() }, null, null);
	}
	
	public static String getVersion(){
		// This literal is returned only if the package lookup throws.
		String version = "1.0.1";
		try {
			PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Returns whatever setContentReady last stored, or false after construction.
	 */
	public static boolean isContentReady(){
		return contentReady;
	}
}
