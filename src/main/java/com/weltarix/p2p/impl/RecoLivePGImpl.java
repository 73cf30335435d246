/*
 * Drives the pgLibLive engine behind RecoLiveInterface. The public init first fetches a token from
 * the auth server over Retrofit, signing the request with an MD5 key of the sorted parameters,
 * then initializes the engine with that token on the main thread. Engine events arrive in
 * mDefaultEvent, which updates isLogined, records the file-transfer peer and forwards each event
 * to the RecoLiveEvent listener. The flags isInitSuccess, isLogined and isStartLive are shared
 * between the calls and the events, and clean resets all of them. File calls act on the peer from
 * the last FilePutRequest event.
 */
package com.weltarix.p2p.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.briletor.android.livemulti.pgLibLive;
import com.briletor.plugin.lib.pgLibJNINode;
import com.weltarix.p2p.RecoLive;
import com.weltarix.p2p.RecoLiveInterface;
import com.weltarix.p2p.auth.GetTokenBean;
import com.weltarix.p2p.auth.RequestInterface;
import com.weltarix.p2p.utils.LogManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RecoLivePGImpl implements RecoLiveInterface {

    private static final String INIT_TO_LOGIN_KEY = "Init to Login";
    private static final String START_TO_CONNECT_KEY = "Start to Connect";
    /**
     * EngineVersionChecker also uses this address as its fallback server.
     */
    public static final String P2P_SERVER = "p2p.vendor.example:7781";
    public static final String TOKEN_SERVER_CN = "https://token-cn.vendor.example/";
    public static final String TOKEN_SERVER_COM = "https://token.vendor.example/";
    public static final String TAG = "RecoLivePGImpl";

    /**
     * One engine object serves the whole life of this instance; clean resets its session but the
     * object is kept and reused by the next init.
     */
    private pgLibLive live = new pgLibLive();
    private SurfaceView window;
    private Context context;
    /**
     * Set only after a successful probe in checkPlugin, so a failed probe is tried again on the
     * next init.
     */
    private boolean hasCheckPlugin = false;//插件是否初始化过了

    private boolean isInitSuccess = false;  // 引擎是否初始化成功
    private boolean isLogined = false;  // 是否已经登录
    private String devId = "";
    /**
     * Guards start and stop so live.Start is not issued twice and live.Stop runs only after a
     * successful start.
     */
    private boolean isStartLive = false;
    private OkHttpClient client;
    private RequestInterface request;
    private LogManager logManager = new LogManager();
    private RecoLive.RecoLiveEvent onEvent;
    private boolean debug = false;

    /**
     * Empty until a FilePutRequest event stores the sender; acceptFile, rejectFile, cancelFile and
     * the get and put requests all address this peer.
     */
    private String peer = "";
    /**
     * Set by acceptFile and requestGetFile; FileAbort deletes a file only when the aborted path is
     * this one.
     */
    private String localFilePath = "";

    public static final int SERVER_NET_AUTO = 0;
    public static final int SERVER_NET_REPLY_MODE = 2;

    /**
     * An empty or null authServer falls back to TOKEN_SERVER_COM; the client must be built first
     * because the Retrofit builder takes it.
     */
    public RecoLivePGImpl(String authServer, boolean debug) {
        this.debug = debug;
        initOKHttpClient();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(TextUtils.isEmpty(authServer) ? TOKEN_SERVER_COM : authServer)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        request = retrofit.create(RequestInterface.class);
    }

    public RecoLive.RecoLiveEvent getOnEvent() {
        return onEvent;
    }

    @Override
    public void setLiveEventListener(RecoLive.RecoLiveEvent onEvent) {
        this.onEvent = onEvent;
    }

    @Override
    public void serverNetMode(int mode) {
        if (live != null) {
            live.ServerNetMode(mode);
        }
    }

    @Override
    public boolean isInitSuccess() {
        return isInitSuccess;
    }

    @Override
    public boolean isLogined() {
        return isLogined;
    }

    @Override
    public boolean isConnected() {
        // Asks the engine directly rather than a cached flag, so it reflects the live connection
        // state.
        return live.Connected();
    }

    public void setIsInitSuccess(boolean isInitSuccess) {
        this.isInitSuccess = isInitSuccess;
    }

    public void setIsLogined(boolean isLogined) {
        this.isLogined = isLogined;
    }

    /**
     * token初始化
     * @param token 用户统一账号平台返回的token
     */
    private boolean init(Context context,String serverAddr,String token) {
        // The context is stored first because checkPlugin hands this.context to
        // pgLibJNINode.Initialize.
        this.context = context;
        boolean success = false;
        checkPlugin();
        live.SetEventListener(mDefaultEvent);
        // Clearing any earlier session before InitializeEx lets init be called again, for example
        // after a device change, without stacking sessions.
        clean();
        if (live.InitializeEx(0, token, "XXXX", serverAddr, "",
                3, this.debug ? "(Debug){1}":"", "(MaxStream){0}", "(SpeechSelf){0}(RenderSpeech){0}", this.context)) {
            Log.e("RecoLive", "init success...init success...init success...init success...init success...");
            // Video mode 2 and automatic server networking are applied only after a successful
            // InitializeEx, since both need the engine node.
            VideoShowMode(2);
            serverNetMode(SERVER_NET_AUTO); // 自动切换
            isInitSuccess = true;
            success = true;
        } else {
            isInitSuccess = false;
            // On failure clean runs again so no half-initialized state or flags are left behind.
            clean();
            Log.e("RecoLive", "init failed...init failed...init failed...init failed...init failed...:" + serverAddr);
        }
        return success;
    }

    /**
     * 设置视频显示模式
     * @param iMode
     */
    private void VideoShowMode(int iMode) {
        // Creates a temporary video object, sends it one request carrying the mode as Value, then
        // deletes it; when there is no node or ObjectAdd fails, nothing is sent.
        pgLibJNINode Node = live.GetNode();
        if (Node != null && Node.ObjectAdd("_vTemp", "PG_CLASS_Video", "", 0)) {
            Node.ObjectRequest("_vTemp", 2, "(Item){10}(Value){" + iMode + "}", "");
            Node.ObjectDelete("_vTemp");
        }
    }

    //创建视频窗口
    @Override
    public View createWnd() {
        // Width and height of -1 are passed to the engine unchanged.
        return createWnd(-1,-1);
    }

    //创建视频窗口
    @Override
    public View createWnd(int width,int height) {
        // The window is created once and cached, so later calls return the same view and ignore
        // new sizes until destroyWnd clears it.
        if (window == null) {
            window = live.WndCreate(0, 0, width, height);
        }
        return window;
    }

    @Override
    public void destroyWnd() {
        if (window != null) {
            live.WndDestroy();
            window = null;
        }
    }

    /**
     * 开启视频
     */
    @Override
    public boolean startVideo() {
        return live.VideoStart();
    }
    /**
     * 关闭视频
     */
    @Override
    public void stopVideo() {
        live.VideoStop();
    }
    /**
     * 开启音频
     */
    @Override
    public boolean startAudio() {
        return live.AudioStart();
    }
    /**
     * 关闭音频
     */
    @Override
    public void stopAudio() {
        live.AudioStop();
    }

    /**
     * 截图
     * 0x12 : 截图报告，"path"截图保存到本地路径，"peer"文件来源端，"peerpath"来源端路径
     */
    @Override
    public boolean snapShot(String jpgPath) {
        return live.VideoCamera(jpgPath);
    }

    /**
     * 建立连接
     *
     * @return 返回是否连接成功
     * @deprecated
     */
    @Override
    @Deprecated
    public boolean start() {
        // Returns true at once when already started; devId is the one stored by handleDevIdChanged
        // during the public init.
        if(isStartLive){
            return true;
        }
        boolean success = live.Start(devId);
        if(!success){
            isStartLive=false;
        }else{
            isStartLive=true;
        }
        Log.d("RecoLive", "LiveStart: start:" + success);
        return success;
    }

    @Override
    public void init(Context context,String devID, String userName,String password) {
        // Passes a null server address, which reaches InitializeEx unchanged.
        init(context,null,devID,userName,password);
    }

    //token初始化
    @Override
    public void init(final Context context,String serverAddr,String devID, String userName,String password) {
        // Runs before the token request, so a running session for a different device is stopped
        // even if the request later fails.
        handleDevIdChanged(devID);
        // The same vi value goes into the key and into the request, so the two must stay in step.
        String vi = "1";
        String key = getKey(devID,userName,password,vi);
        Observable<GetTokenBean> observable = request.getToken(userName, password, devID, key,  vi);
        observable
                .subscribeOn(Schedulers.io()) // 在执行请求在子线程运行
                .observeOn(AndroidSchedulers.mainThread()) // 用户响应再主线程中运行
                .subscribe(new Consumer<GetTokenBean>() {
                    @Override
                    public void accept(GetTokenBean getTokenBean) throws Exception {
                        boolean bInitSuccess = false;
                        // Only a success value of 1 starts engine initialization; any other value
                        // reports onInit(false) with the server's message.
                        if (getTokenBean.getSuccess() == 1) {
                            //环境初始化
                            bInitSuccess = init(context,serverAddr, getTokenBean.getData().getToken());
                        }
                        if (onEvent != null) {
                            onEvent.onInit(bInitSuccess, getTokenBean.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A network or parsing error skips engine init and reports a fixed failure
                        // message.
                        Log.d("RecoLive", "网络请求失败:" + throwable.toString());
                        if (onEvent != null) {
                            onEvent.onInit(false, "网络请求失败");
                        }
                    }
                });

    }
    /**
     * Builds "name=value" pairs joined by "&" in case-insensitive key order, then hashes them. For
     * device D, user U, password P and vi 1 the string is
     * "equipmentno=D&password=P&phoneNo=U&vi=1", since "password" sorts before "phoneNo" on their
     * second letter.
     */
    private String getKey(String devID, String userName,String password,String vi){
        HashMap<String, String> h_tParameter = new HashMap<String, String>();

        h_tParameter.put("phoneNo", userName);
        h_tParameter.put("password", password);
        h_tParameter.put("equipmentno", devID);
        h_tParameter.put("vi", vi);

        ArrayList<String> a_tKey = new ArrayList<String>();
        a_tKey.addAll(h_tParameter.keySet());
        Collections.sort(a_tKey, new Comparator<String>() {
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });

        StringBuilder tKey = new StringBuilder();
        String tKeyTmp = "";
        String tValueTmp = "";
        for (int i = 0; i < a_tKey.size(); ++i) {
            tKeyTmp = a_tKey.get(i);
            tValueTmp = h_tParameter.get(a_tKey.get(i));
            if (i != 0) {
                tKey.append("&");
            }
            // Values are appended raw, without URL encoding; a null value is appended as the text
            // "null".
            tKey.append(tKeyTmp).append("=").append(tValueTmp);
        }
        return MD5_32(tKey.toString());
    }
    /**
     * Turns each digest byte into two hex digits, high nibble first, giving 32 characters; returns
     * null if hashing throws. The bytes come from the platform default charset.
     */
    private static String MD5_32(String tString) {
        String tadigest = null;
        try {
            MessageDigest tmd_5 = MessageDigest.getInstance("MD5");
            tmd_5.update(tString.getBytes());
            byte[] thash = tmd_5.digest();
            StringBuilder tmd5StrBuffer = new StringBuilder();
            for (byte TmpChar : thash) {
                // Masking with 0xF after the shift keeps negative bytes correct: byte -1 shifts to
                // -1, masks to 15, and the byte prints as "ff".
                tmd5StrBuffer.append(Integer.toHexString((TmpChar >> 4) & 0xF));
                tmd5StrBuffer.append(Integer.toHexString(TmpChar & 0xF));
            }
            tadigest = tmd5StrBuffer.toString().toLowerCase(Locale.getDefault());
        } catch (Exception e) {
            Log.d("RecoLivePGImpl", "获取MD5失败.原因为" + e.getMessage());
        }
        return tadigest;
    }

    private void initOKHttpClient() {
        // Allows 10 seconds to connect and 30 to read or write the token request.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(30, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Returns true when the id is unchanged; otherwise stores it and stops any live stream. devId
     * starts as "", so the first non-empty id always counts as a change, and stop then has nothing
     * to stop.
     */
    private boolean handleDevIdChanged(String devId) {
        boolean devIsSame = true;
        if (this.devId == null || !this.devId.equals(devId)) {
            devIsSame = false;
            this.devId = devId;
            stop();
        }
        return devIsSame;
    }

    /**
     * 关闭媒体连接，停止直播
     */
    @Override
    public void stop() {
        Log.e("RecoLivePGImpl", "stop");
        // live.Stop is issued only after a successful start, but the flag is cleared either way.
        if(isStartLive){
            live.Stop();
        }
        isStartLive=false;
    }
    /**
     * 销毁环境，退出，注销
     */
    @Override
    public void clean() {
        Log.e("RecoLivePGImpl", "clean");
        // Video and the stream stop before live.Clean tears down the engine; the flags are then
        // reset so isInitSuccess and isLogined report false until the next init and Login event.
        stopVideo();
        stop();
        live.Clean();
        isLogined = false;
        isInitSuccess = false;
    }
    @Override
    public boolean sendMessage(String msg){
        // Every message is sent with the fixed "LIVE" argument.
        return live.MessageSend(msg,"LIVE");
    }

    @Override
    public int acceptFile(String localPath) {
        localFilePath = localPath;
        // Targets the peer from the last FilePutRequest event; before any such event the peer is
        // "".
        return live.FileAccept(peer,localPath);
    }

    @Override
    public int requestGetFile(String fileName, String savePath) {
        localFilePath = savePath;
        // Negative results are folded into 0, so callers see 0 for them and only positive codes
        // are logged and returned as failures.
        int code =  live.FileGetRequest(peer, savePath,fileName);//savePath本地储存路径   fileName文件名
        if(code<0){
            code = 0;
        }
        if(code!=0){
            Log.e("RecoLive", "File get request failed code:" + code);
        }
        return code;
    }

    @Override
    public int requestPutFile(String fileName, String upLoadPath) {
            // Same mapping as requestGetFile: negative codes become 0. The upload path is not
            // stored in localFilePath, so FileAbort deletes no file for a put.
            int code =  live.FilePutRequest(peer, upLoadPath,fileName);
            if(code<0){
                code = 0;
            }
        if(code!=0){
            Log.e("RecoLive", "File put request failed code:" + code);
        }
        return code;
    }

    @Override
    public void rejectFile() {
        live.FileReject(peer);
    }

    @Override
    public void cancelFile() {
        live.FileCancel(peer);
    }

    /**
     * @return false 插件初始化失败
     */
    private boolean checkPlugin() {
        // Probes hardware decoding by initializing the JNI node and cleaning it straight away;
        // once a probe succeeds, later calls return true without probing.
        boolean initSuccess = true;
        if (hasCheckPlugin) {
            initSuccess = hasCheckPlugin;
        } else {
            //插件初始化，以获取硬解的能力
            if (pgLibJNINode.Initialize(this.context)) {
                pgLibJNINode.Clean();
                //初始化成功则为true
                hasCheckPlugin = true;
            } else {
                hasCheckPlugin = false;
                initSuccess = false;
            }
        }
        return initSuccess;
    }

    @Override
    public void checkDeviceIsOnline(String deviceId) {
    }

    /**
     * Dispatches on the trimmed action name; actions not listed here, and those marked as not
     * handled, are logged and dropped.
     */
    private pgLibLive.OnEventListener mDefaultEvent = new pgLibLive.OnEventListener() {
        @Override
        public void event(String sAct, String sData, String sPeer) {
            Log.e("RecoLivePGImpl", "Go GO GO OnEvent: Act=" + sAct + ", Data=" + sData + ", sPeer=" + sPeer);
            String sact = sAct.trim();
            if (sact.equals("VideoStatus")) {
                // 不处理
            } else if (sact.equals("Notify")) {
                if(onEvent != null){
                    onEvent.onNotify(sData);
                }
            } else if (sact.equals("RenderJoin") || sact.equals("RenderLeave")) {
                // 不处理
            } else if (sact.equals("Message")) {
                if(onEvent != null){
                    onEvent.onNotify(sData);
                }
            } else if (sact.equals("Login")) {
                // Only a Login event with an empty result marks the session as logged in and
                // calls onLogin; any other result is a failed login.
                if (TextUtils.isEmpty(sData)) {
                    isLogined = true;
                    if (onEvent != null) {
                        Log.e("RecoLivePGImpl", "onEvent.onLogin();;1");
                        onEvent.onLogin();
                        Log.e("RecoLivePGImpl", "onEvent.onLogin();;2");
                    }
                } else {
                    Log.e("RecoLivePGImpl", "empty data:" + isLogined);
                }
                Log.e("RecoLivePGImpl", "event isLogined:" + isLogined);
            } else if (sact.equals("Logout")) {
                // Logout always clears the login flag, whether or not a listener is set.
                isLogined = false;
                if (onEvent != null) {
                    onEvent.onLogout();
                }
            } else if (sact.equals("Connect")) {
                if(onEvent != null){
                    onEvent.onConnect();
                }
            } else if (sact.equals("Disconnect")) {
                if (onEvent != null){
                    onEvent.onDisconnected();
                }
            } else if (sact.equals("Offline")) {
                if (onEvent != null) {
                    onEvent.onOffLine();
                }
            } else if (sact.equals("LanScanResult")) {  // LAN扫描响应，不处理

            }
            else if (sact.equals("ForwardAllocReply")) {    // 频道
                Log.d("pgLiveRender", "ForwardAllocReply: " + sData);

            } else if (sact.equals("ForwardFreeReply")) {  // 频道
                Log.d("pgLiveRender", "ForwardFreeReply: " + sData);

            } else if (sact.equals("FilePutRequest")) {
                // The sender is recorded before the request is forwarded, so a listener that
                // answers with acceptFile or rejectFile inside onFilePutRequest already targets
                // this peer.
                peer = sPeer;
                FilePutRequest(sData);

            } else if (sact.equals("FileAccept")) {
                FileAccept();

            } else if (sact.equals("FileReject")) {
                FileReject();

            } else if (sact.equals("FileAbort")) {
                FileAbort(sData);

            } else if (sact.equals("FileFinish")) {
                FileFinish();

            } else if (sact.equals("FileProgress")) {
                FileProgress(sData);

            } else if (sact.equals("VideoCamera")) {
                VideoCamera(sData);


            }
        }
    };

    //--------------------------------------------------------
    //eg:    path=D:\a.txt&peerpath=D:\a.txt&total=8197&position=100
    private void FilePutRequest(String sData) {
        String peerpath = getcontent(sData,"peerpath");
        if(onEvent != null){
            onEvent.onFilePutRequest(peerpath);
        }
    }

    private void FileAccept() {
        if(onEvent != null){
            onEvent.onFileAccept();
        }
    }

    private void FileReject() {
        if(onEvent != null){
            onEvent.onFileReject();
        }
    }

    private void FileAbort(String sData) {
        // Deletes the aborted file only when its path resolves to the path this side asked to
        // receive into, then notifies the listener either way.
        String mPath = getcontent(sData,"path");
        if (isLocalTransferPath(mPath)) {
            File mFile = new File(mPath);
            if(mFile.exists()){
                mFile.delete();
            }
        }
        if(onEvent != null){
            onEvent.onFileAbort();
        }
    }

    /**
     * Compares canonical paths, so relative paths or "." and ".." segments that lead to the same
     * file still match; an empty path, no recorded local path or an I/O error gives false.
     */
    private boolean isLocalTransferPath(String path) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(localFilePath)) {
            return false;
        }
        try {
            return new File(path).getCanonicalPath().equals(new File(localFilePath).getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    private void FileFinish() {
        if(onEvent != null){
            onEvent.onFileFinish();
        }
    }

    /**
     * For "path=D:\a.txt&total=8197&position=100" the listener gets onFileProgress("D:\a.txt",
     * 8197, 100).
     */
    private void FileProgress(String sData) {
        String sPath = getcontent(sData,"path");  //本地存储路径
        String sReqSize = getcontent(sData,"total");    //文件总长度
        String sCurSize = getcontent(sData,"position"); //当前的进度

        // sData must carry numeric total and position fields. An absent or empty field, or a size
        // above Integer.MAX_VALUE, does not parse, and the event is dropped.
        int mtotalSize;
        int mcurrentSize;
        try {
            mtotalSize = Integer.parseInt(sReqSize);
            mcurrentSize = Integer.parseInt(sCurSize);
        } catch (NumberFormatException e) {
            Log.e("RecoLivePGImpl", "FileProgress without its sizes: " + sData);
            return;
        }

        if(onEvent != null){
            onEvent.onFileProgress(sPath,mtotalSize,mcurrentSize);
        }
    }


    private void VideoCamera(String sData) {
        if(onEvent != null){
            onEvent.onSnapShot(sData);
        }
    }

    /**
     * Returns the value of the first field whose name equals key, or "" if there is none. For
     * "path=D:\a.txt&total=8197" and "total" it returns "8197". A value containing "=" is cut at
     * that character, and a matching field with nothing after its name gives "".
     */
    public String getcontent(String sData, String key) {
        String result = "";
        // An empty segment, as from "&&", splits to a single "", so entry[0] always exists and is
        // simply compared to key.
        String[] values = sData.split("&");  //截取分割接收数据的地址  分割出关键字段的参数。
        for (int i = 0; i < values.length; i++) {
            String[] entry = values[i].split("=");
            if (entry[0].equals(key)) {
                result = entry.length > 1 ? entry[1] : "";
                break;
            }
        }
        return result;
    }

    /**
     * Logs each request, including POST form fields, and the response body.
     */
    private static class LogInterceptor implements Interceptor {

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            Log.i("LogUtils--> ", "request:" + request.toString());
            String method = request.method();
            if ("POST".equals(method)) {
                StringBuilder sb = new StringBuilder();
                if (request.body() instanceof FormBody) {
                    FormBody body = (FormBody) request.body();
                    for (int i = 0; i < body.size(); i++) {
                        sb.append(body.encodedName(i) + "=" + body.encodedValue(i) + ",");
                    }
                    // Removes the trailing comma left after the last form field.
                    sb.delete(sb.length() - 1, sb.length());
                    Log.i("LogUtils--> ", "RequestParams:{" + sb.toString() + "}");
                }
            }

            Response response = chain.proceed(chain.request());
            MediaType mediaType = response.body().contentType();
            // Reading the body consumes it, so a copy is built from the same text and media type
            // to let the caller read it again.
            String content = response.body().string();
            Log.i("LogUtils--> ", "response body:" + content);
            if (response.body() != null) {
                ResponseBody body = ResponseBody.create(mediaType, content);

                response = response.newBuilder().body(body).build();
            }

            return response;
        }
    }

}
