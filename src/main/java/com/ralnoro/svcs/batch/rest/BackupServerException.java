/*
 * Checked exception that carries a numeric error code along with an optional cause or message; the
 * code stays -1 whenever a constructor without a status code is used.
 */
package com.ralnoro.svcs.batch.rest;

public class BackupServerException extends Exception
{
  private int errorCode = -1;

  public BackupServerException()
  {
  }

  public BackupServerException(Throwable cause)
  {
    super(cause);
  }

  public BackupServerException(Throwable cause, int statusCode)
  {
    super(cause);
    this.errorCode = statusCode;
  }

  public BackupServerException(String message, int statusCode)
  {
    super(message);
    this.errorCode = statusCode;
  }

  public BackupServerException(int statusCode)
  {
    this.errorCode = statusCode;
  }

  public int getErrorCode() {
    return this.errorCode;
  }
}
