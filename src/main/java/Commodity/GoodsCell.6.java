package Commodity;

import PaC.InterfacePub;

import TuV1.ImageComponent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Holds one static image reader shared by every product, so all its users lock it; read() replaces
 * the state that later calls on it return.
 */
public class GoodsCell{
    private static final ImageComponent.ImageFileInfo imageFileInfo = new ImageComponent.ImageFileInfo();


    /**
     * Manages a product's main preview file, its small thumbnail and their backups under
     * Config.savepath; the methods that change them lock the instance.
     */
    public static class ProductYifu extends ProductYifuClient implements InterfacePub.GetStateInterface, InterfacePub.SetStringInterface, InterfacePub.ListenListInterface{
        /**
         * Shared scratch slots for parsed preview info, 120 in all; only slot 0 is used here,
         * created lazily and accessed only while holding the array's lock.
         */
        private static final PreviewFileInfo [] previewFileArray = new PreviewFileInfo[4 * 10 + 80];

        /**
         * set main preview  
         * 设置主预览图  , 重复无操作
         *
         * @param fileOrUrl
         * @return true:重复设置或只更新了来源
         */
        public final synchronized boolean setMainPreview(String fileOrUrl){
            // A normalised source is required; null rejects the call before any file is touched.
            if((fileOrUrl = GoodsCell.inspecSrcFullPath(fileOrUrl)) == null)
                return false;
            String info = readPreviewMainFileInfo();
            String src0 = GoodsCell.getSrc(info);
            src0 = GoodsCell.tryTrimFileSymbols(src0);
            
            // The same source already recorded counts as success, and nothing is written.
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
                
                // The input is the file already stored as the main preview, so only the source
                // entry changes, kept relative to savepath.
                if(file0 != null && fileOrUrl.equals(Config.savepath + file0)){
                    if(fileOrUrl.startsWith(Config.savepath))
                        fileOrUrl = fileOrUrl.substring(Config.savepath.length());
                    info = GoodsCell.putSrc(info, fileOrUrl);
                    savePreviewMainFileInfo(info);
                    return true;
                }
            }
             
            String file;
            // The reader's state flows from read() through write, narrow and getLastPartName, so
            // the lock must cover the whole sequence.
            synchronized(imageFileInfo){
                try{
                    // A width of zero or less means the image could not be decoded.
                    if(imageFileInfo.read(fileOrUrl).getSrcWidth() <= 0){
                        PaC.StringUtil.printStackTrace("无法读取设置的封面图fileOrUrl " + fileOrUrl);
                        return false;
                    }
                    
                    if(imageFileInfo.writeAppend_ValueName_FileLen(Config.savepath, Config.getMainPreviewFileFirst(this.nP), ".jpg")){
                        this.previewMainFile = file = PaC.FileUtil.trimSymbols(imageFileInfo.getLastPartName());
                        File f0, fs0;
                        // The old main file is backed up only after the new one was written, so a
                        // failed write leaves it in place.
                        if(file0 != null){
                            f0 = new File(Config.savepath + file0);
                            if(f0.exists())
                                this.backUpOrDelete(f0, src0);
                        }
                        fileOrUrl = GoodsCell.getSimplePath(fileOrUrl);
                        info = GoodsCell.putSrc(info, fileOrUrl);   //回填
                        info = GoodsCell.putFile(info, file);
                        // When narrow(240, 240) is false the main file also serves as the
                        // thumbnail.
                        String fileSmall = imageFileInfo.narrow(240, 240) ? this.generateSmallPreviewFile(Config.getSmallMainPreviewFileFirst(this.nP)) : file;
                        if(fileSmall != null){
                            file0 = GoodsCell.getSmallFile(info);
                            if(file0 != null && !file0.isEmpty()){
                                fs0 = new File(Config.savepath + file0);
                                if(fs0.exists())
                                    fs0.delete();
                            }
                            info = GoodsCell.putSmallFile(info, fileSmall);
                            // The old small source no longer matches the new thumbnail.
                            info = GoodsCell.clearSmallSrc(info);
                            //重置预览图
                            this.previewMain240File = this.previewMain120File = fileSmall;
                        }
                        savePreviewMainFileInfo(info);
                    }                    
                }catch(IOException e){
                    e.printStackTrace();
                }
            }            
            // Also reached after a full replacement; true is kept for the repeat and source-only
            // cases.
            return false;
        }
        protected String renameFileNewName(String file, String firstName){            
            // Paths shorter than 3 chars are rejected.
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
                    // Null is returned if the renamed file is not found afterwards.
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
            File file0 = null;
            String url0 = null;
            if(fileInfo != null && fileInfo.length() > 5){
                synchronized(previewFileArray){
                    if(previewFileArray[0] == null)
                        previewFileArray[0] = new PreviewFileInfo();
                    PreviewFileInfo fileInfo_ = previewFileArray[0];
                    getFileInfo(fileInfo, fileInfo_, false);

                    // Without a src, the url recorded in fileInfo is used; a local path given
                    // there must still exist.
                    if(src == null || src.length() < 3){
                        if(fileInfo_.url == null || fileInfo_.url.length() < 5){
                            PaC.StringUtil.printStackTrace("src和fileInfo.src都是空 " + src + " , " + fileInfo_.url);
                            return null;
                        }
                        // Copied out because the shared slot is reused by other callers after the
                        // lock is released.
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
                // The previous thumbnail is backed up only after the new one was built.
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
            if(fileOrUrl == null || fileOrUrl.isEmpty())
                return null;
            // Non-url input is taken as local; a simple path is resolved against savepath.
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
            if(file == null || file.isEmpty())
                PaC.StringUtil.excIndexO("file==null||file.isEmpty().");
            file = PaC.FileUtil.trimSymbols(file);
            if(file.isEmpty())
                PaC.StringUtil.excIndexO("file.isEmpty().");

            // Names starting with 's' are thumbnails and cannot be the source of another one.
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
            // Only when the last '-' lies in the file name, after the last '/', is the name cut by
            // getFirstPath.
            if((lastDash = file.lastIndexOf('-')) > 0 && file.lastIndexOf('/') < lastDash){
                file = GoodsCell.getFirstPath(file);
            }
            synchronized(imageFileInfo){
                try{
                    imageFileInfo.read(f);
                    // Thumbnail name swaps the first char for 's', e.g. "abc" gives "sbc"; an
                    // image that needs no narrowing is returned as is.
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

            final String fs0 = file.toString();
            // Backup name is the path plus ".backUp-", the encrypted source and the file type, so
            // the source can be recovered on restore.
            final int dotIndex = PaC.FileUtil.getNameIndexOf1(fs0, '-');
            final String tag = ".backUp-";
            List<Path> fbList= PaC.FileUtil.getFileFromName(fs0, dotIndex, tag);
            // Only one backup is kept: when one already exists the file is deleted instead.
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

        public synchronized boolean restoreMainPreview(){
            final String info = readPreviewMainFileInfo();
            String previewFile = Config.savepath + GoodsCell.getMainFile(info);
            String firstName;
            if(previewFile != null && previewFile.length() > 22)
                firstName= GoodsCell.getFirstPath(previewFile);
            else
                firstName= Config.savepath + Config.getMainPreviewFileFirst(this.nP);
             
            List<Path> fbList;
            // Looks for backups of this product's main preview; the first match is restored.
            fbList= PaC.FileUtil.getFileFromName(firstName, PaC.FileUtil.getName(firstName) + "-" , ".backUp");
            if(!fbList.isEmpty()){
                String fbStr = PaC.FileUtil.trimSymbols(fbList.get(0).toString());
                String fmStr = fbStr.substring(0, fbStr.indexOf(".backUp"));
                fmStr = renameFileNewName(fbStr, Config.getMainPreviewFileFirst(this.nP));
                // Restores only when the backup's new name differs from the current main preview
                // file.
                if(previewFile == null || !new File(fmStr).equals(new File(previewFile))){
                    // The source is the text between ".backUp-" (8 chars) and the last dot,
                    // decrypted.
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
         * Returns a main preview at least 800 wide: the current main file first, then a local
         * source under savepathFast, else a newly generated one.
         */
        synchronized String getMainPreviewHighResolFile(){
            String info = null;  //预览图信息
            // info is read here only when no main file is cached; it is read below otherwise.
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
                // A source named with 's' under savepathFast is a thumbnail, not a high-resolution
                // image.
                if(fi.url.startsWith(Config.savepathFast) && fi.url.charAt(Config.savepathFast.length()) == 's')
                    System.err.println("不是 高分辨率的主预览图:" + fi.url);
                else{
                    File f = new File(fi.url);
                    if(f.exists() && !f.isDirectory()){
                        // Only sources under savepathFast are returned, as paths relative to it.
                        if(fi.url.startsWith(Config.savepathFast))
                            return fi.url.substring(Config.savepathFast.length());
                        Config.log.err("#", nP, " getMainPreviewHighResolFile : 来源 已不支持的本地文件: ", fi.url);
                    }else{    //清除不存在,但保存了来源
                        Config.log.err("#", nP, " getMainPreviewHighResolFile : 本地的高分辨率的主预览图不存在 ", fi.url);
                        // The missing local source is dropped from the stored info so it is not
                        // tried again.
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
            // The call passes (this, type), so args[1] is the packed type read later.
            reReadSrc(null, url, this, type);
        }

        /**
         * 若下载实例存在且尚未加入,则加入读取
         */
        private void reReadSrc(){
            if(Config.yf == null || UrlYiffu.isContainsRead(this))
                return;

            UrlYiffu.addRead(this);
        }
        private void reReadSrc(String tag, String url, Object...args){
            // args must hold at least two items with an Integer at index 1, or the cast throws.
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
            // Skipped while the whole product is already queued for download.
            if(UrlYiffu.isContainsRead(url)){
                Config.log.warn3("无法读url,已存在下载整个商品信息 " + tag + ": " + url);
                return;
            }
            UrlYiffu.addReadFile(url, args);
        }
        private void readSrcFile(String url, Object packed){
            // Low 8 bits are the subtype and the rest the type, e.g. 512 | 3 gives type 512,
            // subType 3.
            int type = (int)packed;
            int subType = type & 0xFF;
            type &= ~0xFF;

            url = PaC.FileUtil.trimSymbols(url);
            
            File f; String fdest = null;
            if(Config.isFileFullPath(url)){
                f = new File(url);
                if(!f.exists()){
                    // A missing file inside savepath ends the call; a missing file elsewhere still
                    // reaches saveInfo with fdest null.
                    if(url.startsWith(Config.savepath))
                        return;
                }else{
                    if(url.startsWith(Config.savepath))
                        fdest = url.substring(Config.savepath.length());
                    else{
                        // Type 0 is the main preview and 512 a numbered preview; any other type is
                        // rejected.
                        if(type == 0)
                            fdest = Config.getMainPreviewFileFirst(this.nP());
                        else if(type == 512)
                            fdest = Config.getPreviewFileFirst(this.nP(), subType);
                        else{
                            PaC.StringUtil.printStackTrace("无法识别的类型: " + type);
                            return;
                        }
                        if(fdest != null && new File(Config.savepath + fdest).exists())
                            if(!PaC.FileUtil.copyFile(url, Config.savepath + fdest)){
                                PaC.StringUtil.printStackTrace("无法复制文件: " + url + " -> " + Config.savepath + fdest);
                                return;
                            }
                    }
                }
            }else{
                // A simple path is relative to savepath; when absent it is fetched remotely and
                // saveInfo is not called here.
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
    } //ProductYifu


}
