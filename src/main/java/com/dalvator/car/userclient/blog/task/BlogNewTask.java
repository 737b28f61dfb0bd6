/*
 * Posts a new blog entry as a multipart form in the background and reports the server's answer.
 * doInBackground runs uploadUserBlog, which writes the text fields through addParam and then each
 * image. Entries starting with http go as plain photo_N fields, while local files are downsampled
 * by compressBitmap, re-encoded as JPEG and sent as image_N file parts. The JSON reply sets
 * iRetCode and yields the info text; URL, I/O and JSON failures instead set 12, 13 and 14.
 * onPostExecute passes both to the listener if it is still reachable and the task was not
 * cancelled.
 */
package com.dalvator.car.userclient.blog.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.blog.interfaces.INotifyBlogAdd;
import com.dalvator.car.userclient.utils.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BlogNewTask extends AsyncTask<String, String, String> {
	// 绑定context
	private WeakReference<INotifyBlogAdd> listener;
	private String strBlogContent;
	private List<String> lBlogArr;
	private int iTimes;
	private int iMiles;
	private String strAddress;
	private double dLat;
	private double dLon;
	/**
	 * Stays -1 until the reply or an exception sets it.
	 */
	private int iRetCode = -1;
	
	// 上传图片需要的预设参数
	private final String PREFIX = "--";
	private final String LINE_END = "\r\n";
	private final String CONTENT_TYPE = "multipart/form-data;"; // 内容类型
	/**
	 * A fresh random boundary for each task instance; every part and the closing marker use it.
	 */
	private final String BOUNDARY = UUID.randomUUID().toString();
	
	public BlogNewTask(INotifyBlogAdd listener,String strContent,List<String> lBlogArr,int iTimes,int iMiles,String strAddress,double dLat,double dLon){
		super();
		this.listener = new WeakReference<INotifyBlogAdd>(listener);
		this.strBlogContent=strContent;
		this.lBlogArr=lBlogArr;
		this.strAddress=strAddress;
		this.dLat=dLat;
		this.dLon=dLon;
		this.iTimes=iTimes;
		this.iMiles=iMiles;
	}

	private Bitmap compressBitmap(String path){
		Bitmap bitmap=null;
		try {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(
					new File(path)));

			// 获取这个图片的宽和高
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options); // 此时返回bm为空
			in.close();
			int i = 0;
			// Same power-of-two search with a 1000-pixel limit, e.g. 4000x3000 needs i=2
			// (1000x750), so inSampleSize is 4. Any exception, such as a missing file, returns
			// null, and the caller skips that image.
			while (true) {
				if ((options.outWidth >> i <= 1000)
						&& (options.outHeight >> i <= 1000)) {
					in = new BufferedInputStream(new FileInputStream(
							new File(path)));
					options.inSampleSize = (int) Math.pow(2.0d, i);
					options.inJustDecodeBounds = false;
					bitmap = BitmapFactory.decodeStream(in, null, options);
					in.close();
					return bitmap;
				}
				i += 1;
			
			}
		} catch (Exception e) {
			return null;
		}
	}
	

	private String uploadUserBlog() throws IOException, JSONException{
		HttpURLConnection connection = (HttpURLConnection) new URL(Constants.BLOG_ADD).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Charset", "UTF-8");
		connection.setRequestProperty("Content-Type", CONTENT_TYPE +";boundary=" + BOUNDARY);
		//设置Cookie
		if ((CarApplication.strUserSession != null)
				&& (CarApplication.strUserSession.length > 0)) {
			if (CarApplication.strUserSession != null) {
				// Joins the session array with "; " and cuts the last two characters, e.g.
				// ["a=1","b=2"] becomes "a=1; b=2".
				String strSessionData = "";
				for (int i = 0; i < CarApplication.strUserSession.length; i++)
					strSessionData += CarApplication.strUserSession[i]
							+ "; ";
				strSessionData = strSessionData.substring(0,
						strSessionData.length() - 2);
				connection.setRequestProperty("Cookie",
						strSessionData);
			}
		}
		StringBuffer sb = null;
		String params = "";
		OutputStream outputStream = connection.getOutputStream();
		// 写入参数
		addParam("description", strBlogContent, outputStream);
		addParam("longitude", String.valueOf(dLon), outputStream);
		addParam("latitude", String.valueOf(dLat), outputStream);
		addParam("location", strAddress, outputStream);
		addParam("mileage", String.valueOf(iMiles), outputStream);
		addParam("minutes", String.valueOf(iTimes), outputStream);
		addParam("apptype", "1", outputStream);
		// 添加城市编码参数
		addParam("cid", CarApplication.basicCache.ReadSharedPreferences("CACHE_AD_CODE"), outputStream);
		addParam("platform", "Android", outputStream);
		addParam("version", CarApplication.strVersion, outputStream);
		addParam("iosenv", "dev_ent", outputStream);
		addParam("subject", "" + CarApplication.userProfileInfo.iExamStatus,outputStream);
		// 写入笔记图片数据
		if (lBlogArr!=null&&lBlogArr.size() > 0) {
				for (int i = 0; i < lBlogArr.size(); i++) {
					String strKey;
					String strValue;
					//网络图片直接提交图片地址
					if(lBlogArr.get(i).startsWith("http")){
						strKey = "photo_" + (i + 1);
						strValue = lBlogArr.get(i);				
						sb = new StringBuffer();
						sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
						sb.append(
								"Content-Disposition: form-data; name=\"")
								.append(strKey)
								.append("\"")
								.append(LINE_END).append(LINE_END);
						sb.append(strValue).append(LINE_END);
						outputStream.write(sb.toString().getBytes());
						continue;
					}
					Bitmap bmpCompress=compressBitmap(lBlogArr.get(i));
					if(bmpCompress==null)
						continue;
					StringBuffer sbPart = new StringBuffer();
					strKey = "image_" + (i + 1);
					strValue = "image_" + (i + 1) + ".jpeg";
					sbPart.append(PREFIX).append(BOUNDARY).append(LINE_END);
					sbPart.append("Content-Disposition:form-data; name=\"")
					.append(strKey)
					.append("\"; filename=\"")
					.append(strValue)
					.append("\"")
					.append(LINE_END);
					sbPart.append("Content-Type: image/jpeg" + LINE_END).append(LINE_END);
					params = sbPart.toString();
					outputStream.write(params.getBytes());
					ByteArrayOutputStream baos= new ByteArrayOutputStream();
					// Re-encoded at JPEG quality 70 whatever the source format.
					bmpCompress.compress(Bitmap.CompressFormat.JPEG, 70, baos);
					byte imageBytes[] = baos.toByteArray();
					//不用一次性写完，如果图片太大，一次写完内存会溢出
					//每次写4K
					int bufferLength = 1024 * 4;
					// Writes in 4096-byte slices, e.g. a 10000-byte image goes out as 4096, 4096
					// and 1808.
					for (int j = 0; j < imageBytes.length; j += bufferLength) {
						 if (imageBytes.length - j >= bufferLength) {
							 outputStream.write(imageBytes, j,
							 bufferLength);
						 } else {
							 outputStream.write(imageBytes, j,
							 imageBytes.length - j);
						 }
					}
					sb = new StringBuffer();
					sb.append(LINE_END);
					// Ends the file part's body before the next boundary.
					outputStream.write(sb.toString().getBytes());
				}
			}
		// 写内容结束标志
		outputStream.write(LINE_END.getBytes());
		// The closing marker is the boundary with -- on both sides, ending the multipart body.
		byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
		outputStream.write(end_data);
		outputStream.close();
		// 刷新缓存
		outputStream.flush();
		// 获取返回结果
		InputStream inputStream = connection.getInputStream();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				inputStream));
		String strResult = "";
		String strLine = "";
		// Lines are joined without separators, which leaves a JSON body intact.
		while ((strLine = in.readLine()) != null)
			strResult += strLine;
		// 关流
		inputStream.close();

		return parseAddResult(strResult);
	}
	
	private void addParam(String strKey, String strValue,
			OutputStream outputStream) {
		try {
			StringBuffer sb;
			sb = new StringBuffer();
			sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"").append(strKey).append("\"")
					.append(LINE_END).append(LINE_END);
			sb.append(strValue).append(LINE_END);
			String params = sb.toString();
			// 发送请求参数
			outputStream.write(params.getBytes());
		} catch (Exception e) {

		}
	}
	private String parseAddResult(String strRetData) throws JSONException {
		JSONObject jsonRet = new JSONObject(strRetData);
		//解析返回json
		iRetCode = jsonRet.getInt("retcode");
		return jsonRet.getString("info");
	}
	
	@Override
	protected String doInBackground(String... params) {
		try {
			return uploadUserBlog();
		} catch (MalformedURLException e) {
			iRetCode = 12;
			return null;
		} catch (IOException e) {
			iRetCode = 13;
			return null;
		} catch (JSONException e) {
			iRetCode = 14;
			return null;
		}
	}
	@Override
	protected void onPostExecute(String result) {
		// result is null after any failure, so the listener tells outcomes apart by iRetCode.
		if ((!isCancelled()) && (listener != null)
				&& (listener.get() != null))
			listener.get().notifyChange(result,iRetCode);
	}
}
