/*
 * Wraps one of two peer-to-peer engines, RecoLivePGImpl or RecoLivePGImplMulti as chosen by
 * singleMode, behind one interface, and places LoginedListner between the engine and the caller's
 * event listener. Each init tears down any previous engine, builds a new one and, when the network
 * is up, resolves the server host into a shared static cache on a background task. Once the host
 * is cached, the engine receives an address whose host has been swapped for a cached IP. Media,
 * messaging and file calls need both a live engine and a passing recoAuth.checkAuth().
 * LoginedListner runs the auth exchange when a connection opens and holds back notifications until
 * it passes.
 */
package com.weltarix.p2p;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.weltarix.p2p.impl.BeforeCreate;
import com.weltarix.p2p.impl.RecoAuth;
import com.weltarix.p2p.impl.RecoLivePGImpl;
import com.weltarix.p2p.impl.RecoLivePGImplMulti;
import com.weltarix.p2p.utils.TaskExecutor;
import com.weltarix.p2p.utils.TimeAsyncTask;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RecoLive implements RecoLiveInterface {
	private static final String TAG = "RecoLive";
	/**
	 * Callbacks fired by the engine; the caller's instance always arrives wrapped in a
	 * LoginedListner, which may hold back or delay some of them.
	 */
	public static interface RecoLiveEvent {
		public void onInit(boolean success, String msg);
		public void onLogin();
		public void onLogout();
		public void onAuth(boolean result, String msg);
		public void onConnect();
		public void onDisconnected();
		public void onOffLine();
		public void onNotify(String txt);
		public void onFilePutRequest(String filename);
		public void onFileAccept();
		public void onFileReject();
		public void onFileFinish();
		public void onFileProgress(String filename, int total, int cur);
		public void onFileAbort();
		public void onSnapShot(String filename);
		public void onDeviceIsOnline(String deviceId, boolean isOnline);
	}
	/**
	 * Static, so the cache is shared by all instances. Entries are only ever added, keyed by
	 * host.
	 */
	private static Map<String,List<String>> dnsEntry = Collections.synchronizedMap(new HashMap<String, List<String>>());
	
	/**
	 * Read only when init builds an engine, so setDebugMode, setSingleMode and setAuthServer must
	 * be called before init to have any effect.
	 */
	private  boolean debug = false;
	private  boolean singleMode = true;
	private String authServer;
	private  TaskExecutor nsExecutor = new TaskExecutor();
	/**
	 * Null until init builds an engine, and reset to null by clean and shutdownEngine; every
	 * forwarding method checks for null first.
	 */
	private RecoLiveInterface implementation;
	private RecoLiveInterface getImplementation() {
		return implementation;
	}
	private Context initContext;
	private FrameLayout initWnd;
	private String initServerAddress;
	private String initDevID;
	private RecoLiveEvent initListener;
	/**
	 * Fallback answers for isLogined and isInitSuccess while implementation is null.
	 */
	private boolean initLogined = false;
	private boolean initSuccess = false;
	
	
	private RecoAuth recoAuth = new RecoAuth();
	
	public RecoLive() {
		// Auth starts disabled, so LoginedListner.onConnect passes the connection straight to the
		// caller.
		recoAuth.setUsedAuth(false);
	}
	@BeforeCreate
	@Override
	public synchronized void setLiveEventListener(RecoLiveEvent onEvent) {
		// The listener is kept so that init can wrap it again for each new engine; each call
		// creates a new LoginedListner.
		initListener  = onEvent;
		if (null != implementation) {
			implementation.setLiveEventListener(new LoginedListner(initListener));
		}
	}
	
	@Override
	public void serverNetMode(int mode) {
		if (null != implementation) {
			getImplementation().serverNetMode(mode);
		}
	}

	@BeforeCreate
	@Override
	public boolean isInitSuccess() {
		return null != getImplementation()?getImplementation().isInitSuccess():initSuccess;
	}
	
	@BeforeCreate
	@Override
	public boolean isLogined() {
		return null != getImplementation()?getImplementation().isLogined():initLogined;
	}
	
	@BeforeCreate
	@Override
	public boolean isConnected() {
		if (null != getImplementation()) {
			Log.e(TAG, "getImplementation().isConnected():"+getImplementation().isConnected());
			Log.e(TAG, "grecoAuth.checkAuth():"+this.recoAuth.checkAuth());
		}
		// Because of short-circuit evaluation, checkAuth runs only when an engine exists and
		// reports itself connected.
		return (null != getImplementation())&& 
				  getImplementation().isConnected() && this.recoAuth.checkAuth();
		
	}
	
	public void setDebugMode(boolean value) {
		 debug = value;
	}
	
	public void setSingleMode(boolean value) {
		singleMode = value;
	}
	
	public void setAuthServer(String authServer) {
		this.authServer = authServer;
	}
	
	@BeforeCreate
	@Override
	public synchronized void init (Context context, String devID, String userName, String password ) {
		
		init(context, null, devID, userName, password);
	}
	@BeforeCreate
	@Override
	public synchronized void init(Context context, String  serverAddress, String devID, String userName, String password) {
		
		// Runs first, so implementation is always null afterwards and the check below always
		// builds a new engine.
		shutdownEngine();
		// Keeps the application context rather than the caller's, because it outlives this call in
		// initContext and in createWnd.
		initContext = context.getApplicationContext();
		initServerAddress = serverAddress;
		if (TextUtils.isEmpty(initServerAddress)) {
			if (singleMode) {
                initServerAddress = "p2pserver.example:7781";
			} else {
                initServerAddress = "p2pserver.example:7781";
			}
		}
		initDevID=devID;
		initSuccess = false;		
		if (null ==getImplementation()) {
			// The saved listener is wrapped again for the new engine, because shutdownEngine
			// dropped the old one.
			if (singleMode) {
				implementation = new RecoLivePGImpl(authServer, debug);
			} else {
				implementation = new RecoLivePGImplMulti(authServer, debug);
			}
			if (null != initListener) setLiveEventListener(initListener);
		}
		
		boolean isNetworkConnected = isNetworkConnected(context);
		// With no network the engine exists but is never initialised, and both fallback flags are
		// cleared.
		if (!isNetworkConnected) {
			initSuccess = false;
			initLogined = false;
		} else {
			if (!implementation.isInitSuccess()) {
				if (hasResolvedAddress(initServerAddress)) {
					String address = nsLookup(initServerAddress);
					implementation.init(initContext, address, devID, userName, password);
				} else {
					if (nsExecutor.getTasksCount() == 0) {
						preResolveDNS();
						sleep(200);
						// With no lookup pending, this starts one, waits 200 ms and, once the host
						// is in dnsEntry, calls init again. The retry runs shutdownEngine and builds a
						// new implementation. A host that is not resolved by then leaves init to be
						// called again later.
						if (hasResolvedAddress(initServerAddress)) {
							init(context, serverAddress, devID, userName, password);
						}
					} else {
						// A lookup is already pending, so another is queued and init returns at
						// once; the engine stays uninitialised until init is called again.
						preResolveDNS();
					}
				}
			}
		}
	}
	
	private void sleep(long dur) {
		try {
			// An interrupt is logged and swallowed, which clears the thread's interrupt flag and
			// may cut the wait short.
			Thread.sleep(dur);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = 
		        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that case counts
        // as disconnected.
        return activeNetInfo != null && activeNetInfo.isConnected();
	}
	
	private boolean hasResolvedAddress(String address) {
		// Uses hostOf, so it checks the same key that NSResolveTask stores under.
		return dnsEntry.containsKey(hostOf(address));
	}

	/**
	 * The cache key: the host of an address with a scheme, as nsLookup reads it, else the text
	 * before the first colon.
	 */
	private static String hostOf(String address) {
		if (address.startsWith("http://") || address.startsWith("ws://")
				|| address.startsWith("https://")) {
			// URI.create throws IllegalArgumentException on malformed text, whereas nsLookup
			// catches URISyntaxException and returns the address unchanged.
			return URI.create(address).getHost();
		}
		// "host.example:7781" yields "host.example"; an address with no colon is returned whole.
		return address.split(":")[0];
	}
	
	private String nsLookup(String address) {
		try {
			String scheme="";
			String port = "";
			String path = "";
			String host;
			if (address.startsWith("http://") || address.startsWith("ws://")
					|| address.startsWith("https://")) {
				URI uri = new URI(address);
				scheme = uri.getScheme();
				host = uri.getHost();
				// getPort returns -1 when the URI has no port, so in that case no port is written
				// back.
				if (uri.getPort() != -1) {
					port = String.valueOf(uri.getPort());
				}
				path = uri.getPath();
			} else {
				String[] tokens = address.split(":");
				host = tokens[0];
				if (tokens.length > 1) {
					port = tokens[1];
				}
			}
			// Replace the host with one of its pre-resolved IPs, picked at random
			if (dnsEntry.containsKey(host)) {
				 List<String> ips = dnsEntry.get(host);
				 if (ips.size() > 0) {
					 // Each call picks its IP afresh, so repeated lookups can return different
					 // addresses; an empty list leaves the hostname in place.
					 host = ips.get(new Random().nextInt(ips.size()));
				 }
			}
			
			StringBuilder sb = new StringBuilder();
			if (!"".equals(scheme)) {
				sb.append(scheme).append("://");
			}
			sb.append(host);
			if (!"".equals(port)) {
				sb.append(":").append(port);
			}
			sb.append(path);
			address = sb.toString();
		} catch (URISyntaxException e) {
		}
		
		// If URI parsing failed, this is the caller's address, unchanged.
		return address;
	}
	
	@Override
    public void checkDeviceIsOnline(String deviceId) {
        // Both fields are set only through init, so any call made before init is logged and
        // ignored.
        if (null == implementation || null == initContext) {
        	Log.w(RecoLive.class.getSimpleName(), "Can not check before init");
            return;
        }
        implementation.checkDeviceIsOnline(deviceId);
    }
	
	private void preResolveDNS() {
	        // Runs on nsExecutor, whose pending-task count init checks to decide whether to wait
	        // for the result.
	        new NSResolveTask(nsExecutor).executeOnExecutor();
	}

 
	/**
	 * Reads initServerAddress when it runs rather than when it is queued, so it resolves whatever
	 * address the latest init stored.
	 */
	private class NSResolveTask extends TimeAsyncTask<String, String, String>{
		
		public NSResolveTask(TaskExecutor executor) {
			super(executor);
		}
		
 
		@Override
		protected String doInBackground_() {
			try {
				List<String> hostsToResolve = new ArrayList<String>();
				String host = hostOf(initServerAddress);
				// An already cached host is skipped, so queued duplicates do no lookup and never
				// overwrite an existing entry.
				if (!dnsEntry.containsKey(host)) {
					hostsToResolve.add(host);
				}
				for (int i = 0; i < hostsToResolve.size(); i++) {
					String h = hostsToResolve.get(i);
				    InetAddress[] addrs = InetAddress.getAllByName(h);
				    // Nothing is stored for an empty result, so hasResolvedAddress stays false and
				    // init keeps deferring.
				    if (null != addrs && addrs.length != 0) {
						List<String> addresses = new ArrayList<String>();
						for (InetAddress addr: addrs) {
							addresses.add(addr.getHostAddress());
						}
						dnsEntry.put(h, addresses);
				    }
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute_(String result) {
		}
	}
	
	@BeforeCreate
	@Override
	public synchronized View createWnd(int width, int height)
	{
		// Needs initContext, which only init sets, so init must come before createWnd.
		initWnd = new FrameLayout(initContext);
		initWnd.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		
		
		// The engine's view is added only after engine init has succeeded; otherwise the caller
		// gets the empty container, and shutdownEngine later empties it.
		if (null!=implementation) {
			if (implementation.isInitSuccess()) {
				View realView = getImplementation().createWnd(width, height);
				initWnd.addView(realView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
		return initWnd;
	}
	
	@Override
	public  View createWnd()
	{
		return createWnd(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	@BeforeCreate
	@Override
	public synchronized void destroyWnd()
	{
		
		
		// The engine's destroyWnd runs only when this wrapper created a window, paired with
		// createWnd.
		if (initWnd != null)
		{
			
			if (initWnd.getChildCount() != 0)
				initWnd.removeAllViews();
			
			initWnd = null;
			
			if (null != implementation) {
				getImplementation().destroyWnd();
			}
		}
	}
	
	@Override
	@Deprecated
	public synchronized boolean start() {
		
		// Turns auth off and clears its state before starting, so LoginedListner.onConnect
		// notifies the caller directly; returns false with no engine.
		recoAuth.setUsedAuth(false);
		recoAuth.clearState();
		return null != getImplementation()?getImplementation().start():false;
	}
	
	@Override
	public void stop() {
		if (null != implementation) {
			getImplementation().stop();
		}
	}

	@Override
	public void clean() {
		
		// Auth state is cleared even without an engine, but the fallback flags are reset only when
		// an engine is cleaned.
		recoAuth.clearState();
		
		if (null != implementation) {
			getImplementation().clean();
			initLogined = false;
			initSuccess = false;
			implementation=null;
		}
		
	}

	@Override
	public boolean startVideo() {
		// Evaluated left to right: no engine gives false without touching auth, and a failed auth
		// check skips the engine call.
		return (null != implementation) && 
				this.recoAuth.checkAuth() && getImplementation().startVideo();
	}

	@Override
	public void stopVideo() {
		if (null != implementation) {
			getImplementation().stopVideo();
		}
	}

	@Override
	public boolean startAudio() {
		return (null != implementation)  && 
				this.recoAuth.checkAuth() && getImplementation().startAudio();
	}

	@Override
	public void stopAudio() {
		if (null != implementation) {
			getImplementation().stopAudio();
		}
	}

	@Override
	public boolean sendMessage(String txt) {
		return this.recoAuth.checkAuth() && 
				null != implementation  && getImplementation().sendMessage(txt); 
	}

	@Override
	public int acceptFile(String file) {
		// Returns 1 when the auth check fails, -1 when there is no engine, and otherwise the
		// engine's own result; the two request methods below follow the same pattern.
		return !this.recoAuth.checkAuth() ? 1 : ( null != implementation)? getImplementation().acceptFile(file):-1;
	}

	@Override
	public int requestGetFile(String localFile, String remoteFile) {
		return !this.recoAuth.checkAuth() ? 1 : ( null != implementation)?getImplementation().requestGetFile(localFile, remoteFile):-1;
	}

	@Override
	public int requestPutFile(String remoteFile, String localFile) {
		return !this.recoAuth.checkAuth() ? 1 : ( null != implementation)?getImplementation().requestPutFile(remoteFile, localFile):-1;
	}

	@Override
	public void rejectFile() {
		// Both reject and cancel are silently skipped when auth fails or no engine exists.
		if (this.recoAuth.checkAuth() && null != implementation) {
			getImplementation().rejectFile();
		}
	}

	@Override
	public void cancelFile() {
		if (this.recoAuth.checkAuth() && null != implementation) {
			getImplementation().cancelFile();
		}
	}

	@Override
	public boolean snapShot(String filename) {
		
		if (null != initWnd && initWnd.getChildCount() != 0) {
			initWnd.getChildAt(0);
		}
		return  null != implementation && getImplementation().snapShot(filename);
	}
	
	/**
	 * Order matters: the views are detached and the engine window is destroyed before a connected
	 * engine is stopped, then cleaned and dropped.
	 */
	private void shutdownEngine() {
		if (null != initWnd) {
			initWnd.removeAllViews();
			if (null != implementation) getImplementation().destroyWnd();
		}
		
		if (null != implementation) {
			if (getImplementation().isConnected()) {
				getImplementation().stop();
			}
			getImplementation().clean();
			implementation = null;
		}
	}
	/**
	 * Stands between the engine and the caller's listener, reading auth state from the enclosing
	 * recoAuth and updating the enclosing flags.
	 */
	private class LoginedListner implements RecoLiveEvent{

		private final RecoLiveEvent delegate;
		public LoginedListner(RecoLiveEvent delegate) {
			this.delegate = delegate;
		}
		
		/**
		 * Returns true at once if auth already passes. Otherwise msg is read as an auth reply.
		 * Success fires the deferred onConnect and returns true. A failed reply sends
		 * onAuth(false, error) and returns false, and so does an unparseable message or a null
		 * delegate.
		 */
		private boolean verifyAuthInfo(String msg ) {
			boolean canNotify = true;
			if (!recoAuth.checkAuth()) {
				if (null == delegate) {
					canNotify  = false;
				} else if (recoAuth.parseAuthResult(msg)) {
					if (recoAuth.isAuthSuccess()) {
						if (null != delegate) delegate.onConnect();
					} else {
						if (null != delegate) delegate.onAuth(false,recoAuth.getErrMsg());
						canNotify = false;
					}
				} else {
					canNotify = false;
				}
			}
			return canNotify;
		}
		
		@Override
		public void onInit(boolean success, String msg )
		{
			// Records the result so that isInitSuccess can answer once the engine has been
			// dropped.
			initSuccess = success;
			if (null != delegate) delegate.onInit(success, msg);
		}

		@Override
		public void onLogin() {
			// Suppressed while initLogined is set.
			if (! initLogined && null != delegate) {
				delegate.onLogin();
			}
		}

		@Override
		public void onLogout() {
			if (null != delegate) delegate.onLogout();
			// When logout comes with the network down, the engine is marked uninitialised so that
			// isInitSuccess reports false.
			if(!isNetworkConnected(initContext)){
				if(null == getImplementation())return;
				Log.e(TAG, "for set unconnected!!");
				if (getImplementation() instanceof RecoLivePGImpl) {
					((RecoLivePGImpl)  getImplementation()).setIsInitSuccess(false);
				} else if (getImplementation() instanceof RecoLivePGImplMulti) {
					((RecoLivePGImplMulti)  getImplementation()).setIsInitSuccess(false);
				}

			}

		}

		@Override
		public void onAuth(boolean result, String msg) {
			
			if (null != delegate) delegate.onAuth(result, msg);
		}

		@Override
		public void onConnect() {
			/**
			 * if use token, sendmessage is auth contine
			 * else onConnected Callback
			 */
			if (recoAuth.isUsedAuth()) {
				// With auth in use, the caller's onConnect is held back until verifyAuthInfo sees
				// a successful reply arrive through onNotify.
				getImplementation().sendMessage(recoAuth.getAuthMsg());
			} else {
				if (null != delegate)  {
					Log.e(TAG, "LoginedListner onConnect");
					delegate.onConnect();
				}
			}
		}
		@Override
		public void onDisconnected() {
			// Clearing auth state makes the next connection go through the auth exchange again.
			recoAuth.clearState();
			if (null != delegate)  {
				Log.e(TAG, "LoginedListner onDisconnected");
				delegate.onDisconnected();
			}
		}

		@Override
		public void onOffLine() {
			// Same as onDisconnected: auth state is reset before the caller is told.
			recoAuth.clearState();
			
			if (null != delegate) {
				Log.e(TAG, "LoginedListner onOffLine");
				delegate.onOffLine();
			}
			
		}

		@Override
		public void onNotify(String txt) {
			// Until auth passes, only a successful auth reply gets through, and it arrives after
			// the deferred onConnect; failed replies and other messages are dropped.
			if (verifyAuthInfo(txt) && null != delegate)  {
				Log.e(TAG, "onNotify");
				delegate.onNotify(txt);
			}
		}


		@Override
		public void onFilePutRequest(String filename) {
			// File, snapshot and online-status events are forwarded without any auth check.
			if (null != delegate) delegate.onFilePutRequest(filename);
		}

		@Override
		public void onFileAccept() {
			if (null != delegate) delegate.onFileAccept();
		}

		@Override
		public void onFileAbort() {
			if (null != delegate) delegate.onFileAbort();
		}

		@Override
		public void onFileFinish() {
			if (null != delegate) delegate.onFileFinish();
		}

		@Override
		public void onFileReject() {
			if (null != delegate) delegate.onFileReject();
		}

		@Override
		public void onFileProgress(String filename, int total, int cur) {
			if (null != delegate) delegate.onFileProgress(filename, total, cur);
			
		}

		@Override
		public void onSnapShot(String filename) {
			if (null != delegate) delegate.onSnapShot(filename);
		}

		@Override
		public void onDeviceIsOnline(String deviceId, boolean isOnline) {
			if (null != delegate)  {
				delegate.onDeviceIsOnline(deviceId, isOnline);
			}
		}

	}
}
