package com.dorrobex.m3u8down.britezo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;

import jaygoo.library.m3u8downloader.M3U8Downloader;
import jaygoo.library.m3u8downloader.M3U8DownloaderConfig;
import jaygoo.library.m3u8downloader.OnM3U8DownloadListener;
import jaygoo.library.m3u8downloader.bean.M3U8Task;
import jaygoo.library.m3u8downloader.server.M3U8HttpServer;
import jaygoo.library.m3u8downloader.utils.MD5Utils;

import org.json.JSONObject;

public class M3u8DownloadServer extends UZModule {

    public M3u8DownloadServer(UZWebView webview) {
        super(webview);
        String cachPath=makeRealPath("fs://");
        if(!cachPath.endsWith("/")){
            cachPath = cachPath+"M3u8Downloader";
        }else{
            cachPath = cachPath+"M3u8Downloader";
        }
        M3U8DownloaderConfig.build(context())
                //设置缓存路径
                .setSaveDir(cachPath)
                //关闭调试模式
                .setDebugMode(false);
    }

    public void jsmethod_startServer(final UZModuleContext moduleContext){
        // The port argument falls back to the current DEFAULT_PORT. Writing it back to that static
        // field makes it the default for later calls and the port the reply below reports.
        int port = moduleContext.optInt("port", M3U8HttpServer.DEFAULT_PORT);
        M3U8HttpServer.DEFAULT_PORT = port;//设置启动端口号

        String cachPath=makeRealPath("fs://");
        if(!cachPath.endsWith("/")){
            cachPath = cachPath+"M3u8Downloader";
        }else{
            cachPath = cachPath+"M3u8Downloader";
        }
        M3U8DownloaderConfig.build(context())
                //设置缓存路径
                .setSaveDir(cachPath)
                //关闭调试模式
                .setDebugMode(false);

        // The reply to JS is sent only inside the IControlServer callback, not when this method
        // returns.
        M3U8Downloader.getInstance().StartM3u8Server(new IControlServer() {
            @Override
            public void onSucc(String result) {
                // Only the exact string succ counts as started; any other result string goes back
                // to JS as the error msg.
                if("succ".equals(result)) {

                    String ip = getIp();
                    // getIp returns null for ethernet, unknown or absent networks, and can return
                    // an empty string from Wi-Fi, so both cases fall back to the loopback address.
                    if(TextUtils.isEmpty(ip)){
                        ip = "127.0.0.1";
                    }
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "ip", ip);
                    setJSONObject(ret, "port", M3U8HttpServer.DEFAULT_PORT);
                    moduleContext.success(ret, true);
                }else{
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret, "status", false);
                    setJSONObject(err, "msg", result);
                    moduleContext.error(ret, err, true);
                }
            }
        });
    }

    public void jsmethod_stopServer(UZModuleContext moduleContext){
        // Replies success after stopping, without checking whether a server was running.
        M3U8Downloader.getInstance().StopM3u8Server();
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }

    public void jsmethod_addEventListener(final UZModuleContext moduleContext){
        String cachPath=makeRealPath("fs://");
        if(!cachPath.endsWith("/")){
            cachPath = cachPath+"M3u8Downloader";
        }else{
            cachPath = cachPath+"M3u8Downloader";
        }
        M3U8DownloaderConfig.build(context())
                //设置缓存路径
                .setSaveDir(cachPath)
                //关闭调试模式
                .setDebugMode(false);
        // One listener forwards each download state change to the same moduleContext with
        // success(ret, false), while the one-shot replies elsewhere pass true. Every event carries
        // evenType, which names the event, plus url, videoId and state.
        M3U8Downloader.getInstance().setOnM3U8DownloadListener(new OnM3U8DownloadListener() {
            @Override
            public void onDownloadPending(M3U8Task task) {
                super.onDownloadPending(task);
                JSONObject data = new JSONObject();
                setJSONObject(data, "url", task.getUrl());
                setJSONObject(data, "videoId", task.getVideoId());
                setJSONObject(data, "state", task.getState());
                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "onDownloadPending");
                setJSONObject(ret, "data", data);
                moduleContext.success(ret,false);
            }

            @Override
            public void onDownloadProgress(M3U8Task task) {
                super.onDownloadProgress(task);
                JSONObject data = new JSONObject();
                setJSONObject(data, "url", task.getUrl());
                setJSONObject(data, "videoId", task.getVideoId());
                setJSONObject(data, "state", task.getState());
                // progress is added only while state is 2. The fraction is scaled to percent with
                // one decimal and a trailing space, so 0.4567 gives "45.7 ". String.format uses
                // the default locale, so the decimal mark can be a comma.
                if (task.getState() == 2) {
                    float fPercent = task.getProgress() * 100.0f;
                    setJSONObject(data, "progress", String.format("%.1f ",fPercent));
                }
                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "onDownloadProgress");
                setJSONObject(ret, "data", data);
                moduleContext.success(ret,false);
            }

            @Override
            public void onDownloadSuccess(M3U8Task task) {
                super.onDownloadSuccess(task);
                JSONObject data = new JSONObject();
                setJSONObject(data, "url", task.getUrl());
                setJSONObject(data, "videoId", task.getVideoId());
                setJSONObject(data, "state", task.getState());
                // The formatted total size is sent only with the success event.
                setJSONObject(data, "totalSize", task.getFormatTotalSize());
                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "onDownloadSuccess");
                setJSONObject(ret, "data", data);
                moduleContext.success(ret,false);
            }

            @Override
            public void onDownloadError(M3U8Task task, Throwable errorMsg) {
                super.onDownloadError(task, errorMsg);
                JSONObject data = new JSONObject();
                setJSONObject(data, "url", task.getUrl());
                setJSONObject(data, "videoId", task.getVideoId());
                setJSONObject(data, "state", task.getState());
                // Errors are also sent through success with status true, so JS tells them apart
                // only by evenType; the text comes from the Throwable's message.
                setJSONObject(data, "errorMsg", errorMsg.getMessage());
                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "onDownloadError");
                setJSONObject(ret, "data", data);
                moduleContext.success(ret,false);
            }

            @Override
            public void onDownloadPrepare(M3U8Task task) {
                super.onDownloadPrepare(task);
                JSONObject data = new JSONObject();
                setJSONObject(data, "url", task.getUrl());
                setJSONObject(data, "videoId", task.getVideoId());
                setJSONObject(data, "state", task.getState());
                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "onDownloadPrepare");
                setJSONObject(ret, "data", data);
                moduleContext.success(ret,false);
            }

            @Override
            public void onDownloadPause(M3U8Task task) {
                super.onDownloadPause(task);
                JSONObject data = new JSONObject();
                setJSONObject(data, "url", task.getUrl());
                setJSONObject(data, "videoId", task.getVideoId());
                setJSONObject(data, "state", task.getState());
                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "onDownloadPause");
                setJSONObject(ret, "data", data);
                moduleContext.success(ret,false);
            }

        });
    }

    public void jsmethod_start(final UZModuleContext moduleContext){
        String url =  moduleContext.optString("url");
        // A null or empty url is rejected before any downloader work.
        if(TextUtils.isEmpty(url)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "url is null");
            moduleContext.error(ret, err, true);
            return;
        }
        String cachPath=makeRealPath("fs://");
        if(!cachPath.endsWith("/")){
            cachPath = cachPath+"M3u8Downloader";
        }else{
            cachPath = cachPath+"M3u8Downloader";
        }
        M3U8DownloaderConfig.build(context())
                //设置缓存路径
                .setSaveDir(cachPath)
                //关闭调试模式
                .setDebugMode(false);
        // A url whose download already exists locally is refused instead of being downloaded
        // again.
        if(M3U8Downloader.getInstance().checkM3U8IsExist(url)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "Already downloaded completion");
            moduleContext.error(ret, err, true);
            return;
        }

        M3U8Downloader.getInstance().download(url);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        // videoId is the MD5 of the url, the same key getCacheSize and clearCache append to the
        // save folder.
        setJSONObject(ret, "videoId", MD5Utils.encode(url));
        moduleContext.success(ret, true);
    }

    public void jsmethod_pause(final UZModuleContext moduleContext){
        String url =  moduleContext.optString("url");
        if(TextUtils.isEmpty(url)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "url is null");
            moduleContext.error(ret, err, true);
            return;
        }
        String cachPath=makeRealPath("fs://");
        if(!cachPath.endsWith("/")){
            cachPath = cachPath+"M3u8Downloader";
        }else{
            cachPath = cachPath+"M3u8Downloader";
        }
        M3U8DownloaderConfig.build(context())
                //设置缓存路径
                .setSaveDir(cachPath)
                //关闭调试模式
                .setDebugMode(false);
        // A finished download cannot be paused; the refusal uses the same message as start.
        if(M3U8Downloader.getInstance().checkM3U8IsExist(url)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "Already downloaded completion");
            moduleContext.error(ret, err, true);
            return;
        }
        // Success is sent with the url's videoId as soon as pause is called.
        M3U8Downloader.getInstance().pause(url);
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        setJSONObject(ret, "videoId", MD5Utils.encode(url));
        moduleContext.success(ret, true);

    }

    public void jsmethod_isDownloadFinish(final UZModuleContext moduleContext) {
        String url =  moduleContext.optString("url");
        if(TextUtils.isEmpty(url)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "url is null");
            moduleContext.error(ret, err, true);
            return;
        }
        String cachPath=makeRealPath("fs://");
        if(!cachPath.endsWith("/")){
            cachPath = cachPath+"M3u8Downloader";
        }else{
            cachPath = cachPath+"M3u8Downloader";
        }
        M3U8DownloaderConfig.build(context())
                //设置缓存路径
                .setSaveDir(cachPath)
                //关闭调试模式
                .setDebugMode(false);
        // The server is started before the check so that a finished download can be returned with
        // a local url; the result string passed to onSucc is not examined here.
        M3U8Downloader.getInstance().StartM3u8Server(new IControlServer() {
            @Override
            public void onSucc(String result) {
                boolean isOk = M3U8Downloader.getInstance().checkM3U8IsExist(url);
                if (isOk){
                    // For a finished download, JS gets the localUrl from createLocalHttpUrl
                    // together with the videoId.
                    String localUrl = M3U8Downloader.getInstance().createLocalHttpUrl(url);
                    JSONObject data = new JSONObject();
                    setJSONObject(data, "localUrl", localUrl);
                    setJSONObject(data, "videoId", MD5Utils.encode(url));
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "data", data);
                    moduleContext.success(ret, true);

                }else{
                    JSONObject data = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(data, "status", false);
                    // When the download is not finished, msg carries the boolean isOk, which is
                    // false on this branch.
                    setJSONObject(err, "msg", isOk);
                    moduleContext.error(data, err, true);
                }

            }
        });
    }

    @UzJavascriptMethod
    public void jsmethod_getCacheSize(final UZModuleContext moduleContext) {
        // url is optional: when it is empty the whole save folder is measured, otherwise only the
        // path ending in the url's MD5.
        String url =  moduleContext.optString("url");
        String cachPath=makeRealPath("fs://");
        if(!cachPath.endsWith("/")){
            cachPath = cachPath+"M3u8Downloader";
        }else{
            cachPath = cachPath+"M3u8Downloader";
        }

        M3U8DownloaderConfig.build(context())
                //设置缓存路径
                .setSaveDir(cachPath)
                //关闭调试模式
                .setDebugMode(false);

        // A separator is added only when the path lacks one, so .../M3u8Downloader becomes
        // .../M3u8Downloader/ followed by the MD5 of the url.
        if(!TextUtils.isEmpty(url)){
            if(!cachPath.endsWith("/")){
                cachPath = cachPath+"/"+MD5Utils.encode(url);
            }else{
                cachPath = cachPath+MD5Utils.encode(url);
            }
        }
        double size = FileOperator.getDirSize(new File(cachPath));
        // The size is sent as a string with exactly two decimals: 12.3456 becomes 12.35 and 3
        // becomes 3.00.
        DecimalFormat format = new DecimalFormat("0.00");
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        setJSONObject(ret, "cacheSize", format.format(size));
        moduleContext.success(ret, true);
    }

    @UzJavascriptMethod
    public void jsmethod_clearCache(final UZModuleContext moduleContext) {
        String url =  moduleContext.optString("url");
        String cachPath=makeRealPath("fs://");
        if(!cachPath.endsWith("/")){
            cachPath = cachPath+"M3u8Downloader";
        }else{
            cachPath = cachPath+"M3u8Downloader";
        }
        M3U8DownloaderConfig.build(context())
                //设置缓存路径
                .setSaveDir(cachPath)
                //关闭调试模式
                .setDebugMode(false);
        // When url is empty the whole save folder is deleted; otherwise only that url's MD5-named
        // path is deleted.
        if(!TextUtils.isEmpty(url)){
            if(!cachPath.endsWith("/")){
                cachPath = cachPath+"/"+ MD5Utils.encode(url);
            }else{
                cachPath = cachPath+ MD5Utils.encode(url);
            }
        }
        FileOperator.deleteFile(new File(cachPath));
        // The config is built again after the delete, this time with cachPath as the url branch
        // left it.
        M3U8DownloaderConfig.build(context())
                //设置缓存路径
                .setSaveDir(cachPath)
                //关闭调试模式
                .setDebugMode(false);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }

    /**
     * Chooses the address lookup by the type of the active network. Wi-Fi and mobile each have
     * their own reader; ethernet, other types, no active network or no ConnectivityManager all
     * give null.
     */
    private String getIp() {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return null;
        } else {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info == null) {
                return null;
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return getLocalWifiIpAddress();
            }else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                // 有线网络
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return getLocal3gIpAddress();
            }

            return null;
        }
    }

    public String getLocalWifiIpAddress() {
        WifiManager wifiManager = (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Returns null when Wi-Fi is off, not fully enabled or has no connection info.
        if (wifiManager.isWifiEnabled()) {
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                WifiInfo wifiinfo = wifiManager.getConnectionInfo();
                if (wifiinfo != null) {
                    int ipAddress = wifiinfo.getIpAddress();
                    // An address of 0 gives an empty string rather than 0.0.0.0.
                    if(ipAddress==0)return "";
                    // getIpAddress packs the address lowest octet first, so the octets are read
                    // from the low byte up: 0x0101A8C0 gives 192.168.1.1. The & 0xff removes the
                    // sign bits that >> copies in when the high byte is 128 or more and the int is
                    // negative.
                    return (ipAddress & 0xff) + "." + ((ipAddress >> 8) & 0xff) + "." + ((ipAddress >> 16) & 0xff) + "." + ((ipAddress >> 24) & 0xff);
                } else {
                    return null;
                }
            }

        }
        return null;
    }

    /**
     * Returns the first non-loopback IPv4 address on any interface, in the order NetworkInterface
     * lists them, which need not be a cellular one. A SocketException, or no match, gives null.
     */
    public String getLocal3gIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }
    /**
     * Puts a value only when the name is non-empty, and swallows any exception from put, such as a
     * JSONException for a NaN or infinite number. A bad field is then left out instead of stopping
     * the reply.
     */
    public void setJSONObject(JSONObject obj, String name, Object value) {
        try {
            if (!TextUtils.isEmpty(name)) {
                obj.put(name, value);
            }
        } catch (Exception e) {

        }
    }
}
