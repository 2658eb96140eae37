package com.ralnoro.svcs.backup.client;

/**
 * Details of one host holding a part of a backup.
 */
public class BackupHostDetails
{
}
