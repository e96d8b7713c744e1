/*
 * Loads an AES-encrypted JSON file from the app's assets and returns it as a JSONObject.
 * readJsonAsset opens the asset, and parseEncryptedJson reads all of its bytes with readFully.
 * decryptAes then decrypts them in CBC mode with PKCS5 padding, using a fixed key and IV, and the
 * result is parsed as UTF-8 text. The stream is closed in a finally block whether or not
 * decryption succeeds, and any failure along the way yields an empty JSONObject rather than an
 * exception.
 */
package co.mellevel.lib.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

class AssetJsonReader {

    /**
     * Closes the stream if it is non-null and swallows any Throwable from close, so cleanup in a
     * finally block cannot replace the exception already being thrown.
     */
    private static void closeQuietly(Closeable inputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The key string's UTF-8 bytes are used directly as the AES key, so their length must be a
     * valid AES key size (16, 24 or 32 bytes) or init throws InvalidKeyException. The IV is a
     * fixed 16-byte string.
     */
    private static String decryptAes(byte[] encrypted, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec keyspec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        IvParameterSpec iv = new IvParameterSpec("9a7acdc12b0df8f0".getBytes("UTF-8"));

        cipher.init(Cipher.DECRYPT_MODE, keyspec, iv);

        byte[] decrypted = cipher.doFinal(encrypted);

        return new String(decrypted, "UTF-8");
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1; an empty stream gives an empty
     * array.
     */
    private static byte[] readFully(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];

        while (true) {
            int readed = is.read(buf);

            if (-1 == readed) {
                break;
            }

            bos.write(buf, 0, readed);
        }

        return bos.toByteArray();
    }

    private static JSONObject parseEncryptedJson(InputStream input) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        try {
            byte[] encrypted = readFully(input);
            String content = decryptAes(encrypted, "ASSET_AES_KEY_PLACEHOLDER");
            return new JSONObject(content);
        } finally {
            if (null != input) {
                closeQuietly(input);
            }
        }
    }


    private static void onAssetMissing(Context context, String assetName) {

    }

    static JSONObject readJsonAsset(Context context, String assetName) {

        try {
            return parseEncryptedJson(context.getResources().getAssets().open(assetName));
        } catch (Throwable e1) {
            e1.printStackTrace();
            onAssetMissing(context, assetName);
            return new JSONObject();
        }

    }
}
