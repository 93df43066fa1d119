// Stand-in for the DIGEST-MD5 SASL client of an outside library that the SDK bundled: it hands on
// to the JDK's own DIGEST-MD5 client (SunSASL), bypassing the SDK's factory registered in front of it.
package com.zaltetro.novell.sasl.client;

import java.security.Provider;
import java.security.Security;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

public class DigestMD5SaslClient {

	public static SaslClient getClient(String authorizationId, String protocol, String serverName,
			Map props, CallbackHandler cbh) throws SaslException {
		Provider provider = Security.getProvider("SunSASL");
		Provider.Service service = provider == null ? null : provider.getService("SaslClientFactory", "DIGEST-MD5");
		if (service == null) {
			throw new SaslException("DIGEST-MD5 is not available");
		}
		try {
			SaslClientFactory factory = (SaslClientFactory) service.newInstance(null);
			return factory.createSaslClient(new String[] {"DIGEST-MD5"}, authorizationId, protocol, serverName, props, cbh);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new SaslException("DIGEST-MD5 is not available", e);
		}
	}
}
