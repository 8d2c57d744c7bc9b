/*
 * Downloads a URL into a file under a local directory, creating the directory when needed. The
 * public downloadFile builds the target path, streams the response into it in chunks, and returns
 * the path. Errors are logged rather than thrown, so a returned path may name a missing or partial
 * file. HTTPS connections get a socket factory from an SSLContext initialised with platform
 * defaults.
 */
package org.norrenex.muu.tubetter.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Deque;
import java.util.LinkedList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class DownloadUtil
{
	private static Deque<DownloadItem> queue = new LinkedList<>();
	private static Thread thread;
	private static boolean stop;
	
	private static String makePath(String localPath, String fileName)
	{
		String path = localPath;
		// Example: localPath "/data/img" and fileName "a.jpg" give "/data/img/a.jpg"; a path that
		// already ends in a slash gets no second one.
		if(path.endsWith("/") == false)
			path += "/";
		
		File dir = new File(path);
		if(dir.exists() == false)
			dir.mkdirs();
		
		path += fileName;
		return path;
	}
	
	public static String downloadFile(String localPath, String fileName, URL url)
	{
		String path = makePath(localPath, fileName);
		downloadFile(url, path);
		return path;
	}
	

	private static void downloadFile(URL url, String path)
	{
		BufferedInputStream input = null;
		FileOutputStream output = null;
		URLConnection connection = null;
		
		try
		{
			connection = createConnection(url);
			input = new BufferedInputStream(connection.getInputStream());
			output = new FileOutputStream(path);
			
			// Copies up to 12800 bytes at a time until read returns -1 at the end of the stream.
			byte[] buf = new byte[12800];
			int sz = 0;
			while((sz = input.read(buf)) != -1)
			{
				output.write(buf, 0, sz);
			}
			output.flush();
		}catch(Exception ex)
		{
			Logger.put(ex, false);
		}finally
		{
			try
			{
				if(input != null)
					input.close();
				if(output != null)
					output.close();
				// Only HTTP connections offer disconnect, which releases the underlying
				// connection.
				if(connection != null && connection instanceof HttpURLConnection)
					((HttpURLConnection)connection).disconnect();
			}catch(Exception ex)
			{
				//ignore
			}
		}
	}
	
	private static URLConnection createConnection(URL url) throws Exception
	{
		URLConnection c = url.openConnection();
		if(c instanceof HttpsURLConnection)
			((HttpsURLConnection)c).setSSLSocketFactory(getNullSSLContext().getSocketFactory());
		c.connect();
		return c;
	}
	
	public static SSLContext getNullSSLContext() throws Exception
	{
		// Uses the platform's default trust managers and host name verification
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, null);
	    return sc;
	}
	
	public static void initialize()
	{
		
	}
	
	public static void finish()
	{
	}
	
	private static class DownloadItem
	{
		URL url;
		String path;
		
		public DownloadItem(URL url, String path)
		{
			this.url = url;
			this.path = path;
		}
	}
}
