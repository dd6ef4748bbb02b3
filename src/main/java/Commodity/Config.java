/*
 * Holds the shared static setup for the commodity program: the storage root chosen from the
 * working directory, the Redis address, the naming rules for product image files, the URL and path
 * classifiers, and the runtime objects that init creates. init must run once before the Redis
 * client and agm's data can be used. It checks the server files, registers a listener for a
 * shutdown command, connects to Redis and initialises agm. filterProductName and setPriceSell
 * clean a product's name and derive its selling price from the purchase price.
 */
package Commodity;

import PaC.FileUtil;
import PaC.InterfacePub;
import PaC.JPanelPub;
import PaC.ListFast;
import PaC.NetLink;
import PaC.StringUtil;
import PaC.TableUtil;
import PaC.WindowUtil;

import TuV1.ImageComponent;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

import redis.clients.jedis.Jedis;

public class Config {
	/**
	 * On Windows, user.dir has a drive letter followed by ':' at index 1, so any other second
	 * character selects the server root /usr/data/.
	 */
	public final static String savepath= System.getProperty("user.dir").charAt(1) != ':' ? "/usr/data/" : "D:/Yifu2/";

	public final static String savepathFast = savepath;
    
    /** redis 的地址和端口 */
    final static String redis_host = "127.0.0.1";
    final static int redis_port = 6379;
    
    public final static String productInforFile = "productInfor.txt";
 
    static final String shopInforFile = "shopInfor.txt";
    
   /**
    * 商品如果进货时间小于 newGoodsLastTime 当做新品看 ,单位是毫秒
    */
    public final static long newGoodsLastTime = 3*24*60*60*1000L;

    /** 一天的几点运行更新url */
    public final static String[] runUrlTimeInDay = { "3:30", };

    public final static StringUtil.DateString sdf = new StringUtil.DateString("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Builds the main preview name from the product id, with 350 ids per directory: id 1000 gives
     * v0/2/t1000, which is then passed through FileUtil.trimSymbols.
     */
    public static final String getMainPreviewFileFirst(final int nP) {
        return FileUtil.trimSymbols("v0/"+ (nP / 350) +"/t"+ nP); } // 以商品id 350个分一个目录
   /**
    * Uses the same bucketing for the small copy but skips trimSymbols, so id 1000 yields exactly
    * s0/2/t1000.
    */
   static final String getSmallMainPreviewFileFirst(final int nP) {
        return "s0/"+ (nP / 350) +"/t"+nP; } // "s"mall 以商品id 350个分一个目录
    
   public final static int previewNunMax = 5;

    /**
     * Extra previews use 120 ids per directory plus an image index: id 250 with index 3 passes the
     * pieces v1/, 2, /, 250_ and 3 to trimSymbols.
     */
    static final String getPreviewFileFirst(final int nP, final int index) {
        return FileUtil.trimSymbols("v1/", nP / 120, "/", String.valueOf(nP) +'_', index); } // 以nP 120个分一个目录
    static final String getSmallPreviewFileFirst(final int nP, final int index) {
        return FileUtil.trimSymbols("s1/", nP / 120, "/", nP, "_", index); } // 以nP 120个分一个目录 缩小 s表示小
    /**
     * Detail images use the same 120-id bucketing, keyed by a line index instead of an image
     * index.
     */
    static final String getDetailFileFirst(final int nP, final int indexLine) {
        return FileUtil.trimSymbols("v2/", nP / 120, "/" + nP, "_", indexLine); } // 以nP 120个分一个目录

    /** 这个url 是否是简单形式，即以数字开头，没有带http 和 {@link #savepath} */
    public static final boolean isUrlSimple(final String url) {
        // Only the first character is tested, so an empty string throws
        // StringIndexOutOfBoundsException.
        return StringUtil.isNumber(url.charAt(0));
    }
    /** 是否是网址: 以数字或 http 开头 */
    public static final boolean isUrl(final String url) {
        // A leading digit or an http prefix counts as a URL; a string that also passes
        // isFileFullPath is reported through StringUtil.excIndexO.
        final boolean r = StringUtil.isNumber(url.charAt(0)) || url.startsWith("http");
        if(r && isFileFullPath(url))
            StringUtil.excIndexO("规则有冲突,不能是url又是文件.");
        return r;
    }
    /** 是否是冠有 {@link Config#savepath} 的绝对路径形式
     * 有 : 前是 盘符 */
    public static final boolean isFileFullPath(final String path) {
        // A full path is either a letter followed by ':' (drive form) or a string starting with
        // savepath; charAt(1) requires at least two characters.
        final boolean r = (path.charAt(1) == ':' && StringUtil.isCharEn(path.charAt(0))) || path.startsWith(savepath);
        if(r && isUrl(path))
            StringUtil.excIndexO("规则有冲突,不能是url又是文件.");
        return r;
    }
       /** 是否是冠有v，s 简单路径 */
    public static final boolean isFileSimplePath(final String path) {
        final char c = path.charAt(0);
        // A simple path is v or s followed by a digit, which matches the v0, s0, v1, s1 and v2
        // prefixes built above.
        final boolean r = (c == 'v' || c == 's') && StringUtil.isNumber(path.charAt(1));
        if(r && isUrl(path))
            StringUtil.excIndexO("规则有冲突,不能是url又是裁剪路径文件.");
        return r;
    }

	public static final void readFileFromRemote(final GoodsCell.ProductYifu pyf, final int type, final int m, final String file) {
	} 
    
    /**
     * Shared log panel; init turns on console echo and keeps the panel hidden.
     */
    public final static JPanelPub.LogPanel log = new JPanelPub.LogPanel();
    public final static boolean isLogSystemOut = true;
    public final static boolean isVisibleJFrame = false;

    /** agm 使用的线程数 */
    static final int threadsSizeAgm = 10; 
    
    /**最大显示结果 数量 */
    static final int MaxCountSearchResulOnOnePage = 150;
    
    /**
     * Stays null until init connects, and is set back to null when the Redis test write fails, so
     * callers must handle a null client.
     */
    public static Jedis jedis;
    /**
     * Created when the class loads, with threadsSizeAgm threads, but its data is loaded only by
     * init.
     */
    public final static GoodsUtil.AllGoodsManager agm = new GoodsUtil.AllGoodsManager(threadsSizeAgm);
    protected static UrlYiffu yf;

    public static WindowUtil.JFrameClosing jframe; 
    public static TableUtil.ListTableSorter<GoodsCell.ShopInfor> tableModel;

    /**
     * init sets this to -1 while starting and back to 0 when it finishes.
     */
    public static int runPattern = 0;

	/**
	 * When false, both the end of init and the shutdown command call agm.save().
	 */
	static boolean isSave = true;
    /**
     * Bit set of read-error flags: setReadFileExc ORs bits in and clearReadFileExc removes them,
     * so state 5 cleared with flag 4 leaves 1.
     */
    private static int readFileExc = 0; // 读文件异常的标志位

    public static final UrlYiffu yf() { return yf; }
    public static boolean isSave() { return isSave; }

    public static void setReadFileExc(final int flag) { readFileExc |= flag; }
    public static void clearReadFileExc(final int flag) { readFileExc &= ~flag; }
    public static int readFileExc() { return readFileExc; }
    
    public static WindowUtil.JFrameClosing getMainWindow() {
        return jframe;
    }

    
    public static final void init() {
        // A non-null client means an earlier init succeeded; after a failed Redis test the client
        // is null, so init can run again.
        if(jedis != null) {
            StringUtil.printStackTrace("重复初始化.");
            return;
        }
        // A negative value marks startup in progress and is checked at the end of init.
        runPattern = (-1);
        log.isSystemOut = true;
        log.setVisible(false);
        log.out("启动程序 ", sdf.toString(System.currentTimeMillis()));
        final String userDir;
        // No drive letter means server mode, where the data root and both info files must exist,
        // otherwise init stops before anything is set up.
        if((userDir = System.getProperty("user.dir")).charAt(1)!= ':') { // 是在服务器运行
            if(! "/usr/data/".equals(savepath)) {
                log.err("是在服务器运行: 程序需放在 \"/usr/data/\"终止程序. ", Config.savepath);
                return;
            }
            File f = new File(savepath + productInforFile);
            if(! f.exists()) {
                log.err("是在服务器运行: 所有商品的信息文件不存在.终止程序. ", f);
                return;
            }
            f = new File(savepath + shopInforFile);
            if(! f.exists()) {
                log.err("是在服务器运行: 所有店铺的信息文件不存在.终止程序. ", f);
                return;
            }
            f = new File(userDir + '/' + Config.yf);
            if(f.exists())
                f.delete();
        }

        // Registered before yf is assigned, so the handler tests yf for null; on a command it
        // closes yf and saves agm if isSave is false.
        NetLink.listenCommand(40021, () -> { // 由端口 40021 收到命令时关闭
            if(Config.yf != null)
                Config.yf.close();
            if(! Config.isSave)
                Config.agm.save();
            log.out("由端口收到的命令关闭程序");
        } );
        
        // A test write verifies the connection; any exception leaves jedis null and startup
        // continues without Redis.
        jedis = new Jedis(redis_host, redis_port);
        try {
            jedis.set("test", "test");
            log.out("Redis 连接成功 ", redis_host, ':', redis_port);
        }catch(final Exception e) {
            e.printStackTrace();
            jedis = null;
        }
        // Runs in this order: yf is built, then agm loads, then default compression is added to
        // yf.
        Config.yf = new UrlYiffu();
        Config.agm.init();
        Config.yf.addCompressDefault();
        
        log.out("初始化完毕 ", runPattern, " ", isSave);
        // If runPattern is still negative after these calls, startup marks itself finished and
        // saves the goods data when isSave is false.
        if(runPattern < 0) {
            runPattern = 0;
            if(! Config.isSave) 
                Config.agm.save();
        }
    }

    /**
     * Checks that the file exists under savepath and returns null with a warning when it is
     * missing, and also returns null when reading fails.
     */
    public Image getImage(final String file) {
        GoodsCell.checkFile(file);
        final File f = new File(savepath + file);
        if(! f.exists()) {
            log.warn("文件不存在 "+ file);
            return null;
        }
        try {
            return ImageComponent.readImage(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**过滤商品名字，有进货价时设置售价 */
    static void filterProductName(final GoodsCell.ProductYifu value, final ListFast.ArrayListFast<InterfacePub.OperationStrStrInterface> opList) {
        // The name is cleaned first so the price is set on the finished product; updateContentMain
        // runs on every call, even without a purchase price.
        filterProductName0(value, opList);
        if(value.pricePurchase() > 0)
            setPriceSell(value);
        value.updateContentMain();
    }

    /** 处理商品名字: 去掉前缀，替换 " , { } 等字符 */
    static void filterProductName0(final GoodsCell.ProductYifu value, final ListFast.ArrayListFast<InterfacePub.OperationStrStrInterface> opList) {
        String name = value.name();
        if(name == null)
            return;
        // lastDigit holds the index of the last digit seen before the stop point; 0 also means no
        // digit was seen.
        int i, lastIndex, len = name.length(), lastDigit = 0;
        if(len == 0)
            return;
        lastIndex = len - 1;
        char c = 0, next = 0;
        boolean isHao = false, isChange = false;
        next = name.charAt(0);
        // Scans for the end of a leading code: i marks where the kept name begins, and i=0 means
        // the whole name is kept.
        for(i = 0; i != len; i++) {
            c = next;
            // A character followed by '#' is treated as part of a # marker, just like '#' itself.
            if(i == lastIndex || (next = name.charAt(i + 1)) != '#') {
                if(c != ' ' && c != '\t') {
                    if(c == '#')
                        isHao = true;
                    else if(c >= '0' && c <= '9')
                        lastDigit = i;
                    else if((c >= 'a' && c <= 'z') || ( c >= 'A' && c <= 'Z') ) {
                        // A letter reached after two or more characters with no digit, at the end
                        // of the name or before a wide character, means the start is ordinary
                        // text, so i=0 cancels the cut.
                        if(lastDigit == 0 && i >= 2 && ( i == len - 1 || name.charAt(i + 1) > 255 ) ) {
                            i = 0;
                            break;
                        }
                    }
                    else if(c > 255) {
                        // For example, 'A12 连衣裙' stops at index 4 with lastDigit 2, so the cut is
                        // kept; 'ab连' stops at index 2 with no digit and resets i to 0.
                        if(lastDigit == 0 && i >= 2) {
                            i = 0;
                        }
                        break;
                    }
                }
            }
            else
                isHao = true;
        } // for
        // The prefix is cut when a # was seen, or when the stop character is not 克 and the text
        // ending at i-1 fails both StringUtil year checks, so a weight such as 500克 stays.
        if(i != 0 && ( isHao 
                    || ( c != '克' && ! (StringUtil.isEqualsYear(name, i-1) || StringUtil.isEqualsNextYear(name, i-1)) ))) {
            isChange = true;
            name = name.substring(i);
        }
        char[] chars;
        // Replaces double quotes, commas and braces with ', full-width ，, [ and ]; the array is
        // built only when one of them is present.
        if(name.indexOf('"') >= 0 || name.indexOf(',') >= 0
                     || name.indexOf('{') >= 0 || name.indexOf('}') >= 0) {
            chars = name.toCharArray();
            isChange = true;
            for(i = chars.length; i-- != 0; ) {
                if((c = chars[i]) == '"')
                    chars[i] = '\'';
                else if(c == ',')
                    chars[i] = '，';
                else if(c == '{')
                    chars[i] = '[';
                else if(c == '}')
                    chars[i] = ']';
            }
            name = new String(chars);
        }
        if(opList != null && ! opList.isEmpty()) {
            // A one-element array lets the lambda hand each op's output to the next op, in list
            // order.
            final String[] nameA = new String[] {name};
            opList.forEach( op -> nameA[0] = op.process(nameA[0]) );
            name = nameA[0];
        }
        value.name = name;
        // 按性别、品类、季节的判断，暂无处理
        if(name.indexOf('女') >= 0) {
            if(name.indexOf('男') >= 0) {
                
            }
        }
        else if(name.indexOf('男') >= 0 && name.indexOf('女') >= 0) {
            
        }
        if(name.indexOf('裤') >= 0) {
            if(name.indexOf("牛仔裤") >= 0) {
                
            }
        }
        else if(name.indexOf("开衫") < 0) {
            if(name.indexOf('衣') >= 0) {
                if(name.indexOf("毛衣") < 0) {
                    if(name.indexOf("上衣") >= 0) {
                        
                    }
                }
            }
            else if(name.indexOf("外套") < 0 && name.indexOf("棉服") < 0
                    && name.indexOf("棉袄") < 0 && name.indexOf('裙') >= 0) {
                if(name.indexOf("连衣裙") >= 0) {
                    
                }
            }
        }
        if(name.indexOf('夏') < 0 && name.indexOf('冬') < 0) {
            if(name.indexOf('秋') >= 0) {
                
            }
        }
    }

    static void setPriceSell(final GoodsCell.ProductYifu pyf) {
        // The selling price is the purchase price times 1.15 plus 20, truncated to an int, after
        // which the last digit is adjusted.
        int p = pyf.pricePurchase();
        if(p <= 0) {
            StringUtil.printStackTrace("pyf.price "+ p +" <=0.");
            return;
        }
        p = (int) (p * 1.15 + 20);
        int surplus = (p % 10);
        // Examples: 30 gives 54, and the ending 4 becomes 55; 36 gives 61, and the ending 1
        // becomes 65 (it would become 63 below 60); 159 gives 202, just above a hundred, which
        // becomes 199; 162 gives 206, and an ending of 6 or 7 above 150 becomes 209.
        if(surplus == 4)
            p++;
        else if(surplus == 1)
            p = p - 1 + (p < 60 ? 3 : 5);
        else if(p > 200 && surplus < 3 && p % 100 < 10)
            p = p - surplus - 1;
        else if(p > 150 && surplus > 5 && surplus < 8)
            p = p - surplus + 9;
        pyf.setPriceSell(p);
    }
}
