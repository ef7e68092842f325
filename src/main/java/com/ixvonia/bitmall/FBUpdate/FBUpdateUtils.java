/*
 * Checks a remote endpoint for a newer JavaScript bundle, then downloads, decrypts, verifies and
 * unzips it into app storage. getNewBundleInfo posts a JSON request carrying the stored file
 * version and reads the reply's data object. Only when every field passes and the version differs
 * does it call downloadBundle, and only on success does it save the new version to shared
 * preferences. downloadBundle streams the body through the cipher from getDecryptInstant into a
 * temporary file, hashes the bytes as received, then extracts the archive. getStoragePath and
 * newBundlePath give the directory and the main.jsbundle path that isNewBundleExsit tests.
 */
package com.ixvonia.bitmall.FBUpdate;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.ixvonia.bitmall.MainActivity;
import com.ixvonia.bitmall.util.SharedPreferencesUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class FBUpdateUtils {

    private static FBUpdateUtils instance = null ;

    static {
        instance = new FBUpdateUtils();
    }

    private FBUpdateUtils() {

    }

    public FBUpdateUtils getInstance() {
        return instance;
    }

    /**
     * Returns true only after a differing version has been downloaded, verified, extracted and
     * stored; every failure inside the request path is caught and ends in false.
     */
    public static boolean getNewBundleInfo(String storageDir, Context context) throws Exception {

        URL destUrl = null;

        try {
            // The endpoint comes from the "updateUrl" preference, with a built-in fallback; a
            // malformed value is only logged, destUrl stays null and the method returns false.
            destUrl = new URL(SharedPreferencesUtils.getString(context, "updateUrl", "https://api.example/interface.php"));
        } catch (MalformedURLException e) {
            Log.e("GetBundleInfo", "MalformedURLException");
        }

        if (destUrl != null) {
            try {
                HttpURLConnection reqConn = (HttpURLConnection) destUrl.openConnection();
                reqConn.setDoInput(true);
                // setDoOutput is required to write the JSON request body; the body is sent as a
                // POST.
                reqConn.setDoOutput(true);
                reqConn.setUseCaches(false);
                reqConn.setRequestProperty("Content-Type", "application/json");
                reqConn.setRequestMethod("POST");
                // connect
                reqConn.connect();

                JSONObject jsonParam = new JSONObject();

                JSONObject paraJson = new JSONObject();
                paraJson.put("bundleId", "com.ixvonia.FlowShare");
                paraJson.put("appVersion", "2.2.0");
                paraJson.put("platform", "android");
                // The version sent here is the same stored value compared against the reply below,
                // so the server can judge whether an update applies.
                paraJson.put("fileVersion", SharedPreferencesUtils.getString(context,
                        MainActivity.DEFAULT_FILE_VERSION_NAME, MainActivity.DEFAULT_FILE_VERSION));

                JSONObject interfaceJson = new JSONObject();
                interfaceJson.put("interfaceName", "Bitmall_GetAppUpdateFile");
                interfaceJson.put("para",paraJson);

                jsonParam.put("version", "1.0");
                jsonParam.put("caller", "moa");
                jsonParam.put("callee", "moa");
                jsonParam.put("password", "YOUR_PASSWORD");
                jsonParam.put("eventId", "100");
                jsonParam.put("timestamp", "1447814579");
                jsonParam.put("interface", interfaceJson);

                // The body is written as UTF-8 and the writer closed before the response is read.
                OutputStreamWriter writer = new OutputStreamWriter(reqConn.getOutputStream(),"UTF-8");
                writer.write(jsonParam.toString());
                writer.flush();
                writer.close();//close

                // The reply lines are concatenated without separators, which is harmless for JSON
                // text.
                BufferedReader reader = new BufferedReader(new InputStreamReader(reqConn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                reqConn.disconnect();
                JSONObject res = new JSONObject(response.toString());

                // A missing or non-object "data" throws JSONException, which the catch below turns
                // into false.
                JSONObject data_res = res.getJSONObject("data");

                if (data_res==null) {
                    return false;
                }

                String bundleUrl = data_res.getString("fileUrl");
                if(bundleUrl.length()==0) {
                    return false;
                }
                bundleUrl = bundleUrl.replace("{","");
                bundleUrl = bundleUrl.replace("}", "");
                String md5Key = data_res.getString("fileMd5");
                if(md5Key.length()==0) {
                    return false;
                }
                // Any isUpdate value other than exactly 1 means no update.
                int isUpdateable = data_res.getInt("isUpdate");
                if(isUpdateable!=1) {
                    return false;
                }
                // initKey is later appended to a fixed prefix to derive the AES key.
                String fileInitKey = data_res.getString("initKey");
                if(fileInitKey.length()==0) {
                    return false;
                }
                String fileVersion = data_res.getString("fileVersion");
                if(fileVersion == null || fileVersion.equals("")) {
                    return false;
                }

                // Short-circuiting means a download only happens for a different version, and the
                // preference changes only after downloadBundle succeeds, so a failed attempt is
                // retried on the next call.
                if(!fileVersion.equals(SharedPreferencesUtils.getString(context,
                        MainActivity.DEFAULT_FILE_VERSION_NAME, MainActivity.DEFAULT_FILE_VERSION))
                        && downloadBundle(bundleUrl, md5Key, fileInitKey, storageDir)) {
                    SharedPreferencesUtils.putString(context, MainActivity.DEFAULT_FILE_VERSION_NAME,
                            fileVersion);
                    return true;
                }

            } catch (Exception e) {
                System.out.println("IOException:" + e);
            }
        }
        return false;
    }

    /**
     * Decrypts the download into storageDir/downloadBundle_dec, overwritten on each call, and
     * unzips it into storageDir; true only when the MD5 matches and extraction finishes.
     */
    private static boolean downloadBundle(String urlStr, String fileMd5, String initKey, String storageDir) throws Exception {
        MessageDigest digest ;
        URL url = null;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            Log.e("downloadBundle", "MalformedURLException");
        }
        String md5String = null;

        File storageFile = new File(storageDir);
        if (!storageFile.exists()) {
            storageFile.mkdirs();
        }
        String outputFile = storageDir + "/"+"downloadBundle_dec";  //download file save full path

        // If URL parsing failed, url is null, openConnection throws inside the try, md5String
        // stays null and the check below returns false.
        if (urlStr != null) {
            try {
                HttpURLConnection reqConn = (HttpURLConnection) url.openConnection();
                reqConn.connect();
                reqConn.getContentLength();
                BufferedInputStream in = new BufferedInputStream(reqConn.getInputStream());
                FileOutputStream outStream = new FileOutputStream(outputFile);
                Cipher cipher_DEC = getDecryptInstant(initKey);
                digest = MessageDigest.getInstance("MD5");
                byte[] data = new byte[1024];
                byte[] outData ;
                int count;
                // Each chunk is hashed before decryption, so fileMd5 must be the MD5 of the
                // encrypted bytes as served. cipher.update may return an empty array while it
                // holds a partial 16-byte block.
                while ((count = in.read(data)) != -1) {
                    digest.update(data,0,count);
                    outData = cipher_DEC.update(data,0,count);
                    outStream.write(outData);
                }
                // With NoPadding, doFinal throws when the total length is not a multiple of 16,
                // e.g. 1030 bytes leaves 6 over; the catch then leaves md5String null.
                outData = cipher_DEC.doFinal();
                outStream.write(outData);
                outStream.flush();
                outStream.close();
                in.close();
                md5String = FBMD5.getString(digest.digest());
            } catch (Exception e) {
                System.out.println("IOException:" + e);
            }
        }

        // equalsIgnoreCase with a null md5String is false, so any download or decryption failure
        // stops here before unzipping.
        if (!fileMd5.equalsIgnoreCase(md5String)) {
            return false;
        }

        try {
            FileInputStream fis = new FileInputStream(outputFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;

            int count;
            byte[] buffer = new byte[1024];
            // The trailing separator stops a sibling such as "/data/dir2" from matching the prefix
            // "/data/dir/"; an entry "../x" resolves outside and is skipped.
            String rootPath = new File(storageDir).getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {

                String filename = ze.getName();
                String unzipFile = storageDir + "/" + filename;

                // skip entries that would land outside storageDir
                if (!new File(unzipFile).getCanonicalPath().startsWith(rootPath)) {
                    continue;
                }

                if (ze.isDirectory()) {
                    File fmd = new File(unzipFile);
                    fmd.mkdirs();
                    continue;
                }

                // An existing file of the same name is overwritten; zis.read returns -1 at the end
                // of the current entry, not the archive.
                FileOutputStream fout = new FileOutputStream(unzipFile);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
        } catch (Exception e) {
            System.out.println("unzip exception:" + e);
            // Files extracted before the failure stay on disk.
            return false;
        }

        return true;
    }

    /**
     * True only for MEDIA_MOUNTED; states such as read-only mounted give false.
     */
    public static boolean hasSDCardMounted() {
        String st = Environment.getExternalStorageState();
        if (st == null) {
            return false;
        }
        if (st.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the app-specific external Downloads directory when external storage is mounted,
     * otherwise the internal files directory.
     */
    public static String getStoragePath(Context context) {
        File fileRoot ;
        if (FBUpdateUtils.hasSDCardMounted()) {
            fileRoot = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        } else {
            // flash root
            fileRoot = context.getFilesDir();
        }

        return fileRoot.getAbsolutePath();
    }

    /**
     * Derives a 128-bit AES key by seeding a SHA1PRNG instance and letting KeyGenerator draw the
     * key bytes from it.
     */
    private static byte[] getRawKey(byte[] seed) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        sr.setSeed(seed);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        return skey.getEncoded();
    }

    /**
     * The MD5 of a fixed prefix plus key gives exactly 16 bytes, an AES-128 key. ECB with
     * NoPadding means input must be a whole number of 16-byte blocks and no padding is removed.
     * getBytes uses the platform default charset.
     */
    public static Cipher getDecryptInstant(String key) throws Exception
    {

        String keySec = "YOUR_KEY_SEED"+key;
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] dKey = md5.digest(keySec.getBytes());
        SecretKeySpec skeySpec = new SecretKeySpec(dKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        return cipher;
    }

    /**
     * Only tests that the file exists, not that it is complete or valid.
     */
    public static boolean isNewBundleExsit(Context context) {
        File fd = new File(newBundlePath(context));
        return fd.exists();
    }

    public static String newBundlePath(Context context) {
        return FBUpdateUtils.getStoragePath(context)+"/main.jsbundle";
    }
}
