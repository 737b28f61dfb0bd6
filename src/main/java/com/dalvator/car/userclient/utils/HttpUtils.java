/*
 * Static helpers send HTTP requests through URLConnection and return the response body as one
 * string with its line breaks removed. sendGet and the string-body sendPost overloads add the
 * client's version, platform, language, apptype and a cid read from CarApplication's preference
 * cache, and attach cookies from the shared CarApplication.strUserSession array. The map-based
 * sendPost overloads URL-encode the values with encode and hand the joined string to the matching
 * string-body overload. Only the overload taking iLogin writes strUserSession: 1 stores the
 * response's cookie pairs and 0 clears them, so later calls send or drop the session. The file
 * overload streams a body framed by the caller and adds neither the common parameters nor cookies.
 */
package com.dalvator.car.userclient.utils;

import android.content.Context;

import com.dalvator.car.userclient.CarApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class HttpUtils {
	private static final String TAG = "HttpUtils";	
	private static Context mContext = CarApplication.mContext;

	/**
	 * Sent GET request
	 * param url:address
	 * param param:query string
	 */
	public static String sendGet(String url, String param) {
		String result = "";
		BufferedReader in = null;
		// The cid is read again on each call, so a change to CACHE_AD_CODE applies from the next
		// request on.
		String cid = CarApplication.basicCache.ReadSharedPreferences("CACHE_AD_CODE");	
		
		String urlName = url;
		try {
			if(param != null && param != "" && param.length() > 0){
				if(urlName.contains("?")){
					urlName = urlName + param + "&version="+CarApplication.strVersion + "&platform=Android" + "&lang="
							+CarApplication.APP_LANG + "&apptype=1&cid=" + cid;
				}
				else{
					urlName = urlName + "?" +param + "&version="+CarApplication.strVersion + "&platform=Android" + "&lang="
							+CarApplication.APP_LANG + "&apptype=1&cid=" + cid;
				}

			}
			else{
				if(urlName.contains("?")){
					urlName = urlName + "&version="+CarApplication.strVersion + "&platform=Android" + "&lang="
							+CarApplication.APP_LANG + "&apptype=1&cid=" + cid;
				}
				else{
					urlName = urlName + "?version="+CarApplication.strVersion + "&platform=Android" + "&lang="
							+CarApplication.APP_LANG + "&apptype=1&cid=" + cid;
				}
			}
			// A malformed URL throws here, and the catch below returns the empty result.
			URL realUrl = new URL(urlName);
			URLConnection conn = realUrl.openConnection();
			// The length check keeps the substring below from getting a negative end on an empty
			// array. For example {"sid=1","t=2"} becomes "sid=1; t=2; " and is trimmed to "sid=1;
			// t=2".
			if(CarApplication.strUserSession != null && CarApplication.strUserSession.length > 0
					&& CarApplication.strUserSession != null){
				String strSessionData = "";
				for(int i=0;i<CarApplication.strUserSession.length;i++){
					strSessionData += CarApplication.strUserSession[i]+"; ";
				}
				//need to delete '; '
				strSessionData = strSessionData.substring(0, strSessionData.length() - 2);
				conn.setRequestProperty("Cookie", strSessionData);
			}
			//support a few seconds timeout
			conn.setConnectTimeout(10 * 1000);
			// Both timeouts must be set before connect; the connect wait is 10 s and the read wait
			// 20 s.
			conn.setReadTimeout(20 * 1000);

			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent",CarApplication.strUserAgent);

			conn.connect();		
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			// Lines are joined with no separator, so a body of "{\n}" comes back as "{}".
			while ((line = in.readLine()) != null) {
				result += line;
			}
		} catch (Exception e) {
			// Any failure, including an error status that makes getInputStream throw, returns ""
			// or whatever was read before it.
			e.printStackTrace();
		}finally{
			if(in != null){
				try{
					in.close();
				}
				catch(IOException ex){
				}
			}
		}
		return result;
	}

	/** A form value URL-encoded as UTF-8, so that '&', '=', '+' and '%' in it arrive as typed. */
	public static String encode(String value) {
		try {
			// String.valueOf turns a null value into the text "null", which is what gets sent.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this exception is not
			// expected in practice.
			throw new IllegalStateException(e);
		}
	}

	public static String sendPost(String urlPath, Map<String, String> paras) {
		String param = "";
		String result = null;
		try {
			// Keys and URL-encoded values are joined. For example {a=1,b=x&y} becomes
			// "a=1&b=x%26y", in the map's iteration order. An empty or null map makes this throw
			// before any request is sent, and null is returned.
			Iterator<Entry<String, String>> it = paras.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, String> en = it.next();
				String key = en.getKey();
				String value = en.getValue();
				param += "&" + key + "=" + encode(value);
			}
			param = param.substring(1);
			// The joined pairs are posted as given; the string overload appends the common
			// parameters after them.
			result = sendPost(urlPath, param);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Joins and encodes the map the same way as the two-argument overload, then delegates to
	 * sendPost(url, param, iLogin) so the response can store or clear the session cookies. An
	 * empty or null map returns null without sending.
	 */
	public static String sendPost(String urlPath, Map<String,String> paras,int iLogin){
		String param = "";
		String result = null;
		try 
		{
			Iterator<Entry<String,String>> it = paras.entrySet().iterator();
			while (it.hasNext()) 
			{
				Entry<String,String> en = it.next();
				String key = en.getKey();
				String value = en.getValue();
				param += "&" + key + "=" + encode(value);
			}
			param = param.substring(1);
			result = sendPost(urlPath,param,iLogin);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sent POST request
	 * param url:address
	 * param param:request parameters
	 */
	public static String sendPost(String url, String param) {
		String body = "";
		PrintWriter printWriter = null;
		BufferedReader bufferedReader = null;
		String result = "";

		String cid = CarApplication.basicCache.ReadSharedPreferences("CACHE_AD_CODE");	
		
		// The body is param followed by the common parameters, or those parameters alone when
		// param is null or empty. For example "a=1" becomes
		// "a=1&platform=Android&version=...&lang=...&apptype=1&cid=...".
		if(param != null && param.length() > 0){
			if(param != null && param.contains("appkey")){

				body = param + "&platform=Android" + "&version="
						+ CarApplication.strVersion + "&lang=" + CarApplication.APP_LANG + "&apptype=1&cid=" + cid;
			}
			else{
				body = param + "&platform=Android" + "&version=" 
						+ CarApplication.strVersion + "&lang=" + CarApplication.APP_LANG + "&apptype=1&cid=" + cid;
			}

		}
		else{
			if(param != null && param.contains("appkey")){
				body =  "platform=Android"   + "&version=" + CarApplication.strVersion + "&lang=" 
						+ CarApplication.APP_LANG + "&apptype=1&cid=" + cid;
			}
			else{
				body = "platform=Android" + "&version="+ CarApplication.strVersion + "&lang=" 
						+ CarApplication.APP_LANG + "&apptype=1&cid="+ cid;
			}
		}
		try {
			URL realUrl = new URL(url);
			URLConnection conn = realUrl.openConnection();
			// Only the first stored cookie pair is sent here, while sendGet joins all of them.
			if(CarApplication.strUserSession != null){
				conn.addRequestProperty("Cookie",CarApplication.strUserSession[0]);
			}
			//support a few seconds timeout
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);

			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent", 
					CarApplication.strUserAgent);

			// setDoOutput must be set before getOutputStream; on an HTTP connection it makes the
			// request a POST.
			conn.setDoOutput(true);
			conn.setDoInput(true);

			// The body is written as-is in the platform's default charset, so values must already
			// be URL-encoded.
			printWriter = new PrintWriter(conn.getOutputStream());
			printWriter.print(body);
			printWriter.flush();

			bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				result += line;
			}

			try{
				// The retcode check runs only after the whole body is read. A retcode of 2011
				// calls loadLogin, and 2010 or 2012 calls autoLogin. A body that is not JSON or
				// has no retcode is only logged.
				int iRet = (new JSONObject(result)).getInt("retcode");
				if(iRet == 2011){
					CarApplication.loadLogin();
				}
				else if(iRet == 2010 || iRet == 2012){
					CarApplication.autoLogin();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try{
				if (printWriter != null) {
					printWriter.close();
				}
				if (bufferedReader != null) {
					bufferedReader.close();
				}			
			}catch(IOException ex){

			}
		}
		// The body is returned whatever its retcode was.
		return result;
	}

	/**
	 * param url:address
	 * param param:request parameters
	 * param iLogin:1 login;0 logout
	 */
	public static String sendPost(String url,String param, int iLogin){
		String body = "";
		PrintWriter printWriter = null;
		BufferedReader bufferedReader = null;
		String result = "";
		String cid = CarApplication.basicCache.ReadSharedPreferences("CACHE_AD_CODE");	
		
		// Builds the same body as the two-argument string overload: param first, then the common
		// parameters.
		if (param != null && param.length() > 0) {
			if (param != null && param.contains("appkey")) {

				body = param + "&platform=Android" + "&version="
						+ CarApplication.strVersion + "&lang="
						+ CarApplication.APP_LANG + "&apptype=1&cid=" + cid;
			} else {
				body = param + "&platform=Android" + "&version="
						+ CarApplication.strVersion + "&lang="
						+ CarApplication.APP_LANG + "&apptype=1&cid=" + cid;
			}

		} else {
			if (param != null && param.contains("appkey")) {
				body = "platform=Android"   + "&version=" + CarApplication.strVersion + "&apptype=1&cid=" + cid;
			} else {
				body = "platform=Android" + "&version="
						+ CarApplication.strVersion + "&lang=" + CarApplication.APP_LANG + "&apptype=1&cid=" + cid;
			}
		}
		try{
			URL realUrl = new URL(url);
			URLConnection conn = realUrl.openConnection();
			if(CarApplication.strUserSession != null){
				conn.addRequestProperty("Cookie",CarApplication.strUserSession[0]);
			}
			//support a few seconds timeout
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);

			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent", 
					CarApplication.strUserAgent);

			conn.setDoOutput(true);
			conn.setDoInput(true);

			printWriter = new PrintWriter(conn.getOutputStream());
			printWriter.print(body);

			printWriter.flush();

			bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				result += line;
			}

			// Only the value 1 reads cookies. Each Set-Cookie header is cut at its first ';', so
			// "sid=abc; Path=/" is stored as "sid=abc".
			if(iLogin == 1){
				Map<String, List<String>> headerFields=conn.getHeaderFields();
				List<String> lCookies = headerFields.get("Set-Cookie");

				if(lCookies !=null && lCookies.size() >0){
					// The array is replaced as a whole. If the response has no Set-Cookie header,
					// the previous session is kept.
					CarApplication.strUserSession = new String[lCookies.size()];
					for (int i = 0; i < lCookies.size(); i++) {
						String[] sessionId = lCookies.get(i).split(";");
						CarApplication.strUserSession[i] = sessionId[0];
					}
				}
			}
			else{
				// Values of iLogin other than 0 and 1 leave the stored session as it was.
				if (iLogin == 0){
					CarApplication.strUserSession = null;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try{
				if (printWriter != null) {
					printWriter.close();
				}
				if (bufferedReader != null) {
					bufferedReader.close();
				}			
			}catch(IOException ex){

			}
		}
		return result;

	}

	/**
	 * Writes the encoded paras, then filehead, the file's bytes and fileend to the body in that
	 * order, so any multipart boundaries must come from filehead and fileend. The result is "" on
	 * any failure.
	 */
	public static String sendPost(String url,File file,String filehead,String fileend,Map<String,String> requestProperty,Map<String,String> paras){
		String result = "";
		BufferedOutputStream out = null;
		BufferedReader in = null;
		BufferedInputStream dis = null;
		try{
			URL realURL = new URL(url);
			URLConnection conn= realURL.openConnection();
			//support a few seconds timeout
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);

			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent",CarApplication.strUserAgent);
			if(file != null){
				// This Content-Type names no boundary. The requestProperty entries are applied
				// after it, and setRequestProperty replaces an existing value, so a caller can set
				// a complete header there.
				conn.setRequestProperty("Content-Type", "multipart/form-data;");
			}

			if(requestProperty != null){
				Iterator<String> iProperty = requestProperty.keySet().iterator();
				while(iProperty.hasNext()){
					String key = iProperty.next();
					String value = requestProperty.get(key);
					conn.setRequestProperty(key, value);
				}
			}

			String param = "";
			if(paras != null){
				Iterator<Entry<String, String>> it = paras.entrySet()
						.iterator();
				while (it.hasNext()) {
					Entry<String, String> en = it.next();
					String key = en.getKey();
					String value = en.getValue();
					// UTF-8 format
					param += "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
				}
				// An empty, non-null map makes this substring throw, so the result is "" and
				// nothing is sent.
				param = param.substring(1);
			}

			conn.setDoOutput(true);
			conn.setDoInput(true);
			out = new BufferedOutputStream(conn.getOutputStream());
			if(paras != null){
				// getBytes uses the platform's default charset, which is harmless here because
				// encoded pairs are ASCII.
				out.write(param.getBytes());
			}

			if(filehead != null){
				out.write(filehead.getBytes());
			}

			if(file != null){
				// copy the file into the output stream
				dis = new BufferedInputStream(new FileInputStream(file));
				// Copies the file in 1024-byte chunks, writing only the ch bytes each read
				// returned.
				int ch = -1;
				byte[] buff = new byte[1024];
				while((ch = dis.read(buff)) != -1){
					out.write(buff,0,ch);
				}

			}

			if(fileend != null){
				out.write(fileend.getBytes());
			}

			// The buffered body must be flushed before getInputStream, which completes the
			// request.
			out.flush();
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				result += line;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}finally{
			// If one close throws, the closes after it are skipped.
			try 
			{
				if (dis != null)
					dis.close();
				if (out != null)
					out.close();
				if (in != null)
					in.close();				
			} catch (IOException ex) {

			}
		}
		return result;
	}

}
