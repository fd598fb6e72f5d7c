/*
 * RSA helpers on the Java security API: key-pair generation, signing and verifying, and block-wise
 * encryption and decryption with either key. Keys are passed as Base64 strings of their encoded
 * forms, PKCS#8 for private keys and X.509 for public keys, decoded through FileUtil.
 * generateKeyPair returns a map, and getPublicKey and getPrivateKey turn its entries into those
 * strings. Input longer than one RSA block is processed block by block and the outputs are
 * concatenated. The block sizes below assume the 1024-bit keys that generateKeyPair makes.
 */
package com.garrevan.base.util;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class RsaUtil {

	public static final String ALGORITHM = "RSA";
    public static final String SIGN_ALGORITHM = "MD5withRSA"; 
    private static final String PUBLIC_KEY_NAME = "RSAPublicKey"; 
    private static final String PRIVATE_KEY_NAME = "RSAPrivateKey"; 
	/**
	 * With a 1024-bit key and PKCS#1 padding, one block holds at most 128 − 11 = 117 plaintext
	 * bytes.
	 */
	private static final int MAX_ENCRYPT_BLOCK = 117;
	/**
	 * Each ciphertext block of a 1024-bit key is 128 bytes, so decryption slices its input at this
	 * size.
	 */
	private static final int MAX_DECRYPT_BLOCK = 128;
	
	@SuppressWarnings("unused")
	public static Map<String, Object> generateKeyPair(String seed) throws Exception {  
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(ALGORITHM);  
        SecureRandom secrand = new SecureRandom();  
        secrand.setSeed(seed.getBytes());  
        keyPairGen.initialize(1024, secrand);  
        KeyPair keyPair = keyPairGen.generateKeyPair();  
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();  
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();  
        Map<String, Object> keyMap = new HashMap<String, Object>(2);  
        keyMap.put(PUBLIC_KEY_NAME, publicKey);  
        keyMap.put(PRIVATE_KEY_NAME, privateKey);  
        return keyMap;  
    }
	
	/**
	 * Signs data with SIGN_ALGORITHM using a Base64 PKCS#8 private key and returns the signature
	 * as Base64.
	 */
	public static String sign(byte[] data, String privateKey) throws Exception {  
        byte[] keyBytes = FileUtil.decodeBase64(privateKey);  
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);  
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);  
        PrivateKey privateKeyObj = keyFactory.generatePrivate(pkcs8KeySpec);  
        Signature signature = Signature.getInstance(SIGN_ALGORITHM);  
        signature.initSign(privateKeyObj);  
        signature.update(data);  
        return FileUtil.encodeBase64(signature.sign());  
    }
	
    /**
     * Expects sign as the Base64 text that sign() returns, and publicKey as the matching Base64
     * X.509 key.
     */
    public static boolean verify(byte[] data, String publicKey, String sign) throws Exception {  
        byte[] keyBytes = FileUtil.decodeBase64(publicKey);  
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);  
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);  
        PublicKey publicKeyObj = keyFactory.generatePublic(keySpec);  
        Signature signature = Signature.getInstance(SIGN_ALGORITHM);  
        signature.initVerify(publicKeyObj);  
        signature.update(data);  
        return signature.verify(FileUtil.decodeBase64(sign));  
    }  
	
	/**
	 * Reverses encryptByPublicKey by decrypting each 128-byte block and concatenating the
	 * plaintexts.
	 */
	public static byte[] decryptByPrivateKey(byte[] encryptedData, String privateKey) throws Exception {  
        byte[] keyBytes = FileUtil.decodeBase64(privateKey);  
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);  
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);  
        Key privateKeyObj = keyFactory.generatePrivate(pkcs8KeySpec);  
        
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");  
        cipher.init(Cipher.DECRYPT_MODE, privateKeyObj);  
        
        int inputLen = encryptedData.length;  
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offSet = 0;  
		byte[] cache;  
		int i = 0; 
		while (inputLen - offSet > 0) {  
			if (inputLen - offSet > MAX_DECRYPT_BLOCK) {  
				cache = cipher.doFinal(encryptedData, offSet, MAX_DECRYPT_BLOCK);  
			} else {  
				cache = cipher.doFinal(encryptedData, offSet, inputLen - offSet);  
			}  
			out.write(cache, 0, cache.length);  
			i++;  
			// The offset is recomputed from the block counter, so each pass advances by exactly
			// one full block.
			offSet = i * MAX_DECRYPT_BLOCK; 
		}  
		byte[] decryptedData = out.toByteArray();  
		out.close();  
		return decryptedData;  
    }  
    
    /**
     * Reverses encryptByPrivateKey, using the same 128-byte slicing.
     */
    public static byte[] decryptByPublicKey(byte[] encryptedData, String publicKey) throws Exception {  
        byte[] keyBytes = FileUtil.decodeBase64(publicKey);  
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);  
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);  
        
        Key publicKeyObj = keyFactory.generatePublic(x509KeySpec);  
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");  
        cipher.init(Cipher.DECRYPT_MODE, publicKeyObj);  
        
        int inputLen = encryptedData.length;  
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offSet = 0;  
		byte[] cache;  
		int i = 0; 
		while (inputLen - offSet > 0) {  
			if (inputLen - offSet > MAX_DECRYPT_BLOCK) {  
				cache = cipher.doFinal(encryptedData, offSet, MAX_DECRYPT_BLOCK);  
			} else {  
				cache = cipher.doFinal(encryptedData, offSet, inputLen - offSet);  
			}  
			out.write(cache, 0, cache.length);  
			i++;  
			offSet = i * MAX_DECRYPT_BLOCK; 
		}  
		byte[] decryptedData = out.toByteArray();  
		out.close();  
        return decryptedData;
    } 
    
    public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {  
        byte[] keyBytes = FileUtil.decodeBase64(publicKey);  
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);  
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);  
        Key publicKeyObj = keyFactory.generatePublic(x509KeySpec);  
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");  
        cipher.init(Cipher.ENCRYPT_MODE, publicKeyObj);  
        
        int inputLen = data.length;  
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offSet = 0;  
		byte[] cache;  
		int i = 0; 
		// A 300-byte input is split into blocks of 117, 117 and 66 bytes. Each becomes a 128-byte
		// ciphertext block, giving 384 bytes, which the decrypt methods slice back at 128.
		while (inputLen - offSet > 0) {  
			if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {  
				cache = cipher.doFinal(data, offSet, MAX_ENCRYPT_BLOCK);  
			} else {  
				cache = cipher.doFinal(data, offSet, inputLen - offSet);  
			}  
			out.write(cache, 0, cache.length);  
			i++;  
			offSet = i * MAX_ENCRYPT_BLOCK; 
		}  
		byte[] encryptedData = out.toByteArray();  
		out.close();  
		return encryptedData;  
    }
    
    /**
     * Output is meant for decryptByPublicKey with the matching public key.
     */
    public static byte[] encryptByPrivateKey(byte[] data, String privateKey) throws Exception {  
        byte[] keyBytes = FileUtil.decodeBase64(privateKey);  
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);  
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);  
        Key privateKeyObj = keyFactory.generatePrivate(pkcs8KeySpec);  
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");  
        cipher.init(Cipher.ENCRYPT_MODE, privateKeyObj);  
        
        int inputLen = data.length;  
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offSet = 0;  
		byte[] cache;  
		int i = 0; 
		while (inputLen - offSet > 0) {  
			if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {  
				cache = cipher.doFinal(data, offSet, MAX_ENCRYPT_BLOCK);  
			} else {  
				cache = cipher.doFinal(data, offSet, inputLen - offSet);  
			}  
			out.write(cache, 0, cache.length);  
			i++;  
			offSet = i * MAX_ENCRYPT_BLOCK; 
		}  
		byte[] encryptedData = out.toByteArray();  
		out.close();  
		return encryptedData;  
    }  
    
    /**
     * Reads the key stored by generateKeyPair and returns its encoded bytes as Base64, the form
     * sign and the decrypt methods accept.
     */
    public static String getPrivateKey(Map<String, Object> keyMap) throws Exception {  
        Key key = (Key) keyMap.get(PRIVATE_KEY_NAME);  
        return FileUtil.encodeBase64(key.getEncoded());  
    }  
  
    public static String getPublicKey(Map<String, Object> keyMap) throws Exception {  
        Key key = (Key) keyMap.get(PUBLIC_KEY_NAME);  
        return FileUtil.encodeBase64(key.getEncoded());  
    } 
}
