/*
 * Encrypts and decrypts strings with one AES key kept in the user's Preferences, and turns bytes
 * into hex text and back through BigInteger. A single instance is built when the class loads. Its
 * constructor gets the key through getKey, which loads the stored key or generates and stores a
 * new one, then sets up one encrypting and one decrypting Cipher that later calls reuse. signJar
 * runs the jarsigner tool on a file.
 */
package com.norberen.ud.security;

import java.io.File;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {

  private static final EncryptUtil INSTANCE = new EncryptUtil();
  public static final String UM = "um";
  private static final String ENCRYPTION_ALGORITHM = "AES";
  /**
   * encode writes signed two's-complement values, so bytes whose first byte has the high bit set
   * give a string beginning with '-'.
   */
  public static final int  ENCODE_RADIX = 16;

  private Cipher encryptCipher;
  private Cipher decryptCipher;




  /**
   * String.split keeps the empty middle element, so this prints 4 for "a,,b,g"; it then
   * round-trips a string through encryptWithEncode and decryptWithDecode.
   */
  public static void main(String[] args) {
    String[] split = "a,,b,g".split(",");
    System.out.println(split.length);
    for(String s : split){
      System.out.println(">"  +s + "<");
    }

    String hello = EncryptUtil.getInstance().encryptWithEncode("hello1111111111111111111fddfsdfs");
    System.out.println(hello);
    String decrypt = EncryptUtil.getInstance().decryptWithDecode(hello);
    System.out.println(decrypt);


  }



  /**
   * Empty input returns "" because BigInteger rejects a zero-length array; leading zero bytes are
   * lost, so decodeAsString gives the text back without any leading NUL characters.
   */
  public String encode(String origin){
    if(origin.isEmpty()){
      return "";
    }
    BigInteger bi = new BigInteger(origin.getBytes());
    return  bi.toString(ENCODE_RADIX);
  }

  public String encode(byte[] origin){
    BigInteger bi = new BigInteger(origin);
    return bi.toString(ENCODE_RADIX);
  }

  /**
   * BigInteger drops redundant leading sign bytes, e.g. {0x00, 0x41} comes back as "A".
   */
  public String decode(byte[] encoded){
    BigInteger bi = new BigInteger(encoded);
    return new String(bi.toByteArray());
  }

  public byte[] decode(String encoded){
    BigInteger bi = new BigInteger(encoded, ENCODE_RADIX);
    return bi.toByteArray();
  }

  public String decodeAsString(String encoded){
    if(encoded.isEmpty()){
      return "";
    }
    BigInteger bi = new BigInteger(encoded, ENCODE_RADIX);
    return new String( bi.toByteArray());
  }


  /**
   * Returns the stored key if one exists, and otherwise generates and saves a new AES key; it
   * returns null only if AES is unavailable.
   */
  private Key getKey() {

    try {

      KeyGenerator kg = KeyGenerator.getInstance(ENCRYPTION_ALGORITHM);

      Key key = loadKey();

      if (key == null) {

        key = kg.generateKey();
        storeKey(key);
      }

      return key;
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return null;
  }

  private EncryptUtil() {

    try {
      Key key = getKey();

      // "AES" without mode or padding takes the provider's defaults, and both ciphers use that
      // same transformation and key.
      encryptCipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
      encryptCipher.init(Cipher.ENCRYPT_MODE, key);

      decryptCipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
      decryptCipher.init(Cipher.DECRYPT_MODE, key);

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (NoSuchPaddingException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    }

  }


  public static final EncryptUtil getInstance() {
    return INSTANCE;
  }



  public byte[] encrypt(String origin){
    try {
      // doFinal resets the cipher to its initialised state, so the shared instance can serve the
      // next call. Text becomes bytes in the platform default charset, and null is returned if
      // encryption fails.
      return  encryptCipher.doFinal(origin.getBytes());
    } catch (IllegalBlockSizeException e) {
      e.printStackTrace();
    } catch (BadPaddingException e) {
      e.printStackTrace();
    }
    return null;
  }

  public String encryptWithEncode(String origin){
    try {
      return  encode(encryptCipher.doFinal(origin.getBytes()));
    } catch (IllegalBlockSizeException e) {
      e.printStackTrace();
    } catch (BadPaddingException e) {
      e.printStackTrace();
    }
    return null;
  }


  public String decrypt(byte[] encrypted){

    try {
      byte[] bytes = decryptCipher.doFinal(encrypted);
      return new String(bytes);
    } catch (IllegalBlockSizeException e) {
      e.printStackTrace();
    } catch (BadPaddingException e) {
      e.printStackTrace();
    }
    return null;
  }

  public String decryptWithDecode(String encrypted){

    try {
      byte[] decoded = decode(encrypted);
      // encode drops leading 0x00 bytes, and 0xFF bytes before a negative one: restore them up to the block size
      int blockSize = decryptCipher.getBlockSize();
      // Rounds up to whole blocks: with a block size of 16, 15 decoded bytes give 16, leaving one
      // pad byte in front.
      byte[] full = new byte[(decoded.length + blockSize - 1) / blockSize * blockSize];
      Arrays.fill(full, 0, full.length - decoded.length, decoded[0] < 0 ? (byte) 0xFF : 0);
      System.arraycopy(decoded, 0, full, full.length - decoded.length, decoded.length);
      byte[] bytes = decryptCipher.doFinal(full);
      return new String(bytes);
    } catch (IllegalBlockSizeException e) {
      e.printStackTrace();
    } catch (BadPaddingException e) {
      e.printStackTrace();
    }
    return null;
  }


  /**
   * Saves the raw key bytes under "key" in node "um", and sync flushes them to the backing store.
   */
  private static void storeKey(Key key) {
    try {
      Preferences pref = Preferences.userRoot().node(UM);
      pref.putByteArray("key", key.getEncoded());
      pref.sync();
    } catch (BackingStoreException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns null when there is no "key" entry or on any error, which makes getKey generate and
   * store a new key.
   */
  private static Key loadKey() {
    try {
      Preferences pref = Preferences.userRoot().node(UM);
      byte[] keys = pref.getByteArray("key", null);

      if (keys == null) {
        return null;
      }

      return new SecretKeySpec(keys, ENCRYPTION_ALGORITHM);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }




  /**
   * Runs jarsigner on the file with the keystore named by the system property keyFile, or a fixed
   * fallback path, and blocks until it exits. It returns true only on exit code 0 and false on any
   * exception.
   */
  public static boolean signJar(File jarFile){
    ProcessBuilder pb = new ProcessBuilder();
    String keyFile = System.getProperty("keyFile");
    if(keyFile == null){
      keyFile = "C:\\git\\ucmdb\\git-main\\dc\\ui\\ui-server\\ui-server-applet\\keystore";
    }
    // one argument each, so a path with spaces stays whole
    pb = pb.command("jarsigner", "-keystore", keyFile, "-storepass", "STORE_PASSWORD", "-keypass", "KEY_PASSWORD", jarFile.getAbsolutePath(), "DEV_SIGNE");
    try {
      Process start = pb.start();
      return start.waitFor() == 0;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }



}
