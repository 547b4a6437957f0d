/*
 * Builds a request URL from a tag id, a timestamp, a device id, a revision and a kind byte.
 * buildSignedUrl packs these into a 64-byte block. It either encrypts the whole block with the RSA
 * public key and URL-safe Base64 as parameter e, or writes selected fields as hex and decimal
 * query parameters. Both forms end with the revision as lowercase hex in parameter v.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public final class UrlSigner{
	public static final BigInteger publicExponent,modulus;
	static{
		// public exponent 65537
		final byte[] exponentBytes=new byte[65];
		exponentBytes[exponentBytes.length-3]=1;
		exponentBytes[exponentBytes.length-1]=1;
		publicExponent=new BigInteger(exponentBytes);
		// RSA modulus of the tag service
		final byte[] modulusBytes={0,-25,123,-52,67,-67,85,-90,74,57,89,-10,21,79,-28,12,-25,125,111,17,48,-80,66,-113,-106,64,-89,-46,52,61,50,41,76,-76,-45,97,16,-40,-8,-87,-13,-31,51,-128,-40,53,-6,-88,92,78,-115,-77,73,-61,-116,124,-50,-107,-113,93,-125,84,9,96,53};
		modulus=new BigInteger(modulusBytes);
	}
	/**
	 * Computes value^e mod n with a raw modPow and Base64-encodes the result at a fixed 64-byte
	 * length. A zero byte is prepended when the top bit is set, so BigInteger reads the block as
	 * non-negative.
	 */
	private static String toUrlSafeBase64(byte[] block){
		if((block[0]&128)!=0){
			final byte[] sign=new byte[block.length+1];
			sign[0]=0;
			System.arraycopy(block,0,sign,1,block.length);
			block=sign;
		}
		final BigInteger value=new BigInteger(block);
		final BigInteger result=value.modPow(publicExponent,modulus);
		// toByteArray can add a sign byte or drop leading zeros, so at most the last 64 bytes are
		// copied right-aligned into a zeroed buffer: a 65-byte result loses its leading byte, and
		// a 62-byte one gets two zero bytes in front.
		final byte[] encrypted=result.toByteArray();
		final byte[] padded=new byte[64];
		final int len=Math.min(64,encrypted.length);
		System.arraycopy(encrypted,encrypted.length-len,padded,64-len,len);
		final Base64Encoder encoder;
		try{
			encoder=new Base64Encoder();
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			encoder.encode(padded,0,padded.length,out);
			String encoded=new String(out.toByteArray());
			// '+', '/' and '=' are swapped for characters that need no escaping in a query string.
			encoded=encoded.replace('+','_');
			encoded=encoded.replace('/','-');
			encoded=encoded.replace('=','A');
			return encoded;
		}catch(final IOException ignored){
			return null;
		}
	}
	/**
	 * Maps 0 to 15 to a lowercase hex digit; toHex uppercases the result.
	 */
	private static char hexDigit(final int x){
		if(x>=0&&x<=9)return(char)('0'+x);
		else return(char)('a'+(x-10));
	}
	private static String toHex(final byte[] array){
		final StringBuffer hex=new StringBuffer();
		for(int i=0;i<array.length;i++){
			// Unsigned shift and mask give the high nibble even for negative bytes: 0xA5 yields
			// "A5".
			hex.append(hexDigit(array[i]>>>4&15));
			hex.append(hexDigit(array[i]&15));
		}
		return hex.toString().toUpperCase();
	}
	/**
	 * With a 16-byte tag id the layout is tag at offsets 0 to 15, timestamp 16 to 21, device id 22
	 * to 41, then the revision, then one kind byte; remaining bytes stay zero. A 17-byte tag id
	 * first loses its first byte.
	 */
	public static final String buildSignedUrl(final String baseUrl,final byte kind,final long unixTime,final byte[] revision,byte[] tagId,final byte[] deviceId,final byte requestKind,final boolean encrypted){
		if(tagId.length==17){
			final byte[] toRemoveGuard=new byte[16];
			System.arraycopy(tagId,1,toRemoveGuard,0,toRemoveGuard.length);
			tagId=toRemoveGuard;
		}
		final StringBuffer url=new StringBuffer(baseUrl);
		int off=0;
		byte[] data=new byte[64];
		System.arraycopy(tagId,0,data,off,tagId.length);
		off+=tagId.length;
		final byte[] timestamp=new byte[6];
		// Stores the low 48 bits big-endian: 0x0102030405 becomes 00 01 02 03 04 05.
		timestamp[timestamp.length-1]=(byte)(unixTime>>0&255);
		timestamp[timestamp.length-2]=(byte)(unixTime>>8&255);
		timestamp[timestamp.length-3]=(byte)(unixTime>>16&255);
		timestamp[timestamp.length-4]=(byte)(unixTime>>24&255);
		timestamp[timestamp.length-5]=(byte)(unixTime>>32&255);
		timestamp[timestamp.length-6]=(byte)(unixTime>>40&255);
		System.arraycopy(timestamp,0,data,off,timestamp.length);
		off+=timestamp.length;
		byte[] temp;
		// Device ids of other lengths are truncated or zero-padded to exactly 20 bytes.
		if(deviceId.length!=20){
			final byte[] trimmed=new byte[20];
			System.arraycopy(deviceId,0,trimmed,0,deviceId.length<trimmed.length?deviceId.length:trimmed.length);
			temp=trimmed;
		}else temp=deviceId;
		System.arraycopy(temp,0,data,off,temp.length);
		off+=temp.length;
		System.arraycopy(revision,0,data,off,revision.length);
		off+=revision.length;
		// The low three bits of kind go to the top three bits, OR'd with requestKind: kind 2 and
		// requestKind 1 give 0x41. Parameter d prints only the kind bits as a signed byte, so kind
		// 4 gives -128.
		final byte toAppend=(byte)(kind<<5&224);
		data[off]=(byte)(kind<<5&224|requestKind);
		if(encrypted){
			if((data[0]&128)!=0){
				final byte[] shiftedRight=new byte[data.length+1];
				shiftedRight[0]=0;
				System.arraycopy(data,0,shiftedRight,1,data.length);
				data=shiftedRight;
			}
			url.append("?e=");
			url.append(toUrlSafeBase64(data));
		}else{
			// In the plain form, c is the tag bytes, i the device id from offset 22, d the kind
			// bits, s the timestamp and p the request kind.
			url.append("?c=");
			temp=new byte[16];
			System.arraycopy(data,0,temp,0,temp.length);
			url.append(toHex(temp));
			url.append("&i=");
			temp=new byte[20];
			System.arraycopy(data,22,temp,0,temp.length);
			url.append(toHex(temp));
			url.append("&d=");
			url.append(Integer.toString(toAppend));
			url.append("&s=");
			url.append(toHex(timestamp));
			url.append("&p=");
			url.append(Integer.toString(requestKind));
		}
		url.append("&v=");
		for(int i=0;i<revision.length;i++){
			String s=Integer.toHexString(revision[i]&255);
			if(s.length()==1)url.append('0');
			url.append(s);
		}
		return url.toString();
	}
}
