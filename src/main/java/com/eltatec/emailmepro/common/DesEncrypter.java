package com.eltatec.emailmepro.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts byte streams with AES in CBC mode, using a key derived from a passphrase.
 * The constructor derives the key once and prepares one cipher per direction; encrypt and decrypt
 * then move data in 1024-byte chunks through a shared buffer and close the output when done.
 */
public class DesEncrypter {
    Cipher ecipher;

    Cipher dcipher;

    /**
     * Both methods use this buffer, so one instance should not run encrypt and decrypt at the same
     * time.
     */
    byte[] buf = new byte[1024];

    DesEncrypter(String passPhrase) throws GeneralSecurityException {
        
    	String salt = "YOUR_SALT_HERE";
    	
        // Derives a 256-bit key from the passphrase and a fixed salt with 1000 iterations; the
        // same passphrase always gives the same key, which lets decrypt read what encrypt wrote.
        PBEKeySpec pbeKeySpec = new PBEKeySpec(passPhrase.toCharArray(), salt.getBytes(), PBE_ITERATION_COUNT, 256);
    
        SecretKeyFactory factory = SecretKeyFactory.getInstance(PBE_ALGORITHM);
        
        SecretKey tmp = factory.generateSecret(pbeKeySpec);
        // Rewraps the derived bytes as a plain AES key for the AES/CBC cipher.
        SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
        
        // Both ciphers use this fixed 16-byte IV; decryption only works with the IV that
        // encryption used.
        AlgorithmParameterSpec paramSpec = new IvParameterSpec( new byte[] {-114, 18, 57, -100, 7, 114, 111, 90, -114, 18, 57, -100, 7, 114, 111, 90} );
	
        ecipher = Cipher.getInstance(CIPHER_ALGORITHM);
        dcipher = Cipher.getInstance(CIPHER_ALGORITHM);

        ecipher.init(Cipher.ENCRYPT_MODE, secret, paramSpec);
        dcipher.init(Cipher.DECRYPT_MODE, secret, paramSpec);

    }

    public void encrypt(InputStream in, OutputStream out) throws IOException {
        OutputStream cout = new CipherOutputStream(out, ecipher);

        int numRead = 0;
        while ((numRead = in.read(buf)) >= 0) {
            cout.write(buf, 0, numRead);
        }
        
        // Closing finishes the cipher and writes the last padded block; it also closes out.
        cout.close();
    }

    public void decrypt(InputStream in, OutputStream out) throws IOException {
        InputStream cin = new CipherInputStream(in, dcipher);
        	
        int numRead = 0;
        while ((numRead = cin.read(buf)) >= 0) {
            out.write(buf, 0, numRead);
        }
        
        // Closes the caller's output stream but leaves the input open.
        out.close();
    }

    private static final String PBE_ALGORITHM = "PBEWithSHA256And256BitAES-CBC-BC";
    public static final int PBE_ITERATION_COUNT = 1000;
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
}
