/*
 * Unchecked exception with a message, used by DownloadManager for registration errors.
 */
package com.dalsaria.flames.phrike.exception;

/** 运行异常 */
public class PhrikeException extends RuntimeException {

  public PhrikeException(String message) {
    super(message);
  }

}
