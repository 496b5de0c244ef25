/*
 * Keeps the query server addresses, the port, the credentials and the callbacks that the worker
 * classes read directly, and each public request starts a new thread. login leads through
 * ConnectThread, AuthThread and NodeTreeThread, with results reaching sdkHandle; camera requests
 * report to liveSwitchListener.
 */
package szy.utility;

import java.util.ArrayList;

/**
 * 实时视频客户端
 */
public final class LiveClient 
{
	SdkHandle2 sdkHandle = null;
	LiveSwitchListener liveSwitchListener;
	FailureListener listener;
	/**
	 * One per client; AuthThread installs it on the shared session so node list replies come back
	 * here.
	 */
	NodeListListener nodeListListener = new NodeListCallbackImpl(this);
	String username = "";
	String password = "";
	String deviceId;
	
	//平台
	String serverMessage = "";
	String[] serverAddresses;
	int serverPort;
	
	/**
	 * 构造器
	 * @param addrs - 实时查询地址
	 * @param port
	 */
	public LiveClient(String addrs[], int port)
	{
		this.serverAddresses = addrs;
		this.serverPort = port;
	}
	
	/**
	 * 绑定回调接口
	 * @param sdkHandle
	 */
	public final void setSdkHandle(SdkHandle2 sdkHandle)
	{
		this.sdkHandle = sdkHandle;
	}	
	
	public final void setLiveSwitchListener(LiveSwitchListener liveSwitchListener)
	{
		this.liveSwitchListener = liveSwitchListener;
	}
	
	public final void setListener(FailureListener listener)
	{
		this.listener = listener;
	}
	
	public final void login(String user, String password, String deviceId)
	{
		// Stored before the thread starts, since ConnectThread, AuthThread and
		// NodeListCallbackImpl read these fields.
		this.username = user;
		this.password = password;
		this.deviceId = deviceId;
		
		new ConnectThread(this).start();
	}
	
	/**
	 * The credentials given here go only to this request and do not replace those stored by login.
	 */
	public final void getSxtStateInfo(ArrayList cameraIds, String user, String password) 
	{
		try 
		{
			new Thread(new CameraListTask(this, user, cameraIds, password)).start();
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
			if(listener != null)
			{
			}
		}
	}

	/**
	 * Sets a camera's live switch (1301); the result reaches the LiveSwitchListener.
	 */
	public final void setCameraLiveSwitch(String cameraId, String videoSwitch)
	{
		new Thread(new CameraSwitchTask(this, cameraId, videoSwitch)).start();
	}

	/**
	 * Asks the live switch states of the cameras (1302); they reach the LiveSwitchListener.
	 */
	public final void getLiveStateList(ArrayList cameraIds)
	{
		new Thread(new LiveStateListTask(this, cameraIds)).start();
	}
}
