/*
 * Runs the relay side: it accepts links from ProxyLocal clients and, for each init frame, opens a
 * TCP connection to the host named in the forwarded request head. Bytes are then copied both ways
 * as frames tagged with the client's index. start keeps rebinding its port until isRun is cleared.
 * CliThread handles frames from one client link, and each WebThread owns one outbound connection,
 * buffering data that arrives before the connection is up.
 */
package Cart;

import PaC.StringUtil;
import PaC.ThreadUtil;

import Sr.SocketUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ProxySeverSimple{
	protected int portSeverReceive;
	protected ServerSocket cs;
	public ProxySeverSimple(int portSeverReceive) {
		// A port outside 3000..65000 is only reported and leaves portSeverReceive at 0, so
		// ServerSocket binds whatever port the system picks.
		if(portSeverReceive >=3000&& portSeverReceive <=65000) {
			this.portSeverReceive = portSeverReceive;
		}else
			StringUtil.printStackTrace("端口范围不正确 port "+portSeverReceive);
	}
	protected boolean isRun = true;
	/**日志时间格式*/
	protected final StringUtil.DateString ds = new StringUtil.DateString("yyyy/MM/dd HH:mm:ss.SSS");
	protected int speedTotal;
	public void start() {
		System.out.println("<<无际中转>> 服务器端. 版本0.002, 更新日期2023/5/29.");	
		// A second start on the same object exits the process.
		if(this.cs != null) {
			System.out.println("不能重复启动.");
			System.exit(0);
			return;
		}
		while(isRun) {
			try(ServerSocket cs = new ServerSocket(portSeverReceive)) {
				System.out.println("启动中转服务器 成功. 端口: "+portSeverReceive + " @"+ds.toString(System.currentTimeMillis()));
				this.cs = cs;
				while(!cs.isClosed()) {
					try {
						Socket socketCS = cs.accept();
						new Thread(new CliThread("服务器端", socketCS)).start();
					} catch (Exception e) {e.printStackTrace();}
				}
			} catch (BindException e) {//端口被占用
				SocketUtil.sendClose("127.0.0.1", portSeverReceive);
				ThreadUtil.sleepTry(100);
			}catch (IOException e) {e.printStackTrace();}
		};
		cs = null;
	}
	class CliThread extends SocketUtil.CliThreadAbstract{
		public CliThread(String nickname, Socket socket) throws IOException {
			super(nickname, socket);
		}
		@Override
		protected final void pro(int type, int inedxPth, byte[] baRead, int off, int len) {
			try {
				if(inedxPth != 0) {
					// Frames for connections are ignored while this link's isEnable is false.
					if(!isEnable)return;
					SocketUtil.ReadSocketLineData.InputStreamProcessInterface pth = null;
					if(type == SocketUtil.type_init) {//尝试连接
						String info = new String(baRead, off, len, "utf-8");
						((Thread)(pth = new WebThread(inedxPth, info))).start();
					}else if(type == SocketUtil.type_data) {
						if((pth = webList.get(inedxPth))!= null) {
							if(!pth.isClosed())
								pth.pro(type, baRead, off, len);
							else {
								// Data for a target that is already closed makes the client close
								// its side too.
								sendClose(inedxPth);
								webList.remove(inedxPth);
							}
						}
					}else if(type == SocketUtil.type_close) {
						if((pth = webList.get(inedxPth))!= null){
							if(!pth.isClosed())
								pth.close();
							webList.remove(inedxPth);
						}
					}
				}else if(type != SocketUtil.type_close) {
					// Non-close frames with index 0 go to proMore, an empty hook, and close frames
					// with index 0 go to receiveClose.
					proMore(type, baRead, off, len);
				}else if(inedxPth == 0){
					receiveClose(baRead, off, len);
				}
			} catch (Exception e) {e.printStackTrace();}	
		}
		void proMore(int type, byte[] baRead, int off, int len) {
		}
		
		@Override
		protected void exit() {
			// Ends the outer start loop, closes the listener and stops the process.
			ProxySeverSimple.this.isRun = false;
			closeAll();
			SocketUtil.close(ProxySeverSimple.this.cs);
			System.exit(0);
		}
		
		private final class WebThread extends Thread implements SocketUtil.ReadSocketLineData.InputStreamProcessInterface {
			private Socket webSocket = null;
			private final byte[] baWebRead  = new byte[3840];
			String host = null;
			int port = 80;
			private final int index;
			private String connrctInfo;
			private OutputStream webWrite;
			/**连接目标前收到的数据, 连接后跟在请求头之后发出*/
			private ByteArrayOutputStream baEarly = new ByteArrayOutputStream();
			public WebThread(int inedxPth, String info) {
				index = inedxPth;
				connrctInfo = info;
				// Registered in the constructor, so data frames that arrive while run is still
				// connecting are caught in baEarly.
				webList.put(index, this);
			}
			@Override
			public void run() {
				String host = null;
				int port = 80;
				try {
					// Example: "Host: a.b:8080\r\n" gives host "a.b" and port 8080. A colon after
					// iLn belongs to a later line and is ignored.
					int ihost = connrctInfo.indexOf("Host: "), iLn = connrctInfo.indexOf("\r", ihost +6);
					int iPort = connrctInfo.indexOf(":", ihost +6);
					if(iPort < 0 ||iPort >iLn) {//Host行内没有":"
						host = connrctInfo.substring(ihost +6, iLn);
					}else {
						host = connrctInfo.substring(ihost +6, iPort);
						port = Integer.valueOf(connrctInfo.substring(iPort+1, iLn));	
					}
					if(host != null) {
						webSocket = new Socket(host, port);
						webList.put(index, this);
						webWrite = webSocket.getOutputStream();
						// For CONNECT the head is not forwarded. An init frame to the client is
						// the first frame ProxyLocal receives, so it triggers ProxyLocal's
						// established line.
						if(connrctInfo.startsWith("CONNECT")) {
							write(SocketUtil.type_init, index);
						}else {
							webWrite.write(connrctInfo.getBytes("utf-8"));
							webWrite.flush();
						}
						// Shares the lock with pro, so no frame can slip in between flushing
						// baEarly and nulling it; after that, pro writes straight to the target.
						synchronized (this) {
							baEarly.writeTo(webWrite);
							webWrite.flush();
							baEarly = null;
						}
						InputStream webReadBuf = webSocket.getInputStream();
						int len;
						while((len = webReadBuf.read(baWebRead)) != -1) {
							write(SocketUtil.type_data, index, baWebRead, 0, len);
							// speedTotal counts bytes read from targets, and each read is followed
							// by a 5 ms pause.
							ProxySeverSimple.this.speedTotal += len;
							Thread.sleep(5);
						}	
					}
				}catch (SocketTimeoutException | UnknownHostException | SocketException e) {//连接不上的也会走这里
				}catch (Exception e) {e.printStackTrace();}
				finally {
					close();
				}
			}
			private final void closeSocketWeb() throws IOException {
				if(webSocket != null && !webSocket.isClosed()) {
					if(!webSocket.isOutputShutdown())webSocket.shutdownOutput();
					if(!webSocket.isInputShutdown())webSocket.shutdownInput();
					webSocket.close();
				}
				synchronized (webList) {
					webList.remove(index);
				}
			}
			@Override
			public void close(){
				try {
					closeSocketWeb();
					// The close frame is sent after the target socket is shut. On a
					// SocketException, setClose is called instead.
					sendClose(index);
				} catch (SocketException e) {e.printStackTrace();setClose();
				} catch (IOException e) {e.printStackTrace();}
			}
			@Override
			public boolean isClosed() {
				// Returns false before the socket exists, so a WebThread that is still connecting
				// counts as open.
				return webSocket != null && webSocket.isClosed();
			}

			@Override
			public synchronized void pro(int type, byte[] baRead, int off, int len) throws IOException {
		
				// Until run has connected and flushed the buffer, incoming data is only stored.
				if(baEarly != null) {
					baEarly.write(baRead, off, len);
					return;
				}
				if(!webSocket.isOutputShutdown()) {
					try {
						webWrite.write(baRead, off, len);
						webWrite.flush();
					} catch (Exception e) {e.printStackTrace();}
				}
			}	
		}
	}
	
	public static void main(String[] args) {
		new ProxySeverSimple(SocketUtil.portRemoteServerDefault).start();
	}
}
