/*
 * Builds and reads byte sequences for a binary device protocol: it turns sequence numbers, lengths
 * and configuration bits into fixed-width big-endian bytes, reads a 16-bit length from a frame
 * header, checks a CRC byte and packs numbers into 512-byte bitmaps. Most conversions go through
 * text: values are written as zero-padded hex or binary strings, then parsed back through
 * hexStr2Bytes or getParseInt. The static methods keep no shared state, so they can be called in
 * any order. The logging helpers print buffers as unsigned hex through the Android log.
 */
package com.IXRENO.Util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class Utils {
	 
	 /** 
	  * 两个字符转化成一个byte类型 
	  */  
	 private static byte uniteBytes(String src0, String src1) {  
	  // Each argument must be a single hex digit, so decode yields 0 to 15 and the value fits a
	  // byte.
	  byte b0 = Byte.decode("0x" + src0).byteValue();  
	  // Moves the first digit into the upper four bits; without the shift both digits would
	  // overlap in the low nibble.
	  b0 = (byte) (b0<<4); //不能去掉  
	  byte b1 = Byte.decode("0x" + src1).byteValue();  
	  // The low digit cannot reach the high nibble, so OR joins them: "a" and "3" give 0xA0 | 0x03
	  // = 0xA3.
	  return (byte) (b0|b1);  
	 }  
	  
	 /** 
	  * 十六进制字符串转换为字节数组 
	  */  
	 public static byte[] hexStr2Bytes(String src) {  
	  // Each pair of characters becomes one byte in big-endian order, and an odd trailing
	  // character is dropped, so "0013" gives {0x00, 0x13} and "013" gives {0x01}.
	  int l = src.length() / 2;  
	  byte[] ret = new byte[l];  
	  for (int i = 0; i < l; i++) {  
	   ret[i] = uniteBytes(src.substring(i * 2, i * 2 + 1), src.substring(i * 2 + 1, i * 2 + 2));  
	  }  
	  return ret; 
}
	 
	 /**
	  * 将序号转化为两位字节流
	  * 比如0，转化为0000
	  */
	 public static byte[] getSeq(int Seq)
	 {
		 // Pads the hex text to four digits so that the result is two big-endian bytes; for
		 // example, 19 becomes "13", then "0013", then {0x00, 0x13}.
		 String seqString = Integer.toHexString(Seq);
		 while(seqString.length() < 4)
			 seqString = 0 + seqString;
		 return hexStr2Bytes(seqString);
	 }
	 
	 /**
	  * 序号默认设置为0x0000
	  */
	 public static byte[] getDefaultSeq()
	 	{
		 return getSeq(0);
	 	}
	
	 /**
	  * 将升级文件的长度转化为四字节流
	  */
	 public static byte[] getFirmwareLength( int length )
	 {
		 // Uses the same padding as getSeq but to eight digits, giving four big-endian bytes: 19
		 // becomes "00000013" and then {0x00, 0x00, 0x00, 0x13}.
		 String LengthString = Integer.toHexString(  length );
		 while(LengthString.length() < 8)
			 LengthString = 0 + LengthString;
		 return hexStr2Bytes(LengthString);
	 }
	 
	 public static void printData(String tag, byte[] tdata)
     {
		 String teString = "";
		 for (int i = 0; i < tdata.length; i++) 
         {
             // Masking with 255 reads the byte as unsigned, so -1 prints as ff rather than
             // ffffffff, and single digits get a leading zero, giving " 0x0a" for 10.
             String re = "" + Integer.toHexString(tdata [i] & 255);
             teString += (" 0x" + ((re.length() <= 1)? "0" + re: re));                    
         }
		 Log.d(tag, teString);
     }
	 
	 public static void printByte(String tag, byte tdata)
     {
		 // Prints unsigned hex with no padding, so 5 logs as "5" and -1 as "ff".
		 Log.d(tag, Integer.toHexString(tdata & 255));
     }
	 
	 /**
	  * Without a String[] parameter this is not a JVM entry point; it only computes
	  * getFirmwareLength(19) and drops the result.
	  */
	 public static void main() {
		getFirmwareLength(19);
	}
		
	
	 /**
		 * byte[] 转 String（GBK）
		 */
		public static  String getChinese(byte[] b) throws IOException{
		    // Each byte is written as unsigned binary text and parsed back, so bb holds the same
		    // values as b before the GBK decoding.
		    StringBuffer res = new StringBuffer();
		    for (int i = 0; i < b.length; i++) {
		      res.append(Integer.toBinaryString(b[i]&0xff)+" ");
		    }
		    String[] strArr = res.toString().split(" ");
		    byte[] bb = new byte[strArr.length];

		    for (int i = 0; i < bb.length; i++)
		    {
		      bb[i] = (byte) Integer.parseInt(strArr[i], 2);
		    }

		    return new String(bb, "GBK");
		}

		/**
		 * 获取系统当前时间
		 */
		public static String getNowDate(){
			Date currentTime = new Date();
			// Uses the device's default time zone and a 24-hour clock; creating a formatter per
			// call avoids sharing a SimpleDateFormat, which is not thread-safe.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return formatter.format(currentTime);
		}
		
		/**
		 * 读取文件内容为 byte 数组 
		 */
		 public static byte[] getByte(File file) throws Exception {  
	         // A null file leaves this null and returns it without opening anything.
	         byte[] bs = null;  
	         InputStream is;  
	         if(file!=null){  
	             is = new FileInputStream(file);  
	             try {
	                 // 获取文件大小  
	                 int length = (int) file.length();  
	                 if (length > Integer.MAX_VALUE) {  
	                     System.out.println("this file is max ");  //文件最大
	                     return null;  
	                 }  
	                 bs = new byte[length];  
	  
	                 // 缓存  
	                 int offset = 0;  
	                 // A single read may return fewer bytes than requested, so the loop repeats
	                 // until the buffer is full or read returns -1 at the end of the stream.
	                 int numRead = 0;  
	                 while (offset < bs.length  
	                         && (numRead = is.read(bs, offset, bs.length - offset)) >= 0) {  
	                     offset += numRead;  
	                 }  
	  
	                 // 确保所有数据均被读取  
	                 if (offset < bs.length) {  
	                     // A stream that ends early makes the method return null instead of a
	                     // partly filled array, and the finally block still closes the stream.
	                     System.out.println("file length is error");  
	                     return null;  
	                 }  
	             } finally {
	                 // 关闭文件流  
	                 is.close();  
	             }
	         }  
	         return bs;  
	     }  
		 
		 /**
		  * 由第2、3字节获取数据长度
		  */
		 public static int getSize(byte[] buffer)
		 {
			 // Reads bytes 2 and 3 as an unsigned big-endian 16-bit length by joining their
			 // two-digit hex forms: 0x01 and 0x2C give "012c", which is 300. The buffer needs at
			 // least four bytes.
			 int size1 = 0;
		     int size2 = 0;
		     size1 += buffer[2] & 0xFF;
		     size2 += buffer[3] & 0xFF;
		     String size3 = Integer.toHexString(size1);
		     String size4 = Integer.toHexString(size2);
		     while (size3.length() < 2)
		      	size3 = "0" + size3;
		     while (size4.length() < 2)
		    	size4 = "0" + size4;
		     StringBuffer buffer2 = new StringBuffer();
		     buffer2.append(size3).append(size4); 
		     return Integer.parseInt(buffer2.toString(), 16);
		 }
		 
		 /**
		  * CRC校验
		  * @param buffer 数据
		  * @param size 数据长度，校验字节位于 size - 3
		  */
		 public static boolean crc8Check(byte[] buffer, int size)
	     {
	         //进行CRC8校验
	         byte[] crc8data = new byte[size - 3];
	         // Copies the first size - 3 bytes, which the CRC covers; size must lie between 3 and
	         // buffer.length.
	         for (int i = 0; i < size - 3; i++)
	             crc8data[i] = buffer[i];
	         if (Crc8Check.calcCrc8(crc8data) == buffer[size - 3])
	        	 return true;
	         else
	             Log.d("test crc", Integer.toHexString(Crc8Check.calcCrc8(crc8data) & 255) + "");
	         return false;
	     }
		 
		 /**
		  * 对以2进制的位形式返回其int型数据进行返回
		  */
		 public static int getParseInt(String str)
		 {
			 int a = 0;
			 if (32 == str.length())
             {
                 // Integer.parseInt rejects 32-bit patterns above Integer.MAX_VALUE, so this
                 // branch drops the first character, parses the remaining 31 bits as x and returns
                 // x - 2^31; "1" followed by 31 zeros gives Integer.MIN_VALUE.
                 a = -(Integer.parseInt("-" + str.substring(1), 2) + 1 + 0x7FFFFFFF);
             }
             else
            	 a = Integer.parseInt(str, 2);
			 return a;
		 }
		 
		 /**
		  * 将逗号分隔的MAC编号转换为512字节的位图
		  */
		 public static byte[] getFeatureMAC(String macString)
		    {
		        // Each candidate number is compared as zero-padded three-digit hex text, ignoring
		        // case and surrounding spaces, so an entry matches only if written that way: "00a"
		        // marks 10, but "a" matches nothing.
		        String[] mac = macString.split(",");
		        byte[] bmac = new byte[512];
		        int a = 0;
		        // The counter a runs from 0 to 4095 while j walks down from the last byte and k
		        // down from index 7. Number n therefore lands in bmac[511 - n/8] at bit n % 8,
		        // counted from the least significant end, so "001" sets 0x02 in bmac[511].
		        for (int j = 511; j >= 0; j--)
		        {
		            String[] b = { "", "", "", "", "", "", "", "" };
		            String c = "";
		            for (int k = 7; k >= 0; k--)
		            {
		                String dString = Integer.toHexString(a);
		                while (dString.length() < 3)
		                    dString = "0" + dString;
		                for (int i = 0; i < mac.length; i++)
		                {
		                    if (dString.trim().equalsIgnoreCase(mac[i].trim()))
		                    {
		                        b[k] = "1";
		                    }
		                    else if (!b[k].equals("1"))
		                    {
		                        // Once one entry has set a bit, later entries must not reset it to
		                        // "0".
		                        b[k] = "0";
		                    }
		                }
		                a++;
		            }
		            for (int k = 0; k < 8; k++)
		            {
		                c += b[k];
		            }
		            // Because c has eight characters, getParseInt returns 0 to 255 and the cast
		            // keeps the bit pattern; for example, "11111111" becomes -1.
		            bmac[j] = (byte)getParseInt(c);            
		        }
		        return bmac;
		    }
		 
		 /**
		  * 根据配置位（1~16）生成两字节配置
		  */
		 public static byte[] getConfigure(int []C)
		    {
			 	byte [] configureByte = new byte[2];
		        String[] configureString = new String[16];
		        for (int i = 0; i < 16; i++)
		        {
		            configureString[i] = "0";
		        }
		        for (int i = 0; i < C.length; i++)
		        {
		            // Position p sets bit p - 1 of a big-endian 16-bit value. Position 16 maps to
		            // index 0, the top bit of the first byte, and position 1 maps to index 15, the
		            // lowest bit of the second byte. For example, {1, 9} gives {0x01, 0x01}.
		            // Values outside 1 to 16 throw ArrayIndexOutOfBoundsException; duplicates are
		            // harmless.
		            configureString[16 - C[i]] = "1";
		        }
		        String configureH = "";
		        String configureL = "";
		        for (int i = 0; i < 8; i++)
		        {
		            configureH += configureString[i];
		        }
		        for (int i = 8; i < 16; i++)
		        {
		            configureL += configureString[i];
		        }
		        configureByte[0] = (byte)getParseInt(configureH);
		        configureByte[1] = (byte)getParseInt(configureL);
		        return configureByte;
		    }	
		 
		 /**  
		     * 将传过的两个byte数组合并  
		     *  
		     * @param byte_1 byte数组  
		     * @param byte_2 byte数组  
		     * @return 两个byte数组中的数据新生成的数组  
		     */  
		    public static byte[] bytesMerger(byte[] byte_1, byte[] byte_2) {  
		        byte[] byte_3 = new byte[byte_1.length + byte_2.length];  
		        //定义一个包含byte数组1、2数据的新byte数组  
		        System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);  
		        System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);  
		        return byte_3;  
		    }  
		  
		    public static void printLog(int size, byte[] bufferRead, String str) {  
		        String buffers = "";  
		        for (int i = 0; i < size; i++) {  
		  
		            // Only the first size bytes are printed, so size must not exceed
		            // bufferRead.length. Values 0 to 15 get a leading zero, while negative bytes
		            // already give two digits after masking.
		            buffers = buffers  
		                    + " "  
		                    + ((bufferRead[i] < 16 && bufferRead[i] >= 0) ? "0"  
		                            + (Integer.toHexString(bufferRead[i] & 0xff))  
		                            : (Integer.toHexString(bufferRead[i] & 0xff)));  
		  
		        }  
		        Log.i(str, buffers + "");  
		    }
		 
		public static boolean GenerateImage(String imgStr, String name)
	     {
	    	 return false;
	     }
		 
		 /**
	     * 生成数据的高、低16进制数据
	     * @param feature 特征编号数组
	     */
		 
	     public static HashMap<String, byte[]> getFeature(String[]feature) {
	    	 // Builds two 512-byte bitmaps stored under the keys "H" and "L"; each feature number
	    	 // sets one bit in each, taken from its upper and lower 12 bits.
	    	 HashMap<String, byte[]> feature_data =  new HashMap<String, byte[]>();
	         byte[] data_H = new byte[512];
	         byte[] data_L = new byte[512];
	         
	         for (int i = 0; i <feature.length ; i++) {
	        	 String a = feature[i];
	             // Only the last eight characters are read, as a decimal number, so each entry
	             // needs at least eight characters.
	             a = a.substring(a.length() - 8);
	             Log.d("test getgetFeature", "a:" + a); 
	             String a1 = Integer.toHexString(Integer.parseInt(a));
	             Log.d("test getgetFeature", "a1:" + a1); 
	             // Padding to six hex digits gives 24 bits; for example, 4097 becomes "001001".
	             while (a1.length() < 6) {
	                 a1 = "0" + a1;
	             }
	             if(a1.length() > 6){
	             	a1.substring(0, 6);
	             }
	             Log.d("test getgetFeature", "a1:" + a1); 
	             String a2 = a1.substring(0, 2);
	             String a3 = a1.substring(2, 4);
	             String a4 = a1.substring(4, 6);
	             a2 = Integer.toBinaryString(Integer.parseInt(a2, 16));
	             a3 = Integer.toBinaryString(Integer.parseInt(a3, 16));
	             a4 = Integer.toBinaryString(Integer.parseInt(a4, 16));
	             while (a2.length() < 8) {
	                 a2 = "0" + a2;
	             }
	             while (a3.length() < 8) {
	                 a3 = "0" + a3;
	             }
	             while (a4.length() < 8) {
	                 a4 = "0" + a4;
	             }
	             String b = a2 + a3 + a4;
	             Log.d("test getgetFeature", "b:" + b); 
	             // The 24 bits split into two 12-bit values from 0 to 4095, which index the 4096
	             // bits of each array: 4097 gives 1 for both halves.
	             String b_H = b.substring(0, 12);
	             String b_L = b.substring(12, 24);
	             
	             int c_H = Integer.parseInt(b_H, 2);
	             Log.d("test getgetFeature", "c_H:" + c_H);
	             // The byte index is c_H / 8 and the bit is c_H % 8, counted from the least
	             // significant end because g_H[0] is the top bit. So c_H = 1 sets 0x02 in
	             // data_H[0], unlike getFeatureMAC, which fills from the last byte.
	             int d_H = c_H/8;
	             int e_H = c_H%8;
	             int f_H = (data_H[d_H]) & 0xFF;
	             int[] g_H = intToIntegerList(f_H);
	             g_H[7-e_H] = 1;
	             String h_H = "";
	             for(int k = 0;k<g_H.length;k++){
	             h_H = h_H+g_H[k];
	             }
	             // Rebuilding the eight digits and parsing them writes the byte back with the new
	             // bit added to the bits already set.
	             data_H[d_H] = (byte) getParseInt(h_H);

	             // Places the low 12-bit value in data_L the same way the high value was placed in
	             // data_H.
	             int c_L = Integer.parseInt(b_L, 2);
	             Log.d("test getgetFeature", "c_L:" + c_L); 
	             int d_L = c_L/8;
	             int e_L = c_L%8;
	             int f_L = (data_L[d_L]) & 0xFF;
	             int[] g_L = intToIntegerList(f_L);
	             g_L[7-e_L] = 1;
	             String h_L = "";
	             for(int k = 0;k<g_L.length;k++){
		             h_L = h_L+g_L[k];
		             }
	             data_L[d_L] = (byte) getParseInt(h_L);
			}
	            	feature_data.put("H", data_H);
	            	feature_data.put("L", data_L);
	            	return feature_data;
		}	 
	     public static int[] intToIntegerList(int ind) {
	         String a = Integer.toBinaryString(ind);
	         while (a.length() < 8) {
	             a = "0" + a;
	         }
	         char[] b = a.toCharArray();
	         int[] c = new int[8];
	         for (int i = 0; i < b.length; i++) {
	             // Subtracting 48, the code of '0', turns each digit character into 0 or 1, most
	             // significant first: 5 gives {0,0,0,0,0,1,0,1}. The input is expected to be 0 to
	             // 255, which the & 0xFF callers supply.
	             c[i] = b[i] - 48;
	         }
	         return c;
	     }
}
