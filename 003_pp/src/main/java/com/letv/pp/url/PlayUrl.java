package com.letv.pp.url;

import android.text.TextUtils;
import android.util.Base64;

import com.letv.pp.func.LogTool;
import com.letv.pp.service.LeService;

import java.net.URLEncoder;

/**
 * <p>
 * 介绍：构造帮助cde播放的url
 */

public class PlayUrl {

    /**
     * 定义一些调试变量.
     */
    private static final String TAG = "PlayUrl";

    /**
     * 成员变量.
     */
    private final String mFormatUrl;
    private final String mBase64Url;
    private final String mServiceHost = "http://127.0.0.1:";
    private String mPlayUrl;
    private String mStopUrl;
    private String mPauseUrl;
    private String mResumeUrl;
    private String mStatePlayUrl;
    private String mOther;

    public PlayUrl(LeService leService, String url, String taskid, String other) {
        // Placeholders: action path, base64 url, then mOther after an & that is always present.
        mFormatUrl = mServiceHost + leService.getServicePort() + "/%s?enc=base64&url=%s&%s";

        if (TextUtils.isEmpty(url)) {
            mOther = other;
        } else {
            mOther = other + ((url.indexOf("m3u8")) > 0 ? "&mediatype=m3u8" : "");
        }

        if (!TextUtils.isEmpty(taskid)) {
            // URLEncoder turns spaces into +, so taskid a b is sent as a+b.
            mOther = mOther + "&taskid=" + URLEncoder.encode(taskid);
        }

        // url + "" keeps a null url from throwing; it is encoded as the text null.
        mBase64Url = Base64.encodeToString(((url + "").getBytes()), Base64.NO_WRAP);
    }

    public PlayUrl(long port, String url, String taskid, String other) {
        mFormatUrl = mServiceHost + port + "/%s?enc=base64&url=%s&%s";

        if (TextUtils.isEmpty(url)) {
            mOther = other;
        } else {
            mOther = other + ((url.indexOf("m3u8")) > 0 ? "&mediatype=m3u8" : "");
        }

        if (!TextUtils.isEmpty(taskid)) {
            mOther = mOther + "&taskid=" + URLEncoder.encode(taskid);
        }

        mBase64Url = Base64.encodeToString(((url + "").getBytes()), Base64.NO_WRAP);
    }

    /**
     * Only play gets a fresh tagtime, so calls in different seconds give different urls. The other
     * getters return the same url every time.
     */
    public String getPlay() {
        // 用当前时刻(秒)标记每条play url
        // e.g.
        // tagtime=1392606616
        mPlayUrl = String.format(mFormatUrl, "play", mBase64Url, mOther + "&tagtime=" + System.currentTimeMillis() / 1000);
        LogTool.d(TAG, "getPlay. paly url(%s)", mPlayUrl);
        return mPlayUrl;
    }

    public String getStop() {
        mStopUrl = String.format(mFormatUrl, "play/stop", mBase64Url, mOther);
        LogTool.d(TAG, "getStop. stop url(%s)", mStopUrl);
        return mStopUrl;
    }

    public String getPause() {
        mPauseUrl = String.format(mFormatUrl, "play/pause", mBase64Url, mOther);
        LogTool.d(TAG, "getPause. pause url(%s)", mPauseUrl);
        return mPauseUrl;
    }

    public String getResume() {
        mResumeUrl = String.format(mFormatUrl, "play/resume", mBase64Url, mOther);
        LogTool.d(TAG, "getResume. resume url(%s)", mResumeUrl);
        return mResumeUrl;
    }

    public String getStatePlay() {
        mStatePlayUrl = String.format(mFormatUrl, "state/play", mBase64Url, mOther);
        LogTool.d(TAG, "getStatePlay. state play url(%s)", mStatePlayUrl);
        return mStatePlayUrl;
    }

}
