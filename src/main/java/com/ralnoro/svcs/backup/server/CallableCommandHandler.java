package com.ralnoro.svcs.backup.server;

import java.util.concurrent.Callable;

/**
 * A command handler wrapped for running in another thread (the -async option); the task result
 * is the handler's return code.
 */
public interface CallableCommandHandler extends Callable<Integer>
{
}
