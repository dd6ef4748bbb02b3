/*
 * Static helpers that move big-endian ints and longs in and out of byte arrays, write and read
 * whole files as UTF-8 text or raw bytes, walk text files line by line, split path strings into
 * folder, name and type, and fetch URLs into files. Every write path first goes through parent(),
 * so the target's folders exist before a stream opens. I/O failures are printed and swallowed, so
 * callers get an empty or partial result or false instead of an exception; createNewFile is the
 * exception and throws. DownloadManager reuses one buffer and one temp file per instance,
 * OneInstanceOnly holds a file lock until stop(), and Output lets a DataOutput be used where an
 * OutputStream is wanted.
 */
package PaC;

import java.io.BufferedReader;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import TuV1.ImageComponent;

/** 文件读写, 大端(高位在前)的byte[]读写, 路径名处理 */
public class FileUtil{
	//---------------- byte[] 大端读写, 与 SocketUtil 的 write2/write4 一致 ----------------
	public static final void put(byte[] ba,int off,char v) {ba[off]=(byte)(v>>>8);ba[off+1]=(byte)v;}
	/**
	 * Writes the int big-endian: the top byte lands at ba[off] and the low byte at ba[off+3], e.g.
	 * 0x01020304 gives 01 02 03 04.
	 */
	public static final void put(byte[] ba,int off,int v) {
		ba[off]=(byte)(v>>>24);ba[off+1]=(byte)(v>>>16);ba[off+2]=(byte)(v>>>8);ba[off+3]=(byte)v;}
	/**
	 * The high 32 bits go in first at off and the low 32 bits at off+4, so the 8 bytes stay
	 * big-endian as a whole.
	 */
	public static final void put(byte[] ba,int off,long v) {put(ba,off,(int)(v>>>32));put(ba,off+4,(int)v);}
	/** n个int从ia[aoff]起写入ba[off] */
	public static final void put(byte[] ba,int off,int[] ia,int aoff,int n) {
		// n becomes the end index in ia, so aoff walks ia while off steps 4 bytes each time;
		// unlike read(), no bounds check is made here.
		for(n+=aoff;aoff<n;off+=4)
			put(ba,off,ia[aoff++]);
	}
	public static final int readInt(byte[] ba,int off) {
		// The first byte needs no mask because shifting by 24 pushes its sign-extended bits out;
		// the others are masked so sign extension cannot overwrite higher bits.
		return ba[off]<<24|(ba[off+1]&0xff)<<16|(ba[off+2]&0xff)<<8|(ba[off+3]&0xff);}
	public static final long readLong(byte[] ba,int off) {return MathUtil.toLong(readInt(ba,off),readInt(ba,off+4));}
	public static final int[] readIntArray(int n,byte[] ba,int off) {
		final int[] ra=new int[n];
		for(int i=0;i<n;i++,off+=4)
			ra[i]=readInt(ba,off);
		return ra;
	}
	/** 从ba[off]读n个int到ia[aoff]. 越界返回false,不读 */
	public static final boolean read(byte[] ba,int off,int[] ia,int aoff,int n) {
		// All ranges are checked before anything is written, so on false ia is unchanged; e.g. n=2
		// needs off+8<=ba.length and aoff+2<=ia.length.
		if(off<0||aoff<0||n<0||off+n*4>ba.length||aoff+n>ia.length)
			return false;
		for(n+=aoff;aoff<n;off+=4)
			ia[aoff++]=readInt(ba,off);
		return true;
	}
	//---------------- 写文件, 都会创建所在的文件夹 ----------------
	private static final File parent(String file) {
		// getAbsoluteFile() gives a bare name such as "a.txt" the working folder as parent instead
		// of null; the returned File keeps the path as given.
		final File f=new File(file), p=f.getAbsoluteFile().getParentFile();
		if(p!=null&&!p.exists())
			p.mkdirs();
		return f;
	}
	/** 覆盖写入, UTF-8 */
	public static final void writeFile(String file,CharSequence s) {writeFile(file,s,false);}
	/** UTF-8, append为true时追加到末尾 */
	public static final void writeFile(String file,CharSequence s,boolean append) {
		try(Writer w=new OutputStreamWriter(new FileOutputStream(parent(file),append),StandardCharsets.UTF_8)){
			w.append(s);
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	/** 写入bl的0到size() */
	public static final void writeFile(String file,ListFast.ListByte bl,boolean append) {
		try(FileOutputStream fos=new FileOutputStream(parent(file),append)){
			fos.write(bl.getArray(),0,bl.size());
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	/** 读取全部内容, 出错时返回已读的部分 */
	public static final ListFast.ListByte readFileToByteArray(String file) {
		final File f=new File(file);
		// The file length only presets the capacity; for a missing file it is 0 and the list stays
		// empty after the printed exception.
		final ListFast.ListByte bl=new ListFast.ListByte((int)f.length());
		final byte[] ba=new byte[8192];
		try(FileInputStream fis=new FileInputStream(f)){
			// Reading stops at end of stream; whatever was added before an exception is kept and
			// returned.
			for(int n;(n=fis.read(ba))>0;)
				bl.add(ba,0,n);
		}catch(IOException e){
			e.printStackTrace();
		}
		return bl;
	}
	/** 创建文件和所在的文件夹 */
	public static final void createNewFile(File file) throws IOException{
		parent(file.getPath());
		// The boolean from createNewFile, false when the file already exists, is not passed on.
		file.createNewFile();
	}
	/** 文件不存在时创建 */
	public static final void checkAndCreateFile(File file) {
		if(!file.exists())
			try{
				createNewFile(file);
			}catch(IOException e){
				e.printStackTrace();
			}
	}
	/** 文件夹不存在时创建, 返回是否新建了 */
	public static final boolean isMkdirs(File dir) {return !dir.exists()&&dir.mkdirs();}
	/** 删除文件夹和其中的全部文件 */
	public static final boolean deleteAllFile(File file) {
		// listFiles() is null for a plain file, so the recursion ends there; only the result of
		// deleting the top-level file is returned.
		final File[] fa=file.listFiles();
		if(fa!=null)
			for(File f:fa)
				deleteAllFile(f);
		return file.delete();
	}
	/** 复制,覆盖已有的dest */
	public static final boolean copyFile(String src,String dest) {
		try{
			// parent(dest) makes dest's folders first, so copying into a new folder works.
			Files.copy(new File(src).toPath(),parent(dest).toPath(),StandardCopyOption.REPLACE_EXISTING);
			return true;
		}catch(IOException e){
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Rounds down by shifting: 2047 bytes gives 1.
	 */
	public static final long getFileSizeKb(String file) {return new File(file).length()>>>10;}
	//---------------- 一行一行读文件, UTF-8, 空行跳过, 行号从0起 ----------------
	/** 一行的处理, 返回false停止读取 */
	public interface ReadLineSimpleInterface
	{
		boolean process(int lineNumber,StringUtil.StringBuilderSimple line);
	}
	private static final void readLine(File file,InterfacePub.OperationIStrBooleanInterface rli) {
		try(BufferedReader br=new BufferedReader(new InputStreamReader(new FileInputStream(file),StandardCharsets.UTF_8))){
			String line;
			// i counts every line read, empty or not, so the number passed to process is the
			// line's position in the file although empty lines are never passed on.
			for(int i=0;(line=br.readLine())!=null;i++)
				if(!line.isEmpty()&&!rli.process(i,line))
					break;
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	public static final void readLineFile(File file,ReadLineSimpleInterface rlsi) {
		// Each line is copied into a fresh StringBuilderSimple with 16 spare chars, so the
		// callback may append to it or keep it.
		readLine(file,(i,line)->rlsi.process(i,new StringUtil.StringBuilderSimple(line.length()+16).append(line)));
	}
	/** 读完所有行; 返回值true表示这一行有错, 不停止 */
	public static final void readLineFile(String file,InterfacePub.OperationIStrBooleanInterface op) {
		// The callback's result is ignored and true always returned, so every non-empty line is
		// read.
		readLine(new File(file),(i,line)->{op.process(i,line);return true;});
	}
	/** 返回-1停止读取; 0正常, 1这一行有错 */
	public static final void readLineFile(String file,InterfacePub.OperationIStrIntInterface op) {
		// Only -1 stops reading; any other value, including 1 for a bad line, continues.
		readLine(new File(file),(i,line)->op.process(i,line)!=-1);
	}
	//---------------- 路径名 ----------------
	/** 去掉首尾空白, '\'换成'/', 连续的'/'只留一个. null返回null */
	public static final String trimSymbols(String file) {
		if(file==null)
			return null;
		file=file.trim().replace('\\','/');
		// One replace pass is not enough, since replacing in "a///b" leaves "a//b"; the loop
		// repeats until none remain, giving "a/b".
		while(file.indexOf("//")>=0)
			file=file.replace("//","/");
		return file;
	}
	/** 连接后 {@link #trimSymbols(String)} */
	public static final String trimSymbols(Object ...oa) {
		final StringBuilder sb=new StringBuilder(64);
		for(Object o:oa)
			sb.append(o);
		return trimSymbols(sb.toString());
	}
	/** 最后一个'/'或'\'的位置之后, 没有时是0 */
	private static final int nameIndex(String file) {return MathUtil.max(file.lastIndexOf('/'),file.lastIndexOf('\\'))+1;}
	/** 以'/'或'\'结尾的是文件夹 */
	public static final boolean isDirectory(String file) {return file.endsWith("/")||file.endsWith("\\");}
	/** 所在文件夹, 含最后的'/'. 如"d:/a/b-1.jpg"是"d:/a/" */
	public static final String getDirectory(String file) {return file.substring(0,nameIndex(file));}
	/** 文件名, 如"d:/a/b-1.jpg"是"b-1.jpg" */
	public static final String getName(String file) {return file.substring(nameIndex(file));}
	/** 文件名中第1个c的位置(在file中的位置), 没有是-1 */
	public static final int getNameIndexOf1(String file,char c) {return file.indexOf(c,nameIndex(file));}
	/** 文件名的最后一个'.'起的类型, 如".jpg"; 没有是"" */
	public static final String getFileType1(String file) {
		final int i=file.lastIndexOf('.');
		// A '.' before the name start belongs to a folder, so "d:/a.b/c" gives "" rather than
		// ".b/c".
		return i<nameIndex(file)?"":file.substring(i);
	}
	/** file所在文件夹中, 文件名以file的文件名到index(含)开头, 并且包含contain的文件. index<0时是整个文件名 */
	public static final List<Path> getFileFromName(String file,int index,String contain) {
		// index is a position in the whole path, so the prefix runs from the name start to index
		// inclusive; e.g. "d:/a/b-1.jpg" with index 6 (the '-') gives "b-".
		return getFileFromName(file,index<0?getName(file):file.substring(nameIndex(file),index+1),contain);
	}
	public static final List<Path> getFileFromName(String file,String nameStart) {return getFileFromName(file,nameStart,null);}
	/** file所在文件夹中, 文件名以nameStart(只取其文件名部分)开头, 并且包含contain(null不限)的文件, 按名字排序 */
	public static final List<Path> getFileFromName(String file,String nameStart,String contain) {
		final List<Path> list=new ArrayList<>();
		// A path with no folder part searches the working folder.
		final File dir=new File(getDirectory(file).isEmpty()?".":getDirectory(file));
		final String start=getName(nameStart);
		if(dir.isDirectory())
			try(DirectoryStream<Path> ds=Files.newDirectoryStream(dir.toPath())){
				for(Path p:ds){
					final String name=p.getFileName().toString();
					// Only names are matched, so sub-folders whose names fit are returned too.
					if(name.startsWith(start)&&(contain==null||name.indexOf(contain)>=0))
						list.add(p);
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		// Sorting with null uses Path's natural order, since a directory stream gives no fixed
		// order.
		list.sort(null);
		return list;
	}
	//---------------- 下载 ----------------
	private static final int download(String url,File file,byte[] ba) {
		// The int result is whatever NetLink.urlGet returns; the callback copies the stream into
		// file until read gives 0 or less, using ba as buffer.
		return NetLink.urlGet(url,in->{
			try(FileOutputStream fos=new FileOutputStream(file)){
				for(int n;(n=in.read(ba))>0;)
					fos.write(ba,0,n);
			}
		});
	}
	/** 下载url到savepath+fileName, ba是缓冲 */
	public static final void downloadFileByUrl(String url,String savepath,String fileName,byte[] ba) {
		download(url,parent(savepath+fileName),ba);
	}
	/** 输出url的网页内容, UTF-8 */
	public static final void print(String url) {
		NetLink.urlGet(url,in->{
			final BufferedReader br=new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8));
			for(String line;(line=br.readLine())!=null;)
				System.out.println(line);
		});
	}
	/** 下载图片: 先存到自己的临时文件, 再读入 {@link #getImageFileInfo()}. 一个线程用一个 */
	public static class DownloadManager{
		/**
		 * Buffer and temp file are reused by every call, which is why one instance must stay on
		 * one thread.
		 */
		private final byte[] ba=new byte[16384];
		private final ImageComponent.ImageFileInfo ifi=new ImageComponent.ImageFileInfo();
		private File fileTemp;
		/** 返回0成功, 其他是错误(与NetLink.urlGet相同, 读图片出错是-4) */
		public int downloadImage(String url) {
			try{
				if(fileTemp==null){
					// The temp file is made on the first download and overwritten by each later
					// one.
					fileTemp=File.createTempFile("download",".jpg");
					fileTemp.deleteOnExit();
				}
				final int r=download(url,fileTemp,ba);
				// ifi is refreshed only on success, so after a failure it still holds the previous
				// image.
				if(r==0)
					ifi.read(fileTemp);
				return r;
			}catch(IOException e){
				e.printStackTrace();
				// -4 covers both a failed temp file creation and a failed image read.
				return -4;
			}
		}
		/** 最后一次下载成功的图片 */
		public ImageComponent.ImageFileInfo getImageFileInfo() {return ifi;}
	}
	/** 只运行一个程序: 锁定文件, 已被其他程序锁定时退出 */
	public static class OneInstanceOnly{
		private FileChannel fc;
		private FileLock lock;
		public OneInstanceOnly(String file) {
			try{
				// The channel stays open in a field because closing it would release the lock.
				fc=new RandomAccessFile(parent(file),"rw").getChannel();
				// tryLock() returns null when another process holds the lock; a lock already held
				// in this JVM throws OverlappingFileLockException, handled below as the same case.
				lock=fc.tryLock();
			}catch(IOException e){
				e.printStackTrace();
				return;
			}catch(OverlappingFileLockException e){
				lock=null;
			}
			// Both cases end the process with status 1.
			if(lock==null){
				System.err.println("程序已经在运行, 退出. "+file);
				System.exit(1);
			}
		}
		public void stop() {
			try{
				// The lock is released before the channel closes.
				if(lock!=null)
					lock.release();
				if(fc!=null)
					fc.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	/** 把DataOutput当OutputStream用 */
	public static class Output extends OutputStream{
		private final DataOutput out;
		public Output(DataOutput out) {this.out=out;}
		/**
		 * flush and close are not overridden, so they do nothing to out.
		 */
		@Override public void write(int b) throws IOException{out.write(b);}
		@Override public void write(byte[] ba,int off,int len) throws IOException{out.write(ba,off,len);}
	}
}
