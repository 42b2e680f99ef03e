/*
 * Gets the OAID once for each run() call and reports it through the stored callback. It skips all
 * work on emulators. Otherwise it loads the native library that SoChecker names, then probes the
 * SDK classes by name to choose an OaidVar variant. If MdidSdkHelper exposes InitCert, it loads
 * the asset certificate and marks the variant V26_. When both the listener and helper classes
 * exist, it wraps the listener in a proxy backed by InvocationHandlerHelper and calls InitSdk. If
 * not, it falls back to DeviceIDManager. The callback must be set before run(), because the proxy
 * handler copies it when the handler is created.
 */
package com.galravex.lib.oaid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galravex.lib.util.EmulatorUtils;
import com.galravex.lib.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class OaidHelper implements Runnable {

    private final static String TAG = "OaidHelper--->";

    private String mFileName;

    private Context mContext;

    private static OaidHelper oaidInstance;

    private OAIDGotCallback oaidGotCallback;

    public interface OAIDGotCallback {
        void receiveOAID(String oaid);
    }

    private OaidHelper(Context context, String file) {
        mContext = context;
        mFileName = file;
    }

    /**
     * Only the first call builds the instance; later calls ignore their context and file arguments
     * and return that first instance.
     */
    public static OaidHelper getInstance(Context context, String file) {
        if (oaidInstance == null) {
            oaidInstance = new OaidHelper(context,file);
        }
        return oaidInstance;
    }

    @Override
    public void run() {
        if (mContext == null) {
            Log.e(TAG, "context is null! app may be destroyed");
            return;
        }

        // 模拟器 不再去透过Oaid框架获取OAID
        if (EmulatorUtils.isEmulator()) {
            if (oaidGotCallback != null) {
                oaidGotCallback.receiveOAID(OAIDConstants.OAID);
            }
            return;
        }

        // so 文件检测
        String soName = new SoChecker().checkSo(mContext);

        // No library is loaded when SoChecker returns an empty name. An UnsatisfiedLinkError from
        // a missing library is not caught in this method.
        if (!TextUtils.isEmpty(soName))
            System.loadLibrary(soName);

        // The default assumes the newer listener package. It becomes V13_V21 when only the older
        // package is found, and V26_ below when InitCert exists, so V26_ wins.
        OaidVar oaidVar = OaidVar.V22_V25;

        Class identifierListenerClass = null;
        try {
            identifierListenerClass = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
        } catch (Exception e) {
            try {
                identifierListenerClass = Class.forName("com.bun.supplier.IIdentifierListener");
                oaidVar = OaidVar.V13_V21;
            } catch (ClassNotFoundException e2) {
                identifierListenerClass = null;
            }
        }

        Class miitHelperClass = null;
        try {
            miitHelperClass = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (miitHelperClass != null) {

            //读取证书
            try {
                Method initCert = miitHelperClass.getMethod("InitCert", Context.class, String.class);
                // getMethod throws NoSuchMethodException instead of returning null. That exception
                // is caught silently and leaves oaidVar unchanged.
                if (initCert != null) {
                    oaidVar = OaidVar.V26_;
                    // InitCert is static, so the receiver is null. If reading the asset failed,
                    // the certificate text is an empty string.
                    initCert.invoke(null, mContext, OaidHelper.loadPemFromAssetFile(mContext, mFileName));
                }
            } catch (IllegalAccessException e) {
                Log.e(TAG, e.getMessage() + " oaid读取证书失败");
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
                Log.e(TAG, e.getMessage() + " oaid读取证书失败");
            }
        }

        if (identifierListenerClass != null && miitHelperClass != null) {
            try {
                // Only V13_V21 needs JLibrary.InitEntry before InitSdk; the other variants skip
                // this step.
                switch (oaidVar) {
                    case V13_V21:
                        Class jLibraryClass = Class.forName("com.bun.miitmdid.core.JLibrary");
                        Method initEntryMethod = jLibraryClass.getMethod("InitEntry", Context.class);
                        initEntryMethod.invoke(null, mContext);
                        break;
                }

                // 动态代理 IIdentifierListener，以便支持不同版本的 SDK
                Object identifierListenerProxy =
                        Proxy.newProxyInstance(identifierListenerClass.getClassLoader(),
                                new Class[]{
                                        identifierListenerClass
                                }, new InvocationHandlerHelper(mContext,oaidVar,getOaidGotCallback()));

                int errCode = 0;
                // The three-argument InitSdk is tried first. If looking it up or calling it
                // throws, the six-argument form is tried with four true flags. If that also
                // throws, the outer catch reports the stored OAID.
                try {
                    Method initSdkMethod = miitHelperClass.getMethod("InitSdk", Context.class, boolean.class
                            , identifierListenerClass);
                    errCode = (Integer) initSdkMethod.invoke(null, mContext, true, identifierListenerProxy);
                } catch (Exception e) {
                    // 另一种 InitSdk 签名
                    errCode = (Integer) miitHelperClass.getMethod("InitSdk", Context.class, boolean.class,
                            boolean.class,
                            boolean.class, boolean.class, identifierListenerClass).invoke(null, mContext, true, true, true, true, identifierListenerProxy);
                    // On this path the callback fires at once with the stored OAID, and the proxy
                    // may call it again later with a fresh value. The receiver can therefore get
                    // two calls.
                    if (oaidGotCallback != null) {
                        oaidGotCallback.receiveOAID(OAIDConstants.OAID);
                    }
                }

                // The code is only logged; no branch changes what happens next.
                if (errCode == 1008612) {
                    Log.e(TAG, "不支持的设备");
                } else if (errCode == 1008613) {
                    Log.e(TAG, "加载配置文件出错");
                } else if (errCode == 1008611) {
                    Log.e(TAG,"不支持的设备厂商");
                } else if (errCode == 1008615) {
                    Log.e(TAG,"反射调用出错");
                } else if (errCode == 1008616) {
                    Log.e(TAG,"oaid证书异常");
                } else if (errCode == 1008614) {
                    Log.e(TAG,"获取接口是异步的，结果会在回调中返回，执行的回调可能在工作线程!!!");
                } else if (errCode == 1008610) {
                    Log.e(TAG,"oaid INIT_INFO_RESULT_OK");
                } else {
                    Log.e(TAG,"unknown code of msa init:" + errCode);
                }

            } catch (Throwable e) {
                e.printStackTrace();
                if (oaidGotCallback != null) {
                    oaidGotCallback.receiveOAID(OAIDConstants.OAID);
                }
            }
        } else {
            // No MSA SDK classes were found. If DeviceIDManager reports no support, no callback is
            // made at all.
            OAIDConstants.isSupportOaid = DeviceIDManager.supportedOAID(mContext);
            if (OAIDConstants.isSupportOaid)
                DeviceIDManager.getOAID(mContext, new IGetter() {
                    @Override
                    public void onOAIDGetComplete(String s) {
                        String oaid = s;

                        String tempOaidStr = StringUtil.filter(s);
                        // This is the same placeholder rule as in InvocationHandlerHelper: an
                        // empty, "0" or "0-" filtered value clears the OAID.
                        if (TextUtils.isEmpty(tempOaidStr) || "0".equals(tempOaidStr) || "0-".equals(tempOaidStr)) {
                            oaid = "";
                        }
                        OAIDConstants.OAID = oaid;

                        Log.e(TAG, "获取OAID" + s);

                        if (oaidGotCallback != null)
                           oaidGotCallback.receiveOAID(OAIDConstants.OAID);
                    }

                    @Override
                    public void onOAIDGetError(Exception e) {
                        Log.e(TAG, "获取OAID---onOAIDGetError:" + e);
                        if (oaidGotCallback != null)
                            oaidGotCallback.receiveOAID(OAIDConstants.OAID);
                    }
                });
        }
    }

    /**
     * Reads the asset line by line and joins the lines with '\n', so a trailing newline is always
     * added. For example, "A\nB" becomes "A\nB\n". An IOException yields an empty string, and the
     * stream is closed in finally.
     */
    public static String loadPemFromAssetFile(Context ctx, String assetName) {
        InputStream in = null;
        try {
            in = ctx.getAssets().open(assetName);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuilder total = new StringBuilder();
            for (line = br.readLine(); line != null; line = br.readLine()) {
                total.append(line).append('\n');
            }
            return total.toString();
        } catch (IOException e) {
            Log.e(TAG,"loadPemFromAssetFile failed");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return "";
    }

    public OAIDGotCallback getOaidGotCallback() {
        return oaidGotCallback;
    }

    public void setOaidGotCallback(OAIDGotCallback callback) {
        this.oaidGotCallback = callback;
    }
}
