/*
 * Runs one HTTP GET or POST at a time for a native connection handle and reports each stage back
 * through GameJNILib callbacks. sendRequest builds the HttpURLConnection and writes any POST body
 * on the calling thread. It then posts to the main looper to start an AsyncTask, which connects
 * and reads the status, headers and body. onPostExecute sends the end notification and clears both
 * the handle and the connection, which frees the instance for its next request. The allow-all TLS
 * mode changes process-wide HTTPS defaults, so it affects every HttpsURLConnection opened after
 * the switch.
 */
package lib.smart.frame.game;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class CoreHttpClientConnection
{
	public static final int HTTP_REQ_MTD_GET = 0x00;
	public static final int HTTP_REQ_MTD_POST = 0x01;

	private static final int HTTP_RESPONSE_DATA_BUF_SIZE = 32768;

	/**
	 * Native handle that receives callbacks; 0 means none. Every notification checks it, so
	 * clearParentConnection silences further callbacks without stopping a transfer in progress.
	 */
	private long m_pParentConnection = 0;
	/**
	 * Non-null while a request is in flight; sendRequest refuses a new request until onPostExecute
	 * or the failure path resets it.
	 */
	private HttpURLConnection m_HttpURLConnection = null;

	public CoreHttpClientConnection( long p_parent_connection )
	{
		this.m_pParentConnection = p_parent_connection;
	}

	public void clearParentConnection()
	{
		this.m_pParentConnection = 0;
	}

	/**
	 * If method is neither HTTP_REQ_MTD_GET nor HTTP_REQ_MTD_POST, the connection stays null, the
	 * first setter throws, and the catch returns false.
	 */
	public boolean sendRequest( byte method,
								final String url, String param,
								String add_header, int timeout,
								boolean is_ssl_verify )
	{
		if( this.m_HttpURLConnection != null )
			return false;

		// Applied before the connection is opened, because HttpsURLConnection takes the default
		// verifier and socket factory when it is created.
		ThroughX509TrustManager.setAllowAllSSL( !is_ssl_verify );

		try {
			Pattern basic_auth_pattern =
					Pattern.compile( "http[s]?://([^:]+):([^@]+)@.+" );

			Matcher basic_auth_matcher =
					basic_auth_pattern.matcher( url );
			// The credentials go with this connection alone, so parallel requests keep their own.
			String basic_auth_header = null;
			if( basic_auth_matcher.find() )
			{
				final String basic_auth_user =
						basic_auth_matcher.group(1);
				final String basic_auth_pass =
						basic_auth_matcher.group(2);
				basic_auth_header = "Basic " + Base64.encodeToString(
						( basic_auth_user + ":" + basic_auth_pass ).getBytes( "UTF-8" ), Base64.NO_WRAP );
			}

			this.m_HttpURLConnection = null;
			switch( method )
			{
				case HTTP_REQ_MTD_GET:
				{
					String get_url = url;
					if( param != null )
					{
						get_url = get_url.concat( "?" );
						get_url = get_url.concat( param );
					}

					URL url_obj = new URL( get_url );
					this.m_HttpURLConnection =
							(HttpURLConnection)url_obj.openConnection();
					this.m_HttpURLConnection.setRequestMethod( "GET" );
				} break;

				case HTTP_REQ_MTD_POST:
				{
					URL url_obj = new URL( url );
					this.m_HttpURLConnection =
							(HttpURLConnection)url_obj.openConnection();
					this.m_HttpURLConnection.setRequestMethod( "POST" );
				} break;
			}

			this.m_HttpURLConnection.setDoInput( true );
			this.m_HttpURLConnection.setUseCaches( false );
			this.m_HttpURLConnection.setRequestProperty( "Connection", "close" );
			if( basic_auth_header != null )
				this.m_HttpURLConnection.setRequestProperty( "Authorization", basic_auth_header );

			if( add_header != null )
			{
				// add_header holds newline-separated lines of the form "Name: value". Each line is
				// split on colon-space and only the first two parts are used, so "X-A: 1\nbad"
				// sets only X-A, and a value that itself contains colon-space is cut short.
				String[] add_header_pair_str_list = add_header.split( "\n" );
				for( int i = 0 ; i < add_header_pair_str_list.length ; ++i )
				{
					String[] param_key_value_str = add_header_pair_str_list[i].split( ": " );
					if( param_key_value_str.length >= 2 )
						this.m_HttpURLConnection.setRequestProperty( param_key_value_str[0], param_key_value_str[1] );
				}
			}

			// One timeout in milliseconds bounds both the connect and each individual read.
			this.m_HttpURLConnection.setConnectTimeout( timeout );
			this.m_HttpURLConnection.setReadTimeout( timeout );

			// The body is written synchronously before the task starts, so a failed write is
			// reported through the false return.
			if( ( method == HTTP_REQ_MTD_POST ) && ( param != null ) )
			{
				this.m_HttpURLConnection.setDoOutput( true );

				OutputStream http_output_stream =
						this.m_HttpURLConnection.getOutputStream();
				http_output_stream.write( param.getBytes( "UTF-8" ) );
				http_output_stream.flush();
				http_output_stream.close();
			}

			// The task is launched from the main thread, as AsyncTask requires on older Android
			// versions. The true return comes before any response arrives.
			Handler handler = new Handler( Looper.getMainLooper() );
			handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							CoreHttpClientConnectionProc task =
									new CoreHttpClientConnectionProc();
							task.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR );
						}
					}
			);

			return true;
		}
		catch( Exception e )
		{
			e.printStackTrace();

			// Dropping the connection on failure keeps the next sendRequest from being refused.
			if( this.m_HttpURLConnection != null )
				this.m_HttpURLConnection.disconnect();
			this.m_HttpURLConnection = null;

			return false;
		}
	}

	public class CoreHttpClientConnectionProc extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground( Void ... params )
		{
			if( m_HttpURLConnection == null )
				return null;

			BufferedInputStream data_input_stream = null;
			ByteArrayOutputStream data_output_stream = null;

			try
			{
				m_HttpURLConnection.connect();

				int status_code = m_HttpURLConnection.getResponseCode();
				// A code of -1, which means no valid HTTP status line, is not reported.
				if( ( status_code >= 0 ) && ( m_pParentConnection != 0 ) )
					GameJNILib.httpClientNotifyResponseStatusCode(
							m_pParentConnection, status_code );

				Map<String, List<String>> header_list =
						m_HttpURLConnection.getHeaderFields();
				Set<String> key_list = header_list.keySet();

				// Headers are flattened into newline-joined "Name: value" lines. A list such as
				// [a, b] has its brackets stripped to give a, b. The status line's key is null in
				// standard implementations, so it appears as "null: HTTP/1.1 200 OK".
				String all_header_str = "";
				Iterator<String> key_iterator = key_list.iterator();
				while( key_iterator.hasNext() )
				{
					String key = key_iterator.next();
					if( !all_header_str.isEmpty() )
						all_header_str += "\n";

					String header_value =
							header_list.get( key ).toString();
					int header_value_len = header_value.length();
					if( ( header_value_len > 0 ) &&
						( header_value.charAt( 0 ) == '[' ) &&
						( header_value.charAt( header_value_len - 1 ) == ']' ) )
						header_value =
								header_value.substring( 1, header_value_len - 1 );

					all_header_str += key + ": " + header_value;
				}

				if( m_pParentConnection != 0 )
					GameJNILib.httpClientNotifyReceiveResponseHeaderComplete(
							m_pParentConnection, all_header_str );

				data_input_stream = new BufferedInputStream(
						m_HttpURLConnection.getInputStream(),
						HTTP_RESPONSE_DATA_BUF_SIZE );

				data_output_stream = new ByteArrayOutputStream();

				byte[] data_read_tmp_buf = new byte[ HTTP_RESPONSE_DATA_BUF_SIZE ];
				// Reads in 32768-byte chunks. After each chunk it reports the total buffered so
				// far. A read of 0 or -1 ends the loop and hands over the whole body at once.
				while( true )
				{
					int read_size = data_input_stream.read(
							data_read_tmp_buf, 0, HTTP_RESPONSE_DATA_BUF_SIZE );
					if( read_size <= 0 )
					{
						if( m_pParentConnection != 0 )
							GameJNILib.httpClientNotifyReceiveResponseDataComplete(
									m_pParentConnection,
									data_output_stream.toByteArray() );
						break;
					}

					data_output_stream.write( data_read_tmp_buf, 0, read_size );

					if( m_pParentConnection != 0 )
						GameJNILib.httpClientNotifyReceiveResponseDataProgress(
								m_pParentConnection, data_output_stream.size() );
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if( data_output_stream != null )
					{
						data_output_stream.close();
						data_output_stream = null;
					}

					if( data_input_stream != null )
					{
						data_input_stream.close();
						data_input_stream = null;
					}
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
				finally
				{
					m_HttpURLConnection.disconnect();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute( Void result )
		{
			// Runs on the main thread. Zeroing the handle ensures the end notification goes out
			// once.
			if( m_pParentConnection != 0 )
			{
				GameJNILib.httpClientNotifyEndConnection( m_pParentConnection );
				m_pParentConnection = 0;
			}

			// Cleared last, so sendRequest accepts a new request only after the end notification.
			m_HttpURLConnection = null;
		}
	}

	/**
	 * Swaps the process-wide HTTPS defaults and saves the previous ones so that passing false
	 * restores them. While allowed, every host name and every server certificate is accepted.
	 */
	private static class ThroughX509TrustManager implements X509TrustManager
	{
		public static void setAllowAllSSL( boolean is_allow_all_ssl )
		{
			// Repeated calls with the same value do nothing, so the backups are captured only on a
			// switch into allow-all mode.
			if( m_IsAllowAllSSL == is_allow_all_ssl )
				return;

			if( is_allow_all_ssl == true )
			{
				m_BackupDefaultHostnameVerifier =
						HttpsURLConnection.getDefaultHostnameVerifier();
				m_BackupDefaultSSLSocketFactory =
						HttpsURLConnection.getDefaultSSLSocketFactory();

				HttpsURLConnection.setDefaultHostnameVerifier(
						new HostnameVerifier()
						{
							@Override
							public boolean verify( String hostname,
												   SSLSession session )
							{
								return true;
							}
						}
				);

				try
				{
					// Built once and cached for later switches.
					if( m_TrustManagerList == null )
					{
						m_TrustManagerList =
								new TrustManager[] { new ThroughX509TrustManager() };
					}

					SSLContext ssl_context = SSLContext.getInstance( "TLS" );
					ssl_context.init( null, m_TrustManagerList, new SecureRandom() );

					HttpsURLConnection.setDefaultSSLSocketFactory(
							ssl_context.getSocketFactory() );
				}
				catch( Exception e )
				{
					e.printStackTrace();
					return;
				}
			}
			else
			{
				// Puts back the defaults saved when allow-all mode was entered.
				HttpsURLConnection.setDefaultHostnameVerifier(
						m_BackupDefaultHostnameVerifier );
				HttpsURLConnection.setDefaultSSLSocketFactory(
						m_BackupDefaultSSLSocketFactory );
			}

			m_IsAllowAllSSL = is_allow_all_ssl;
		}

		@Override
		public void checkClientTrusted( X509Certificate[] chain,
										String authType ) {}

		@Override
		public void checkServerTrusted( X509Certificate[] chain,
										String authType ) {}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return m_AcceptedIssuers;
		}

		private static TrustManager[] m_TrustManagerList = null;
		/**
		 * Records which defaults are installed; the two backups hold values only after a switch
		 * into allow-all mode.
		 */
		private static boolean m_IsAllowAllSSL = false;

		private static HostnameVerifier m_BackupDefaultHostnameVerifier = null;
		private static SSLSocketFactory m_BackupDefaultSSLSocketFactory = null;

		/**
		 * Empty issuer list shared by all instances.
		 */
		private static final X509Certificate[] m_AcceptedIssuers =
				new X509Certificate[] {};
	}
}
