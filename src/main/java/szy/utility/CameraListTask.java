/*
 * Fetches camera states on a worker thread. ServerSelector picks the control server for the user,
 * and a fresh ControlClient, not the shared session one, sends the list request there. The reply
 * arrives as parallel '&'-terminated lists of ids, addresses, ports, online flags and at-term
 * flags. The n-th entry of each list belongs to the n-th camera, and the finished items go to
 * AppContext.
 */
package szy.utility;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Map;

import szy.command.CommandResult;
import szy.ctrlserver.ControlClient;
import szy.ctrlserver.ServerSelector;

/**
 * 摄像头列表获取请求
 */
final class CameraListTask implements Runnable 
{
	/**
	 * Sent with the list request; they come from the caller of getSxtStateInfo, not from the
	 * fields set by login.
	 */
	private final String username;
	private final String password;
	private final ArrayList cameraIds;
	private LiveClient client;
	
  	CameraListTask(LiveClient client, String username, ArrayList cameraIds, String password) 
  	{
  		this.client = client;
  		this.username = username;
  		this.cameraIds = cameraIds;
  		this.password = password;
  	}

  	public final void run() 
  	{
  		ServerSelector selector;
  		CommandResult r;
  		
  		selector = new ServerSelector(client.serverAddresses, client.serverPort);
  		if((r = selector.queryAcrossServers(username, "2.1.6", 8L)) != null) 
  		{
  			// Only codes 1 and 5 lead to a connection; any other code ends the task without a
  			// request.
  			if(r.getResultCode() == 1 || r.getResultCode() == 5) 
  			{
  				ControlClient controlClient = new ControlClient();
  				if(controlClient.connect(r.getHost(), r.getPort())) 
  				{
  					Map paramsMap = controlClient.sendListRequest(cameraIds, username, password, 10L);
  					// The link is closed as soon as the reply map is in hand, since parsing needs
  					// only local strings.
  					controlClient.disconnect(true);
  					// Unless result is "1", nothing is parsed and AppContext keeps its camera
  					// list.
  					if(paramsMap != null && "1".equals(paramsMap.get("result"))) 
  					{
  						ArrayList cameraItemList = new ArrayList();
  						ArrayList cameraStatusList = new ArrayList();				  						
  						String idList = (String)paramsMap.get("cameraidlist");
  						String addresses = (String)paramsMap.get("serveriplist");
  						String ports = (String)paramsMap.get("serverportlist");
  						String onlineStatus = (String)paramsMap.get("onlinelist");
  						String termStatus = (String)paramsMap.get("attermlist");
  						
  						int index;
  						// Each id must end with '&'. For example, "11&22&33" yields 11 and 22, and
  						// the unterminated 33 is ignored. An empty entry (index 0) ends the loop,
  						// so later cameras are dropped. A reply without the list gives no cameras.
  						while(idList != null && (index = idList.indexOf("&")) > 0) 
  						{
  							CameraItem cameraItem = new CameraItem();
  							CameraStatus cameraStatus = new CameraStatus();
  							try 
  							{
  								cameraItem.setCameraId(idList.substring(0, index));
  								cameraStatus.setCameraId(idList.substring(0, index));
  								idList = idList.substring(index + 1);
  							} 
  							catch(Exception e) 
  							{
  								e.printStackTrace();
  							}
  							
  							try 
  							{
  								if(addresses != null) 
  								{
  									// Each list sits in its own try, so a short list spoils only
  									// its own field. Once the addresses run out of '&', indexOf
  									// gives -1 and substring throws. The list is then not
  									// advanced, so every later camera is left without an address.
  									index = addresses.indexOf("&");
  									cameraItem.setServerIp(addresses.substring(0, index));
  									addresses = addresses.substring(index + 1);
  								}
  							} 
  							catch(Exception e) 
  							{
  								e.printStackTrace();
  							}
  							
  							try 
  							{
  								if(ports != null) 
  								{
  									// The list is advanced before the port is parsed, so a
  									// non-numeric port keeps the default for this camera alone.
  									index = ports.indexOf("&");
  									String str = ports.substring(0, index);
  									ports = ports.substring(index + 1);
  									cameraItem.setServerPort(Integer.parseInt(str));
  								}
  							} 
  							catch(Exception e) 
  							{
  								e.printStackTrace();
  							}
  							
  							try 
  							{
  								if(onlineStatus != null) 
  								{
  									index = onlineStatus.indexOf("&");
  									String str = onlineStatus.substring(0, index);
  									onlineStatus = onlineStatus.substring(index + 1);
  									// Empty gives 0, "1" gives STATE_ONLINE and other text
  									// STATE_OFFLINE; for example "1&0&&" gives online, offline, 0.
  									if(TextUtils.isEmpty(str)) 
  									{
  										cameraItem.setState(0);
  										cameraStatus.setState(0);
  									}
  									else if("1".equals(str)) 
  									{
  										cameraItem.setState(CameraStatus.STATE_ONLINE);
  										cameraStatus.setState(CameraStatus.STATE_ONLINE);
  									}
  									else 
  									{
  										cameraItem.setState(CameraStatus.STATE_OFFLINE);
  										cameraStatus.setState(CameraStatus.STATE_OFFLINE);
  									}
  								}
  							} 
  							catch(Exception e) 
  							{
  								e.printStackTrace();
  							}
  							
  							try 
  							{
  								// Runs after the online flags and overwrites them: "1" gives
  								// STATE_AT_TERM and empty resets to 0, while other text keeps the
  								// online result. So online "1" with at-term "0" stays online.
  								if(termStatus != null) 
  								{
  									index = termStatus.indexOf("&");
  									String str = termStatus.substring(0, index);
  									termStatus = termStatus.substring(index + 1);
  									if(TextUtils.isEmpty(str)) 
  									{
  										cameraItem.setState(0);
  										cameraStatus.setState(0);
  									}
  									else if("1".equals(str)) 
  									{
  										cameraItem.setState(CameraStatus.STATE_AT_TERM);
  										cameraStatus.setState(CameraStatus.STATE_AT_TERM);
  									}
  								}
  							} 
  							catch(Exception e) 
  							{
  								e.printStackTrace();
  							}
  							
  							// Both objects are added even if every field failed, so there is one
  							// entry per parsed id.
  							cameraStatusList.add(cameraStatus);
  							cameraItemList.add(cameraItem);
  						}
  						
  						AppContext.getInstance().setCameraList(cameraItemList);
  						if(client.listener != null)
  						{
  						}
  						
  						return;
  					}
  					
  					if(client.listener != null)
					{
					}
  				}
  				else 
  				{
  					if(client.listener != null)
  					{
  					}
  				}
  			}
  			else 
  			{
  				if(client.listener != null)
  				{
  				}
  			}
  		}
  		else 
  		{
  			if(client.listener != null)
  			{
  			}
  		}
  	}
}
