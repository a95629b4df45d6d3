package com.quaberix.flexcoder.http;

import java.io.ByteArrayOutputStream;

import org.apache.http.entity.ByteArrayEntity;

// request body made of the bytes written to the stream
public class PostRequestParams extends ByteArrayEntity {

	public PostRequestParams(ByteArrayOutputStream stream) {
		super(stream.toByteArray());
	}
}
