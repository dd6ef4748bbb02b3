package Commodity;

import PaC.FileUtil;
import PaC.StringUtil;

import TuV1.ImageComponent;
import java.io.File;

public class GoodsCell {
	
	public static final class TypeDownload{
		public static final int type_MainFile =0;//主图
		public static final int type_MainSmallFile =0x100;//缩略图
		public static final int type_PreviewFile =0x200;//宝贝短描
		public static final int type_DetailFile =0x300;//宝贝长描
	}
	
	/**
	 * 是否可用，不可用则删除。不存在为可用
	 */
	private static final String s_isUse="i";
	/**
	 * 缩略图是否是自身，不存在为自身
	 */
	private static final String s_small="s";
	/**
	 * 主图文件名
	 */
	private static final String s_src="U";
	/**
	 * 缩略图网址
	 */
	private static final String s_smallSrc="u";
	/**
	 * 原文件尺寸，z表示0
	 */
	private static final String s_srcSize="z";

	
	
	/**
	 * 字符串不能包含的字符
	 */
	public final static char[] speCA_Cell="/r/n;,+=:&".toCharArray(); 
	private static final StringBuilder sbSetFile=new StringBuilder(200);
	private static final StringBuilder sbFileInfo=new StringBuilder(300);
	private static final StringUtil.StringBuilderSimple sbsSetFile=new StringUtil.StringBuilderSimple(768);
	private static final StringUtil.StringBuilderSimple sbsV=new StringUtil.StringBuilderSimple(200);
	private static final ImageComponent.ImageFileInfo imageFileInfo=new ImageComponent.ImageFileInfo();

	
	
	
	public static final void check(ProductYifu pyf) {
		if(pyf==null)
			StringUtil.excIndexO("py==null.");
		// The item number must be positive; 0 and negatives are reported.
		if(pyf.nP()<=0)StringUtil.excIndexO("商品的货号不能<=0 "+pyf.nP());
	}

	
	
	
	private static final void checkFullPath(String file) {
		if(!file.startsWith(Config.savepath))
			StringUtil.excIndexO("file不是完整路径."+file);
	}
	
	private static final void checkSavePath(String file) {
		if(!file.startsWith(Config.savepath))
			StringUtil.excIndexO("file不是本地路径 "+Config.savepath+" "+file);
	}
	private static final void checkSavePathFast(String file) {
		if(!file.startsWith(Config.savepathFast))
			StringUtil.excIndexO("file不是本地快速路径'"+Config.savepathFast+"' "+file);
	}
	
	private static final String subSavePathFast(String fileFullPath) {
		checkSavePathFast(fileFullPath);
		// The prefix check runs first, so the result is always relative to Config.savepathFast.
		return fileFullPath.substring(Config.savepathFast.length());
	}
	
	private static final String subSavePath(String fileFullPath) {
		checkSavePath(fileFullPath);
		return fileFullPath.substring(Config.savepath.length());
	}
	
	public static final void checkIllegalChar(final String file) {
		if(inspecIllegalChar(file))	{
			StringUtil.excIndexO("file不能包含符号\"+,\\n\\r\";#% "+file);
		}
	}
	
	public static final boolean inspecIllegalChar(final String file) {
		return (file.indexOf('+')>=0||file.indexOf(',')>=0||file.indexOf('\n')>=0
				||file.indexOf('\r')>=0||file.indexOf(';')>=0||file.indexOf('#')>=0||file.indexOf('%')>=0);
	}
	
	/**检查裁剪路径，不能包含：+,\n\r;#%*/
	public static final String checkFile(final String file) {
		final String f;
		if((f=inspecSimpleFilePath(file))==null) {
			StringUtil.excIndexO("文件路径错误 "+file);
		}
		return f;
	}
	
	private static final String inspecSimpleFilePath(final String file) {
		return inspecSimpleFilePath(file,true);
	}
	
	/**检查裁剪路径，不能包含：+,\n\r;#%*/
	private static final String inspecSimpleFilePath(String file,final boolean isPrintStackTrace) {
		// Length is checked again after trimming, because trimming can shorten the text below 3
		// characters.
		if(file==null||file.length()<3){
			if(isPrintStackTrace)
				StringUtil.printStackTrace("文件是空 "+file);
			return null;
		}
		if(Config.isUrl(file)){
			if(isPrintStackTrace)
				StringUtil.printStackTrace("文件名不正确,不能是url "+file);
			return null;
		}
		
		file=FileUtil.trimSymbols(file);
		if(file.length()<3){
			if(isPrintStackTrace)
				StringUtil.printStackTrace("文件是空 "+file);
			return null;
		}
		// The URL test repeats after trimming, because the trimmed text can differ from the input.
		if(Config.isFileFullPath(file)||Config.isUrl(file)){
			if(isPrintStackTrace)
				StringUtil.printStackTrace("文件名不正确,需是本地裁剪路径 "+file);
			return null;
		}
		if(inspecIllegalChar(file)){
			if(isPrintStackTrace)
				StringUtil.printStackTrace("file有非法字符 "+file);
			return null;
		}
		return file;
	}
	
	/**
	 * 文件是否存在，相对路径
	 */
	public static final boolean isFileFastExists(String f){
		if(Config.isFileFullPath(f))
			StringUtil.excIndexO("输入了全路径"+f);
		// f must be relative to Config.savepathFast and is appended to it directly.
		return new File(Config.savepathFast+f).exists();
	}
	
	/**
	 * 原图是否存在，相对路径
	 */
	public static final boolean isFileExists(String f){
		if(f==null||f.isEmpty())
			StringUtil.excIndexO("f==null||f.isEmpty().");
		if(Config.isFileFullPath(f))
			StringUtil.excIndexO("输入了全路径"+f);
		// An empty or null f is rejected before the full-path test. The rest is appended directly
		// to Config.savepath.
		return new File(Config.savepath+f).exists();
	}
	/**
	 * 文件是否存在，完整路径
	 */
	public static final boolean isFileFullPathExists(String f){
		if(!Config.isFileFullPath(f))
			StringUtil.excIndexO("不是全路径"+f);
		return new File(f).exists();
	}
	/**
	 * 文件快速路径是否存在
	 */
	private static final String getFileExists(String f){
		return getFileExists(Config.savepathFast,f,false);
	}
	private static final String getFileExists(String firstPath,String f){
		return getFileExists(firstPath,f,true);
	}
	/**
	 * 文件是否存在，存在返回裁剪路径，否则返回null*/
	private static final String getFileExists(String firstPath,String f,boolean isPrintStackTrace){
		if(f!=null&&FileUtil.isDirectory(f)){
			if(isPrintStackTrace)
				StringUtil.printStackTrace("输入的是文件夹 "+f);
			return null;
		}
		if(null==(f=inspecSimpleFilePath(f,isPrintStackTrace)))
			return null;
		
		// The prefix is validated only after f passes, so an invalid f returns null without the
		// prefix being checked.
		if(firstPath==null||firstPath.length()<2||!Config.isFileFullPath(firstPath))
			StringUtil.excIndexO("首部路径错误 "+firstPath);
		// Plain concatenation is used: no separator is added, so firstPath must already end with
		// one.
		final File file=new File(firstPath+f);
		if(!file.exists()){
			if(isPrintStackTrace)
				StringUtil.printStackTrace("文件不存在 "+f);
			return null;
		}
		if(file.isDirectory()){
			if(isPrintStackTrace)
				StringUtil.printStackTrace("输入的是文件夹 "+f);
			return null;
		}
		return f;
	}

	/**
	 * 	检查url是否正确,或返回相对路径
	 */
	private static final String checkSrc(String url){
		final String r;
		if((r=inspecSrc(url))==null){
			StringUtil.excIndexO("url错误 "+url);
		}
		return r;
	}
	
	private static final String inspecSrc(String url){
		if(url==null||url.length()<3){
			StringUtil.printStackTrace("url是空 "+url);
			return null;
		}
		// URLs are returned before trimming and before the illegal-character check.
		if(Config.isUrl(url))
			return url;
		
		url=FileUtil.trimSymbols(url);
		
		if(inspecIllegalChar(url)){
			StringUtil.printStackTrace("url有非法字符 "+url);
			return null;
		}

		if(Config.isFileFullPath(url)) {
			// Only full paths under Config.savepath become relative. Other full paths are returned
			// unchanged.
			return url.startsWith(Config.savepath)?url.substring(Config.savepath.length()):url;
		}
		if(Config.isFileSimplePath(url)) {
			return url;
		}
		StringUtil.printStackTrace("url不正确,需是文件的路径,或是全路径的url或裁剪url(首字符是数字) "+url);
		return null;
	}
	/**
	 * 检查完整路径是否正确
	 */
	private static final String checkFileFullPath(String file){
		final String r;
		if((r=inspecFileFullPath(file))==null){
			StringUtil.excIndexO("file错误 "+file);
		}
		return r;
	}
	private static final String inspecFileFullPath(String file){
		if(file==null||file.length()<3){
			StringUtil.printStackTrace("file是空 "+file);
			return null;
		}
		if(Config.isUrl(file))
			return file;
		
		file=FileUtil.trimSymbols(file);
		// After trimming, the minimum length is 2 rather than 3.
		if(file.length()<2){
			StringUtil.printStackTrace("file是空 "+file);
			return null;
		}
		if(!Config.isFileFullPath(file)){
			StringUtil.printStackTrace("file不正确,需是全路径的file或裁剪url(首字符是数字) "+file);
			return null;
		}
		if(inspecIllegalChar(file)){
			StringUtil.printStackTrace("file有非法字符 "+file);
			return null;
		}
		return file;
	}
	private static final String checkSrcFullPath(String url){
		final String r;
		if((r=inspecSrcFullPath(url))==null){
			StringUtil.excIndexO("url错误 "+url);
		}
		return r;
	}
	private static final String inspecSrcFullPath(String url){
		if(url==null||url.isEmpty()){
			StringUtil.printStackTrace("url是空 "+url);
			return null;
		}
		if(Config.isUrl(url))
			return url;
		
		url=FileUtil.trimSymbols(url);
		if(!Config.isFileFullPath(url)&&!Config.isUrl(url)){
			StringUtil.printStackTrace("url不正确,需是文件的全路径,或是全路径的url或裁剪url(首字符是数字) "+url);
			return null;
		}
		if(inspecIllegalChar(url)){
			StringUtil.printStackTrace("file有非法字符 "+url);
			return null;
		}
		return url;
	}
	
	private static final String checkSrcOrSimplePath(final String url){
		final String r;
		if((r=inspecSrcOrSimplePath(url))==null){
			StringUtil.excIndexO("url错误 "+url);
		}
		return r;
	}
	private static final String inspecSrcOrSimplePath(String url){
		if(url==null||url.isEmpty()){
			StringUtil.printStackTrace("url是空 "+url);
			return null;
		}
		if(Config.isUrl(url))
			return url;
		
		url=FileUtil.trimSymbols(url);
		if(!Config.isFileSimplePath(url)&&!Config.isUrl(url)){
			StringUtil.printStackTrace("url不正确,需是文件的全路径,或是全路径的url或裁剪url(首字符是数字) "+url);
			return null;
		}
		if(inspecIllegalChar(url)){
			StringUtil.printStackTrace("url有非法字符 "+url);
			return null;
		}
		return url;
	}

	/**
	 * 获取原图文件名
	 */
	public static final String getSimplePath(String url){
		if(url==null||url.isEmpty()){
			StringUtil.printStackTrace("url是空 "+url);
			return null;
		}
		if(Config.isUrl(url))
			return url;
		
		url=FileUtil.trimSymbols(url);
		if(inspecIllegalChar(url)){
			StringUtil.printStackTrace("url有非法字符 "+url);
			return null;
		}
		if(url.startsWith(Config.savepath))
			return url.substring(Config.savepath.length());
		// A drive-letter path outside savepath is cut down to its last "/v" or "/s" part.
		if(url.charAt(1)==':'){
			final String f=getFileLastPath(url);
			StringUtil.printStackTrace("文件的全路径,转为裁剪路径 "+url+" -> "+f);
			return f;
		}
		if(Config.isFileSimplePath(url)){
			return url;
		}
		StringUtil.printStackTrace("url不正确,需是文件的裁剪路径,或是全路径的url或裁剪url(首字符是数字) "+url);
		return null;
	}
	/**
	 * 检查路径只能是短路径
	 */
	@Deprecated
	public static final void checkUrlShop(String url){
		if(url==null||url.length()<5)
			StringUtil.excIndexO("url是空 "+url);
		if(!url.startsWith("/shop/"))	
			StringUtil.excIndexO("url不正确,需是裁剪路径的url "+url);
		if(inspecIllegalChar(url))	
			StringUtil.excIndexO("url有非法字符 "+url);
	}
	/**
	 * 检查路径只能是短路径
	 */
	
	public static final void checkUrl(final String url){
		final String r;
		if((r=inspecUrl(url))==null)
			StringUtil.excIndexO(url);
	}
	/**
	 * 检查路径只能是短路径
	 */
	public static final String inspecUrl(String url){
		if(url==null||url.length()<2){
			StringUtil.printStackTrace("url是空 "+url);
			return null;
		}
		if(!Config.isUrlSimple(url)){
			StringUtil.printStackTrace("url不正确,需是裁剪路径的url "+url);
			return null;
		}
		// Illegal characters are checked before trimming, and the full-path test after it, so both
		// run on different forms of the string.
		if(inspecIllegalChar(url)){
			StringUtil.printStackTrace("url有非法字符 "+url);
			return null;
		}
		url=FileUtil.trimSymbols(url);
		if(Config.isFileFullPath(url)){
			StringUtil.printStackTrace("url不正确,不能是本地文件的全路径 "+url);
			return null;
		}
		return url;
	}
	
	private final static String tryTrimFileSymbols(String fileOrUrl){
		// Null, single-character text and URLs pass through untrimmed.
		if(fileOrUrl==null||fileOrUrl.length()<=1||Config.isUrl(fileOrUrl))
			return fileOrUrl;
		else
			return FileUtil.trimSymbols(fileOrUrl);
	}

	
	/**
	 * 用源文件'-'之后的部分替换目标文件'-'之后的部分
	 */
	private final static String replaceFirstName(String sourceFile, String targetFile) {
		// The source keeps what follows its first '-', or all of it if it has none. The target
		// keeps itself up to and including its first '-'. For "a-12.jpg" into "b-34.jpg" the
		// result is "b-12.jpg".
		int i=sourceFile.indexOf('-');
		if(i>=0)	sourceFile=sourceFile.substring(i+1);
		i=targetFile.indexOf('-');
		// A target with no '-', or one starting with '-', keeps its whole text plus an added '-'.
		// So "b" becomes "b-" and "-x" becomes "-x-".
		if(i>0) targetFile=targetFile.substring(0, i+1);
		else 	targetFile=targetFile+'-';
		return targetFile+sourceFile;
	}
	/**获取第1个名字，如"d:/123/324/file-234.info"中的"d:/123/324/file"*/
	private static final String getFirstPath(String file) {
		// At least 24 characters are required. For example, "d:/123/324/file-234.info" is exactly
		// 24 characters and yields "d:/123/324/file".
		if(file==null||file.length()<24)
			StringUtil.excIndexO("file==null||file.length()<24 "+file);
		// iName is the index just past the last '/' or '\', or 0 when neither is present, so the
		// '-' is looked for only in the last name.
		int iName=StringUtil.max(file.lastIndexOf('\\'),file.lastIndexOf('/'))+1;
		final int iEnd=file.indexOf('-',iName);
		return iEnd<0?file:file.substring(0, iEnd);
	}
	
	/**获取第1个名字，如"d:/123/324/file-234.info"中的"file"*/
	private static final String getFirstName(String file) {
		int iName=StringUtil.max(file.lastIndexOf('\\'),file.lastIndexOf('/'))+1;
		final int iEnd=file.indexOf('-',iName);
		// When there is no '-', the whole name after the last separator is returned.
		return iEnd<0?file.substring(iName):file.substring(iName,iEnd);
	}
	
	/**获取值名字：从末尾23个字符之前最后一个'-'开始(含'-')，没有则为""*/
	private  static final String getValueName(String file) {
		if(file==null||file.length()<23)
			StringUtil.excIndexO("file==null||file.length()<23: "+file);
		// Only a '-' at or before index length-23 is found, so the last 22 characters are never
		// searched. For a 30-character name the search starts at index 7. The result keeps the '-'
		// itself.
		final int i=file.lastIndexOf('-', file.length()-23);
		// A '-' at index 0 is only reported; the whole string is still returned.
		if(i==0)
			StringUtil.printStackTrace();
		return i<0?"":file.substring(i);
	}


		/**
		 * 从file中获取缩略图路径
		 */
		public static final String getSmallFileFirstPath(String file){
			if(file==null||file.isEmpty()){
				StringUtil.printStackTrace("输入了file是空.");
				return null;
			}else if(Config.isUrl(file)){
				StringUtil.printStackTrace("输入了url "+file);
				return null;
			}else{
				file=FileUtil.trimSymbols(file);
				// This runs before any branch, so every non-URL input goes through the
				// 24-character check in getFirstPath.
				String firstPath=getFirstPath(file);
				if(!Config.isFileFullPath(file)){//文件名
					if(file.charAt(0)=='/'){//url
						if(file.length()<2){
							StringUtil.printStackTrace("输入file.length()<2."+file);
							return null;
						}else if(file.charAt(1)=='s'||file.charAt(1)=='S'){//小图
							StringUtil.printStackTrace("输入了缩略图路径."+file);
							return firstPath;
						}else if(file.charAt(1)=='v'||file.charAt(1)=='V'){//大图
							// The second character is swapped: "/v12/a-1.jpg" gives "/s12/a".
							return "/s"+firstPath.substring(2);
						}else {
							StringUtil.excIndexO("错误的文件裁剪路径 "+file);	
							return "/s"+firstPath.substring(2);
						}
					}else {//文件名
						if(file.charAt(0)=='v'||file.charAt(0)=='V'){//大图
							// The first character is swapped: "v12/a-1.jpg" gives "s12/a".
							return "s"+firstPath.substring(1);
						}else {
							StringUtil.excIndexO("错误的文件裁剪路径 "+file);
							return "s"+firstPath.substring(1);
						}
					}
				}else{//文件路径
					// Only the 'v' after the last "/v" or "\v" is replaced with 's'. For example,
					// "d:/img/v1/a-3.jpg" gives "d:/img/s1/a".
					int i=StringUtil.max(firstPath.lastIndexOf("/v") ,firstPath.lastIndexOf("\\v"));
					if(i<0){
						StringUtil.printStackTrace("输入是文件不是高分辨率图路径,需文件夹是在\"/v.../\" "+file);
						// With no "/v" folder, the thumbnail path is an "s/" subfolder of the
						// file's own directory plus the name before '-'.
						firstPath=FileUtil.getDirectory(file)+"s/"+getFirstName(file);
					}else {
						firstPath=firstPath.substring(0, i+1)+"s"+firstPath.substring(i+2); 
					}
					return firstPath;
				}
			}
		}
		/**
		 * 获取url或文件名
		 */
		public static final String getFileLastPath(String file){
			if(file==null||file.isEmpty()){
				StringUtil.printStackTrace("输入了file是空.");
				return null;
			}else if(Config.isUrl(file)){
				StringUtil.printStackTrace("输入了url "+file);
				return null;
			}else{
				file=FileUtil.trimSymbols(file);
				if(!Config.isFileFullPath(file)){//文件名
					
					if(file.charAt(0)=='/'){//url
						if(file.length()<2){
							StringUtil.printStackTrace("输入file.length()<2."+file);
							return file;
						}else if(file.charAt(1)=='s'||file.charAt(1)=='S'||file.charAt(1)=='v'||file.charAt(1)=='V'){//小图,大图
							// Only the leading '/' is dropped, so "/v1/a.jpg" becomes "v1/a.jpg".
							return file.substring(1);
						}else {
							StringUtil.printStackTrace("无法识别的路径."+file);
							return file;
						}
					}else {//文件名
						if(file.charAt(0)=='v'||file.charAt(0)=='V'||file.charAt(0)=='s'||file.charAt(0)=='S'){//大图
							return file;
						}else {
							StringUtil.excIndexO("错误的文件裁剪路径 "+file);
							return file;
						}
					}
				}else{
					// The result starts just after the separator of the last "/v", "/s", "\v" or
					// "\s". "d:/img/v1/a-3.jpg" gives "v1/a-3.jpg".
					int i=StringUtil.max(file.lastIndexOf("/v") ,file.lastIndexOf("\\v"),file.lastIndexOf("/s") ,file.lastIndexOf("\\s"));
					if(i<0){
						StringUtil.printStackTrace("输入是文件不是高分辨率图路径,需文件夹是在'/v.../'或'/s.../' "+file);
						return file;
					}else {
						return file.substring(i+1); 
					}
				}
			}
		}

}
