/*
 * Resolves a device identifier, and any stored copy takes priority. The order is: a file under the
 * shared Documents/SdkFile folder, then a copy in the app's external Documents folder, then the
 * OAID, IMEI, Android ID, and last a generated UUID. Any newly chosen value is written to both
 * files, so the next call returns it from the first file. OAIDInit runs OaidHelper on the calling
 * thread. The OAID fallback only helps if that run has already stored a value.
 */
package com.galravex.lib.util.deviceutils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.oaid.OAIDConstants;
import com.galravex.lib.oaid.OaidHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Objects;
import java.util.UUID;

public class SystemInfoUtils {
    private final static String TAG = "SystemInfoUtils";

    /**
     * Overwritten on every getDeviceId call; it is never read as a cache.
     */
    private static String mDeviceId = "";

    public static String getDeviceId(Context context) {
        // A value read from a file is returned without being saved again.
        mDeviceId = getExternalSaveDeviceId(context);
        if (!TextUtils.isEmpty(mDeviceId)) {
            return mDeviceId;
        }
        mDeviceId = getSelfSaveDeviceId(context);
        if (!TextUtils.isEmpty(mDeviceId)) {
            return mDeviceId;
        }
        mDeviceId = OAIDConstants.OAID;
        if (!TextUtils.isEmpty(mDeviceId)) {
            saveDeviceId(mDeviceId, context);
            return mDeviceId;
        }
        mDeviceId = HttpConstant.IMEI;
        if (!TextUtils.isEmpty(mDeviceId)) {
            saveDeviceId(mDeviceId, context);
            return mDeviceId;
        }
        mDeviceId =  GMDeviceUtils.getAndroidID(context);
        if (!TextUtils.isEmpty(mDeviceId)) {
            saveDeviceId(mDeviceId, context);
            return mDeviceId;
        }
        mDeviceId = getRandomId();
        saveDeviceId(mDeviceId, context);
        return mDeviceId;
    }

    /** OAID的初始化*/
    public static void OAIDInit(Context context, String file) {
        // run() is called directly rather than on a new thread, so the caller blocks through SDK
        // setup.
        OaidHelper.getInstance(context,file).run();
    }

    /**
     * The high 64 bits come from the hash of the summed name lengths plus the fingerprint, and the
     * low bits come from the current time in milliseconds. For example, BOARD "abc", BRAND "xy"
     * and MODEL "m1" give "7" plus the fingerprint.
     */
    public static String getRandomId(){
        String devIDShort = String.valueOf(Build.BOARD.length()
                + Build.BRAND.length()
                + Build.MODEL.length());
        devIDShort += Build.FINGERPRINT;
        return new UUID(devIDShort.hashCode(), System.currentTimeMillis()).toString();
    }

    public static void saveDeviceId(String phoneId, Context context){
        try {
            // 在外部存储 Documents/SdkFile 目录下保存设备 ID 文件
            File sdkFile = new File(getDocumentsPath(context) , "/SdkFile");
            if (!sdkFile.exists()) {
                sdkFile.mkdirs();
            }
            sdkFile = new File(getDocumentsPath(context)  + "/SdkFile/" + HttpConstant.SDK_PACK_NAME + "_sdkFile.txt");
            if (!sdkFile.exists()) {
                sdkFile.createNewFile();
            }
            // 写入
            FileWriter fileWriter = new FileWriter(sdkFile);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(phoneId);
            bufferedWriter.flush();
            // The flush above writes the data before the underlying writer is closed.
            fileWriter.close();
            bufferedWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            File sdkFile;
            sdkFile = new File(getSelfPath(context) + "/" + HttpConstant.SDK_PACK_NAME + "_sdkFile.txt");
            if (!sdkFile.exists()) {
                sdkFile.createNewFile();
            }
            // 写入
            FileWriter fileWriter = new FileWriter(sdkFile);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(phoneId);
            bufferedWriter.flush();
            fileWriter.close();
            bufferedWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getExternalSaveDeviceId(Context context) {
        try {
            File sdkFile;
            String deviceId = "";
            // The whole file content is returned as is, including any whitespace. A missing file
            // yields an empty string.
            sdkFile = new File(getDocumentsPath(context), "/SdkFile/" + HttpConstant.SDK_PACK_NAME + "_sdkFile.txt");
            StringBuilder sb = new StringBuilder();
            if (sdkFile.exists()) {
                FileReader fileReader = new FileReader(sdkFile);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                // The 10-char buffer is refilled until end of file, so the ID length is not
                // limited.
                char[] buffer = new char[10];
                int length = -1;
                while ((length = bufferedReader.read(buffer)) != -1) {
                    sb.append(buffer, 0, length);
                }
                fileReader.close();
                bufferedReader.close();
                deviceId = sb.toString();
            }
            return deviceId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getSelfSaveDeviceId(Context context) {
        try {
            File sdkFile;
            String deviceId = "";
            sdkFile = new File(getSelfPath(context), HttpConstant.SDK_PACK_NAME + "_sdkFile.txt");
            StringBuilder sb = new StringBuilder();
            if (sdkFile.exists()) {
                FileReader fileReader = new FileReader(sdkFile);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                char[] buffer = new char[10];
                int length = -1;
                while ((length = bufferedReader.read(buffer)) != -1) {
                    sb.append(buffer, 0, length);
                }
                fileReader.close();
                bufferedReader.close();
                deviceId = sb.toString();
            }
            return deviceId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    private static String getDocumentsPath(Context context) {

        // getExternalFilesDir returns null when external storage is unavailable. requireNonNull
        // then throws, and the callers' catch blocks handle it.
        File outFile = context.getExternalFilesDir(null);
        // Climbs the parent folders until the path no longer contains "/Android". For example,
        // /storage/emulated/0/Android/data/pkg/files becomes /storage/emulated/0, and "/Documents"
        // is then appended.
        do {
            outFile = Objects.requireNonNull(outFile).getParentFile();
        } while (Objects.requireNonNull(outFile).getAbsolutePath().contains("/Android"));
        return Objects.requireNonNull(outFile).getAbsolutePath() + "/" +  Environment.DIRECTORY_DOCUMENTS;

    }

    public static String getSelfPath(Context context){
        // A null directory throws here. Each caller in this class catches it and treats it as no
        // stored ID.
        return context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
    }
}
