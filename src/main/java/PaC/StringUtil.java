package PaC;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** 字符串工具. */
public class StringUtil {
	//---------------- 异常 ----------------
	/** 打印调用处的堆栈到stderr, 不抛出. */
	public static final void printStackTrace(){new Exception().printStackTrace();}
	public static final void printStackTrace(String s){new Exception(s).printStackTrace();}
	/**
	 * Always throws; the void return lets it stand as a statement in range checks.
	 */
	public static final void excIndexO(String s){throw new IndexOutOfBoundsException(s);}
	public static final void excNull(String s){throw new NullPointerException(s);}
	//---------------- 数值 ----------------
	public static final int max(int a,int b){return a>b?a:b;}
	public static final int max(int... a){
		// a must hold at least one value.
		int m=a[0];
		for(int v:a)if(v>m)m=v;
		return m;
	}
	public static final int min(int a,int b){return a<b?a:b;}
	/** 一位小数 */
	public static final String toStr1d(double d){return String.format(Locale.ROOT,"%.1f",d);}
	//---------------- 16进制, 无"0x"前缀, 小写 ----------------
	public static final String toHex(int v){return Integer.toHexString(v);}
	public static final String toHex(long v){return Long.toHexString(v);}
	public static final String toHex(int[] a){return a==null?"null":toHex(a,0,a.length);}
	/** 各数以','分隔 */
	public static final String toHex(int[] a,int off,int len){
		// 9 chars per value fits 8 hex digits and a comma.
		final StringBuilder sb=new StringBuilder(len*9);
		for(int i=0;i!=len;++i){
			if(i!=0)sb.append(',');
			sb.append(Integer.toHexString(a[off+i]));
		}
		return sb.toString();
	}
	/** 每字节2位 */
	public static final String toHex(byte[] a,int off,int len){
		final StringBuilder sb=new StringBuilder(len*2);
		for(int i=off,end=off+len;i<end;++i)
			sb.append(Character.forDigit(a[i]>>4&0xf,16)).append(Character.forDigit(a[i]&0xf,16));
		return sb.toString();
	}
	/** 读 toHex(int)/appendHex(int), 按无符号32位. */
	public static final int hexToInt(String s){return Integer.parseUnsignedInt(s,16);}
	/** 读 toHex(long), 按无符号64位. */
	public static final long hexToLong(String s){return Long.parseUnsignedLong(s,16);}
	/** 读 appendHex(int[],c), 空串得到空数组. */
	public static final int[] hexToIntArray(String s,char c){
		if(s.isEmpty())return new int[0];
		final String[] sa=split(s,c);
		final int[] r=new int[sa.length];
		// Parsed as unsigned, so "ffffffff" gives -1.
		for(int i=sa.length;i--!=0;)r[i]=hexToInt(sa[i]);
		return r;
	}
	//---------------- char64: 0-9 A-Z a-z _ ~ ----------------
	private static final char[] c64="0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_~".toCharArray();
	/**
	 * Returns the character's index in the c64 table, or -1 for any other character.
	 */
	private static final int c64(char c){
		if(c>='0'&&c<='9')return c-'0';
		if(c>='A'&&c<='Z')return c-'A'+10;
		if(c>='a'&&c<='z')return c-'a'+36;
		return c=='_'?62:c=='~'?63:-1;
	}
	public static final String toChar64(int[] a){return toChar64(a,0,a.length);}
	/** 整数按高位在前拆成字节, 每3字节写4个字符, 最后一组补0. 例: 5个整数 -> 28个字符. */
	public static final String toChar64(int[] a,int off,int len){
		// Works on the bytes of the ints, big-endian: byte k comes from a[off+k/4] shifted right
		// by 24-8*(k%4).
		final int nb=len<<2;
		final StringBuilder sb=new StringBuilder((nb+2)/3*4);
		for(int b=0;b<nb;b+=3){
			int v=0;
			for(int k=b;k!=b+3;++k)
				v=v<<8|(k<nb?a[off+(k>>2)]>>>(24-((k&3)<<3))&0xff:0);
			for(int s=18;s>=0;s-=6)sb.append(c64[v>>>s&0x3f]);
		}
		return sb.toString();
	}
	/** 读 toChar64, 整数个数= 长度/4*3/4. 长度不是4的倍数或有非法字符返回null. */
	public static final int[] getChar64IntArray(String s){
		final int len;
		if(s==null||(len=s.length())==0||(len&3)!=0)return null;
		// len/4*3 is the byte count including padding and >>2 drops the padding: 8 chars give 6
		// bytes and 1 int.
		final int[] r=new int[len/4*3>>2];
		for(int i=0,b=0;i!=len;i+=4,b+=3){
			int v=0,d;
			for(int k=i;k!=i+4;++k){
				if((d=c64(s.charAt(k)))<0)return null;
				v=v<<6|d;
			}
			for(int k=0;k!=3;++k)
				if((b+k>>2)<r.length)r[b+k>>2]|=(v>>>(16-(k<<3))&0xff)<<(24-((b+k&3)<<3));
		}
		return r;
	}
	/** 读 appendChar64(long). null是0. */
	public static final long getChar64ValueLong(String s){
		if(s==null)return 0;
		long v=0;
		for(int i=0,len=s.length(),d;i!=len;++i){
			// Unlike getChar64IntArray, a bad character throws; more than 11 chars shift the high
			// bits out.
			if((d=c64(s.charAt(i)))<0)throw new NumberFormatException("char64: "+s);
			v=v<<6|d;
		}
		return v;
	}
	public static final long char64ToLong(String s){return getChar64ValueLong(s);}
	/** 交换字符 a与b, c与d; 用两次还原. */
	public static final String interchange(String s,char a,char b,char c,char d){
		final char[] ca=s.toCharArray();
		for(int i=ca.length;i--!=0;){
			final char x=ca[i];
			// One pass over a copy, so a becomes b without b then turning back into a.
			ca[i]=x==a?b:x==b?a:x==c?d:x==d?c:x;
		}
		return new String(ca);
	}
	//---------------- 转义 ----------------
	/** toUnicode 转义的字符, 另加非ASCII, 控制字符和'\\'. */
	private static final char[] speUnicode=",=:;+& ".toCharArray();
	private static final boolean contains(char[] ca,char c){
		for(char x:ca)if(x==c)return true;
		return false;
	}
	/** 转为"\\uXXXX": , = : ; + & 空格, 非ASCII, 控制字符, '\\'. 读: {@link #unicodeToChar(String)} */
	public static final String toUnicode(String s){
		if(s==null)return null;
		final StringBuilder sb=new StringBuilder(s.length()+16);
		for(int i=0,len=s.length();i!=len;++i){
			final char c=s.charAt(i);
			if(c>=0x7f||c<' '||c=='\\'||contains(speUnicode,c))sb.append(u(c));
			else sb.append(c);
		}
		return sb.toString();
	}
	/** "\\uXXXX" */
	private static final char[] u(char c){
		// c>>12 needs no mask since a char has 16 bits; forDigit gives lowercase digits, which
		// hex() reads back.
		return new char[]{'\\','u',Character.forDigit(c>>12,16),Character.forDigit(c>>8&0xf,16),
			Character.forDigit(c>>4&0xf,16),Character.forDigit(c&0xf,16)};
	}
	private static final int hex(char c){return Character.digit(c,16);}
	/** "\\uXXXX" 在ca[i]处, 返回字符, 否则-1. */
	private static final int unicodeAt(char[] ca,int i,int end){
		// Needs six chars before end: backslash, 'u' and four hex digits in either case.
		if(i+6>end||ca[i]!='\\'||ca[i+1]!='u')return -1;
		int v=0;
		for(int k=i+2;k!=i+6;++k){
			final int d=hex(ca[k]);
			if(d<0)return -1;
			v=v<<4|d;
		}
		return v;
	}
	/** 还原"\\uXXXX", 其余字符不变. */
	public static final String unicodeToChar(String s){
		if(s==null||s.indexOf('\\')<0)return s;
		final char[] ca=s.toCharArray();
		return new String(ca,0,unicodeToChar(ca,0,ca.length));
	}
	/** ca[from,to) 中的"\\uXXXX"就地还原, 之后的内容前移. 返回ca中新的有效长度(原来是len). */
	private static final int unicodeToChar(char[] ca,int from,int to,int len){
		int w=from,c;
		for(int i=from;i<to;){
			// w never passes i, so the array can be rewritten in place; an incomplete escape is
			// copied as plain text.
			if((c=unicodeAt(ca,i,to))>=0){ca[w++]=(char)c;i+=6;}
			else ca[w++]=ca[i++];
		}
		System.arraycopy(ca,to,ca,w,len-to);
		return len-(to-w);
	}
	private static final int unicodeToChar(char[] ca,int from,int len){return unicodeToChar(ca,from,len,len);}
	/** encrypt 转义的字符(文件名不能有的), 另加'%'和控制字符. */
	private static final char[] speFile="\\/:*?\"<>|".toCharArray();
	/** 转为"%XX"(大写16进制): '%', 控制字符和spe中的字符(需ASCII). 读: {@link #decrypt(String)} */
	private static final void appendEncrypt(StringBuilderSimple sbs,String s,char[] spe){
		for(int i=0,len=s.length();i!=len;++i){
			final char c=s.charAt(i);
			// Each escaped char becomes '%' and two uppercase hex digits, e.g. '/' gives "%2F" and
			// '%' gives "%25", so a literal "%2F" in the input survives a round trip.
			if(c=='%'||c<' '||contains(spe,c))
				sbs.append('%').append(Character.toUpperCase(Character.forDigit(c>>4&0xf,16)))
					.append(Character.toUpperCase(Character.forDigit(c&0xf,16)));
			else sbs.append(c);
		}
	}
	/** ca[0,len)的"%XX"就地还原, 返回新长度. */
	private static final int decrypt(char[] ca,int len){
		int w=0,h,l;
		for(int i=0;i<len;){
			// A '%' without two hex digits after it is kept as is, e.g. a trailing "%4".
			if(ca[i]=='%'&&i+2<len&&(h=hex(ca[i+1]))>=0&&(l=hex(ca[i+2]))>=0){ca[w++]=(char)(h<<4|l);i+=3;}
			else ca[w++]=ca[i++];
		}
		return w;
	}
	/** 可作文件名的转义, 读: {@link #decrypt(String)} */
	public static final String encrypt(String s){
		final StringBuilderSimple sbs=new StringBuilderSimple(s.length()+16);
		appendEncrypt(sbs,s,speFile);
		return sbs.toString();
	}
	/** 还原 encrypt/appendEncrypt 的"%XX". null返回null. */
	public static final String decrypt(String s){
		if(s==null||s.indexOf('%')<0)return s;
		final char[] ca=s.toCharArray();
		return new String(ca,0,decrypt(ca,ca.length));
	}
	/** 用sbs作缓存还原. */
	public static final String decrypt(StringBuilderSimple sbs,String s){
		if(s==null)return null;
		// Locks sbs so threads sharing it as a buffer do not overwrite each other between set and
		// toString.
		synchronized(sbs){
			sbs.set(s).decrypt();
			return sbs.toString();
		}
	}
	//---------------- 字符 ----------------
	public static final boolean isCharEn(char c){return c>='a'&&c<='z'||c>='A'&&c<='Z';}
	public static final boolean isCharNum(char c){return c>='0'&&c<='9';}
	public static final boolean isNumber(char c){return c>='0'&&c<='9';}
	/** 全是数字, 空串不是. */
	public static final boolean isNumber(String s){
		if(s==null||s.isEmpty())return false;
		for(int i=s.length();i--!=0;)if(!isNumber(s.charAt(i)))return false;
		return true;
	}
	public static final boolean isNullOrEmpty(String s){return s==null||s.isEmpty();}
	public static final boolean eq(String a,String b){return a==null?b==null:a.equals(b);}
	/** 去首尾空白, null返回null. */
	public static final String trim(String s){return s==null?null:s.trim();}
	/** 去首尾空白(含全角空格), null返回null. */
	public static final String trimFirstAndLast(Object o){return o==null?null:o.toString().strip();}
	/** 密码规则: 6~8位, 需包含数字和字母. 符合返回null, 否则是说明. */
	public static final String rulePassword(String pw){
		boolean isNum=false,isEn=false;
		// Notes whether any digit and any Latin letter appear; other chars are allowed and count
		// for neither.
		for(int i=pw.length();i--!=0;){
			final char c=pw.charAt(i);
			isNum|=isNumber(c);
			isEn|=isCharEn(c);
		}
		// Length is checked first, so a too short password gets the length message even if it also
		// lacks a letter.
		if(pw.length()<6||pw.length()>8)return "密码需6~8位, 现在"+pw.length()+"位";
		return isNum&&isEn?null:"密码需包含数字和字母";
	}
	/** 名字(最后的'/'之后)以c分隔的第index段, 没有返回null. 例: ("s1/2/250_3-ab.jpg",'-',0) -> "250_3" */
	public static final String getNameValue(String file,char c,int index){
		// Both '/' and '\\' end the folder part; ("s1/x-2.jpg",'-',1) gives "2.jpg".
		final String[] sa=split(file.substring(Math.max(file.lastIndexOf('/'),file.lastIndexOf('\\'))+1),c);
		return index>=0&&index<sa.length?sa[index]:null;
	}
	/** s 中第4位在index处的年份是今年. */
	public static final boolean isEqualsYear(String s,int index){return isYear(s,index,0);}
	public static final boolean isEqualsNextYear(String s,int index){return isYear(s,index,1);}
	private static final boolean isYear(String s,int index,int add){
		// index is where the last of the four year digits sits, so matching starts at index-3;
		// with "v" followed by the current year, index 4 matches.
		return index>=3&&s.regionMatches(index-3,String.valueOf(Calendar.getInstance().get(Calendar.YEAR)+add),0,4);}
	/** 一天中的时刻("H:mm")下一次到来的时间. */
	public static final long getNextTime(long now,String[] timeInDay){
		// An empty timeInDay returns Long.MAX_VALUE.
		long r=Long.MAX_VALUE;
		final Calendar cal=Calendar.getInstance();
		for(String t:timeInDay){
			final String[] hm=split(t,':');
			cal.setTimeInMillis(now);
			cal.set(Calendar.HOUR_OF_DAY,Integer.parseInt(hm[0].trim()));
			cal.set(Calendar.MINUTE,hm.length>1?Integer.parseInt(hm[1].trim()):0);
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);
			// A time already past, or equal to now, moves to tomorrow; at 10:00, "9:30" becomes
			// tomorrow 9:30 and "18" (minutes default to 0) today 18:00, so today 18:00 is
			// returned.
			if(cal.getTimeInMillis()<=now)cal.add(Calendar.DAY_OF_MONTH,1);
			r=Math.min(r,cal.getTimeInMillis());
		}
		return r;
	}
	/** 时长, 例: "2时30分0秒" */
	public static final String toTime(int ms){return new StringBuilderSimple(24).appendTime(ms).toString();}
	/** 图片的"宽x高", null写"null". */
	public static final StringBuilder appendSize(Image image,StringBuilder sb){
		// AWT gives -1 for a size not yet known.
		return image==null?sb.append("null"):sb.append(image.getWidth(null)).append('x').append(image.getHeight(null));}
	//---------------- 分隔 ----------------
	/** 以c分隔, 保留空段; 空串得到空数组. */
	public static final String[] split(String s,char c){
		// Empty parts are kept: "a,,b" gives three parts and "a," gives "a" and ""; only the empty
		// string gives none.
		if(s.isEmpty())return new String[0];
		final ArrayList<String> li=new ArrayList<>();
		int i=0;
		for(int j;(j=s.indexOf(c,i))>=0;i=j+1)li.add(s.substring(i,j));
		li.add(s.substring(i));
		return li.toArray(new String[li.size()]);
	}
	/** 在第一个c处分成两段, 没有c时第二段是"". */
	public static final String[] split2(String s,char c){
		final int i=s.indexOf(c);
		// Only the first c splits, so "k=a=b" gives "k" and "a=b".
		return i<0?new String[]{s,""}:new String[]{s.substring(0,i),s.substring(i+1)};
	}
	/** 以sep分隔的 key(kv)value 列表, 跳过空段, 没有kv时值是"". */
	public static final String[][] getKeywordsValues(String s,char sep,char kv){
		if(s==null)return new String[0][];
		final ArrayList<String[]> li=new ArrayList<>();
		for(String e:split(s,sep))
			if(!e.isEmpty())li.add(split2(e,kv));
		return li.toArray(new String[li.size()][]);
	}
	/** 键key的值, 没有返回null. */
	public static final String getValue(String s,char sep,char kv,String key){
		if(s==null)return null;
		for(String e:split(s,sep)){
			final String[] a=split2(e,kv);
			// The first entry with the key wins; an entry without kv has value "".
			if(a[0].equals(key))return a[1];
		}
		return null;
	}
	/** 设置键key的值(null作""): 有则替换, 无则加在最后. s是空时只返回 key(kv)value. */
	public static final String putKeyValue(String s,char sep,char kv,String key,String value){
		final String p=key+kv+(value==null?"":value);
		if(s==null||s.isEmpty())return p;
		final String[] sa=split(s,sep);
		boolean isPut=false;
		for(int i=0;i!=sa.length;++i)
			if(split2(sa[i],kv)[0].equals(key)){sa[i]=p;isPut=true;}
		final String r=String.join(String.valueOf(sep),sa);
		// A new entry goes at the end, adding sep only if s does not already end with one;
		// "a=1;b=2" with c and 3 gives "a=1;b=2;c=3".
		return isPut?r:s.charAt(s.length()-1)==sep?r+p:r+sep+p;
	}
	/** 去掉键key的项. */
	public static final String removeKey(String s,char sep,char kv,String key){
		final StringBuilder sb=new StringBuilder(s.length());
		boolean isFirst=true;
		for(String e:split(s,sep)){
			// Every entry with the key is dropped; empty parts are kept unless key is "".
			if(split2(e,kv)[0].equals(key))continue;
			if(!isFirst)sb.append(sep);
			sb.append(e);
			isFirst=false;
		}
		return sb.toString();
	}
	/** 以sep分隔的文件信息中, 主文件(第一个'+'之前)是file的一项, 没有返回null. */
	public static final String getInfo(String infoArray,char sep,String file){
		for(String e:split(infoArray,sep))
			if(e.startsWith(file)&&(e.length()==file.length()||e.charAt(file.length())=='+'))return e;
		return null;
	}
	//---------------- 日期 ----------------
	/** 日期格式, 可多线程共用. */
	public static class DateString{
		private final SimpleDateFormat sdf;
		public DateString(String pattern){sdf=new SimpleDateFormat(pattern);}
		/**
		 * Locked because one SimpleDateFormat is shared and it keeps state while formatting or
		 * parsing.
		 */
		public synchronized String toString(long time){return sdf.format(new Date(time));}
		public synchronized long getTime(String s)throws ParseException{return sdf.parse(s).getTime();}
	}
	public static final DateString dsD=new DateString("yyyy/MM/dd");
	public static final DateString dsS3=new DateString("yyyy/MM/dd HH:mm:ss.SSS");
	/** 单线程用. */
	public static final SimpleDateFormat sdfDefault=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	//---------------- 读 ----------------
	/** 构造时读完整个Reader, toString()是全部内容. */
	public static class BufferedReaderFast implements Closeable{
		private final Reader reader;
		private final String text;
		public BufferedReaderFast(Reader reader)throws IOException{
			this.reader=reader;
			final StringBuilder sb=new StringBuilder(8192);
			final char[] buf=new char[8192];
			// The whole reader is consumed here and left open; close() closes it.
			for(int n;(n=reader.read(buf))>=0;)sb.append(buf,0,n);
			text=sb.toString();
		}
		@Override public void close()throws IOException{reader.close();}
		@Override public String toString(){return text;}
	}
	/**
	 * 按行和按 键:值 读内容.<br>
	 * 键值: 在第一个':'或'='处分开, 例 "remoteSever:host=1.2.3.4:8990" 键是"remoteSever".<br>
	 * 行: '\n'分行, 行尾的'\r'不算; 位置都是整个内容中的索引.
	 */
	public static class StringBuilderSplit{
		char[] ca;
		/**
		 * Chars in use; ca past count is free space.
		 */
		int count;
		/** 行首位置, lineN<0 需重建. */
		private int[] lineStart=new int[16];
		/**
		 * Line count once lines() has built lineStart; -1 means the cache must be rebuilt before
		 * use.
		 */
		private int lineN=-1;
		/** splitLine 的各段 [开始,结束). */
		private int[] part=new int[16];
		/**
		 * Twice the number of parts found by the last splitLine.
		 */
		private int partN;
		public StringBuilderSplit(int capacity){ca=new char[Math.max(capacity,16)];}
		public StringBuilderSplit(String s){this(s.length());set(s);}
		public StringBuilderSplit(BufferedReaderFast brf){this(brf.toString());}
		/** 保证还能加n个字符. */
		public void ensureSpace(int n){
			lineN=-1;
			// Every call drops the line cache, since asking for space means the content is about
			// to change; capacity at least doubles.
			if(count+n>ca.length)ca=Arrays.copyOf(ca,Math.max(count+n,ca.length<<1));
		}
		public StringBuilderSplit set(String s){
			count=0;
			lineN=-1;
			if(s!=null){
				ensureSpace(s.length());
				s.getChars(0,count=s.length(),ca,0);
			}
			return this;
		}
		public void clear(){count=0;lineN=-1;partN=0;}
		public boolean isEmpty(){return count==0;}
		public char charAt(int i){return ca[i];}
		public String getString(int from,int to){return new String(ca,from,to-from);}
		@Override public String toString(){return new String(ca,0,count);}
		/** 以UTF-8读完in. */
		public void reset(InputStream in)throws IOException{reset(in,StandardCharsets.UTF_8.name());}
		public void reset(InputStream in,String charsetName)throws IOException{
			final ByteArrayOutputStream bo=new ByteArrayOutputStream(Math.max(1024,ca.length));
			// The whole stream is read before decoding, so a multi-byte char cannot be split
			// between reads.
			in.transferTo(bo);
			set(bo.toString(Charset.forName(charsetName)));
		}
		//---------------- 键值 ----------------
		private final int indexKV(int from,int to){
			for(int i=from;i<to;++i)if(ca[i]==':'||ca[i]=='=')return i;
			return -1;
		}
		private final String key(int from,int to){
			final int i=indexKV(from,to);
			// With no ':' or '=' the whole range is the key.
			return new String(ca,from,(i<0?to:i)-from);
		}
		/** 没有':'或'='时是"". */
		private final String value(int from,int to){
			final int i=indexKV(from,to);
			return i<0?"":new String(ca,i+1,to-i-1);
		}
		/** 10进制, 可负; 没有或不是数返回-1. */
		private final int valueInt(int from,int to){
			try{
				// trim allows spaces around the number; a stored -1 reads the same as a missing
				// value.
				return Integer.parseInt(value(from,to).trim());
			}catch(NumberFormatException e){
				return -1;
			}
		}
		public String getKey(){return key(0,count);}
		public String getValue(){return value(0,count);}
		public int getValueInt(){return valueInt(0,count);}
		public String[] getKeyValue(){return new String[]{getKey(),getValue()};}
		/** 就地去掉"键:"(没有':'或'='时全去掉), 返回本对象. */
		public StringBuilderSplit subKey(){
			// i is one past the separator, or 0 when there is none, which is why count then
			// becomes 0; "a:b" leaves "b".
			final int i=indexKV(0,count)+1;
			System.arraycopy(ca,i,ca,0,count-=i==0?count:i);
			lineN=-1;
			return this;
		}
		/** 以c分段, 返回段数; 空内容是0段. 之后用 getKey(i) getValue(i) getValueInt(i). */
		public int splitLine(char c){
			partN=0;
			if(count==0)return 0;
			// i runs up to count inclusive so the last part, with no c after it, is recorded too;
			// "a,b," gives three parts, the last empty.
			for(int i=0,s=0;i<=count;++i)
				if(i==count||ca[i]==c){
					// part holds [start,end) pairs, two ints per part.
					if(partN+2>part.length)part=Arrays.copyOf(part,part.length<<1);
					part[partN++]=s;
					part[partN++]=i;
					s=i+1;
				}
			return partN>>1;
		}
		public String getKey(int i){return key(part[i<<1],part[i<<1|1]);}
		public String getValue(int i){return value(part[i<<1],part[i<<1|1]);}
		public int getValueInt(int i){return valueInt(part[i<<1],part[i<<1|1]);}
		//---------------- 行 ----------------
		private final void lines(){
			if(lineN>=0)return;
			int n=0;
			lineStart[0]=0;
			for(int i=0;i!=count;++i)
				if(ca[i]=='\n'){
					// Keeps room for this start and one more, which the closing entry below may
					// need.
					if(++n+1>=lineStart.length)lineStart=Arrays.copyOf(lineStart,lineStart.length<<1);
					lineStart[n]=i+1;
				}
			// 最后一行没有'\n'时, 记一个假想的行尾之后的起点
			if(count!=0&&ca[count-1]!='\n')lineStart[++n]=count+1;
			lineN=n;
		}
		public int getLineCount(){lines();return lineN;}
		final int lineStart(int line){lines();return lineStart[line];}
		/** 行尾, 不含"\r\n". */
		final int lineEnd(int line){
			lines();
			// lineStart[line+1]-1 is the line's '\n', or count on a last line without one.
			int e=lineStart[line+1]-1;
			// A trailing '\r' is left out, so "\r\n" endings give the same end as "\n".
			if(e>lineStart[line]&&ca[e-1]=='\r')--e;
			return e;
		}
		private final int indexOf(String s,int from,int to){
			// Searches up to min(to,count), so a match must end by then; s must not be empty.
			final int len=s.length(),end=Math.min(to,count)-len;
			final char c0=s.charAt(0);
			next:
			for(int i=Math.max(from,0);i<=end;++i){
				if(ca[i]!=c0)continue;
				for(int k=1;k!=len;++k)if(ca[i+k]!=s.charAt(k))continue next;
				return i;
			}
			return -1;
		}
		private final boolean lineContain(int line,String[] sa){
			final int s=lineStart(line),e=lineEnd(line);
			// Each string may appear anywhere in the line and in any order.
			for(String x:sa)if(indexOf(x,s,e)<0)return false;
			return true;
		}
		/**
		 * 含有所有sa的行, 没有返回-1.<br>
		 * after>=0: 先从line向后找到line+after, 再从line-1向前找到line-before.<br>
		 * after<0: 从line-after(即line+|after|)向前找到line-before, 用于内容靠近末尾的行.
		 */
		public int lineContain(int line,int before,int after,String... sa){
			final int n=getLineCount(),low=Math.max(line-before,0);
			if(after>=0){
				for(int i=Math.max(line,0),end=Math.min(line+after,n-1);i<=end;++i)
					if(lineContain(i,sa))return i;
				for(int i=Math.min(line-1,n-1);i>=low;--i)
					if(lineContain(i,sa))return i;
			}else{
				for(int i=Math.min(line-after,n-1);i>=low;--i)
					if(lineContain(i,sa))return i;
			}
			return -1;
		}
		/** 行中字符c的位置, 没有返回-1. */
		public int indexOfLine(int line,char c){
			for(int i=lineStart(line),e=lineEnd(line);i<e;++i)if(ca[i]==c)return i;
			return -1;
		}
		/** 从from(不早于行首)起第一个'{'或'['到与其配对的括号(字符串中的不算), to<0是到行尾. 没有返回null. */
		public String getJson(int line,int from,int to){
			final int e=to<0?lineEnd(line):Math.min(to,count);
			int i=Math.max(from,lineStart(line));
			while(i<e&&ca[i]!='{'&&ca[i]!='[')++i;
			boolean isStr=false;
			for(int j=i,depth=0;j<e;++j){
				final char c=ca[j];
				if(isStr){
					// A backslash in a string skips the next char, so an escaped quote does not
					// end it and a bracket inside a string is not counted.
					if(c=='\\')++j;
					else if(c=='"')isStr=false;
				}else if(c=='"')isStr=true;
				else if(c=='{'||c=='[')++depth;
				else if((c=='}'||c==']')&&--depth==0)return new String(ca,i,j+1-i);
			}
			return null;
		}
		/** 依次找sa[0], sa[1]...; 返回{sa[0]之后, 最后一个的开始}, 没有返回null. */
		private final int[] between(int from,int to,String[] sa){
			int i=indexOf(sa[0],from,to);
			if(i<0)return null;
			// sa needs at least two entries; start is fixed after the first marker and each later
			// marker is searched after the previous one.
			final int start=i+=sa[0].length();
			for(int k=1,last=sa.length-1;;++k){
				if((i=indexOf(sa[k],i,to))<0)return null;
				// The end is the start of the last marker, so readBetween(line,"<b>","</b>") on
				// "x<b>hi</b>" gives positions 4 and 6, "hi".
				if(k==last)return new int[]{start,i};
				i+=sa[k].length();
			}
		}
		/** 从line行首到内容末尾, 找sa[0]...sa[n-1]: 返回{sa[0]之后的位置, sa[n-1]的位置}, 没有返回null. */
		public int[] readBetweenIndex(int line,String... sa){return between(lineStart(line),count,sa);}
		/** 从from(不早于行首)起. */
		public int[] readBetweenIndex(int line,int from,String... sa){
			return between(Math.max(from,lineStart(line)),count,sa);}
		/** 在[from,to)中. */
		public int[] readBetweenIndex(int line,int from,int to,String... sa){
			return between(Math.max(from,lineStart(line)),to,sa);}
		/** [from,to)中所有的 readBetweenIndex, 依次是每对{开始,结束}; 没有时长度0. */
		public int[] readBetweenIndexAll(int line,int from,int to,String... sa){
			int[] r=new int[16];
			int n=0,i=Math.max(from,lineStart(line));
			// The next search starts after the last marker found, so results never overlap.
			for(int[] ia;(ia=between(i,to,sa))!=null;i=ia[1]+sa[sa.length-1].length()){
				if(n+2>r.length)r=Arrays.copyOf(r,r.length<<1);
				r[n++]=ia[0];
				r[n++]=ia[1];
			}
			return Arrays.copyOf(r,n);
		}
		/** readBetweenIndex(line,a,b)之间的内容, 没有返回null. */
		public String readBetween(int line,String a,String b){
			final int[] ia=readBetweenIndex(line,a,b);
			return ia==null?null:getString(ia[0],ia[1]);
		}
		/**
		 * 在[from,to)找 key(可带引号)后接sep, 值的位置写入ia[k],ia[k+1]: 带引号的值不含引号,
		 * 不带的到 , } ] 空白 > 为止. 没有时都是-1. key前不能是字母数字'-''_'.
		 */
		private final void valueIndex(int from,int to,char sep,String key,int[] ia,int k){
			to=Math.min(to,count);
			// A match preceded by a letter, digit, '-' or '_' is skipped so "id" is not found
			// inside "uid"; the search then goes on after it.
			for(int i=from;(i=indexOf(key,i,to))>=0;i+=key.length()){
				char c;
				if(i>from&&(Character.isLetterOrDigit(c=ca[i-1])||c=='-'||c=='_'))continue;
				int p=i+key.length();
				// A quote right after the key is skipped, so key id also matches "id": in JSON.
				if(p<to&&ca[p]=='"')++p;
				if(p>=to||ca[p++]!=sep)continue;
				final char q=p<to?ca[p]:0;
				int e;
				if(q=='"'||q=='\''){
					// Inside quotes a backslash skips the next char and the value ends at the
					// matching quote or at to; escapes stay in the value undecoded.
					for(e=++p;e<to&&ca[e]!=q;++e)if(ca[e]=='\\')++e;
				}else for(e=p;e<to&&",}]>".indexOf(ca[e])<0&&ca[e]>' ';)++e;
				ia[k]=p;
				// The quoted scan can step past to on a trailing backslash, hence the min.
				ia[k+1]=Math.min(e,to);
				return;
			}
			ia[k]=ia[k+1]=-1;
		}
		/** line行中各key的值位置, 依次写入indexA的每对{开始,结束}, 没有的是-1. */
		public void getValueIndexF(int line,char sep,int[] indexA,String... keys){
			final int s=lineStart(line),e=lineEnd(line);
			// Key k's range goes to indexA[2k] and indexA[2k+1], so indexA needs 2*keys.length
			// slots.
			for(int k=0;k!=keys.length;++k)valueIndex(s,e,sep,keys[k],indexA,k<<1);
		}
		/** [from,to)中各key的值, 没有的是null. */
		public String[] getValueF(int from,int to,char sep,String[] keys){
			final String[] r=new String[keys.length];
			final int[] ia=new int[2];
			for(int k=0;k!=keys.length;++k){
				valueIndex(from,to,sep,keys[k],ia,0);
				// Keys not found leave null in their slot.
				if(ia[0]>=0)r[k]=getString(ia[0],ia[1]);
			}
			return r;
		}
		/** json: "key":value */
		public String[] getValueF(int from,int to,String[] keys){return getValueF(from,to,':',keys);}
		/** html行: key="value" */
		public String[] getValueF(int line,String[] keys){return getValueF(lineStart(line),lineEnd(line),'=',keys);}
		/**
		 * [from,to)中的"\\uXXXX"就地还原(之后的内容前移, 其后的位置变小), 返回还原后的这段内容.
		 */
		public String unicodeToChar(int from,int to){
			final int len=count;
			// The range shrinks by the chars removed and positions after to move left by
			// len-count; the line cache is dropped.
			count=StringUtil.unicodeToChar(ca,from,to,count);
			lineN=-1;
			return new String(ca,from,to-from-(len-count));
		}
		/** 以c分段s. index是s在内容中的位置(不用于分段). */
		public String[] split(int index,String s,char c){return StringUtil.split(s,c);}
		/** 以c分段s, 每段取 substring(start, end>0?end:段长+end). 例 (1,-1) 去掉首尾的引号. */
		public String[] split(int index,String s,char c,int start,int end){
			final String[] sa=StringUtil.split(s,c);
			// A negative end counts from the part's end, so start 1 and end -1 strip one char at
			// each end, e.g. the quotes around a part.
			for(int i=sa.length;i--!=0;)sa[i]=sa[i].substring(start,end>0?end:sa[i].length()+end);
			return sa;
		}
		/** 每行去首尾空白, 空行保留(行号不变). */
		public void trim(){
			int w=0;
			for(int i=0;i<count;){
				int e=i;
				while(e<count&&ca[e]!='\n')++e;
				int s=i,t=e;
				while(s<t&&ca[s]<=' ')++s;
				while(t>s&&ca[t-1]<=' ')--t;
				// Chars up to ' ' count as blank, including '\r'; text only moves left, so copying
				// within ca works.
				System.arraycopy(ca,s,ca,w,t-s);
				w+=t-s;
				// A newline is written back only where one was found, so a last line without '\n'
				// stays without.
				if(e<count)ca[w++]='\n';
				i=e+1;
			}
			count=w;
			lineN=-1;
		}
		/** 写入文件(UTF-8), 每行前加"行号\t". */
		public void toLineFile(String file)throws IOException{
			final StringBuilder sb=new StringBuilder(count+getLineCount()*6);
			// Uses lineN, which getLineCount has just filled.
			for(int i=0;i!=lineN;++i)
				sb.append(i).append('\t').append(ca,lineStart(i),lineEnd(i)-lineStart(i)).append('\n');
			writeFile(file,sb);
		}
	}
	private static final void writeFile(String file,CharSequence s)throws IOException{
		final File f=new File(file).getAbsoluteFile();
		// Missing parent folders are made; writeString replaces any existing file.
		if(f.getParentFile()!=null)f.getParentFile().mkdirs();
		Files.writeString(f.toPath(),s,StandardCharsets.UTF_8);
	}
	/** 可接续的字符串缓存; 也能按键值/行读(见 {@link StringBuilderSplit}). */
	public static class StringBuilderSimple extends StringBuilderSplit{
		public StringBuilderSimple(int capacity){super(capacity);}
		@Override public StringBuilderSimple set(String s){super.set(s);return this;}
		public void setF(String s){set(s);}
		public StringBuilderSimple clearR(){clear();return this;}
		public StringBuilderSimple append(char c){
			ensureSpace(1);
			ca[count++]=c;
			return this;
		}
		public StringBuilderSimple append(char[] a,int off,int len){
			ensureSpace(len);
			System.arraycopy(a,off,ca,count,len);
			count+=len;
			return this;
		}
		public StringBuilderSimple append(String s){
			// null is appended as the text "null", as StringBuilder does.
			if(s==null)s="null";
			ensureSpace(s.length());
			s.getChars(0,s.length(),ca,count);
			count+=s.length();
			return this;
		}
		public StringBuilderSimple append(int v){return append(String.valueOf(v));}
		public StringBuilderSimple append(long v){return append(String.valueOf(v));}
		public StringBuilderSimple append(Object o){return append(String.valueOf(o));}
		public StringBuilderSimple appendHex(int v){return append(Integer.toHexString(v));}
		/** 以c分隔的16进制, 读: {@link StringUtil#hexToIntArray(String, char)} */
		public StringBuilderSimple appendHex(int[] a,char c){
			if(a!=null)
				for(int i=0;i!=a.length;++i){
					if(i!=0)append(c);
					appendHex(a[i]);
				}
			return this;
		}
		/** 无符号, 高位在前, 0写"0". 读: {@link StringUtil#getChar64ValueLong(String)} */
		public StringBuilderSimple appendChar64(long v){
			final char[] t=new char[11];
			int n=0;
			// Digits are made low first into t and copied in reverse so the high digit leads; 11
			// chars cover all 64 bits, e.g. 64 gives "10".
			do{t[n++]=c64[(int)v&0x3f];}while((v>>>=6)!=0);
			ensureSpace(n);
			while(n--!=0)ca[count++]=t[n];
			return this;
		}
		/** "\\uXXXX"转义spe中的字符, 控制字符和'\\'(null不加). 读: {@link StringUtil#unicodeToChar(String)} */
		public StringBuilderSimple appendUnicode(String s,char[] spe){
			if(s!=null)
				for(int i=0,len=s.length();i!=len;++i){
					final char c=s.charAt(i);
					// Only spe, control chars and '\\' are escaped; unlike toUnicode, non-ASCII
					// chars stay as they are.
					if(c<' '||c=='\\'||contains(spe,c))append(u(c),0,6);
					else append(c);
				}
			return this;
		}
		/** "%XX"转义spe中的字符, '%'和控制字符(null不加). 读: {@link StringUtil#decrypt(String)} */
		public StringBuilderSimple appendEncrypt(String s,char[] spe){
			if(s!=null)StringUtil.appendEncrypt(this,s,spe);
			return this;
		}
		/** 就地还原"%XX". */
		public void decrypt(){
			count=StringUtil.decrypt(ca,count);
		}
		/** 时长, 例 "370天0时0分0秒", "2时30分0秒". */
		public StringBuilderSimple appendTime(long ms){
			// Each unit appears once any larger one is non-zero: 61000 ms gives "1分1秒" and
			// 90000000 ms gives "1天1时0分0秒".
			final long s=ms/1000,d=s/86400,h=s/3600%24,m=s/60%60;
			if(d!=0)append(d).append('天');
			if(d!=0||h!=0)append(h).append('时');
			if(d!=0||h!=0||m!=0)append(m).append('分');
			return append(s%60).append('秒');
		}
		/** 写入文件(UTF-8, 覆盖). */
		public void writeFile(String file)throws IOException{StringUtil.writeFile(file,toString());}
	}
	//---------------- 压缩 ----------------
	/**
	 * 按登记的(前缀,后缀)压缩: 符合最长一项的字符串写成 "序号|中间部分", 序号是10进制, 所以仍以数字开头.
	 * 序号只增不变, 保存在 getSet 里.
	 */
	public static class CompressString implements InterfacePub.SetStringInterface{
		/**
		 * Copy-on-write lists let compress and decompress read without the lock while addCompress
		 * and set change the table.
		 */
		private final List<String[]> list=new CopyOnWriteArrayList<>();
		private final List<InterfacePub.ListenInterface> listenList=new CopyOnWriteArrayList<>();
		private static final char[] speSet={'&',','};
		public CompressString(){}
		/** 加入一项, suffix可以是null. 已有的不加. */
		public synchronized void addCompress(String prefix,String suffix){
			if(suffix==null)suffix="";
			// Compared after a null suffix became "", so (p,null) and (p,"") count as the same
			// entry.
			for(String[] e:list)if(e[0].equals(prefix)&&e[1].equals(suffix))return;
			list.add(new String[]{prefix,suffix});
		}
		/** 登记监听. 序号不变, 所以已压缩的字符串不会改变. */
		public void addListen(InterfacePub.ListenInterface listen){listenList.add(listen);}
		public int size(){return list.size();}
		public String compress(String s){
			if(s==null)return null;
			int best=-1,bestLen=0;
			for(int i=0,n=list.size();i!=n;++i){
				final String[] e=list.get(i);
				final int len=e[0].length()+e[1].length();
				// The longest prefix plus suffix wins, ties go to the earlier entry, and s must be
				// at least that long so they cannot overlap; with ("ab","") and ("abc",".jpg"),
				// "abcx.jpg" gives "1|x".
				if(len>bestLen&&s.length()>=len&&s.startsWith(e[0])&&s.endsWith(e[1])){
					best=i;
					bestLen=len;
				}
			}
			if(best<0)return s;
			return new StringBuilder(s.length()-bestLen+4).append(best).append('|')
				.append(s,list.get(best)[0].length(),s.length()-list.get(best)[1].length()).toString();
		}
		public String decompress(String s){
			int i=0;
			if(s==null)return null;
			while(i<s.length()&&isNumber(s.charAt(i)))++i;
			// Needs up to nine leading digits then '|', which keeps the index within int; anything
			// else is returned unchanged.
			if(i==0||i>9||i==s.length()||s.charAt(i)!='|')return s;
			final int index=Integer.parseInt(s.substring(0,i));
			// An index not in the table is reported and the string returned as is.
			if(index>=list.size()){
				printStackTrace("没有压缩序号 "+s);
				return s;
			}
			final String[] e=list.get(index);
			return new StringBuilder(s.length()+e[0].length()+e[1].length()).append(e[0])
				.append(s,i+1,s.length()).append(e[1]).toString();
		}
		/** 一行: "前缀&后缀," 每项, 用'%'转义. */
		@Override public StringBuilderSimple getSet(StringBuilderSimple sbs){
			if(sbs==null)sbs=new StringBuilderSimple(64*list.size()+16);
			// '&' and ',' are %-escaped inside prefix and suffix, so they can serve as separators
			// in this line.
			for(String[] e:list)sbs.appendEncrypt(e[0],speSet).append('&').appendEncrypt(e[1],speSet).append(',');
			return sbs;
		}
		/** 读 getSet, 替换全部. */
		@Override public synchronized boolean set(String set,InterfacePub.OperationStrSBooleanInterface opi){
			final ArrayList<String[]> li=new ArrayList<>();
			// The new table is built fully before the old one is cleared, so a bad entry leaves
			// the table as it was.
			for(String e:split(set,',')){
				if(e.isEmpty())continue;
				final String[] a=split(e,'&');
				// Each entry must hold exactly one '&', since escaped text cannot contain another.
				if(a.length!=2){
					printStackTrace("无法识别的内容 "+e);
					return false;
				}
				li.add(new String[]{decrypt(a[0]),decrypt(a[1])});
			}
			list.clear();
			list.addAll(li);
			return true;
		}
	}
	//---------------- 升序列表 ----------------
	public abstract static class AscendingStringListAbstract{
		public interface GetString{String getString();}
		protected String[] sa;
		protected int size;
		protected AscendingStringListAbstract(int capacity){sa=new String[Math.max(capacity,1)];}
		/** 按升序插入, 已有的不加. */
		public synchronized void add(String s){
			// binarySearch over the filled part uses String order; a string already present is
			// ignored.
			int i=Arrays.binarySearch(sa,0,size,s);
			if(i>=0)return;
			i=-i-1;
			// The constructor gives at least one slot, so doubling always makes room.
			if(size==sa.length)sa=Arrays.copyOf(sa,size<<1);
			System.arraycopy(sa,i,sa,i+1,size-i);
			sa[i]=s;
			++size;
		}
		public int size(){return size;}
		/** 按升序加入list. */
		public synchronized void toString(Collection<String> list){
			for(int i=0;i!=size;++i)list.add(sa[i]);
		}
		@Override public synchronized String toString(){return Arrays.toString(Arrays.copyOf(sa,size));}
	}
	public static class AscendingFirstStringList<E> extends AscendingStringListAbstract{
		public AscendingFirstStringList(int capacity){super(capacity);}
	}
}
