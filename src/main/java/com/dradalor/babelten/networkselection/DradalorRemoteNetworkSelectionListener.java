package com.dradalor.babelten.networkselection;

/**
 * Outcome callbacks for DradalorRemoteNetworkSelectionThread, run on whichever thread executes
 * it. Invalid input, unknown statuses and exhausted retries all arrive as
 * onReceive4xxResponse(400).
 */
public interface DradalorRemoteNetworkSelectionListener
{
	/**
	 * 1xx Remote Connection Selection Response 
	 */
	public void onReceive1xxResponse(int respCode);
	
	/**
	 * 2xx Remote Connection Selection Response 
	 */
	public void onReceive2xxResponse(int respCode, CandidateNetworkDescriptor candidateNetwork, String token, String tokenVerificationUrl, String logoutUrl, int gatewayRemoteLoginRespCode);

	/**
	 * 3xx Remote Connection Selection Response 
	 */
	public void onReceive3xxResponse(int respCode, CandidateNetworkDescriptor candidateNetwork);

	/**
	 * 4xx Remote Connection Selection Response 
	 */
	public void onReceive4xxResponse(int respCode);
}
