/*
 * Loads a native library by name, first from the system library path and, when that link fails, by
 * copying the armeabi-v7a build of the library out of the installed APK into the app's private lib
 * directory and loading it from there by absolute path. Extraction opens the APK as a zip file,
 * retries the open and the copy up to five times each, and closes the archive however the copy
 * ends. Every member is static, and the private constructor stops the class from being
 * instantiated.
 */
package com.draletix;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLibLoader {

    private static final String LIB_DIR_NAME = "lib";
    
    private static final int BUFFER_SIZE = 4096;
    
    private static final int MAX_RETRIES = 5;

    private NativeLibLoader() {
    }
    
    /**
     * Both arguments are checked first: a null context or a null or empty name throws
     * IllegalArgumentException. The name is the bare form that System.loadLibrary takes. Only an
     * UnsatisfiedLinkError starts the APK fallback, and a MissingLibraryException from extraction
     * reaches the caller unchecked.
     */
    public static void loadNativeLibrary(Context context, String libName) {
    	
    	if(context == null)
    		throw new IllegalArgumentException("Given context is null");
    	
    	if(TextUtils.isEmpty(libName))
    		throw new IllegalArgumentException("Given library is either null or empty");
    	
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
        	
            File libFile = getLibFile(context, libName);
            // Extracted again each time, so a copy cut short or left by an older APK is replaced.
            extractLibraryFromApk(context, libName);
            
            // If extraction failed and left no copy, this throws UnsatisfiedLinkError to the
            // caller. An APK that can't be opened leaves an earlier copy in place.
            System.load(libFile.getAbsolutePath());
        }
    }

    private static File getLibDir(Context context) {
        // Context.getDir creates the directory when it is absent, and Android prefixes the name,
        // giving app_lib in the app's data directory.
        return context.getDir(LIB_DIR_NAME, Context.MODE_PRIVATE);
    }

    private static File getLibFile(Context context, String libName) {
        // On Android, mapLibraryName("foo") gives "libfoo.so".
        String mappedLibName = System.mapLibraryName(libName);
        return new File(getLibDir(context), mappedLibName);
    }

    private static void extractLibraryFromApk(Context context, String libName) {
    	
        ApplicationInfo app = context.getApplicationInfo();
        ZipFile zipFile = null;

        int i = 0;
        
        // The test i++ < MAX_RETRIES compares i from 0 through 4 before incrementing it, so there
        // are at most five attempts, and each failure is ignored and retried at once.
        while(i++ < MAX_RETRIES) {
	        try {
	            zipFile = new ZipFile(new File(app.sourceDir),
	                    ZipFile.OPEN_READ);
	            break;
	        } catch (IOException e) {
	        	
	        }
        }
        
        // When every open fails, nothing is deleted, so an earlier copy stays usable.
        if(zipFile == null)
        	return;

        i = 0;
        try {
            while(i++ < MAX_RETRIES) {
            	
            	String libPath = String
                        .format("lib/armeabi-v7a/%s", System.mapLibraryName(libName));
                ZipEntry zipEntry = zipFile.getEntry(libPath);
                if (zipEntry == null) {
                    // Thrown inside the try, so the finally block still closes the archive.
                    throw new MissingLibraryException(
                    		libPath != null ? libPath : libName);
                }
                
                File libFile = getLibFile(context, libName);
                // The old file is removed first because createNewFile returns false for a file
                // that exists. A false result or an IOException uses up one of the five attempts.
                libFile.delete();
                boolean created = false;
                
                try {
                	if(!libFile.createNewFile())
                		continue;
                } catch (IOException e) {
                	continue;
                }
                
                OutputStream stream = null;
                InputStream inputStream = null;
                
                try {
                	inputStream = zipFile.getInputStream(zipEntry);
                    stream = new FileOutputStream(libFile);
                    copyStream(inputStream, stream);
                    // Set only after the whole entry is copied, so a partial file from a failed
                    // pass is deleted by the next pass.
                    created = true;
                } catch (FileNotFoundException e) {
                
                } catch (IOException e) {
                
                } finally {
                    closeQuietly(inputStream);
                    closeQuietly(stream);
                }
                
                if(created) {
                	// Readable and executable by every user, and writable by the owner only.
                	libFile.setReadable(true, false);
                	libFile.setExecutable(true, false);
                	libFile.setWritable(true);
                	break;
                }
            }
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                	
                }
            }
        }
    }

    private static void copyStream(InputStream source, OutputStream dest)
            throws IOException {
    	
        byte[] buf = new byte[BUFFER_SIZE];
        int len;
        
        while ((len = source.read(buf)) != -1) {
            dest.write(buf, 0, len);
        }
    }

    /**
     * Null is skipped and close errors are ignored, so a failing input close never stops the
     * output close.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            
        }
    }
    
    /**
     * Unchecked, with the zip entry path as its message.
     */
    private static class MissingLibraryException extends RuntimeException {
    	
        public MissingLibraryException(String name) {
            super(name);
        }
    }
}
