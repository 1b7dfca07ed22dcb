package com.ls.athena.core.monitor;

import com.ls.athena.core.MessageContext;

/**
 * Stand-in for the host framework's message context that knows the message's direction:
 * 0 is downlink, any other value uplink.
 */
public class DirectMessageContext extends MessageContext
{
	private int direction;

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}
}
