/*
 * Builds a cache file name from a URL: the MD5 digest, read as a signed BigInteger, made
 * non-negative and written in base 36, followed by the text after the URL's last slash.
 */
package com.dalsaria.flames.phrike.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileNameHasher {
  /** 生成对应的缓存文件名称 */
  public static String toCacheFileName(String url) {
    byte[] urlmd5 = md5(url.getBytes());
    String key = (new BigInteger(urlmd5)).abs().toString(36);
    // A URL with no slash gets the whole URL appended, because lastIndexOf returns -1 and
    // substring then starts at 0.
    key = key + url.substring(url.lastIndexOf("/") + 1);
    return key;
  }


  private static byte[] md5(byte[] srcBytes) {
    byte[] hash = null;
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(srcBytes);
      hash = digest.digest();
    } catch (NoSuchAlgorithmException e) {
    }
    return hash;
  }
}
