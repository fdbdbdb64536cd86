/*
 * Makes an AES-encrypted copy of the app's email.db database on external storage and restores the
 * database from that copy. The no-argument backup and restore check that external storage is
 * mounted, then pass the fixed database path to the path-taking versions, which stream bytes
 * through a DesEncrypter built from one shared passphrase. Every outcome comes back as a readable
 * message string rather than an exception.
 */
package com.eltatec.emailmepro.common;

import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

public class BackupManager {

	/**
	 * Returns the message from the private backup, or the storage message without touching any
	 * file when external storage is not mounted.
	 */
	public static String backup() {
		
		String response;
		
		if (Utils.isSdCardAvailable() == false) {
			response = "SD card is not available";
		} else {
			response = backup("/data/com.eltatec.emailmepro/databases/email.db");
		}
		
		return response;
	}
	
	public static String restore() {
		
		String response;
		
		if (Utils.isSdCardAvailable() == false) {
			response = "SD card is not available";
		} else {
			response = restore("/data/com.eltatec.emailmepro/databases/email.db");
		}
				
		return response;
	}
	
    /**
     * fileName is appended to Environment.getDataDirectory() to find the source; the copy keeps
     * only the last segment, email.db, in a backup folder on external storage. A missing source
     * returns a failure message before any folder is made.
     */
    private static String backup(String fileName) {
    	
        String result = "Backup successful";

        File dbFile = new File(Environment.getDataDirectory() + fileName);
        
        if (dbFile.exists()) {        

        	File exportDir = new File(Environment.getExternalStorageDirectory(), "data/com.eltatec.emailmepro/backup/");
        	if (!exportDir.exists()) {
        		exportDir.mkdirs();
        	}
        	
        	File file = new File(exportDir, dbFile.getName());
        	InputStream in = null;
        	OutputStream out = null;
        	
        	try {
        		file.createNewFile();
        		
	    	    // Restore builds its encrypter from this same passphrase; a different one would
	    	    // derive a different key and the backup could not be decrypted.
	    	    DesEncrypter encrypter = new DesEncrypter("YOUR_BACKUP_PASSPHRASE");
	    	    in = new FileInputStream(dbFile);
	    	    out = new FileOutputStream(file);
	    	    encrypter.encrypt(in, out);
	    	    
        	} catch(IOException ex) {
        		Utils.LogError(ex.getMessage(), ex);
        		result = "Backup failed: " + ex.getMessage();
        	} catch(GeneralSecurityException ex) {
        		Utils.LogError(ex.getMessage(), ex);
        		result = "Backup failed: " + ex.getMessage();
        	} finally {
        		// Both streams are closed here whether or not encryption failed; close logs its
        		// own errors so the second call still runs.
        		close(in);
        		close(out);
        	}
        	
        } else {
        	result = "Backup failed: no data was found";
        }
    	        	        
        return result;
    }
    
    /**
     * Writes the decrypted backup over the live database file, creating it if absent. When no
     * backup file exists, the database is left as it was and a not-found message is returned.
     */
    public static String restore(String fileName) {
    	
        String result = "Restore successful";

        File dbFile = new File(Environment.getDataDirectory() + fileName);
        File exportDir = new File(Environment.getExternalStorageDirectory(), "data/com.eltatec.emailmepro/backup/");
        File file = new File(exportDir, dbFile.getName());
        
        InputStream in = null;
        OutputStream out = null;
        
    	try {
    		
    		if (file.exists()) {
    			dbFile.createNewFile();
	    	    
    			DesEncrypter encrypter = new DesEncrypter("YOUR_BACKUP_PASSPHRASE");
    			in = new FileInputStream(file);
    			out = new FileOutputStream(dbFile);
	    	    encrypter.decrypt(in, out);
    			
    		} else {
    			result = "No backup was found";
    		}
        	
    	} catch(IOException ex) {
    		Utils.LogError(ex.getMessage(), ex);
    		result = "Restore failed: " + ex.getMessage();
    	} catch(GeneralSecurityException ex) {
    		Utils.LogError(ex.getMessage(), ex);
    		result = "Restore failed: " + ex.getMessage();
    	} finally {
    		close(in);
    		close(out);
    	}
    	
    	return result;
    }
    
    /**
     * Logs and swallows close failures, so a failed input close does not stop the output from
     * being closed.
     */
    private static void close(Closeable stream) {
    	try {
    		if (stream != null) {
    			stream.close();
    		}
    	} catch(IOException ex) {
    		Utils.LogError(ex.getMessage(), ex);
    	}
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        
        while (true) {
            int read = in.read(buffer);
            
            if (read == -1)
                break;
            else
            	out.write(buffer, 0, read);
        }
    }
}
