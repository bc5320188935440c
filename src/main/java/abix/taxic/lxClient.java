/*
 * A socket client that frames messages with a start marker, a length and an end marker, keeping
 * reads and writes on separate threads. connect starts a reader thread that opens a plain or TLS
 * socket from the URI, notifies the listener, then parses incoming frames with a two-stage state
 * machine and passes each payload to onMessage as a String. send and disconnect post work to a
 * dedicated HandlerThread, so writes and the socket close run one at a time in the order they were
 * posted. The listener hears about a lost connection through onDisconnect or onError, called from
 * the reader or handler thread.
 */
package abix.taxic;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.message.BasicNameValuePair;

/*
 *  Socket client exchanging frames of the form:
 *  '#', 4-byte little-endian length, payload, '*'
 */

public class lxClient {
    private static final String TAG = "WebSocketClient";

    private URI                 mURI;
    private WSInterface         mListener;
    private Socket              mSocket;
    private Thread              mThread;
    private HandlerThread       mHandlerThread;
    private Handler             mHandler;
    private HybiParser          mParser;
    private List<BasicNameValuePair> mExtraHeaders;
    private boolean             mConnected;
    byte[] mdata;
    
    /**
     * Serializes frame writes; every write is already posted to the single handler thread, so the
     * lock also guards any other caller of the stream.
     */
    private final Object mSendLock = new Object();

    /**
     * Static, so it applies to every client; it is read only when a TLS socket factory is created,
     * so it must be set before connect.
     */
    private static TrustManager[] sTrustManagers;

    public static void setTrustManagers(TrustManager[] tm) {
        sTrustManagers = tm;
    }

    public interface lxListener {
        public void onConnect();
        public void onMessage(String message);
        public void onMessage(byte[] data);
        public void onDisconnect(int code, String reason);
        public void onError(Exception error);
    }

    public lxClient(URI uri, WSInterface listener, List<BasicNameValuePair> extraHeaders) {
        mURI          = uri;
        mListener     = listener;
        mExtraHeaders = extraHeaders;
        mConnected    = false;

        // Started in the constructor so that sendFrame and disconnect can post work to it at any
        // time after construction.
        mHandlerThread = new HandlerThread("websocket-thread");
        mHandlerThread.start();
        mHandler       = new Handler(mHandlerThread.getLooper());
        mdata          = null;

        Log.d("LXS","CREATEDto: "+mURI);
    }

    public WSInterface getListener() {
        return mListener;
    }

    public void connect() {
        Log.d("LXS","to: "+mURI);
        // A second connect while the reader thread is still running does nothing, so only one
        // socket is read at a time.
        if (mThread != null && mThread.isAlive()) {
            return;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int port = (mURI.getPort() != -1) ? mURI.getPort() : (mURI.getScheme().equals("wss") || mURI.getScheme().equals("https")) ? 443 : 80;

                    String path = TextUtils.isEmpty(mURI.getPath()) ? "/" : mURI.getPath();
                    if (!TextUtils.isEmpty(mURI.getQuery())) {
                        path += "?" + mURI.getQuery();
                    }

                    SocketFactory factory = (mURI.getScheme().equals("wss") || mURI.getScheme().equals("https")) ? getSSLSocketFactory() : SocketFactory.getDefault();
                    mSocket = factory.createSocket(mURI.getHost(), port);
                    Log.d("LXS: ",mURI.getHost()+":"+port+" SOCKET: "+mSocket);
                    
                    // The flag is set after onConnect returns, so isConnected() is still false
                    // inside that callback.
                    mListener.onConnect();
                    mConnected=true;

                    PushbackInputStream  mIn=new PushbackInputStream(mSocket.getInputStream());

                    int  mStage=0;
                    int  mlen=0;
                    int  b;
                    while((b=mIn.read())!=-1)	{
                    	// Reading one byte and pushing it back blocks until data arrives or the
                    	// stream ends, without consuming anything the state machine needs.
                    	mIn.unread(b);
                    	if (mIn.available()>0) {
                          Log.d("LXS","available: "+mIn.available());
                    		switch (mStage) {
                    		   case 0: {
                        		          int c=mIn.read();
                        		          // Bytes before the '#' marker are skipped; end of stream
                        		          // while searching ends the connection through the EOF
                        		          // path.
                        		          while(c!='#') { if (c<0) throw new EOFException(); c=mIn.read(); }
                                          mlen =0;
                                          // The length is little-endian: bytes 0x05, 0x00, 0x00,
                                          // 0x00 give 5.
                                          mlen|=mIn.read() << 0;
                                          mlen|=mIn.read() << 8;
                                          mlen|=mIn.read() << 16;
                                          mlen|=mIn.read() << 24;
                                          // A fourth length byte of 0x80 or more sets the sign bit
                                          // and makes the length negative, which is reported
                                          // through onError.
                                          if (mlen < 0) {
                                              throw new IOException("Invalid frame length: " + mlen);
                                          }
                   		                  mStage=1;
                    		           }
                   		               break;
                    		   case 1: {
                    		   	          // Stage 1 reads exactly the announced number of payload
                    		   	          // bytes, blocking until they have all arrived, then
                    		   	          // drops one more byte, the end marker.
                    		   	          mdata=new byte[mlen];
                    		   	          new DataInputStream(mIn).readFully(mdata);
                    		   	          mIn.read(); // the closing '*'
                    		   	          mStage=0;
                                          // The payload is decoded with the platform default
                                          // charset; the byte[] onMessage overload is not used
                                          // here.
                                          mListener.onMessage(new String(mdata));
                    		          }
                                      break;
                    		}    
                    	}     
                    }
                    // A normal end of stream is routed into the EOF handler, so the listener gets
                    // onDisconnect(0, "EOF").
                    throw new EOFException();
                } catch (EOFException ex) {
                    Log.d(TAG, "Socket EOF!", ex);
                    mListener.onDisconnect(0, "EOF");
                    mConnected = false;
                } catch (SSLException ex) {
                    Log.d(TAG, "Socket SSL error!", ex);
                    mListener.onDisconnect(0, "SSL");
                    mConnected = false;
                } catch (Exception ex) {
                    // Any other failure, including a failed connect or an invalid length, only
                    // calls onError and leaves mConnected unchanged.
                    mListener.onError(ex);
                }
            }
        });
        mThread.start();

    }

    public void disconnect() {
        if (mSocket != null) {
            // Posting the close to the handler thread makes it run after any sends already queued
            // there.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSocket != null) {
                        try {
                            mSocket.close();
                        } catch (IOException ex) {
                            Log.d(TAG, "Error while disconnecting", ex);
                            mListener.onError(ex);
                        }
                        mSocket = null;
                    }
                    mConnected=false;
                }
            });
        }
    }

    // Escapes Cyrillic letters as Java unicode escapes and drops characters above '}'
    public String enc(String msg) 
    {
      String res="";
      for (int i=0; i<msg.length(); i++) {
    	char c=msg.charAt(i);
    	if ((c>='\u0410')&&(c<='\u044f')) 
    		res+="\\u0"+Integer.toString(c, 16);
    	else if (c<='}')
    		res+=c;
      };
      return res;
    }

    public void send(String data) {
    	// The String is turned into bytes with the platform default charset before framing.
    	sendFrame(data.getBytes());
    }
    
    public void send(byte[] data) {
       	sendFrame(data);
    }
    
    public boolean isConnected() {
    	return mConnected;
    }

    void sendFrame(final byte[] frame) { 
        // The frame is written on the handler thread, so send returns at once and write errors
        // reach the listener through onError rather than the caller.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (mSendLock) {
                    	final int len_frame=frame.length;
                    	// Six bytes of overhead: the payload "hi" becomes '#', 2, 0, 0, 0, 'h',
                    	// 'i', '*', eight bytes in all.
                    	byte[] lframe=new byte[len_frame+6];
                    	lframe[0]=(byte)'#';
                    	lframe[1]=(byte)(((len_frame >> 0) & 0xFF));
                    	lframe[2]=(byte)(((len_frame >> 8) & 0xFF));
                    	lframe[3]=(byte)(((len_frame >> 16) & 0xFF));
                    	lframe[4]=(byte)(((len_frame >> 24) & 0xFF));
                    	for (int i=0; i<len_frame; i++) lframe[i+5]=frame[i];
                    	lframe[len_frame+5]=(byte)'*';
                    	
                        OutputStream outputStream = mSocket.getOutputStream();
                        outputStream.write(lframe);
                        outputStream.flush();
                    }
                }
                catch (IOException e) {
                    mListener.onError(e);
                }
                catch (NullPointerException e) {
                    // Raised when mSocket is null, that is before connect has created the socket
                    // or after disconnect has cleared it.
                    mListener.onError(e);
                }     
            }
        });
    }
    
    private SSLSocketFactory getSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        // TLS context that uses the static trust managers and no client key managers; the default
        // random source is used.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, sTrustManagers, null);
        return context.getSocketFactory();
    }
}
