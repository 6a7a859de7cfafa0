/*
 * Sends blocking HTTP GET and form-encoded POST requests and returns the response body as a
 * string. Before building the request body, post converts its parameter map into name-value pairs
 * through toNameValuePairs. Both methods log their outcome through LogUtils and return null when
 * an exception occurs.
 */
package com.cyrelio.sdk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Blocking HTTP helpers built on Apache HttpClient. Each call creates its own client and shuts it
 * down once the response is read. Exceptions are printed and never thrown, so callers see null
 * instead.
 */
public class HttpHelper {
	
	/**
	 * For status 200, returns the body decoded as UTF-8. For any other status, returns the status
	 * code as text, for example "404" for a not-found reply.
	 */
	public static String get(String url){
		
		String dataResult = null;
		
		try {
			HttpClient httpClient = new DefaultHttpClient();
			
			//发送get请求
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			
			//取得响应实体
			if(httpResponse.getStatusLine().getStatusCode()==200) {//请求是否连接成功
				HttpEntity entity = httpResponse.getEntity();
				dataResult = EntityUtils.toString(entity, HTTP.UTF_8);
			} else {
				dataResult=httpResponse.getStatusLine().getStatusCode() + "";
			}
			httpClient.getConnectionManager().shutdown();
			
			LogUtils.i("get dataResult: " + dataResult);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return dataResult;
	}
	
	/**
	 * Unlike get, a non-200 status yields null rather than the code; the code is only logged.
	 */
	public static String post(String url,Map params,String charset){
		
		String dataResult = null;
		
		try {
			HttpClient httpClient = new DefaultHttpClient();
			
			//使用HttpPost:需要设置setEntity
			HttpPost httpPost = new HttpPost(url);
			HttpEntity httpEntity;
			
			//使用:UrlEncodedFormEntity设置params，UrlEncodedFormEntity extends AbstractHttpEntity implement HttpEntity
		    List<NameValuePair> nvps = toNameValuePairs(params);
		    // charset controls only how the form fields are encoded. The response below is always
		    // decoded as UTF-8.
		    httpEntity = new UrlEncodedFormEntity(nvps, charset);
		    
		    //设置参数:HttpPost调用setEntity(HttpEntity entity)可以设置请求参数
		    httpPost.setEntity(httpEntity);		    
		    //取得HttpResponse
			HttpResponse httpResponse = httpClient.execute(httpPost);			
			//取得响应实体
			if(httpResponse.getStatusLine().getStatusCode()==200) {
				HttpEntity entity = httpResponse.getEntity();
				dataResult = EntityUtils.toString(entity, HTTP.UTF_8);
			}
			httpClient.getConnectionManager().shutdown();
			LogUtils.i("post getStatusCode: " + httpResponse.getStatusLine().getStatusCode());
			LogUtils.i("post dataResult: " + dataResult);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return dataResult;
	}
	
	/**
	 * Builds one pair per map key, in the key set's iteration order. A null map raises an
	 * exception that is caught here, so the method returns an empty list.
	 */
	private static List toNameValuePairs(Map params){
		
		List nvps = new ArrayList();
		
		try {
			Set keys =  params.keySet();
			for (Iterator i = keys.iterator(); i.hasNext();) {
				// Keys and values must be Strings. A ClassCastException here is caught, so pairs
				// added before it are kept and the remaining entries are dropped.
				String key = (String) i.next();
				String value = (String)params.get(key);
				nvps.add(new BasicNameValuePair(key, value));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return nvps	;
	}
 
}
