/*
 * Collects networking helpers: HTTP GET and file download through URLConnection, a loopback
 * command listener with a matching socket sender, and conversions between dotted IPv4 text,
 * address bytes and packed int/long values. ProxyServerInfo holds one proxy endpoint. Its getSet
 * and set write and read the same comma-separated key=value text. listenCommand and sendSocket
 * share a simple protocol: the sender writes one UTF-8 line, and the line "exit" shuts a listener
 * down. Packed values keep the IPv4 address in the low 32 bits and the port from bit 48 up, and
 * toIpvPortStr and toIpv4Str unpack them.
 */
package PaC;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Enumeration;

public final class NetLink {
	
	public static  class ProxyServerInfo{
		public boolean isEnable=true;
		public String use;
		public String name;
		public String host;
		public String password;
		public int port;
		final int portDefault;//端口默认为空的时候添加
		public int speed;
		public int timePesponse;
		/**
		 * A null name becomes empty. A name of 32 or more chars is cut to its first 28 plus "...",
		 * so the stored name is at most 31 chars; a 40-char name becomes 31 chars.
		 */
		public ProxyServerInfo(String name,int port) {
		/*	name 默认为空*/
			setPort(port);
			this.name=name==null ? "" :
				name.length()<32 ? name : new StringBuilder(name.substring(0, 28)).append("...").toString();
		/*默认端口*/
			portDefault=port;
		}
		public ProxyServerInfo(String name,String host,int port,String password) {
			this(name,port);
			this.host=host;
			// This assigns port directly without the range check in setPort, but the delegated
			// constructor has already checked the same value.
			this.port=port;
			this.password=password;
		}

		public void setPort(int port) {
			// Accepted ports are 3000..60000 inclusive; anything outside is reported through
			// StringUtil.excIndexO before the assignment.
			if(port<3000 || port>60000) {
				StringUtil.excIndexO("输入的端口不正确 "+port);
			}
			this.port=port;
		}
		public final String name() {return name;}
		public final String getHostPort() {
			return new StringBuilder(String.valueOf(host)).append(":").append(port).toString();
		}
		public int getIpv4() {
			return readIpv4(host);
		}
		/**
		 * Writes the form that set reads back: host and port always, then use, password and name
		 * only when non-empty, each encoded with StringUtil.toUnicode so commas in them do not
		 * split the line.
		 */
		public StringBuffer getSet(final StringBuffer sb) {
			sb.append("host=")
				.append(host==null ? "" : host).append(':').append(port);
			if(use!=null && !use.isEmpty()) {sb.append(",use=").append(StringUtil.toUnicode(use)); }
			if(password!=null && !password.isEmpty()) {sb.append(",password=").append(StringUtil.toUnicode(password)); }
			if(name!=null && !name.isEmpty()) {sb.append(",name=").append(StringUtil.toUnicode(name)); }
			return sb;
		}
		public boolean set(StringUtil.StringBuilderSplit sbs) {
			final int n;
			// splitLine(',') returns the number of key/value pairs; zero pairs is reported as
			// empty content.
			if((n=sbs.splitLine(','))==0) {
				StringUtil.excNull("无内容");
			}
			// Bit 0 means no valid host has been seen yet. Only a host entry whose host part is
			// dotted IPv4 clears it, so the return value is true only in that case.
			int state=0B1;
			// These three are cleared first, so a key absent from the input leaves its field null
			// rather than keeping an earlier value.
			this.use=null;
			this.password=null;
			this.name=null;
			for(int i=0;i!=n;++i) {
				switch(sbs.getKey(i)) {
					case "host":
						// The host value is split again: its key part becomes the host and its
						// integer value part becomes the port.
						StringUtil.StringBuilderSplit hostPort=new StringUtil.StringBuilderSplit(sbs.getValue(i));
						this.host=hostPort.getKey().trim();
						if(NetLink.isIpv4(this.host)) {
							state&=~0B1;
							final int p=hostPort.getValueInt();
							// A negative parsed port falls back to portDefault, and a host that is
							// not dotted IPv4 leaves port unchanged.
							this.port= p<0 ? this.portDefault : p;
						}
						break;
					case "use":
						// Values are decoded with unicodeToChar, the reverse of the toUnicode used
						// by getSet, and then capped at 32 chars.
						this.use=StringUtil.unicodeToChar(sbs.getValue(i));
						if(this.use.length()>32) {
							StringUtil.printStackTrace(new StringBuilder("use ").append(use).toString());
							this.use=this.use.substring(0, 32);
						}
						break;
					case "password":
						this.password=StringUtil.unicodeToChar(sbs.getValue(i));
						if(this.password.length()>32) {
							StringUtil.printStackTrace(new StringBuilder("password ").append(password).toString());
							this.password=this.password.substring(0, 32);
						}
						break;
					case "name":
						this.name=StringUtil.unicodeToChar(sbs.getValue(i));
						if(this.name.length()>32) {
							this.name=this.name.substring(0, 32);
							StringUtil.printStackTrace(new StringBuilder("name ").append(this.name).toString());
						}
						break;
					case "state":
						setState(sbs.getValueInt(i));
						break;
					default:
						// Unknown keys are logged but do not change the result.
						StringUtil.printStackTrace(new StringBuilder("无法识别的内容 ").append(sbs.getKey(i)).append("?").append(sbs.getValue(i)).toString());
				}
			}
			if(state!=0) {
				StringUtil.printStackTrace(new StringBuilder("内容不完整 ").append(sbs.toString()).toString());
			}
			System.out.println(new StringBuilder("读出 ").append(this).toString());
			return state==0;
		}
		public int getState() {
			return 0;
		}
		protected void setState(int state) {
			;
		}
		@Override
		public String toString() {
			final StringBuffer sb=new StringBuffer(64);
			return sb.append("host=")
					.append(host)
					.append(':')
					.append(port)
					.append(",password=").append(password==null? "" : password)
					.append(",state=").append(getState())
					.toString();
		}
	}
	
	public static final String urlGet(String strurl){
		return urlGet(strurl, "UTF-8");
	}
	public static final String urlGet(String url,String charsetName) {
		final StringUtil.StringBuilderSimple sbs=new StringUtil.StringBuilderSimple(4096);
		// The callback fills sbs from the response stream with charsetName; urlGet's status code
		// is not checked here.
		NetLink.urlGet(url, (r)->sbs.reset(r, charsetName));
		return sbs.toString();
	}
	public static final void urlGet(String url,String charsetName,StringUtil.StringBuilderSimple result) {
		if(result==null) {ThreadUtil.excIllArg("result==null"); }
		// The buffer is cleared before the request, so earlier content is not reused.
		result.clear();
		NetLink.urlGet(url, (r)->result.reset(r, charsetName));
	}
	
	/**
	 * Returns 0 on success, -2 for a malformed URL, -3 for a socket timeout and -1 for any other
	 * IOException. The reader is called only after the connection succeeds, and the stream is
	 * closed after it returns.
	 */
	public static final int urlGet(String strurl, InterfacePub.InputStreamInterface reader){
		URL url = null;
		HttpURLConnection httpConn = null;
		InputStream inputStream = null;
		int result=0;
		try{
	        url = new URL(strurl);
			httpConn = (HttpURLConnection) url.openConnection();
			// Only the connect timeout is set, so a slow body read is bounded only by the platform
			// default.
			httpConn.setConnectTimeout(3000);
			// setFollowRedirects is static, so it applies to every HttpURLConnection in the JVM,
			// not just this one.
			HttpURLConnection.setFollowRedirects(true);
            httpConn.setRequestMethod("GET");

            httpConn.setRequestProperty("User-Agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
			
			inputStream = httpConn.getInputStream();
			reader.read(inputStream);
		}
		catch(MalformedURLException e){
			result=-2;
			e.printStackTrace();
		}
		catch(SocketTimeoutException e){
			result=-3;
			e.printStackTrace();
		}
		catch(IOException e){
			result=-1;
			e.printStackTrace();
		}
		finally{
			try{
				if(inputStream!=null) inputStream.close();
				if(httpConn!=null) httpConn.disconnect();
			}catch(Exception e){e.printStackTrace();}
		}
		return result;
	}

	public static final String getUrlHtml(String url,String encoding){return getUrlHtml(url,encoding,null); }
	/**
	 * A caller-supplied buffer is emptied and reused. Otherwise a new 16 KB buffer is made, and
	 * the text is returned as a String in both cases.
	 */
	public static final String getUrlHtml(String url,String encoding,StringBuffer result) {
		if(result==null) {
			result=new StringBuffer(16384);
		}
		else {
			result.setLength(0);
		}
		String temp;
		URL urlObj = null;
		URLConnection openConnection = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try
		{
		    urlObj = new URL(url);
		    openConnection = urlObj.openConnection();
		    isr = new InputStreamReader(openConnection.getInputStream(), encoding);
		    br = new BufferedReader(isr,8192);
		    while ((temp = br.readLine()) != null)
		    {
		        // readLine drops the line terminator, so every line, including the last, ends with
		        // a single '\n' in the result.
		        result.append(temp).append('\n');
		    }
		} catch (MalformedURLException e) {
			// Errors are only logged, so on failure the result holds whatever lines were read
			// before the error, possibly none.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (isr != null) {
				try {
					// Closing the InputStreamReader also closes the connection's input stream that
					// br reads through.
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result.toString();
	}
	

	public boolean downloadFile(String url, String file){		
		return downloadFile(url,file, new byte[8192]);
	}

	/**
	 * Copies the URL's content into file through ba. It returns true only when the whole stream
	 * has been copied.
	 */
	public boolean downloadFile(String url, String file, final byte[] ba){
		boolean isDownload=false;
		/*缓冲区*/
		if( (ba==null || (ba.length&(~0x3ff))==0) ) {throw new IndexOutOfBoundsException("ba的容量太小.ba.length "+(ba!=null ? ba.length : "null.")); }
		URL urlObj = null;
		URLConnection conn = null;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		BufferedOutputStream bos = null;
		try
		{
			// A missing file is created along with any missing parent directories. An existing
			// directory throws IndexOutOfBoundsException, which none of the catches below handle,
			// so it reaches the caller.
			File f=new File(file);
			if(!f.exists()){
				File fp = f.getParentFile();
				if(fp!=null && !fp.exists())
					fp.mkdirs();
				f.createNewFile();
			} else if(f.isDirectory()){
				throw new IndexOutOfBoundsException("已存在文件夹 "+file);
			}
		    urlObj = new URL(url);
		    conn = urlObj.openConnection();
		    conn.setConnectTimeout(3000);

		    conn.setRequestProperty("User-Agent",
				           "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");

			inputStream = conn.getInputStream();
			outputStream = new FileOutputStream(file);	        
			bos = new BufferedOutputStream(outputStream);
			// Locking the buffer lets several downloads share one array without interleaving their
			// reads into it.
			synchronized(ba){
				int len;
				while((len=inputStream.read(ba))!=-1){
					bos.write(ba,0,len);
				}
			}isDownload=true;
		} catch (MalformedURLException e) {
			System.out.println("没有网络链接:"+url); e.printStackTrace();
		} catch (FileNotFoundException e) {
			System.out.println("文件未找到:"+url);
		} catch (IOException e) {
			System.out.println("download failure:"+url); e.printStackTrace();
		} finally {
			try {
				if(inputStream != null)	inputStream.close();
				if(bos != null)	bos.close();
				if(outputStream != null) outputStream.close();
			} catch (IOException e) {e.printStackTrace();}
		}
		return isDownload;
	}
	
	public final static int listenCommand(int port,Closeable closeable) {return listenCommand(port,closeable,null); }
	/*监听命令*/
	public final static int listenCommand(final int port,Closeable closeable,InterfacePub.OperationSocketR_ExceInterface ops) {return listenCommand(port,1,closeable,ops); }//监听一个端口
	
	public final static int listenCommand(final int port,int portLen,InterfacePub.OperationSocketR_ExceInterface ops) {return listenCommand(port,portLen,null,ops); }
	/**
	 * Binds a loopback-only server socket starting at port, then starts a thread that accepts
	 * connections. It returns the port actually bound.
	 */
	public final static int listenCommand(final int port,int portLen,Closeable closeable,InterfacePub.OperationSocketR_ExceInterface ops) {
		// Ports below 30000 are reported through StringUtil.excIndexO.
		if(port<30000){
			StringUtil.excIndexO(new StringBuilder("监听的端口").append(port).append("需>30000").toString());
		}
		int portListen=-1;
		// With a closeable, "exit" is first sent to port so a listener already holding that port
		// releases it before this one binds.
		if(closeable!=null) {
			System.out.println(new StringBuilder("发送关闭命令到").append(port).toString());
			sendSocket(port,"exit");
		}
		ServerSocket ss0=null;
		// Each bind attempt waits 130 ms. When portLen>1 a failed bind moves on to port+1 ...
		// port+portLen-1 and then wraps back to port; otherwise the same port is retried. The loop
		// ends only when a bind succeeds.
		for(int n=0;;) {
			try{
				Thread.sleep(130);
				ss0=new ServerSocket(portListen=port+n,50,InetAddress.getByName("127.0.0.1"));//只在本机监听
			}catch(Exception e) {
				if(portLen>1) {
					if((++n)==portLen) {
						n=0; continue;
					}
				}
				continue;
			}
			break;
		}
		final ServerSocket ss=ss0;
		new Thread(()-> {
			System.out.println(new StringBuilder("启动监听命令端口 ").append(port).toString());
			// Counts handler threads still running: incremented before each one starts and counted
			// down when it finishes.
			ThreadUtil.CountLatch threadCountLatch=new ThreadUtil.CountLatch();
			for(;;){
				try{
					for(;;){
						final Socket sk=ss.accept();
						try {
							final BufferedReader br=new BufferedReader(new InputStreamReader(sk.getInputStream(), "UTF-8"));
							// Only the first line of a connection is read here. The same reader is
							// passed on so the handler can read the rest without losing buffered
							// data.
							String line=br.readLine();
							if("exit".equals(line) || "Exit".equals(line)){
								System.out.println(new StringBuilder("命令：").append(line).append(" 关闭.").toString());
								if(closeable!=null) {
									try{
										closeable.close();
									}catch(Exception e){
										e.printStackTrace();
									}
								}
								// "exit" or "Exit" closes the closeable, then the server socket,
								// and ends the accept thread.
								ss.close();return;//退出
							}
							else {
								if(ops!=null){
									threadCountLatch.increment();
									// Each command runs on its own thread with the socket, the
									// first line and the reader, so a slow handler does not block
									// accept. The socket is closed afterwards if the handler left
									// it open.
									new Thread(() ->{
										try{
											ops.process(sk, line,br);
										}catch (Exception e){
											e.printStackTrace();
										}
										finally {
											if(!sk.isClosed())
												try {
													sk.close();
												} catch (IOException e) {
													e.printStackTrace();
												}
										}
										threadCountLatch.countDown();
									}).start();
								}
								else {
									if(!sk.isClosed()) sk.close();
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				catch (Exception e) {e.printStackTrace(); }
			}
		}).start();
		return portListen;
	}
	
	public final static String sendSocket(int port,String str) {return sendSocket("127.0.0.1",port,100,str); }//port,str
	public final static String sendSocket(int port,int timeout,String str) {return sendSocket("127.0.0.1",port,timeout,str); }//port,str
	public final static String sendSocket(String host,int port,String str) {return sendSocket(host,port,3000,str); }//host,port,str
	/**
	 * Returns null on success and an error text otherwise: a timeout message, a connect-failure
	 * message, or the exception's message, which may itself be null. No newline is appended; the
	 * listener's readLine still returns the text once this side closes the stream.
	 */
	public final static String sendSocket(String host,final int port,final int timeout,String str) {
		try(Socket sk=new Socket();
			){
			// A timeout of zero or less is replaced by 3000 ms.
			sk.connect(new InetSocketAddress(host, port), timeout>0 ? timeout : 3000);

			try(OutputStreamWriter osw=new OutputStreamWriter(sk.getOutputStream(),"UTF-8");
					){
				osw.write(str);
				osw.flush();
			}catch(ConnectException e) {
				e.printStackTrace();
				return new StringBuilder(32).append("无法连接").append(host).append(":").append(port).toString();
			}
		}catch(SocketTimeoutException e) {
			return new StringBuilder(32).append("连接超时").append(host).append(":").append(port).append(" @").append(timeout>0 ? timeout : 3000).append("ms").toString();
		}
		catch(ConnectException e) {
			e.printStackTrace();
			return new StringBuilder(32).append("无法连接").append(host).append(":").append(port).toString();
		}
		catch(Exception e) {e.printStackTrace(); return e.getMessage(); }
		return null;
	}
	
	/**
	 * Scans from the end for the last '?' and keeps everything up to and including it, e.g.
	 * "a.html?x=1" gives "a.html?". With no '?', len ends at -1 and s is returned unchanged; a
	 * trailing '?' gives len==length, also unchanged.
	 */
	public final static String removeParameters(String s) {//去掉参数值
		if(s!=null && s.isEmpty()==false) {
			int len=s.length();
			for(;;) {
				if(len--==0) break;
				char ch=s.charAt(len);
				if(ch=='?'){
					len++;break;
				}
			}
			if(len==s.length() || len<0) return s;
			s=s.substring(0, len);
		}return s;
	}
	
	public final static boolean isIpv4(final String host){//假设不会是超级长的字符串
		if(host!=null && host.length()>=7){
			final int len=host.length();
			int n=0;
			// A negative v means the current octet has no digit yet, so a dot or the end seen
			// while v<0 is an empty octet.
			int v=0-0x20000000;
			for(int i=0;i<len;++i){
				final char c=host.charAt(i);
				if(c=='.') {
					if((++n)>=4) return false;
					if(v<0) return false;
					if(v==0 && n==1) return false;
					v=0-0x20000000;
				}
				else if(c>'9'|| c<'0') {return false;}
				else {
					if(v<0) {
						v=c-'0';
					}
					else {
						v=(v*10+(c-'0'));
						if(v>255)  return false;
					}
				}
			}
			// Exactly three dots plus a non-empty last octet; "123.34.45.75." fails here, since v
			// is still negative after the final dot.
			return n==3 && v>=0;
		}return false;
	}
	
	public final static int readIpv4(final String host){//假设不会是超级长的字符串
		if(host!=null && host.length()>=7){
			final int len=host.length();
			int ipv4=0;int ipBuf=0;
			int sectionIndex=0;
			int index=0;
			// One leading '/' is skipped, which lets readIpv(SocketAddress) pass a toString value
			// that starts with a slash.
			if(host.charAt(index)=='/') {
				index++;
			}
			for(int i=index;i<len;++i){
				final char c=host.charAt(i);
				if(c==' ' || c=='\t') {}
				else {
					if(c=='.') {
						ipv4<<=8;
						// Each octet is masked to 8 bits with no range check, so 300 is stored as
						// 300&0xff = 44.
						ipv4|=(ipBuf&(0x0ff));
						ipBuf=0;
						sectionIndex++;
					}
					else if(c>'9'|| c<'0') {
						if(c==':') {
							// A ':' ends parsing, so a port suffix such as ":8899" is ignored.
							break;
						}
						else {
							StringUtil.printStackTrace((new StringBuilder()).append(i).append(" 内容错误").append(host).toString());
							return 0;
						}
					}
					else {
						ipBuf=(ipBuf*10+(c-'0'));
					}
				}
			}
			if(sectionIndex!=3) {
				StringUtil.printStackTrace((new StringBuilder()).append(sectionIndex).append(" 内容错误").append(host).toString());
				return 0;
			}
			ipv4<<=8;
			ipv4|=(ipBuf&(0x0ff));
			return ipv4;
		}
		StringUtil.printStackTrace((new StringBuilder()).append("内容错误").append(host).toString());
		return 0;
	}
	
	public final static long readIpv(Socket socket) {return readIpv(socket.getInetAddress().getAddress()); }// .getAddress()是byte[]类型
	public final static long readIpv(InetAddress ia){return readIpv(ia.getAddress());}
	public final static long readIpv(SocketAddress ia){return readIpv4(ia.toString())&0xffffffffL; }
	/**
	 * Four bytes give the IPv4 address in the low 32 bits. Longer arrays use only the first six
	 * bytes: bytes 0-1 go to bits 32-47 and bytes 2-5 to the low 32 bits.
	 */
	public final static long readIpv(byte[] ba) {
		if(ba.length==4) {
			int ipv;
			ipv=(0xff&ba[0])<<24;
			ipv|=(0xff&ba[1])<<16;
			ipv|=(0xff&ba[2])<<8;
			ipv|=0xff&ba[3];
			return ipv;
		}
		else if(ba.length<6) {
			StringUtil.excIndexO("内容不足.");
		}
		int ipH=(0xff&ba[0])<<8;
		ipH|=0xff&ba[1];
		int ipL;
		ipL=(0xff&ba[2])<<24;
		ipL|=(0xff&ba[3])<<16;
		ipL|=(0xff&ba[4])<<8;
		ipL|=0xff&ba[5];
		return ((long)ipH<<32)|(ipL&0xffffffffL);
	}
	
	/**
	 * The port goes to bits 48 and up and the address to the low 32 bits. For example, port 8899
	 * (0x22C3) with 0x7F000A01 gives 0x22C300007F000A01.
	 */
	public final static long toPortIpv(int ipv4,int port) {return (((long)port)<<48)|(ipv4&0xffffffffL); }
	public final static long toPortIpv(long ipv4,int port) {return (((long)port)<<48)|(((int)ipv4)&0xffffffffL); }
	public final static String toIpvStr(int ipv4) {
		// The unsigned >>> shift keeps the first octet in 0..255 without a mask, even when the int
		// is negative.
		return (new StringBuilder(16)).append(ipv4>>>24).append('.')
				.append((ipv4>>>16)&0xff).append('.')
				.append((ipv4>>>8)&0xff).append('.')
				.append((ipv4)&0xff).toString();
	}
	public final static String toIpvStr(int[] ipv4A) {
		if(ipv4A.length<4) {
			StringUtil.printStackTrace((new StringBuilder("ipv4的地址长度不足 ")).append(ipv4A.length).toString());
			return null;
		}
		// Each element is masked to 8 bits, so values above 255 wrap instead of being rejected.
		return (new StringBuilder(16)).append(ipv4A[0]&0xff).append('.')
				.append(ipv4A[1]&0xff).append('.')
				.append(ipv4A[2]&0xff).append('.')
				.append(ipv4A[3]&0xff).toString();
	}
	public final static String toIpvPortStr(long portIpv4) {
		// The port is taken back from bits 48-63; bits 32-47 are ignored.
		final int port=(int)((portIpv4>>>48)&0xffff);
		final int ipv4=(int)portIpv4;
		return (new StringBuilder(16)).append(ipv4>>>24).append('.')
				.append((ipv4>>>16)&0xff).append('.')
				.append((ipv4>>>8)&0xff).append('.')
				.append((ipv4)&0xff)
				.append(':').append(port)
				.toString();
	}
	public final static String toIpv4Str(long portIpv4) {
		final int ipv4=(int)portIpv4;
		return (new StringBuilder(16)).append(ipv4>>>24).append('.')
				.append((ipv4>>>16)&0xff).append('.')
				.append((ipv4>>>8)&0xff).append('.')
				.append((ipv4)&0xff)
				.toString();
	}
	
	/*检查端口范围与ipv4地址格式*/
	public final static boolean check(String host,int port) {
		// Valid ports here are 1..65499, and the host must pass isIpv4.
		if(port>0 && port<65500) {
			if(!isIpv4(host)) {
				StringUtil.printStackTrace(new StringBuilder("host=").append(host).toString());
				return false;
			}
			return true;
		}
		StringUtil.printStackTrace(new StringBuilder("port=").append(port).toString());
		return false;
	}
	
	/*
	 * 检测目标机是否PING得通.
	 * return usValue  单位为微秒;失败时为0xffffff
	 */
	public static final int getTimeDelayUs(String host,int timeout) {
		InetAddress address;
		try {
			// The time includes the name lookup as well as the reachability probe.
			long t=System.nanoTime();
			address=InetAddress.getByName(host);
			if(!address.isReachable(timeout)) return 0xffffff;
			t=System.nanoTime()-t;
			// Dividing nanoseconds by 1024 (>>>10) roughly gives microseconds, e.g. 2,048,000 ns
			// gives 2000.
			return (int)(t>>>10);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0xffffff;
	}
	
	/**
	*函数说明：获取本地真实的IP地址
	*入参：无
	*出参：定义一个InetAddress类的对象
	*/
	public static final InetAddress getLocalHostExactAddress() {
		// Preference order: the first site-local non-loopback address, then the first other
		// non-loopback address, then InetAddress.getLocalHost(). Any exception gives null.
		try {
			InetAddress candidateAddress = null;
			// 遍历所有的网络接口
			for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
					networkInterfaces.hasMoreElements();) {
				NetworkInterface iface = networkInterfaces.nextElement();
				// 在所有的接口下再遍历IP
				for (Enumeration<InetAddress> inetAddrs = iface.getInetAddresses(); inetAddrs.hasMoreElements();) {
					InetAddress inetAddr = inetAddrs.nextElement();
					if (!inetAddr.isLoopbackAddress()) {// 非127.0.0.1
						if (inetAddr.isSiteLocalAddress()) {
							// 如果是site-local地址，就是它了
							return inetAddr;
						} else if (candidateAddress == null) {
							// site-local类型的地址未被发现，先记录候选地址
							candidateAddress = inetAddr;
						}
					}
				}
			}
			if (candidateAddress != null) {
				return candidateAddress;
			}
			// 如果没有发现 non-loopback地址.只能用最次选的方案
			InetAddress jdkSuppliedAddress = InetAddress.getLocalHost();
			if (jdkSuppliedAddress == null) {
				return null;
			}
			return jdkSuppliedAddress;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Demo: the first and third strings pass isIpv4. The others fail because of an octet over 255,
	 * a comma, a trailing dot or a leading space. readIpv4 prints 0x7F000A01 for both padded and
	 * port-suffixed input.
	 */
	public static void main(String[] args) {
		{String s="123.34.45.75";System.out.println(isIpv4(s)+" "+s); }
		{String s="123.341.45.75";System.out.println(isIpv4(s)+" "+s); }
		{String s="123.255.45.75";System.out.println(isIpv4(s)+" "+s); }
		{String s="123,34.45.75";System.out.println(isIpv4(s)+" "+s); }
		{String s="123.34.45.75.";System.out.println(isIpv4(s)+" "+s); }
		{String s=" 123.34.45.75.";System.out.println(isIpv4(s)+" "+s); }
		
		{String s=" 127.0.10.1:8899";
			System.out.println(StringUtil.toHex(readIpv4(s))+" "+s);
		}
		{String s=" 127.0.10.1 ";
			System.out.println(StringUtil.toHex(readIpv4(s))+" "+s);
		}
	}
}
