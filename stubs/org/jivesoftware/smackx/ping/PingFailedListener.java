// Stand-in for the XEP-0199 ping listener of the Android build of Smack (not part of Smack 3.2.1).
package org.jivesoftware.smackx.ping;

public interface PingFailedListener {

	void pingFailed();
}
