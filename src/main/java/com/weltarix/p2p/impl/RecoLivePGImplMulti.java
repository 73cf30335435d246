/*
 * Adapts a native multi-stream live render library to RecoLiveInterface. The public init first
 * fetches a token from an HTTP auth service with Retrofit and RxJava, then the private init sets
 * up the render with that token. Video, audio, snapshot, connect, messaging and file transfer
 * calls are passed to the render using the current devId or the last file peer. Native events
 * arrive in one listener, which updates the login state and forwards them to the registered
 * RecoLiveEvent. init must finish before connecting, and createWnd must run before startVideo so
 * the render has a view.
 */
package com.weltarix.p2p.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.briletor.android.livemulti.pgLibLiveMultiRender;
import com.briletor.android.livemulti.pgLibLiveMultiView;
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

public class RecoLivePGImplMulti implements RecoLiveInterface {
	public static final String TAG = "RecoLivePGImpl";
	public static final int SERVER_NET_AUTO = 0;
	public static final int SERVER_NET_REPLY_MODE = 2;

	private static final String START_TO_CONNECT_KEY = "Start to Connect";
	private static final String INIT_TO_LOGIN_KEY = "Init to Login";
	private boolean isStartLive;

	private LogManager logManager = new LogManager();

	private boolean debug = false;

	/**
	 * Set from the sender of the latest FilePutRequest event; acceptFile, requestGetFile,
	 * requestPutFile and cancelFile all address this peer.
	 */
	private String peer = "";// 文件传输时使用

	/**
	 * Root under which FileAbort may delete a partial file; acceptFile and requestGetFile set it,
	 * requestPutFile empties it.
	 */
	private String transferPath = "";// 当前文件传输的本地路径

	public static final String P2P_SERVER = "p2p.vendor.example:7781";// 预置直播登录服务器地址

	public static final String TOKEN_SERVER_COM = "https://auth.vendor.example/";
	public static final String TOKEN_SERVER_CN = "https://auth-cn.vendor.example/";

	private SurfaceView window;

	private boolean hasCheckPlugin = false;

	private Context context;
	private pgLibLiveMultiRender multiLive;

	private boolean isInitSuccess = false;
	private boolean isLogined = false;// 是否登录。在stop()中不改变isLogined 的值

	/**
	 * Starts empty, so the first init with any other id counts as a device change.
	 */
	private String devId = "";

	private boolean singleMode = false;// 单码流模式
	private RequestInterface request;// 服务请求(Token等控制)
	private OkHttpClient client;

	private RecoLive.RecoLiveEvent onEvent;

	/**
	 * initOKHttpClient must run before the Retrofit builder, because the builder takes the client
	 * field; an empty or null authServer falls back to TOKEN_SERVER_COM.
	 */
	public RecoLivePGImplMulti(String authServer, boolean debug) {
		multiLive = new pgLibLiveMultiRender();
		isStartLive = false;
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
	public void setLiveEventListener(RecoLive.RecoLiveEvent event) {
		onEvent = event;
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
		// The render reports a connected device with a return value of 0.
		return multiLive.Connected(this.devId) == 0;
	}

	public void setIsInitSuccess(boolean status) {
		isInitSuccess = status;
	}

	public void setIsLogined(boolean status) {
		isLogined = status;
	}

	@Override
	public void serverNetMode(int mode) {
	}

	public void setSingleMode(boolean status) {
		singleMode = status;
	}

	/**
	 * Runs on the main thread once a token arrives. this.context is assigned first because
	 * checkPlugin reads it. The listener is attached and clean() resets the render and flags
	 * before Initialize. With singleMode and debug both on, the parameter string is
	 * "(SingleMode){1}(Debug){1}"; with both off it is empty. A nonzero exit code cleans up again
	 * and returns false; on success the display mode is set and isInitSuccess becomes true.
	 */
	private boolean init(Context context, final String serverAddr, String token) {
		this.context = context;
		// 检测插件是否可用
		checkPlugin();
		//设置事件监听开始事件监听，用于接收各种消息事件
		multiLive.SetEventListener(mDefaultEvent);
		//在启动所有接口之前，首先调用下列接口，对LiveRender进行一次清理操作，防止出现异常错误。
		clean();
		StringBuffer sInitParam = new StringBuffer();
//		切换单码流
		if (singleMode) {
			sInitParam.append("(SingleMode){1}");
		}
//		开启log
		if (debug) {
			sInitParam.append("(Debug){1}");
		}
		//对LiveRender进行初使化。
		int exitCode = multiLive.Initialize(token,
				"XXXX",
				serverAddr,
				"",
				3,
				sInitParam.toString(),
				context
		);
		if (exitCode != 0) {
			isInitSuccess = false;
			clean();
			Log.e("RecoLive", "init failed...init failed...init failed...init failed...init failed...:" + serverAddr);
			return false;
		}
		Log.e("RecoLive", "init success...init success...init success...init success...init success...");
		//视频显示模式
		VideoShowMode(2);
		// 设置服务器连接模式
		serverNetMode(SERVER_NET_AUTO);
		isInitSuccess = true;
		return true;
	}

	/**
	 * 设置视频显示模式
	 *
	 * @param iMode 视频显示模式
	 */
	private void VideoShowMode(int iMode) {
		// Creates a temporary video object, sends it one request carrying iMode, and deletes it
		// again; nothing happens when the node is null or the add fails.
		pgLibJNINode Node = multiLive.GetNode();
		if (Node != null) {
			if (Node.ObjectAdd("_vTemp", "PG_CLASS_Video", "", 0)) {
				Node.ObjectRequest("_vTemp", 2, "(Item){10}(Value){" + iMode + "}", "");
				Node.ObjectDelete("_vTemp");
			}
		}
	}

	@Override
	public View createWnd() {
		// The coordinates are ignored by the two-argument overload, so -1 only fills the
		// signature.
		return createWnd(-1, -1);
	}

	@Override
	public View createWnd(int x, int y) {
		//我是当作多码流来处理的，所以没有用x、y参数
		if (window == null) {
			// One shared view is created lazily and reused until destroyWnd releases it.
			window = pgLibLiveMultiView.Get("pgLibLiveMultiView");
		}
		return window;
	}

	@Override
	public void destroyWnd() {
		if (window != null) {
			pgLibLiveMultiView.Release(window);
			window = null;
		}
	}

	@Override
	public boolean startVideo() {
		// Passes window, so it is null unless createWnd ran first.
		return multiLive.VideoStart(devId, 0, "(MaxStream){0}", window) == 0;
	}

	@Override
	public void stopVideo() {
		multiLive.VideoStop(devId, 0);
	}

	@Override
	public boolean startAudio() {
		return multiLive.AudioStart(devId, 0, "(SpeechSelf){0}(RenderSpeech){0}") == 0;
	}

	@Override
	public void stopAudio() {
		multiLive.AudioStop(devId, 0);
	}

	@Override
	public boolean snapShot(String savePath) {
		return multiLive.VideoCamera(devId, 0, savePath) == 0;
	}

	@Override
	@Deprecated
	public boolean start() {
		// 已经启动时直接返回
		boolean bResult = isStartLive;
		if (!bResult) {
			if (multiLive.Connect(devId) == 0) {
				bResult = true;
			}
			if (!bResult) {
				isStartLive = false;
			} else {
				isStartLive = true;
			}
			Log.d("RecoLive", "LiveStart: start:" + bResult);
		}
		return bResult;
	}

	@Override
	public void init(final Context context, String devID, String userName, String password) {
		// A null server address is handed on to Initialize unchanged.
		init(context, null, devID, userName, password);
	}

	@Override
	public void init(final Context context, String serverAddr, String devID, String userName, String password) {
		// A different device id stops the current connection before the token request.
		handleDevIdChanged(devID);
		String vi = "1";
		// userName is sent as the phoneNo field of the signed parameters.
		String key = getKey(devID, userName, password, vi);
		Observable<GetTokenBean> observable = request.getToken(userName, password, devID, key, vi);
		// The token request runs on the io scheduler and its result is handled on the main thread,
		// where the private init touches the render.
		observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<GetTokenBean>() {
			@Override
			public void accept(GetTokenBean result) throws Exception {
				boolean bInit = false;
				if (result.getSuccess() == 1) {
					// Only success == 1 triggers initialization; any other value still reports
					// onInit(false, message).
					bInit = init(context, serverAddr, result.getData().getToken());
				}
				if (onEvent != null) {
					onEvent.onInit(bInit, result.getMessage());
				}
			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable throwable) throws Exception {
				Log.d("RecoLive", "网络请求失败:" + throwable.toString());
				if (onEvent != null) {
					onEvent.onInit(false, "网络请求失败");
				}
			}
		});
	}


	/**
	 * 生成用户认证码
	 **/
	private String getKey(String devID, String phoneNo, String password, String vi) {
		HashMap<String, String> h_tParameter = new HashMap<>();
		h_tParameter.put("phoneNo", phoneNo);
		h_tParameter.put("password", password);
		h_tParameter.put("equipmentno", devID);
		h_tParameter.put("vi", vi);

		ArrayList<String> a_tKey = new ArrayList<>();
		a_tKey.addAll(h_tParameter.keySet());

		Collections.sort(a_tKey, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareToIgnoreCase(rhs);
			}
		});

		StringBuilder tKey = new StringBuilder();
		for (int i = 0; i < a_tKey.size(); i++) {
			String tKeyTmp = a_tKey.get(i);
			String tValueTmp = h_tParameter.get(a_tKey.get(i));

			if (i != 0) {
				tKey.append("&");
			}
			tKey.append(tKeyTmp).append("=").append(tValueTmp);
		}
		return MD5_32(tKey.toString());
	}

	/**
	 * MD5——32位运算
	 *
	 * @param tString:待运算字符串
	 * @return 32位小写十六进制摘要，失败时为null
	 */
	private static String MD5_32(String tString) {
		String s = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(tString.getBytes());
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(Integer.toHexString((b >> 4) & 0xf));
				sb.append(Integer.toHexString(b & 0xf));
			}
			s = sb.toString().toLowerCase(Locale.getDefault());
		} catch (Exception e) {
			Log.d(TAG, "获取MD5失败.原因为" + e.getMessage());
		}
		return s;
	}

	/**
	 * Dispatches on the trimmed action name. Notify and Message both reach onNotify, and file
	 * events go to the helpers below. VideoStatus, RenderJoin/Leave and LanScanResult are ignored,
	 * as is any unlisted action.
	 */
	private pgLibLiveMultiRender.OnEventListener mDefaultEvent = new pgLibLiveMultiRender.OnEventListener() {
		@Override
		public void event(String sAct, String sData, String sPeer) {
			Log.e(TAG, "Go GO GO OnEvent: Act=" + sAct + ", Data=" + sData + ", sPeer=" + sPeer);
			sAct = sAct.trim();
			if (sAct.equals("VideoStatus")) {//视频状态变化
			} else if (sAct.equals("Notify")) {//通知
				if (onEvent != null) {
					onEvent.onNotify(sData);
				}
			} else if (sAct.equals("RenderJoin") || sAct.equals("RenderLeave")) {//渲染上下线
			} else if (sAct.equals("Message")) {//消息接收
				//消息内容交给上层处理解码，这里不做处理
				if (onEvent != null) {
					onEvent.onNotify(sData);
				}
			} else if (sAct.equals("Login")) {//登入成功
				// Only an empty sData is a successful login; only then is onLogin called.
				if (TextUtils.isEmpty(sData)) {
					isLogined = true;
					if (onEvent != null) {
						Log.e(TAG, "onEvent.onLogin();;1");
						onEvent.onLogin();
						Log.e(TAG, "onEvent.onLogin();;2");
					}
				} else {
					Log.e(TAG, "empty data:" + isLogined);
				}
				Log.e(TAG, "event isLogined:" + isLogined);
			} else if (sAct.equals("Logout")) {//登出
				// A logout clears the flag that only a successful Login event sets.
				isLogined = false;
				if (onEvent != null) {
					onEvent.onLogout();
				}
			} else if (sAct.equals("Connect")) {//通道连接
				if (onEvent != null) {
					onEvent.onConnect();
				}
			} else if (sAct.equals("Disconnect")) {//通道断开
				if (onEvent != null) {
					onEvent.onDisconnected();
				}
			} else if (sAct.equals("Offline")) {//通道离线
				if (onEvent != null) {
					onEvent.onOffLine();
				}
			} else if (sAct.equals("LanScanResult")) {//暂不使用
			} else if (sAct.equals("ForwardAllocReply")) {//中继事件
				Log.d("pgLiveRender", "ForwardAllocReply: " + sData);
			} else if (sAct.equals("ForwardFreeReply")) {//中继事件
				Log.d("pgLiveRender", "ForwardFreeReply: " + sData);
			} else if (sAct.equals("FilePutRequest")) {//发送文件请求
				// The peer is stored before the callback, so an acceptFile issued from
				// onFilePutRequest answers this sender.
				peer = sPeer;
				FilePutRequest(sData);
			} else if (sAct.equals("FileAccept")) {//同意传输
				FileAccept();
			} else if (sAct.equals("FileReject")) {//拒绝传输
				FileReject();
			} else if (sAct.equals("FileAbort")) {//中断传输
				FileAbort(sData);
			} else if (sAct.equals("FileFinish")) {//文件传输结束
				FileFinish();
			} else if (sAct.equals("FileProgress")) {//传输进度
				FileProgress(sData);
			} else if (sAct.equals("VideoCamera")) {//视频抓图完成
				VideoCamera(sData);
			}
		}
	};

	private void FilePutRequest(String sData) {
		String fileName = getcontent(sData, "peerpath");
		if (onEvent != null) {
			onEvent.onFilePutRequest(fileName);
		}
	}

	private void FileAccept() {
		if (onEvent != null) {
			onEvent.onFileAccept();
		}
	}

	private void FileReject() {
		if (onEvent != null) {
			onEvent.onFileReject();
		}
	}

	/**
	 * The aborted file is deleted only when its path lies inside transferPath; the listener is
	 * told of the abort in every case.
	 */
	private void FileAbort(String sData) {
		String path = getcontent(sData, "path");
		if (isInTransferPath(path)) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
		if (onEvent != null) {
			onEvent.onFileAbort();
		}
	}

	/**
	 * Canonical paths resolve ".." and symlinks, so with root /data/in the path /data/in/../x
	 * resolves to /data/x and is rejected. Appending the separator stops /data/inbox/f from
	 * matching root /data/in. An empty path or base, or an IOException, yields false.
	 */
	private boolean isInTransferPath(String path) {
		String base = transferPath;
		if (TextUtils.isEmpty(path) || TextUtils.isEmpty(base)) {
			return false;
		}
		try {
			String target = new File(path).getCanonicalPath();
			String root = new File(base).getCanonicalPath();
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			return target.equals(root) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void FileFinish() {
		if (onEvent != null) {
			onEvent.onFileFinish();
		}
	}

	private void FileProgress(String sData) {
		String sPath = getcontent(sData, "path");
		String sReqSize = getcontent(sData, "total");
		String sCurSize = getcontent(sData, "position");
		// total and position must be present as decimal int values; otherwise the event is
		// dropped.
		int totalBytes;
		int receiveBytes;
		try {
			totalBytes = Integer.parseInt(sReqSize);
			receiveBytes = Integer.parseInt(sCurSize);
		} catch (NumberFormatException e) {
			Log.e(TAG, "FileProgress without its sizes: " + sData);
			return;
		}
		if (onEvent != null) {
			onEvent.onFileProgress(sPath, totalBytes, receiveBytes);
		}
	}

	private void VideoCamera(String sData) {
		if (onEvent != null) {
			onEvent.onSnapShot(sData);
		}
	}

	/**
	 * Splits on '&' then '='; the first matching key wins. A missing key, or a key without '=',
	 * yields "". For "path=/a&total=100&position=40" and key "total" the result is "100". A value
	 * that itself holds '=' keeps only its part before that '='.
	 */
	public String getcontent(String sData, String key) {
		String result = "";
		String[] values = sData.split("&");
		for (int i = 0; i < values.length; i++) {
			String[] entry = values[i].split("=");
			if (entry[0].equals(key)) {
				result = entry.length > 1 ? entry[1] : "";
				break;
			}
		}
		return result;
	}

	private void initOKHttpClient() {
		// Connect times out after 10 s, read and write after 30 s each.
		client = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.build();
	}


	/**
	 * 处理设备号变化，设备号变化时停止当前连接
	 *
	 * @param tSn 设备号
	 * @return True 设备号没有发生改变
	 */
	private boolean handleDevIdChanged(String tSn) {
		boolean bDevIsSame;
		if (devId == null || !devId.equals(tSn)) {
			devId = tSn;
			stop();
			bDevIsSame = false;
		} else {
			bDevIsSame = true;
		}
		return bDevIsSame;
	}

	@Override
	public void stop() {
		Log.e(TAG, "stop");
		if (isStartLive) {
			multiLive.Disconnect(devId);
		}
		isStartLive = false;
	}

	@Override
	public void clean() {
		Log.e(TAG, "clean");
		stopVideo();
		stop();
		multiLive.Clean();

		isLogined = false;
		isInitSuccess = false;
	}

	@Override
	public boolean sendMessage(String msg) {
		// Sends to the "LIVE" target; 0 from the render means success.
		return multiLive.MessageSend(msg, "LIVE") == 0;
	}

	/**
	 * 接受对方的文件传输请求
	 *
	 * @param localPath 本地文件/目录路径
	 */
	@Override
	public int acceptFile(String localPath) {
		// Recorded so that a later FileAbort may remove a partial file under this path.
		this.transferPath = localPath;
		return multiLive.FileAccept(this.peer, localPath);
	}

	/**
	 * 该函数用于通知传输方，拒绝本次的传输请求
	 */
	@Override
	public void rejectFile() {
		multiLive.FileReject(devId, 256);
	}

	/**
	 * 该函数用于拉取模式的文件传输，请求传输文件
	 *
	 * @param remotePath 远端文件路径
	 * @param localPath  本地文件路径
	 */
	@Override
	public int requestGetFile(String remotePath, String localPath) {
		this.transferPath = localPath;
		int iResult = multiLive.FileGetRequest(this.peer, localPath, remotePath);
		// A negative result is returned as 0, so callers see 0 both on success and for negative
		// codes; only positive codes are logged, e.g. -1 returns 0 while 3 is logged and returned.
		if (iResult < 0) {
			iResult = 0;
		}
		if (iResult != 0) {
			Log.e("RecoLive", "File get request failed code:" + iResult);
		}
		return iResult;
	}

	/**
	 * FilePutRequest函数用于将本地文件发送给对方
	 *
	 * @param remotePath 对方存放路径
	 * @param localPath  本地文件路径
	 */
	@Override
	public int requestPutFile(String remotePath, String localPath) {
		// The source of an upload is no partial file, so a FileAbort during it deletes nothing.
		this.transferPath = "";
		int iResult = multiLive.FilePutRequest(this.peer, localPath, remotePath);
		if (iResult < 0) {
			iResult = 0;
		}
		if (iResult != 0) {
			Log.e("RecoLive", "File put request failed code:" + iResult);
		}
		return iResult;
	}

	@Override
	public void cancelFile() {
		multiLive.FileCancel(this.peer);
	}

	/**
	 * A successful check is cached for later calls; a failed one is not, so the next init tries
	 * Initialize again.
	 */
	private boolean checkPlugin() {
		if (hasCheckPlugin) {
			return hasCheckPlugin;
		}
		if (!pgLibJNINode.Initialize(context)) {
			hasCheckPlugin = false;
			return false;
		}
		pgLibJNINode.Clean();
		hasCheckPlugin = true;
		return hasCheckPlugin;
	}

	@Override
	public void checkDeviceIsOnline(String sn) {

	}

	//网络日志拦截器
	private static class LogInterceptor implements Interceptor {
		@Override
		public Response intercept(Chain chain) throws IOException {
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
					sb.delete(sb.length() - 1, sb.length());
					Log.i("LogUtils--> ", "RequestParams:{" + sb.toString() + "}");
				}
			}
			Response response = chain.proceed(chain.request());
			MediaType mediaType = response.body().contentType();
			// string() consumes the body stream, so the response is rebuilt below with a new body
			// made from the same content and media type.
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
