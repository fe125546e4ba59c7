/*
 * Protects a byte array through the remote service, using a DataProtectingBean preset in the
 * constructor with key form, zone, algorithm, IV and type. dataProtecting adds mode and API name,
 * then runs the bean's own check. When type is "1", it first encrypts the input locally with SM4
 * under a one-time key. The bytes are then hex-encoded into inData and sent through
 * Communication.travel, and the reply's out value comes back as a one-element array.
 */
package com.icbc.hsmv.crypto.verifyService.dataProtect;

import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.software.basic.SymmetricCipher;
import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HsmCmdTravel;
import com.icbc.hsmv.json.api.DataProtectingBean;

public class DataProtecting extends DataProtect{
	/**
	 * One bean is reused across calls, so mode, data1 and inData from an earlier call stay set
	 * until they are overwritten.
	 */
	DataProtectingBean dataProtectingBean=null;
	public String inData;
	public String mode;
	public DataProtecting(String dekForm ,String zoneNo ,String algtype ,String IV,String type) {
		dataProtectingBean=new DataProtectingBean();
		dataProtectingBean.setDekForm(dekForm);
		dataProtectingBean.setZoneNo(zoneNo);
		dataProtectingBean.setAlgType(algtype);
		dataProtectingBean.setIv(IV);
		dataProtectingBean.setTpye(type);
	}
	
	
	@Override
	public String[] dataProtecting(byte[] in, String Mode) {
		String [] str = null;
		HsmCmdTravel travel=new HsmCmdTravel();
		
		dataProtectingBean.setMode(Mode);
		dataProtectingBean.setApiName("DataProtectingBean.EncDec");
		dataProtectingBean.setFlag(HSMConstants.DOMESTIC_FLAG);
		
		//check 所有参数(除inData)
		String[] check = dataProtectingBean.check();					  
		// A non-null result from check() means a failed check; its second element goes into the
		// 8996 report.
		if(check!=null){
			this.SetReturnCodeAbnormal("8996",check[1]);
			return null;
		}
		
		if(dataProtectingBean.getTpye().equals("1")){
			//输入数据先用 随机数与服务器地址异或所得的密钥 做SM4加密
			if(in ==null || in.length<=0){
				this.SetReturnCodeAbnormal("8996","inData null or empty");
				return null;
			}
			
			//生成16字节随机数
			byte[] randomdata = travel.generateRandom(16);
			//加密
			String serverAdd ="0000000000000000"+dataProtectingBean.getServerAdd();
			// The server address is left-padded with sixteen '0' characters and only the last 16
			// characters are kept, so "ABCDEFGH" becomes "00000000ABCDEFGH". Its bytes, XORed with
			// the 16 random bytes, form the SM4 key.
			String add = serverAdd.substring(serverAdd.length()-16);
			KeyParameter keyParameter = new KeyParameter(Util.Xor(randomdata, add.getBytes()));
			try{
				in = SymmetricCipher.blockCipher("SM4", "CBC", "PKCS5PADDING",	true, keyParameter, null, in);
			}catch(Exception e){
				this.SetReturnCodeAbnormal("8996","inData null or empty");
				return null;
			}
			//赋值random
			dataProtectingBean.setData1(Base64.toBase64String(randomdata));
			
		}
		
		
		
		//加密
		this.setInData(in);
		dataProtectingBean.setInData(getInData());
		DataProtectingBean   daDataProtectingBean=(DataProtectingBean)Communication.travel(dataProtectingBean);
		if(daDataProtectingBean==null){
			this.SetReturnCodeToBeanNullError("8999",dataProtectingBean.mapToString());
			return null;
		}
		String returnCode =daDataProtectingBean.getReturnCode();
		// On an abnormal code str stays null, so every failure path gives the caller null.
		if( isReturnCodeNormal(returnCode)){
			String out=daDataProtectingBean.getOut();
			str=new String[]{out};
		}else{
			this.SetReturnCodeAbnormal(returnCode,dataProtectingBean.mapToString(),daDataProtectingBean.mapToString());				
		}
		return str;
	}
	
	public String getInData() {
		return inData;
	}
	public void setInData(byte[] inData) {
		// null stays null and an empty array becomes "". Anything else becomes hex with two
		// characters per byte, so 3 bytes give 6 characters.
		this.inData=inData==null?null:inData.length==0?"":Hex.toHexString(inData) ;
	}
}
