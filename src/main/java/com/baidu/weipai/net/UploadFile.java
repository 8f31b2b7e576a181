/*
 * Uploads one file to an HTTP server by writing a raw HTTP/1.1 POST over a plain socket, and
 * reports whether it worked. The single-file post overload wraps its FormFile in an array and
 * calls the array form, which sends only the first file. It writes the request line and headers,
 * then the body from the file's stream or byte array, reads the whole answer, checks it for the
 * 200 status text and cuts a photo id from its end. For picture uploads that id is stored in the
 * shared AppContext. uploadPhotoFiles wraps this for a file path and turns exceptions into false.
 */
package com.baidu.weipai.net;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.weipai.AppContext;
import com.baidu.weipai.utils.ConstantUtil;
import com.baidu.weipai.utils.FormFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Map;

public class UploadFile {
	/**
	 * Type codes passed as the last argument of post; within this class only TYPE_EVENT_PIC
	 * changes behaviour, by storing the returned id.
	 */
	public static final int TYPE_EVENT_AUDIO=0;
	public static final int TYPE_EVENT_PIC=1;
	public static final int TYPE_EVENT_TXT=2;
	public static final int TYPE_COMMENT_AUDIO=3;
	public static final int TYPE_COMMENT_TEXT=4;
	public static final int TYPE_COMMENT_AUDIO_RESULT=5;
	public static final int TYPE_AUDIO_EVENT = 6;
	public static final int TYPE_REPLY_COMMENT = 8;
	public static final int TYPE_LIKE_PHOTO = 9;
	/**
	 * Matched as a substring anywhere in the answer, so the status line "HTTP/1.1 200 OK" passes.
	 */
	public static final String HTTP_RESPONSE_STATUS_OK = "200 OK";

	public static boolean post(String actionUrl, Map<String, String> params,
			FormFile[] files, int type) throws Exception {
		FormFile uploadFile = files[0];
		// The Content-Length value is the on-disk size of the first file, cast from long to int.
		int length=(int) files[0].getFile().length();

		URL url = new URL(actionUrl);
		String host = url.getHost();
		int port = url.getPort() == -1 ? 80 : url.getPort();
		
		AppContext.log(actionUrl+"+"+port);
		Socket socket = new Socket(InetAddress.getByName(host), port);
		OutputStream outStream = socket.getOutputStream();
		String requestmethod = "POST " + url.getPath()+" HTTP/1.1\r\n";
		outStream.write(requestmethod.getBytes());
		
		String accept =  "Accept: image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*\r\n";	
		outStream.write(accept.getBytes());
		
		String language = "Accept-Language: zh-CN\r\n";
		outStream.write(language.getBytes());
		
		String contenttype = "Content-Type: application/octet-stream;\r\n";
		outStream.write(contenttype.getBytes());
		
		String contentlength = "Content-Length: " + length + "\r\n";
		outStream.write(contentlength.getBytes());
		
		// The answer is read until the server closes the connection, so none is kept open.
		String alive = "Connection: close\r\n";
		outStream.write(alive.getBytes());
		
		String hostheader = "Host: staging.example\r\n";
		outStream.write(hostheader.getBytes());
		
		String bduss = "Cookie: BDUSS=" + ConstantUtil.BDUSS + "\r\n";
		outStream.write(bduss.getBytes());
		
		// The empty line ends the header block; every byte written after it is the request body.
		String end = "\r\n";
		outStream.write(end.getBytes());

		
		if (null != uploadFile.getInStream()) {
			byte[] buffer = new byte[1024];
			int len = 0;
			
			// Copies the body in 1 KB chunks until the stream reports -1, then closes that stream.
			while ((len = uploadFile.getInStream().read(buffer, 0, 1024)) != -1) {
				outStream.write(buffer, 0, len);
				
			}

			Log.i("mtn", "upload file end");

			uploadFile.getInStream().close();

		} else {
			// Without a stream, the whole in-memory byte array is sent in one write.
			outStream.write(uploadFile.getData(), 0, uploadFile.getData().length);
		
		}

		//read response data from the socket
		Log.d("upload","before get stream");
		InputStream inputStream = null;
		inputStream = socket.getInputStream();
		ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len = 0;
		// The answer can arrive in several pieces: read it whole before looking at it.
		while ((len = inputStream.read(buffer)) != -1) {
			responseBuffer.write(buffer, 0, len);
		}
		if (responseBuffer.size() > 0) {
			Log.d("upload",responseBuffer.size()+"");	
			Log.d("upload","before parse");		
			
			byte[] data = responseBuffer.toByteArray();// 网页的二进制数据  		     
			inputStream.close();
			responseBuffer.close();
			String html = new String(data);
			Log.d("upload",html);
			
			
			// On a failed check the socket is closed before returning false, and no id is stored.
			if (TextUtils.isEmpty(html) || !checkHttpResponseData(html)) {
				outStream.flush();
				outStream.close();
				socket.close();
				return false;
			}
			
			// the photo id is taken from between the last ':' and the last '"'
			int posA=html.lastIndexOf(':');
			int posB=html.lastIndexOf('\"');
			Log.d("upload",posA+"+"+posB);
			// For an answer ending in {"id":"abc"}, posA points at the colon, posA+2 skips it and
			// the opening quote, and posB is the closing quote, giving "abc".
			String photoid=html.substring(posA+2, posB);			
			
			Log.d("upload",photoid);
			if(type==TYPE_EVENT_PIC){
				AppContext.getAppContext().setPicId(photoid);
			}
		}		
		
		outStream.flush();
		outStream.close();
		socket.close();		
			
		// No answer at all is a failed upload, not one with the previous picture's id.
		return responseBuffer.size() > 0;
	}
	
	public static boolean post(String actionUrl, Map<String, String> params,
			FormFile file, int type) throws Exception {
		return post(actionUrl, params, new FormFile[] {file},type);
	}
	
	/**
	 * Reads the stream to its end, closes it, and decodes the bytes with the platform default
	 * charset.
	 */
	private static String inStream2String(InputStream is) throws IOException{		
		
		Log.d("####","in inStream2String");
		ByteArrayOutputStream contentBuffer = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while((len = is.read(buffer)) != -1){
			Log.d("####","continue read");

			contentBuffer.write(buffer, 0, len);
		}		
		byte[] data = contentBuffer.toByteArray();// 网页的二进制数据     
		is.close();
		contentBuffer.close();
		return new String(data);
	}
	
	public static boolean uploadPhotoFiles(String filePath) {
		boolean result = false;
		// A null or empty path returns false before any file or socket is touched.
		if (TextUtils.isEmpty(filePath)) {
			return false;
		}
		File mFile = new File(filePath);
		FormFile mFormFile = new FormFile("weipai.jpg", mFile, "file", "application/octet-stream");

		try {
			result = post("http://api.example/photo/addpic", null, mFormFile, TYPE_EVENT_PIC);

			
		} catch (Exception e) {
			// Any exception thrown by post, such as a failed connect or read, is logged here and
			// the method returns false.
			Log.e("upload", "upload failed", e);
		}
		return result;
	}
		
	private static boolean checkHttpResponseData(String httpData) {
		return (httpData.contains(HTTP_RESPONSE_STATUS_OK));
	}

}
