/*
 * Talks to a local download service over HTTP on 127.0.0.1. add encodes a new task into an action
 * url, and getItemInfoList fetches the service's state json and turns each resource into an
 * ItemInfo that then sends its own action urls. mFormatUrl is built once per instance from the
 * port and apptag and is shared by add and every ItemInfo action. mItemInfoList is the shared
 * cache that getItemInfoList refills and getItemOfTaskid searches. Each request runs on a new
 * thread that the caller joins, so each of these calls blocks until the service answers or the
 * request fails.
 */
package com.letv.pp.url;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.letv.pp.func.Func;
import com.letv.pp.func.LogTool;
import com.letv.pp.service.LeService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 介绍：下载类
 */

public class Downloads {

    /**
     * 定义一些调试变量.
     */
    private static final String TAG = "Downloads";

    /**
     * 成员变量.
     */
    private final List<ItemInfo> mItemInfoList = new ArrayList<ItemInfo>();
    private final String mServiceHost = "http://127.0.0.1:";
    private final String mFormatUrl;
    private final long mServicePort;

    /**
     * Downloads可以构造用于下载的url,并获取下载的项的信息.
     *
     * @param leService
     * @param apptag
     * @param appcode
     */

    public Downloads(LeService leService, String apptag, @SuppressWarnings("unused") String appcode) {
        mServicePort = leService.getServicePort();
        // Placeholders in order: action, taskid, filepath, file name, base64 url, other.
        // file_hold=1 is always sent. The file name key here is name, while the port constructor
        // uses filename.
        mFormatUrl = mServiceHost + mServicePort + "/download/%s?file_hold=1&taskid=%s&enc=base64&filepath=%s&apptag="
                + apptag + "&name=%s&url=%s%s";
    }

    /**
     * Does the same as the LeService constructor but takes the port directly.
     */
    public Downloads(long port, String apptag, @SuppressWarnings("unused") String appcode) {
        mServicePort = port;
        mFormatUrl = mServiceHost + mServicePort + "/download/%s?file_hold=1&taskid=%s&enc=base64&filepath=%s&apptag="
                + apptag + "&filename=%s&url=%s%s";
    }

    /**
     * cde下载列表信息.
     */
    public class ItemInfo {

        /**
         * 下面的字段可以从getItemInfoList中获取.
         */
        public String appTag, taskId = "", fileName = "", fileExt, url, filePathTemp, filePath = "",
                createTime, stateName;
        public int state, errorCode, removedState;
        /**
         * Set only by add. For items built by getItemInfoList both stay empty, so their action
         * urls carry an empty url value and no extra parameters.
         */
        private String base64Url = "", other = "";
        /**
         * Never filled from the state json here, so it keeps its default 0.
         */
        public int priority;
        public double progress;
        public long downloadRate, size, finishedSize;

        private String getUrlString(String action) {
            // Uri.encode with "/" allowed keeps path separators, so /sdcard/my file.mp4 becomes
            // /sdcard/my%20file.mp4. trim drops any leading or trailing whitespace from the
            // finished url.
            return String.format(mFormatUrl, action, taskId, Uri.encode(filePath, "/"), Uri.encode(fileName, "/"), base64Url, other).trim();
        }

        public boolean pause() {
            // Each action below succeeds only on HTTP 200. Any other status, or 0 from a failed
            // request, gives false.
            int ret = cdeHttpDoGet(getUrlString("pause"));
            if (ret == 200) {
                return true;
            } else {
                return false;
            }

        }

        public boolean resume() {
            int ret = cdeHttpDoGet(getUrlString("resume"));
            if (ret == 200) {
                return true;
            } else {
                return false;
            }

        }

        public boolean prefer() {
            int ret = cdeHttpDoGet(getUrlString("prefer"));
            if (ret == 200) {
                return true;
            } else {
                return false;
            }

        }

        public boolean up() {
            int ret = cdeHttpDoGet(getUrlString("up"));
            if (ret == 200) {
                return true;
            } else {
                return false;
            }

        }

        public boolean down() {
            int ret = cdeHttpDoGet(getUrlString("down"));
            if (ret == 200) {
                return true;
            } else {
                return false;
            }

        }

        public boolean remove() {
            int ret = cdeHttpDoGet(getUrlString("remove"));
            if (ret == 200) {
                return true;
            } else {
                return false;
            }

        }

        public boolean delete() {
            int ret = cdeHttpDoGet(getUrlString("delete"));
            if (ret == 200) {
                return true;
            } else {
                return false;
            }

        }

        public boolean deleteall() {
            int ret = cdeHttpDoGet(getUrlString("deleteall"));
            if (ret == 200) {
                return true;
            } else {
                return false;
            }

        }

        /**
         * 本地播放的url
         *
         * @return
         */
        public String getPlayUrl() {
            // Uses the url as read from the state json, without further encoding; filePath and
            // fileName are encoded for the query.
            String format = "http://127.0.0.1:" + mServicePort + "/play?" + "&taskid=%s&enc=base64&filepath=%s&apptag="
                    + this.appTag + "&filename=%s&url=%s%s";
            return String.format(format, this.taskId, Uri.encode(this.filePath, "/"), Uri.encode(this.fileName, "/"), this.url, this.other);
        }
    }

    public List<ItemInfo> getItemInfoList() {

        // A one-element array lets the worker thread hand its result back, and join orders that
        // write before the read below.
        final String[] cdeStatusInfos = {null};
        Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = mServiceHost + mServicePort + "/state/downloads?format=json";
                cdeStatusInfos[0] = Func.doHttpGet(url, -1, true);
            }
        });
        downloadThread.start();
        try {
            // Blocks the caller until the fetch ends. A null body returns null before the cached
            // list is touched.
            downloadThread.join();
            LogTool.d(TAG, "getItemInfoList. get cde download json data(%s)", cdeStatusInfos[0]);
            if (cdeStatusInfos[0] == null) {
                return null;
            }
        } catch (Exception e) {
            LogTool.e(TAG, "getItemInfoList. " + e.toString());
        }

        // The returned list is this object's own list, so this clear also empties any list a
        // caller kept from an earlier call.
        mItemInfoList.clear();
        try {
            JSONObject json = new JSONObject(cdeStatusInfos[0]);
            JSONArray jsonArr = json.getJSONObject("state").getJSONArray("resources");
            int i = 0;
            while (true) {
                // Same as i < length(). An empty resources array yields an empty list, not null.
                if (i <= jsonArr.length() - 1) {
                    JSONObject obj = jsonArr.getJSONObject(i);
                    // The list was just cleared, so a match can only be an item added earlier in
                    // this pass. Two resources with the same taskid share one ItemInfo, and the
                    // later one's values win.
                    ItemInfo item = getItemOfTaskid(obj.getString("taskid"));
                    if (item == null) {
                        item = new ItemInfo();
                        mItemInfoList.add(item);
                    }

                    // These getters throw if a key is missing or can't be read as that type. So
                    // one incomplete resource makes the whole call return null, with the list
                    // partly filled.
                    item.appTag = obj.getString("app_tag");
                    item.taskId = obj.getString("taskid");
                    item.fileName = obj.getString("filename");
                    item.fileExt = obj.getString("fileext");
                    item.state = obj.getInt("state");
                    item.stateName = obj.getString("state_name");
                    item.url = obj.getString("url");
                    item.filePathTemp = obj.getString("filepath_tmp");
                    item.filePath = obj.getString("filepath");

                    item.errorCode = obj.getInt("error_code");
                    item.progress = obj.getDouble("progress");
                    item.downloadRate = obj.getLong("download_rate");
                    item.size = obj.getLong("size");
                    item.finishedSize = obj.getLong("finished_size");
                    item.createTime = obj.getString("create_time");
                    item.removedState = obj.getInt("removed_state");
                } else {
                    break;
                }
                i++;
            }

            return mItemInfoList;

        } catch (Exception e) {
            LogTool.e(TAG, "getItemInfoList. " + e.toString());
            return null;
        }

    }

    public boolean add(String url, String filepath, String filename, String other) {

        if (TextUtils.isEmpty(url)) {
            return false;
        }

        ItemInfo item = null;
        try {
            // The item only carries the fields for this request and is not stored in
            // mItemInfoList.
            item = new ItemInfo();
            // 获取base64编码的url
            String temURL = url.replace("format=1", "").replace("expect=1", "");
            // The url was first stripped of the exact substrings format=1 and expect=1 wherever
            // they occur. For example, ...?format=1&expect=1&a=2 becomes ...?&&a=2 before
            // encoding.
            item.base64Url = Base64.encodeToString(temURL.getBytes(), Base64.NO_WRAP);

            // 从other参数中获取taskid
            if (TextUtils.isEmpty(other)) {
                other = "";
            } else {
                String fetchParam = "taskid";
                // The parseParams result is read as a map keyed by parameter name. Without a
                // taskid value, taskId stays the empty string.
                String taskIDStr = (String) Func.parseParams(other).get(fetchParam);
                if (!TextUtils.isEmpty(taskIDStr)) {
                    item.taskId = taskIDStr;
                }
            }

            // "&mediatype=m3u8" is added only when "m3u8" occurs past the first character;
            // "&params=" always ends other.
            item.other = other + ((url.indexOf("m3u8")) > 0 ? "&mediatype=m3u8" : "") + "&params=";
            item.filePath = filepath;
            item.fileName = filename;

        } catch (Exception e) {
            // On failure the request is still sent with whatever fields were set before the
            // exception.
            LogTool.e(TAG, "add. " + e.toString());
        }

        int ret = cdeHttpDoGet(item.getUrlString("add"));
        if (ret == 200) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Linear search in list order, where the first item whose taskId equals the argument wins. A
     * null or empty taskid returns null.
     */
    public ItemInfo getItemOfTaskid(String taskid) {
        if (TextUtils.isEmpty(taskid)) {
            return null;
        }

        for (ItemInfo item : mItemInfoList) {
            if (item.taskId.equals(taskid)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns the HTTP status, or 0 if the request threw or the wait was interrupted. A new client
     * is created for each call and shut down after it.
     */
    private int cdeHttpDoGet(final String cdeUrl) {
        LogTool.d(TAG, "cdeHttpDoGet. downloads httpUrl(%s)", cdeUrl);

        // A holder array lets the worker thread report the status. It stays 0 if execution throws
        // or if new URI rejects the url, for example because of a raw space.
        final int[] statusCode = {0};
        Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet();
                try {
                    final URI uri = new URI(cdeUrl);
                    request.setURI(uri);
                    HttpResponse response = httpClient.execute(request);
                    statusCode[0] = response.getStatusLine().getStatusCode();
                } catch (Exception e) {
                    LogTool.e(TAG, "cdeHttpDoGet. " + e.toString());
                } finally {
                    // Runs on both success and failure, so each call's connections are released.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });
        downloadThread.start();
        try {
            downloadThread.join();
            // Non-200 codes, 0 included, are only logged; callers judge the returned value.
            if (statusCode[0] != 200) {
                LogTool.d(TAG, "cdeHttpDoGet. httpGet code(%s)", statusCode[0]);
            }

        } catch (InterruptedException e) {
            LogTool.e(TAG, "cdeHttpDoGet. " + e.toString());
        }
        return statusCode[0];
    }

}
