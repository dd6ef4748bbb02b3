package Commodity;

import PaC.FileUtil;
import PaC.InterfacePub;
import PaC.StringUtil;

import TuV1.ImageComponent;
import java.io.File;
import java.io.IOException;

public class GoodsCell {
    /**
     * One image reader is shared by every instance. Each read and the size getters that follow it
     * must stay inside one synchronized block on this object, or another thread's read could
     * replace the dimensions in between.
     */
    private static final ImageComponent.ImageFileInfo imageFileInfo=new ImageComponent.ImageFileInfo();
	
	public static class ProductYifu extends ProductYifuClient
    implements InterfacePub.GetStateInterface,InterfacePub.SetStringInterface,InterfacePub.ListenListInterface {
        
        /**
         * Shared scratch array of 120 entries, filled per call. It is guarded by its own lock
         * because instances overwrite it.
         */
        private static final PreviewFileInfo[] previewFileArray=new PreviewFileInfo[120];
        
        /**设置文件信息
         * @param type 0:主预览图,256:主预览缩略图,512:预览图,768:详情图
         * @param index 预览图或详情图的序号
         * @param fdest 裁剪路径的文件名,{@link null}表示删除 */
        public void saveInfo(int type,int index,String fdest,String fileSmall) {
            // Each branch reads the stored info string, edits it and writes it back. This lock on
            // the instance stops that from interleaving with the synchronized generate and
            // download methods on the same product.
            synchronized (this) {
                // The destination must be a cropped relative name. A URL or a full path is only
                // logged, and nothing is changed.
                if(fdest!=null&&(Config.isUrl(fdest)||Config.isFileFullPath(fdest))){
                    StringUtil.printStackTrace("文件需是裁剪路径 "+fdest);
                    return;
                }
                // Types 0 and 256 edit the single main entry. Types 512 and 768 edit entry index
                // inside a list. Any other value is only logged.
                if(type==0){
                    String info=readPreviewMainFileInfo();
                    if(fdest==null){
                        info=GoodsCell.clearSrc(info);
                    }else{
                        info=GoodsCell.putFile(info, fdest);
                        setSell(UrlYiffu.admin);
                    }
                    savePreviewMainFileInfo(info);
                    // Runs after the info is saved and receives the null as well when the main
                    // file is removed.
                    setPreviewMainFile(fdest);
                }else if(type==256){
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
                }else if(type==512){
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
                    // Unlike the other types, this runs even when the entry is being cleared.
                    setSell(UrlYiffu.admin);
                }else if(type==768){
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
                        // Files of at least 600x400 count as high resolution. An 800x600 file is
                        // returned as is, while a 500x400 file falls through to the search below.
                        // A read error also falls through.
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
                // Without a dhash in its name the file is renamed to the main preview name, and
                // the stored info is reset to that name. If the rename fails, the low-resolution
                // file is returned unchanged.
                if(dhashMain==null){
                    String pFile=renameFileNewName(previewFile, Config.getMainPreviewFileFirst(nP));
                    if(pFile==null) {
                        return previewFile;
                    }
                    pFile=FileUtil.trimSymbols(pFile);
                    GoodsCell.checkSavePathFast(pFile);
                    System.out.println("="+pFile);
                    // Strips the fast-save prefix so the stored name stays relative.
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
                // Element 0 of the result is non-null only when the small-file entry changed.
                if((smallInfo=readSmallFile(fileInfo,fileHighResol))[0]!=null){
                    fileInfo=smallInfo[0];
                    isUpdateInfo=true;
                }
                // The info is written here only when no closer preview was found.
                if(fileHighResol==null&&smallInfo[1]!=null&&isUpdateInfo){
                    savePreviewMainFileInfo(fileInfo);
                }
                if(fileHighResol==null&&smallInfo[1]!=null){
                    fileHighResol=smallInfo[1];
                }
                // When nothing better exists, the original low-resolution file is kept.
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
            String fileOrUrl=GoodsCell.getSrc(info);//源文件或URL地址
            // A source shorter than two characters is treated as no source, and the source is
            // cleared below.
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
                    // A source that is the main file itself is not copied onto itself. If that
                    // file is gone, the source is cleared instead.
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
                        // A width of 0 or less means unreadable. That case, an image below
                        // 600x400, and an IOException all end in clearing the source below.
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
                                // The old thumbnail lives under the fast-save path and is deleted
                                // before the new one is generated.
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
            String alike;
            synchronized (previewFileArray) {
                int size=getFileInfoArray(readPreviewFileInfo(), 9, previewFileArray, false);
                // Must run inside the lock, because the array contents are only valid until
                // another caller refills it.
                alike=ImageComponent.getAlike(dhashMainStr,90,previewFileArray,size,Config.savepath,this);
            }
            return alike;
        }
        
        /**从图源生成主预览图,并更新缩略图
         * @param performer 
         * @return string[0]:高分辨率预览文件,可能是null,
        * string[1]:缩略图文件,null有错误*/
        private synchronized String[] generateMainPreviewHighResolImage0(String performer) {
            String fileInfo=readPreviewMainFileInfo();
            String fileHighResol=null;//高分辨率预览文件
            String fileSmall=null;//缩略图文件
            File fileSrc=null;
            boolean isUpdateInfo=false;//是否需要更新数据库
            String fileOrUrl;
            if(fileInfo!=null&&(fileOrUrl=GoodsCell.getSrc(fileInfo))!=null){
                // An invalid source clears the file info, and the cleared info is saved at the
                // end.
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
                                // A source below 600x400 is cleared so it is not downloaded again.
                                fileInfo=GoodsCell.clearSrc(fileInfo);//分辨率不够,清除图源
                                isUpdateInfo=true;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // This fallback also covers the cases where the source was skipped or failed to read.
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
            // A thumbnail found or generated above is kept. Otherwise the small entry is checked
            // against the chosen high-resolution file.
            if(fileSmall==null){
                //更新小图
                String[] smallInfo;
                if((smallInfo=readSmallFile(fileInfo,fileHighResol))[0]!=null){
                    fileInfo=smallInfo[0];
                    isUpdateInfo=true;
                }
                fileSmall=smallInfo[1];
            }
            // The store is written only when some entry actually changed.
            if(isUpdateInfo){
                savePreviewMainFileInfo(fileInfo);
            }
            return new String[]{fileHighResol,fileSmall};
        }
        private String getHighResolImageFromPreviewFileA() {
            // Because the best distance starts at 1, only images narrower than twice their height
            // qualify. 800x600 gives |1-1.33|=0.33 and is kept, while 1200x600 gives 1 and is
            // rejected.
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
            String fileSmall=null;//缩略图文件
            if(fileInfo!=null&&((fileSmall=GoodsCell.getSmallFile(fileInfo))==null||fileSmall.length()<4||!GoodsCell.isFileExists(fileSmall))){
                if((fileSmall=GoodsCell.getSmallSrc(fileInfo))!=null){
                    //重新读取缩略图源
                    readSrc(256, fileSmall);
                }
                fileSmall=null;
            }
            return fileSmall;
        }
        /**更新
         * @return string[0]需要更新文件,可能是null,
         * string[1]:缩略图文件,null有错误*/
        private String[] readSmallFile(String fileInfo,String fileHighResol) {
            String fileSmall=null;//缩略图文件
            boolean isUpdateInfo=false;
            boolean isFileNonExists=false;
            if(fileInfo!=null&&((fileSmall=GoodsCell.getSmallFile(fileInfo))==null||fileSmall.length()<4||(isFileNonExists=!GoodsCell.isFileExists(fileSmall)))){
                // A stored name that turned out to be unusable marks the info for update, even if
                // no new thumbnail is produced.
                if(fileSmall!=null)
                    isUpdateInfo=true;
                if((fileSmall=GoodsCell.getSmallSrc(fileInfo))!=null){
                    //重新读取缩略图源
                    readSrc(256, fileSmall);
                }
                fileSmall=null;
            }
            // A thumbnail is generated from the high-resolution file only when no usable one
            // exists. A successful result also marks the info for update.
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
            // A stale entry with no replacement is cleared rather than left pointing at a missing
            // file.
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
            String fileInfoArray=readInfo(keyInfo);
            if(fileInfoArray==null||fileInfoArray.isEmpty()){
                return null;
            }
            String file;
            synchronized (previewFileArray) {
                int size=(Integer)getFileInfoArray(fileInfoArray, previewFileArray, false)[0];
                // The capacity of 128 characters per entry is only a sizing hint.
                StringBuilder sb=new StringBuilder(size*128);
                PreviewFileInfo fiSrc;
                boolean isReadSrc=false;
                boolean isUpdateInfo=false;
                for (int i=0;i<size;i++) {
                    // Scanning stops at the first empty slot, so entries after a gap are not
                    // listed.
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
                            // Thumbnail changes are written back into the info string and saved
                            // once after the loop.
                            if(fiSrc.isCreateSmallPreviewFile()){
                                String info=GoodsCell.getInfo(fileInfoArray,i);
                                if(info!=null){
                                    //更改文件信息
                                    if(fiSrc.fileS==null){
                                        info=GoodsCell.clearSmallFile(info);
                                    }else{
                                        info=GoodsCell.putSmallFile(info,fiSrc.fileS);
                                    }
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
                        // i is below 120, so it never reaches the 0x200 bit it is combined with.
                        reReadSrc("readFileList",fiSrc.url, this,0x200|i);
                    }
                }
                if(isUpdateInfo){
                    // Saves only when at least one thumbnail entry was changed.
                    saveInfo(keyInfo,fileInfoArray);
                }
                return sb.toString();
            }
        }
    }
}
