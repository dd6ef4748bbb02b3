package Commodity;

import PaC.FileUtil;
import PaC.InterfacePub;
import PaC.StringUtil;

import TuV1.ImageComponent;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class GoodsCell {

	public static final char[]				speCA_Cell		= "/r/n;,+=:&".toCharArray();
	private static final StringBuilder		sbSetFile		= new StringBuilder(200);
	private static final StringBuilder		sbFileInfo		= new StringBuilder(300);
	private static final StringUtil.StringBuilderSimple	sbsSetFile	= new StringUtil.StringBuilderSimple(768);
	private static final StringUtil.StringBuilderSimple	sbsV		= new StringUtil.StringBuilderSimple(200);
	private static final ImageComponent.ImageFileInfo	imageFileInfo	= new ImageComponent.ImageFileInfo();

	/**
	 * 每个商品属性
	 */
	public static class ProductYifu extends ProductYifuClient implements InterfacePub.GetStateInterface, InterfacePub.SetStringInterface, InterfacePub.ListenListInterface{
		/*
		 * 预览图文件信息格式: 各项之间用,分隔
		 * 每项: 文件名 后跟 +键=值
		 * s 小图文件, U 原图来源, u 小图来源, i 是否使用(T/F), z 原图尺寸(宽&高)
		 * 只有文件名的项是正在使用的文件
		 */

		private static final PreviewFileInfo[]	previewFileArray	= new PreviewFileInfo[120];	// 预览图信息缓存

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
			// The old info is read first. It supplies every fallback below and is compared with
			// the new info at the end, so unchanged info is not saved again.
			String infoOld = readPreviewMainFileInfo();	// 主预览图信息
			File f0=null;
			String file0;
			String fileSmall0;
			if(src==null||src.isEmpty()){
				if(w>0&&h>0){
					StringUtil.excIndexO(nP+" : "+s+"\u56fe\u6765\u6e90\u4e3a\u7a7a,\u5c3a\u5bf8\u65e0\u6548.");
				}
				if(file==null&&fileSmall==null){
					StringUtil.printStackTrace(nP+"# "+s+"\u8bbe\u7f6e\u7684\u4e3b\u9884\u89c8\u56fe,\u7f29\u7565\u56fe\u6587\u4ef6 \u548c\u6765\u6e90\u5747\u4e3a\u7a7a.");
				}
				// With no new source, the old source is kept. Passing a size without a source is
				// reported, because the size would describe an unknown image.
				src = GoodsCell.getSrc(infoOld);	// 沿用旧的来源
			}else{
				src=GoodsCell.checkSrcFullPath(src);
			}
			
			if((file0=GoodsCell.getMainFile(infoOld))!=null){
				if((file0=GoodsCell.inspecSimpleFilePath(file0))!=null){
					f0 = new File(Config.savepath+file0);
					// An old main file that is gone from disk counts as absent, so the fallbacks
					// below take over.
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
				}else if(file0!=null){
					// The old main file is backed up or deleted only once the new one is known to
					// exist.
					backUpOrDelete(f0, src);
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
				}else if(fileSmall0!=null){
					// The old small file is removed only after the new one is confirmed.
					new File(Config.savepath+fileSmall0).delete();
				}
			}
		
			
			// Fallback order for the main file: the source image, then the small file used as the
			// main one, and only when all three are missing, the raw data.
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
							// A width of 0 means the source could not be read as an image, so
							// nothing is written.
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
			
			if(fileSmall==null){
				if(file!=null||src!=null){// 从主图或原图生成小图
					try {
						// The local main file is preferred over the source for making the small
						// file.
						fileSmall = generateSmallPreviewFile((file!=null?file:src), Config.getSmallMainPreviewFileFirst(nP));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			String info;
			synchronized (sbsV) {
				GoodsCell.putInfo(sbsV.clearR(), file, src, fileSmall);	// 主图 原图 小图
				// The size is stored only when both sides are positive. For example, w=800 and
				// h=600 give "+z=800&600".
				if(w>0&&h>0){
					sbsV.append('+').append("z").append('=').append(w).append('&').append(h);
				}
				info = sbsV.toString();
			}
			// The info is saved and marked unsaved (isSave=false) only when it differs from the
			// old info.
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
			// The name must be a local cut path of at least 3 characters, not a url or a full
			// path.
			if(file==null||file.length()<3){
				StringUtil.excIndexO("file==null||file.length()<3 "+file);
			}if(Config.isUrl(file)||Config.isFileFullPath(file)){
				StringUtil.excIndexO("\u9700\u662f\u672c\u5730\u6587\u4ef6\u7684\u88c1\u526a\u8def\u5f84 "+file);
			}
			String infoArray = readPreviewFileInfo();// 预览图文件
			String smallFile=null;
			// The info must be longer than the name to contain an entry for it.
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
					// Built only when neither the stored entry nor a search found an existing
					// small file.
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
			synchronized (sbsSetFile) {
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
					// Source values are compressed, then escaped against speCA_Cell so they cannot
					// break the ',', '+' and '=' separators.
					result.append('+').append("U").append('=').appendEncrypt(Config.agm.cpr(pfi.url), speCA_Cell);
				}
				if(pfi.smallSrc!=null&&!pfi.smallSrc.isEmpty()){
					result.append('+').append("u").append('=').appendEncrypt(Config.agm.cpr(pfi.smallSrc), speCA_Cell);
				}
				// Only a not-in-use flag is written. An entry with no i key is read as in use.
				if(!pfi.isUse){
					result.append('+').append("i").append('=').append(pfi.isUse?'T':'F');
				}
				// Every entry ends with ',', e.g. "a.jpg+s=b.jpg,". Readers split on ',' and skip
				// the empty last piece.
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
			// The shortest accepted entry is 5 characters. Shorter or null input rejects the
			// entry.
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

					v = v = GoodsCell.inspecSimpleFilePath(kvA[0][1],false);	// 文件名一定有的
					sbSetFile.setLength(0);
					if(v!=null){
						sbSetFile.append(v);
					}
					// Walks from the last pair down to index 1, so the rebuilt entry lists its
					// keys in reverse input order. Index 0, the file name, was handled above.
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
								// Normalized to lower case, so "T" and "t" both become "+i=t".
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
							sbSetFile.append('+').append("u").append('=').append(Config.agm.encrSrc(v));

						}else if("U".equals(k)){
							if(GoodsCell.inspecSrcFullPath(Config.agm.decrSrc(v))==null){// 原图,
								return null;
							}
							sbSetFile.append('+').append("U").append('=').append(Config.agm.encrSrc(v));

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
			synchronized (sbFileInfo) {
				sbFileInfo.setLength(0);
				for(final String f:s.split(",")){
					final String fr=checkFileInfo(f);
					// One bad entry rejects the whole list, not only that entry.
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
			if(result==null){
				StringUtil.excIndexO("result==null");
			}
			result.clear();
			boolean isUdInfo = false;
			// An empty entry is an error here. Callers split on ',' and must drop empty pieces
			// first.
			if(fileInfo==null||fileInfo.isEmpty()){
				StringUtil.excIndexO("\u6587\u4ef6\u4fe1\u606f\u662f\u7a7a "+fileInfo);
			}
			if(fileInfo.indexOf('+')>=0){	// 有多项的
				final String[][] kvA = StringUtil.getKeywordsValues("file="+fileInfo, '+' ,'=');
				String k;// 键
				String v;// 键值
				v = GoodsCell.inspecSimpleFilePath(kvA[0][1]);
				result.file = v;
				if(v==null){
					// An invalid main name becomes "" rather than null, so the entry still counts
					// and a recorded url is skipped.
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
				// A bare file name needs no rewrite, so null is returned, meaning unchanged.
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

			synchronized (previewFileArray) {
				// previewFileArray is a shared 120-slot cache, so the parse and the copy-out must
				// both hold its lock.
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
			final String[] fileA = fileInfo.split(",");

			final int len = fileA.length;
			final int sizeResult = result.length;
			int n=0;
			// Indexed by input position i, not by n. This lets the rebuilt string keep empty
			// entries in their places while result holds only the non-empty ones.
			final String[] resultInfoA = new String[len];
			boolean isUdInfo = false;
			for(int i=0;i!=len;i++){
				if(!fileA[i].isEmpty()){
					if(result[n]==null){
						result[n]= new PreviewFileInfo();
					}
					if((resultInfoA[i]=getFileInfo(fileA[i], result[n],isRecordUrlAndUpdateErr))!=null){
						isUdInfo = true;
					}
					n++;
				}

				if(n>sizeResult){
					StringUtil.printStackTrace("\u6587\u4ef6\u7684\u6570\u91cf\u8d85\u51fa\u5b58\u50a8\u7ed3\u679c\u7684\u5bb9\u91cf"+n+". \u6587\u4ef6\u603b\u6570\u91cf "+len);
					break;
				}
			}
			// Marks the slot after the last entry with a null file so readers of the shared array
			// know where this parse ended.
			if(n<result.length){
				if( result[n]!=null){
					result[n].file = null;
				}
			}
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
			if(isRecordUrl){
				// Recording pairs a source with its local file, so reading the source (0x04) needs
				// the file bit (0x01), and reading the small source (0x10) needs the small-file
				// bit (0x02). For example, index 0x05 reads file and source and may record them.
				if((index&0x04)!=0&&(index&0x01)==0){
					StringUtil.excIndexO("\u662f\u8bb0\u5f55urlSrc\u5230\u5df2\u8bfb\u6587\u4ef6map: \u9700\u90fd\u8bfb\u51fa\u6765\u6e90&\u672c\u5730\u6587\u4ef6.");
				}
				if((index&0x10)!=0&&(index&0x02)==0){
					StringUtil.excIndexO("\u662f\u8bb0\u5f55urlSrc\u5230\u5df2\u8bfb\u6587\u4ef6map: \u9700\u90fd\u8bfb\u51fa\u6765\u6e90&\u672c\u5730\u6587\u4ef6.");
				}
			}
			final String[] fileA = fileInfo.split(",");
			final int len = fileA.length;
			final int sizeResult = result.length;
			int n=0;
			for(int i=0;i!=len;i++){
				if(!fileA[i].isEmpty()){
					String info = fileA[i];
					PreviewFileInfo pfi = result[n];
					pfi.clear();
					if((index&0x01)!=0){
						pfi.file = GoodsCell.getMainFile(info);
					}
					if((index&0x02)!=0){
						pfi.fileS = GoodsCell.getSmallFile(info);
					}
					if((index&0x04)!=0){
						pfi.url= GoodsCell.getSrc(info);//原图
					}
					if((index&0x08)!=0){
						pfi.isUse= GoodsCell.getIsUse(info);
					}
					if((index&0x10)!=0){
						pfi.smallSrc = GoodsCell.getSmallSrc(info);
					}
					if(isRecordUrl){// 记录来源对应的文件
						if((index&0x04)!=0&&!StringUtil.isNullOrEmpty(pfi.url)&&!StringUtil.isNullOrEmpty(pfi.file)){
							Config.agm.putImageFileName( pfi.url, pfi.file);
						}
						if((index&0x10)!=0&&!StringUtil.isNullOrEmpty(pfi.smallSrc)&&!StringUtil.isNullOrEmpty(pfi.fileS)){
							Config.agm.putImageFileName(pfi.smallSrc, pfi.fileS);
						}
					}
					n++;
					if(n>sizeResult){
						StringUtil.printStackTrace("\u6587\u4ef6\u7684\u6570\u91cf"+len+" \u8d85\u51fa\u5b58\u50a8\u7ed3\u679c\u7684\u5bb9\u91cf"+n+". "+len);
						break;
					}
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

	
	}
}
