/*
 * Static file and storage helpers: finding primary and removable storage, reading assets and files
 * into memory, appending and copying files, storing serializable objects in app-private files,
 * reading an APK archive's metadata, checking a keystore file and requesting storage permission.
 * The helpers share no mutable state; most catch their own exceptions and signal failure through
 * null, false, an empty result or a log line rather than throwing. dumpLogcat alone works on its
 * own thread and delivers its result through a task handed to SPIntentUtil.runOnMainThread.
 */
package com.garvira.comm.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.entry.SPApkInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;

public class SPFileUtil {
	
	public static void dumpLogcat(final String filename, final SPRunnable<String> postTask ) {
        // dump this process's logcat to a file on a worker thread, then hand the path to postTask
        new Thread() {
            public void run() {
                String filepath = new File(getSdCardPath()+"/"+filename).getAbsolutePath();
                // The old file is deleted before the dump so that, when logcat cannot run, the
                // existence check below finds no file and postTask receives null.
                new File(filepath).delete();
                try {
                    // "-d" prints the buffered log and exits, so the read loop reaches its end;
                    // "--pid" keeps only lines from this process.
                    Process process = Runtime.getRuntime().exec(new String[]{"logcat", 
                            "-d", "--pid=" + android.os.Process.myPid()});
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    try {
                        String line;
                        PrintWriter out = new PrintWriter(filepath); 
                        while ((line = reader.readLine()) != null) {
                            out.println(line);
                        }
                        out.close();
                    } finally {
                        reader.close();
                    }
                } catch (Exception e) { }

                if ( postTask != null ) {
                    postTask.setUserObject(new File(filepath).exists() ? filepath : null);
                    SPIntentUtil.runOnMainThread(postTask, 10);
                }
            }
        }.start();
	}

    /**
     * A read-only mount still returns the root path, so a non-null result does not mean the
     * directory is writable; null means no external storage is mounted.
     */
    public static String getSdCardPath() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || 
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
        	return Environment.getExternalStorageDirectory().getAbsolutePath();
        } 
        return null;
    }
    
    /**
     * 获取外置SD卡路径
     * @param context 如果知道Context, 提高兼容性
     */
    public static String getExtSdCardPath(Context context) {
        try {
	    	String state = Environment.getExternalStorageState();
	        if (!Environment.MEDIA_MOUNTED.equals(state) && 
	            !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        	return null;
	        }
	        
	        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
	        // The first readable directory under /storage/ that is neither the primary storage nor
	        // one of its parents wins; e.g. with primary /storage/emulated/0, /storage/emulated is
	        // skipped because the primary path starts with it, while a sibling volume directory is
	        // returned at once.
	        File[] fileList = new File("/storage/").listFiles();
	        if ( fileList != null ) {
		        for (File file: fileList) {
		            String ext_sdcard = file.getAbsolutePath();
		            if ( ext_sdcard.equalsIgnoreCase(sdcard) || sdcard.startsWith(ext_sdcard) 
		                    || !file.isDirectory() || !file.canRead() ) {
		                continue;
		            }
		            
		            return file.getAbsolutePath();
		        }
	        }
	        
	        // Reached only when the /storage/ scan finds nothing: fixed mount points are tried in
	        // this order, with the app's directory on the second volume appended last on KitKat
	        // and later.
	        List<String> sdCardPossiblePath = new ArrayList<String>();
	        sdCardPossiblePath.add("/storage/extSdCard");
	        sdCardPossiblePath.add("/mnt/external_sd");
	        sdCardPossiblePath.add("/mnt/ext_sd");
	        sdCardPossiblePath.add("/mnt/external");
	        sdCardPossiblePath.add("/mnt/extSdCard");
	        sdCardPossiblePath.add("/mnt/sdcard2");
	        
	        if ( context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
	        	File[] dirs = probeStorage(context);
	        	if ( dirs != null && dirs.length > 1 && dirs[1] != null ) {
	        		sdCardPossiblePath.add(dirs[1].getAbsolutePath());
	        	}
	        }
	        
	        // canWrite alone is not taken as enough; a candidate must also let a uniquely named
	        // hidden directory be created, which is removed again before the path is returned.
	        for (String path: sdCardPossiblePath) {
	            File ext_file = new File(path);
	            if ( !ext_file.isDirectory() || !ext_file.canWrite() ) {
	                continue;
	            }
	            
	            File testWritable = new File(path, ".test_" + System.currentTimeMillis());
	            testWritable.delete();
	            if ( testWritable.mkdirs() ) {
	                testWritable.delete();
	                return path;
	            }
	        }
	
	        return null;
        } catch ( Exception ex ) { }
        return null;
    }
    
    
    /**
     * 获取多个SD卡路径, 0是手机内置卡, 1是外置卡
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
	public static File[] probeStorage(Context context) {
    	// Index 0 is the primary volume; entries may be null for volumes that are not currently
    	// available, and releases before KitKat get null.
    	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
			return context.getExternalFilesDirs(null);
		} else {
			return null;
		}
    }
    
    /**
     * Only normalizes the text, e.g. "/a//b/" becomes "/a/b"; symlinks and ".." are not resolved,
     * and null or empty input comes back unchanged.
     */
    public static String realpath(String filepath) {
    	return TextUtils.isEmpty(filepath) ? filepath : new File(filepath).getPath();
    }
    
    public static String getMimeType(String path) {
    	if ( !TextUtils.isEmpty(path) && path.startsWith("/") ) 
    		path = "file://" + path;
		String extension = MimeTypeMap.getFileExtensionFromUrl(path);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return mimeType != null ? mimeType : "text/html";
    }
    
	public static boolean appendFile(String filepath, byte[] data) {
		return appendFile(filepath, data, 0, data.length);
	}
    
    /**
     * A count of 0 means the rest of the array from offset, e.g. length 10, offset 4, count 0
     * writes 6 bytes; an empty array therefore writes nothing but still creates the file and
     * returns true. Mode "rwd" writes content through to the device on each write.
     */
    public static boolean appendFile(String filepath, byte[] data, int offset, int count) {
    	try {
			File file = new File(filepath);
			if ( !file.exists() ) {
				file.createNewFile();
			}
			RandomAccessFile raf = new RandomAccessFile(file, "rwd");
			try {
				raf.seek(file.length());
				if ( count == 0 ) {
					count = data.length - offset;
				}
				raf.write(data, offset, count);
			} finally {
				raf.close();
			}
			return true;
		} catch ( Exception ex ) { }
		return false;
    }
    
	/**
	 * Bytes are decoded with the platform default charset; a missing asset gives an empty string
	 * because readAssetsBin then returns an empty stream.
	 */
	public static String readAssetsText(Context context, String filepath) {
		return readAssetsBin(context, filepath).toString();
	}
	
	/**
	 * Failures are swallowed, so the result holds whatever was read before the error and is empty,
	 * not null, when the asset cannot be opened.
	 */
	public static ByteArrayOutputStream readAssetsBin(Context context, String filepath) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream ins = null;
		BufferedInputStream bis = null;
		try {
			ins = context.getAssets().open(filepath);
			bis = new BufferedInputStream(ins);
			byte[] buffer = new byte[1024];
			int  len = 0;
			while(-1 != (len = bis.read(buffer))) {
				baos.write(buffer, 0, len);
			}
			bis.close();
		} catch (Exception ex) {
		} finally {
			try {
				if ( ins != null ) ins.close();
			} catch ( Exception exx ) { PLog.v(exx); }
		}
		
		return baos;
	}

	public static Drawable readAssetsDrawable(Context context, String filepath) {
		try {
			InputStream ins = context.getAssets().open(filepath);
			Drawable drawable = Drawable.createFromStream(ins, null);
			ins.close();
			return drawable;
		} catch (Exception ex) { }
		return null;
	}

	public static Bitmap readAssetsBitmap(Context context, String filepath) {
		try {
			InputStream ins = context.getAssets().open(filepath);
			Bitmap bitmap = BitmapFactory.decodeStream(ins);
			ins.close();
			return bitmap;
		} catch (Exception ex) { }
		return null;
	}
	
	/**
	 * The scaled copy replaces the loaded bitmap, which is recycled; when the size already
	 * matches, the loaded bitmap is returned as is. Null means the asset was missing or could not
	 * be decoded.
	 */
	public static Bitmap readAssetsBitmapWithSize(Context context, String filepath, int width, int height) {
		Bitmap ret = null;
		try {
			Bitmap bmp = readAssetsBitmap(context, filepath);
			if ( bmp != null ) {
				if ( bmp.getWidth() == width && bmp.getHeight() == height ) {
					ret = bmp;
				} else {
					ret = Bitmap.createScaledBitmap(bmp, width, height, true);
					bmp.recycle();
				}
			}
		} catch ( Exception ex ) { }
		return ret;
	}
	
	public static SPApkInfo loadApkInfo(PackageManager pkgmgr, String apkpath) {
		SPApkInfo apk = new SPApkInfo();
		apk.apkpath  = apkpath;
		loadApkInfo(apk, pkgmgr);
		return apk;
	}
	/**
	 * getPackageArchiveInfo reads an APK file that need not be installed; publicSourceDir is
	 * pointed at the archive before loadLabel and loadIcon run, since they load resources from
	 * that path. If the archive cannot be parsed, pi is null, the exception is swallowed and apk
	 * keeps only the fields set before the failure.
	 */
	public static void loadApkInfo(SPApkInfo apk, PackageManager pkgmgr) {
		try {
			PackageInfo pi = pkgmgr.getPackageArchiveInfo(apk.apkpath, 0);
			ApplicationInfo appInfo = pi.applicationInfo;
			appInfo.publicSourceDir = apk.apkpath;
			apk.pkgname = appInfo.packageName;
			apk.appname = appInfo.loadLabel(pkgmgr).toString();
			apk.icon = appInfo.loadIcon(pkgmgr);
			apk.desc = appInfo.loadDescription(pkgmgr);
			if ( apk.desc == null ) {
				apk.desc = "";
			}
		} catch (Exception e) { }
	}
    
	public static void writeFile(String filename, byte[] data) {
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			fos.write(data);
			fos.close();
		} catch (Exception ex) {
			PLog.i(ex.getLocalizedMessage());
			PLog.v(ex);
		}
	}

	/**
	 * A missing or unreadable file gives an empty array rather than null, so callers cannot tell
	 * it apart from an empty file.
	 */
	public static byte[] readFile(String filename) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream ins = null;
		try {
			ins = new FileInputStream(filename);
			byte[] buffer = new byte[1024];
			int  len = 0;
			while(-1 != (len = ins.read(buffer))) {
				baos.write(buffer, 0, len);
			}
			ins.close();
		} catch (Exception ex) {
			PLog.i(ex.getLocalizedMessage());
			PLog.v(ex);
		} finally {
			try {
				if ( ins != null ) ins.close();
			} catch ( Exception exx ) { 
				PLog.i(exx.getLocalizedMessage());
				PLog.v(exx); 
			}
		}
		
		return baos.toByteArray();
	}


	/**
	 * A null object is ignored and leaves any earlier file in place; the object graph must be
	 * Serializable, otherwise the exception is only logged.
	 */
	public static void writeObject(Context context, String name, Object object) {
		if ( object == null ) {
			return;
		}
		try {
			FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			oos.close();
			fos.close();
		} catch ( Exception ex ) { PLog.v(ex); }
	}

	/**
	 * The cast is unchecked, so a wrong T surfaces as a ClassCastException at the caller's
	 * assignment, not here. A missing file returns null silently; other failures are logged and
	 * also return null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T readObject(Context context, String name) {
		try {
			FileInputStream fis = context.openFileInput(name);
			ObjectInputStream ois = new ObjectInputStream(fis);
			try {
				return (T)ois.readObject();
			} finally {
				ois.close();
			}
		} catch ( FileNotFoundException e ) {
		} catch (Exception ex) {
			PLog.v(ex);
		}
		return null;
	}

	public static void deletePrivateFile(Context context, String name) {
		try {
			context.deleteFile(name);
		} catch ( Exception e ) { }
	}

	/**
	 * Copies srcDir into dstDir under its own name, keeping nesting, e.g. ("/a/pics", "/b") writes
	 * /b/pics/x.jpg for /a/pics/x.jpg. Empty directories are not recreated, because only copyFile
	 * creates parent folders. Each level has its own catch, so a directory that cannot be listed
	 * is skipped while its parent's loop goes on.
	 */
	public static void copyFileOrDirectory(String srcDir, String dstDir) {

		try {
		    File src = new File(srcDir);
		    File dst = new File(dstDir, src.getName());

		    if (src.isDirectory()) {
		        String[] files = src.list();
		        for (int i = 0; i < files.length; i++) {
		            copyFileOrDirectory(new File(src, files[i]).getPath(), dst.getPath());
		        }
		    } else {
		        copyFile(src, dst);
		    }
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}

	/** 复制assets中的文件到目标地址，因为assets等不是标准的文件系统， eg: FileInputStream找不到 */
	public static void copyAssetsToFile(Context context, String name, File dstFile) {
		try {
			// The target is deleted first, so when the asset cannot be opened no stale copy is
			// left at dstFile.
			dstFile.delete();
			InputStream ins = null;
			FileOutputStream outs = null;
			try {
				ins = context.getAssets().open(name);
				outs = new FileOutputStream(dstFile);
				int len;
				byte[] buf = new byte[10 * 1024];
				do 
				{
				    len = ins.read(buf);
				    if (len > 0) {
				    	outs.write(buf, 0, len);
				    }
				} while ( len > 0 );
			} finally {
				if(ins != null) ins.close();
				if(outs != null) outs.close();
			}
		} catch ( Exception ex ) { PLog.v(ex); }
	}

    /**
     * Parent directories are created and any existing target removed; the whole source, measured
     * when the copy starts, goes over in one transferFrom call. Every error is swallowed, so
     * callers get no sign of failure.
     */
    public static void copyFile(File sourceFile, File destFile) {
    	try 
    	{
	    	PLog.v("copyFile %s -> %s", sourceFile.getAbsolutePath(), destFile.getAbsolutePath() );
    	    if (!destFile.getParentFile().exists()) {
    	    	destFile.getParentFile().mkdirs();
    	    }

    	    if (destFile.exists()) {
    	        destFile.delete();
    	    } else {
        	    destFile.createNewFile();
    	    }

    	    FileChannel source = null;
    	    FileChannel destination = null;
    	    FileInputStream fins = null;
    	    FileOutputStream fouts = null;
    	    try {
    	    	fins = new FileInputStream(sourceFile);
    	    	fouts = new FileOutputStream(destFile);
    	        source = fins.getChannel();
    	        destination = fouts.getChannel();
				destination.transferFrom(source, 0, source.size());
    	    } finally {
    	        if(source != null)      source.close();
    	        if(destination != null) destination.close();
    	        if(fins != null) fins.close();
    	        if(fouts != null) fouts.close();
    	    }
    	} catch ( Exception e ) { }
	}
    
    /**
     * The keystore type follows the extension: ".pfx" or ".p12" gives PKCS12, anything else the
     * platform default. The result is true only if the file loads with the password and a key
     * manager can be built with that same password, which also requires the key entries to open
     * with it; a null password gives false.
     */
    public static boolean checkKeyStoreCertFile(String filepath, String password) {
    	try {
    	    String type = filepath.endsWith(".pfx") || filepath.endsWith(".p12") ? "PKCS12" : KeyStore.getDefaultType();
    	    KeyStore keystore = KeyStore.getInstance(type);
    	    FileInputStream ins = new FileInputStream(new File(filepath));
			keystore.load(ins, password.toCharArray() );
			ins.close();
    	    KeyManagerFactory.getInstance("X509").init(keystore, password.toCharArray());
    		return true;
		} catch (Exception e) { }
    	return false;
    }


    /**
     * Passed as the request code, so the user's answer reaches the activity's
     * onRequestPermissionsResult with code 1.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    @SuppressLint("InlinedApi")
	private static String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

	/**
     * 检测是否有写的权限
     */
    public static void verifyStoragePermissions(Activity activity) {
    	int targetSdkVersion = 0;
    	try {
	    	PackageManager pm = activity.getPackageManager();
	    	ApplicationInfo appinfo = pm.getApplicationInfo(SPApplication.getPkgName(activity), 0);
	    	if ( appinfo != null ) {
	    		targetSdkVersion = appinfo.targetSdkVersion;
	    	}
    	} catch ( Exception ex ) { }
    	// Returns without asking when the app targets API 22 or lower, when the device runs API 21
    	// or lower, or when the package lookup fails and leaves targetSdkVersion at 0. The request
    	// itself is asynchronous; this method does not wait for the user's answer.
    	if (targetSdkVersion <= Build.VERSION_CODES.LOLLIPOP_MR1 || Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
    		return;
    	}
    	
		try {
	        // Check if we have write permission
	        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        if (permission != PackageManager.PERMISSION_GRANTED) {
	            // We don't have permission so prompt the user
	            ActivityCompat.requestPermissions(
	                    activity, PERMISSIONS_STORAGE,
	                    REQUEST_EXTERNAL_STORAGE);
	        }
		} catch ( Throwable e ) { }
    }

}
