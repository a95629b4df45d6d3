package com.quaberix.flexcoder.http;

import com.quaberix.flexcoder2.managers.SystemHelper;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.entity.ByteArrayEntity;

// server request body whose "[*!path" placeholders are replaced by the attached files (Base64),
// prefixed with its length in 8 zero-padded digits like every other server request
public class PostRequestAttachementsParmas extends ByteArrayEntity {

	public PostRequestAttachementsParmas(byte[] data, Hashtable files) {
		super(build(data, files));
	}

	private static byte[] build(byte[] data, Hashtable files) {
		String body = new String(data);
		Enumeration keys = files.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			body = body.replace(key, SystemHelper.readFileAsBase64(new File((String) files.get(key))));
		}
		byte[] bytes = body.getBytes();
		String length = Integer.toString(bytes.length);
		while (length.length() < 8)
			length = "0" + length;
		byte[] result = new byte[8 + bytes.length];
		System.arraycopy(length.getBytes(), 0, result, 0, 8);
		System.arraycopy(bytes, 0, result, 8, bytes.length);
		return result;
	}
}
