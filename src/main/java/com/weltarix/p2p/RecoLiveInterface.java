/*
 * Declares the operations of one live-video session. These are listener and init with a device ID
 * and credentials, with or without a server address, then start and stop, video window, video and
 * audio, text messages, file transfers and snapshots. Query methods report init, login and
 * connection state.
 */
package com.weltarix.p2p;

import android.content.Context;
import android.view.View;

/**
 * One live-video session: RecoLive and the engines it drives (RecoLivePGImpl, RecoLivePGImplMulti).
 */
public interface RecoLiveInterface {
	void setLiveEventListener(RecoLive.RecoLiveEvent onEvent);
	void serverNetMode(int mode);
	boolean isInitSuccess();
	boolean isLogined();
	boolean isConnected();
	/**
	 * In RecoLiveTest, init completes asynchronously, with onLogin arriving later through the
	 * listener.
	 */
	void init(Context context, String devID, String userName, String password);
	void init(Context context, String serverAddress, String devID, String userName, String password);
	void checkDeviceIsOnline(String deviceId);
	View createWnd(int width, int height);
	View createWnd();
	void destroyWnd();
	boolean start();
	void stop();
	void clean();
	boolean startVideo();
	void stopVideo();
	boolean startAudio();
	void stopAudio();
	boolean sendMessage(String txt);
	/**
	 * These return int codes. RecoLiveTest expects 0 when a request is taken, -1 before init, and
	 * the engine's own code otherwise.
	 */
	int acceptFile(String file);
	int requestGetFile(String localFile, String remoteFile);
	int requestPutFile(String remoteFile, String localFile);
	void rejectFile();
	void cancelFile();
	boolean snapShot(String filename);
}
