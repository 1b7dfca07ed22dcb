package com.ls.athena.core;

/**
 * Stand-in for the host framework's message context: it only carries the message content that
 * the host's processor chain hands to each processor.
 */
public class MessageContext
{
	private Object content;

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}
}
