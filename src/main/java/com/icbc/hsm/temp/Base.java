/*
 * Loads named keys from disk into a shared static map. init takes either one file, read line by
 * line as "name value" pairs, or a directory, where each readable regular file's name is the key
 * name and its whole content is the value. Both paths keep only values of exactly 72 hex digits,
 * and a later entry overwrites an earlier one with the same name. Entries are never removed, so
 * calling init again merges new keys into what is already loaded and then moves initTimeStamp
 * forward.
 */
package com.icbc.hsm.temp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Base {
	
	/**
	 * Maps key name to its 72-hex-digit string; as a ConcurrentHashMap it can be read without a
	 * lock while the synchronized init writes into it.
	 */
	protected static ConcurrentHashMap  <String, String > keyStor=new ConcurrentHashMap<String,String>();
	
	/**
	 * Milliseconds since the epoch of the last init that got past the path checks; stays 0 until
	 * then.
	 */
	protected static long initTimeStamp=0; 
	private static Logger logger = LoggerFactory.getLogger(Base.class);
	
	//初始化方法，加载key到keyStor
	//path为目录或文件
	//刷新密钥暂不实现包含方法 通过调用init手工刷新
	public synchronized static boolean init(String path){
		// A null or unreadable path fails here before anything is loaded, leaving keyStor and
		// initTimeStamp unchanged.
		if (path==null){
			logger.error("path is null");
			return false;
		}
		File canReadFile = new File(path);  
		if (!canReadFile.canRead()){  
			logger.error("can't read file! 上送的是目录路径path [{}] ",path);
		    return false;
		}  
		if (canReadFile.isFile()) {
			readKey(canReadFile);
		}
		// Only the directory's direct entries are handed over; the directory readKey skips
		// anything that is not a readable regular file, subdirectories included.
		if (canReadFile.isDirectory()) {
			readKey(canReadFile.listFiles());
		}
		// readKey's result is not consulted, so true means only that the path was readable, even
		// if no key passed validation.
		initTimeStamp=System.currentTimeMillis();//画新算最后一次更新的时间戳
		return true;
	}
	 
	//加载keyfile （文件方式） 
	//每行格式为 [key名称]  [key密文的字符串]
	//key加载效果刷新 keyStor 
	private static boolean readKey(File keyFile){
		BufferedReader br=null; 
		try {  
			 br = new BufferedReader(new FileReader(keyFile));  

			String data; 
			while ((data = br.readLine())!= null) {
				data=data.replaceAll("\n", " ");
				data=data.replaceAll("\r", " ");
				// Exactly two tokens are required: "k1 ABC" passes, "k1  ABC" with two spaces
				// splits into three tokens and is skipped, and a blank line gives one token and is
				// logged as an error.
				String[] mkMessage = data.split(" "); 
				if ( mkMessage.length != 2 ){ 
					logger.error("line data error: [{}] ",data);
					continue;
				} 
				String keyName=mkMessage[0];
				String keyValue=mkMessage[1];
				
				// matches needs the whole value to be 72 hex digits, upper or lower case; a 71- or
				// 73-digit value is rejected and not stored.
				if (keyValue.matches("\\p{XDigit}{72}")){
					keyStor.put(keyName, keyValue);
					logger.info("load key: [{}] [{}] ",keyName,keyValue);
				}
				else{
					logger.error("file content error: [{}] [{}] ",keyName,keyValue);
				}
			}
			// Returns true once the file is fully read, however many lines were accepted.
			br.close();	
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			try {
				br.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				br.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
	}
	
	//加载keyfile （目录方式）
	//文件格式为 文件name            文件content
	//        [key名称]  [key密文的字符串]
	//key加载效果刷新 keyStor 
	private static boolean readKey(File[]listFile){
		for (File everyFile : listFile){
			if ((everyFile.canRead())&&(everyFile.isFile())){
				//keyName ,从文件获取自己内存中约定的名称全name 密钥target的keyName
				String keyName = everyFile.getName();
				BufferedInputStream inputStream=null;
				byte[] tempStream = null;
				try{
					inputStream=new BufferedInputStream(new FileInputStream(everyFile),8192);
					// available() sizes the buffer and one read fills it, so the whole file is
					// treated as a single value.
					int size = inputStream.available();                        
					tempStream = new byte [size];                              
					inputStream.read(tempStream, 0, size);    
				}
				catch (Exception e) {
					e.printStackTrace();
					logger.error(e.getMessage());
					tempStream=null;                                                                                       
				}
				finally {
					try{
						inputStream.close(); 
					}
					catch(IOException ioe){
						logger.error(ioe.getMessage());
					}  
				}
				if(tempStream!=null){
					String keyValue = null;
					try {                  
						keyValue = new String(tempStream,"US-ASCII");                     
						// trim drops surrounding whitespace such as a trailing newline, so a
						// 73-byte file holding 72 hex digits plus a newline still matches.
						keyValue=keyValue.trim();
					} 
					catch (UnsupportedEncodingException e) {                 
						e.printStackTrace();                    
					}         
					if (keyValue!=null && keyValue.matches("\\p{XDigit}{72}")){
						keyStor.put(keyName, keyValue);
						logger.info("load key: [{}] [{}] ",keyName,keyValue);				
					}
					else{
						logger.error("file content error: [{}] [{}] ",keyName,keyValue);
					}
				}
			}					
			else{
				logger.warn("ignored file: [{}] ",everyFile.getName());
			}
		}				
		// Checks the whole map, so keys left from an earlier init also make this return true.
		if(!keyStor.isEmpty()){
			return true;
		}				
		return false;
	}
}
