package com.dradalor.bandwidth.logger.storage;

/*
 * Interface to be implemented by the log payload carried by a LogDescriptor.
 */
public interface LogPayload {
	
}
