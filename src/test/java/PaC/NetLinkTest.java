package PaC;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NetLinkTest {
	/** The address check the add and login fields use: four parts, none missing. */
	@Test
	void isIpv4NeedsFourParts() {
		assertTrue(NetLink.isIpv4("10.20.30.40"));
		assertFalse(NetLink.isIpv4("10.20.30"));
		assertFalse(NetLink.isIpv4("10.20.30."));
	}
}
