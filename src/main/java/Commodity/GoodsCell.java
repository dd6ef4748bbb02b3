/*
 * Keeps product records and their image files. A record is a ';'-separated list of key=value
 * fields written by getSet and read back by set, and its nested parts use their own separators:
 * '+' and '=' inside one image entry, ',' between entries, and '&' and ':' inside a style. Static
 * helpers sort image references into URLs, full local paths and relative paths under
 * Config.savepath or Config.savepathFast, and they edit single entries of the form
 * file+s=thumbnail+U=source+u=thumbnailSource+i=flag. ProductYifu keeps its main image, preview
 * and detail lists (keys mF, pF and dF) inside goodsSetStr, and saveInfo writes changes to them;
 * it rewrites that string, backs up the whole record and rebuilds the cached text. Images are
 * read, narrowed and written through one shared ImageComponent.ImageFileInfo. Each read and the
 * write that follows it must happen under that object's lock, and the shared 120-slot parse array
 * is likewise locked by its users.
 */
package Commodity;

import PaC.FileUtil;
import PaC.InterfacePub;
import PaC.InterfacePub.*;
import PaC.ListFast;
import PaC.ListFast.ArrayListFast;
import PaC.StringUtil;
import PaC.StringUtil.StringBuilderSimple;

import static PaC.StringUtil.*;

import TuV1.ImageComponent;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

/**商品信息
 * Holds one static image reader shared by every product, so all its users lock it; read() replaces
 * the state that later calls on it return.
 */
@SuppressWarnings("deprecation")
public class GoodsCell {
	
	/**
	 * Download kinds are spaced 0x100 apart so an entry index can be packed into the low byte.
	 * type_PreviewFile|3 is 0x203, and readSrcFile splits it back with & 0xFF into type 0x200 and
	 * index 3. Because type_MainFile is 0, a packed main-image value is just its index.
	 */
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
     * Characters escaped by appendEncrypt, so a value cannot be mistaken for the separators ',',
     * '+', '=' and the others used in these strings.
     */
	//appendUnicode时需转义的字符
	public final static char[] speCA_Cell="/r/n;,+=:&".toCharArray(); 
	/**
	 * Scratch builders shared by every product: checkFileInfo rebuilds one entry in sbSetFile,
	 * checkFileInfoArray joins entries in sbFileInfo, toFileInfo0 uses sbsSetFile, and
	 * setPreviewMainFileInfo builds its entry in sbsV. Each of these holds the builder's lock
	 * while building. checkFileInfoArray holds sbFileInfo while checkFileInfo takes sbSetFile, so
	 * these two are taken in that order.
	 */
	private static final StringBuilder sbSetFile=new StringBuilder(200);
	private static final StringBuilder sbFileInfo=new StringBuilder(300);
	private static final StringUtil.StringBuilderSimple sbsSetFile=new StringUtil.StringBuilderSimple(768);
	private static final StringUtil.StringBuilderSimple sbsV=new StringUtil.StringBuilderSimple(200);
	private static final ImageComponent.ImageFileInfo imageFileInfo=new ImageComponent.ImageFileInfo();
	public static final ArrayListFast<ArrayListFast<String>>
		classificationList=new ArrayListFast<>(6);
	static{final String[] classif0={"女","中性偏女","中性偏男","男"};
	final String[] ss=new String[]{"青春16~26岁","花季24~38","中年36~55",
		"老年52~78","特老72~90","长老85~120","儿童0~3岁",
		"儿童3~5岁","儿童5~9岁","儿童10~14岁","少年12~17岁","青少年15~23岁"};
	}

	
	
	
	/**
	 * Guards a product before use: a null product, or one whose nP is zero or negative, is passed
	 * to excIndexO with a message naming the value.
	 */
	public static final void check(ProductYifu pyf) {
		if(pyf==null)
			StringUtil.excIndexO("py==null.");
		if(pyf.nP()<=0)StringUtil.excIndexO("商品的货号不能<=0 "+pyf.nP());
	}

	
	
	
	/**
	 * Tests only the prefix, so any string that begins with Config.savepath passes, whether or not
	 * a file name follows it.
	 */
	private static final void checkFullPath(String file) {
		if(!file.startsWith(Config.savepath))
			StringUtil.excIndexO("file不是完整路径."+file);
	}
	
	private static final void checkSavePath(String file) {
		if(!file.startsWith(Config.savepath))
			StringUtil.excIndexO("file不是本地路径 "+Config.savepath+" "+file);
	}
	/**
	 * Used by subSavePathFast and after a rename in generateMainPreviewHighResol, so that the
	 * later substring removes exactly the Config.savepathFast prefix and nothing more.
	 */
	private static final void checkSavePathFast(String file) {
		if(!file.startsWith(Config.savepathFast))
			StringUtil.excIndexO("file不是本地快速路径'"+Config.savepathFast+"' "+file);
	}
	
	/**
	 * Turns a full path in the fast store into the relative name kept in info strings:
	 * Config.savepathFast followed by x.jpg comes back as x.jpg. A path outside that store goes to
	 * excIndexO first.
	 */
	private static final String subSavePathFast(String fileFullPath) {
		checkSavePathFast(fileFullPath);
		return fileFullPath.substring(Config.savepathFast.length());
	}
	
	/**
	 * Same cut for Config.savepath. restoreMainPreview uses it to turn the full path of a renamed
	 * backup into the relative name stored in the main info.
	 */
	private static final String subSavePath(String fileFullPath) {
		checkSavePath(fileFullPath);
		return fileFullPath.substring(Config.savepath.length());
	}
	
	/**
	 * Runs the same test as inspecIllegalChar, but a hit is passed to excIndexO together with the
	 * list of refused characters instead of being returned as a flag.
	 */
	public static final void checkIllegalChar(final String file) {
		if(inspecIllegalChar(file))	{
			StringUtil.excIndexO("file不能包含符号\"+,\\n\\r\";#% "+file);
		}
	}
	
	/**
	 * Returns true when any of seven characters is present. In the stored formats '+' separates
	 * keys inside an entry, ',' separates entries, ';' separates record fields and line breaks
	 * separate records; '#' and '%' are refused as well.
	 */
	public static final boolean inspecIllegalChar(final String file) {
		return (file.indexOf('+')>=0||file.indexOf(',')>=0||file.indexOf('\n')>=0
				||file.indexOf('\r')>=0||file.indexOf(';')>=0||file.indexOf('#')>=0||file.indexOf('%')>=0);
	}
	
	/**检查裁剪路径，不能包含：+,\n\r;#%*/
	public static final String checkFile(final String file) {
		// Returns the cleaned relative path produced by inspecSimpleFilePath, not the input, so
		// callers should keep the returned value. A null result is passed to excIndexO.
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
		// Accepts only a relative path inside a store. A value shorter than 3 characters, a URL, a
		// full path, or a value holding a refused character gives null. isPrintStackTrace only
		// silences the reports; it never changes the result.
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
		// Tested again on the value trimSymbols produced, because the URL test above ran on the
		// raw input and the full-path test has to see the cleaned form.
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
		// Resolves a relative name against Config.savepathFast; a full path is passed to excIndexO
		// before any disk access.
		if(Config.isFileFullPath(f))
			StringUtil.excIndexO("输入了全路径"+f);
		return new File(Config.savepathFast+f).exists();
	}
	
	/**
	 * 原图是否存在，相对路径
	 */
	public static final boolean isFileExists(String f){
		// Resolves against Config.savepath, the high-resolution store, whereas isFileFastExists
		// resolves against Config.savepathFast.
		if(f==null||f.isEmpty())
			StringUtil.excIndexO("f==null||f.isEmpty().");
		if(Config.isFileFullPath(f))
			StringUtil.excIndexO("输入了全路径"+f);
		return new File(Config.savepath+f).exists();
	}
	/**
	 * 文件是否存在，完整路径
	 */
	public static final boolean isFileFullPathExists(String f){
		// Only full paths are tested here; a relative name is passed to excIndexO instead of being
		// resolved against either store.
		if(!Config.isFileFullPath(f))
			StringUtil.excIndexO("不是全路径"+f);
		return new File(f).exists();
	}
	/**
	 * 文件快速路径是否存在
	 */
	private static final String getFileExists(String f){
		// Checks the fast store without any reports, so a malformed or missing main file only
		// yields null. generateMainPreviewHighResol relies on that null to fall back to generating
		// a preview.
		return getFileExists(Config.savepathFast,f,false);
	}
	private static final String getFileExists(String firstPath,String f){
		return getFileExists(firstPath,f,true);
	}
	/**
	 * 文件是否存在，存在返回裁剪路径，否则返回null*/
	private static final String getFileExists(String firstPath,String f,boolean isPrintStackTrace){
		// Returns the cleaned relative name only when it passes inspecSimpleFilePath and firstPath
		// plus that name is an existing file that is not a folder. Every other failure returns
		// null, reported only when isPrintStackTrace is true. The folder test runs once on the raw
		// name and once on the joined path.
		if(f!=null&&FileUtil.isDirectory(f)){
			if(isPrintStackTrace)
				StringUtil.printStackTrace("输入的是文件夹 "+f);
			return null;
		}
		if(null==(f=inspecSimpleFilePath(f,isPrintStackTrace)))
			return null;
		
		// The base folder is checked after the name, so a bad name returns null before a bad
		// firstPath reaches excIndexO.
		if(firstPath==null||firstPath.length()<2||!Config.isFileFullPath(firstPath))
			StringUtil.excIndexO("首部路径错误 "+firstPath);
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
		// Wraps inspecSrc: a URL or relative path comes back usable, and a full path under
		// Config.savepath is cut to relative. Anything inspecSrc refuses is passed to excIndexO.
		final String r;
		if((r=inspecSrc(url))==null){
			StringUtil.excIndexO("url错误 "+url);
		}
		return r;
	}
	
	/**
	 * Normalises an image source into its stored form. A URL is returned before any trimming, so
	 * it is never altered. Other values are trimmed, refused if they hold a character from
	 * inspecIllegalChar, and then kept only if they are a full path or a relative path.
	 */
	private static final String inspecSrc(String url){
		if(url==null||url.length()<3){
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

		if(Config.isFileFullPath(url)) {
			// Only the Config.savepath prefix is cut, so Config.savepath followed by x.jpg gives
			// x.jpg. A full path that does not start with Config.savepath is returned whole.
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
	/**
	 * Like inspecSrcFullPath, but values shorter than 3 characters are refused before trimming,
	 * and values shorter than 2 characters after it. A URL passes untouched before either check.
	 */
	private static final String inspecFileFullPath(String file){
		if(file==null||file.length()<3){
			StringUtil.printStackTrace("file是空 "+file);
			return null;
		}
		if(Config.isUrl(file))
			return file;
		
		file=FileUtil.trimSymbols(file);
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
	/**
	 * Accepts a URL as given, or a trimmed full path holding no refused character. Relative paths
	 * are refused here, unlike in inspecSrcOrSimplePath. setMainPreview and buildSmallPreviewFile
	 * use it to require an absolute source.
	 */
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
	/**
	 * Counterpart of inspecSrcFullPath for relative paths: a URL passes untouched; otherwise the
	 * trimmed value must satisfy Config.isFileSimplePath and hold no refused character.
	 */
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
		// Reduces a source to the form stored in info strings, testing in order. First a
		// Config.savepath prefix is cut. Then any other drive path is reduced by getFileLastPath
		// to the part from its last image folder. Only after that is a plain relative path
		// accepted, and anything else gives null.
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
		// A second character ':' marks a drive path such as d:/x/v1/a.jpg. When
		// Config.isFileFullPath accepts it, getFileLastPath turns that example into v1/a.jpg.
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
		// Requires at least 5 characters, a leading /shop/ and no refused character. Each broken
		// rule is passed to excIndexO separately.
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
		// Validates through inspecUrl and passes the raw url to excIndexO when the check yields
		// null.
		final String r;
		if((r=inspecUrl(url))==null)
			StringUtil.excIndexO(url);
	}
	/**
	 * 检查路径只能是短路径
	 */
	public static final String inspecUrl(String url){
		// The short-URL form and the refused characters are tested on the raw input; the full-path
		// exclusion is tested after trimSymbols. The trimmed value is returned.
		if(url==null||url.length()<2){
			StringUtil.printStackTrace("url是空 "+url);
			return null;
		}
		if(!Config.isUrlSimple(url)){
			StringUtil.printStackTrace("url不正确,需是裁剪路径的url "+url);
			return null;
		}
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
	
	/**
	 * Trims file-like values only. Null, one-character values and URLs come back unchanged, so
	 * trimSymbols is never applied to a URL. setMainPreview uses this to compare stored sources
	 * and files in the same form as new input.
	 */
	private final static String tryTrimFileSymbols(String fileOrUrl){
		if(fileOrUrl==null||fileOrUrl.length()<=1||Config.isUrl(fileOrUrl))
			return fileOrUrl;
		else
			return FileUtil.trimSymbols(fileOrUrl);
	}

	
	/**
	 * 用源文件'-'之后的部分替换目标文件'-'之后的部分
	 */
	private final static String replaceFirstName(String sourceFile, String targetFile) {
		// Keeps the target up to and including its first '-' and appends what follows the first
		// '-' of the source. Source a-b.jpg with target x-y.jpg gives x-b.jpg. A target with no
		// '-', or with '-' at index 0, gets a '-' appended instead, so target x gives x-b.jpg.
		int i=sourceFile.indexOf('-');
		if(i>=0)	sourceFile=sourceFile.substring(i+1);
		i=targetFile.indexOf('-');
		if(i>0) targetFile=targetFile.substring(0, i+1);
		else 	targetFile=targetFile+'-';
		return targetFile+sourceFile;
	}
	/**获取第1个名字，如"d:/123/324/file-234.info"中的"d:/123/324/file"*/
	private static final String getFirstPath(String file) {
		// Only a null or empty file is rejected. For example, "d:/123/324/file-234.info" yields
		// "d:/123/324/file", and a short "v1/0/7_1-0_2f.jpg" yields "v1/0/7_1".
		if(file==null||file.isEmpty())
			StringUtil.excIndexO("file==null||file.isEmpty() "+file);
		// The '-' search starts after the last '/' or '\\', so dashes in folder names are ignored.
		// max picks whichever separator style occurs last in the path.
		int iName=StringUtil.max(file.lastIndexOf('\\'),file.lastIndexOf('/'))+1;
		final int iEnd=file.indexOf('-',iName);
		return iEnd<0?file:file.substring(0, iEnd);
	}
	
	/**获取第1个名字，如"d:/123/324/file-234.info"中的"file"*/
	private static final String getFirstName(String file) {
		// Makes the same cut as getFirstPath without the folders: d:/a-b/file-2.jpg gives file. A
		// name with no '-' comes back whole with its extension, so d:/x/file.jpg gives file.jpg.
		int iName=StringUtil.max(file.lastIndexOf('\\'),file.lastIndexOf('/'))+1;
		final int iEnd=file.indexOf('-',iName);
		return iEnd<0?file.substring(iName):file.substring(iName,iEnd);
	}
	
	/**获取值名字：从末尾23个字符之前最后一个'-'开始(含'-')，没有则为""*/
	private  static final String getValueName(String file) {
		// The backward search starts at length minus 23, so a '-' inside the last 23 characters is
		// never found. For a 30-character name the search starts at index 7. A '-' found at index
		// 0 is reported but still used.
		if(file==null||file.length()<23)
			StringUtil.excIndexO("file==null||file.length()<23: "+file);
		final int i=file.lastIndexOf('-', file.length()-23);
		if(i==0)
			StringUtil.printStackTrace();
		return i<0?"":file.substring(i);
	}


		/**
		 * 从file中获取缩略图路径
		 */
		public static final String getSmallFileFirstPath(String file){
			// Maps a high-resolution name to the stem of its thumbnail by turning the leading v
			// folder into s. Relative v1/a-b.jpg gives s1/a, short URL /v1/a-b.jpg gives /s1/a,
			// and full d:/p/v1/a-b.jpg gives d:/p/s1/a. A short URL already under /s is reported
			// and its stem is returned as is.
			if(file==null||file.isEmpty()){
				StringUtil.printStackTrace("输入了file是空.");
				return null;
			}else if(Config.isUrl(file)){
				StringUtil.printStackTrace("输入了url "+file);
				return null;
			}else{
				file=FileUtil.trimSymbols(file);
				// This runs before any branch, so every non-URL input goes through the
				// empty check in getFirstPath.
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
							return "/s"+firstPath.substring(2);
						}else {
							StringUtil.excIndexO("错误的文件裁剪路径 "+file);	
							return "/s"+firstPath.substring(2);
						}
					}else {//文件名
						if(file.charAt(0)=='v'||file.charAt(0)=='V'){//大图
							return "s"+firstPath.substring(1);
						}else {
							StringUtil.excIndexO("错误的文件裁剪路径 "+file);
							return "s"+firstPath.substring(1);
						}
					}
				}else{//文件路径
					int i=StringUtil.max(firstPath.lastIndexOf("/v") ,firstPath.lastIndexOf("\\v"));
					// A full path with no /v or \\v folder puts the thumbnail in an s/ folder
					// under FileUtil.getDirectory(file), named by getFirstName of the file.
					if(i<0){
						StringUtil.printStackTrace("输入是文件不是高分辨率图路径,需文件夹是在\"/v.../\" "+file);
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
			// Returns the part of a path from its image folder on. A short URL /v1/a.jpg loses its
			// leading '/'. A relative name starting with v or s is returned whole. A full path is
			// cut after its last /v, \\v, /s or \\s, so d:/p/v1/a.jpg gives v1/a.jpg and
			// d:/shop/x.jpg gives shop/x.jpg.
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
    /**
     * Splits at the same '-' that getValueName finds and returns the part before it and the part
     * from it on. A 25-character name ab- followed by 22 characters is searched from index 2,
     * giving ab and the rest starting with '-'. With no such '-', the second part is "".
     */
    private static final String[] splitKV(String file)
    {
        if(file==null || file.length()<23)
            StringUtil.excIndexO("file==null||file.length()<23: " + file);
        int i = file.lastIndexOf('-', file.length()-23);
        if(i==0) StringUtil.printStackTrace();
        return i<0?new String[]{file,""}:new String[]{file.substring(0,i), file.substring(i)};
    }
 
    /**
     * A file info string is the main file followed by "+key=value" pairs. Everything from the
     * first '+' on is kept, and the part before it is replaced; an entry without '+' is only a
     * file name and is replaced whole. A null file is reported and treated as "".
     */
    private static final String putFile(String fileInfo,String file)
    {
        if(file==null)
        {
            file = "";
            StringUtil.printStackTrace("file==null.");
        }
        else if(!file.isEmpty())
            checkFile(file);
        // An empty file name skips checkFile. putFile(a.jpg+s=b.jpg, "") therefore leaves
        // +s=b.jpg, the same shape clearFile produces, and getMainFile reads it back as no file.
        if(fileInfo==null||fileInfo.isEmpty())
            return file;
        int i = fileInfo.indexOf('+');
            StringBuilder sb = new StringBuilder(file.length()+3+fileInfo.length());
            // putFile(a.jpg+s=b.jpg, c.jpg) gives c.jpg+s=b.jpg. The builder is sized for both
            // strings plus a little slack.
            return i<0?file:sb.append(file).append(fileInfo,i,fileInfo.length()).toString();
    }  
 
    /**
     * A null source means removal: the U key is cleared through clearSrc. A non-null source must
     * be a URL or a relative path and is stored as Config.agm.encrSrc returns it; getSrc reads it
     * back through decrSrc.
     */
    private static final String putSrc(String fileInfo,String src)
    {
        if(src==null)
        {
            StringUtil.printStackTrace("src==null.");
            return clearSrc(fileInfo);
        }
        if(src.isEmpty())
            StringUtil.excIndexO("src.isEmpty().");
        checkSrcOrSimplePath(src);
        return StringUtil.putKeyValue(fileInfo, '+','=',"U",Config.agm.encrSrc(src));
    }
    
    /**
     * The thumbnail is stored under key s as a checked relative path, without the encrSrc step
     * used for sources. null clears the key instead.
     */
    private static final String putSmallFile(String fileInfo,String smallFile)
    {
        if(smallFile==null)
        {
            StringUtil.printStackTrace("smallFile==null.");
            return clearSmallFile(fileInfo);
        }
        if(smallFile.isEmpty())
            StringUtil.excIndexO("smallFile.isEmpty().");
        checkFile(smallFile);
        return StringUtil.putKeyValue(fileInfo, '+','=',"s",smallFile);
    }    
    
    /**
     * Same as putSrc for key u, the thumbnail's own source: null clears it and an empty value is
     * passed to excIndexO.
     */
    private static final String putSmallSrc(String fileInfo,String src)
    {
        if(src==null)
        {
            StringUtil.printStackTrace("src==null.");
            return clearSmallSrc(fileInfo);
        }
        if(src.isEmpty())
            StringUtil.excIndexO("src.isEmpty().");
        checkSrcOrSimplePath(src);
        return StringUtil.putKeyValue(fileInfo, '+','=',"u",Config.agm.encrSrc(src));
    }
 
    /**
     * Drops the leading file name and keeps the +key=value tail. a.jpg+s=b.jpg gives +s=b.jpg, and
     * a bare a.jpg gives "". getMainFile then finds nothing before '+' and returns null.
     */
    private static final String clearFile(String fileInfo)
    {
        int i = fileInfo.indexOf('+');
        return i<0?"":fileInfo.substring(i);
    }
    private static final String clearSrc(String fileInfo)
    {
        return clearKey(fileInfo,"U");
    }
    private static final String clearSmallFile(String fileInfo)
    {
        return clearKey(fileInfo,"s");
    }
    private static final String clearSmallSrc(String fileInfo)
    {
        return clearKey(fileInfo,"u");
    }
    /**
     * A null or empty info yields null rather than the empty input, so callers that store the
     * result may store null.
     */
    private static final String clearKey(String fileInfo,String key)
    {
        return fileInfo==null||fileInfo.isEmpty()?null:
            StringUtil.removeKey(fileInfo,'+','=',key); 
    }


    
    static final String getInfo(String infoArray,int index)
    {
        // Returns one element of a ','-separated list without splitting it. On a,b,c, index 1
        // gives b and index 2 gives c (the scan reaches i=4 and finds no further comma). Index 3
        // gives null. On "" only index 0 returns "", and a negative index or a null list gives
        // null with a report.
        if(index < 0)
        {
            StringUtil.printStackTrace("index="+index);
            return null;
        }
        if(infoArray == null)
        {
            StringUtil.printStackTrace("infoArray==null||infoArray.isEmpty()."+infoArray);
            return null;
        }
        if(infoArray.isEmpty())
            return index==0?"":null;
        int i = 0;
        int i2 = infoArray.indexOf(',', i);
        // Each pass moves i to the start of the next element and stops early once no comma
        // follows, so a list without a comma has no element past 0. The count left in index then
        // decides whether the element was reached.
        while(i2 >= 0 && index-- > 0)
        {
            i = i2+1;
            i2 = infoArray.indexOf(',', i);
            if(i2<0)
                break;
        }
        if(index<=0)
        {
            return i2<0?infoArray.substring(i):infoArray.substring(i,i2);
        }
        else
            return null;
    }
    /**
     * Replaces one element and keeps its neighbours and commas: putInfo(a,b,c, 1, x) gives a,x,c.
     * An info holding ',' or a missing index returns the list unchanged, and an empty list returns
     * info alone whatever the index.
     */
    static final String putInfo(String infoArray,int index,String info)
    {
        if(index < 0)
        {
            StringUtil.printStackTrace("index="+index);
            return infoArray;
        }
        if(info.indexOf(',')>=0)
        {
            StringUtil.printStackTrace("添加的单个文件信息info 含有非法字符',' "+info);
            return infoArray;
        }
        if(infoArray == null || infoArray.isEmpty())
            return info;
        int i = 0;
        int i2 = infoArray.indexOf(',', i);
        int ib = index;
        // As in getInfo, a list without a comma has no element past 0.
        while(i2 >= 0 && index-- > 0)
        {
            i = i2+1;
            i2 = infoArray.indexOf(',', i);
            if(i2<0)
                break;
        }
        if(index<=0)
        {
            info = infoArray.substring(0,i)+info;
            return i2<0?info:info+infoArray.substring(i2);
        }
        else
        {
            StringUtil.printStackTrace("输入的infoArray 不存在索引["+ib+"] "+infoArray);
            return infoArray;
        }
    }
    /**
     * Appends one entry, file+U=source+s=thumbnail, to sbs. Every part is validated before the
     * lock is taken, and null or empty parts are left out. Nothing in sbs is cleared first, so
     * callers pass an empty builder, as setPreviewMainFileInfo does with sbsV.clearR().
     */
    static final StringUtil.StringBuilderSimple putInfo(StringUtil.StringBuilderSimple sbs,String file,String urlSrc,String smallFile)
    {
        if(file!=null && !file.isEmpty())
            file = checkFile(file);
        if(urlSrc!=null && !urlSrc.isEmpty())
            urlSrc = checkSrcFullPath(urlSrc);
        if(smallFile!=null && !smallFile.isEmpty())
            smallFile = checkFile(smallFile);
        synchronized (sbs)
        {
            if(file != null && !file.isEmpty())
                sbs.append(file);
            if(urlSrc != null && !urlSrc.isEmpty())
            {
                sbs.append('+');
                sbs.append("U");
                sbs.append('=');
                // cpr runs before the URL test, so whether the source is written with
                // appendEncrypt depends on the form cpr returns; other forms are appended as they
                // are.
                urlSrc = Config.agm.cpr(urlSrc);
                if(Config.isUrl( urlSrc ))
                    sbs.appendEncrypt(urlSrc, speCA_Cell);
                else
                    sbs.append(urlSrc);
            }
            if(smallFile != null && !smallFile.isEmpty())
            {
                sbs.append('+');
                sbs.append("s");
                sbs.append('=');
                sbs.append(smallFile);
            }
        }
        return sbs;
    }
 
    /**
     * Returns the trimmed text before the first '+': a.jpg+s=b.jpg gives a.jpg. Null or empty
     * info, or an empty part before '+', gives null. Non-empty info shorter than 4 characters is
     * passed to excIndexO.
     */
    static final String getMainFile(String fileInfo)
    {
        if(fileInfo==null||fileInfo.isEmpty())
            return null;
        if(fileInfo.length()<4)
            StringUtil.excIndexO("无效内容 "+fileInfo);
        int i = fileInfo.indexOf('+');
        String f = i<0?fileInfo:fileInfo.substring(0,i);
        if(f==null||f.isEmpty()) return null;
        return FileUtil.trimSymbols(f);
    }
    /**
     * Info shorter than 6 characters is treated as having no thumbnail. Otherwise the s value is
     * read through getValue, and an empty value also gives null.
     */
    static final String getSmallFile(String fileInfo)
    {
        
        if(fileInfo==null || fileInfo.length()<6)
            return null;

        String f = getValue(fileInfo,"s");
        if(f==null||f.isEmpty()) return null;
        return FileUtil.trimSymbols(f);
    }
    /**
     * Reads key U and hands the raw value, which may be null, to Config.agm.decrSrc. That matches
     * the encrSrc step in putSrc.
     */
    private static final String getSrc(String fileInfo)
    {
        if(fileInfo==null|| fileInfo.length()<3)
            return null;
        return Config.agm.decrSrc(getValue(fileInfo,"U"));
    }
    private static final String getSmallSrc(String fileInfo)
    {
        if(fileInfo==null|| fileInfo.length()<3)
            return null;
        return Config.agm.decrSrc(getValue(fileInfo,"u"));
    }

    /**
     * An entry counts as in use unless its i value starts with a letter other than t or T. Null or
     * empty info, a missing key or an empty value all count as in use, while f does not. The value
     * first passes through StringUtil.decrypt using the shared sbsV.
     */
    private static final boolean getIsUse(String fileInfo)
    {
        if(fileInfo==null||fileInfo.isEmpty())
            return true;
        String s = StringUtil.decrypt(sbsV, StringUtil.getValue(fileInfo,'+','=',"i"));
        if(s != null && !s.isEmpty() )
        {
            char c = s.charAt(0);
            return c=='t'||c=='T';
        }
        else return true;
    }

    /**
     * Shared lookup for +key=value entries, splitting on '+' and '='. Info shorter than 3
     * characters yields null, matching the guards in getSrc and getSmallSrc.
     */
    private static final String getValue(String fileInfo,String key)
    {
        return fileInfo==null||fileInfo.length()<3?null:StringUtil.getValue(fileInfo,'+','=',key);
    }

    

    /**
     * Reads fileSrc with the 240, 240 size arguments and writes a thumbnail at the stem given by
     * getSmallFileFirstPath. On success it stores the written file's last name part in
     * result.fileS. fileS is cleared first, so a failed write or an IOException, which is printed
     * and returned as false, leaves it null.
     */
    private static final boolean generateThumbnail(File fileSrc, PreviewFileInfo result)
    {
        if(fileSrc==null)
            StringUtil.excIndexO("fileSrc=null.");
        if(!fileSrc.exists())
            StringUtil.excIndexO("原图不存在 "+fileSrc);
        if(result==null)
            StringUtil.excIndexO("result==null.");
        if(result!=null)
            result.fileS = null;
        try
        {
            String firstPath = getSmallFileFirstPath(fileSrc.toString());
            synchronized (imageFileInfo)
            {
                imageFileInfo.read(fileSrc, 240, 240);
                if(imageFileInfo.writeAppend_ValueName_FileLen(firstPath,".jpg"))
                {
                    result.fileS = imageFileInfo.getLastPartName();
                    return true;
                }
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Relative-result form: src must be a full path or a URL, and the build then runs with
     * isReturnFullPath false.
     */
    private static final String buildSmallPreviewFile(String srcFile,String resultLasttPath) throws IOException
    {
        return (srcFile = inspecSrcFullPath(srcFile))==null?null:buildSmallPreviewFile(srcFile,resultLasttPath,false);
    }
    private static final String buildSmallPreviewFile(ImageComponent.ImageFileInfo ifi,String resultLasttPath) throws IOException
    {
        return buildSmallPreviewFile(ifi,resultLasttPath,false);
    }
    /**
     * Sources shorter than 5 characters are refused. The source is loaded into the shared reader
     * with the 240, 240 arguments and handed to the ImageFileInfo form, and the lock stays held
     * until that write ends. The nested synchronized on the same object re-enters it.
     */
    private static final String buildSmallPreviewFile(String src,String resultLasttPath, boolean isReturnFullPath) throws IOException
    {
        if(src==null||src.length()<5)
        {
            StringUtil.printStackTrace("src是空 "+src);
            return null;
        }
        if(  (src=inspecSrcFullPath(src))==null  )
            return null;
        synchronized (imageFileInfo)
        {
            return buildSmallPreviewFile(imageFileInfo.read(src, 240, 240),resultLasttPath,isReturnFullPath);
        }
    }
    /**
     * resultLasttPath is the thumbnail stem relative to Config.savepathFast. A full path gives
     * null, and a name whose last segment already carries a '-' is cut back by getFirstPath, so
     * s1/a-b.jpg becomes s1/a. The written name is returned relative unless isReturnFullPath asks
     * for getResultFile.
     */
    private static final String buildSmallPreviewFile(ImageComponent.ImageFileInfo ifi,String resultLasttPath, boolean isReturnFullPath) throws IOException
    {
        resultLasttPath = FileUtil.trimSymbols(resultLasttPath);
        
        if(Config.isFileFullPath(resultLasttPath))
        {
            StringUtil.printStackTrace("不能是全路径"+resultLasttPath);
            return null;
        }
        
        int i = resultLasttPath.lastIndexOf('-');
        if(i>0 && resultLasttPath.lastIndexOf('/')<i)
        {
            StringUtil.printStackTrace("不能包含全文件名"+resultLasttPath);
            resultLasttPath = getFirstPath(resultLasttPath);
        }
        synchronized (ifi)
        {
            // When narrow(240, 240) returns false and the loaded source already lies in the fast
            // store, that source is logged as an existing thumbnail and returned instead of
            // writing a copy.
            boolean isNarrow = ifi.narrow(240, 240);
            if(!isNarrow)
            {
                String src = FileUtil.trimSymbols(ifi.getSrcFile());
                if(src.startsWith(Config.savepathFast))
                {
                    String fResult = isReturnFullPath?src:src.substring(Config.savepathFast.length());
                    Config.log.warn("已是缩略图 [w",ifi.getSrcWidth()," h",ifi.getSrcHeight(),"] ", fResult);
                    StringUtil.printStackTrace();
                    return fResult;
                }
            }
            // Writes into Config.savepathFast under the stem. A result that does not end in .jpg
            // or .png is reported but still returned, and a failed write returns null.
            if(ifi.writeAppend_ValueName_FileLen(Config.savepathFast,resultLasttPath,".jpg"))
            {
                String fResult = FileUtil.trimSymbols(isReturnFullPath?ifi.getResultFile():ifi.getLastPartName());
                Config.log.warn(isNarrow?"创建缩略图 ":"写入文件 ", ifi.getSrcFile()," -> ",fResult);
                if(fResult.indexOf(".jpg")!=fResult.length()-4 && fResult.indexOf(".png")!=fResult.length()-4 )
                    StringUtil.printStackTrace("文件名错误 "+fResult);
                return fResult;
            }
            else
                return null;
        }
    
    }
    /**
     * Finds an existing thumbnail for a relative high-resolution name by listing names at the
     * thumbnail stem that start with the file's first '-' field. A single match is returned
     * relative to savepath. With several, the one getAlike finds most like the file's dHash
     * (threshold 90) is kept and the rest are deleted.
     */
    public static final String searchSmallFile(String savepath,String file)
    {
        if(file==null||file.length()<3)
        {
            StringUtil.printStackTrace("文件名是空 "+file);
            return null;
        }
        if(Config.isUrl(file)||Config.isFileFullPath(file=FileUtil.trimSymbols(file)))
        {
            StringUtil.printStackTrace("文件名不正确,需是本地裁剪路径 "+file);
            return null;
        }
        
        savepath = FileUtil.trimSymbols(savepath);
        
        String firstName = GoodsCell.getSmallFileFirstPath(savepath+file);

        // The first '-' field of the name (index 0 from getNameValue) plus '-' narrows the listing
        // to names that share that field.
        String np_index = StringUtil.getNameValue(file,'-',0);
        List<Path> fbList = FileUtil.getFileFromName( firstName,np_index+"-" );
        if(fbList.isEmpty())
            return null;
        if(fbList.size()!=1)// 保留最相近的图，如果确认无相近图，删除所有
        {
            Config.log.warn("存在 "+fbList.size()+"个缩略图文件 "+fbList.toString());
            String dhashMainStr;
            if((dhashMainStr=ImageComponent.ImageFileInfo.getDHashChar64_FromFileName(file))==null)
            {
                for(Path f:fbList)
                    f.toFile().delete();
            }
            else
            {
                PreviewFileInfo[] pfa = ProductYifu.previewFileArray;
                savepath = FileUtil.trimSymbols(savepath);
                synchronized(pfa)
                {
                    int size = fbList.size();
                    // Candidates beyond the 120 slots of previewFileArray are deleted before the
                    // comparison, so at most 120 are compared.
                    for(int i=pfa.length;i<size;++i)
                        fbList.get(i).toFile().delete();
                    size = StringUtil.min(size,pfa.length);
                    for(int i=size;i-->0;)
                    {
                        PreviewFileInfo pf = pfa[i];
                        if(pf==null)
                            pfa[i] = pf = new PreviewFileInfo();
                        pf.isUse=true;
                        // Slot names are stored relative to savepath, the same base that is handed
                        // to getAlike.
                        pf.file=FileUtil.trimSymbols(fbList.get(i).toFile().toString()).substring(savepath.length());
                    }
                    String sf = ImageComponent.getAlike(dhashMainStr, 90, pfa, size, savepath,null);
                    if(sf!=null)
                    {
                        // Every candidate whose relative name does not end with the chosen name is
                        // deleted, which leaves only the match on disk.
                        for(int i=size;i-->0;)
                            if(!pfa[i].file.endsWith(sf))
                                fbList.get(i).toFile().delete();
                        return sf;
                    }
                    else
                    {   
                        for(int i=size;i-->0;)
                            fbList.get(i).toFile().delete();
                    }
                }
            }
            // Every candidate was deleted, so there is no thumbnail to return.
            return null;
        }
        // With exactly one match, its path must lie under the trimmed savepath; that prefix is cut
        // off to give the relative result.
        file = FileUtil.trimSymbols(fbList.get(0).toString());
        if(!file.startsWith(savepath))
            StringUtil.excIndexO("返回的路径有误,不是在指定的路径内 "+savepath+" "+file );
        return file.substring(savepath.length());
    }
    
    
    
    /**
     * Base record of one image entry: clear() resets it to no file and in use, the same default
     * that getIsUse gives a missing i key.
     */
    public static class FileInfo
    {
        public String file;
        public boolean isUse;
        public void clear()
        {
            file=null;
            isUse=true;
        }
    }
    /**
     * Adds the source url, filled from the U value of an entry by getFileInfo and
     * getFileInfoArray.
     */
    public static class UrlFileInfo extends FileInfo
    {
        public String url;
        public UrlFileInfo(){}
        public UrlFileInfo(String file,String url)
        {
            this.file=file;
            this.url=url;
        }
        @Override
        public void clear()
        {
            super.clear();
            url=null;
        }
    }
    
    /**
     * One parsed preview entry: file is the high-resolution relative name, fileS the thumbnail
     * from s, url the source from U and smallSrc the thumbnail source from u. ProductYifu.getInfo
     * writes them back in that order.
     */
    public static class PreviewFileInfo extends UrlFileInfo
    {
        public String fileS;
        public String smallSrc;
        
        /**
         * Returns fileS even when that file is missing; the absence is only logged, so a non-null
         * result does not prove the file exists.
         */
        public String getSmallPreviewFile()
        {
            if(fileS==null||fileS.isEmpty())
            {
                StringUtil.printStackTrace("fileS是空 "+fileS);
                return null;
            }
            if(!isFileExists(fileS))
                Config.log.err3("文件不存在 "+fileS);
            return fileS;
        }
        /**
         * Regenerates the thumbnail from file when fileS is missing, 4 characters or shorter, or
         * absent on disk. It returns true whenever it tried, even if the build failed and fileS
         * stayed null, and false when fileS was already usable. readFileList uses true to rewrite
         * or clear the entry's s key.
         */
        public boolean isCreateSmallPreviewFile()
        {
           if(fileS==null || fileS.length()<=4 || !isFileExists(fileS))
           {
               if(file==null||file.isEmpty())
                   StringUtil.excIndexO("fileS==null&file==null.");
               File f = new File(Config.savepath+file);
               if(!f.exists())
                   StringUtil.excIndexO("缩略图fileS=null或不存在, 和原图file不存在 "+file);
               if(GoodsCell.generateThumbnail(f,this))
                   Config.log.warn("由高分辨率图 生成缩略图 ",fileS);
               return true;
           }
           return false;
        }
        /**
         * Like getSmallPreviewFile for the high-resolution file: a missing file is logged but the
         * name is still returned.
         */
        public String getHighResolPreviewFile()
        {
            if(file==null||file.isEmpty())
            {
                StringUtil.printStackTrace("file是空 "+file);
                return null;
            }
            if(!isFileExists(file))
                Config.log.err("文件不存在 ",file);
            return file;
        }
        
        public long getImageFileSizeKb()
        {
            return FileUtil.getFileSizeKb(file);
        }
        @Override
        public String toString()                {return toString(new StringBuilder(200));}
        /**
         * Appends to the caller's builder and returns its whole content, so text already in sb
         * becomes part of the result.
         */
        public String toString(StringBuilder sb)
        {
            sb.append("缩略图 " ).append(fileS)
              .append(", 高分辨率图 ").append(file);
            sb.append(", isUse=").append(isUse);
            return sb.toString();
        }
        /**
         * Resets every field directly, covering what super.clear() resets plus fileS and smallSrc.
         */
        @Override
        public void clear()
        {
            file=null;
            fileS = null;
            url=null;
            smallSrc=null;
            isUse=true;
        }
    }
    public static class DownloadFileInfo extends PreviewFileInfo
    {
        public long dhash;
        
        @Override
        public void clear()
        {
            super.clear();
            dhash=0;
        }
    }
    
    /**
     * One source listing of a product: its url, a price, the shop it belongs to and an article
     * number. It is stored as ul=...+aN=...+si=...+u=T or F+p=hex, and a product keeps its
     * listings ','-separated in the ur field.
     */
    public static class GoodsInfo implements InterfacePub.SetStringInterface
    {
        
        private String url;
        public int price;
        public ShopInfor si;
        public GoodsInfo(){}
        /**
         * url must be at least 5 characters; a shorter one is passed to excIndexO. The shop is
         * stored but not told about this listing; ProductYifu's constructor does that
         * registration.
         */
        public GoodsInfo(String url,ShopInfor si)
        {
            if(url==null||url.length()<5)
                StringUtil.excIndexO("url=null|url.length()<5.");
            this.url=url;
            this.si = si;
        }
        public String url()
        {
            return url;
        }
        
        private String articleNo;
        public void setArticleNo(String s)
        {
            articleNo = s;
        }
        public final String getArticleNo()
        {
            return articleNo; 
        }
        
        
        public boolean isUse;
        
        /**
         * Rebuilds result from a ','-separated set while holding its lock. The list is emptied,
         * each part is parsed by set, and each listing that names a shop is added to that shop's
         * map under its url, pointing at py. The trailing ',' written by getSet yields no extra
         * part, because String.split drops trailing empty strings.
         */
        public  static void newList(String set,ProductYifu py,ListFast.ArrayListFast<GoodsInfo> result)
        {
            if(py==null)
                StringUtil.excIndexO("py==null.");
            String[] sa = set.split(",");
            synchronized (result)
            {
                result.setSize(0);
                for(String s:sa)
                {
                     GoodsInfo gi = new GoodsInfo();
                     gi.set(s,null);
                     result.add(gi);
                     if(gi.si!=null)
                         gi.si.add(gi.url,py);
                }
            }
        }
        /**
         * Writes every listing followed by ',', so a non-empty list always ends with ','; newList
         * reads that form back.
         */
        public static  StringUtil.StringBuilderSimple getSet(StringUtil.StringBuilderSimple sbs,List<GoodsInfo> list)
        {
            synchronized (list)
            {
                for(GoodsInfo gi:list)
                    gi.getSet(sbs).append(',');
                return sbs;
            }
        }
        /**
         * Text values go through appendEncrypt with speCA_Cell so a '+' or '=' inside a url cannot
         * break the pair split in set. A missing shop is written as an empty value, which set
         * reads back as null. The price is written in hex.
         */
        public @Override StringUtil.StringBuilderSimple getSet(StringUtil.StringBuilderSimple sbs)
        {
            return sbs.append("ul=").appendEncrypt(url,GoodsCell.speCA_Cell)
                      .append("+aN=").appendEncrypt(articleNo,GoodsCell.speCA_Cell)
                      .append("+si=").appendEncrypt(si==null?"":si.url,GoodsCell.speCA_Cell)
                      .append("+u=").append(isUse?'T':'F')
                      .append("+p=").appendHex(price);
        }
 
        public @Override boolean set(String set, InterfacePub.OperationStrSBooleanInterface opi)
        {
            //  p for price
            String[][] kva=StringUtil.getKeywordsValues(set,'+','=');
            // Pairs are applied in order, so a later duplicate key wins. Afterwards the url is
            // required: one shorter than 5 characters is passed to excIndexO, and the result is
            // true only for a non-empty url. The shop is looked up by its url through
            // Config.agm.getShop.
            for(int i=0, len=kva.length; i!=len; ++i)
            {
            	String[] kv=kva[i];
            	switch(kv[0])
                {
                    case "p":
                        price = StringUtil.hexToInt(kv[1]);
                        break;
                    case "u":
                        // Only the first character decides in-use: T or t means in use and
                        // anything else means not; getSet writes T or F.
                        char c = kv[1].charAt(0);
                        isUse= ( c=='t'||c=='T' );
                        break;
                    case "si":
                        String s1 = StringUtil.decrypt(kv[1]);
                        si= s1==null||s1.isEmpty()?null:Config.agm.getShop(s1);
                        break;
                    case "aN":
                        articleNo = StringUtil.decrypt(kv[1]);
                        break;
                    case "ul":
                        url = StringUtil.decrypt(kv[1]);
                        break;
                    default:
                    	StringUtil.printStackTrace("无法识别的内容:"+kv[0]+" "+kv[1]+" "+set);
                }
            }
            if(url==null||url.length()<5)
                StringUtil.excIndexO("url=null|url.length()<5.");
            return url==null||url.isEmpty()?false:true;
        }

    }

	/**
	 * One style of a product: a list of colours and, for each colour, sizes with one price each,
	 * so sizeA[c][k] sells at priceA[c][k]. It is stored as
	 * sty=name+color=c:colour&s:size&p:hex&s:size&p:hex+color=..., which set parses back.
	 */
	public static final class StyleYifu implements SetStringInterface {
		String style;
		String[] colourA;
		String[][] sizeA;
		int[][] priceA;
		StyleYifu(){}
		/**
		 * Each colour gets its own copy of sizeArray and a price row filled with price. Two
		 * colours and three sizes give two size arrays and two rows of three equal prices.
		 */
		StyleYifu(String style,int price,
				String[] sizeArray,String... colourA){
			this.style=style;
			this.colourA=colourA.clone();
			final int lenC=colourA.length;
			sizeA=new String[lenC][];
			priceA=new int[lenC][];
			for(int i=0;i!=lenC;++i){
				sizeA[i]=sizeArray.clone();
				int lenSize=sizeArray.length;
				priceA[i]=new int[lenSize];
				while(lenSize--!=0)
					priceA[i][lenSize]=price;
			}
		}
		/**
		 * Switches to one price per colour: style is cleared, each colour gets 5 empty size slots
		 * and only slot 0 of each price row is set. The price rows are reused when the colour
		 * count is unchanged, so their other 4 slots keep earlier values. colourA is kept as the
		 * caller's array, not a copy.
		 */
		public void set(String[] colourA,int[] priceA){
			if(colourA.length!=priceA.length)
				excIndexO("colourA.length "+colourA.length+
					" != priceA.length "+priceA.length);
			style=null;
			this.colourA=colourA;
			final int lenC=colourA.length;
			sizeA=new String[lenC][5];
			if(this.priceA==null||this.priceA.length!=lenC)
				this.priceA=new int[lenC][5];
			int i=lenC;
			while(i--!=0)
				this.priceA[i][0]=priceA[i];
		}
		public String getStyle(){return style;}
		public String[] getColourArray(){return colourA;}
		public String[] getSizeArray(int colourIndex){
			return sizeA[colourIndex];}
		public int[] getPriceArray(int colourIndex){
			return priceA[colourIndex];}
		@Override public String toString(){
			return getSet(null).toString();
		}
		/**
		 * The loop writes the first colour without a leading '+' and returns right after the last,
		 * so colours are joined by '+' with no trailing one. ensureSpace reserves 64 characters
		 * per colour.
		 */
		@Override public StringBuilderSimple getSet(StringBuilderSimple sbs){
			final int lenColour=colourA.length;
			if(sbs==null)sbs=new StringBuilderSimple(lenColour<<6);
			else sbs.ensureSpace(lenColour<<6);
			sbs.append("sty=").append(style).append('+');
			for(int i=0;;){
				sbs.append("color=c:").append(colourA[i]);
				String[] sa=sizeA[i];
				int[] pa=priceA[i];
				if(sa!=null&&pa!=null){
					int jn=sa.length;
					for(int j=0;j!=jn;++j)
						sbs.append("&s:").append(sa[j]).append("&p:").
							appendHex(pa[j]);
				}
				if(++i==lenColour)return sbs;
				sbs.append('+');
			}
		}
		/**
		 * Expects sty first and then one color pair per colour, so pair i fills colour slot i-1,
		 * which is why the arrays have kva.length-1 entries. Inside a colour, c comes first and
		 * each size and price sit at j=1,2 then 3,4, so slot (j-1)/2 maps j=3 and j=4 both to 1.
		 * Empty values are skipped.
		 */
		public boolean set(String set,OperationStrSBooleanInterface opi){
			String[][] kva=getKeywordsValues(set,'+','=');
			colourA=new String[kva.length-1];
			sizeA=new String[kva.length-1][];
			priceA=new int[kva.length-1][];
			final int len=kva.length;
			for(int i=0;i!=len;++i){
				String[] kv=kva[i];
				if(kv[1].isEmpty())continue;
				switch(kv[0]){
				case "sty":style=kv[1];break;
				case "color":
					String[][] cspA=getKeywordsValues(
						kv[1],'&',':');//颜色:[尺码:价格]
					final int index=i-1,jn=cspA.length;
					String[] sizeArray=new String[jn>>1];
					int[] priceArray=new int[jn>>1];
					sizeA[index]=sizeArray;
					priceA[index]=priceArray;
					for(int j=0;j!=jn;++j){
					kv=cspA[j];
					switch(kv[0]){
					case "c":
						colourA[index]=kv[1];break;
					case "s":
						sizeArray[(j-1)/2]=kv[1];break;
					case "p":
						priceArray[(j-1)/2]=hexToInt(kv[1]);break;
					default:if(opi==null||opi.process(kv[0],kv[1]))
						new java.lang.IndexOutOfBoundsException(
							"["+i+"]["+j+"]无法识别的内容:"+kv[0]+
							" "+kv[1]+" "+set).printStackTrace();
					}
					}
					break;
				default:StringUtil.printStackTrace(
					"["+i+"]无法识别的内容:"+kv[0]+" "+kv[1]+" "+set);
				}
			}
			return true;
		}
	}
	/**
	 * Client-side view of a product: the core fields, counters and the ';'-separated record read
	 * by set and written by getSet and getSetActive. getContent caches up to 5 text forms in
	 * contentList, built on demand by updateContent, whose base version here only calls excIndexO.
	 */
	public static abstract class ProductYifuClient implements
		GetIntInterface,SetStringInterface,ContentListInterface{
	public static final Color colorSaleOff=new Color(0xEF214A);
	public static final Color colorSale=new Color(0x5DE6AF);
	public static final Color colorStars=new Color(0xFFA722);
	int nP;//商品编号
	String name;//商品名
	String tag;//商品分类名称
	String goodsIntro;//商品简介
	int[] classifA;//商品目录A
	StyleYifu[] styleArray;//商品样式列表
	int priceSell;//售价
	int priceOriginal;//原价
	int minServiceFee=14;//最低代发服务费
	int nStock;//库存
	int nSelling;//在网询列表数量
	int sellStatus;//状态
	long timeSell;//上架时间
	private int nSell;//销售数量
	private int nShow=0;//展示数量
	private int nViews;//点击次数
	private int nFavorites;//收藏次数
	private int evaluate=5;//评分
	long timeLastUpdate;//上次更新
	String previewMainFile;//首页主图
	String previewMain120File;//small小图
	String previewMain240File;//Img主图
	String[] previewFileA;//宣传图片
	String[] preview120FileA;//small宣传图片
	String goodsDetailContent;//详情内容
	public ProductYifuClient(int nP){this.nP=nP;}
	@Override public int getInt(){return nP;}
	public final int nP(){return nP;}
	@Deprecated public final long getGoodsId(){return nP;}
	@Deprecated public final long getGoodsId_incremShowCount(){
		incremShowCount();return nP;
	}
	public final String name(){return name;}
	@Deprecated public final String getGoodsName(){return name;}
	@Deprecated public final String getTag(){return tag;}
	public final String getGoodsIntro(){return goodsIntro;}
	/**
	 * Returns the first entry of classifA; set makes sure at least one entry exists by replacing a
	 * missing or empty array with a single 0.
	 */
	public final long getGoodsCategoryId(){return classifA[0];}
	@Deprecated public final int priceSell(){return priceSell;}
	public final int getSellingPrice(){return priceSell;}
	@Deprecated public final int priceOriginal(){return priceOriginal;}
	public final int getOriginalPrice(){return priceOriginal;}
	public abstract boolean isSell();
	public final int getGoodsSellStatus(){return sellStatus;}
	public final int getStockNum(){return nStock;}
	public final int getSellingCount(){return nSelling;}
	public final long getTimeSell(){return timeSell;}
	@Deprecated public final Date getUpdateTime(){return new Date(timeSell);}
	public int getSellCount(){return nSell;}
	public int getShowCount(){return nShow;}
	public void incremShowCount(){++nShow;}
	public int getViewsCount(){return nViews;}
	public void incremViewsCount(){++nViews;}
	/**
	 * Views per 100 shows, rounded half up by adding nShow/2 before dividing: 3 views over 8 shows
	 * gives (300+4)/8 = 38. With no shows the rate is 0.
	 */
	public int getClickRate(){
		return nShow==0?0:(nViews*100+nShow/2)/nShow;}
	public int getFavoritesCount(){return nFavorites;}
	public void incremFavoritesCount(){++nFavorites;}
	public final int getEvaluate(){return evaluate;}
	public int getMinServiceFee(){return minServiceFee;}
	public final String getPreviewMainFile(){return previewMainFile;}
	public final String getGoodsCoverImg(){return previewMain240File;}
	public final String getCoverImg120(){return previewMain120File;}
	public final String getCoverImg240(){return previewMain240File;}
	public final String[] previewFileA(){return previewFileA;}
	public final String[] preview120FileA(){return preview120FileA;}
	public final String getGoodsDetailContent(){return goodsDetailContent;}
	private final String[] contentList=new String[5];
	/**
	 * An out-of-range index returns a fixed JSON-like error text instead of throwing. A slot is
	 * built on first access using the builder from Config.agm.getThreadStringBuilder and then
	 * cached, and the updateContent* methods rebuild slots after changes.
	 */
	@Override public String getContent(int index){
		if(index<0||index>=contentList.length){
			System.err.println("ProductYifuClient.getContent(int):输入错误的索引"+index);
			return "{Err:{m:\"读取商品信息,输入错误的索引.索引范围0~"+(contentList.length-1)+"\",code:0004}}";
		}
		if(contentList[index]==null)
			updateContent(index,Config.agm.getThreadStringBuilder());
		return contentList[index];
	}
	protected void updateContentMain(){
		updateContent(0,Config.agm.getThreadStringBuilder());}
	protected void updateContentPreview(){
		updateContent(1,Config.agm.getThreadStringBuilder());}
	protected void updateContentDetail(){
		updateContent(2,Config.agm.getThreadStringBuilder());}
	/**
	 * contentList has 5 slots, but only slots 0 to 2 are rebuilt here.
	 */
	protected void updateContentAll(){
		for(int i=0;i!=3;++i)
			updateContent(i,Config.agm.getThreadStringBuilder());}
	protected void updateContent(int index,StringBuilder sb){
		excIndexO("需实现.");
	}
	/**
	 * Writes the ';'-separated record. Numbers are written in hex, times through appendChar64, and
	 * text through appendUnicode with speCA_Cell so a ';' or ',' inside text cannot split fields.
	 * Styles are joined by ',' with a trailing one, which set drops. Active counters and tL come
	 * last from getSetActive, followed by ';'.
	 */
	@Override public StringBuilderSimple getSet(StringBuilderSimple sbs){
		if(sbs==null)sbs=new StringBuilderSimple(3200);
		sbs.append("nP=").appendHex(nP)
			.append(";na=").appendUnicode(name,speCA_Cell)
			.append(";tg=").appendUnicode(tag,speCA_Cell)
			.append(";ir=").appendUnicode(goodsIntro,speCA_Cell)
			.append(";cA=").appendHex(classifA,'&');
		sbs.append(";sy=");
		if(styleArray!=null&&styleArray.length!=0){
			for(StyleYifu st:styleArray)
				st.getSet(sbs).append(',');}
		sbs.append(";pS=").appendHex(priceSell)
			.append(";pO=").appendHex(priceOriginal)
			.append(";mS=").appendHex(minServiceFee)//最低代发服务费
			.append(";iS=").appendHex(sellStatus)
			.append(";sT=").appendChar64(timeSell)
			.append(";dC=").appendUnicode(goodsDetailContent,speCA_Cell);
		return getSetActive(sbs).append(';');
	}
	/**
	 * tL is always the current time, so two calls produce different records even when nothing else
	 * changed.
	 */
	StringBuilderSimple getSetActive(StringBuilderSimple sbs){
		sbs.append(";nT=").appendHex(nStock)
			.append(";nS=").appendHex(nSell)
			.append(";nH=").appendHex(nShow)
			.append(";nV=").appendHex(nViews)
			.append(";nF=").appendHex(nFavorites)
			.append(";ev=").appendHex(evaluate)
			.append(";tL=").appendChar64(System.currentTimeMillis());
		return sbs;
	}
	/**
	 * Each field is split into key and value by split2, and later duplicates overwrite earlier
	 * ones. Keys owned by ProductYifu are passed to opi and only reported when opi is null. After
	 * parsing, nP must be positive, an empty classifA becomes one 0, and an original price below
	 * the selling price is raised to it. The content cache is rebuilt only when opi is null.
	 */
	@Override public synchronized boolean set(String set,OperationStrSBooleanInterface opi){
		final String[] sa=split(set,';');
		final int len=sa.length;
		for(int i=0;i<len;++i){
			if(sa[i].isEmpty())
				Config.log.err("set: 无法识别的内容"+len+"["+i+"] "+sa[i]);
			else{
			final String[] kv=split2(sa[i],'=');
				switch(kv[0]){
				case "nP":
					nP=hexToInt(kv[1]);break;
				case "na":
					name=unicodeToChar(kv[1]);break;
				case "tg":
					tag=unicodeToChar(kv[1]);break;
				case "ir":
					goodsIntro=unicodeToChar(kv[1]);break;
				case "cA":
					classifA=hexToIntArray(kv[1],'&');break;
				case "sy":
					String[] sya=split(kv[1],',');
					int lenSty=sya.length;
					// getSet leaves a ',' after the last style, so an empty last part is dropped
					// before the style array is sized.
					if(lenSty!=0&&sya[lenSty-1].length()==0)
						--lenSty;
					styleArray=new StyleYifu[lenSty];
					for(int j=0;j!=lenSty;++j){
						StyleYifu syf;
						styleArray[j]=syf=new StyleYifu();
						syf.set(sya[j]);
					}
					break;
				case "pS":
					priceSell=hexToInt(kv[1]);break;
				case "pO":
					priceOriginal=hexToInt(kv[1]);break;
				// These keys are stored by ProductYifu; set1 passes an opi that takes them, and
				// this class keeps none of their values.
				case "pSt":case "aN":case "aT":case "cI":case "uC":
				case "uU":case "se":
				case "p":
				case "ur":case "pF":case "mF":case "dF":case "tc":
				case "mO":
					//交给opi处理
					if(opi!=null)
						opi.process(kv[0],kv[1]);
					else StringUtil.printStackTrace(
						"无法识别的内容"+len+"["+i+"] "+kv[0]+" : "+kv[1]);
					break;
				case "mS":
					minServiceFee=hexToInt(kv[1]);break;
				case "iS":
					char c=kv[1].charAt(0);
					// A single letter means a flag: 't' or 'T' gives 0 and any other letter gives 1;
					// otherwise the value is read as hex (getSet writes -1 as "ffffffff").
					sellStatus=isCharEn(c)&&kv[1].length()==1?(c=='t'||c=='T'?0:1):
						hexToInt(kv[1]);
					break;
				case "sT":
					timeSell=getChar64ValueLong(kv[1]);break;
				case "nH":
					nShow=kv[1].isEmpty()?0:hexToInt(kv[1]);break;
				case "nT":
					nStock=hexToInt(kv[1]);break;
				case "nS":
					nSell=kv[1].isEmpty()?0:hexToInt(kv[1]);break;
				case "nF":
					nFavorites=kv[1].isEmpty()?0:hexToInt(kv[1]);break;
				case "nV":
					nViews=kv[1].isEmpty()?0:hexToInt(kv[1]);break;
				case "ev":
					evaluate=hexToInt(kv[1]);break;
				case "tL":
					timeLastUpdate=getChar64ValueLong(kv[1]);break;
				case "dC":
					goodsDetailContent=unicodeToChar(kv[1]);
					// An empty detail is replaced by an empty paragraph, so after parsing the
					// field is never "".
					if(goodsDetailContent.isEmpty())
						goodsDetailContent="<p></p>";
					break;
				default:
					if(opi==null||opi.process(kv[0],kv[1]))
						StringUtil.printStackTrace(
							"无法识别的内容"+len+"["+i+"] "+kv[0]+" : "+kv[1]);
				}
			}
		}
		if(nP()<=0)excIndexO("nP "+nP()+" <=0.");
		if(classifA==null||classifA.length==0)
			classifA=new int[1];
		// priceOriginal 0 with priceSell 1999 becomes 1999 without a report; 1500 against 1999 is
		// reported and also raised to 1999.
		if(priceOriginal<priceSell){
			if(priceOriginal==0){}else StringUtil.printStackTrace(
				"原价"+priceOriginal+" <售价"+priceSell);
			priceOriginal=priceSell;
		}
		if(opi==null)updateContentAll();
		if(nP>0)return true;
		else return false;
	}
	@Override public String toString(){
		StringUtil.printStackTrace();
		return null;
	}
}
	/**商品
	 * 每个商品属性
     * Manages a product's main preview file, its small thumbnail and their backups under
     * Config.savepath; the methods that change them lock the instance.
     */
	public static class ProductYifu
	extends ProductYifuClient implements GetStateInterface,
	SetStringInterface,ListenListInterface {
	/**
	 * Shared parse slots, 120 of them, filled from index 0 by getFileInfoArray and searchSmallFile
	 * while they hold its lock. When a slot exists past the last entry, its file is set to null as
	 * an end mark, and readFileList stops there.
	 */
	private static final PreviewFileInfo[] previewFileArray=
		new PreviewFileInfo[120];
	private static final ArrayListFast<PreviewFileInfo> previewBufferList=
		new ArrayListFast<>(8);

		/** 商品信息文字, 写法同 getContent 的错误信息: 0 主信息, 1 宣传图, 2 详情 */
		@Override
		protected void updateContent(int index, StringBuilder sb) {
			// Rebuilds one cached text while holding the builder's lock. Slot 0 holds name,
			// prices, status and the 240 cover, slot 1 the preview and thumbnail lists, and slot 2
			// the detail. Any other index returns before the cache is touched. Text values pass
			// through quote so they stay inside their quotes.
			synchronized(sb) {
				sb.setLength(0);
				sb.append("{np:").append(nP);
				if(index==0) {
					sb.append(",na:").append(quote(name)).append(",pS:").append(priceSell).append(",pO:").append(priceOriginal)
						.append(",iS:").append(sellStatus).append(",img:").append(quote(previewMain240File));
				}else if(index==1) {
					sb.append(",pF:[");
					if(previewFileA!=null)for(int i=0;i!=previewFileA.length;++i)
						sb.append(i==0?"":",").append(quote(previewFileA[i]));
					sb.append("],sF:[");
					if(preview120FileA!=null)for(int i=0;i!=preview120FileA.length;++i)
						sb.append(i==0?"":",").append(quote(preview120FileA[i]));
					sb.append(']');
				}else if(index==2) {
					sb.append(",dC:").append(quote(goodsDetailContent));
				}else return;
				super.contentList[index]=sb.append('}').toString();
			}
		}
		/**
		 * Escapes backslashes before quotes so the backslashes added for quotes are not doubled:
		 * the text a"b\ becomes "a\"b\\". A null value gives the bare word null.
		 */
		private static String quote(String s) {
			return s==null?"null":'"'+s.replace("\\","\\\\").replace("\"","\\\"")+'"';
		}
		
		/**高分辨率封面图
		 */
		public final  String getCoverImg800() {
			// Fills previewMainFile on first use from getMainPreviewHighResolFile, which can
			// generate files or queue a re-read. Later calls return the cached name even if that
			// file has since gone.
			if(previewMainFile==null) previewMainFile=getMainPreviewHighResolFile();
			return previewMainFile;
		}
	
		
		
		private long timeCreated;
		/**创建者*/
		private int createUser;
		/**更新者*/
		private int updateUser;
		/**访问及操作权限设置
		 */
		private int authority=0x85656000;
		/**解析后的归类信息
		 */
		private String classificationInfo;
		
		
		
		/**货物信息*/
		final ListFast.ArrayListFast<GoodsInfo> urlSrcList=new ListFast.ArrayListFast<GoodsInfo>(1);
		/**服务信息*/
		private String service;

		/**进价*/
		private int pricePurchase;
		
		/**最小交易量*/
		private int minOrderQuantity;
		/**商品信息集<br>
		 * 键值对以';'分隔, 键和值以'='分隔*/
		@Deprecated
		private String goodsSetStr;
		/**监听列表*/
		private ListFast.ArrayListFast<InterfacePub.ListenInterface> listenList;

		/**
		 * Runs the base parser with an opi that takes this class's keys. mF and pF are parsed into
		 * the preview fields, ur rebuilds urlSrcList and registers each listing with its shop, and
		 * the other keys fill plain fields. pSt, dF and aN are taken without action; dF stays
		 * readable through goodsSetStr. Unknown keys go to the caller's opi, or are reported when
		 * there is none.
		 */
		synchronized boolean set1(String set, InterfacePub.OperationStrSBooleanInterface opi) {

			// Because an opi is always passed, the base set skips its own updateContentAll, and
			// the rebuild runs once below after every key has been applied.
			super.set(set, new InterfacePub.OperationStrSBooleanInterface() {
	
				@Override
				public boolean process(String key, String value) {
					switch (key) {
					case "pSt":
					case "dF":
					case "aN":
						return false;
					case "uC":
						createUser=StringUtil.hexToInt(value);
						break;
					case "tc":
						timeCreated=StringUtil.getChar64ValueLong(value);
						break;
					case "aT":
						authority=StringUtil.hexToInt(value);
						break;
					case "uU":
						updateUser=StringUtil.hexToInt(value);
						break;
					case "mO":
						minOrderQuantity=StringUtil.hexToInt(value);
						break;
					case "p":
						pricePurchase = StringUtil.hexToInt(value);
						break;
					case "se":
						service=StringUtil.unicodeToChar(value);
						break;
					case "mF":
						initPreviewMainFileInfo(value);
						break;
					case "ur":
						GoodsInfo.newList(value,ProductYifu.this,urlSrcList);
						break;
					case "pF":
						initPreviewFileInfo(value);
						break;
					case "cI":
						classificationInfo=value;
						break;
					default:
						if(opi!=null) return opi.process(key, value);
						StringUtil.printStackTrace("无法识别的内容 "+key+" : " +value);
						return true;
					}
	
					return false;
				}
			});
			updateContentAll();
			if(super.nP>0) return true;
			return false;
		}
		
		/**备份 修改后的集*/
		synchronized void backupSet(String set){
			if(set!=null) {
				goodsSetStr=set;
				if(Config.jedis!=null&&nP>0) {
					// 以商品编号为键, 读取见 GoodsUtil.AllGoodsManager.readBackupSet
					try {
						synchronized(Config.jedis) {Config.jedis.set(String.valueOf(nP),set);}
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/**	readInfo 读取信息
		 * @return info string
		 */
		synchronized private final String readInfo() {
			// goodsSetStr is where mF, pF and dF are read from. When it is empty while the product
			// already has a main file or a detail, it is rebuilt from getSet and the event is
			// reported.
			if ((goodsSetStr==null||goodsSetStr.isEmpty())&&(previewMainFile!=null||goodsDetailContent!=null)){
				StringUtil.printStackTrace();
				goodsSetStr = getSet();
			}
		
			return goodsSetStr;
		}
		
		/**readPreviewMainFileInfo 读取预览主要文件信息
		 * @return Info
		 */
		final private String readPreviewMainFileInfo() {
			return readInfo("mF");
		}
	

		/**readPreviewFileInfo 读预览文件信息
		 * @return Info
		 */
		final String readPreviewFileInfo() {
			return readInfo("pF");
		}
	
		/**readDetailPictureFileInfo 读详细图片文件信息
		 * @return Info
		 */
		final private String readDetailPictureFileInfo() {
			return readInfo("dF");
		}

		/**读取集中的最后更新时间, 没有则为0*/
		static final long readTimeLastUpdate(String set) {
			// Reads tL from a full record and returns 0 when the field is absent.
			String v=readInfo(set,"tL");
			return v==null?0L:StringUtil.getChar64ValueLong(v);
		}

		/**
		 * Empty or missing stored info gives null. When the product nonetheless has preview
		 * fields, this is reported together with nP and goodsSetStr.
		 */
		private final String readInfo(String key) {
			String info=readInfo();
			if(info!=null&&!info.isEmpty()) return readInfo(info,key);
			if(previewMainFile!=null||previewFileA!=null) StringUtil.printStackTrace(nP+"#  info是空. "+goodsSetStr);
			return null;
		}
		/**
		 * Record fields are split by ';' and '=', while the values of mF, pF and dF use ',' and
		 * '+' inside; that is why those characters are refused in file names.
		 */
		public final static String readInfo(String set, String key) {
			return StringUtil.getValue(set, ';', '=', key);
		}
		
		/**保存预览主要文件信息
		 * @param info : info to goodsSetStr
		 */
		final private void savePreviewMainFileInfo(String info) {
			saveInfo("mF",info);
		}
	

		/**保存预览文件信息
		 * @param info : info to goodsSetStr
		 */
		final private void savePreviewFileInfo(String info) {
			saveInfo("pF",info);
		}
	
		/**保存详细图像文件信息
		 * @param info : info to goodsSetStr
		 */
		final private void saveDetailPictureFileInfo(String info) {
			saveInfo("dF",info);
		}
		
		/**保存信息
		 * @param key : key name
		 * @param value : info to goodsSetStr
		 */
		final synchronized  private void saveInfo(String key, String value) {
			// Changes to mF, pF, dF and iS pass through here. The key is replaced in goodsSetStr,
			// Config.isSave is set false, the record from getSet is backed up and the content
			// cache is rebuilt. getSet reads pF, dF and mF back from goodsSetStr, so the backup
			// already holds the new value.
			if(goodsSetStr==null||goodsSetStr.isEmpty())
				goodsSetStr=readInfo();
			goodsSetStr=StringUtil.putKeyValue(goodsSetStr, ';', '=', key, value);
			// Every save stamps the update time; the backed-up record (getSet) writes "tL" itself.
			timeLastUpdate=System.currentTimeMillis();
			Config.isSave=false;
			backupSet(getSet());
			updateContentAll();
		}

		
		
		
		/**
		 * 	
		无initialization 新货物实例
		 */
		public ProductYifu() {
			// Uses id -1 and no listing, so nothing is registered; the record is still backed up
			// in memory, but backupSet skips Config.jedis because nP is not positive.
			this(-1, null, null,-1);
		}
		public ProductYifu(int id, String name,String urlSrc,ShopInfor si,int createUser) {
			// A listing is made only for a non-negative id and a non-null url, and GoodsInfo then
			// requires that url to have at least 5 characters.
			this(id, name, (id>=0&&urlSrc!=null)?new GoodsInfo(urlSrc, si):null,createUser);
		}
		
		/**
		 * timeCreated is set only when a listing is given. The listing is registered with its shop
		 * only when the shop has no product under that url yet, so an existing mapping is kept.
		 */
		public ProductYifu(int id, String name,GoodsInfo gi,int createUser) {
			super(id);
			super.name=name;
			this.createUser=createUser;
			if(gi!=null&&gi.url!=null) {
				timeCreated=System.currentTimeMillis();
				urlSrcList.add(gi);
				if(gi.si!=null) {
					if(gi.si.getPy(gi.url)==null)
						gi.si.add(gi.url,this);
				}
			}
			backupSet(getSet());
		}
		
		/**货物封面轮播图*/
		public final String[] goodsCoverImgList() {
			// Fills previewFileA on first use from the stored pF entries. If none are in use, the
			// main cover alone is used when its file exists. Because it may call getCoverImg800,
			// this can generate files.
			if(this.previewFileA==null) {
				if((goodsSetStr!=null)&&!goodsSetStr.isEmpty()) {
					initPreviewFileInfo(readPreviewFileInfo());
					StringUtil.printStackTrace();
				}
				if((previewFileA==null||previewFileA.length==0)) {
					if(getCoverImg800()!=null) {
						if(GoodsCell.isFileExists(this.previewMainFile))
							previewFileA=new String[]{previewMainFile};
					}
				}
			}
			return previewFileA;
		}
		/**货物封面轮播图组*/
		public final String goodsCoverImgListToString() {
			// Each name is followed by ',', so the text ends with ','. No list, or an empty one,
			// gives null.
			String[] imgListStr=goodsCoverImgList();
			if((imgListStr==null)||(imgListStr.length==0)) return null;
			StringBuilder sb=new StringBuilder(imgListStr.length*40);for(String f:imgListStr) sb.append(f).append(',');
			return sb.toString();
		}
		
		
		/**商品id*/
		public final void setGoodsId(long goodsId) {
			// The long is narrowed to int, so only its low 32 bits are kept.
			this.nP = (int) goodsId;
		}

		/**商品名称*/
		public final void setGoodsName(String goodsName) {
			this.name =StringUtil.trim(goodsName);
		}

		/**商品简介*/
		public final void setGoodsIntro(String goodsIntro) {
			this.goodsIntro = StringUtil.trim(goodsIntro);
		}

		/**商品类别*/
		public final void setGoodsCategoryId(long goodsCategoryId) {
			// Only the first category is replaced; the other entries in classifA stay as they are.
			if(classifA==null) classifA=new int[]{(int)goodsCategoryId};
			else classifA[0]=(int)goodsCategoryId;
		}

		/**商品封面图片*/
		public final void setGoodsCoverImg(String goodsCoverImg) {
			this.previewMainFile = StringUtil.trim(goodsCoverImg);
		}
		/**商品轮播图*/
		public final String getGoodsCarousel() {
			// Returns goodsSetStr, the whole stored record, not only the preview list.
			return goodsSetStr;
		}

		/**商品轮播图*/
		public final void setGoodsCarousel(String goodsSet) {
			this.goodsSetStr = goodsSet;
		}

		/**商品详情*/
		public final void setGoodsDetailContent(String goodsDetailContent) {
			this.goodsDetailContent = StringUtil.trim(goodsDetailContent);
		}

		/**商品金额 原价*/
		public final void setOriginalPrice(int originalPrice) {
			// The original price never falls below priceSell: with priceSell 1999, a value of 1500
			// is stored as 1999.
			this.priceOriginal = originalPrice>=this.priceSell?originalPrice:this.priceSell;
		}

		/**商品金额 售出价*/
		public final void setSellingPrice(int sellingPrice) {
			if(sellingPrice<=0) StringUtil.printStackTrace();
			// A zero or negative price is reported and replaced by 1999.
			this.priceSell =sellingPrice<=0? 1999:sellingPrice; 
		}
		

		
		/**商品价格
		@param colourStr 类型名称和其售价,'&' 分割规格*/
		public final void setStylePrice(String colourStr) {
			// Takes pairs such as a=12.5&b=20 and replaces the styles with one style holding one
			// price per colour. A value shorter than 3 characters removes all styles, and a value
			// with no pairs leaves them as they are.
			if(colourStr==null||colourStr.length()<3) {
				this.styleArray =null;
				return ;
			}
			String[][] kva=StringUtil.getKeywordsValues(colourStr.trim(), '&', '=');
			int len=kva.length;
			if(len==0) return;
			
			String[] colourA=new String[len];
			int[] priceA=new int[len];
			// Fills from the last pair to the first. Prices are rounded half up, so "12.5" gives
			// 13; a non-numeric price throws NumberFormatException before any style is changed.
			while(len--!=0) {
				colourA[len]=kva[len][0];priceA[len]=(int)(Double.parseDouble(kva[len][1])+0.5);
			}
			if(this.styleArray==null||this.styleArray.length!=1) this.styleArray = new StyleYifu[1];
			if(this.styleArray[0]==null) this.styleArray[0]=new StyleYifu();
			this.styleArray[0].set(colourA,priceA);
		}



		/**是否在售*/
		@Override
		public final boolean isSell() {
			if( this.sellStatus!=0||inspecSell()!=null) return false;
			else return true;
		}
		/**
		 * Returns why the product cannot be sold, or null. The reasons are a purchase price of 10
		 * or less, or a selling price below purchase price plus minServiceFee. With purchase 1000
		 * and fee 14, a price of 1010 gives a reason and 1014 passes.
		 */
		public String inspecSell() {
			String s;
			if(this.pricePurchase<=10) s = new StringBuilder(16).append("进价为").append(pricePurchase).toString();
			else if(this.priceSell<this.pricePurchase+minServiceFee) s = new StringBuilder(84).append("售价 ").append(this.priceSell).append(" <进价").append(pricePurchase).append(" +服务费").append(this.minServiceFee).toString();
			else return null;
			return s;
		}
		/**总库存*/
		public final void setStockNum(int nStock) {
			this.nStock = nStock;
		}

		/**商品已出售*/
		public final  int setSellingCount(int sellingCount) {
			// Adds a signed change to nSelling. A decrease larger than the current count is
			// reported and clipped, so the count stops at 0: nSelling 3 plus -5 gives 0.
			if(sellingCount<0&&-sellingCount>this.nSelling) {
				StringUtil.printStackTrace(new StringBuilder("正在销售量 减去").append(-sellingCount).append(">存在值").append(this.nSelling).toString());
				sellingCount=-this.nSelling;
			}
			
			this.nSelling =this.nSelling+ sellingCount;
			return this.nSelling;
		}

		/**商品标签*/
		public final void setTag(String tag) {
			this.tag = StringUtil.trim(tag);
		}


		/**获取 商品创建者*/
		public final int getCreateUser() {
			return createUser;
		}

		/**设置 商品创建者*/
		public final void setCreateUser(int createUser) {
			this.createUser = createUser;
		}

		/**创建时间*/
		public final java.util.Date getCreateTime() {
			return new java.util.Date(timeCreated);
		}

		/**创建时间*/
		public final void setCreateTime(java.util.Date createTime) {
			timeCreated = createTime.getTime();
		}
		
		public final void setCreateTime(long t) {
			timeCreated=t;
		}

		/**获取 商品更新者*/
		public final int getUpdateUser() {
			return updateUser;
		}

		/**设置 商品更新者*/
		public final void setUpdateUser(int updateUser) {
			this.updateUser = updateUser;
		}
		/**更新时间*/
		public final void setUpdateTime(java.util.Date updateTime) {
			// Writes timeSell, the same field setTimeSell writes; timeLastUpdate is left
			// unchanged.
			this.timeSell = updateTime.getTime();
		}

		public final void setUpdateTime(long t) {
			this.timeSell=t;
		}
		public void setTimeSell(long t) {
			this.timeSell=t;
		}
		

		/**主参照预览图,如果没有就生成最高分辨率图*/
		final private void setPreviewMainFile(String file) {
			// Keeps the existing main file when the new one is missing and the old one still
			// exists. Only when neither exists does it try generateMainPreviewHighResol. Every
			// path except that early return ends by refreshing the thumbnail fields through
			// setPreviewMainSmallFile(null).
			if(file==null||file.isEmpty()||!GoodsCell.isFileExists(file)) {
				Config.log.err("#",nP," setPreviewMainFile : 文件是空,或不存在 ",file);
				if(this.previewMainFile!=null&&GoodsCell.isFileExists(this.previewMainFile))
					return ; //存在 不用改变
				else file=generateMainPreviewHighResol("setPreviewMainFile");
			}
			
			if(file!=null) {
				if((this.previewMainFile==null)||!file.equals(this.previewMainFile)) {
					this.previewMainFile = file;
				}
				
				
			}
			setPreviewMainSmallFile(null);
		}

		/**设置_主要预览小文件
		 * @param fileSmall : 小预览文件
		 */
		final private void setPreviewMainSmallFile(String fileSmall) {
			// A missing small file is taken from the stored mF info by readSmallFile, which may
			// build one from previewMainFile; the info is saved only when readSmallFile changed
			// it. The 240 and 120 fields both receive the same file.
			if(fileSmall==null||fileSmall.isEmpty()||!GoodsCell.isFileExists(fileSmall)) {
				String[] sa=readSmallFile(readPreviewMainFileInfo(),this.previewMainFile);
				if(sa[0]!=null) savePreviewMainFileInfo(sa[0]);
				fileSmall=sa[1];
			}
				
			this.previewMain240File=fileSmall;
			this.previewMain120File=fileSmall;
		}
		/**
		 * The whole list must pass checkFileInfoArray; one bad entry rejects it and nothing is
		 * saved. A list that passes is stored and parsed into previewFileA.
		 */
		final void setPreviewFileInfo(String s) {
			String info=checkFileInfoArray(s);
			if(info!=null) {
				savePreviewFileInfo(info);
				initPreviewFileInfo(info);
				
			}
		
		}
		/**
		 * Same check as setPreviewFileInfo for the detail list, which is stored but not parsed
		 * into any field.
		 */
		final void setDetailPictureFileInfo(String s) {
			String info=checkFileInfoArray(s);
			if(info!=null) {
				saveDetailPictureFileInfo(info);
			}
		}
		
		

		/**设置 原进货价
		 * @param p : 进货价*/
		final void setPricePurchase(int p) {
			pricePurchase=p;
		}
		
		/**原进货价*/
		public int pricePurchase() {
			return pricePurchase;
		}


		
		/**设置价格*/
		public synchronized void setPriceSell(int p) {
			// Keeps the discount ratio. When both prices are set, the new original price is p
			// times 1 plus (original minus sell) divided by sell; original 2000 and sell 1600 give
			// 0.25, so p 2000 makes it 2500. A p below purchase plus minServiceFee throws
			// NullPointerException with a message.
			if(p<=0) {
				StringUtil.printStackTrace(new StringBuilder("p=").append(p).toString());
				return;
			}
			
			if(p!=0&&(p<0||p<(pricePurchase+minServiceFee))) throw new NullPointerException(new StringBuilder(  "设置售价'").append(p).append("'不能小于进价 ").append(pricePurchase).append( " +最小的服务费用").append(minServiceFee).toString());
			
			if(this.priceOriginal==0)  this.priceOriginal=p;
			else if(this.priceSell<=0) {
				if(this.priceOriginal<p) this.priceOriginal=p;
			}
			else {
				/*和原售价比率*/double rate=(this.priceOriginal-this.priceSell)*1.0/this.priceSell;
				if(rate>0) priceOriginal=(int)(p*(1.0+rate));
			}
			
			if(this.priceOriginal<p) this.priceOriginal=p;
			if(this.priceSell!=p) {
				
				// getState is read before priceSell changes, so changeState receives the state
				// before the change; the price alone can change isSell through inspecSell.
				int stateOld=getState();	this.priceSell = p;		Config.agm.changeState(this, stateOld);
			}
		}
		
		/**设置服务*/
		public String setService(String s) {
			this.service=s;
			return this.service;
		}
		/**服务*/
		public final String service() {
			return service;
		}
		/**操作权限
		 */
		public final int authority() {
			return authority;
		}

		/**最小订单数量*/
		public int getMinOrderQuantity() {
			return minOrderQuantity;
		}
		/**最小订单数量*/
		public void setMinOrderQuantity(int n) {
			if(n>0) this.minOrderQuantity = n;
		}
		/**设最小服务费*/
		public void setMinServiceFee(int fee) {
			// Fees of 12 or less are ignored, so the fee only changes to values above 12.
			if(fee>12) minServiceFee=fee;
		}

		/**是否是空的货物来源网址列表*/
		public final boolean isEmptyUrlSrcList() {
			// urlSrcList is guarded by its own lock, not by the product instance, in this reader
			// and the ones that follow.
			synchronized(urlSrcList){return urlSrcList.isEmpty();}
		}

		/**获取 货物来源网址*/
		public final String urlSrc() {
			synchronized(urlSrcList){return urlSrcList.isEmpty()?null:urlSrcList.get(0).url;}
		}

		public final void urlSrcListForEach(java.util.function.Consumer<GoodsInfo> action) {
			synchronized(urlSrcList){urlSrcList.forEach(true,action);}
		}

		public boolean isExists(String urlSrc) {
			synchronized(urlSrcList){
				for(GoodsInfo gi:urlSrcList)
					if(urlSrc.equals(gi.url))
						return true;
			return false;
			}
		}
		public GoodsInfo getSrcGoodsInfo(String urlSrcGoods) {
			synchronized(urlSrcList){
				for(GoodsInfo gi:urlSrcList)
					if(urlSrcGoods.equals(gi.url))
						return gi;
			return null;
			}
		}
		public GoodsInfo getSrcGoodsInfo(int index) {
			synchronized(urlSrcList){
				return index<0 ||index>=urlSrcList.size()?null:urlSrcList.get(index) ;
			}
		}


		public ShopInfor getShopInfor(String shopUrl) {
			synchronized(urlSrcList){
				for(GoodsInfo gi:urlSrcList)
					if(gi.si!=null&&shopUrl.equals(gi.si.url())) return gi.si;
				return null;
			}
		}

		public GoodsInfo getSrcGoodsInfoByShopUrl(String shopUrl) {
			synchronized(urlSrcList){
				for(GoodsInfo gi:urlSrcList)
					if(gi.si!=null&&shopUrl.equals(gi.si.url())) return gi;
				return null;
			}
		}
		
		/**
		 * Setting the same status does nothing and returns null. Putting a product on sale needs
		 * admin.isAutSale(authority), and taking it off needs isAutSaleOff(this). On success the
		 * change is passed to Config.agm.changeState and iS is saved in hex through saveInfo.
		 * Without permission the status stays unchanged and a message is logged and returned.
		 */
		public final synchronized String setSell(GoodsUtil.AdminYF admin, final int status ,String reason) {
			String r;
			if(this.sellStatus==status) return null;
			
			
			boolean aut=status==0?admin.isAutSale(authority):admin.isAutSaleOff(this);
			if(aut) {
				if(status!=0) {
					Config.log.warn("下架商品 #",nP,", 管理员 ",admin.getIden()," 原因:",reason==null?"无":reason,". 上架商品总数:",Config.agm.sizeProduct(0));
				}
				else{Config.log.out("上架商品 #",nP,", 管理员 ",admin.getIden(),admin.getName()," 原因:",reason==null?"无":reason,". 上架商品总数:",Config.agm.sizeProduct(0));}
				int stateOld=getState();	this.sellStatus=status;		Config.agm.changeState(this, stateOld);
				
				saveInfo("iS",StringUtil.toHex(status));
				return null;
			}
			else {
				// The needed level is the product's authority bits under permSale shifted down 24,
				// or under permSaleOff shifted down 20; the admin's own authority is shifted the
				// same way for comparison in the message.
				if(status==0)r="设置上架权限不足,需权限 "+((authority&GoodsUtil.AdminYF.permSale)>>24)+" 以上才能更改设置.你的权限 "+(admin.getAuthority()>>>24);
				else r="设置下架权限不足,需权限 "+((authority&GoodsUtil.AdminYF.permSaleOff)>>20)+" 以上才能更改设置.你的权限 "+((admin.getAuthority()>>>20)&0xf);
			}
			Config.log.warn3(r);
			return r;
		}
		
		/**
		 * Decides the status automatically. The product goes on sale when inspecSell finds nothing
		 * and the 800, 240 and 120 covers exist. Otherwise it goes off, with a positive status
		 * kept as 1 and 0 or a negative status turned into -1. Asking for the 800 cover can
		 * generate files.
		 */
		final void setSell(GoodsUtil.AdminYF admin) {
			
			String s=inspecSell();
			if(s==null) {
				if(getCoverImg800()==null) s="无高分辨率封面图";
				else if(getCoverImg240()==null) s="无封面缩略图240";
				else if(getCoverImg120()==null) s="无封面缩略图120";
			}
			
			setSell(admin,s==null?0:(this.sellStatus>0?1:-1),s==null?"自动上架":("自动下架 "+s));
		}
		/**
		 * Status 0 goes through the automatic check, so a product lacking covers or a valid price
		 * stays off; any other value is applied as given.
		 */
		public final void setGoodsSellStatus(int sellStatus) {
			if(sellStatus==this.sellStatus) return;
			
			if(sellStatus==0) setSell(UrlYiffu.admin);
			else setSell(UrlYiffu.admin,sellStatus, "外部设置下架 ");
		}
		@Override
		public int getState() {
			// 0 means on sale and 1 means not. setPriceSell and setSell pass the value from before
			// a change to Config.agm.changeState.
			return isSell()?0:1;
		}


		public boolean isIncomplete() {
			return isIncomplete(false);
		}
		/**是否不完整, 没图片或无网址链接列表*/
		boolean isIncomplete(boolean isVisible) {
			// A product is incomplete when its pF or dF list is empty or missing, or when it has
			// no source listing. isVisible prints the values tested.
			synchronized(urlSrcList){
				String previewFileInfo=readPreviewFileInfo();
				String detailPictureFileInfo=readDetailPictureFileInfo();
				if(isVisible) Config.log.out(  ""+(previewFileInfo==null)+","+(previewFileInfo!=null&&previewFileInfo.isEmpty())+","+(detailPictureFileInfo==null)+"," + (","+ urlSrcList.isEmpty()));
				return (previewFileInfo==null||previewFileInfo.isEmpty()||detailPictureFileInfo==null||detailPictureFileInfo.isEmpty()||urlSrcList.isEmpty());
				}
		}
		

		/**
		 * The first listener is added directly when the list is created; later ones go through
		 * addNotExist, which keeps duplicates out.
		 */
		@Override
		public final void addListen(InterfacePub.ListenInterface listen) {
			if(listenList==null) {
				listenList=new ListFast.ArrayListFast<InterfacePub.ListenInterface>(5);
				listenList.addF(listen);
			}
			else listenList.addNotExist(listen);
		}
		@Override
		public final  boolean removeListen(InterfacePub.ListenInterface listen) {
			if(listenList!=null) return listenList.remove(listen);
			return false;
		}
		/**
		 * The content cache is rebuilt before the listeners are notified.
		 */
		@Override
		public void notifyChanges(String source, Object data) {
			updateContentAll();
			if(listenList!=null)
				notifyChanges(source, data, listenList);
		}

	/**
	 * Appends this class's fields after the base record. The base ends with ';', so tc starts a
	 * new field directly. pF, dF and mF are copied from goodsSetStr as stored.
	 */
	@Override public StringBuilderSimple getSet(StringBuilderSimple sbs){
	sbs=super.getSet(sbs);
	sbs.append("tc=").appendChar64(timeCreated)
		.append(";uC=").appendHex(createUser)
		.append(";uU=").appendHex(updateUser)
		.append(";aT=").appendHex(authority)
		.append(";cI=").append(java.util.Objects.toString(classificationInfo,""))
		.append(";p=").appendHex(pricePurchase)
		.append(";ur=");
	// Listings are joined by ',' inside the ur field; their text was passed through appendEncrypt
	// with speCA_Cell, which includes ';' and ','.
	GoodsInfo.getSet(sbs,urlSrcList);
	sbs.append(";se=").appendUnicode(service,speCA_Cell)
		.append(";mO=").appendHex(minOrderQuantity)
		.append(";pF=").append(java.util.Objects.toString(readPreviewFileInfo(),""))
		.append(";dF=").append(java.util.Objects.toString(readDetailPictureFileInfo(),""))
		.append(";mF=").append(java.util.Objects.toString(readPreviewMainFileInfo(),""));
	return sbs;
	}
	/**
	 * Loads only into a product whose nP is not yet positive; a second load is reported and
	 * refused. goodsSetStr is set before parsing because the mF and pF handlers may save corrected
	 * info through saveInfo, which works on it.
	 */
	@Override public synchronized boolean set(String set,OperationStrSBooleanInterface opi){
		if(super.nP>0){
			printStackTrace("重复加载设置");
			return false;
		}
		goodsSetStr=set;
		return set1(set,opi);
	}
	/**
	 * Bit flags that choose which fields the instance getFileInfoArray fills:
	 * get_mainFile|get_isUse is 9 and fills only file and isUse.
	 */
	private static final int
		get_mainFile=1,get_smallFile=1<<1,get_url=1<<2,get_isUse=1<<3;
	private static final int
		get_smallSrc=1<<4;

		/*
		 * 预览图文件信息格式: 各项之间用,分隔
		 * 每项: 文件名 后跟 +键=值
		 * s 小图文件, U 原图来源, u 小图来源, i 是否使用(T/F), z 原图尺寸(宽&高)
		 * 只有文件名的项是正在使用的文件
		 */
		/**
		 * 设置主预览图文件.
		 * @param file 文件全称,或当前商品的子文件. 如果是null,则沿用旧的主预览图,没有则从原图中得到. 如果原图为空,则用fileSmall
		 * @param src 源文件或url. 为空则沿用旧的来源
		 * @param fileSmall 小图,或null则沿用旧的小图,没有则从file或src生成
		 * @param w 原图宽(0不使用)
		 * @param h 原图高(0不使用)
		 * @param s 输出提示
		 */
		synchronized void setPreviewMainFileInfo(String file, String src, String fileSmall, final int w, final int h, final String s){
			// Works in stages. It first settles the source, new or old, then the main file and the
			// thumbnail; new ones must exist, and old ones they replace are backed up or deleted.
			// Next it fills gaps by generating from the source, and last it builds one info entry,
			// saved only if it differs from infoOld.
			String infoOld = readPreviewMainFileInfo();	// 主预览图信息
			File f0=null;
			String file0;
			String fileSmall0;
			// Without a source a size cannot be recorded: a positive w and h together are passed
			// to excIndexO.
			if(src==null||src.isEmpty()){
				if(w>0&&h>0){
					StringUtil.excIndexO(nP+" : "+s+"\u56fe\u6765\u6e90\u4e3a\u7a7a,\u5c3a\u5bf8\u65e0\u6548.");
				}
				if(file==null&&fileSmall==null){
					StringUtil.printStackTrace(nP+"# "+s+"\u8bbe\u7f6e\u7684\u4e3b\u9884\u89c8\u56fe,\u7f29\u7565\u56fe\u6587\u4ef6 \u548c\u6765\u6e90\u5747\u4e3a\u7a7a.");
				}
				src = GoodsCell.getSrc(infoOld);	// 沿用旧的来源
			}else{
				src=GoodsCell.checkSrcFullPath(src);
			}
			
			// An old main file counts only if it is a valid relative path that still exists under
			// savepath; f0 keeps its File object for backUpOrDelete.
			if((file0=GoodsCell.getMainFile(infoOld))!=null){
				if((file0=GoodsCell.inspecSimpleFilePath(file0))!=null){
					f0 = new File(Config.savepath+file0);
					if(!f0.exists()){
						file0=null;	// 如果旧的主预览图不存在了. 
					}
				}
			}
			if(file==null){
				file=file0;
			}else{
				file = GoodsCell.checkFile(file);
				if(!GoodsCell.isFileExists(file)){
					StringUtil.excIndexO(nP+" : "+s+"\u8bbe\u7f6e\u7684\u4e3b\u9884\u89c8\u56fe\u6587\u4ef6\u4e0d\u5b58\u5728 "+file);
				}else if(file0!=null&&!file0.equals(file)){
					// The old main file is backed up or deleted only once the new one is known to
					// exist and is another file; the backup is labelled with the old source.
					backUpOrDelete(f0, GoodsCell.getSrc(infoOld));
				}
			}			
			if((fileSmall0=GoodsCell.getSmallFile(infoOld))!=null){
				if((fileSmall0=GoodsCell.inspecSimpleFilePath(fileSmall0))!=null){
					if(!GoodsCell.isFileExists(fileSmall0)){
						fileSmall0=null;
					}
				}
			}
			if(fileSmall==null){
				fileSmall=fileSmall0;
			}else{
				fileSmall = GoodsCell.checkFile(fileSmall);
				if(!GoodsCell.isFileExists(fileSmall)){
					StringUtil.excIndexO(s+"\u8bbe\u7f6e\u7684\u4e3b\u7f29\u7565\u56fe\u6587\u4ef6\u4e0d\u5b58\u5728 "+fileSmall);
				}else if(fileSmall0!=null&&!fileSmall0.equals(fileSmall)){
					// The old small file is removed only after the new one is confirmed and is
					// another file.
					new File(Config.savepath+fileSmall0).delete();
				}
			}
		
			
			// Gap filling: with no file and no source, an existing thumbnail becomes the main
			// file, and with nothing at all a re-read is queued. With a source, it is read and
			// written under the product's main-preview stem in the fast store, and a thumbnail is
			// built from that same read.
			if(file==null){
				if(src==null){
					if(fileSmall==null){
						reReadSrc();// 从原始数据中找一个出来
						Config.log.warn2(nP+"# "+s+"\u8bbe\u7f6e\u7684\u4e3b\u9884\u89c8\u56fe,\u7f29\u7565\u56fe\u6587\u4ef6 \u548c\u6765\u6e90\u5747\u4e3a\u7a7a ");
					}else{
						file = fileSmall;	// 以小图当大图了.
					}
				}else{
					// 从原图中得到主图
					synchronized(imageFileInfo){
						try {
							if(imageFileInfo.read(src).getSrcWidth()>0){
								// 写入本地主预览图文件
								if(imageFileInfo.writeAppend_ValueName_FileLen(Config.savepathFast, Config.getMainPreviewFileFirst(nP), ".jpg")){
									file = imageFileInfo.getLastPartName();//本次写入的文件
									if(fileSmall==null){
										// 生成小图
										fileSmall = generateSmallPreviewFile(Config.getSmallMainPreviewFileFirst(nP));
									}
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			// If there is still no thumbnail, it is generated from the main file when one exists,
			// and otherwise from the source.
			if(fileSmall==null){
				if(file!=null||src!=null){// 从主图或原图生成小图
					try {
						fileSmall = generateSmallPreviewFile((file!=null?file:src), Config.getSmallMainPreviewFileFirst(nP));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			String info;
			// The entry is built in the shared sbsV while holding its lock. A size adds +z=w&h, so
			// 800 by 600 gives +z=800&600.
			synchronized (sbsV) {
				GoodsCell.putInfo(sbsV.clearR(), file, src, fileSmall);	// 主图 原图 小图
				if(w>0&&h>0){
					sbsV.append('+').append("z").append('=').append(w).append('&').append(h);
				}
				info = sbsV.toString();
			}
			// Nothing is saved when the new entry equals the old one, so repeating a call with the
			// same data leaves the record unchanged.
			if(!info.equals(infoOld)){
				if(s!=null){
					Config.log.out("#"+nP+" "+s+": \u8bbe\u7f6e\u4e3b\u9884\u89c8\u56fe\u7684\u4fe1\u606f "+info+" \n\u65e7\u4fe1\u606f "+infoOld);
				}
				
				savePreviewMainFileInfo(info);
				if(file!=null){// file==null说明小图,原图,主图都没有
					if(!file.equals(getPreviewMainFile())){
						setPreviewMainFile(file);
					}
				}
				Config.isSave=false;
			}
			return;
		}	
		
		/**
		 * 读出小预览图的文件名,或创建
		 * @param file 必需是本商品的分隔图文件名name
		 * @return 小预览图文件名
		 */
		String getPreviewSmallFile(String file){
			// Finds the thumbnail of one preview in three steps: the s key of its pF entry when
			// that file exists, then searchSmallFile in the fast store, then a new build from the
			// file in the fast store. StringUtil.getInfo finds the entry by file name, and the
			// lookup is skipped when the list is not longer than the name.
			if(file==null||file.length()<3){
				StringUtil.excIndexO("file==null||file.length()<3 "+file);
			}if(Config.isUrl(file)||Config.isFileFullPath(file)){
				StringUtil.excIndexO("\u9700\u662f\u672c\u5730\u6587\u4ef6\u7684\u88c1\u526a\u8def\u5f84 "+file);
			}
			String infoArray = readPreviewFileInfo();// 预览图文件
			String smallFile=null;
			if(infoArray!=null&&infoArray.length()>file.length()){
				String fileInfo = StringUtil.getInfo(infoArray, ',', file);
				// 分离出小图
				if(fileInfo==null||(smallFile = GoodsCell.getSmallFile(fileInfo))==null||!GoodsCell.isFileExists(smallFile)){
					// 再找一下,还是可能有专门的小图文件创建固定路径
					smallFile = GoodsCell.searchSmallFile(Config.savepathFast, file);	// 再搜索一下看有没有专用的
				}
			}
			if(smallFile==null){
				// 生成小图
				try {
					smallFile = GoodsCell.buildSmallPreviewFile(Config.savepathFast+file,GoodsCell.getSmallFileFirstPath(file));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return smallFile;
		}
		
		/**
		 * 把预览图信息列表拼成文件信息
		 * @param previewList
		 * @return 文件信息
		 */
		private String toFileInfo0(final List<PreviewFileInfo> previewList){
			// Each entry from getInfo ends with ',', so the joined text also ends with ','.
			synchronized (sbsSetFile) {
				sbsSetFile.clear();
				for(PreviewFileInfo pfi:previewList){
					getInfo(pfi,sbsSetFile);
				}
				return sbsSetFile.toString();
			}
		}
		/**
		 * 组织一个预览图信息
		 * @param pfi
		 * @param result
		 * @return result
		 */
		private StringUtil.StringBuilderSimple getInfo(final PreviewFileInfo pfi, StringUtil.StringBuilderSimple result){
			// Writes one entry in the layout getFileInfo reads: the file, then +s=, +U= and +u=
			// when set. +i=F is written only for an entry not in use, since a missing i reads as
			// in use. Sources pass through Config.agm.cpr and appendEncrypt. pfi.file is trimmed
			// in place, and a null or full path is passed to excIndexO.
			synchronized(result){
				pfi.file = FileUtil.trimSymbols(pfi.file);// 切掉文件分隔符
				if(pfi.file==null||	// 文件都没有就不用加了
						Config.isFileFullPath(pfi.file)){
					StringUtil.excIndexO("\u4e0d\u80fd\u662fnull\u6216\u5b8c\u6574\u8def\u5f84 "+pfi.file);
				}
				result.append(pfi.file);
				if(pfi.fileS!=null&&!pfi.fileS.isEmpty()){
					if(Config.isFileFullPath(pfi.fileS)){// 不能有路径前缀
						StringUtil.excIndexO("\u4e0d\u80fd\u662fnull\u6216\u5b8c\u6574\u8def\u5f84 "+pfi.fileS);
					}
					result.append('+').append("s").append('=').append(pfi.fileS);
				}
				if(pfi.url!=null&&!pfi.url.isEmpty()){
					result.append('+').append("U").append('=').appendEncrypt(Config.agm.cpr(pfi.url), speCA_Cell);
				}
				if(pfi.smallSrc!=null&&!pfi.smallSrc.isEmpty()){
					result.append('+').append("u").append('=').appendEncrypt(Config.agm.cpr(pfi.smallSrc), speCA_Cell);
				}
				if(!pfi.isUse){
					result.append('+').append("i").append('=').append(pfi.isUse?'T':'F');
				}
				result.append(',');
			}
			return result;
		}
		
		/**
		 * 检测输入的预览图文件是否完好.
		 *  file,fileS,url,smallSrc,isUse
		 * @param fileInfo 
		 * @return null为错误,否则是检测后的信息
		 */
		private String checkFileInfo(String fileInfo){
			// Validates one entry and returns it rebuilt. A bare name must pass checkFile. With
			// keys, a bad name is dropped from the output, and keys are read from last to first,
			// so the rebuilt entry lists them in reverse. i is lower-cased, s must be relative, u
			// and U are checked after decrSrc but copied as stored, and z is checked but not
			// copied.
			if(fileInfo==null||fileInfo.length()<5){
				StringUtil.printStackTrace("\u6587\u4ef6\u4fe1\u606f\u662f\u7a7a "+fileInfo);
				return null;
			}
			final int iEnd = fileInfo.indexOf('+');
			if(iEnd<0){
				// 正常文件名, 
				fileInfo = GoodsCell.checkFile(fileInfo);
				return fileInfo;
			}else{
				// 有信息的
				final String[][] kvA = StringUtil.getKeywordsValues("file="+fileInfo, '+' ,'=');
				synchronized (sbSetFile) {
					String k,v;

					v = GoodsCell.inspecSimpleFilePath(kvA[0][1],false);	// 文件名一定有的
					sbSetFile.setLength(0);
					if(v!=null){
						sbSetFile.append(v);
					}
					for (int j = kvA.length; --j != 0;) {
						k =  kvA[j][0];
						v = kvA[j][1];
						if(GoodsCell.inspecIllegalChar(k)){
							StringUtil.printStackTrace("\u952e\u6709\u975e\u6cd5\u5b57\u7b26 "+k);
							return null;
						}

						if("i".equals(k)){
							final char c = v.charAt(0);
							if(c=='T'||c=='t'||c=='F'||c=='f'){
								sbSetFile.append('+').append("i").append('=').append((c=='T'||c=='t')?'t':'f');
							}else{
								StringUtil.printStackTrace("\u952e\u503c\u4e0d\u6b63\u786e "+k+"="+v);
								return null;
							}
						}else if("s".equals(k)){
							// 小图
							if((v = GoodsCell.inspecSimpleFilePath(v))==null){
								return null;
							}
							sbSetFile.append('+').append("s").append('=').append(v);

						}else if("u".equals(k)){
							if(GoodsCell.inspecSrcOrSimplePath(Config.agm.decrSrc(v))==null){
								return null;
							}
							sbSetFile.append('+').append("u").append('=').append(v);

						}else if("U".equals(k)){
							if(GoodsCell.inspecSrcFullPath(Config.agm.decrSrc(v))==null){// 原图,
								return null;
							}
							sbSetFile.append('+').append("U").append('=').append(v);

						}else if("z".equals(k)){
							if(v==null||v.length()<5){
								StringUtil.printStackTrace("\u952e\u503c\u662f\u7a7a "+k+"="+v);
								return null;
							}else if(v.indexOf(',')>=0||v.indexOf('\n')>=0||v.indexOf('\r')>=0){
								StringUtil.printStackTrace("\u952e\u503c\u6709\u975e\u6cd5\u5b57\u7b26 "+v);
								return null;
							}
						}else if(GoodsCell.inspecIllegalChar(v)){
							StringUtil.printStackTrace("\u6709\u975e\u6cd5\u5b57\u7b26 "+k+" "+v);
							return null;
						}else{
							StringUtil.printStackTrace("\u65e0\u6cd5\u8bc6\u522b\u7684\u5185\u5bb9:"+k+" "+v);
							sbSetFile.append('+').append(k).append('=').append(v);
						}

					}
					fileInfo = sbSetFile.toString();
					return fileInfo;
				}
			}


		}

		/**
		 * 检测输入的预览图文件是否完好. 有错误则返回null
		 * @param s
		 * @return null为错误
		 */
		private String checkFileInfoArray(final String s){
			// Rebuilds the whole list with each entry followed by ','. Any bad entry, including an
			// empty element such as the one between two adjacent commas (shorter than 5
			// characters), makes the whole result null.
			synchronized (sbFileInfo) {
				sbFileInfo.setLength(0);
				for(final String f:s.split(",")){
					final String fr=checkFileInfo(f);
					if(fr==null){
						StringUtil.printStackTrace("\u8f93\u5165\u7684\u6587\u4ef6\u4fe1\u606f\u6709\u8bef."+f);
						return null;
					}else{
						sbFileInfo.append(fr).append(',');
					}

				}
				return sbFileInfo.toString();
			}
		}
		/**
		 * 解析一个预览图信息到result
		 * @param fileInfo
		 * @param result 结果,会被清空
		 * @param isRecordUrlAndUpdateErr false不修改有误的信息,
		 * true会记录url,修改图错误的信息
		 * @return 修改后的信息,没有修改则为null
		 */
		private static String getFileInfo(String fileInfo, PreviewFileInfo result,boolean isRecordUrlAndUpdateErr) {
			// Parses one entry into result, which is cleared first. In repair mode, a bad name, u,
			// s or U is removed from the entry and the corrected entry is returned. In repair mode
			// the source-to-file pair is also recorded through Config.agm.putImageFileName.
			// Otherwise null is returned. A bare file name is always in use.
			if(result==null){
				StringUtil.excIndexO("result==null");
			}
			result.clear();
			boolean isUdInfo = false;
			if(fileInfo==null||fileInfo.isEmpty()){
				StringUtil.excIndexO("\u6587\u4ef6\u4fe1\u606f\u662f\u7a7a "+fileInfo);
			}
			if(fileInfo.indexOf('+')>=0){	// 有多项的
				final String[][] kvA = StringUtil.getKeywordsValues("file="+fileInfo, '+' ,'=');
				String k;// 键
				String v;// 键值
				v = GoodsCell.inspecSimpleFilePath(kvA[0][1]);
				result.file = v;
				// A bad name becomes "" rather than null, so the entry still takes a slot; in
				// repair mode the name is cut off with clearFile.
				if(v==null){
					result.file="";	// 文件名一定有的
					System.err.println("\u6587\u4ef6\u4fe1\u606f "+fileInfo);	// 文件检测是提示
					if(isRecordUrlAndUpdateErr){
						fileInfo = GoodsCell.clearFile(fileInfo);
						isUdInfo = true;
					}
				}
				for (int j = kvA.length; --j != 0;) {
					k =  kvA[j][0];
					v = kvA[j][1];

					if("i".equals(k)){
						final char c = v.charAt(0);
						result.isUse = c=='T'||c=='t';
						continue;

					}else if("u".equals(k)){
						// 小图来源
						result.smallSrc = GoodsCell.inspecSrcOrSimplePath((v=Config.agm.decrSrc(v)));
						if(result.smallSrc==null){
							System.err.println("fileInfo "+fileInfo);	// 文件检测是提示
							if(isRecordUrlAndUpdateErr){
								fileInfo = GoodsCell.clearSmallSrc(fileInfo);
								isUdInfo = true;
							}
						}
						continue;
					}
					else if("s".equals(k)){
						// 小图
						result.fileS = GoodsCell.inspecSimpleFilePath(v);
						if(result.fileS==null){
							System.err.println("fileInfo "+fileInfo);	// 文件检测是提示
							if(isRecordUrlAndUpdateErr){
								fileInfo = GoodsCell.clearSmallFile(fileInfo);
								isUdInfo = true;
							}
						}
						continue;
					}

					// 原图
					else if("U".equals(k)){
						v=Config.agm.decrSrc(v);
						v=GoodsCell.inspecSrcOrSimplePath(v);
						// A bad U leaves url null in every mode, but the source is removed from
						// the entry only in repair mode.
						if(v==null){
							System.err.println("fileInfo "+fileInfo);	// 文件检测是提示
							if(isRecordUrlAndUpdateErr){
								fileInfo = GoodsCell.clearSrc(fileInfo);
								isUdInfo = true;
							}
						}
						result.url = v;
						continue;
					}
					else if("z".equals(k)){
						continue;
					}
					else{
						StringUtil.printStackTrace("\u65e0\u6cd5\u8bc6\u522b\u7684\u5185\u5bb9:"+k+" "+v);
						continue;

					}

				}

			}else{// 仅仅是文件,就完了
				result.file = GoodsCell.inspecSimpleFilePath(fileInfo);
				result.isUse = true;
				fileInfo=null;
			}
			if(isRecordUrlAndUpdateErr){
				if(result.file!=null&&!result.file.isEmpty()){
					Config.agm.putImageFileName(result.url, result.file);//  记录url对应的原图
				}
			}
			return isUdInfo?fileInfo:null;	// 没有变化啊.
		}
		

	
		/**
		 * 得到原图文件名列表,主文件名开头
		 * @param fileInfoArray
		 * @return 文件名列表
		 */
		public static String[] getFileArray(final String fileInfoArray){

			// Returns the file names of all non-empty elements in list order, read through the
			// shared previewFileArray while holding its lock. A name that fails the path check
			// appears as null or "".
			synchronized (previewFileArray) {
				final int n = (int)getFileInfoArray(fileInfoArray,previewFileArray,false)[0];
				final String[] r = new String[n];
				int i = n;
				while(i--!=0){
					r[i] = previewFileArray[i].file;
				}
				return r;
			}

		}
	
		/**
		 * 解析批量文件信息到result.
		 * 
		 * @param fileInfo
		 * @param result
		 * @param isRecordUrlAndUpdateErr true会记录url,修改图错误的信息
		 * @return [0]是文件数量, [1]是修改后的内容,没有修改则为null
		 */
		private static Object[] getFileInfoArray(String fileInfo, PreviewFileInfo[] result, boolean isRecordUrlAndUpdateErr){
			// Parses a ','-separated list into result slots, skipping empty elements, and returns
			// the count and the repaired list or null. Slot indexes follow only the non-empty
			// elements, so in a,,b the file b lands in slot 1 while resultInfoA keeps it at
			// position 2.
			final String[] fileA = fileInfo.split(",");

			final int len = fileA.length;
			final int sizeResult = result.length;
			int n=0;
			final String[] resultInfoA = new String[len];
			boolean isUdInfo = false;
			for(int i=0;i!=len;i++){
				if(!fileA[i].isEmpty()){
					// Checked before result[n] is used, so an entry past the last slot stops the
					// parse.
					if(n==sizeResult){
						StringUtil.printStackTrace("\u6587\u4ef6\u7684\u6570\u91cf\u8d85\u51fa\u5b58\u50a8\u7ed3\u679c\u7684\u5bb9\u91cf"+n+". \u6587\u4ef6\u603b\u6570\u91cf "+len);
						break;
					}
					if(result[n]==null){
						result[n]= new PreviewFileInfo();
					}
					if((resultInfoA[i]=getFileInfo(fileA[i], result[n],isRecordUrlAndUpdateErr))!=null){
						isUdInfo = true;
					}
					n++;
				}
			}
			if(n<result.length){
				if( result[n]!=null){
					result[n].file = null;
				}
			}
			// The repaired list keeps every original element, empty ones included, and replaces
			// only those getFileInfo changed; each is followed by ',', so the result ends with
			// one.
			if(isUdInfo){
				StringBuilder sb = new StringBuilder(fileInfo.length());
				for(int i=0;i!=len;i++){
					sb.append(resultInfoA[i]!=null?resultInfoA[i]:fileA[i]);
					if(i!=len){
						sb.append(',');
					}else{
						break;
					}
				}
				fileInfo = sb.toString();
			}
			return new Object[]{n,isUdInfo?fileInfo:null};
		}
		/**
		 * 从批量文件中选出需要的部分.
		 * @param fileInfo
		 * @param index 00000000001  bit0:file,bit1:fileSmall,bit2:src,bit3:isUse,bit4:smallSrc
		 * @param result
		 * @param isRecordUrl 是否记录url对应的文件名
		 * @return 文件数量
		 */
		private int getFileInfoArray(String fileInfo, final int index, PreviewFileInfo[] result, boolean isRecordUrl){
			// Fills only the fields chosen by the get_ bits, using the direct key lookups instead
			// of getFileInfo, so nothing is validated or repaired. A source is recorded only
			// together with its file, hence the rule that get_url needs get_mainFile and
			// get_smallSrc needs get_smallFile.
			if(isRecordUrl){
				if((index&get_url)!=0&&(index&get_mainFile)==0){
					StringUtil.excIndexO("\u662f\u8bb0\u5f55urlSrc\u5230\u5df2\u8bfb\u6587\u4ef6map: \u9700\u90fd\u8bfb\u51fa\u6765\u6e90&\u672c\u5730\u6587\u4ef6.");
				}
				if((index&get_smallSrc)!=0&&(index&get_smallFile)==0){
					StringUtil.excIndexO("\u662f\u8bb0\u5f55urlSrc\u5230\u5df2\u8bfb\u6587\u4ef6map: \u9700\u90fd\u8bfb\u51fa\u6765\u6e90&\u672c\u5730\u6587\u4ef6.");
				}
			}
			final String[] fileA = fileInfo.split(",");
			final int len = fileA.length;
			final int sizeResult = result.length;
			int n=0;
			for(int i=0;i!=len;i++){
				if(!fileA[i].isEmpty()){
					// As in the static getFileInfoArray: the slot count is checked before use, and
					// a slot not made yet is made.
					if(n==sizeResult){
						StringUtil.printStackTrace("\u6587\u4ef6\u7684\u6570\u91cf"+len+" \u8d85\u51fa\u5b58\u50a8\u7ed3\u679c\u7684\u5bb9\u91cf"+n+". "+len);
						break;
					}
					String info = fileA[i];
					PreviewFileInfo pfi = result[n];
					if(pfi==null){
						pfi = result[n] = new PreviewFileInfo();
					}
					pfi.clear();
					if((index&get_mainFile)!=0){
						pfi.file = GoodsCell.getMainFile(info);
					}
					if((index&get_smallFile)!=0){
						pfi.fileS = GoodsCell.getSmallFile(info);
					}
					if((index&get_url)!=0){
						pfi.url= GoodsCell.getSrc(info);//原图
					}
					if((index&get_isUse)!=0){
						pfi.isUse= GoodsCell.getIsUse(info);
					}
					if((index&get_smallSrc)!=0){
						pfi.smallSrc = GoodsCell.getSmallSrc(info);
					}
					if(isRecordUrl){// 记录来源对应的文件
						if((index&get_url)!=0&&!StringUtil.isNullOrEmpty(pfi.url)&&!StringUtil.isNullOrEmpty(pfi.file)){
							Config.agm.putImageFileName( pfi.url, pfi.file);
						}
						if((index&get_smallSrc)!=0&&!StringUtil.isNullOrEmpty(pfi.smallSrc)&&!StringUtil.isNullOrEmpty(pfi.fileS)){
							Config.agm.putImageFileName(pfi.smallSrc, pfi.fileS);
						}
					}
					n++;
				}
			}
			if(n<result.length){
				if(result[n]!=null){
					result[n].file=null;
				}
			}
			return n;
		}

		/**
		 * 得到商品的小预览图文件第一个名字,根据商品编号.
		 * @return 小预览图文件第一个名字
		 */
		public final synchronized String getSmallMainPreviewFileFirstName(){
			return Config.getSmallMainPreviewFileFirst(nP);
		}

	
        /**
         * set main preview  
         * 设置主预览图  , 重复无操作
         *
         * @param fileOrUrl
         * @return true:已替换,重复设置或只更新了来源
         */
        public final synchronized boolean setMainPreview(String fileOrUrl){
            // Sets the main preview from a full path or URL. A source equal to the stored one is
            // reported and returns true. Otherwise the image is read and written under
            // Config.savepath with the main-preview stem, and the old main file is backed up. A
            // thumbnail is then made and the new entry saved.
            if((fileOrUrl = GoodsCell.inspecSrcFullPath(fileOrUrl)) == null)
                return false;
            String info = readPreviewMainFileInfo();
            String src0 = GoodsCell.getSrc(info);
            src0 = GoodsCell.tryTrimFileSymbols(src0);
            
            if(src0 != null && fileOrUrl.equals(src0)){
                Config.log.warn3("重复设置主预览图 " + fileOrUrl);
                return true;
            }
            String file0 = GoodsCell.getMainFile(info);
            file0 = GoodsCell.tryTrimFileSymbols(file0);
            File f = null;
            if(Config.isFileFullPath(fileOrUrl)){
                f = new File(fileOrUrl);
                if(!f.exists()){
                    Config.log.warn3("输入的主预览图不存在 " + fileOrUrl);
                    return false;
                }
                
                // A full path equal to savepath plus the stored main file is already in place, so
                // only U is updated, with the path cut to relative.
                if(file0 != null && fileOrUrl.equals(Config.savepath + file0)){
                    if(fileOrUrl.startsWith(Config.savepath))
                        fileOrUrl = fileOrUrl.substring(Config.savepath.length());
                    info = GoodsCell.putSrc(info, fileOrUrl);
                    savePreviewMainFileInfo(info);
                    return true;
                }
            }
             
            String file;
            synchronized(imageFileInfo){
                try{
                    if(imageFileInfo.read(fileOrUrl).getSrcWidth() <= 0){
                        PaC.StringUtil.printStackTrace("无法读取设置的封面图fileOrUrl " + fileOrUrl);
                        return false;
                    }
                    
                    if(imageFileInfo.writeAppend_ValueName_FileLen(Config.savepath, Config.getMainPreviewFileFirst(this.nP), ".jpg")){
                        this.previewMainFile = file = PaC.FileUtil.trimSymbols(imageFileInfo.getLastPartName());
                        File f0, fs0;
                        // The old main file is backed up only after the new one was written, so a
                        // failed write leaves it in place; the same picture writes the same name,
                        // which is then the new file.
                        if(file0 != null && !file0.equals(file)){
                            f0 = new File(Config.savepath + file0);
                            if(f0.exists())
                                this.backUpOrDelete(f0, src0);
                        }
                        // The stored source is reduced by getSimplePath: a savepath prefix or a
                        // drive path is cut to relative, and a URL stays whole.
                        fileOrUrl = GoodsCell.getSimplePath(fileOrUrl);
                        info = GoodsCell.putSrc(info, fileOrUrl);   //回填
                        info = GoodsCell.putFile(info, file);
                        // When narrow(240, 240) returns false, the main file itself serves as the
                        // thumbnail; otherwise a thumbnail is written from the narrowed image.
                        String fileSmall = imageFileInfo.narrow(240, 240) ? this.generateSmallPreviewFile(Config.getSmallMainPreviewFileFirst(this.nP)) : file;
                        if(fileSmall != null){
                            file0 = GoodsCell.getSmallFile(info);
                            if(file0 != null && !file0.isEmpty() && !file0.equals(fileSmall)){
                                fs0 = new File(Config.savepath + file0);
                                if(fs0.exists())
                                    fs0.delete();
                            }
                            info = GoodsCell.putSmallFile(info, fileSmall);
                            // The thumbnail now comes from this main image, so any thumbnail
                            // source u is cleared.
                            info = GoodsCell.clearSmallSrc(info);
                            //重置预览图
                            this.previewMain240File = this.previewMain120File = fileSmall;
                        }
                        savePreviewMainFileInfo(info);
                        return true;
                    }                    
                }catch(IOException e){
                    e.printStackTrace();
                }
            }            
            return false;
        }
        /**
         * Renames file through imageFileInfo.renameToAppend_ValueName_FileLen under firstName and
         * returns the new full path from getResultFile. The result is null when the name is
         * shorter than 3 characters, the rename throws, or the renamed file is not found.
         */
        protected String renameFileNewName(String file, String firstName){            
            if(file == null || file.length() < 3){
                PaC.StringUtil.printStackTrace("file是空 " + file);
                return null;
            }
            try{
                String r;
                synchronized(imageFileInfo){
                    imageFileInfo.renameToAppend_ValueName_FileLen(new File(file), firstName);
                    r = imageFileInfo.getResultFile();
                    System.err.println("更改预览图的名称 " + file + " -> " + r);
                    if(!new File(r).exists()){
                        PaC.StringUtil.printStackTrace("改名的后文件不存在" + file + " -> " + r);
                        return null;
                    }
                }
                return r;
            }catch(IOException e){
                e.printStackTrace();
                return null;
            }
        }
        
        /**
         *  生成小预览图
         * 
         * @param src
         * @param fileInfo
         * @param firstName
         * @param isBackUp
         * @return null 失败
         */
        private final synchronized String buildSmallPreviewFile(String src, final String fileInfo, String firstName, boolean isBackUp){
            // Builds a thumbnail from src, or from the U of fileInfo when src is empty. When src
            // equals the entry's source and its file lies under savepath and starts with
            // firstName, that file is returned without a new build. After a successful build,
            // isBackUp backs up the entry's old file labelled with its old source.
            File file0 = null;
            String url0 = null;
            if(fileInfo != null && fileInfo.length() > 5){
                synchronized(previewFileArray){
                    if(previewFileArray[0] == null)
                        previewFileArray[0] = new PreviewFileInfo();
                    PreviewFileInfo fileInfo_ = previewFileArray[0];
                    getFileInfo(fileInfo, fileInfo_, false);

                    if(src == null || src.length() < 3){
                        if(fileInfo_.url == null || fileInfo_.url.length() < 5){
                            PaC.StringUtil.printStackTrace("src和fileInfo.src都是空 " + src + " , " + fileInfo_.url);
                            return null;
                        }
                        src = new String(fileInfo_.url);
                        if(Config.isFileFullPath(src) && !new File(src).exists()){
                            PaC.StringUtil.printStackTrace("文件不存在 " + src);
                            return null;
                        }
                    }else{
                        if(fileInfo_.file == null || fileInfo_.file.length() <= 5 || !(file0 = new File(fileInfo_.file)).exists())
                            file0 = null;
                        else if(src.equals(fileInfo_.url)){
                            fileInfo_.file = PaC.FileUtil.trimSymbols(fileInfo_.file);
                            if(!fileInfo_.file.startsWith(Config.savepath) || !fileInfo_.file.startsWith(firstName, Config.savepath.length())){
                                PaC.StringUtil.printStackTrace("warn: 文件信息的缩略图已存在&来源相同 " + fileInfo_.file
                                        + " 但将生成缩略图到新路径 " + Config.savepath + firstName + "...");
                            }else{
                                System.out.println("重复设置主预览图 " + src);
                                return file0.toString();
                            }
                        }
                        url0 = fileInfo_.url;
                    }
                }
            }else if(src == null || src.length() < 5){
                PaC.StringUtil.printStackTrace("src是空和fileInfo不能都是空 " + src + " , " + fileInfo);
                return null;
            }
            
            String fResult = null;
            try{
                fResult = GoodsCell.buildSmallPreviewFile(src, firstName, true);
                if(fResult != null && isBackUp && file0 != null && file0.exists()){
                    this.backUpOrDelete(file0, url0);
                }
            }catch(IOException e){
                e.printStackTrace();
            }
            return fResult;
        }
        /**
         * generate Small PreviewFile
         * 生成240小预览图,如果输入是路径且是file
         * 
         * @param fileOrUrl  url或file
         * @param resultLasttPath
         * @return null：失败,未知错误，文件不存在
         * @throws java.io.IOException
         */
        private final String generateSmallPreviewFile(String fileOrUrl, String resultLasttPath) throws IOException{
            // A relative file is resolved under Config.savepath and must exist; a URL is read as
            // given. The thumbnail is written at resultLasttPath in the fast store and returned
            // relative.
            if(fileOrUrl == null || fileOrUrl.isEmpty())
                return null;
            if(!Config.isUrl(fileOrUrl)){
                fileOrUrl = PaC.FileUtil.trimSymbols(fileOrUrl);
                if(!Config.isFileFullPath(fileOrUrl))
                    fileOrUrl = Config.savepath + fileOrUrl;
                if(!new File(fileOrUrl).exists()){
                    PaC.StringUtil.printStackTrace("文件不存在 " + fileOrUrl);
                    return null;
                }
            }
            synchronized(imageFileInfo){
                return GoodsCell.buildSmallPreviewFile(imageFileInfo.read(fileOrUrl), resultLasttPath);
            }
        }
        /**
         * 生成240小预览图,如果输入是file
         * 
         * @param file
         * @return null:如果file是脏文件,文件不存在,未知错误
         */
        private final String generateSmallPreviewFileFromExists(String file){
            // Builds a thumbnail for an existing relative high-resolution file under savepath. The
            // name is first cut to its stem, and the thumbnail stem replaces its first character
            // with s, so v1/a-b.jpg gives s1/a. When narrow(240, 240) returns false, the shortened
            // name, v1/a in that example, is returned.
            if(file == null || file.isEmpty())
                PaC.StringUtil.excIndexO("file==null||file.isEmpty().");
            file = PaC.FileUtil.trimSymbols(file);
            if(file.isEmpty())
                PaC.StringUtil.excIndexO("file.isEmpty().");

            // Names starting with s are taken as thumbnails and passed to excIndexO.
            if(file.charAt(0) == 's')
                PaC.StringUtil.excIndexO("file是缩略图 " + file);
            if(!Config.isFileSimplePath(file))
                PaC.StringUtil.excIndexO("file不是本地文件 " + file);
            File f = new File(Config.savepath + file);
            if(!f.exists()){
                PaC.StringUtil.printStackTrace("文件不存在 " + file);
                return null;
            }
            
            int lastDash;
            if((lastDash = file.lastIndexOf('-')) > 0 && file.lastIndexOf('/') < lastDash){
                file = GoodsCell.getFirstPath(file);
            }
            synchronized(imageFileInfo){
                try{
                    imageFileInfo.read(f);
                    return imageFileInfo.narrow(240, 240) ? GoodsCell.buildSmallPreviewFile(
                            imageFileInfo,
                            "s" + file.substring(1))
                            : file;
                }catch(IOException e){
                    e.printStackTrace();
                }
                return null;
            }
        }
        final String generateSmallPreviewFile(ImageComponent.ImageFileInfo  imageInfo, String resultLasttPath) throws IOException{
            return GoodsCell.buildSmallPreviewFile(imageInfo,  resultLasttPath);
        }
        /**
         * generate Small PreviewFile
         * 
         * @param resultLasttPath
         * @return
         * @throws java.io.IOException
         */
        private final String generateSmallPreviewFile(String resultLasttPath) throws IOException{
            // Writes whatever image the shared reader loaded last, so the caller must hold
            // imageFileInfo's lock and have just read the source, as setMainPreview,
            // setPreviewMainFileInfo and downloadImage do.
            return GoodsCell.buildSmallPreviewFile(imageFileInfo, resultLasttPath);
        }

        /**
         * backup file 备份文件
         *
         * @param file
         */
        protected final void backUpOrDelete(File file, String srcInfo){
            //先备份，不覆盖
            if(file.isDirectory()){
                PaC.StringUtil.excIndexO("备份文件是文件夹 " + file);
            }

            // Keeps one backup per file. If FileUtil.getFileFromName already finds a name with
            // .backUp-, the file is deleted. Otherwise it is renamed to its full name plus
            // .backUp-, the encrypted source and its file type. restoreMainPreview later decrypts
            // the source from the text after .backUp- up to the last '.'.
            final String fs0 = file.toString();
            final int dotIndex = PaC.FileUtil.getNameIndexOf1(fs0, '-');
            final String tag = ".backUp-";
            List<Path> fbList= PaC.FileUtil.getFileFromName(fs0, dotIndex, tag);
            if(fbList.isEmpty()){
                File fb = new File(fs0 + tag + (srcInfo != null ? PaC.StringUtil.encrypt(srcInfo) : "")
                        + PaC.FileUtil.getFileType1(fs0));
                file.renameTo(fb);
                Config.log.out("备份预览图 ", fb);
            }else{
                Config.log.out("预览图的备份已经存在[", fbList.size(), "] ", fbList.get(0));
                file.delete();
            }
        }

        /**
         * Looks for a backup next to the current main stem, or the product's default stem, and
         * renames the first one found into a new main file. When that differs from the current
         * file, it deletes the old thumbnail, builds a new one and records file, source and
         * thumbnail through setPreviewMainFileInfo. It returns true only in that case.
         */
        public synchronized boolean restoreMainPreview(){
            final String info = readPreviewMainFileInfo();
            String previewFile = GoodsCell.getMainFile(info);
            if(previewFile != null)
                previewFile = Config.savepath + previewFile;
            String firstName;
            if(previewFile != null && previewFile.length() > 22)
                firstName= GoodsCell.getFirstPath(previewFile);
            else
                firstName= Config.savepath + Config.getMainPreviewFileFirst(this.nP);
             
            List<Path> fbList;
            fbList= PaC.FileUtil.getFileFromName(firstName, PaC.FileUtil.getName(firstName) + "-" , ".backUp");
            if(!fbList.isEmpty()){
                String fbStr = PaC.FileUtil.trimSymbols(fbList.get(0).toString());
                String fmStr = fbStr.substring(0, fbStr.indexOf(".backUp"));
                fmStr = renameFileNewName(fbStr, Config.getMainPreviewFileFirst(this.nP));
                // A backup that cannot be renamed, e.g. one that is not an image, is not restored.
                if(fmStr == null)
                    return false;
                if(previewFile == null || !new File(fmStr).equals(new File(previewFile))){
                    final String src = PaC.StringUtil.decrypt(fbStr.substring(
                            fbStr.indexOf(".backUp") + 8, fbStr.lastIndexOf('.')));
                    System.err.println("还原主预览图 " + fbStr + " -> " + fmStr + ", src= " + src);

                    String fileSmall = GoodsCell.getSmallFile(readPreviewMainFileInfo());
                    File f;
                    if(fileSmall != null && (f = new File(Config.savepathFast + fileSmall)).exists()){
                        f.delete();
                    }

                    fileSmall = null;
                    try{
                        fileSmall = this.generateSmallPreviewFile(fmStr, Config.getSmallMainPreviewFileFirst(this.nP));
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                    // The renamed path is full, so subSavePath cuts it to relative; that requires
                    // it to lie under savepath.
                    setPreviewMainFileInfo(GoodsCell.subSavePath(fmStr), src, fileSmall, 0, 0, "restoreMainPreview");
                    return true;
                }
            }
            return false;
        }

        /**
         * @param file
         * @return -1:不存在,-2:未知错误
         */
        private int existsAndGetWidth(String file){
            // The width comes from a fresh read into the shared reader;
            // getMainPreviewHighResolFile accepts a file only at 800 or more.
            File f = new File(Config.savepath + file);
            if(!f.exists())
                return -1;
            synchronized(imageFileInfo){
                try{
                    return imageFileInfo.read(f).getSrcWidth();
                }catch(IOException e){
                    e.printStackTrace();
                }
                return -2;
            }
        }
        /**
         * Prefers the cached previewMainFile over the stored info and returns it when it is at
         * least 800 wide. Otherwise a stored source that is an existing local file in the fast
         * store, and not an s thumbnail there, is returned relative, while a missing one has its
         * source cleared. Every other case falls back to generateMainPreviewHighResol.
         */
        synchronized String getMainPreviewHighResolFile(){
            String info = null;  //预览图信息
            String highResolFile = this.previewMainFile != null ? this.previewMainFile
                    : GoodsCell.getMainFile(info = readPreviewMainFileInfo());
            if(highResolFile != null && existsAndGetWidth(highResolFile) >= 800)
                return highResolFile;
            
            if(info == null)
                info = readPreviewMainFileInfo();

            if(info == null || info.length() <= 3)
                return generateMainPreviewHighResol("getMainPreviewHighResolFile");
            synchronized(previewFileArray){
                if(previewFileArray[0] == null)
                    previewFileArray[0] = new PreviewFileInfo();
                PreviewFileInfo fi = previewFileArray[0];
                info = getFileInfo(info, fi, false);
                if(fi.url == null || !Config.isFileFullPath(fi.url))
                    return generateMainPreviewHighResol("getMainPreviewHighResolFile");
                fi.url = PaC.FileUtil.trimSymbols(fi.url);
                if(fi.url.startsWith(Config.savepathFast) && fi.url.charAt(Config.savepathFast.length()) == 's')
                    System.err.println("不是 高分辨率的主预览图:" + fi.url);
                else{
                    File f = new File(fi.url);
                    if(f.exists() && !f.isDirectory()){
                        if(fi.url.startsWith(Config.savepathFast))
                            return fi.url.substring(Config.savepathFast.length());
                        Config.log.err("#", nP, " getMainPreviewHighResolFile : 来源 已不支持的本地文件: ", fi.url);
                    }else{    //清除不存在,但保存了来源
                        Config.log.err("#", nP, " getMainPreviewHighResolFile : 本地的高分辨率的主预览图不存在 ", fi.url);
                        savePreviewMainFileInfo(GoodsCell.clearSrc(info));
                    }
                }
            }
            return generateMainPreviewHighResol("getMainPreviewHighResolFile");
        }

        /**
         * 读取url文件
         *
         * @param url 给定的url,也可指向file
         *
         */
        public void readSrc(int type, String url){
            // type may carry an index in its low byte, as TypeDownload values do. A local path is
            // handled at once by readSrcFile, and a URL is queued through UrlYiffu.
            reReadSrc(null, url, this, type);
        }

        /**
         * 若下载实例存在且尚未加入,则加入读取
         */
        private void reReadSrc(){
            // Queues the whole product for reading once; nothing happens when Config.yf is null or
            // the product is already queued.
            if(Config.yf == null || UrlYiffu.isContainsRead(this))
                return;

            UrlYiffu.addRead(this);
        }
        private void reReadSrc(String tag, String url, Object...args){
            // args[1] must be the packed int type; it is shown in hex in the tag and unpacked by
            // readSrcFile. A URL already queued as part of a whole product is not queued again.
            tag = "#" + nP + " " + PaC.StringUtil.toHex((int) args[1]) + " " + tag;
            if(url == null || url.length() < 4){
                PaC.StringUtil.printStackTrace("无效的读url " + tag + ": " + url);
                return;
            }
            if(!Config.isUrl(url)){
                readSrcFile(url, args[1]);
                return;
            }
            if(Config.yf == null){
                Config.log.warn3("无法读url,下载实例是null " + tag + ": " + url);
                return;
            }
            if(UrlYiffu.isContainsRead(url)){
                Config.log.warn3("无法读url,已存在下载整个商品信息 " + tag + ": " + url);
                return;
            }
            UrlYiffu.addReadFile(url, args);
        }
        /**
         * Brings a local image into the store and records it. A full path outside savepath is
         * copied to the main or numbered preview stem, and one inside savepath is used in place. A
         * relative path is used if it exists under savepath; otherwise it is fetched through
         * Config.readFileFromRemote. A missing full path outside savepath leaves fdest null, so
         * saveInfo clears the source.
         */
        private void readSrcFile(String url, Object packed){
            int type = (int)packed;
            int subType = type & 0xFF;
            type &= ~0xFF;

            url = PaC.FileUtil.trimSymbols(url);
            
            File f; String fdest = null;
            if(Config.isFileFullPath(url)){
                f = new File(url);
                if(!f.exists()){
                    if(url.startsWith(Config.savepath))
                        return;
                }else{
                    if(url.startsWith(Config.savepath))
                        fdest = url.substring(Config.savepath.length());
                    else{
                        // Only main and preview types can be copied in; type_MainSmallFile and
                        // type_DetailFile reach the unknown-type report here and record nothing.
                        if(type == TypeDownload.type_MainFile)
                            fdest = Config.getMainPreviewFileFirst(this.nP());
                        else if(type == TypeDownload.type_PreviewFile)
                            fdest = Config.getPreviewFileFirst(this.nP(), subType);
                        else{
                            PaC.StringUtil.printStackTrace("无法识别的类型: " + type);
                            return;
                        }
                        if(fdest != null)
                            if(!PaC.FileUtil.copyFile(url, Config.savepath + fdest)){
                                PaC.StringUtil.printStackTrace("无法复制文件: " + url + " -> " + Config.savepath + fdest);
                                return;
                            }
                    }
                }
            }else{
                f = new File(Config.savepath + url);
                if(f.exists())
                    fdest = url;
                else if(!f.exists()){
                    //文件没有入库,从远程读取
                    Config.readFileFromRemote(this, type, subType, url);
                    return;
                }
            }
            saveInfo(type, subType, fdest, null);
        }

        /**设置文件信息
         * @param type 0:主预览图,256:主预览缩略图,512:预览图,768:详情图
         * @param index 预览图或详情图的序号
         * @param fdest 裁剪路径的文件名,{@link null}表示删除 */
        public void saveInfo(int type,int index,String fdest,String fileSmall) {
            // Applies one added or removed file while holding the instance lock. Main file and
            // main thumbnail edit mF and refresh the cached fields, a preview edits its pF element
            // and reparses the list, and a detail edits its dF element. A null fdest removes the
            // source, or for the thumbnail both its source and its file. Adding a file reruns the
            // automatic sale check.
            synchronized (this) {
                // fdest must be relative: a URL or full path is reported and nothing changes.
                if(fdest!=null&&(Config.isUrl(fdest)||Config.isFileFullPath(fdest))){
                    StringUtil.printStackTrace("文件需是裁剪路径 "+fdest);
                    return;
                }
                if(type==TypeDownload.type_MainFile){
                    String info=readPreviewMainFileInfo();
                    if(fdest==null){
                        info=GoodsCell.clearSrc(info);
                    }else{
                        info=GoodsCell.putFile(info, fdest);
                        setSell(UrlYiffu.admin);
                    }
                    savePreviewMainFileInfo(info);
                    setPreviewMainFile(fdest);
                }else if(type==TypeDownload.type_MainSmallFile){
                    String info=readPreviewMainFileInfo();
                    if(fdest==null){
                        info=GoodsCell.clearSmallSrc(info);
                        info=GoodsCell.clearSmallFile(info);
                    }else{
                        info=GoodsCell.putSmallFile(info, fdest);
                        setSell(UrlYiffu.admin);
                    }
                    savePreviewMainFileInfo(info);
                    setPreviewMainSmallFile(fdest);
                }else if(type==TypeDownload.type_PreviewFile){
                    String fileInfoA0=readPreviewFileInfo();
                    String info=GoodsCell.getInfo(fileInfoA0,index);
                    if(info==null){
                        StringUtil.printStackTrace("无法提取文件信息["+index+"]在所有文件信息: "+fileInfoA0);
                        return;
                    }
                    //更改文件信息
                    if(fdest==null){
                        info=GoodsCell.clearSrc(info);
                    }else{
                        info=GoodsCell.putFile(info, fdest);
                    }
                    //更改底层文件数据
                    fileInfoA0=GoodsCell.putInfo(fileInfoA0,index,info);
                    if(fileInfoA0==null){
                        StringUtil.printStackTrace("无法更改文件信息["+index+"]在所有文件信息: "+info);
                        return;
                    }
                    //保存
                    savePreviewFileInfo(fileInfoA0);
                    //初始化
                    initPreviewFileInfo(fileInfoA0);
                    setSell(UrlYiffu.admin);
                }else if(type==TypeDownload.type_DetailFile){
                    String fileInfoA0=readDetailPictureFileInfo();
                    String info=GoodsCell.getInfo(fileInfoA0,index);
                    if(info==null){
                        StringUtil.printStackTrace("无法提取文件信息["+index+"]在所有文件信息: "+fileInfoA0);
                        return;
                    }
                    //更改文件信息
                    if(fdest==null){
                        info=GoodsCell.clearSrc(info);
                    }else{//是文件
                        info=GoodsCell.putFile(info, fdest);
                        setSell(UrlYiffu.admin);
                    }
                    //更改底层文件数据
                    fileInfoA0=GoodsCell.putInfo(fileInfoA0,index,info);
                    if(fileInfoA0==null){
                        StringUtil.printStackTrace("无法更改文件信息["+index+"]在所有文件信息: "+info);
                        return;
                    }
                    //保存
                    saveDetailPictureFileInfo(fileInfoA0);
                }else{
                    StringUtil.printStackTrace("无法识别的类型: "+type);
                }
            }
        }
        
        /**返回主预览的高分辨率文件,没有则尝试生成,再没有则返回缩略图 */
        private synchronized String generateMainPreviewHighResol(String performer) {
            // With no usable main file in the fast store, it tries
            // generateMainPreviewHighResolImage0, then queues a re-read and falls back to an
            // existing thumbnail or null. A file of at least 600 by 400 is returned as is. A
            // smaller one may be renamed, matched against the previews by dHash, and given a new
            // thumbnail.
            String fileInfo=readPreviewMainFileInfo();
            //提取主预览文件信息
            String fileHighResol=null;//高分辨率预览文件
            String fileSmall=null;//缩略图文件
            String previewFile=GoodsCell.getFileExists(GoodsCell.getMainFile(fileInfo));
            try {
                if(previewFile==null){//高分辨率预览文件不存在或无法访问
                    //生成一张预览图------------------------------------------------------------------------
                    if((fileHighResol=generateMainPreviewHighResolImage0(performer)[0])!=null){
                        return fileHighResol;
                    }
                    //那就真的是没有预览图片
                    reReadSrc();//无任何预览图,重新读取其他信息
                    if((fileSmall=GoodsCell.getSmallFile(fileInfo))!=null&&GoodsCell.isFileFastExists(fileSmall)){
                        return fileSmall;//这个表示有缩略图
                    }
                    //没任何图片,包括缩略图
                    Config.log.err("#",nP,": 没任何图片,包括缩略图. 已添加下载商品的全部信息.");
                    return null;
                }
                //判断图片分辨率
                synchronized (imageFileInfo) {
                    try {
                        if(imageFileInfo.read(new File(Config.savepath+previewFile)).
                            getSrcWidth()>=600&&imageFileInfo.getSrcHeight()>=400){
                            return previewFile;//它就是标准的高分辨率预览文件
                        }
                    } catch (Exception e) {
                        System.out.println("读文件错误:"+previewFile);
                        e.printStackTrace();
                    }
                }
                //分辨率不够
                //文件名里没有DhashID,改名后重算
                String dhashMain=ImageComponent.ImageFileInfo.getDHashChar64_FromFileName(previewFile);
                boolean isUpdateInfo=false;
                // A name without a dHash part is renamed under the main-preview stem, recorded as
                // the main entry through setPreviewMainFileInfo, and the dHash is then read from
                // the new name.
                if(dhashMain==null){
                    String pFile=renameFileNewName(Config.savepath+previewFile, Config.getMainPreviewFileFirst(nP));
                    if(pFile==null) {
                        return previewFile;
                    }
                    pFile=FileUtil.trimSymbols(pFile);
                    GoodsCell.checkSavePathFast(pFile);
                    System.out.println("="+pFile);
                    setPreviewMainFileInfo(pFile.substring(Config.savepathFast.length())
                        ,null,null,0,0,"generateMainPreviewHighResolImage");
                    Config.isSave=false;
                    dhashMain=ImageComponent.ImageFileInfo.getDHashChar64_FromFileName(pFile);
                }
                //在预览目录里寻找图片
                if((fileHighResol=getPreviewFile(dhashMain))!=null){
                    System.out.println(performer+" 在预览图里找最相近的图 相似度="+0+" :"
                            +fileHighResol+" -> "+previewFile);
                    fileInfo=GoodsCell.putFile(fileInfo,fileHighResol);
                    isUpdateInfo=true;
                }
              //更新小图
                String[] smallInfo;
                if((smallInfo=readSmallFile(fileInfo,fileHighResol))[0]!=null){
                    fileInfo=smallInfo[0];
                    isUpdateInfo=true;
                }
                // The info is written when a closer preview or a new small file changed it.
                if(isUpdateInfo){
                    savePreviewMainFileInfo(fileInfo);
                }
                if(fileHighResol==null&&smallInfo[1]!=null){
                    fileHighResol=smallInfo[1];
                }
                if(fileHighResol==null){
                    fileHighResol=previewFile;//没有更好的,用原图
                }
                return fileHighResol;
            } catch (Exception e) {
                System.out.println("读文件错误:"+fileHighResol);
                e.printStackTrace();
                return previewFile;
            }
        }
        
        /**从图源读取图片,保存高分辨率文件并生成缩略图
         * @return 成功时为{高分辨率文件,缩略图文件,fileInfo};
         * 图源就是主文件时为{主文件,fileInfo};图源无效时为{fileInfo};路径错误时为null */
        private synchronized String[] downloadImage(String info, String fileSave, String performer) {
            // Only a source of at least 600 by 400 is written, under fileSave in Config.savepath.
            // The old thumbnail in the fast store is then deleted and a new one made from the same
            // read. A smaller or unreadable source falls through to the end, where the source is
            // removed from the info.
            String fileOrUrl=GoodsCell.getSrc(info);//源文件或URL地址
            if(fileOrUrl!=null&&fileOrUrl.length()>=2){
                if(!Config.isUrl(fileOrUrl)){//不是url地址,是本地文件
                    //看是否是有效路径
                    fileOrUrl=FileUtil.trimSymbols(fileOrUrl);
                    if(!Config.isFileFullPath(fileOrUrl)){
                        StringUtil.printStackTrace("错误的文件路径 "+fileOrUrl+" info "+info);
                        return null;
                    }
                    //看图源是否就是主文件
                    String mainFileName=GoodsCell.getMainFile(info);
                    if(mainFileName!=null&&fileOrUrl.equals(Config.savepath+FileUtil.trimSymbols(mainFileName))){
                        if(!GoodsCell.isFileExists(fileOrUrl)){
                            info=GoodsCell.clearSrc(info);
                            return new String[]{info};
                        }
                        return new String[]{mainFileName,info};
                    }
                }
                //开始下载,生成压缩图-----------------------------------------------------------------
                synchronized (imageFileInfo) {
                    try {
                        if(imageFileInfo.read(fileOrUrl).getSrcWidth()<=0){
                            StringUtil.printStackTrace("无法读取设置的来源图 "+fileOrUrl);
                        }else if(imageFileInfo.getSrcWidth()>=600&&imageFileInfo.getSrcHeight()>=400){
                            if(imageFileInfo.writeAppend_ValueName_FileLen(Config.savepath,fileSave,".jpg")){
                                //小图 压缩----------------------------------------------------------------------------
                                String fileHighResol=FileUtil.trimSymbols(imageFileInfo.getLastPartName());
                                info=GoodsCell.putFile(info,fileHighResol);
                                //移除旧小图
                                String oldFileSmall=GoodsCell.getSmallFile(info);
                                File fileObj;
                                if(oldFileSmall!=null&&(fileObj=new File(Config.savepathFast+oldFileSmall)).exists()){
                                    fileObj.delete();
                                }
                                String fileSmall=generateSmallPreviewFile(GoodsCell.getSmallFileFirstPath(fileSave));
                                if(fileSmall==null)
                                    StringUtil.printStackTrace("写入缩略图文件失败 "+imageFileInfo.getTargetFile());
                                //保存小图信息
                                info=fileSmall==null?GoodsCell.clearSmallFile(info):GoodsCell.putSmallFile(info,fileSmall);
                                return new String[]{fileHighResol,fileSmall,info};
                            }else {
                               StringUtil.excIndexO("写入文件失败 "+imageFileInfo.getTargetFile());
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            //没有图源 只能移除原图---------------------------------------------------------------------
            info=GoodsCell.clearSrc(info);
            return new String[]{info};
        }
        /**在预览图里找与dhash最相近的图
         * @param dhashMainStr 主预览图的dhash
         */
        private String getPreviewFile(String dhashMainStr) {
            // Fills only file and isUse of each pF entry, then lets getAlike pick the preview most
            // like the given dHash at threshold 90 under Config.savepath, passing this product
            // along.
            String alike;
            synchronized (previewFileArray) {
                int size=getFileInfoArray(readPreviewFileInfo(), get_mainFile|get_isUse, previewFileArray, false);
                alike=ImageComponent.getAlike(dhashMainStr,90,previewFileArray,size,Config.savepath,this);
            }
            return alike;
        }
        
        /**从图源生成主预览图,并更新缩略图
         * @param performer 
         * @return string[0]:高分辨率预览文件,可能是null,
        * string[1]:缩略图文件,null有错误*/
        private synchronized String[] generateMainPreviewHighResolImage0(String performer) {
            // Tries the stored source first. An invalid source clears the main file; a relative
            // one that is missing or is the main file itself is skipped. A readable one of at
            // least 600 by 400 is narrowed with narrowWidth(800) and written with a thumbnail,
            // while a smaller one loses its source. Failing all that, the preview closest to
            // square is chosen. The info is saved once at the end if anything changed.
            String fileInfo=readPreviewMainFileInfo();
            String fileHighResol=null;//高分辨率预览文件
            String fileSmall=null;//缩略图文件
            File fileSrc=null;
            boolean isUpdateInfo=false;//是否需要更新数据库
            String fileOrUrl;
            if(fileInfo!=null&&(fileOrUrl=GoodsCell.getSrc(fileInfo))!=null){
                // inspecSrc also cuts a savepath prefix, so a local source may come back relative
                // and is then read from under savepath below.
                if((fileOrUrl=GoodsCell.inspecSrc(fileOrUrl))==null) {//先进行合法性验证
                    fileInfo=GoodsCell.clearFile(fileInfo);//图源无效,清除文件信息
                    isUpdateInfo=true;
                }else if(Config.isFileSimplePath(fileOrUrl)&&(
                           !(fileSrc=new File(Config.savepath+fileOrUrl)).exists()
                        ||fileOrUrl.equals(GoodsCell.tryTrimFileSymbols(GoodsCell.getMainFile(fileInfo))))){
                    //相对路径的文件不存在或已是主预览文件,不处理
                }else{
                    synchronized (imageFileInfo) {
                        try {
                            if(fileSrc!=null){
                                imageFileInfo.read(fileSrc);
                            }else{
                                imageFileInfo.read(fileOrUrl);
                            }
                            if(imageFileInfo.getSrcWidth()<=0){
                                StringUtil.printStackTrace("无法读取设置的来源图 "+fileOrUrl);
                            }else if(imageFileInfo.getSrcWidth()>=600&&imageFileInfo.getSrcHeight()>=400){
                                if(imageFileInfo.narrowWidth(800)
                                    .writeAppend_ValueName_FileLen(Config.savepath,Config.getMainPreviewFileFirst(nP),".jpg")){
                                    // 小图 压缩----------------------------------------------------------------------------
                                    fileHighResol=FileUtil.trimSymbols(imageFileInfo.getLastPartName());
                                    // A thumbnail that still exists is kept. Only when
                                    // readSmallFileSrc finds none is a new one written from this
                                    // read, and the info changes only if the new name differs from
                                    // the old.
                                    if((fileSmall=readSmallFileSrc(fileInfo))==null){
                                        //尝试生成缩略图
                                        String oldFileSmall = GoodsCell.getSmallFile(fileInfo);//可能有旧文件
                                        //新的文件名
                                        fileSmall=generateSmallPreviewFile(Config.getSmallMainPreviewFileFirst(nP));
                                        //缩略图文件有变化才更新
                                        if(!StringUtil.eq(oldFileSmall,fileSmall)){
                                            fileInfo=fileSmall==null?GoodsCell.clearSmallFile(fileInfo):GoodsCell.putSmallFile(fileInfo, fileSmall);//保存小图信息
                                            isUpdateInfo=true;
                                        }
                                    }
                                }else{
                                   StringUtil.excIndexO("写入文件失败 "+imageFileInfo.getTargetFile());
                                }
                            }else{
                                fileInfo=GoodsCell.clearSrc(fileInfo);//分辨率不够,清除图源
                                isUpdateInfo=true;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if(fileHighResol==null) {//未得到更新,就从预览图列表里选一张
                if((fileHighResol=getHighResolImageFromPreviewFileA())!=null){
                    Config.log.err("#",nP," ",performer,": 随便设置一张预览图为的封面图 ",fileHighResol);
                }else{
                    Config.log.err("#",nP,": 没任何预览图片.");
                }
            }
            if(fileHighResol!=null){
                fileInfo=GoodsCell.putFile(fileInfo,fileHighResol);
                isUpdateInfo=true;
            }
            if(fileSmall==null){
                //更新小图
                String[] smallInfo;
                if((smallInfo=readSmallFile(fileInfo,fileHighResol))[0]!=null){
                    fileInfo=smallInfo[0];
                    isUpdateInfo=true;
                }
                fileSmall=smallInfo[1];
            }
            if(isUpdateInfo){
                savePreviewMainFileInfo(fileInfo);
            }
            return new String[]{fileHighResol,fileSmall};
        }
        /**
         * Picks the preview whose width-to-height ratio is closest to 1, measured as |1 - w/h|
         * against a start value of 1, so only ratios strictly between 0 and 2 can win. 800 by 600
         * scores 0.33 and loses to 600 by 600 at 0. Ties keep the earlier image.
         */
        private String getHighResolImageFromPreviewFileA() {
            String fileHighResol=null;//从预览图列表中找宽高比最接近1的图
            if(previewFileA!=null&&previewFileA.length!=0){//有备选
                synchronized (imageFileInfo) {
                    try {
                        int tempW=0,tempH=0;
                        File file;
                        int w;
                        double dAbs;
                        double dAbsTemp=1;
                        for(String fileUp0:previewFileA){
                            //先过滤明显不合格的文件
                            if(fileUp0!=null&&fileUp0.length()>3){
                                file=new File(Config.savepath+fileUp0);
                                if(file.exists()
                                    &&(w=imageFileInfo.read(file).getSrcWidth())>0&&w>=tempW&&imageFileInfo.getSrcHeight()>=tempH){
                                    dAbs=1-(double)w/imageFileInfo.getSrcHeight();
                                    if(dAbs<0){
                                        dAbs=-dAbs;
                                    }
                                    if(dAbs<dAbsTemp){
                                        dAbsTemp=dAbs;
                                        //替换原有的图
                                        fileHighResol=fileUp0;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("读文件错误:"+fileHighResol);
                        e.printStackTrace();
                    }
                }
            }
            return fileHighResol;
        }
        //小图更新与生成---------------------------------------------
        /**返回已存在的缩略图文件,没有则重新读取缩略图源并返回null
         * @param fileInfo */
        private String readSmallFileSrc(String fileInfo) {
            // Returns the stored thumbnail when its file exists. Otherwise it queues a read of the
            // thumbnail source u through readSrc, if there is one, and returns null.
            String fileSmall=null;//缩略图文件
            if(fileInfo!=null&&((fileSmall=GoodsCell.getSmallFile(fileInfo))==null||fileSmall.length()<4||!GoodsCell.isFileExists(fileSmall))){
                if((fileSmall=GoodsCell.getSmallSrc(fileInfo))!=null){
                    //重新读取缩略图源
                    readSrc(TypeDownload.type_MainSmallFile, fileSmall);
                }
                fileSmall=null;
            }
            return fileSmall;
        }
        /**更新
         * @return string[0]需要更新文件,可能是null,
         * string[1]:缩略图文件,null有错误*/
        private String[] readSmallFile(String fileInfo,String fileHighResol) {
            // Returns the changed info or null, together with the thumbnail. A missing, too short
            // or absent thumbnail triggers a read of u if present, and a thumbnail is then built
            // from fileHighResol when one is given. The info changes when a stale name was present
            // or a new one was built, and a failed build is passed to excIndexO.
            String fileSmall=null;//缩略图文件
            boolean isUpdateInfo=false;
            boolean isFileNonExists=false;
            if(fileInfo!=null&&((fileSmall=GoodsCell.getSmallFile(fileInfo))==null||fileSmall.length()<4||(isFileNonExists=!GoodsCell.isFileExists(fileSmall)))){
                if(fileSmall!=null)
                    isUpdateInfo=true;
                if((fileSmall=GoodsCell.getSmallSrc(fileInfo))!=null){
                    //重新读取缩略图源
                    readSrc(TypeDownload.type_MainSmallFile, fileSmall);
                }
                fileSmall=null;
            }
            if(fileSmall==null&&fileHighResol!=null){//新图,就生成缩略图
                try {
                    fileSmall=generateSmallPreviewFileFromExists(fileHighResol);
                } catch (Exception e) {
                    System.out.println("读文件错误:"+fileHighResol);
                    e.printStackTrace();
                }
                if(fileSmall!=null){
                    isUpdateInfo=true;//生成了新缩略图,需要更新
                }else{
                    StringUtil.excIndexO("生成缩略图失败 "+fileHighResol+" -> "+imageFileInfo.getTargetFile());
                }
            }
            fileInfo=!isUpdateInfo?null:(fileSmall==null?GoodsCell.clearSmallFile(fileInfo):GoodsCell.putSmallFile(fileInfo, fileSmall));//不更新不会存的
            return new String[] {isUpdateInfo?fileInfo:null,fileSmall};
        }
        public String readSmallPreviewList(){
            return readFileList("pF", 2);
        }
        public String readPreviewList(){
            return readFileList("pF", 1);
        }
        /**列出高分辨率文件,或统计小图文件
         * @param index 1:高分辨率图片列表,2:统计小图文件列表*/
        private String readFileList(String keyInfo,int index) {
            // Walks the pF entries through the shared previewFileArray. Mode 1 lists existing
            // high-resolution files, and mode 2 lists thumbnails, rebuilding missing ones and
            // writing the new s back into the list. Any entry with a missing file queues a re-read
            // of its source as type_PreviewFile|i, and a changed list is saved once at the end.
            // Each name is followed by ','.
            String fileInfoArray=readInfo(keyInfo);
            if(fileInfoArray==null||fileInfoArray.isEmpty()){
                return null;
            }
            String file;
            synchronized (previewFileArray) {
                int size=(Integer)getFileInfoArray(fileInfoArray, previewFileArray, false)[0];
                StringBuilder sb=new StringBuilder(size*128);
                PreviewFileInfo fiSrc;
                boolean isReadSrc=false;
                boolean isUpdateInfo=false;
                for (int i=0;i<size;i++) {
                    if((fiSrc=previewFileArray[i])==null||fiSrc.file==null){
                        break;
                    }
                    //合格性检查
                    //文件存储外存可能被其他进程删除了
                    try {
                        if(fiSrc.file==null||fiSrc.file.isEmpty()){
                            isReadSrc=true;
                            Config.log.err("高分辨率图文件为空.fileInfo: "+fileInfoArray);
                        }else if(!GoodsCell.isFileExists(fiSrc.file)) {
                            isReadSrc=true;
                            Config.log.err("文件不存在 "+fiSrc.file);
                        }
                        if((index&1)!=0){
                            if(!isReadSrc){
                                if((file=fiSrc.getHighResolPreviewFile())==null){
                                    isReadSrc=true;
                                }else
                                    sb.append(file).append(',');
                            }
                        }else if((index&2)!=0){
                            if(fiSrc.isCreateSmallPreviewFile()){
                                String info=GoodsCell.getInfo(fileInfoArray,i);
                                if(info!=null){
                                    //更改文件信息
                                    if(fiSrc.fileS==null){
                                        info=GoodsCell.clearSmallFile(info);
                                    }else{
                                        info=GoodsCell.putSmallFile(info,fiSrc.fileS);
                                    }
                                    // Slot i is written back to list element i, and the two line
                                    // up when the list holds no empty elements.
                                    fileInfoArray=GoodsCell.putInfo(fileInfoArray,i,info);
                                    isUpdateInfo=true;
                                }
                            }
                            if((file=fiSrc.fileS)!=null){
                                sb.append(file).append(',');
                            }
                        }
                    } catch (Exception e) {
                        Config.log.err("fileInfo "+fileInfoArray);
                        e.printStackTrace();
                    }
                    if(isReadSrc){
                        isReadSrc=false;
                        reReadSrc("readFileList",fiSrc.url, this,TypeDownload.type_PreviewFile|i);
                    }
                }
                if(isUpdateInfo){
                    saveInfo(keyInfo,fileInfoArray);
                }
                return sb.toString();
            }
        }

		/**解析主预览图信息mF到previewMainFile和缩略图previewMain240File,previewMain120File, 记录来源对应的文件, 有误的信息改正后保存*/
		void initPreviewMainFileInfo(String info){
			// Uses a fresh PreviewFileInfo instead of the shared array, so no lock on
			// previewFileArray is needed. An empty file name is kept as null in previewMainFile.
			if(info==null||info.isEmpty()) return;
			final PreviewFileInfo fi=new PreviewFileInfo();
			final String infoUd=getFileInfo(info,fi,true);
			previewMainFile=fi.file==null||fi.file.isEmpty()?null:fi.file;
			previewMain240File=previewMain120File=fi.fileS;
			if(infoUd!=null) savePreviewMainFileInfo(infoUd);
		}

		/**解析预览图信息列表pF到previewFileA和preview120FileA(只含使用中的图), 记录来源对应的文件, 有误的信息改正后保存*/
		void initPreviewFileInfo(String info){
			// Only entries in use with a file name reach previewFileA, and preview120FileA holds
			// their thumbnails at the same positions: a.jpg,b.jpg+i=f,c.jpg gives a.jpg and c.jpg.
			// The repaired list is saved after previewFileArray is released.
			if(info==null) return;
			final String infoUd;
			synchronized(previewFileArray){
				final Object[] r=getFileInfoArray(info,previewFileArray,true);
				final int n=(int)r[0];
				infoUd=(String)r[1];
				final String[] fa=new String[n],fsa=new String[n];
				int m=0;
				for(int i=0;i!=n;++i){
					final PreviewFileInfo pfi=previewFileArray[i];
					if(pfi.isUse&&pfi.file!=null&&!pfi.file.isEmpty()){
						fa[m]=pfi.file;
						fsa[m++]=pfi.fileS;
					}
				}
				previewFileA=java.util.Arrays.copyOf(fa,m);
				preview120FileA=java.util.Arrays.copyOf(fsa,m);
			}
			if(infoUd!=null) savePreviewFileInfo(infoUd);
		}

		/**设置预览图是否使用, 并保存
		 * @param s "序号=t"使用, "序号=f"不使用 */
		public void setPreviewEnable(String s){
			// The index is the zero-based pF element, so 2=f turns off the third entry, and any
			// letter other than t or T counts as off. A missing '=' makes substring throw, and a
			// non-numeric index makes parseInt throw.
			final int i=s.indexOf('=');
			final int index=Integer.parseInt(s.substring(0,i));
			final char c=s.charAt(i+1);
			String fileInfoA0;
			// The info is read, changed and saved under the instance lock like saveInfo; the lists
			// are rebuilt after it, so this lock is never held while waiting for previewFileArray.
			synchronized(this){
				fileInfoA0=readPreviewFileInfo();
				String info=GoodsCell.getInfo(fileInfoA0,index);
				if(info==null||info.isEmpty()){
					StringUtil.printStackTrace("无法提取文件信息["+index+"]在所有文件信息: "+fileInfoA0);
					return;
				}
				info=StringUtil.putKeyValue(info,'+','=',"i",c=='t'||c=='T'?"t":"f");
				fileInfoA0=GoodsCell.putInfo(fileInfoA0,index,info);
				savePreviewFileInfo(fileInfoA0);
			}
			initPreviewFileInfo(fileInfoA0);
		}

		/**从来源重新读取本商品的信息*/
		public void updateFromSrc(){
			reReadSrc();
		}
    } //ProductYifu

	/**店铺信息. 每个店铺一行存入shopInfor.txt:
	 * nS=编号+pg=已读页数+ev=评分+ul=网址[+na=店铺名][+bC=主营][+ad=地址][+ct=联系电话][+nD=公告], 数值是十六进制, 文本用speCA_Cell转义*/
	public static class ShopInfor implements InterfacePub.SetStringInterface{
		private String url;//网址,"/shop/"开头
		private int nShop;//店铺编号
		public String name;//店铺名
		public String businessCategory;//主营
		public int page;//已读的商品页, 0为首页未读
		public int evaluate=5;//评分
		private String address;//地址
		private String contact;//联系电话
		private String noticeDesc;//公告
		/**店铺的商品, 键=商品网址*/
		private final java.util.concurrent.ConcurrentHashMap<String,ProductYifu> pyMap=new java.util.concurrent.ConcurrentHashMap<>();
		public ShopInfor(String url,int nShop){
			this.url=url;
			this.nShop=nShop;
		}
		public String url(){return url;}
		public int nShop(){return nShop;}
		public String name(){return name;}
		public void address(String s){address=s;}
		public void contact(String s){contact=s;}
		public void noticeDesc(String s){noticeDesc=s;}
		public void add(String goodsUrl,ProductYifu py){pyMap.put(goodsUrl,py);}
		/**
		 * Uses the two-argument ConcurrentHashMap.remove, so the url is removed only while it
		 * still maps to this same product.
		 */
		public void remove(String goodsUrl,ProductYifu py){pyMap.remove(goodsUrl,py);}
		public ProductYifu getPy(String goodsUrl){return pyMap.get(goodsUrl);}
		@Override public StringUtil.StringBuilderSimple getSet(StringUtil.StringBuilderSimple sbs){
			if(sbs==null)sbs=new StringUtil.StringBuilderSimple(200);
			sbs.append("nS=").appendHex(nShop)
				.append("+pg=").appendHex(page)
				.append("+ev=").appendHex(evaluate)
				.append("+ul=").appendEncrypt(url,GoodsCell.speCA_Cell);
			// Text that was never set is left out, so it reads back as null.
			if(name!=null)sbs.append("+na=").appendEncrypt(name,GoodsCell.speCA_Cell);
			if(businessCategory!=null)sbs.append("+bC=").appendEncrypt(businessCategory,GoodsCell.speCA_Cell);
			if(address!=null)sbs.append("+ad=").appendEncrypt(address,GoodsCell.speCA_Cell);
			if(contact!=null)sbs.append("+ct=").appendEncrypt(contact,GoodsCell.speCA_Cell);
			if(noticeDesc!=null)sbs.append("+nD=").appendEncrypt(noticeDesc,GoodsCell.speCA_Cell);
			return sbs;
		}
		@Override public boolean set(String set,InterfacePub.OperationStrSBooleanInterface opi){
			// Later duplicates of a key overwrite earlier ones, and fields absent from the text
			// keep their current values.
			for(String[] kv:StringUtil.getKeywordsValues(set,'+','=')){
				switch(kv[0]){
				case "nS":nShop=StringUtil.hexToInt(kv[1]);break;
				case "pg":page=StringUtil.hexToInt(kv[1]);break;
				case "ev":evaluate=StringUtil.hexToInt(kv[1]);break;
				case "ul":url=StringUtil.decrypt(kv[1]);break;
				case "na":name=StringUtil.decrypt(kv[1]);break;
				case "bC":businessCategory=StringUtil.decrypt(kv[1]);break;
				case "ad":address=StringUtil.decrypt(kv[1]);break;
				case "ct":contact=StringUtil.decrypt(kv[1]);break;
				case "nD":noticeDesc=StringUtil.decrypt(kv[1]);break;
				default:StringUtil.printStackTrace("无法识别的内容:"+kv[0]+" "+kv[1]+" "+set);
				}
			}
			// Only a record with a positive number and a url can be added to the shop list.
			return nShop>0&&url!=null&&!url.isEmpty();
		}
	}

}
