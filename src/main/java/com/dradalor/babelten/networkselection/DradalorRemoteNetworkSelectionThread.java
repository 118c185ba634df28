/*
 * Builds a JSON selection request from the candidate networks, device MAC, position and
 * credentials, POSTs it to a remote hub, and turns the reply into a listener callback. run()
 * checks the inputs first, then calls remoteNetworkSelection, which retries by recursion: each
 * failed attempt sleeps and calls itself with one fewer attempt, so the starting count bounds the
 * depth. A status of 300 to 304 yields a descriptor for a local login, 200 yields a descriptor
 * carrying the token, URLs, gateway code and a timestamp, and any other status reports 400.
 */
package com.dradalor.babelten.networkselection;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solbevex.rest.RESTRequest;
import com.solbevex.rest.RESTRequestExecutor;

import java.util.ArrayList;

public class DradalorRemoteNetworkSelectionThread implements Runnable 
{
	/**
	 * Inputs are fixed at construction and only read afterwards, so one instance describes one
	 * selection.
	 */
	private DradalorRemoteNetworkSelectionListener listener = null;
	private ArrayList<CandidateNetworkDescriptor> candidateNetworkList = null;
	private String deviceMacAddr = null;
	private double lat = 0;
	private double lng = 0;
	private String username = null;
	private String password = null;
	private String appName = null;

	public DradalorRemoteNetworkSelectionThread(DradalorRemoteNetworkSelectionListener listener, ArrayList<CandidateNetworkDescriptor> candidateNetworkList, String appName, String deviceMacAddr, double lat, double lng, String username, String password)
	{
		this.listener = listener;
		this.candidateNetworkList = candidateNetworkList;
		this.deviceMacAddr = deviceMacAddr;
		this.appName = appName;
		this.lat = lat;
		this.lng = lng;
		// The prefix is applied here, so the body carries the prefixed form: "user1" becomes
		// "zr/user1", and a null username becomes "zr/null" by string concatenation.
		this.username = "zr/" + username;
		this.password = password;
	}

	@Override
	public void run()
	{
		Log.d("babelten-engine", "DradalorRemoteNetworkSelectionThread ---> run() NetworkList Size: " + (candidateNetworkList != null ? candidateNetworkList.size() : 0));
		Log.d("babelten-engine", "DradalorRemoteNetworkSelectionThread ---> run() Listener: " + listener);
		Log.d("babelten-engine", "DradalorRemoteNetworkSelectionThread ---> run() Device Mac Address: " + deviceMacAddr);
		
		// A missing listener, a null or empty candidate list or a null device MAC ends the run
		// without a request; only a present listener gets 400. appName, position, username and
		// password are not checked.
		if (listener == null || candidateNetworkList == null || candidateNetworkList.size() <= 0 || deviceMacAddr == null) {
			if (listener != null) {
				listener.onReceive4xxResponse(400);
			}
		} else {
			// Five attempts 5000 ms apart give at most four sleeps, so up to 20000 ms of waiting
			// on top of the request timeouts.
			remoteNetworkSelection(5, 5000);
		}
	}	
	
	/**
	 * Asks the remote hub which network to join; on a missing response or an error
	 * it retries after sleepPeriod until the attempts run out.
	 */
	private void remoteNetworkSelection(int maxAttempts, long sleepPeriod)
	{
		try 
		{
			Log.d("babelten-engine", "DradalorRemoteNetworkSelectionThread ---> Remote Network Selection (Remaining Attempts: "+ maxAttempts + ") ");
			RemoteNetworkSelectionRequest remoteNetworkSelectionRequest = new RemoteNetworkSelectionRequest(appName, deviceMacAddr, "", username, password, lat, lng, candidateNetworkList);
			Gson gson = new Gson();
			// Gson writes fields under their Java names, including the SSIDDescriptor fields of
			// each candidate, and skips null fields such as an unset token.
			String remoteNetworkSelectionBody = gson.toJson(remoteNetworkSelectionRequest);
			
			RESTRequest remoteNetworkSelectionReq = new RESTRequest("https://hub.provider.example/babelten/v2/api/blogin.php");
			remoteNetworkSelectionReq.isMethodPOST(true);
			remoteNetworkSelectionReq.addParameter("", remoteNetworkSelectionBody);
			// Each attempt can block up to 15000 ms to connect and another 15000 ms to read.
			remoteNetworkSelectionReq.setConnectionTimeout(15000);
			remoteNetworkSelectionReq.setReadTimeout(15000);
			remoteNetworkSelectionReq.setCertificateVerificationActive(true);
			String remoteResp = RESTRequestExecutor.execute(remoteNetworkSelectionReq);

			// A null or empty reply counts as no response and is retried below; a parsed reply
			// with an unrecognized status is not retried.
			if (remoteResp != null && remoteResp.length() > 0) 
			{
				JsonParser parser = new JsonParser();
				// A reply that is not a JSON object throws here, and a missing field below throws
				// when read; either goes to the catch and is retried like a network failure.
				JsonObject respObj = (JsonObject) parser.parse(remoteResp);
						
				int status = respObj.get("status").getAsInt();
				if (status == 300 || status == 301 || status == 302 || status == 303 || status == 304) 
				{
					String ssid = respObj.get("ssid").getAsString();
					String bssid = respObj.get("bssid").getAsString();
					String networkType = respObj.get("network_type").getAsString();
					
					Log.d("babelten-engine", "DradalorRemoteNetworkSelectionThread ---> Remote Network Selection - Local Login: " + ssid + "/" + bssid);
					// The reply carries no signal value, so the descriptor gets rssi 0.0; the
					// status is passed through unchanged.
					listener.onReceive3xxResponse(status, new CandidateNetworkDescriptor(ssid, bssid, 0.0, networkType));
				} 				
				else if (status == 200) 
				{
					// All seven fields must be present, or the read throws and the attempt is
					// retried.
					String ssid = respObj.get("ssid").getAsString();
					String bssid = respObj.get("bssid").getAsString();
					String token = respObj.get("token").getAsString();
					String networkType = respObj.get("network_type").getAsString();
					String tokenVerificationUrl = respObj.get("tokenVerificationUrl").getAsString();
					String logoutUrl = respObj.get("logoutUrl").getAsString();
					int gatewayRespCode = respObj.get("respCode").getAsInt();
					
					Log.d("babelten-engine", "DradalorRemoteNetworkSelectionThread ---> Remote Network Selection - Remote Login: " + ssid + "/" + bssid + "/" + tokenVerificationUrl + "/" + logoutUrl + "/" + networkType);
					CandidateNetworkDescriptor candidateNetwork = new CandidateNetworkDescriptor(ssid, bssid, 0.0, networkType);
					candidateNetwork.setToken(token);
					candidateNetwork.setTokenVerificationUrl(tokenVerificationUrl);
					candidateNetwork.setLogoutUrl(logoutUrl);
					candidateNetwork.setDeviceMacAddressVerification(deviceMacAddr);
					candidateNetwork.setGatewayRemoteLoginRespCode(gatewayRespCode);
					// The time is taken when the reply is parsed, in epoch milliseconds.
					candidateNetwork.setTokenTimestamp(System.currentTimeMillis());
					// Token, URLs and gateway code go both inside the descriptor and as separate
					// arguments.
					listener.onReceive2xxResponse(status, candidateNetwork, token, tokenVerificationUrl, logoutUrl, gatewayRespCode);
				}
				else {
					// Any other status, such as 201 or 404, is reported as 400 without retrying,
					// and the hub's own status is not passed on.
					listener.onReceive4xxResponse(400);
				}

			} 
			else 
			{
				Log.e("babelten-engine", "DradalorRemoteNetworkSelectionThread ---> Remote Network Selection NO RESP !");
				
				// Starting from 5, the fifth empty reply arrives with maxAttempts 1 and reports
				// 400 without sleeping.
				if (maxAttempts > 1) {
					Log.e("babelten-engine", "DradalorRemoteNetworkSelectionThread ---> wait(" + sleepPeriod + ")");
					Thread.sleep(sleepPeriod);
					remoteNetworkSelection(maxAttempts-1, sleepPeriod);
				} else {
					listener.onReceive4xxResponse(400);
				}
			}
		} 
		catch (Exception e) {
			Log.e("babelten-engine", "DradalorRemoteNetworkSelectionThread ---> Remote Network Selection: " + e.getLocalizedMessage());
			if (maxAttempts > 1) {
				try {
					Log.e("babelten-engine", "DradalorRemoteNetworkSelectionThread ---> wait(" + sleepPeriod + ")");
					Thread.sleep(sleepPeriod);
					remoteNetworkSelection(maxAttempts-1, sleepPeriod);
				} catch (Exception e1) {
					e1.printStackTrace();
					Log.e("babelten-engine", "DradalorRemoteNetworkSelectionThread ---> wait EXCEPTION !");
					// If the sleep is interrupted, the next attempt starts at once, still with one
					// fewer attempt left.
					remoteNetworkSelection(maxAttempts-1, sleepPeriod);
				}
			} else {
				listener.onReceive4xxResponse(400);
			}
		}
	}
}
