package com.ls.athena.core.basic;

import com.ls.athena.core.MessageContext;

/**
 * Stand-in for the host framework's processor base class: the host's processor chain calls
 * canProcess for each message, which answers what doCanProcess answers.
 */
public abstract class UnsettledMessageProcessor
{
	public boolean canProcess(MessageContext context) throws Exception
	{
		return doCanProcess(context);
	}

	protected abstract boolean doCanProcess(MessageContext context) throws Exception;
}
