/*
 * Collects tracking events, adds device, app and user fields to each, and then either stores it as
 * JSON in a local table or hands it to an uploader, depending on TrackManager's init status and
 * sampling flag. Until the status becomes DONE, events are queued in the table.
 * startStsTokenRequest fetches log-service credentials and stores them in SDKConstant, builds
 * HttpConstant.trackUrl, sets DONE and then flushes the queued rows. reportFilter tells callers
 * which URLs must not be tracked. One instance is shared through get(), and its blacklist and
 * refresh flag are mutable state on it.
 */
package com.galravex.tracker;

import android.text.TextUtils;
import android.util.Log;

import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.constant.DeviceInfoConstant;
import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.db.track.TrackLogEntity;
import com.galravex.lib.db.track.TrackLogSql;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.network.net.bean.ResponseBean;
import com.galravex.lib.network.urlhttp.JsonConverter;
import com.galravex.lib.network.urlhttp.helper.AbsBaseRequest;
import com.galravex.lib.util.GMAppUtil;
import com.galravex.lib.util.deviceutils.GMAppVersionUtils;
import com.galravex.tracker.bean.StsToken;
import com.galravex.tracker.bean.TrackOptions;
import com.galravex.tracker.impl.UploadDataTrackImpl;
import com.galravex.tracker.interfaces.IUploadCallback;
import com.galravex.tracker.request.StsTokenRequest;
import com.galravex.tracker.util.Constants;
import com.galravex.tracker.util.TrackLog;
import com.galravex.tracker.util.TrackUtil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportDataManager implements IUploadCallback {

    /**
     * Holder class, so the singleton is built on the first call to get(), and class loading makes
     * that construction happen once and thread-safely.
     */
    private static final class InstanceHolder {

        private static final ReportDataManager instance = new ReportDataManager();
    }

    /**
     * Substrings of URLs excluded from tracking; the list is created lazily and set to null by
     * release, after which no URL is blacklisted for the life of the instance.
     */
    private List<String> mBlackListUrls;
    private final String mStsTokenUrl;
    /**
     * When true, the next reportFilter call for the token URL is filtered and resets this to
     * false, so only one such request is skipped.
     */
    public boolean mIsRefreshToken;

    private ReportDataManager() {
        // Built once at construction, so later changes to HttpConstant.appraisalUrl do not change
        // the URL compared in reportFilter.
        mStsTokenUrl = HttpConstant.appraisalUrl+"/api/v1/app/stsToken";
        mIsRefreshToken = false;
        addBlackListUrl("log.aliyuncs.com");
    }

    /**
     * Posts module=apm to the token endpoint; a failed or data-less response leaves the init
     * status unchanged, so events keep going to the table.
     */
    public void startStsTokenRequest() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("module", "apm");
        StsTokenRequest stsTokenRequest = new StsTokenRequest();
        stsTokenRequest.setCallBack(new AbsBaseRequest.CallBack<ResponseBean<StsToken>>() {
            @Override
            public void onRequestSuccess(ResponseBean<StsToken> result) {
                super.onRequestSuccess(result);
                if (result != null && result.getData() != null) {
                    StsToken stsToken = result.getData();
                    SDKConstant.INSTANCE.setALIYUN_ACCESS_KEY_ID(stsToken.accessKeyId);
                    SDKConstant.INSTANCE.setALIYUN_ACCESS_KEY_SECRET(stsToken.accessKeySecret);
                    SDKConstant.INSTANCE.setALIYUN_SECURITY_TOKEN(stsToken.securityToken);

                    SDKConstant.INSTANCE.setALIYUN_PROJECT(stsToken.project);
                    SDKConstant.INSTANCE.setALIYUN_ENDPOINT(stsToken.endpoint);
                    SDKConstant.INSTANCE.setALIYUN_LOGSTORE_APM(stsToken.logStore);
                    HttpConstant.trackUrl = "https://" + SDKConstant.INSTANCE.getALIYUN_PROJECT() + "." + SDKConstant.INSTANCE.getALIYUN_ENDPOINT();
                    // DONE must be set before flushing, because isInSampleRateWithCode passes
                    // sampled normal codes only under DONE; otherwise those queued rows would be
                    // dropped.
                    TrackManager.setInitStatus(Constants.InitStatus.DONE);
                    toTrackUploadWithDB();
                }
            }

            @Override
            public void onRequestDefeat(ResponseBean result) {
                super.onRequestDefeat(result);
            }
        });
        stsTokenRequest.sendPostJsonRequest(params);
    }

    /**
     * Wraps one event with its type, content and basic params. The whole map is stored in the
     * table while the status is UNKNOWN or HAS_PERMISSION; otherwise it is uploaded at once if its
     * status code passes isInSampleRateWithCode, and dropped if not. Under NO_PERMISSION only
     * codes at or above the abnormal threshold pass.
     */
    public void toTrackUpload(String event_type, Map<String, Object> eventContent) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("event_type", event_type);
        params.put("event_content", eventContent);
        addBasicParams(params);

        Constants.InitStatus initStatus = TrackManager.initStatus();
        if (initStatus == Constants.InitStatus.UNKNOWN || initStatus == Constants.InitStatus.HAS_PERMISSION) {
            String insertParams = JsonConverter.objectToJson(params);
            TrackLogSql.INSTANCE.insert(insertParams);
            return;
        } else {
            int code = TrackUtil.getStatusCodeFromMap(eventContent);
            if (isInSampleRateWithCode(code)) {
                //正常上报，大于等于404 则必定上报
                UploadDataTrackImpl mIUpload = new UploadDataTrackImpl();
                mIUpload.setUploadCallback(this);
                mIUpload.onUploadTrackData(params);
            }
        }
    }

    /**
     * Reads every queued row and keeps those whose event_content.status_code passes the sampling
     * rule. It then deletes the whole table, filtered rows included, and sends the kept JSON
     * strings as one batch.
     */
    public void toTrackUploadWithDB() {
        List<TrackLogEntity> queryResults = TrackLogSql.INSTANCE.query();
        if (queryResults != null && !queryResults.isEmpty()) {
            List<String> mDataList = new ArrayList<>();
            for (TrackLogEntity trackLogEntity : queryResults) {
                String json = trackLogEntity.getParamJson();
                int code = getCodeWithJson(json);
                if (isInSampleRateWithCode(code)) {
                    mDataList.add(json);
                    TrackLog.i("db可上报：" + trackLogEntity);
                } else {
                    TrackLog.i("db被过滤：" + trackLogEntity);
                }
            }
            // Rows are deleted before the batch is handed over, so this method never re-queues
            // them if the upload fails.
            TrackLogSql.INSTANCE.delete();
            if (!mDataList.isEmpty()) {
                UploadDataTrackImpl mIUpload = new UploadDataTrackImpl();
                mIUpload.setUploadCallback(this);
                mIUpload.onBatchUploadTrackData(mDataList);
            }
        }
    }

    public void deleteAllDataForDB() {
        TrackLogSql.INSTANCE.delete();
    }

    /**
     * Returns true when the URL must not be tracked: no permission, a blacklisted substring, or
     * the token URL while mIsRefreshToken is set. The checks run in this order, so a blacklisted
     * token URL leaves the flag set.
     */
    public boolean reportFilter(String url) {
        if (TrackManager.initStatus() == Constants.InitStatus.NO_PERMISSION) {
            Log.i("Track_Log", "没有性能监控模块权限,url=" + url);
            return true;
        }

        if (checkBlackList(url))
            return true;

        if (mStsTokenUrl.equals(url) && mIsRefreshToken) {
            mIsRefreshToken = false;
            return true;
        }

        return false;
    }

    @Override
    public void onFail() {
    }

    @Override
    public void onSuccess() {
    }

    /**
     * Draws r uniformly from 1 to 100 and returns r <= sampleRate, so the rate is a percentage.
     * For example, 30 gives true about 30% of the time, 0 or less never does, and 100 or more
     * always does. If SHA1PRNG is unavailable it returns false, so the device counts as outside
     * the sample.
     */
    public boolean decideIsInSampleRate(int sampleRate) {
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            int r = random.nextInt(100) + 1;

            TrackLog.i("random=" + r + ",netSampleRate=" + sampleRate);
            if (r <= sampleRate)  //采样率
                return true;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adds the shared fields to the given map in place; the null branch fills only a local map, so
     * only a non-null argument gains fields.
     */
    private void addBasicParams(Map<String, Object> params) {
        Map<String, Object> mBasicParams;
        if (params == null) {
            mBasicParams = new LinkedHashMap<>();
        } else {
            mBasicParams = params;
        }
        mBasicParams.put("device", DeviceInfoConstant.getDeviceInfoV2(SDKContextHolder.getContext()));
        mBasicParams.put("sdk_ver", "1.2.6.2");
        mBasicParams.put("app_ver", GMAppVersionUtils.getVersionName(SDKContextHolder.getContext()));
        mBasicParams.put("appid", SDKConstant.INSTANCE.getSDK_APP_ID());
        // The channel key is left out entirely when the channel is empty.
        if (!"".equals(SDKConstant.INSTANCE.getSDK_CHANNEL())) {
            mBasicParams.put("channel", SDKConstant.INSTANCE.getSDK_CHANNEL());
        }
        mBasicParams.put("app_package", HttpConstant.SDK_PACK_NAME);

        TrackOptions mTrackOptions = TrackManager.getTrackOptions();
        // A missing options object, or a null or empty id, is sent as the string "null".
        mBasicParams.put("user_id", mTrackOptions != null ? toNullString(mTrackOptions.userId) : "null");
        mBasicParams.put("server_id", mTrackOptions != null ? toNullString(mTrackOptions.serverId) : "null");

        mBasicParams.put("is_front", GMAppUtil.isForeground ? 1 : 0);
        // Seconds since preInit, truncated: 90500 ms elapsed gives 90. Without preInit the start
        // time is 0, and this becomes epoch seconds.
        mBasicParams.put("use_time", (System.currentTimeMillis() - TrackManager.getStartSDKTime()) / 1000);
    }

    private String toNullString(String text) {
        return TextUtils.isEmpty(text) ? "null" : text;
    }

    /**
     * Codes at or above the abnormal threshold always pass; other codes pass only if this device
     * was sampled in and init is DONE. Rows with no readable code yield 0 and so follow the
     * sampling rule.
     */
    private boolean isInSampleRateWithCode(int code) {
        /**
         * 以下状态码 一定上报
         * 大于或等于404 则必上报
         */
        return code >= Constants.ABNORMAL_REQUEST_START_STATUS_CODE || (TrackManager.inSampleRate() && TrackManager.initStatus() == Constants.InitStatus.DONE);
    }

    /**
     * 以下状态码 在在采样率之外一定不上报
     * 排除 ： 404 及以上
     */
    public boolean isNotInSampleRateWithNormal(int code) {
        // True only for normal codes on a sampled-out device after DONE; before DONE it returns
        // false, so it is not the exact negation of isInSampleRateWithCode.
        return code < Constants.ABNORMAL_REQUEST_START_STATUS_CODE && !TrackManager.inSampleRate() && TrackManager.initStatus() == Constants.InitStatus.DONE;
    }

    /**
     * Returns event_content.status_code from a stored row, or 0 when the string is empty or
     * unparsable, or lacks event_content or the code (optInt's default).
     */
    private int getCodeWithJson(String srcJson) {
        if (TextUtils.isEmpty(srcJson))
            return 0;

        try {
            JSONObject jsonObject = new JSONObject(srcJson);
            JSONObject object = jsonObject.optJSONObject("event_content");
            if (object != null)
                return object.optInt("status_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void addBlackListUrl(String url) {
        if (mBlackListUrls == null) {
            mBlackListUrls = new ArrayList<>();
        }
        mBlackListUrls.add(url);
    }

    private boolean checkBlackList(String srcUrl) {
        if (mBlackListUrls == null || mBlackListUrls.isEmpty() || TextUtils.isEmpty(srcUrl))
            return false;

        for (String url : mBlackListUrls) {
            // Substring match, so a listed entry also matches any longer host or path that
            // contains it.
            if (srcUrl.contains(url))
                return true;
        }
        return false;
    }

    /**
     * Only the constructor adds entries, so once released, no URL is blacklisted again.
     */
    public void release() {
        if (mBlackListUrls != null) {
            mBlackListUrls.clear();
            mBlackListUrls = null;
        }
    }

    public static ReportDataManager get() {
        return InstanceHolder.instance;
    }
}
