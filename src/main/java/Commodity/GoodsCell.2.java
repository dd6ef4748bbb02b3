package Commodity;

import PaC.FileUtil;
import PaC.InterfacePub;
import PaC.ListFast;
import PaC.StringUtil;

import TuV1.ImageComponent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public class GoodsCell
{
    
    /**
     * Characters escaped by appendEncrypt, so a value cannot be mistaken for the separators ',',
     * '+', '=' and the others used in these strings.
     */
    public static final char[] speCA_Cell = "/r/n;,+=:&".toCharArray();
    private static final StringUtil.StringBuilderSimple sbsV = new StringUtil.StringBuilderSimple(200);
    /**
     * Splits at the last '-' that leaves at least 23 characters after it, and the second part
     * keeps the '-'. For a 30-character name the search starts at index 7. With no such '-' the
     * second part is "". A '-' at index 0 is reported but still split, leaving an empty first
     * part.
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
     * first '+' on is kept, and the part before it is replaced. A null file is reported and
     * treated as "".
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
        if(fileInfo==null||fileInfo.isEmpty())
            return file;
        int i = fileInfo.indexOf('+');
            StringBuilder sb = new StringBuilder(file.length()+3+fileInfo.length());
            return i<0?sb.append(file).append('+').append(fileInfo).toString():sb.append(file).append(fileInfo,i,fileInfo.length()).toString();
    }  
 
    private static final String putSrc(String fileInfo,String src)
    {
        // A null src removes the "U" entry instead of setting it. An empty one is reported.
        if(src==null)
        {
            StringUtil.printStackTrace("src==null.");
            return clearSrc(fileInfo);
        }
        if(src.isEmpty())
            StringUtil.excIndexO("src.isEmpty().");
        checkSrcOrSimplePath(src);
        // Key "U" holds the encrypted full source. "u" holds the small source, "s" the small file
        // and "i" the in-use flag.
        return StringUtil.putKeyValue(fileInfo, '+','=',"U",Config.agm.encrSrc(src));
    }
    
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
 
    private static final String clearFile(String fileInfo)
    {
        int i = fileInfo.indexOf('+');
        // Keeps the leading '+', so a new main file can be put in front. With no '+' nothing
        // remains.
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
    private static final String clearKey(String fileInfo,String key)
    {
        // A null or empty info string gives null, not "".
        return fileInfo==null||fileInfo.isEmpty()?null:
            StringUtil.removeKey(fileInfo,'+','=',key); 
    }


    
    /**
     * Returns element index of a comma-separated list. For example, "a,b,c" with index 1 gives
     * "b", and "a,b," with index 2 gives "". An empty list gives "" for index 0 and null
     * otherwise. A negative index gives null.
     */
    static final String getInfo(String infoArray,int index)
    {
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
        // follows. The count left in index then decides whether the element was reached.
        while(index-- > 0)
        {
            i = i2+1;
            i2 = infoArray.indexOf(',', i);
            if(i2<0)
                break;
        }
        if(index<=0)
        {
            String info = i2<0?infoArray.substring(i):infoArray.substring(i,i2);
            return info;
        }
        else
            return null;
    }
    /**
     * Replaces element index, so "a,b,c" with 1 and "x" gives "a,x,c". info must not be null or
     * contain ','. A null or empty list returns info alone, whatever the index. A rejected input
     * returns the list unchanged.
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
        while(index-- > 0)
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
     * Appends "file+U=src+s=smallFile" and leaves out any empty part. With no file, the segment
     * starts with '+'. Locking sbs keeps each segment contiguous when the builder is shared.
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
                // The src is compressed first. Only a URL is then encrypted with speCA_Cell; a
                // local path is written as is.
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
 
    static final String getMainFile(String fileInfo)
    {
        if(fileInfo==null||fileInfo.isEmpty())
            return null;
        if(fileInfo.length()<4)
            StringUtil.excIndexO("无效内容 "+fileInfo);
        // The main file is everything before the first '+'. Strings shorter than 4 characters are
        // reported above.
        int i = fileInfo.indexOf('+');
        String f = i<0?fileInfo:fileInfo.substring(0,i);
        if(f==null||f.isEmpty()) return null;
        return FileUtil.trimSymbols(f);
    }
    static final String getSmallFile(String fileInfo)
    {
        
        if(fileInfo==null || fileInfo.length()<6)
            return null;

        String f = getValue(fileInfo,"s");
        if(f==null||f.isEmpty()) return null;
        return FileUtil.trimSymbols(f);
    }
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

    private static final boolean getIsUse(String fileInfo)
    {
        if(fileInfo==null||fileInfo.isEmpty())
            return true;
        // The "i" value is decrypted through the shared sbsV builder. A missing or empty value
        // counts as in use; otherwise only a leading 't' or 'T' counts as true.
        String s = StringUtil.decrypt(sbsV, StringUtil.getValue(fileInfo,'+','=',"i"));
        if(s != null && !s.isEmpty() )
        {
            char c = s.charAt(0);
            return c=='t'||c=='T';
        }
        else return true;
    }

    private static final String getValue(String fileInfo,String key)
    {
        return fileInfo==null||fileInfo.length()<3?null:StringUtil.getValue(fileInfo,'+','=',key);
    }

    

    private static final ImageComponent.ImageFileInfo imageFileInfo = new ImageComponent.ImageFileInfo();
    /**
     * Shrinks the image to fit 240×240 and stores the last name part of the written file in
     * result.fileS. fileS is cleared first, so it stays null when reading or writing fails and
     * false is returned.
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
            // imageFileInfo is one shared instance whose state read and write change, so both run
            // under its lock.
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
    private static final String buildSmallPreviewFile(String srcFile,String resultLasttPath) throws IOException
    {
        return (srcFile = inspecSrcFullPath(srcFile))==null?null:buildSmallPreviewFile(srcFile,resultLasttPath,false);
    }
    private static final String buildSmallPreviewFile(ImageComponent.ImageFileInfo ifi,String resultLasttPath) throws IOException
    {
        return buildSmallPreviewFile(ifi,resultLasttPath,false);
    }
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
            // The called method locks the same object again. Java monitors are reentrant, so this
            // does not block.
            return buildSmallPreviewFile(imageFileInfo.read(src, 240, 240),resultLasttPath,isReturnFullPath);
        }
    }
    private static final String buildSmallPreviewFile(ImageComponent.ImageFileInfo ifi,String resultLasttPath, boolean isReturnFullPath) throws IOException
    {
        resultLasttPath = FileUtil.trimSymbols(resultLasttPath);
        
        // The target must be relative to Config.savepathFast.
        if(Config.isFileFullPath(resultLasttPath))
        {
            StringUtil.printStackTrace("不能是全路径"+resultLasttPath);
            return null;
        }
        
        // A '-' after the last '/' means a full file name was passed. It is reported and cut back
        // to its first path.
        int i = resultLasttPath.lastIndexOf('-');
        if(i>0 && resultLasttPath.lastIndexOf('/')<i)
        {
            StringUtil.printStackTrace("不能包含全文件名"+resultLasttPath);
            resultLasttPath = getFirstPath(resultLasttPath);
        }
        synchronized (ifi)
        {
            boolean isNarrow = ifi.narrow(240, 240);
            // An image that needed no shrinking and already lies in savepathFast is already a
            // thumbnail. It is returned without writing a copy.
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
            if(ifi.writeAppend_ValueName_FileLen(Config.savepathFast,resultLasttPath,".jpg"))
            {
                String fResult = FileUtil.trimSymbols(isReturnFullPath?ifi.getResultFile():ifi.getLastPartName());
                Config.log.warn(isNarrow?"创建缩略图 ":"写入文件 ", ifi.getSrcFile()," -> ",fResult);
                // Only a ".jpg" or ".png" ending is expected. Anything else is reported but still
                // returned.
                if(fResult.indexOf(".jpg")!=fResult.length()-4 && fResult.indexOf(".png")!=fResult.length()-4 )
                    StringUtil.printStackTrace("文件名错误 "+fResult);
                return fResult;
            }
            else
                return null;
        }
    
    }
    public static final String searchSmallFile(String savepath,String file)
    {
        if(file==null||file.length()<3)
        {
            StringUtil.printStackTrace("文件名是空 "+file);
            return null;
        }
        // Only a relative local path is accepted; URLs and full paths give null.
        if(Config.isUrl(file)||Config.isFileFullPath(file=FileUtil.trimSymbols(file)))
        {
            StringUtil.printStackTrace("文件名不正确,需是本地裁剪路径 "+file);
            return null;
        }
        
        savepath = FileUtil.trimSymbols(savepath);
        
        String firstName = GoodsCell.getSmallFileFirstPath(savepath+file);

        String np_index = StringUtil.getNameValue(file,'-',0);
        // Candidates are the files under firstName whose names start with the part of file before
        // its first '-', followed by '-'.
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
                // The shared ProductYifu.previewFileArray is reused as scratch space. Its first
                // size entries are overwritten with these candidates, so the lock is held until
                // the comparison and the deletions are done.
                synchronized(pfa)
                {
                    int size = fbList.size();
                    // Candidates beyond the length of the shared preview array cannot be compared,
                    // so their files are deleted first.
                    for(int i=pfa.length;i<size;++i)
                        fbList.get(i).toFile().delete();
                    size = StringUtil.min(size,pfa.length);
                    for(int i=size;i-->0;)
                    {
                        PreviewFileInfo pf = pfa[i];
                        pf.isUse=true;
                        // Stored paths are made relative by cutting off savepath's length.
                        // getAlike receives savepath alongside them.
                        pf.file=FileUtil.trimSymbols(fbList.get(i).toFile().toString()).substring(savepath.length());
                    }
                    // 90 is the similarity threshold given to getAlike. A non-null result is the
                    // matching relative path, and every other candidate is deleted.
                    String sf = ImageComponent.getAlike(dhashMainStr, 90, pfa, size, savepath,null);
                    if(sf!=null)
                    {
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
        }
        file = FileUtil.trimSymbols(fbList.get(0).toString());
        if(!file.startsWith(savepath))
            StringUtil.excIndexO("返回的路径有误,不是在指定的路径内 "+savepath+" "+file );
        return file.substring(savepath.length());
    }
    
    
    
    public static class FileInfo
    {
        public String file;
        public boolean isUse;
        /**
         * isUse resets to true, the same default getIsUse gives when there is no "i" value.
         */
        public void clear()
        {
            file=null;
            isUse=true;
        }
    }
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
    
    public static class PreviewFileInfo extends UrlFileInfo
    {
        public String fileS;
        public String smallSrc;
        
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
        public boolean isCreateSmallPreviewFile()
        {
           // A thumbnail name of 4 characters or fewer, or one whose file is missing, counts as
           // absent. The source is resolved under Config.savepath. True is returned whenever the
           // thumbnail was absent, even if generation failed.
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
        public String toString(StringBuilder sb)
        {
            sb.append("缩略图 " ).append(fileS)
              .append(", 高分辨率图 ").append(file);
            sb.append(", isUse=").append(isUse);
            return sb.toString();
        }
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
    
    public static class GoodsInfo implements InterfacePub.SetStringInterface
    {
        
        private String url;
        public int price;
        public ShopInfor si;
        public GoodsInfo(){}
        public GoodsInfo(String url,ShopInfor si)
        {
            // The URL must have at least 5 characters, the same rule set applies.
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
         * Entries are split on ','. String.split drops trailing empty strings, so the comma getSet
         * writes after the last item adds no entry. The result is emptied first, and each entry
         * with a shop is registered with it for py.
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
         * Writes "ul=..+aN=..+si=..+u=T or F+p=..", escaping the text values with speCA_Cell. set
         * reads the same keys.
         */
        public @Override StringUtil.StringBuilderSimple getSet(StringUtil.StringBuilderSimple sbs)
        {
            return sbs.append("ul=").appendEncrypt(url,GoodsCell.speCA_Cell)
                      .append("+aN=").appendEncrypt(articleNo,GoodsCell.speCA_Cell)
                      .append("+si=").appendEncrypt(si==null?"":si.url,GoodsCell.speCA_Cell)
                      .append("+u=").append(isUse?'T':'F')
                      .append("+p=").append(price);
        }
 
        public @Override boolean set(String set, InterfacePub.OperationStrSBooleanInterface opi)
        {
            //  p for price
            String[][] kva=StringUtil.getKeywordsValues(set,'+','=');
            for(int i=0, len=kva.length; i!=len; ++i)
            {
            	String[] kv=kva[i];
            	switch(kv[0])
                {
                    case "p":
                        // The price value is parsed as hexadecimal.
                        price = StringUtil.hexToInt(kv[1]);
                        break;
                    case "u":
                        // Only the first character is read. An empty value makes charAt(0) throw
                        // StringIndexOutOfBoundsException.
                        char c = kv[1].charAt(0);
                        isUse= ( c=='t'||c=='T' );
                        break;
                    case "si":
                        String s1 = StringUtil.decrypt(kv[1]);
                        // An empty shop URL leaves si null.
                        si= s1==null||s1.isEmpty()?null:Config.agm.getShop(s1);
                        break;
                    case "aN":
                        articleNo = StringUtil.decrypt(kv[1]);
                        break;
                    case "ul":
                        url = StringUtil.decrypt(kv[1]);
                        break;
                    default:
                    	// Unknown keys are reported and skipped.
                    	StringUtil.printStackTrace("无法识别的内容:"+kv[0]+" "+kv[1]+" "+set);
                }
            }
            // A URL shorter than 5 characters is reported. The result is false only when url is
            // null or empty.
            if(url==null||url.length()<5)
                StringUtil.excIndexO("url=null|url.length()<5.");
            return url==null||url.isEmpty()?false:true;
        }

    }
    
}
