/*
 * Checks two NetLink pieces: the four-part IPv4 text check, and the command port, which must
 * refuse a connection on another loopback address and run its callback once "exit" arrives.
 */
package PaC;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NetLinkTest {
	/** The address check the add and login fields use: four parts, none missing. */
	@Test
	void isIpv4NeedsFourParts() {
		assertTrue(NetLink.isIpv4("10.20.30.40"));
		assertFalse(NetLink.isIpv4("10.20.30"));
		assertFalse(NetLink.isIpv4("10.20.30."));
	}

	/** The command port (the goods manager's 40021): "exit" sent on this machine closes the program; the port listens on
	 *  127.0.0.1 alone, so another address of the machine (127.0.0.2 here) gets no connection. */
	@Test
	void commandPortOnLoopbackAlone() throws Exception {
		int port;
		// Port 0 asks the system for any free port; the socket closes at once so listenCommand can
		// bind that number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		CountDownLatch closed = new CountDownLatch(1);
		assertEquals(port, NetLink.listenCommand(port, closed::countDown));
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", port).close());
		assertNull(NetLink.sendSocket(port, "exit"));
		assertTrue(closed.await(10, TimeUnit.SECONDS));
	}
}
