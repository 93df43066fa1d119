/*
 * Supplies SASL clients for PLAIN and DIGEST-MD5, delegating each to a third-party client
 * implementation.
 */
package com.zaltetro.measite.smack;

import com.zaltetro.novell.sasl.client.DigestMD5SaslClient;
import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import org.apache.qpid.management.common.sasl.PlainSaslClient;

import java.util.Map;

public class SaslClientFactory implements
		javax.security.sasl.SaslClientFactory {

	@Override
	public SaslClient createSaslClient(String[] mechanisms, String authorizationId,
			String protocol, String serverName, Map props,
			CallbackHandler cbh) throws SaslException {
		// Mechanisms are tried in the caller's order, so the first supported name wins; for
		// example, {"DIGEST-MD5", "PLAIN"} yields the digest client.
		for(String mechanism : mechanisms) {
			if ("PLAIN".equals(mechanism)) {
				return new PlainSaslClient(authorizationId, cbh) ; 
			} else if ("DIGEST-MD5".equals(mechanism)) {
				return DigestMD5SaslClient.getClient(authorizationId, protocol, serverName, props, cbh) ;
			}
		}
		// Reached when neither name appears, including for an empty array.
		return null ;
	}

	@Override
	public String[] getMechanismNames(Map props) {
		return new String[] {"PLAIN", "DIGEST-MD5"} ;
	}

}
