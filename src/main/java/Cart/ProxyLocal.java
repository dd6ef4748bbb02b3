/*
 * Runs a loopback HTTP proxy that hands each accepted local connection to one selected remote
 * relay server, carrying many local connections over that server's single link, each tagged by an
 * index. Servers are registered in prstList and proxyServerMap, keyed by host:port. start picks
 * one server, starts its link thread, waits until any server reports connected, then blocks in an
 * accept loop. The bit flags in stateLocal are shared between that loop and stop, restart, close
 * and setPortLocal, which are called from other threads to steer it. Each LocalWebThread sends the
 * request head as an init frame and streams the rest as data frames, and replies come back through
 * pro, routed by index through webList.
 */
package Cart;

import PaC.ListFast;
import PaC.StringUtil;
import PaC.ThreadUtil;

import Sr.SocketUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class ProxyLocal {
	/**
	 * Written to the local client just before the first frame relayed back for a CONNECT request.
	 */
	private static final byte [] httpsBa = "HTTP/1.1 200 Connection Established\r\n\r\n".getBytes();
	protected int portLocal = SocketUtil.portLocalProxyServerDefault;
	ServerSocket socketLocalServer;
	/** 本地端口 转发状态
	 * bit0:有服务器已连接	bit1:本地端口接收转发	bit2:保持本地端口监听	bit3:重新连接*/
	protected int stateLocal;
	protected int rateAllServerTotal;
	protected int tasksNumber = 1;
	protected boolean isAutomSwitchServer = true;
	protected boolean isEnableLocalConnect = true;
	/**
	 * prstList fixes the order used by start(int) and restart(int), while proxyServerMap only
	 * rejects a second server with the same host:port, so both always hold the same objects.
	 */
	protected final ListFast.ArrayListFast<ProxyRemoteServerThread> prstList = new ListFast.ArrayListFast<ProxyRemoteServerThread>(16);
	protected final HashMap<String, ProxyRemoteServerThread> proxyServerMap = new HashMap<String, ProxyRemoteServerThread>(32);
	/**
	 * The server whose serviceWeb gets every accepted socket; set to null by stop, and compared by
	 * start and restart to tell a switch from a repeat.
	 */
	protected ProxyRemoteServerThread prstUse;
	public ProxyLocal(int portLocal) {this.portLocal = portLocal;}
	/**@param nameLabel 标签名称,用于展示
	 * @return 添加成功,返回新建的对象, 否则返回null. */	 
	public ProxyRemoteServerThread addServer(String nameLabel, String host, String password) {
		// Servers added this way always use SocketUtil.portRemoteServerDefault, so only the host
		// can tell them apart.
		ProxyRemoteServerThread prst =  new ProxyRemoteServerThread(nameLabel, host, SocketUtil.portRemoteServerDefault, password);
		return addServer(prst) ? prst:null;
	}	 
	/** 如果有相同的端口和连接目标的对象,不会添加进 
	 * @return true添加成功*/
	public boolean addServer(ProxyRemoteServerThread prst) {
		String hostPort = prst.getHostPort();
		if(proxyServerMap.get(hostPort) != null)return false;
		proxyServerMap.put(hostPort, prst);
		prstList.add(prst);
		return true;
	}
	public final boolean isEmpty() {return proxyServerMap.isEmpty();}
	/** 关闭本地端口的接收和全部连接.     清除可用连接列表*/
	public void clear() {
		stop();
		proxyServerMap.clear();
		prstList.clear();
	}	
	/**关闭本地端口的接收和全部连接.
	 * */
	public final void stop() {
		System.out.println("尝试断开所有服务器");
		// With bit1 cleared, the accept loop closes newly accepted sockets instead of relaying
		// them, while bit2 keeps the listener alive for a later start.
		stateLocal &= ~2;
		closeAllServer();
		int i = prstList.size();
		while(i-- != 0) {
			ProxyRemoteServerThread prst;
			if((prst = prstList.getF(i)) != null)		 prst.closeAll();
		}
		ThreadUtil.sleepTry(50);
		prstUse = null;
	}
	/**切换到第一个服务器*/
	public final void restart() {restart(0);}
	/**同步方法
	 * 目标与当前不同时先stop(), 再start()连接
	 * @param index 切换到这个下标的服务器*/
	public final void restart(int index) {
		if(prstList.isEmpty()) {
			StringUtil.printStackTrace("无连接目标");
			return;
		}
		ProxyRemoteServerThread prstConnect = prstList.get(index);
		// If the chosen server is already in use but not connected, stop is skipped and start
		// restarts its thread directly.
		if(prstConnect == prstUse) {
			if(prstConnect.isConnect()) {
				System.out.println(StringUtil.toHex(prstUse.getState())
				+ "服务器已是连接"+ prstUse.host + ":"+ prstUse.port);
				return;
			}
		}else stop();
		start(prstConnect);
	}
	/**连接第一个目标,并开始监听本地端口
	 */
	public void start() {start(0);}
	public void start(int index) {
		if(prstList.isEmpty()) {
			StringUtil.printStackTrace("无连接目标");
			return;
		}
		start(prstList.get(index));
	}
	/**首次启动时阻塞, 一直监听本地端口直到停止*/
	public void start(ProxyRemoteServerThread prstConnect) {
		if(prstConnect == null) {
			StringUtil.printStackTrace("输入的连接目标是null");
			return;
		}
		// stateBefore shows whether an earlier start is still inside the accept loop; if so, this
		// call only swaps prstUse and returns.
		int i, stateBefore = stateLocal;
		// Bits 2 and 3 (value 12) are set first, so a running accept loop that is waiting to
		// reconnect keeps waiting.
		stateLocal |= 12;
		if(prstConnect == prstUse) {
			if(prstConnect.isConnect()) {
				System.out.println(StringUtil.toHex(prstUse.getState())
				+ "已经是连接服务器"+ prstUse.host + ":"+ prstUse.port);
			}
		}else {
			i = prstList.size();
			while(i-- != 0) {
				ProxyRemoteServerThread prst;
				// Only reports through StringUtil.excIndexO when another server is still
				// connected; restart avoids this by calling stop first.
				if((prst = prstList.getF(i)) != null&& prst.isConnect()) {
					StringUtil.excIndexO("之前的连接 未关闭. 请用restart()重启.");
				}
			}				
		}
		prstUse = prstConnect;	 
		prstConnect.startThread();
		// Example: the first call sees stateBefore 0 and goes on to block here. After stop,
		// stateLocal is 12, so a later call gets 12 & 14 = 12, sets 14 and returns, and the
		// existing loop relays to the new prstUse.
		if((stateBefore & 14) != 0) {
			stateLocal |= 14;
			return;
		}
		stateLocal |= 4;
		// Polls every 30 ms until some server's state has bit0 set; if no server ever connects,
		// the first start never returns.
		while(!isConnectServer()) {
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Rebinds after a BindException (after 930 ms) or another IOException, for as long as bit2
		// stays set.
		while((stateLocal & 4) != 0) {
			// Listens on the loopback address only, with a backlog of 50.
			try(ServerSocket socketCli = new ServerSocket(portLocal, 50, InetAddress.getLoopbackAddress())){
				socketLocalServer = socketCli;			
				stateLocal |= 2;
				while((stateLocal & 4) != 0) {
					try {
						Socket socketCS = socketLocalServer.accept();
						// prstUse is read for every socket, so a server switch takes effect on the
						// next accepted connection.
						if((stateLocal & 2) != 0)
							prstUse.serviceWeb(socketCS);
						else SocketUtil.close(socketCS);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// This check runs only after accept returns or throws. If bit2 is cleared but
					// bit3 is still set, the loop waits in 30 ms steps for bit2 to return instead
					// of closing the listener.
					if((stateLocal & 4) == 0) {
						if((stateLocal & 8) == 0)
							break;
						try {//等待重新连接
							while((stateLocal & 8) != 0 && (stateLocal & 4) == 0) Thread.sleep(30);
						} catch (InterruptedException e) {e.printStackTrace();}
					};
				};
			}catch (BindException e) {
				notify(null, SocketUtil.stateBindException);
				ThreadUtil.sleepTry(930);
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				// Whenever the listener ends, relaying is switched off and all server links are
				// closed.
				stateLocal &= ~2;
				closeAllServer();
			}
		}
	}
	/**
	 * Sums the rate counters of connected servers, resetting each counter, and also asks each of
	 * them for a new delay reading.
	 */
	public long getRateAllServerTotal() {
		long l = 0;
		int i = prstList.size();
		while(i-- != 0) {
			ProxyRemoteServerThread prst;
			if((prst = prstList.getF(i)) != null&& prst.isConnect()) {
				l += prst.getRateTotalAndClr();
				prst.readTimeDelayUs();
			}
		}
		return l;
	}
	/**清除超时并读取所有可用服务器的延迟
	 */
	public void  readAllTimeDelayUs() {
		int i = prstList.size();
		while(i-- != 0) {
			ProxyRemoteServerThread prst;
			// Covers enabled servers whether or not they are connected.
			if((prst = prstList.getF(i)) != null && prst.isEnable) {
				prst.clrTimeout();
				prst.readTimeDelayUs();
			}
		}
	}
	/** 断开全部连接到服务器的对象
	 */
	public void closeAllServer() {
		int i = prstList.size();
		while(i-- != 0) {
			ProxyRemoteServerThread prst;
			if((prst = prstList.getF(i)) != null) prst.closeAll();
		}
	}
	/**@return 有服务器已连接时为true
	 * */
	public boolean isConnectServer() {
		// bit0 is rebuilt from scratch as the OR of every server's state bit0.
		stateLocal &= ~1;
		int i = prstList.size();
		while(i-- != 0){
			ProxyRemoteServerThread prst;
			if((prst = prstList.getF(i)) != null) stateLocal |= prst.getState() & 1;
		}				
		if((stateLocal & 1) != 0)		return true;
		else							return false;
	}
	public boolean isCloseAllServer() {
		int i = prstList.size();
		while(i-- != 0){
			ProxyRemoteServerThread prst;
			// Returns true only if every server's whole state is 0, which is stricter than
			// isConnectServer returning false.
			if((prst = prstList.getF(i)) != null && prst.getState() != 0)
				return false;
		}
		return true;
	}
	public final void close() {
		// Clearing bits 2 and 3 before the listener is closed makes the accept loop leave rather
		// than wait or rebind when its accept fails.
		stateLocal = 0;			
		closeAllServer();
		stateLocal = 0;
		SocketUtil.close(socketLocalServer);
		stateLocal = 0;
	}
	/**
	 * Empty hooks for subclasses. notify receives server state changes, or
	 * SocketUtil.stateBindException with a null server.
	 */
	protected void popUpNotice(ProxyRemoteServerThread prst, int type, byte []ba, int off, int len) {}
	public void notify(ProxyRemoteServerThread prst, int stateChange) {}
	/**@return 端口*/
	public int getPortLocal() {return portLocal;}
	public int setPortLocal(int portLocal) {
		// Accepts only ports from 3000 to 59999 that differ from the current one; otherwise the
		// current port is returned unchanged.
		if(portLocal >= 3000&& portLocal < 60000 && this.portLocal != portLocal) {
			ServerSocket ss = socketLocalServer;
			if(ss != null && !ss.isClosed()) try {
				socketLocalServer = new ServerSocket(portLocal, 50, InetAddress.getLoopbackAddress());	//正在监听时换成新端口, 关闭旧的后accept在新端口继续
				ss.close();
			} catch (IOException e) {
				// If the new port cannot be bound, the old listener stays open and the old port is
				// returned.
				notify(null, SocketUtil.stateBindException);
				return this.portLocal;
			}
			this.portLocal = portLocal;
			// The inner accept loop reads socketLocalServer on each pass, so after the old socket
			// is closed one accept fails and the next pass listens on the new port.
			restart();
		}
		return this.portLocal;
	}
	public static void main(String[] args) {
		new ProxyLocal(SocketUtil.portLocalProxyServerDefault).start();
	}
	
	/**
	 * One link to a relay server. Frame reading and writing come from ReadSocketLineData, and
	 * local connections are tracked in webList by index.
	 */
	public class ProxyRemoteServerThread extends SocketUtil.ReadSocketLineData {
		public ProxyRemoteServerThread(String nameLabel, String host, int svPort, String password) {
			super(nameLabel);
			this.host = host;
			super.setPort(svPort);
			this.password = password;		
		}
		/**本机程序的连接请求
		 * */
		private int indexWeb;
		public void serviceWeb(Socket socketCS) {
		    new LocalWebThread(socketCS).start();
		}
		@Override
		protected void sendLogin() throws IOException {
			// The login frame carries use, password and the remote IPv4 as strings.
			super.write(SocketUtil.type_login, 0, new String[]{use, password, String.valueOf(super.getRemoteIpv4())});
		}

		private final class LocalWebThread extends Thread implements SocketUtil.ReadSocketLineData.InputStreamProcessInterface {
			private boolean isClosed;
			private final Socket socketUsr;
			private OutputStream writeUsr;
			/**
			 * Caps each data frame sent from the local client at 2000 bytes.
			 */
			private final byte[] baUsrRead = new byte[2000];
			private final int index;
			private int typeConnect = 0;
			private String hostWeb = null;
			private int portWeb = 80;
			public LocalWebThread(Socket socketUsr) {
				this.socketUsr = socketUsr;
				// Indices cycle through 1..0xffffff and skip 0, which pro reserves for server
				// notices. For example, 0xffffff + 1 has zero low bits, so the index is reset to
				// 1.
				if((++indexWeb & 0xffffff) == 0)			indexWeb = 1;
				index = indexWeb;
				isClosed = false;
			}
			@Override
			public void run() {
					try{
						int n = 0;
						String line = null;
						boolean isSetConnection = false;
						InputStream usrRead = socketUsr.getInputStream();
						writeUsr = socketUsr.getOutputStream();
						// 按行读到请求头的空行为止, 之后的请求体等数据留在usrReadLine中继续转发
						DataInputStream usrReadLine = new DataInputStream(new BufferedInputStream(usrRead));
						StringBuilder sb = new StringBuilder(320);
						typeConnect = 0;
						// readLine strips line endings, so each kept line is given CRLF again
						// below.
						while ((line = usrReadLine.readLine()) != null){	
							if(n++ == 0) {
								if(line.startsWith("CONNECT")) {
									typeConnect = 1;
								}
							}else if(hostWeb == null && line.startsWith("Host: ")) {
								int i;
								// The search starts after "Host: ". "Host: a.b:443" gives hostWeb
								// "a.b" and portWeb 443, while a line without a port keeps 80.
								// Here both values only gate the relay and label log messages.
								if((i = line.indexOf(':', 7))<0) {
									hostWeb = line.substring(6);
								}else {
									hostWeb = line.substring(6, i);
									portWeb = Integer.valueOf(line.substring(i + 1));
								}
							}else if(!isSetConnection && line.startsWith("Proxy-Connection: keep-alive")) {
								isSetConnection = true;
								// Dropping the first six characters turns "Proxy-Connection:
								// keep-alive" into "Connection: keep-alive"; only the first such
								// line is rewritten.
								line = line.substring(6);
							}else if(line.isEmpty()) {
								// The break skips the append below, so this CRLF alone forms the
								// blank line that ends the head.
								sb.append('\r').append('\n');
								break;
							}
							sb.append(line).append('\r').append('\n');
						};
						// A head without Host, or a link that is down, sends nothing, and the
						// finally block closes the socket.
						if(hostWeb != null && isConnect()) {								
							// ISO-8859-1 maps each char of the head to exactly one byte.
							write(SocketUtil.type_init, index, sb.toString().getBytes(StandardCharsets.ISO_8859_1));
							webList.put(index, this);
							int len;
							// Reads the body or tunnel bytes through the same buffered stream, so
							// bytes already buffered behind the head are not lost.
							while((len = usrReadLine.read(baUsrRead)) != -1) {
								if(len != 0) write(SocketUtil.type_data, index, baUsrRead, 0, len);
							}
						}
					}catch (ConnectException e) {//Connection refuse
						System.out.println("[u->c]异常关闭: 无法连接 "+hostWeb+":"+portWeb);
					}catch (SocketTimeoutException e) {//Read timed out 
						System.out.println("[u->c]异常关闭: 连接超时 "+hostWeb+":"+portWeb);
					}catch (UnknownHostException e) {
						System.out.println("[u->c]异常关闭: 无法解释链接 "+hostWeb+":"+portWeb);
					}catch (SocketException e) {//Connection reset
						System.out.println("[u->c]异常关闭: 链接被重置 "+hostWeb+":"+portWeb);
					} catch (IOException e) {
						System.out.println("err[u->c]: 读数据异常 "+hostWeb+":"+portWeb);
					}catch(Exception e) {
						e.printStackTrace();
					}finally {
						close();
						webList.remove(index);
					}
			}
			private final void closeSocketWeb() throws IOException {
				if(!isClosed && !socketUsr.isClosed()) {	
					if(!socketUsr.isOutputShutdown()) {
						socketUsr.shutdownOutput();
					};
					if(!socketUsr.isInputShutdown()) {
						socketUsr.shutdownInput();
					};
					socketUsr.close();
				}
				// Marked closed even when the socket was already closed by the other side.
				isClosed = true;
			}
			@Override
			public final void close() {
				if(!isClosed) {
					try {
						// The close frame goes to the server before the local socket is shut, so
						// the server can drop its side.
						sendClose(index);
						closeSocketWeb();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				isClosed = true;
			}
			@Override
			public final void pro(int typeData, byte[] ba, int off, int len) throws IOException {
				if(!isClosed) {
					// pro runs on the link's reading thread, so writes to the local client are
					// serialized on writeUsr.
					synchronized (writeUsr) {
						// Cleared at once, so the established line goes out only once, ahead of
						// the first frame of any type.
						if(typeConnect == 1) {
							typeConnect = 0;
							writeUsr.write(httpsBa);
							writeUsr.flush();
						}
						if(SocketUtil.type_data == typeData) {
							writeUsr.write(ba, off, len);
							writeUsr.flush();
						}
						else if(SocketUtil.type_init != typeData) {
							if(SocketUtil.type_close == typeData) {
								// A close frame from the server shuts only the local socket and
								// sends no close frame back.
								closeSocketWeb();
								webList.remove(index);
							}else 
								StringUtil.printStackTrace();
						}
					}
				}
			}
			@Override
			public final boolean isClosed() {
				return isClosed;
			}
		}
		@Override
		protected void pro(int type, int inedxPth, byte[] ba, int off, int len) {
			// Index 0 carries notices about the link itself rather than traffic for a connection.
			if(inedxPth == 0) {
				ProxyLocal.this.popUpNotice(this, type, ba, off, len);
			}else {
				SocketUtil.ReadSocketLineData.InputStreamProcessInterface pth = null;
				try {
					if((pth = webList.get(inedxPth))!= null) {
						// Entries that are already closed are removed only when a frame arrives
						// for them.
						if(!pth.isClosed())
							pth.pro(type, ba, off, len);
						else webList.remove(inedxPth);
					}
				}catch (Exception e) {
					// Any failure while delivering closes that connection, which also sends a
					// close frame to the server.
					if(pth != null) pth.close();
				}
			}
		}
		/** 低20位为响应时间(全1时无效), 第20-23位回传给远端 */
		@Override
		protected void proHeartbeat(int timeInfo) {
			// Example: timeInfo 0x300123 stores 0x123 as timePesponse and sends back 3, taken from
			// bits 20-23.
			int tps = timeInfo &0x000fffff;
			if(tps != 0x000fffff)
				timePesponse = tps;
			try {
				write(SocketUtil.type_heartbeat, (timeInfo >>>20) & 0xf);
				timeStartSend = 0l;
			} catch (Exception e) {e.printStackTrace();}
		}
		@Override
		protected final void changeState(int state) {
			// Passes every link state change to the outer ProxyLocal's notify.
			ProxyLocal.this.notify(this, state);
		}
		public int getTimePesponse() {
			return timePesponse;
		}
		
	}
}
