/*
 * Loads the Aspose.Slides license from the classpath, where it may be stored encrypted. The
 * encrypt and decrypt wrappers form a matched pair: writing passes bytes through MIME Base64 and
 * then AES with the built-in key, and reading reverses both steps, so data written through encrypt
 * can be read back through decrypt.
 */
package com.lanvebex.issues.utils;

import com.aspose.slides.License;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class AsposeLicense {

    static License sildesLic;
    private static final String   CIPHER_TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String   KEY_ALGORITHM = "AES";
    private static final String   KEY = "REPLACE_WITH_BASE64_AES_KEY";
    static Boolean isLicensed = null;

    public static OutputStream encrypt(OutputStream outputStream) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        Key key = new SecretKeySpec(Base64.getMimeDecoder().decode(KEY), KEY_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        // The caller must close the returned stream so the cipher writes its final padded block.
        return Base64.getMimeEncoder().wrap(new CipherOutputStream(outputStream, cipher));
    }

    public static InputStream decrypt(InputStream inputStream) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        Key key = new SecretKeySpec(Base64.getMimeDecoder().decode(KEY), KEY_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);

        return Base64.getMimeDecoder().wrap(new CipherInputStream(inputStream, cipher));
    }

    public static InputStream getLicenseInputStream(String licensePath) throws GeneralSecurityException {
        AsposeLicense cipher = new AsposeLicense();

        InputStream is = cipher.getClass().getClassLoader().getResourceAsStream(licensePath);
        // Only paths ending in .enc are decrypted; other resources are returned as loaded.
        if(licensePath.endsWith(".enc")) {
            if (is != null){
                is = decrypt(is);
            }else {
                is = cipher.getClass().getClassLoader().getResourceAsStream(licensePath);
            }
        }

        return is;
    }


    public static void checkSlidesLicense() throws Exception {

        try (InputStream is = getLicenseInputStream("/com/lanvebex/licenses/Aspose.Slides.lic.enc")){
            sildesLic = new License();
            // The try-with-resources closes the stream once setLicense has read it, and any
            // failure is rethrown to the caller.
            sildesLic.setLicense(is);

        }catch (Exception e){

            throw e;
        }
    }
}
