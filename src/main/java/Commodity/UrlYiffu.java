/*
 * Crawls a product site: it queues page and image requests, fetches and parses them on worker
 * threads, and turns each page into product, shop and image records in Config.agm. addurl puts
 * requests into the shared static queue allwaitUrl and starts the crawl when it is idle, and
 * geturl hands the head entry to a MyThread. workurl fetches by read type, and its parsers queue
 * further requests: the next list page, new products, shops and shop product pages. A static state
 * field moves between run, pausing, pause, wait and exit, and saveThread carries out each change
 * on a helper thread after workers go idle and Config.agm is saved. Idle workers sleep on idleLock
 * and are woken through it.
 */
package Commodity;

import PaC.FileUtil;
import PaC.JPanelPub;
import PaC.ListFast;
import PaC.NetLink;
import PaC.StringUtil;
import PaC.ThreadUtil;
import PaC.YiffuJFrame;

import TuV1.ImageComponent;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Timer;

/**
 * Constructing an instance registers it as Config.yf, which static code calls to restart crawling,
 * and starts a repeating timer. Queue, counters and state are static, so all instances share one
 * crawl.
 */
public class UrlYiffu extends YiffuJFrame implements Closeable {
    /** 只读刷新的内容(type<0). */
    static boolean isReadInd;

    /**
     * Also serves as the monitor that serializes saveThread's helper threads, and close waits on
     * it while shutdown saves.
     */
    private final Timer runTimer;

    /**
     * One queued request. url is the queue key and holds a list page number, an item path, a shop
     * path or a full image address, depending on type. workurl fills urlComplete with the address
     * actually fetched. type is not final because the shop-list readers change the last product's
     * entry to read_shopNextPageGoods.
     */
    static final class ReadUrl {
        final String url;
        String urlComplete;
        int type;// <0 手动刷新；
        final Object obj;
        public ReadUrl(String url, int type, Object obj) {
            this.url = url;
            this.urlComplete = null;
            this.type = type;
            this.obj = obj;
            // For read_goods2 (4), read1ItemDetails casts obj to {product, goods info}. Any other
            // obj only prints a stack trace here.
            if(4==type && !(obj instanceof Object[])) {
                StringUtil.printStackTrace();
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(320);
            sb.append(type);
            sb.append(' ');
            sb.append(url);
            return sb.toString();
        }

    }
    /**
     * Types below 0 are single-product refreshes and file downloads; the rest are crawl reads. The
     * queue below is built with type as its key function, and geturl, workurl and isReadInd logic
     * all split on the sign of this value.
     */
    public static final int read_file=-6, read_goods0=-3, read_goods0shop=-1, read_goods1=1, read_newGoodsList=0, read_shop=2, read_shopAhdAllGoods=3, read_goods2=4, read_shopNextPageGoods=5, read_shopGoodsList=9;

    /**
     * Pending requests keyed by url. addurl inserts and geturl removes index 0, each under this
     * object's monitor, so a url is pending at most once.
     */
    private static final ListFast.ArrayListMapAscend<String, ReadUrl> allwaitUrl = new ListFast.ArrayListMapAscend<>(8, o->o.type);
    /**
     * URLs whose read returned 0. workurl skips any url found here, and addurl removes a url when
     * it is queued again so it will be read once more.
     */
    private static final ConcurrentHashMap<String, Integer> allexecutedUrl = new ConcurrentHashMap<>();
    /**
     * Idle workers wait here for up to 300 s. run, start and workurl notify it to hand out new
     * work sooner.
     */
    private static final Object idleLock= new Object();

    /**
     * A worker counts here after its temp-file check passes. Comparing the idle count with it
     * tells whether every worker is idle.
     */
    private static volatile int countActiveThread = 0;
    /**
     * Raised around each idle wait and during a link wait, so a worker sleeping in linkWait does
     * not block saveThread's wait for idleness.
     */
    private static volatile int countIdleThread = 0;

    /**
     * Workers keep looping while state >= state_run but take URLs only in state_run. state_exit
     * (-1) ends their loops.
     */
    public static final int state_exit = -1, state_run = 0, state_pausing = 1, state_pause = 2, state_wait = 3;
    /**
     * Starts paused, so the first run() takes the full start path that creates the threads.
     */
    private static volatile int state = state_pause;
    /**
     * Target state for the running saveThread helper. Once close sets it to -1 it is never
     * overwritten, and run and start return at once.
     */
    private int stateNext;
    /**
     * Set when a new-products page yields fewer than 100 items. Later list entries then fetch
     * nothing until start clears it.
     */
    private static boolean isReadListEnd = false;
    /**
     * Successful reads counted across workers. Once it reaches CountAddSave (50) while running,
     * each success asks saveThread for a save that returns to run.
     */
    static int countAdd = 0;

    private static final int MAX_THREAD = 1;
    /**
     * Base delay in ms between requests on one thread. File downloads use a thirtieth, 2100/30 =
     * 70 ms.
     */
    private static final int MinRefreshTime = 2100;

    /**
     * Next list page number to queue. start resets it to 0, and each full page takes the next
     * value.
     */
    private static final AtomicInteger newPIndex = new AtomicInteger(0);
    private static final int CountAddSave = 50;
    /** 设置 site.base=主站地址[,图片地址], 代替下面的网站地址 */
    private static final String[] siteBase = System.getProperty("site.base", "").isEmpty() ? null : System.getProperty("site.base").split(",");
    /**
     * With -Dsite.base=a,b the pages come from a and images from b. With one value both use it,
     * because siteBase.length-1 is then 0.
     */
    private static final String mainUrl = siteBase != null ? siteBase[0] : "https://gz.17zwd.com";
    private static final String newPUrl = mainUrl+"/mrxk.htm?ml=1&page=";
    /**
     * addReadFile prefixes relative image names with this or, for names starting "1/", with
     * smallMainPreviewUrl.
     */
    private static final String previewUrl = siteBase != null ? siteBase[siteBase.length - 1] + "/imgextra/" : "https://img01-gms.17zwd.com/imgextra/";
    private static final String smallMainPreviewUrl = siteBase != null ? siteBase[siteBase.length - 1] + "/imgextra0" : "https://img01-gms.17zwd.com/imgextra0";
    /**
     * Base backoff in ms after a too-short page, 9,000,000 ms = 2.5 h. linkWait multiplies it by
     * the run of consecutive failures and caps it at 10,800,000 ms (3 h). The first failure waits
     * 2.5 h; the second, 18,000,000 ms, is capped to 3 h.
     */
    private static final int linkWaitTime = 9000000;
    private static final int linkWaitTimeMax = 10800000;

    /**
     * Consecutive too-short responses, kept on the shared outer instance. Any response that passes
     * its line-count check resets it to 0.
     */
    private int linkWaitCount = 0;

    /**
     * Lock file under Config.savepath. close stops the oio guard built on it just before exiting
     * the JVM.
     */
    private static final String fileLock = Config.savepath+"file.lock";

    private static final FileUtil.OneInstanceOnly oio = new FileUtil.OneInstanceOnly(fileLock);
    private static final Random random = new Random();

    /**
     * Filled once, in run, under this array's monitor.
     */
    private static final MyThread[] mtA = new MyThread[MAX_THREAD];
    /**
     * Type of the entry geturl last looked at. geturl uses it to save once when the queue head
     * changes from a negative type to a crawl type.
     */
    private static int typeLast = 0;
    public static final GoodsUtil.AdminYF admin = new GoodsUtil.AdminYF(2, "下载");
    /**
     * Time after which the timer starts the next daily run. It begins at 0, so the first tick
     * after 13 s triggers one.
     */
    private long nextRunDayTime = 0;
    public UrlYiffu() {
        Config.yf = this;
        // Every 13 s the timer checks whether the run time has passed. If so it computes the next
        // time from Config.runUrlTimeInDay first, so the same day cannot trigger twice, and then
        // starts in run pattern 0 unless a link wait is in progress.
        runTimer = new Timer(13000, e->{
            if(System.currentTimeMillis()>nextRunDayTime) {
                nextRunDayTime = StringUtil.getNextTime(System.currentTimeMillis(), Config.runUrlTimeInDay);
                if(Config.runPattern==0 && state!=state_wait)
                    Config.yf.start("runTimer");
            }
        });
        runTimer.setRepeats(true);
        runTimer.restart();
    }

    /**
     * Registers with Config.agm.compressString the prefix and suffix pairs of the image addresses
     * this crawler stores. Each image prefix also gets an entry with a null suffix.
     */
    public final synchronized void addCompressDefault() {
        // 最新商品的封面url
        Config.agm.compressString.addCompress(previewUrl, ".jpeg");
        Config.agm.compressString.addCompress(previewUrl, ".jpg");
        Config.agm.compressString.addCompress(previewUrl, ".png");
        Config.agm.compressString.addCompress(previewUrl, ".jpeg_230x230.jpg");
        Config.agm.compressString.addCompress(previewUrl, ".jpeg_230x230.png");
        Config.agm.compressString.addCompress("https://img.alicdn.com/bao/uploaded/i", ".jpeg_230x230.png");
        Config.agm.compressString.addCompress(previewUrl, null);
        Config.agm.compressString.addCompress(smallMainPreviewUrl, ".jpeg");
        Config.agm.compressString.addCompress(smallMainPreviewUrl, ".jpg");
        Config.agm.compressString.addCompress(smallMainPreviewUrl, null);
    }

    /**
     * A product with no source link reports true, so callers treat it as already queued. Otherwise
     * the check is whether its first source URL is pending.
     */
    public static boolean isContainsRead(GoodsCell.ProductYifu pyf) {
        if(pyf.isEmptyUrlSrcList()) {
            StringUtil.printStackTrace(pyf.nP()+"# 没有商品来源的链接 ");
            return true;
        }
        return allwaitUrl.containsKey(pyf.getSrcGoodsInfo(0).url());
    }

    public static boolean isContainsRead(String url) {
        return allwaitUrl.containsKey(url);
    }

    /**
     * Queues the product's first source URL as read_goods0, a refresh type, so it is read ahead of
     * crawl entries. A url that is already pending is only logged.
     */
    public static void addRead(GoodsCell.ProductYifu pyf) {
        if(pyf.isEmptyUrlSrcList()) {
            StringUtil.printStackTrace("addurl #"+pyf.nP()+": 没有商品来源的链接 ");
            return;
        }
        String urlSimple = pyf.getSrcGoodsInfo(0).url();
        if(allwaitUrl.containsKey(urlSimple)) {
            Config.log.warn("addurl: #", pyf.nP(), ": 已存在待读取的队伍中 ", urlSimple);
        }else {
            addurl(urlSimple, read_goods0, pyf);
        }
    }

    /** 加入一个待下载的图片文件;
     * @param url
     * @param oa {商品, 类型}
     */
    public static void addReadFile(String url, Object... oa) {
        // oa[0] must be the ProductYifu and oa[1] an Integer download code, as read1File expects.
        // The url must have at least 4 characters and pass Config.isUrl. A relative name gets a
        // host prefix: "1/ab.jpg" becomes smallMainPreviewUrl+"1/ab.jpg", and any other name
        // previewUrl plus the name.
        if(url!=null && url.length()>=4 && Config.isUrl(url)) {
            Config.log.warn("读url文件 #", ((GoodsCell.ProductYifu)oa[0]).nP(), " ", StringUtil.toHex((Integer)oa[1]), ": ", url);
            if(!url.startsWith("http")) {
                url = (url.startsWith("1/")?smallMainPreviewUrl:previewUrl)+url;
            }
            if(allwaitUrl.containsKey(url)) {
                StringUtil.printStackTrace("addReadFile: #"+((GoodsCell.ProductYifu)oa[0]).nP()+" "+oa[1]+"已存在待读取的队伍中 "+url);
            }else {
                // The whole oa array becomes obj, so read1File receives {product, code}.
                addurl(url, read_file, oa);
            }
            return;
        }
        Config.log.err(oa[0], " 无效的读url ", url);
    }

    /**
     * Download worker. It owns its parse buffer sbs, which holds the page most recently fetched,
     * and its download manager and result holder, so the read helpers below work only on the page
     * this thread loaded. As an inner class it shares the outer instance's linkWaitCount and
     * stateNext.
     */
    public class MyThread extends Thread{
        final StringUtil.StringBuilderSplit sbs = new StringUtil.StringBuilderSplit(1024*16);
        final GoodsCell.PreviewFileInfo pfi = new GoodsCell.PreviewFileInfo();
        /**
         * Start and end index pairs for up to three values found by getValueIndexF: href, title,
         * data-original.
         */
        final int[] indexA = new int[6];
        final StringUtil.StringBuilderSimple sbs1 = new StringUtil.StringBuilderSimple(200);
        final StringUtil.StringBuilderSimple sb2 = new StringUtil.StringBuilderSimple(200);
        final StringUtil.DateString sdf = new StringUtil.DateString("yyyy-MM-dd HH:mm:ss");
        /**
         * Path derived from the thread name. run ends the thread if a directory stands there and
         * cannot be deleted.
         */
        File fileTuTemp;//临时图片文件;
        /**
         * Backoff in ms requested by a fetch lambda when a page is too short. workurl hands it to
         * linkWait, which resets it to 0.
         */
        private int linkWait = 0;
        /**
         * Reused for every download on this thread; getImageFileInfo returns the image of the last
         * download.
         */
        final FileUtil.DownloadManager dm = new FileUtil.DownloadManager();
        final GoodsCell.DownloadFileInfo resultDownload = new GoodsCell.DownloadFileInfo();
        @Override
        public void run() {
            //文件夹占用检查
            fileTuTemp = new File(Config.savepath + "v1/temporary-"+this.getName()+".jpg");
            if(fileTuTemp.exists()&&fileTuTemp.isDirectory()&&!FileUtil.deleteAllFile(fileTuTemp)){
                Config.log.out("文件夹被占用 ", fileTuTemp);
                return;
            }
            ++countActiveThread;
            // Exceptions in one pass are printed and the loop goes on; the loop ends only when
            // state drops below state_run.
            while(state >= state_run){
                try {
                    // geturl may still return null in read-only mode when the head entry is a
                    // crawl type.
                    if(state==state_run && allwaitUrl.size()!=0) {
                        ReadUrl url;
                        if((url=geturl())!=null) {
                            workurl(url);
                        }else {
                            if(!isReadInd)
                                Config.log.err(this.getName(), ": url =null.");
                        }
                    }else{
                        // sbs1 still holds text from the last parsed product, so this logs
                        // readiness once per idle spell rather than on every 300 s wake-up.
                        if(! sbs1.isEmpty()) {
                            sbs1.clear();
                            Config.log.out("当前线程准备就绪，等待连接读取：", this.getName(), " :", (countIdleThread +1), ",", state,",", allwaitUrl.size());
                        }
                        ++countIdleThread;
                        // In read-only mode the last worker to go idle pauses the crawl, because
                        // no refresh entries remain for it.
                        if(isReadInd && countIdleThread>=countActiveThread) {
                            state = state_pause;
                            Config.log.out("是只读刷新的内容,所有线程已经暂停.");
                        }

                        // Waits up to 300,000 ms, then the loop rechecks state and the queue.
                        // Notifications from run, start or workurl end the wait sooner.
                        synchronized(idleLock){ try {
                            idleLock.wait(1000*300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } }
                        --countIdleThread;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Fetches one request by its type. Each fetch lambda loads the response into sbs and, when
         * the page has too few lines, sets linkWait instead of parsing. Afterwards the method
         * handles backoff, records successes, throttles, and when the queue is empty queues unread
         * shop home pages or pauses. It then may wake an idle worker.
         */
        public void workurl(ReadUrl readUrl){
            // Static and shared, so the throttle below measures from the most recent start of a
            // read on any thread.
            lastRefresTime= System.currentTimeMillis();
            final String strurl=readUrl.url;

            // Stays -1 for unknown types and for list entries skipped after the list end, so those
            // URLs are not recorded as read.
            int r=-1;
            int minRefreshTime=MinRefreshTime;
            // A url read before is not fetched again; control goes straight to the empty-queue
            // handling.
            if(!allexecutedUrl.containsKey(strurl)) {
                try {
                    if(readUrl.type==read_file) {
                        readUrl.urlComplete=strurl;
                        r = read1File(readUrl);
                        minRefreshTime/=30;
                    }else if(readUrl.type==read_newGoodsList) {
                        Config.log.out("线程", Thread.currentThread().getName(), ": 读取最新商品列表：", strurl);
                        if (!isReadListEnd) {
                            readUrl.urlComplete=newPUrl+strurl;
                            r = NetLink.urlGet(readUrl.urlComplete, (reader) -> {
                                sbs.reset(reader);
                                // Fewer than 1500 lines is treated as a refused page; the real
                                // wait length is chosen in linkWait.
                                if(sbs.getLineCount()< 1500) {
                                    linkWait = linkWaitTime;
                                    return;// 解析失败,跳过;
                                }
                                linkWaitCount = 0;

                                int n1 = read0LatestProductList();
                                // A page with 100 or more products queues the next page number.
                                // Page "0" queued by start leads to "1" here, and so on until a
                                // short page ends the list.
                                if (n1 >= 100 && !isReadListEnd) {
                                    // 读取下一页;
                                    Config.log.warn("本页的商品数量 ", n1);
                                    addurl(String.valueOf(newPIndex.getAndIncrement()), read_newGoodsList, (Object) null);
                                } else {
                                    isReadListEnd = true;
                                    Config.log.warn("本页的商品数量 ", n1, ".  已读到列表的结束.");
                                }
                            });
                        }
                    }else if (isReadPyf(readUrl.type)) {
                        // Product types address an item path under mainUrl+"/item/".
                        readUrl.urlComplete=mainUrl+"/item/"+strurl;
                        r=NetLink.urlGet(readUrl.urlComplete, reader -> {
                            sbs.reset(reader);
                            if(sbs.getLineCount() < 600) {
                                linkWait = linkWaitTime;
                                return;// 解析失败,跳过;
                            }
                            linkWaitCount=0;
                            read1ItemDetails(readUrl);
                        });
                    }else if (readUrl.type==read_shop || readUrl.type==read_shopAhdAllGoods) {
                        readUrl.urlComplete=mainUrl+strurl;
                        r=NetLink.urlGet(readUrl.urlComplete, reader -> {
                            sbs.reset(reader);
                            if(sbs.getLineCount() < 800) {
                                linkWait = linkWaitTime;
                                return;// 解析失败,跳过;
                            }
                            linkWaitCount = 0;

                            read2ShopDetails(readUrl);
                        });
                    }else if(readUrl.type == read_shopGoodsList) {
                        // This url is a shop url with a page parameter, built in read1ItemDetails.
                        readUrl.urlComplete=mainUrl+strurl;
                        r = NetLink.urlGet(readUrl.urlComplete, (reader) -> {
                            sbs.reset(reader);
                            if(sbs.getLineCount()< 800) {
                                linkWait = linkWaitTime;
                                return;// 解析失败,跳过;
                            }
                            linkWaitCount = 0;

                            Config.log.out("线程", Thread.currentThread().getName(), ": 读取店铺的所有商品 ", ((GoodsCell.ShopInfor)readUrl.obj).nShop(), ": ", strurl);
                            read3ShopAllGoods((GoodsCell.ShopInfor) readUrl.obj);
                        });
                    }else{
                        StringUtil.printStackTrace("无法识别的读取类型"+readUrl.type);
                    }

                    // A rejected page blocks this worker in linkWait, possibly for hours, and
                    // queues the request again. r is forced to -1 so the url is not marked as
                    // read.
                    if(linkWait>0) {
                        linkWait(readUrl);
                        r=-1;// 内容太少,未读成功
                    }

                    // Clearing Config.isSave tells geturl and the savers that there are unsaved
                    // changes.
                    if(r==0) {//成功
                        Config.isSave=false;
                        allexecutedUrl.put(strurl,0);
                        if(++countAdd>=CountAddSave && state==state_run) {
                            saveThread(state_run);
                        }
                    }

                    Config.log.out("已读网页的数量：", allexecutedUrl.size(), "，剩余数量：", allwaitUrl.size(), ". \n");

                    // 限制访问频率.
                    long t =minRefreshTime - (System.currentTimeMillis() - lastRefresTime - random.nextInt(minRefreshTime/5));
                    if(t>10) {
                        Thread.sleep(t+ random.nextInt(minRefreshTime /3));
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // With the queue empty, shops whose home page is unread (page 0) and that have a url
            // and a positive number are queued.
            if(allwaitUrl.size()==0) {
                // 没有等待处理的链接, 读未读过首页的店铺
                int n=0;
                for(final GoodsCell.ShopInfor si:Config.agm.allShopValues()) {
                    if(si.page==0 && si.url()!=null && !si.url().isEmpty() && si.nShop()>0) {
                        addurl(si.url(), read_shop, si);
                        n++;
                    }
                }

                if(n==0) {
                    Config.log.out(getName(), " 读取结束.......");

                    // If every other worker is idle this one saves and pauses the crawl. Otherwise
                    // another worker will reach this point later.
                    if(countIdleThread >= countActiveThread-1) {
                        saveThread(state_pause);
                        return;// 我已经下载完毕，等待其余线程完毕;
                    }
                }

                return;
            }

            // Wakes one idle worker only when the finished entry matches the mode: negative types
            // in read-only mode, crawl types otherwise.
            if(isReadInd?readUrl.type<0:readUrl.type>=0) {
                synchronized(idleLock) { idleLock.notify(); }
            }
        }

        /**
         * Backs off after a too-short page. The worker counts itself idle and asks saveThread to
         * enter state_wait, which also stops the others. It then sleeps in 300 ms slices while the
         * state stays wait, and finally queues the request again or keeps it for a resumed crawl.
         */
        private void linkWait(ReadUrl readUrl) {
            // The first failure waits 9,000,000 ms and any later one in a row the 10,800,000 ms
            // cap.
            linkWait = StringUtil.min(linkWaitTime*(++linkWaitCount), linkWaitTimeMax);
            Config.log.err(Thread.currentThread().getName(), " 返回内容太少, ", sbs.getLineCount(), " 行. 休眠 ", StringUtil.toTime(linkWait), " 再继续.");

            // Counting as idle first lets the saveThread helper, which waits for all workers to go
            // idle, finish even though this thread is blocked here.
            countIdleThread ++;
            saveThread(state_wait);
            // saveThread sets pausing at once but state_wait only after its helper saves, so this
            // waits for that before timing the sleep.
            while(state==state_pausing) {
                ThreadUtil.sleep(50);
            }

            Config.log.out(Thread.currentThread().getName(), " 开始等待.");

            // Number of 300 ms slices; 9,000,000/300 = 30,000.
            int i=linkWait/300;
            while(i-->0 && state==state_wait) {
                ThreadUtil.sleep(300);
            }
            linkWait = 0;

            countIdleThread --;
            // i is at most 0 only when the loop ran all its slices.
            if(i<=0){
                Config.log.out(Thread.currentThread().getName(), " 结束等待.");
            }

            // Parsed as (full wait && still waiting) || running. In those cases the request is
            // queued again, and from state_wait run() switches to running and wakes the workers.
            if(i<=0&& state ==state_wait || state ==state_run) {
                addurl(readUrl.url, readUrl.type, readUrl.obj);
                Config.log.out(Thread.currentThread().getName(), " 重启读取.");

                if(state==state_wait) {
                    Config.yf.run();
                }
            }else if(state>=state_run) {// 暂停: 放回队列, 继续时再读
                allwaitUrl.add(readUrl.url, readUrl);
            }
        }
        private int read0LatestProductList() {
            int n=0;
            for(int i=1000;(i= sbs.lineContain(i, 0, 2000, "href=\"/item", "title=")) >=0; i++) {
                sbs.getValueIndexF(i,'=', indexA,"href","title","data-original");
                if(indexA[0]<0 || indexA[2]<0 ||indexA[4]<0) {
                    Config.log.err("参数不齐!");
                }else {
                    n++;

                    String productUrl =sbs.getString(indexA[0]+6, indexA[1]);
                    if(sbs.charAt(indexA[0]+5)!='/') {
                        StringUtil.printStackTrace("productUrl:"+productUrl+", url:"+sbs.getString(indexA[0]-6, indexA[1]));
                        continue;
                    }

                    String title =sbs.getString(indexA[2], indexA[3]);
                    String urlTu =sbs.getString(indexA[4], indexA[5]);
                    readNewProduct(read_goods1, productUrl, title, urlTu, null);
                }
            }
            return n;
        }
        /** 新增商品.
         * @param productUrl
         * @param title
         * @param urlTu
         * @param si
         * @return 新增的列队 url
         */
        private ReadUrl readNewProduct(final int type, String productUrl, String title, String urlTu, GoodsCell.ShopInfor si) {
            // Anything other than a product-read type throws an Error.
            if(! isReadPyf(type))
                throw new OutOfMemoryError("读商品详情 的读取类型需是"+read_goods1+"或"+read_goods2+", type="+type);

            if(!StringUtil.isNumber(productUrl.charAt(0))||urlTu.charAt(0)!='h') {
                StringUtil.printStackTrace("url:"+productUrl+", urlTu:"+urlTu);
                return null;
            }
            productUrl=NetLink.removeParameters(productUrl);

            GoodsCell.ProductYifu pyf;
            if( (pyf = Config.agm.getPyf(productUrl))!=null) {
                if(pyf.isIncomplete()) {
                    addurl(productUrl, type, pyf);
                }else {
                    Config.log.out("已经有商品 ", pyf.nP(), " : ", productUrl);
                }
                return null;
            }

            // The cover is downloaded outside addProduct's class lock, so only the creation step
            // is serialized.
            if(dm.downloadImage(urlTu)==0) {
                ImageComponent.ImageFileInfo ii = dm.getImageFileInfo();
                if(ii.getSrcWidth()>0)
                    return addProduct(type, productUrl, title, urlTu, si, ii);
            }
            return null;
        }

        /** 读一个商品详情网页: 店铺, 货号, 上架时间, 预览图, 详情图, 颜色, 价格, 服务.
         * @param readUrl
         */
        private void read1ItemDetails(ReadUrl readUrl) {
            // obj must be the {ProductYifu, GoodsInfo} array built by addurl(url, type, pyf).
            if(!(readUrl.obj instanceof Object[])) {
                Config.log.err("read1ItemDetails: readUrl.type=", readUrl.type, ", readUrl.obj是", readUrl.obj.getClass().getName());
                return;
            }

            final Object[] oa=(Object[]) readUrl.obj;
            final GoodsCell.ProductYifu pyf=(GoodsCell.ProductYifu) oa[0];
            final GoodsCell.GoodsInfo gi = (GoodsCell.GoodsInfo) oa[1];

            sb2.set("线程").append(Thread.currentThread().getName()).append(": 读取商品详情 #").append(pyf.nP()).append(": ").append(readUrl.urlComplete);
            Config.log.out(sb2);
            sb2.clear();

            int i,j;
            String shopUrl = null;
            int[] ia;
            // i is the line with the embedded state; later searches start there.
            if( (i=sbs.lineContain(700, 0, -2000, "window.__INITIAL_STATE__")) <0) {
                Config.log.err("无内容");
                return;
            }

            // get 店铺
            if( (j=sbs.lineContain(270, 100, 100, "档口首页"))  <=0 ) {
                StringUtil.printStackTrace("商品详情里无店铺链接 "+readUrl.url);
            }else{
                ia=sbs.readBetweenIndex(j-1, "\" href=\"/shop",  "\"");
                shopUrl=sbs.getString(ia[0]-5, ia[1]);
                GoodsCell.ShopInfor siPy=null;
                GoodsCell.ShopInfor si=null;

                // An unknown shop is created and queued. Crawl types (>= 0) use
                // read_shopAhdAllGoods so its products are listed as well.
                if( (si=Config.agm.getShop(shopUrl))==null) {
                    si = readNewShop(shopUrl, readUrl.type>=0);
                    si.add(readUrl.url, pyf);

                   gi.si=si;
                }
                if(si!=null) {
                    GoodsCell.GoodsInfo gi1 = pyf.getSrcGoodsInfoByShopUrl(shopUrl);
                    // Aborts if another source of this product already points to this shop, or if
                    // this source points to a different shop.
                    if(gi1!=null && gi1!=gi) {
                        StringUtil.printStackTrace("来源重复");
                        return;
                    }else if(gi.si!=null && gi.si != si) {
                        StringUtil.printStackTrace("店铺已存在&不同");
                        return;
                    }else
                        gi.si=si;

                    // If the shop home page is unread, marks page 1 and queues it; addurl ignores
                    // it if readNewShop already queued it.
                    if(si.page==0&&!allexecutedUrl.containsKey(shopUrl)) {
                        si.page=1;
                        addurl(shopUrl, read_shop, si);
                        Config.log.out("店铺 ", si.nShop(), ": ", si.url());
                    }else {
                        // Only the marked last product of a shop page advances paging, e.g. page 1
                        // becomes "?page=2".
                        if(readUrl.type == read_shopNextPageGoods) {
                            addurl(si.url()+(si.url().indexOf('?')<0?'?':'&')+"page="+(++si.page), read_shopGoodsList, si);
                        }else
                            Config.log.warn("店铺 ", si.nShop(), ": 已经存在&已准备读取.", " ", si.url());
                    }
                    if(si.getPy(readUrl.url)!=pyf) {
                        si.add(readUrl.url, pyf);
                    }
                }
            }

            // This type only needs the shop link.
            if(readUrl.type==read_goods0shop ) {
                return;
            }

            // 商品编号:
            ia=sbs.readBetweenIndex(i, "[{\"label\":\"货号\",\"value\":\"",   "\"");
            gi.setArticleNo(sbs.getString(ia[0], ia[1]));
            sb2.append("货号: ").append(gi.getArticleNo());

            // 上架时间
            ia=sbs.readBetweenIndex(i, ia[1], ia[1]+100, "{\"label\":\"上架\",\"value\":\"",  "\"");
            try {
                String s=sbs.getString(ia[0], ia[1]);
                pyf.setTimeSell(sdf.getTime(s));
                sb2.append(", 上架: ").append(s);
            } catch (ParseException e) {
                e.printStackTrace();
                pyf.setTimeSell(0);
            }
            // start sets the limit to three days before starting. A product listed earlier, or
            // with the 0 from a parse failure once the limit is set, stops here.
            if(pyf.getTimeSell()<lastNewTimeProduct) {
                Config.log.warn2(sb2.append(". 上架太久,暂时不读.").appendTime(System.currentTimeMillis()-pyf.getTimeSell()));
                return;
            }
            // The colour section is later searched from this position.
            int iColors=ia[1];

            // 预览图:
            ia=sbs.readBetweenIndex(i, "\"item_pic_url_list\":[",   "],");
            if(ia==null) {
                Config.log.err("无预览图");
                return;
            }
            // The list is unescaped and split on commas into one preview URL per entry.
            String[] sa=sbs.split(ia[0], sbs.unicodeToChar(ia[0], ia[1]), ',', 1, -1);

            sbs1.clear();
            sb2.append("\n预览图的数量 ").append(sa.length);
            String smallFileName=null;
            String mainPHFileSrc=null;
            int similarityMax=0;
            // The cover's image hash is recovered from its file name, which
            // writeAppend_ValueName_FileLen builds from the image value.
            long dhashMain =StringUtil.char64ToLong(ImageComponent.ImageFileInfo.getDHashChar64_FromFileName( pyf.getPreviewMainFile()));
            j=0;
            int len=sa.length;
            int m;
            for(m=0;m!=len;m++){
                String fileName = null;
                String urlPreview = sa[m];
                // A preview already on disk counts as a repeat (j). Any other preview is
                // downloaded into slot m and compared with the cover, and the most similar
                // download is kept.
                if((fileName = Config.agm.getImageFileName(urlPreview))!=null && GoodsCell.isFileExists(fileName)) {
                    j++;
                    smallFileName = pyf.getPreviewSmallFile(fileName);
                    if(smallFileName==null) {
                        StringUtil.printStackTrace("读取缩略图不成功."+fileName+" info:"+pyf.readPreviewFileInfo());
                    }
                }else {
                    fileName = null;
                    smallFileName = null;
                    if(downloadImage(dm, urlPreview, Config.getPreviewFileFirst(pyf.nP(), m), Config.getSmallPreviewFileFirst(pyf.nP(), m), resultDownload)==0) {
                        if(resultDownload.dhash!=0) {
                            fileName = resultDownload.file;
                            smallFileName = resultDownload.fileS;
                            //与主预览图的相似度;
                            int sim = dm.getImageFileInfo().getSimilarity(resultDownload.dhash, dhashMain);
                            if(sim>similarityMax) {
                                similarityMax=sim;
                                mainPHFileSrc =fileName;
                            }
                        }
                    }
                }
                // Every preview adds an entry, found or not, so entry positions match slot m.
                GoodsCell.putInfo(sbs1, fileName, urlPreview, smallFileName).append(',');
            }// for(sa){

            pyf.setPreviewFileInfo(sbs1.toString());
            // Similarity above 94 makes that full-size download the main preview.
            if(similarityMax>94) {
                pyf.setMainPreview(Config.savepath+ mainPHFileSrc);
            }

            if(j!=0) {
                sb2.append("/重复").append(j);
                // All previews already known means the same product is being read again; a
                // complete one stops here, an incomplete one reads on for what it lacks.
                if(j==len) {
                    if(pyf.isExists(readUrl.url) && Config.agm.getPyf(readUrl.url)==pyf) {
                        if(!pyf.isIncomplete()) {
                            Config.log.err(sb2.append(". 是重复读取同一个商品(").append(Config.agm.getPyf(readUrl.url).nP()).append("),不继续."));
                            return;
                        }
                    }else {
                        Config.log.err("预览图全部重复: 链接 和已存在的商品的不同", pyf.nP(), " ", readUrl.url, "\n", Config.agm.getPyf(readUrl.url).nP(), " ", Config.agm.getPyf(readUrl.url).getSrcGoodsInfo(readUrl.url));
                    }
                }
            }

            // 详情图:
            ia=sbs.readBetweenIndex(i, "\"folderName\":\"详情图\",\"folderContent\":[",   "]},");
            sbs.unicodeToChar(ia[0],ia[1]);
            ia=sbs.readBetweenIndexAll(i, ia[0],ia[1],  "\"https://",   "\"}");

            sb2.append(", 详情图的数量 ").append(String.valueOf(ia.length/2));
            j=0;
            sbs1.clear();
            for(m=0,len=ia.length;m<len;m+=2) {
                String url=sbs.getString(ia[m]-8, ia[m+1]);
                String fileName=null;
                if( (fileName = Config.agm.getImageFileName(url))!=null && !fileName.isEmpty()) {
                    j++;
                }else {
                    fileName = null;
                    Config.agm.putImageFileName(url, fileName);
                }
                GoodsCell.putInfo(sbs1, fileName, url, null).append(',');
            }
            pyf.setDetailPictureFileInfo(sbs1.toString());
            if(j!=0) {
                sb2.append("/重复").append(j);
            }

            //颜色类型
            ia=sbs.readBetweenIndex(i, iColors, "\"colors\":[",  "],");
            if(ia==null) {
                StringUtil.printStackTrace("没有颜色的内容");
                return ;
            }
            ia=sbs.readBetweenIndexAll(i,ia[0],ia[1],  new String[]{"{\"name\":\"",",\"priceRange\"",  "\"}"});
            sbs1.clear();
            for(m=0,len=ia.length;m<len;m+=2) {
                String[] va = sbs.getValueF(ia[m]-10, ia[m+1]+2,  new String[]{"name","priceRange"});
                if(va[0].length()<=5) {
                    sbs1.append(va[0]).append('=').append(va[1]).append('&');
                }
            }
            pyf.setStylePrice(sbs1.toString());

            // 价格
            ia=sbs.readBetweenIndex(i, ia[1],  "\"skus\":[",  "],");
            ia=sbs.readBetweenIndexAll(i, ia[0],ia[1],  new String[]{"{\"color\":\"", "\"max\":",  "}"});
            for(m=0,len=ia.length;m<len;m+=2) {
                String[] va = sbs.getValueF(ia[m]-10, ia[m+1]+1,  new String[]{"color","size","price","count","max"});
                if(va[0].length()<=5) {
                    pyf.setPricePurchase((int) (Double.parseDouble(va[2])+0.5));
                    Config.setPriceSell(pyf);
                }
            }

            ia=sbs.readBetweenIndex(i, ia[1],  "\"service\":[",  "],");
            sb2.append(", 支持的服务:").append(pyf.setService(sbs.getString(ia[0], ia[1])));
            Config.log.out(sb2);

            // A complete product is put on sale under admin; an incomplete one gets
            // isIncomplete(true) instead.
            if(pyf.isIncomplete()) {
                pyf.isIncomplete(true);
            }else{
                pyf.setSell(admin);
            }
            pyf.notifyChanges("下载商品详情完毕后刷新", null);
        }
        /**
         * Reads a shop home page in one of two layouts: with the embedded state line (JSON values)
         * or older HTML. It fills category, contacts, address and, for JSON, the name. For
         * read_shopAhdAllGoods in run pattern 0 it also lists the products on the same page as
         * page 1.
         */
        private void read2ShopDetails(ReadUrl readUrl) {
            int i=600;
            GoodsCell.ShopInfor si=(GoodsCell.ShopInfor) readUrl.obj;
            sbs.trim();

            Config.log.out("线程", Thread.currentThread().getName(), ", 读取店铺的首页[店铺编号 ", si.nShop(), "]: ", si.url());

            // A result <= 0 means no state line, so the HTML layout is parsed.
            if( (i=sbs.lineContain(i, 0, -5000, "window.__INITIAL_STATE__")) <=0) {
                // 老版页面, 无json数据
                i=sbs.lineContain(590, 200, 100, "<div class=\"new-shop-panel-item-key\">主营:</div>");
                String s=sbs.readBetween(i+1,"<div class=\"new-shop-panel-item-value\">","</div>");
                si.businessCategory = s;

                int i2=i;
                sb2.clear();
                // Collects every phone link as "a&b&". i2 keeps the last one so the address search
                // starts after it.
                for(; (i=sbs.lineContain(i, 0, 100,   "<a class=\"sub-value\" href=\"tel:"))>0; i++) {
                    sb2.append( sbs.readBetween(i,"href=\"tel:","\"") ).append('&');
                    i2=i;
                }
                si.contact(sb2.toString());

                i=sbs.lineContain(i2, 200, 120,   "<div class=\"new-shop-panel-item-key\">地址:</div>");
                si.address(sbs.readBetween(i+1,"showall\">","</div>"));
                if(Config.runPattern==0 && readUrl.type==read_shopAhdAllGoods) {
                    si.page=1;
                    readShopProductList(si);
                }

            }else {
                // The description value starts one character after its opening quote.
                int[] ia=sbs.readBetweenIndex(i,"\"noticeDesc\":",   "\",\"shopId\":");
                si.noticeDesc(sbs.getString(ia[0]+1,ia[1]));
                ia=sbs.readBetweenIndex(i, ia[1],  new String[] {"\"shopCard\":{","\"itemType\"","},"});
                String[] va=sbs.getValueF(ia[0]-1,ia[1]+1,  new String[] {"created_time","main_cate_name","shop_name","address","detailAddress","phone"});
                si.businessCategory=va[1];
                si.name=va[2];
                // Stored as "address&detailAddress"; String.valueOf turns a null address into
                // "null".
                si.address(new StringBuilder(String.valueOf(va[3])).append('&').append(va[4]).toString());
                si.contact( va[5]);

                if(Config.runPattern==0 && readUrl.type==read_shopAhdAllGoods) {
                    si.page=1;
                    readShopProductList_Json(i, si);// 使用json数据继续读取.
                }
            }
        }
        private void read3ShopAllGoods(GoodsCell.ShopInfor si) {
            int i=3000;
            if( (i=sbs.lineContain(i, 0, -1000, "window.__INITIAL_STATE__")) >=0) {
                readShopProductList_Json(i, si);
            }else {
                readShopProductList(si);
            }
        }
        /**
         * Works only in run pattern 0. It finds the product block and creates a read_goods2
         * product for each link line whose href has '/' at index 5. The last product created gets
         * read_shopNextPageGoods, so reading its detail page queues the next shop page. Returns
         * the number of link lines seen.
         */
        private int readShopProductList(GoodsCell.ShopInfor si) {
            if(Config.runPattern!=0) {
                StringUtil.printStackTrace("不是正式运行模式,不能添加新的商品");
                return 0;
            }

            //店铺首页的所有商品.
            int n = 0;
            int i2,i;
            sbs.trim();
            if( (i2=sbs.lineContain(800, 0, 400, "<div class=\"promote-shop-goods-outside\"><div class=\"promote-shop-goods-item\">"))>=0) {
                ReadUrl ru = null;
                for(i=i2;(i=sbs.lineContain(i+1,0,800, "href=\"/item/","title=","data-original=","src="))>=0;i++) {
                    String[] va=sbs.getValueF(i, new String[] {"href","title","data-original"});
                    n++;

                    String productUrl = va[0].substring(6);
                    String title = va[1];
                    String urlTu = va[2];
                    if(va[0].charAt(5)!='/') {
                        StringUtil.printStackTrace("productUrl:"+productUrl+", url:"+va[0]);
                        continue;
                    }

                    ReadUrl ru1 = readNewProduct(read_goods2, productUrl, title, urlTu, si);
                    if(ru1!=null) {
                        ru = ru1;
                    }
                }
                if(ru!=null)// 下一页 在读链接最后一个商品详情页时就绪;
                    ru.type = read_shopNextPageGoods;
            }else {
                Config.log.err("err: 读<店铺首页>时无法识别内容: ", si.url());
            }

            Config.log.warn("店铺的商品页的商品数量 ", n);
            return n;
        }

        /** 从json数据读取店铺的商品列表,
         * @param line json所在的行
         * @param si
         * @return 商品数量
         */
        private int readShopProductList_Json(int line, GoodsCell.ShopInfor si) {
            // Each product runs from its {"id": to its closing "}. The first imgUrls entry is the
            // cover, and the product id is goodsUrl from index 26, which must have '/' at index
            // 25. As in the HTML reader, the last product created gets read_shopNextPageGoods.
            int n = 0;
            int[] ia = sbs.readBetweenIndex(line, "\"goodsList\":[", "}],");
            ia=sbs.readBetweenIndexAll(line, ia[0],ia[1]+1, new String[] {"{\"id\":","\"addTime\":","\"}"});
            ReadUrl ru = null;
            for(int m=0;m<ia.length;m+=2) {
                // 图片url; 商品url;
                int[] ia1 = sbs.readBetweenIndex(line,ia[m]-6,ia[m+1]+2,"\"imgUrls\":[\"","\"]");
                String urlTu=sbs.getString(ia1[0], ia1[1]);
                String[] va=sbs.getValueF(ia1[1],ia[m+1]+2,  ':', new String[] {"goodsUrl","title","addTime"});
                String productUrl = va[0].substring(26);
                String title= va[1];

                if(va[0].charAt(25)!='/') {
                    StringUtil.printStackTrace("productUrl:"+productUrl+", url:"+va[0]);
                    continue;
                }

                ReadUrl ru1 = readNewProduct(read_goods2, productUrl, title, urlTu, si);
                if(ru1!=null) {
                    ru=ru1;
                }
                n++;
            }
            if(ru!=null) {// 下一页
                ru.type = read_shopNextPageGoods;
            }

            Config.log.warn("店铺的商品页的商品数量 ", n);
            return n;
        }

        /** 下载一个用于刷新显示的图片; oa[1]的低8位:预览图序号; 其余位=0:主预览图, 0x200:预览图;
         * @param readUrl
         * @return
         */
        private int read1File(ReadUrl readUrl) {
            Object[] oa = (Object[])readUrl.obj;
            GoodsCell.ProductYifu pyf=(GoodsCell.ProductYifu)oa[0];
            final int type = (Integer)oa[1]&0xff;
            int r = -5;
            int typeHigh = (Integer)oa[1]&0xffffff00;
            String fileSave,fileSmallSave;
            if(typeHigh ==GoodsCell.TypeDownload.type_MainFile) {
                fileSave=Config.getMainPreviewFileFirst(pyf.nP());
                fileSmallSave=Config.getSmallMainPreviewFileFirst(pyf.nP());
            }else if(typeHigh == GoodsCell.TypeDownload.type_PreviewFile) {
                fileSave=Config.getPreviewFileFirst(pyf.nP(), type);
                fileSmallSave=Config.getSmallPreviewFileFirst(pyf.nP(), type);
            }else {
                Config.log.out("read1File 无法识别的类型: ", typeHigh);
                return -6;
            }

            if(( r=downloadImage(dm, readUrl.urlComplete, fileSave, fileSmallSave, resultDownload))==0) {
                Config.log.out("线程", Thread.currentThread().getName(), " download ", readUrl.url," -> ", resultDownload.file);
                pyf.saveInfo(typeHigh, type, resultDownload.file, resultDownload.fileS);
            }else {
                Config.log.err("线程", Thread.currentThread().getName(), " download错误(", r, ") ", readUrl.urlComplete);
            }

            return r;
        }
    }
    /** 新增商品, 多线程锁,避免重复.
     * @param type
     * @param urlProduct
     * @param title
     * @param urlTu
     * @param si
     * @param ii
     * @return 新增的列队 url
     */
    private static final synchronized ReadUrl addProduct(final int type, String urlProduct, String title, String urlTu, GoodsCell.ShopInfor si, ImageComponent.ImageFileInfo ii) {
        // Holds the class lock so two workers reading the same new product cannot both create it.
        // The method checks again under the lock, takes the next product number, writes the cover,
        // builds the product, records the cover's file name and queues the detail read.
        if(Config.runPattern!=0) {
            StringUtil.printStackTrace("不是正式运行模式,不能添加新的商品");
            return null;
        }

        if(type !=read_goods1 && type !=read_goods2)
            StringUtil.excIndexO("新建商品&读商品详情 的读取类型type="+type+",需是"+read_goods1+"或"+read_goods2);

        GoodsCell.ProductYifu pyf=null;
        if( (pyf = Config.agm.getPyf(urlProduct))!=null) {
            return null;
        }
        int np;
        np =Config.agm.incrementProductIndex();
        try {
            //添加预览图;
            final String preSaveFile=Config.getMainPreviewFileFirst(np);
            if( ! ii.writeAppend_ValueName_FileLen(Config.savepath, preSaveFile, ".jpg")) {
                StringUtil.excIndexO("写入主缩略图失败: "+ii.getTargetFile());
            }

            pyf = new GoodsCell.ProductYifu(np, title,urlProduct, si, 1);
            String file=ii.getLastPartName();
            Config.agm.putImageFileName(urlTu, file);
            pyf.setPreviewMainFileInfo(file, urlTu, pyf.generateSmallPreviewFile(ii, pyf.getSmallMainPreviewFileFirstName()), ii.getSrcWidth(), ii.getSrcHeight(), null);
            Config.agm.add(urlProduct, pyf);
            Config.log.warn("新建商品 ", np , ": ", title);
            return addurl(urlProduct, type, pyf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes a copy narrowed to width 800, then a 240x240 small copy. When narrow reports false,
     * the small name reuses the full file. The return value is the download result, or -1 when
     * writing throws; result.file stays null if writing failed.
     */
    public static final int downloadImage(FileUtil.DownloadManager dm, String url, String fileSave, String fileSmallSave, GoodsCell.DownloadFileInfo result) {
        result.clear();
        int r;
        if((r = dm.downloadImage(url))==0) {
            ImageComponent.ImageFileInfo ii = dm.getImageFileInfo();
            if(ii.getSrcWidth()>0) {
                try {
                    if(ii.narrowWidth(800).writeAppend_ValueName_FileLen(Config.savepath, fileSave, ".jpg")) {
                        result.file=ii.getLastPartName();
                        Config.agm.putImageFileName(url, result.file);
                        result.dhash = ii.getDHash();

                        // When narrow returns false, no smaller copy is written.
                        if(!ii.narrow(240, 240)) {
                            result.fileS=result.file;
                        }else {
                            if(ii.writeAppend_ValueName_FileLen(Config.savepath, fileSmallSave, ".jpg")) {
                                result.fileS = ii.getLastPartName();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    r=-1;
                }
            }
        }
        return r;
    }

    /**
     * @param shopUrlI
     * @param isReadAllItems
     * @return
     */
    private static final synchronized GoodsCell.ShopInfor readNewShop(String shopUrlI,boolean isReadAllItems) {
        GoodsCell.ShopInfor si;
        if( (si=Config.agm.getShop(shopUrlI))==null ) {
            int ns = Config.agm.incrementShopIndex();
            Config.log.warn("新建商店 ", ns," :", shopUrlI);
            si=new GoodsCell.ShopInfor(shopUrlI, ns);
            Config.agm.add(shopUrlI,si);
            addurl(shopUrlI, isReadAllItems?read_shopAhdAllGoods:read_shop, si);
        }

        return si;
    }
    /** 存入新url;
     * @param url
     * @param type 读取类型
     * @param pyf
     * @return 新建的 ReadUrl, 已存在时为 null
     */
    public static ReadUrl addurl(final String url, final int type, GoodsCell.ProductYifu pyf) {
        return addurl(url, type , new Object[] {pyf,pyf.getSrcGoodsInfo(0)});
    }

    /** 存入新url;
     * @param url
     * @param type 读取类型
     * @param obj
     * @return 新建的 ReadUrl, 已存在时为 null
     */
    public static ReadUrl addurl(final String url, final int type, Object obj) {
        ReadUrl result=null;
        synchronized (allwaitUrl) {
            if(allwaitUrl.containsKey(url)) {
                Config.log.warn("addurl: ", "已存在待读取的队伍中 ", url);
                return null;
            }

            result =new ReadUrl(url, type, obj);
            if(! allwaitUrl.add(url,result)) {
                StringUtil.printStackTrace("覆盖下载链接　"+ result);
            }
        }
        // 删除历史记录
        if(allexecutedUrl.containsKey(url)){
            allexecutedUrl.remove(url);
        }

        // 未运行时启动
        if(Config.yf!=null&& ! Config.yf.isRun()) {
            Config.yf.run();
        }
        return result;
    }

    /** 取出队列的第一个;
     * @return 对象，需要自行判断为空;
     */
    public static ReadUrl geturl() {
        final ReadUrl ru;
        synchronized (allwaitUrl) {
            if(allwaitUrl.size()==0)
                return null;
            ru=allwaitUrl.getF(0);
            if(typeLast<0 && ru.type >=0&& !Config.isSave) {
                Config.agm.save();
            }
            typeLast=ru.type;
            if(isReadInd&& ru.type>=0) {// 只读刷新的内容
                state=state_pausing;
                return null;
            }
            ReadUrl r=allwaitUrl.remove(ru.url,0);
            if(r==null||r!=ru) {
                StringUtil.printStackTrace(ru+" \n"+r);
            }
            return r;
        }
    }

    /**
     * These five types fetch a product detail page.
     */
    private static final boolean isReadPyf(int type) {
        switch(type) {
        case read_goods0: case read_goods0shop: case read_goods1: case read_goods2: case read_shopNextPageGoods:
            return true;
        }
        return false;
    }
    public boolean isPause(){
        // 所有下载线程都已空闲;
        if(countIdleThread>=countActiveThread) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Acts only from run or wait; the helper started by saveThread sets the final state and the
     * button text.
     */
    public synchronized void pause() {
        if(state==state_run || state==state_wait) {
            if(jbPause!=null) {
                jbPause.setText("暂停中",JPanelPub.colorW2);
            }
            saveThread(state_pause);
        }
    }

    /**
     * Records the target, sets state to pausing at once so workers stop taking URLs, and lets a
     * helper thread do the rest under runTimer's lock. The helper starts closing the frame on
     * exit, waits for every worker to go idle if the crawl was running, saves Config.agm and
     * applies the target. A second call while pausing only changes the target, which the running
     * helper reads when it finishes.
     */
    public final void saveThread(int setNextState) {
        // -1 from close is final.
        if(stateNext>=0) { // -1 不能重新赋值
            stateNext = setNextState;
        }
        if(state==state_pausing)// 调用过于频繁时,返回
            return;

        final int stateB=state;
        state=state_pausing;

        new Thread(  () -> {
        synchronized (runTimer) {
            if(stateNext<0) {
                Config.log.out("关闭程序 -UrlYifu.");
                String s="正在关闭程序(等待所有的下载线程退出)......";
                Config.log.out(s);
                if(Config.jframe!=null) {
                    Config.jframe.setTitle(s);
                    Config.jframe.close();
                }
            }
            if(stateB==state_run) {
                Config.log.out("等待暂停所有线程.");
                // Polls every 1050 ms until all workers are idle.
                while(countIdleThread<countActiveThread) {
                    ThreadUtil.sleep(1050);
                }
            }

            Config.agm.save();
            // Going through pause first makes run() take its full start path, because run ignores
            // a pausing or running state.
            if(stateNext==state_run) {
                state=state_pause;
                Config.yf.run();
            }else if(stateNext==state_pause){
                state=state_pause;
                if(jbPause!=null)
                    jbPause.setText("开始",JPanelPub.colorO0);
            }else if(stateNext==state_wait){
                state=state_wait;
                if(jbPause!=null)
                    jbPause.setText("停止",JPanelPub.colorE0);
            }else if(stateNext<0){
                state=stateNext;
                close();
                runTimer.notifyAll();
            }
        }
        }).start();
    }

    /**
     * Dispatches on state. Running only wakes workers, pausing is ignored, and wait switches back
     * to running and wakes them. Paused starts the crawl, creating the worker threads on the first
     * call only.
     */
    public void run() {
        if(stateNext<0) {
            return;
        }
        if (state == state_run) {
            Config.log.out("启动: 已在运行中.");
            synchronized (idleLock) {
                idleLock.notifyAll();
            }
            return;
        } else if (state == state_pausing) { // 防止启动时还在暂停
            Config.log.warn("设置run, 在暂停中.");
            return;
        }else if (state == state_wait) {
            Config.log.out("暂停等待&启动.");
            state = state_run;
            synchronized (idleLock) {
                idleLock.notifyAll();
            }
            return;
        }
        Config.log.out("启动下载. 线程数=", MAX_THREAD);
        state =state_run;
        // Checked again inside the lock so two concurrent first starts create the threads once;
        // the threads then stay alive across pauses.
        if(mtA[0]==null) {
            synchronized (mtA) {
                if(mtA[0]==null) {
                    for (int i = 0; i < MAX_THREAD; i++) {
                        mtA[i] = Config.yf.new MyThread();
                        mtA[i].start();
                    }
                }
            }
        }

        synchronized (idleLock) {
            idleLock.notifyAll();
        }
        if(jbPause!=null) {
            jbPause.setText("暂停",JPanelPub.colorE0);
        }
    }

    /**
     * Set by start. Before any start it is 0, so no product is skipped.
     */
    static long lastNewTimeProduct;// 跳过上架太久的商品;
    /**
     * Shared by all workers for the throttle in workurl.
     */
    private static long lastRefresTime;

    @Override
    public void close() {
        if(state==state_pausing)
            return;
        if(stateNext>=0) {
            synchronized (runTimer) {
                stateNext=-1;
                saveThread(state_exit);
                try {
                    runTimer.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // 再次保存完毕后, 关闭程序;
        if(stateNext<0 && state==stateNext) {
            oio.stop();
            System.exit(0);
        }
    }

    public boolean isRun() {
        if(state==state_run)
            return true;
        else
            return false;
    }

    /** 下载是否在运行, 不需实例 */
    public static boolean isClassRun() {
        return state==state_run;
    }

    public int getState() {
        return state;
    }
    public static boolean isSave() {
        return Config.isSave;
    }

    public static void main(String[] args) {
    }
    /**
     * Runs or resumes the crawl. In run pattern 0, once running, it also resets the list end,
     * limits products to three days (259,200,000 ms) and queues list page 0. A positive pattern
     * only logs a warning, and a negative one does neither.
     */
    public void start(String src){
        if(stateNext<0)
            return;

        run();
        if(Config.runPattern!=0) {
            if(Config.runPattern>0)
                Config.log.warn("start ", src, " : 调试模式=", Config.runPattern, ", 不能下载最新商品.");
        }else if(state == state_run){
            isReadListEnd=false;
            lastNewTimeProduct=System.currentTimeMillis()-3*24*3600*1000;// 只读3天内上架的商品
            Config.log.warn("start ", src, ": 启动下载 最新商品.");

            newPIndex.set(0);
            // Queues MAX_THREAD list pages, numbered from 0.
            for(int i=0;i<MAX_THREAD;i++) {
                addurl(String.valueOf(newPIndex.getAndIncrement()), read_newGoodsList, (Object) null);
            }
        }
        // Wakes idle workers so new entries are taken without waiting out the 300 s idle timeout.
        synchronized (idleLock) { idleLock.notifyAll(); }
    }

}
