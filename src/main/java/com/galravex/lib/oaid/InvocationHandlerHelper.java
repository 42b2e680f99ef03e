/*
 * Reads the OAID when the identifier SDK calls its listener, which is a dynamic proxy that sends
 * every method call here. The supplier object is taken from the call arguments and queried by
 * reflection. The OAID and the support flag go into the static fields of OAIDConstants, and the
 * OAID is then passed to the callback. If any step throws, the callback gets whatever
 * OAIDConstants.OAID already held.
 */
package com.galravex.lib.oaid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galravex.lib.util.StringUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class InvocationHandlerHelper implements InvocationHandler {

    private final static String TAG = "OaidHelper--->";

    private Context mContext;

    private OaidHelper.OAIDGotCallback mOaidGotCallback;

    private OaidVar oaidVar;

    public InvocationHandlerHelper(Context context,OaidVar oaidVar, OaidHelper.OAIDGotCallback mOaidGotCallback) {
        this.mContext = context;
        this.oaidVar = oaidVar;
        this.mOaidGotCallback = mOaidGotCallback;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String oaid = "";

        // 获取 supplier
        try {
            // Where the supplier sits depends on the variant: V26_ passes it first, and the others
            // pass it second. For example, a (boolean, supplier) call yields args[1]. A call with
            // fewer arguments throws here and ends in the outer catch.
            Object supplier = oaidVar == OaidVar.V26_ ? args[0] : args[1];
            Class supplierClass = supplier.getClass();
            // 获取 OAID
            Method getOAID = supplierClass.getMethod("getOAID");
            oaid = (String) getOAID.invoke(supplier);

            Method isSupported = supplierClass.getMethod("isSupported");
            boolean support = (Boolean) isSupported.invoke(supplier);

            // The result is thrown away; the call only checks that the method can be invoked, and
            // a missing method is ignored.
            try {
                Method isLimited = supplierClass.getMethod("isLimited");
                isLimited.invoke(supplier);
            } catch (Exception e) {
                // 接口可能不存在，忽略
            }

            OAIDConstants.isSupportOaid = support;

            Log.e(TAG, "获取OAID:" + oaid + ",isSupported:" + support);

            String tempOaidStr = StringUtil.filter(oaid);
            // Only the filtered text decides whether the value is a placeholder; when it passes,
            // the unfiltered oaid is what gets stored.
            if (TextUtils.isEmpty(tempOaidStr) || "0".equals(tempOaidStr) || "0-".equals(tempOaidStr)) {
                oaid = "";
            }
            OAIDConstants.OAID = oaid;

            if (mOaidGotCallback != null) {
                mOaidGotCallback.receiveOAID(oaid);
            }
        } catch (Throwable e) {
            Log.e(TAG, "获取oaid失败 in callback :" + e.getMessage());
            if (mOaidGotCallback != null) {
                mOaidGotCallback.receiveOAID(OAIDConstants.OAID);
            }
        }
        // Returns null for any proxied method, which suits a void listener method.
        return null;
    }
}
