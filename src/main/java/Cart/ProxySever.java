package Cart;

import PaC.FileUtil;
import PaC.ListFast;
import PaC.MathUtil;
import PaC.NetLink;
import PaC.StringUtil;
import PaC.ThreadUtil;

import Sr.SocketUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Construction only loads state from disk; start() must then be called to launch the timer and
 * block in the accept loop, and a second start() on an instance whose listening socket is already
 * open ends the process with System.exit.
 */
public class ProxySever extends ProxySeverSimple {
    // 用来区分多个收发端口
    static int indexSeverTotal;
    // 用来区分多个收发端口
    private final int indexSever;
    // 注册状态: 0-未注册, 37-注册通过, 57-注册码被其他地址使用, 71-注册已过期, 99-注册验证中
    private int regState = 0;
    // 用户的名称
    private String nameSever;
    // 管理密码. 设置的密码存入配置文件, 重启后仍有效
    private String passwordAdmin = "wuji";
    // 上网密码
    private String passwordConnectWeb = null;
    // 网络流量
    private int speedMax;
    /**
     * Previous peak of speedMax, copied once every 0x4000 timer ticks (16384 × 5 s, about 22.75
     * hours) just before speedMax is reset, so the status reply in writeInfo can still report a
     * peak right after the reset.
     */
    private int speedMaxBck;
    // 每5秒触发一次的定时器
    private ScheduledExecutorService timerSeverThreadPool;
    // 公网地址ipv4
    private int ipv4Sever;
    // 注册的公网地址ipv4
    private int ipv4SeverReg;
    // 本服务器的注册条目. 第一行为0
    private int regLine = -1;
    // 服务器的注册码
    private String regCode;
    // 注册码数字化的数组
    private int[] regCodeA;
    // 注册时间. 服务器时间;0-未注册.
    private long regTime;
    // 注册验证次数. 用来在首次注册未验证通过时,作为验证通过的标准
    private int countRegAuthenSever;
    // 构建时间. 服务器时间
    private long buildTime;
    // 首次创建时间
    private long createTime;
    // 5000毫秒触发一次. 用来计算 当前运行时长.
    private int countTime5Sec = 0;
    // 作为服务器, 校准用户时间时,一般是所有服务器的平均时间
    private long timeSyn;
    // 远程同步服务器的当前服务器时间同步值
    private final HashMap<Integer, long[]> timeSynArray = new HashMap<>(2);

    // 当天运行的时长
    private int runTimeLenOnDay;
    // 当前的天数
    private int timeDay;
    // 注册过期的验证时间.  注册过期时间,超出此时间后就要重新注册
    private long regiValidityTime;
    // 客户端接入的统计. 接入线程与定时器共用
    private final Map<Long, ConnectCliInfo> connectList = new ConcurrentHashMap<>(64);
    private final HashMap<String, NetLink.ProxyServerInfo> usrList = new HashMap<>(8);
    /**
     * Live client login threads: the CliLoginThread constructor adds each one and its closeAll
     * removes it; the timer counts daily run time only while this set is non-empty and walks it to
     * warn or drop clients when the daily limit applies.
     */
    private final Set<CliLoginThread> loginList = Collections.synchronizedSet(new HashSet<>(8));
    // 通知信息
    private final HashMap<Integer, String> noticeList = new HashMap<>(8);
    // 客户端登录管理员错误的统计
    private final Map<Long, Long> loginAdminErrMap = new ConcurrentHashMap<>(32);
    // 各地址登录管理员错误的次数
    private final Map<Long, Integer> loginAdminErrCount = new ConcurrentHashMap<>(32);

    // 远程服务器列表. key为(port<<48)|ipv4, value为最后同步的时间
    private final HashMap<Long, Long> synSeverMap = new HashMap<>(4096);
    // 增加的远程服务器列表
    private final HashMap<Long, Long> addSynSeverList = new HashMap<>(128);
    // 远程服务器列表, 通过index查询port&ipv4  // ( port<<48)&ipv4
    private final HashMap<Integer, Long> synSeverIndexMap = new HashMap<>(4096);
    // 用来存放注册信息的索引. index为Key. 第一条记录_index=0
    private final HashMap<Integer, int[]> regCodeMap = new HashMap<>(60000);
    // 用来存放注册信息的到期时间的列表
    private final ListFast.LongList regCodeTimeList = new ListFast.LongList(6000);
    // 数据最近一次更新的时间
    private long updateSynDataTime;
    // 注册码的变更计数
    private int coutChangeRegCode;
    // 最后反馈时间.   服务器时间
    private long timeFeedback;
    // 相连的远程服务器端的列表
    private final ListFast.ArrayListFast<SynSrcThread> severThreadList = new ListFast.ArrayListFast<>(6);
    // 接入的同步客户端线程
    private final HashMap<Integer, SynAccessThread> severAccessThreadList = new HashMap<>(6);
    // 服务器的数据文件
    private final String filePath;
    // 配置文件
    private final String configFile;
    // 注册文件
    File regFile;
    /**
     * Peer-server record file of lineByteSever (23) bytes per record, created empty with room for
     * 300000 records when absent; the timer appends the addresses queued in addSynSeverList to it.
     */
    File sevserFile;
    File unregSeverFile;
    // 每个注册信息的字节数
    private static final int lineByteReg = 70;
    // 每个远程服务器信息的字节数
    private static final int lineByteSever = 8 * 3 - 1;
    long timeRigFile;


    // 客户端接入的统计
    static final class ConnectCliInfo {
        // 空闲的连接超时
        long lastTime = System.currentTimeMillis();
        // 本次命令的随机密钥
        /**
         * 这个密钥不用来校验,只用来判断是否相同
         * 如果密钥相同,延时多倍时间.
         */
        int lastKey;
        // 封杀时长计数
        int timeLenDisable;
        // 封杀原因
        int reasonDisable;
        // key重复计数
        int countkey;

        /**
         * End of the current ban, measured from the last allowed access; for an unbanned entry
         * this is simply lastTime, so the timer's cleanup removes idle entries as well as expired
         * bans.
         */
        public long getTimeDisable() {
            return this.lastTime + timeLenDisable;
        };

        /**
         * Has side effects: when there is no ban, or the ban has run out, it clears the ban,
         * stamps lastTime with now and returns false; while still banned it leaves lastTime alone.
         * Example: banned for 150 ms with lastTime 1000, a call at 1100 returns true and a call at
         * 1200 clears the ban and returns false.
         */
        public boolean isTimeDisable() {
            long t = System.currentTimeMillis();
            if (timeLenDisable != 0) {
                if (t - this.lastTime > timeLenDisable) {
                    this.timeLenDisable = 0;
                    this.reasonDisable = 0;
                    this.lastTime = t;
                    return false;
                }
                return true;
            }
            this.lastTime = t;
            return false;
        }

        /**
         * Escalating ban. The first offence seeds 50 ms (3000 ms for reason 3) and every call then
         * adds 100 ms while under 500 ms, or otherwise multiplies by four, capped at three hours
         * (10,800,000 ms). Example for repeated reason 1: 150, 250, 350, 450, 550, 2200, 8800 ms.
         * A first reason 3 goes straight to 12000 ms.
         */
        public void addTimeLenDisable(int reason) {
            this.reasonDisable = reason;
            if (timeLenDisable <= 0) {
                this.timeLenDisable = reason == 3 ? 3000 : 50;
            }
            if (timeLenDisable < 500) {
                this.timeLenDisable += 100;
            } else {
                this.timeLenDisable = MathUtil.min(3 * 3600 * 1000, timeLenDisable * 4);
            }
        }
    }

    int countLineRigFile = 0;

    /**
     * Synchronized network time once one has been adopted (timeSyn > 0), otherwise the local
     * clock; the timer adds 5000 to timeSyn each tick, so the value advances in 5-second steps
     * rather than being read continuously.
     */
    private long getCurrentTime() {
        return this.timeSyn > 0 ? this.timeSyn : System.currentTimeMillis();
    }


    /**
     * Returns the same value as getCurrentTime; both names are used throughout.
     */
    private long getTimeCurrent() {
        return this.timeSyn > 0 ? this.timeSyn : System.currentTimeMillis();
    }

    /**
     * Collects one clock reading per peer key, keeping the first one seen; while no time is
     * adopted the timer advances every reading by 5000 per tick so they stay current. Once two or
     * more exist, the mean of all readings plus the local clock is taken, and the local clock is
     * adopted when it lies within one day of that mean. Adopting goes through updateSynTime(long),
     * which clears the collection so new readings can be gathered.
     */
    private void updateSynTime(int ipv4, long t) {
        if (ipv4 != 0 && t > 0 && !this.timeSynArray.containsKey(ipv4)) {
            this.timeSynArray.put(ipv4, new long[]{t});
            if (this.timeSynArray.size() >= 2) {
                ListFast.LongList timeList = new ListFast.LongList(this.timeSynArray.size() + 1);
                long tc = System.currentTimeMillis();
                double[] timeMeanA = new double[]{0};
                int[] sizeA = new int[1];
                this.timeSynArray.forEach((ip, ta) -> {
                    timeList.add(ta[0]);
                    timeMeanA[0] += ta[0];
                });
                timeMeanA[0] += tc;
                int n = timeList.size();
                double timeMean = timeMeanA[0] / (n + 1);
                if (n > 1) {
                    // Example: local clock at day 0 and two peers both at day 10 give a mean of
                    // 20/3 ≈ 6.7 days, more than one day away from the local clock, so nothing is
                    // adopted until a third reading makes the pair search below possible.
                    if (MathUtil.pv(tc - timeMean) < (24 * 3600 * 1000)) {
                        this.updateSynTime(tc);
                    } else if (n > 2) {
                        // Looks for the first pair of positive readings lying within a day of each
                        // other and adopts their midpoint, or the local clock when that midpoint
                        // is itself within a day of it; for the example above, two readings at day
                        // 10 yield a midpoint of day 10, which becomes timeSyn.
                        outer:
                        for (int i = n; i-- != 0; ) {
                            for (int j = n; j-- != 0; ) {
                                if (j == i) continue;
                                if (MathUtil.pv(timeList.getF(i) - timeList.getF(j)) < (24 * 3600 * 1000l) && timeList.getF(i) > 0) {
                                    long tm = (timeList.getF(i) + timeList.getF(j)) / 2;
                                    this.updateSynTime(MathUtil.pv(tm - tc) < (24 * 3600 * 1000l) ? tc : tm);
                                    break outer;
                                }
                            }
                        }
                    }
                }
                System.currentTimeMillis();
                timeMeanA[0] = 0;
                sizeA[0] = 0;
                this.timeSynArray.forEach((ip, ta) -> {
                    if (MathUtil.pv(ta[0] - timeMean) < (24 * 3600 * 1000)) {
                        timeMeanA[0] += ta[0];
                        sizeA[0]++;
                    }
                });
            }
        }
    }

    /**
     * Adopts t as the synchronized time, drops all pending per-peer readings, and lets
     * updateBuildTime move the build time earlier; a non-positive t is ignored.
     */
    private void updateSynTime(long t) {
        if (t <= 0) {
            return;
        }
        this.timeSyn = t;
        this.timeSynArray.clear();
        this.updateBuildTime(t);
    }

    // 注册验证时间
    private void updateBuildTime(long t) {
        if (t <= 0) {
            return;
        }
        if (this.buildTime <= 0 || this.buildTime > t) {
            this.buildTime = t;
            this.regiValidityTime = regState == 0 || regTime <= 0 || regCode == null ? buildTime + 7 * 24 * 3600 * 1000 : getRegValTimeEnd();
            this.saveSetToFile();
        }
    }

    /**
     * Each instance takes the next indexSever. Settings are restored before anything else so that
     * a stored buildTime wins; a first run stamps buildTime with now. The peer file is created
     * when missing and loaded into synSeverMap, and the registration file is loaded into
     * regCodeMap and its expiry list regCodeTimeList.
     */
    public ProxySever(int port) {
        super(port);
        this.indexSever = indexSeverTotal++;
        this.filePath = ThreadUtil.getAppPath(this);
        this.configFile = filePath + "/configSever" + port + ".data";
        this.restoreSetFromFile();
        if (this.buildTime <= 0) {
            this.updateBuildTime(System.currentTimeMillis());
        }

        // 已知的远程服务器列表
        this.sevserFile = new File(filePath + "/sever" + port + ".data");
        if (!sevserFile.exists())
            SocketUtil.createEmptyDataFile(lineByteSever, sevserFile, 300000, SocketUtil.fileType_sever);
        SocketUtil.readByleLineFileToList(300000, SocketUtil.fileType_sever, sevserFile, lineByteSever, (line, ba, i) -> {
            return SocketUtil.readFileSeverIpv4(lineByteSever, ba, i, synSeverMap);
        });
        // 建立索引
        synSeverMap.forEach((k, v) -> {
            // The index keys run 0..size-1 in iteration order; the timer and requestRegList pick
            // random keys in that range, so they rely on the keys being contiguous.
            this.synSeverIndexMap.put(this.synSeverIndexMap.size(), k);
        });
        // 本地注册码
        this.regFile = new File(filePath + "/syn" + port + ".data");
        SocketUtil.readByleLineFileToList(300000, 6, regFile, lineByteReg, (line, ba, i) -> {
            int st = SocketUtil.readFileRegCode(line, lineByteReg, ba, i, regCodeMap, regCodeTimeList);
            // A negative status from readFileRegCode is passed to the reader as 2, the same value
            // reg() returns for a record it cannot read.
            return st < 0 ? 2 : st;
        });
    }

    // 保存设置到加密的配置文件
    private void saveSetToFile() {
        // Serializes the settings as key:value lines joined by CRLF and packs them together with
        // the admin password through toByteArray2. The bytes are then negated, and getKey4 writes
        // a 4-byte value, computed over the payload, into the four extra bytes the list was sized
        // with. Zero or null fields are left out so that restoreSetFromFile keeps its reset
        // defaults for them. The web-login password is not written and does not survive a restart.
        // As a side effect regCodeA is re-derived from regCode.
        StringBuffer sb = new StringBuffer(120);
        this.regCodeA = SocketUtil.getRegCodeUsr(this.regCode);
        sb.append("regLine:").append(this.regLine).append("\r\n");
        sb.append("regState:").append(this.regState).append("\r\n");
        if (this.ipv4SeverReg != 0) {
            // The key is named ipv4Sever but holds the registered address ipv4SeverReg;
            // restoreSetFromFile reads it back into ipv4SeverReg.
            sb.append("ipv4Sever:").append(this.ipv4SeverReg).append("\r\n");
        }
        if (this.regCode != null) {
            sb.append("regCode:").append(this.regCode).append("\r\n");
        }
        if (this.regTime != 0) {
            sb.append("regTime:").append(this.regTime).append("\r\n");
        }
        if (this.countRegAuthenSever != 0) {
            sb.append("countRegAuthenSever:").append(this.countRegAuthenSever).append("\r\n");
        }

        sb.append("buildTime:").append(this.buildTime).append("\r\n");

        byte[] ba = SocketUtil.toByteArray2(new String[]{sb.toString(), this.passwordAdmin});
        ListFast.ListByte bl = new ListFast.ListByte(ba, ba.length + 4, false);
        bl.neg();
        SocketUtil.getKey4(bl.getArray(), 0, bl.size() - 4, bl.getArray(), bl.size() - 4);
        FileUtil.writeFile(this.configFile, bl, false);
    }

    /**
     * Resets every registration field first, so a missing, unreadable or partial file leaves the
     * server unregistered. When the data cannot be split into strings the method returns before
     * readRegValTime; buildTime is then still 0, so the constructor's updateBuildTime call fills
     * in the trial window.
     */
    private void restoreSetFromFile() {
        File f = new File(this.configFile);
        this.regLine = -1;
        this.regTime = 0;
        this.regCode = null;
        this.regCodeA = null;
        this.ipv4SeverReg = 0;
        this.countRegAuthenSever = 0;
        this.regState = 0;
        if (f.exists() && f.isFile()) {
            ListFast.ListByte bl = FileUtil.readFileToByteArray(this.configFile);
            // Undoes the byte negation applied by saveSetToFile before the strings are decoded.
            bl.neg();
            String[] sa;
            try {
                sa = SocketUtil.toStringArray2(bl.getArray(), 0);
                if (sa == null || sa.length == 0) {
                    System.out.println("配置文件的数据有错误" + StringUtil.toHex(bl.getArray(), 0, MathUtil.min(200, bl.size())));
                    return;
                }
                String kv = sa[0];
                if (sa.length > 1 && sa[1] != null) {
                    // The admin password is replaced only when the file holds a second string, so
                    // the field's initial value stays in force otherwise.
                    this.passwordAdmin = sa[1];
                }
                String[] kva = kv.split("\r\n");
                StringUtil.StringBuilderSplit sbs = new StringUtil.StringBuilderSplit(200);
                for (int i = 0, n = kva.length; i < n; i++) {
                    sbs.set(kva[i]);
                    switch (sbs.getKey()) {
                        case "regLine":
                            this.regLine = sbs.getValueInt();
                            break;
                        case "regState":
                            int p = sbs.getValueInt();
                            if (p != 0) {
                                this.regState = p;
                            }
                            break;
                        case "ipv4Sever":
                            p = sbs.getValueInt();
                            if (p != 0) {
                                this.ipv4SeverReg = p;
                            }
                            break;
                        case "regCode":
                            this.regCode = sbs.getValue();
                            this.regCodeA = SocketUtil.getRegCodeUsr(this.regCode);
                            break;
                        case "regTime":
                            this.regTime = Long.parseLong(sbs.getValue());
                            break;
                        case "countRegAuthenSever":
                            this.countRegAuthenSever = sbs.getValueInt();
                            break;
                        case "buildTime":
                            this.buildTime = Long.parseLong(sbs.getValue());
                            break;
                        default:
                            // Unknown keys are logged and skipped rather than aborting the
                            // restore, so the keys that follow are still read.
                            StringUtil.printStackTrace("无法识别的内容 " + sbs.toString());
                            break;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        this.readRegValTime();
    }

    /**
     * Same rule as in updateBuildTime: a 7-day trial from buildTime without registration state,
     * time or code, otherwise the registration end.
     */
    private void readRegValTime() {
        this.regiValidityTime = regState == 0 || regTime <= 0 || regCode == null ? buildTime + 7 * 24 * 3600 * 1000 : getRegValTimeEnd();
    }

    /**
     * 0 when there is no registration time or code; otherwise regTime plus the duration that
     * SocketUtil decodes from regCodeA.
     */
    private long getRegValTimeEnd() {
        return regTime <= 0 || regCode == null ? 0 : regTime + SocketUtil.getRegCode_TimeLen(this.regCodeA);
    }

    // 更新ipv4,
    private final void updateSeverIpv4(int ipv4) {
        // 忽略本地回环和局域网的地址
        if ((ipv4 & ~0xFF_00_FF) == 0x7F000000 || (ipv4 & ~0xffff) == 0xC0A80000) {
            return;
        }
        this.ipv4Sever = ipv4;
    }

    // 把所有的注册码写入到文件中
    private void updateRegCodeFile() {
        // Clears the pending-change count, then rewrites every record in regCodeMap to regFile as
        // 70-byte records. The timer calls this 10 seconds after the last batch of changes, while
        // reg and addNewRegCodeList call it at once.
        this.coutChangeRegCode = 0;
        SocketUtil.writeRegCodeFile(70, regFile, 300000, 6, regCodeMap);
    }

    /**
     * The resolved address is masked to an unsigned 32-bit value and stored with the current time;
     * an address that resolves to 0 is logged and dropped, and the port is checked in putSever.
     */
    public void addSynSever(String host, int port) {
        int ipv4 = NetLink.readIpv4(host);
        if (ipv4 == 0) {
            StringUtil.printStackTrace("地址错误" + host);
            return;
        }
        this.putSever((ipv4) & 0xFFFFFFFFl, port, System.currentTimeMillis());
    }

    /**
     * Ports outside 2000–60000 are rejected. An entry is stored when it is new, when its stored
     * time is 0, or when the new time is not later than the stored one, so the earliest time is
     * kept. Every accepted put is also queued in addSynSeverList for the timer to append to the
     * file, and is given the next free index, so a key that is put again appears under more than
     * one index.
     */
    void putSever(Long ipv, int port, long lasttime) {
        if (port < 2000 || port > 60000) {
            StringUtil.printStackTrace("端口错误" + port);
            return;
        }
        // Example: port 8000 (0x1F40) with address 0x01020304 gives the key 0x1F40_0000_0102_0304;
        // the timer recovers the port with >>> 48, and intValue() returns the address.
        long portipv = ((long) port << 48) | (ipv & 0xFFFFFFFF_FFFFl);
        Long lasttime0 = this.synSeverMap.get(portipv);
        if (lasttime0 == null || lasttime0 >= lasttime || lasttime0 == 0) {
            this.synSeverMap.put(portipv, lasttime);
            this.addSynSeverList.put(portipv, lasttime);
            this.synSeverIndexMap.put(this.synSeverIndexMap.size(), portipv);
        }
    }

    /**
     * A second call is logged and ignored. The tick counter's low bits set the periods: &7 → 40 s,
     * &31 → 160 s, &63 → 320 s, &127 → 640 s, &255 → 1280 s, &0x3fff → about 22.75 hours.
     */
    void startTimer() {
        if (timerSeverThreadPool != null) {
            StringUtil.printStackTrace("不能重复启动.");
            return;
        }
        Runnable runnable = () -> {
            // 5000毫秒触发一次
            this.countTime5Sec++;
            // 每40秒统计一次网速
            if ((countTime5Sec & 7) == 0) {
                // speedTotal is divided by the 40 seconds of the window to give a per-second rate,
                // kept as a peak, and reset at the end of every window.
                int speed = this.speedTotal / 40;
                if (speed > this.speedMax) {
                    this.speedMax = speed;
                }
                // This check sits inside the 40-second branch, and 0x3fff is a multiple of 8, so
                // the peak rolls into speedMaxBck exactly every 16384 ticks.
                if ((countTime5Sec & 0x3fff) == 0) {
                    this.speedMaxBck = this.speedMax;
                    this.speedMax = 0;
                }
                this.speedTotal = 0;
            }
            // Until a network time is adopted, each pending peer reading is carried forward by one
            // tick so that updateSynTime(int, long) compares current values; after adoption
            // timeSyn itself is advanced instead.
            if (this.timeSyn == 0) {
                this.timeSynArray.forEach((k, ta) -> {
                    ta[0] += 5000;
                });
            } else {
                this.timeSyn += 5000;
            }
            //清除管理员的登录失败统计
            if (this.loginAdminErrMap.size() > 5000 || ((countTime5Sec & 255) == 0 && this.loginAdminErrMap.size() > 10)) {
                // Drops admin lockouts whose unlock time has passed. This runs when more than 5000
                // are held, or every 256 ticks when more than 10 are held.
                long t = System.currentTimeMillis();
                for (Iterator<Map.Entry<Long, Long>> iterator = this.loginAdminErrMap.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<Long, Long> e = iterator.next();
                    if (e.getValue() < t) {
                        iterator.remove();
                    }
                }
            }
            //清除ipv4的频繁连接
            if (this.connectList.size() > 5000 || ((countTime5Sec & 127) == 0 && this.connectList.size() > 10)) {
                // Drops connection records whose ban end, or last access when not banned, is in
                // the past. The map is concurrent, so the accept thread may keep inserting while
                // this runs.
                long t = System.currentTimeMillis();
                for (Iterator<Map.Entry<Long, ConnectCliInfo>> iterator = this.connectList.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<Long, ConnectCliInfo> e = iterator.next();
                    if (e.getValue().getTimeDisable() < t) {
                        iterator.remove();
                    }
                }
            }
            // Every 160 s the closed outbound sync threads are dropped, freeing slots for the
            // dialing step below.
            if ((countTime5Sec & 31) == 0 && !this.severThreadList.isEmpty()) {
                this.severThreadList.forEachRemove(ct -> {
                    return ct.isClose();
                });
            }

            // A createTime between 1 and 99 counts down one step per tick and is replaced by the
            // current time when it reaches 0; during that countdown the daily accounting, dialing,
            // saving and limit checks in the else branch are skipped.
            if (this.createTime != 0 && this.createTime < 100) {
                this.createTime--;
                if (this.createTime == 0) {
                    this.createTime = System.currentTimeMillis();
                }
            } else {
                // Daily run time grows by 5 s per tick only while at least one client login thread
                // exists.
                if (!this.loginList.isEmpty()) {
                    this.runTimeLenOnDay += 5000;
                }
                if (!this.synSeverMap.isEmpty()) {
                    // 连接一个服务器
                    if (this.severThreadList.size() < 3 && this.severThreadList.size() < this.synSeverMap.size()) {
                        // Keeps at most three outbound sync threads, and never more than the
                        // number of known servers; it makes up to size random picks and stops at
                        // the first usable one.
                        Long portIpv = null;
                        String host = null;
                        for (int n = synSeverIndexMap.size(), size = synSeverIndexMap.size(); n-- != 0; ) {
                            // 获取它的公网ipv地址
                            int index = MathUtil.random.nextInt(size);
                            portIpv = this.synSeverIndexMap.get(index);
                            if (portIpv == null) {
                                continue;
                            }
                            // A picked entry with a port outside 3000–60000 is removed from both
                            // the index map and synSeverMap, so it is never picked again.
                            int port = (int) (portIpv >>> 48 & 0xFFFFl);
                            if (port < 3000 || port > 60000) {
                                synSeverIndexMap.remove(index);
                                this.synSeverMap.remove(portIpv);
                                portIpv = null;
                                continue;
                            }

                            // intValue() is the low 32 bits, the IPv4 address, which matches the
                            // (int) ipv key under which the accept loop stores inbound sync
                            // threads; a peer that already connected to us is not dialed as well.
                            if (this.severAccessThreadList.containsKey(portIpv.intValue())) {
                                portIpv = null;
                                continue;
                            }
                            host = NetLink.toIpvStr(portIpv.intValue());
                            boolean isE = false;
                            for (int i = this.severThreadList.size(); i-- != 0; ) {
                                SynSrcThread ct0 = this.severThreadList.getF(i);
                                if (ct0 == null) {
                                    continue;
                                }
                                if (host.equals(ct0.host)) {
                                    isE = true;
                                    break;
                                }
                            }
                            if (isE) {
                                portIpv = null;
                                continue;
                            }
                            break;
                        }
                        if (portIpv != null) {
                            // 启动一个线程与它连接
                            try {
                                // The port is the top 16 bits of the key. SynSrcThread.startThread
                                // ignores its arguments and always uses usr_sevr with a timeout of
                                // 3000.
                                SynSrcThread ct = new SynSrcThread("同步[" + this.severThreadList.size() + "]", host, (int) (portIpv >>> 48));
                                this.severThreadList.add(ct);
                                ct.startThread(0, SocketUtil.usr_sevr, 300);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // 约5分钟
                if ((countTime5Sec & 63) == 0) {
                    // Every 64 ticks (about 5.3 minutes) the validity end is recomputed. When more
                    // than two sync records are queued, those whose synCount exceeds 2 and that
                    // are older than 30 minutes are removed from both the map and the list, under
                    // the list's lock.
                    this.readRegValTime();
                    if (this.synDataMap.size() > 2) {
                        synchronized (this.synDataList) {
                            this.synDataList.forEachRemove(sd -> {
                                if (sd.synCount > 2 && System.currentTimeMillis() - sd.createTime > 30 * 60 * 1000) {
                                    this.synDataMap.remove(sd.checkCode);
                                    return true;
                                }
                                return false;
                            });
                        }
                    }
                }
                // 160秒
                if ((countTime5Sec & 31) == 0 && !this.addSynSeverList.isEmpty()) {
                    // Every 160 s the newly learned peer addresses are appended to the server file
                    // and the queue is emptied.
                    SocketUtil.writeSeverPortIpvFile(lineByteSever, this.sevserFile, 30000, SocketUtil.fileType_sever, this.addSynSeverList, false);
                    this.addSynSeverList.clear();
                }
                // 注册码变更10秒后保存.
                if (this.coutChangeRegCode > 0 && this.getCurrentTime() - this.updateSynDataTime > 10000) {
                    // Debounce: each batch of changes stamps updateSynDataTime, and the file is
                    // rewritten only once 10 seconds pass without a new batch; synRegContentList
                    // forces an earlier write after more than 200 pending adds.
                    this.updateRegCodeFile();
                }
                // 约10分钟
                if ((countTime5Sec & 127) == 0) {
                    // Every 128 ticks the validity end is recomputed from regTime alone: a 7-day
                    // trial from buildTime when regTime is unset, otherwise regTime plus the
                    // code's duration.
                    this.regiValidityTime = this.regTime <= 0 ? this.buildTime + 7 * 24 * 3600 * 1000 : this.regTime + SocketUtil.getRegCode_TimeLen(this.regCodeA);
                    this.getTimeCurrent();
                }
                // The day number is the synchronized time divided by 86,400,000 ms; for example t
                // = 1,700,000,000,000 gives day 19675. Daily run time restarts from 0 whenever the
                // day number changes.
                if ((countTime5Sec & 63) == 0) {
                    long t = this.getCurrentTime();
                    int day = (int) (t / (24 * 3600 * 1000));
                    if (day != this.timeDay) {
                        this.timeDay = day;
                        this.runTimeLenOnDay = 0;
                    }
                    // 注册过期或无有效注册, 且当天运行超过2小时
                    if ((this.regiValidityTime < this.getTimeCurrent() || this.regState != 37 && this.regState != 99)
                            && this.runTimeLenOnDay > 2 * 3600 * 1000) {
                        // 立即踢除所有的客户实例
                        try {
                            // Applies once registration has expired, or the state is neither 37
                            // nor 99, and more than two hours (7,200,000 ms) have been used today.
                            // An admin session stays connected but is notified and disabled, while
                            // other clients are closed with the message. CliLoginThread.timer
                            // applies the same rule to each client on its own schedule.
                            this.loginList.forEach(cli -> {
                                String s = (this.regTime <= 0 ? "未注册的用户" : "你的注册已过期") + ",\n限制每天使用时长不大于2小时哦.";
                                if (((CliLoginThread) cli).isLoginAdmin) {
                                    cli.sendNotice(s);
                                    cli.isEnable = false;
                                } else {
                                    cli.closeAll(s);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // ----------------------------------------------------------
            // 这个方法,供子类继承用
            this.timerSever();
            // ----------------------------------------------------------
            // 每160秒.
            if ((countTime5Sec & 31) == 0) {
                // 配置文件可能不存在.
                File f = new File(this.configFile);
                // Every 160 s the config file is rewritten when it has been deleted, then the
                // registration state is stepped.
                if (!f.exists()) {
                    this.saveSetToFile();
                }

                // 99 → 37 requires a registration time, a known public address equal to the
                // registered one, and either more than 50 authentications or more than one
                // authentication with at least 24 hours passed since regTime. requestRegContent
                // counts those authentications.
                if (this.regState == 99) {
                    // 注册验证中

                    if (this.regTime > 0 && this.ipv4Sever != 0 && this.ipv4SeverReg == this.ipv4Sever
                            && (this.countRegAuthenSever > 50 || (this.countRegAuthenSever > 1
                            && ((this.regTime + 1l * 24 * 3600 * 1000)) < this.getTimeCurrent()))) {
                        // 通过
                        this.regState = 37;
                        this.saveSetToFile();
                    }
                } else if (this.regState != 0) {
                    // 注册过的服务器,他的公网地址变化
                    if (this.ipv4Sever != 0 && this.ipv4SeverReg != this.ipv4Sever) {
                        // Any registered state other than 99 whose public address has changed
                        // returns to verification (99) with no validity. Clearing the web-login
                        // password means that new client threads are logged in without one, as the
                        // CliLoginThread constructor treats null as no password.
                        this.regState = 99;
                        this.regiValidityTime = 0;
                        this.saveSetToFile();
                        this.passwordConnectWeb = null;
                    } else if (this.regState == 37 && this.regiValidityTime < this.getTimeCurrent()) {
                        // 注册过的服务器, 过期
                        this.regState = 71;
                        // Registered (37) but past the validity end becomes expired (71); like the
                        // address-change case, the web-login password is cleared.
                        this.regiValidityTime = 0;
                        this.saveSetToFile();
                        this.passwordConnectWeb = null;
                    }
                }
            }
        };
        // A single-thread scheduler that runs the first tick immediately and then every 5000 ms;
        // since the tick body runs on one thread, ticks never overlap.
        this.timerSeverThreadPool = Executors.newScheduledThreadPool(1);
        this.timerSeverThreadPool.scheduleAtFixedRate(runnable, 0, 5000, TimeUnit.MILLISECONDS);
    }

    // 预留给子类继承的方法
    void timerSever() {

    }

    /**
     * 0 → unregistered; 99 → verifying, with the end date; 37 → registered, with the end date; any
     * other state, such as 57 or 71, is shown as expired. Every date comes from getRegValTimeEnd
     * and is 0 without a code.
     */
    String getRegStateStr() {
        return this.regState == 0 ? " 未注册" : this.regState == 99 ? " 注册正在验证中.有效期至" + StringUtil.dsD.toString(getRegValTimeEnd()) :
                regState == 37 ? " 已注册. 有效期至" + StringUtil.dsD.toString(this.getRegValTimeEnd()) : " 注册已经过期,请续费. 有效期" + StringUtil.dsD.toString(this.getRegValTimeEnd());
    }

    /**
     * Refuses to run twice on one instance by exiting the process, starts the timer, and then
     * loops while isRun: it binds portSeverReceive, accepts connections until the socket closes,
     * and on failure waits 300 ms and binds again.
     */
    @Override
    public void start() {
        System.out.println("<<无际中转>> 服务器端. 版本0.002, 更新日期2023/5/29." + this.getRegStateStr());
        if (this.cs != null) { // 避免多实例重复开启
            System.out.println("不能重复启动.");
            System.exit(0);
            return;
        }
        startTimer();
        while (isRun) {
            try (ServerSocket cs = new ServerSocket(portSeverReceive);) {
                this.cs = cs;
                System.out.println(new StringBuilder().append("启动中转服务器 成功. 端口: ").append(
                        this.portSeverReceive).append(" @").append(ds.toString(System.currentTimeMillis())).toString());

                this.cs = cs;
                byte[] baCHead = new byte[8];
                // 循环侦听从客户端发过来的请求
                while (!cs.isClosed()) {
                    // 成功连接一个client
                    Socket socketAccept = null;
                    try {
                        Socket socketCS = socketAccept = cs.accept();
                        long ipv = NetLink.readIpv(socketCS);
                        // Connections are tracked per remote address. The first one creates a
                        // record; later ones are refused while the address is banned, and the
                        // reply err_connectFast is written only when no ban reason is recorded.
                        ConnectCliInfo cn = this.connectList.get(ipv);
                        if (cn == null) {
                            this.connectList.put(ipv, cn = new ConnectCliInfo());
                        } else {
                            if (cn.isTimeDisable()) {
                                if (cn.reasonDisable == 0) {
                                    SocketUtil.ByteLineOutputStream.write(socketCS.getOutputStream(), SocketUtil.type_connect, 0, SocketUtil.err_connectFast);
                                }
                                SocketUtil.close(socketCS);
                                continue;
                            }
                        }
                        final InputStream is = socketCS.getInputStream();
                        // Gives the client 600 ms to send the 8-byte header; a timeout throws, and
                        // the catch below closes the socket.
                        socketCS.setSoTimeout(600);
                        // 读取8字节的连接头
                        int len = 0;
                        byte b;
                        // Valid header: byte 0 is 0x64, byte 1 is its bitwise complement (0x9B),
                        // and byte 7 repeats byte 0. A single read that returns fewer than 8 bytes
                        // counts as invalid and adds a reason-1 ban.
                        if ((len = is.read(baCHead, 0, 8)) != -1 && len == 8 && (b = baCHead[0])
                                // 首字节为0x64, 第二字节为它的取反, 第八字节与首字节相同
                                == 0x64 && b == (byte) ~baCHead[1]
                                && b == baCHead[7]) {
                            // From the int read at offset 3, bits 8–23 must pass isKey1 or the
                            // address gets a reason-2 ban, bits 16–23 act as the repeat-detection
                            // key, and the low byte is the connection type.
                            int connectInfo = FileUtil.readInt(baCHead, 4 - 1);
                            if (!SocketUtil.isKey1(connectInfo & 0xFFFF_00)) {
                                System.out.println(new StringBuilder(96).
                                        append("非法连接 len=").append(len).append(',').append(
                                        StringUtil.toHex(baCHead, 0, MathUtil.min(32, len))
                                ).toString());
                                cn.addTimeLenDisable(2);
                                SocketUtil.close(socketCS);
                                continue;
                            }
                            // Counts consecutive connections from one address that carry the same
                            // key byte; the sixth in a row (countkey 5) gets a reason-3 ban,
                            // starting at 12 s. lastKey starts at 0, so a first key byte of 0
                            // already counts as a repeat.
                            if (cn.lastKey != (connectInfo & 0xFF_00_00)) {
                                cn.lastKey = (connectInfo & 0xFF_00_00);
                                cn.countkey = 0;
                            } else {
                                cn.countkey++;
                                if (cn.countkey > 4) {
                                    System.out.println(new StringBuilder(64).append(
                                            new StringBuilder("重复键连接 key=").append(StringUtil.toHex(cn.lastKey)).toString()
                                    ));
                                    cn.addTimeLenDisable(3);
                                    SocketUtil.close(socketCS);
                                    continue;
                                }
                            }
                            // Clears the header timeout so that connection threads can block on
                            // reads without a limit.
                            socketCS.setSoTimeout(0);
                            // The compound assignment also cuts connectInfo to the type byte, so
                            // the log for an unknown type prints only that byte.
                            int type = connectInfo &= 0xFF;
                            // 获取客户端的状态信息
                            if (SocketUtil.usr_search == type) {
                                // Query and status types get a single reply, after which the
                                // socket is closed right away.
                                writeInfo(socketCS);
                                SocketUtil.close(socketCS);
                                continue;
                                // 获取服务器的状态信息
                            } else if (SocketUtil.usr_devel == type) {
                                writeSeverInfo(socketCS);
                                SocketUtil.close(socketCS);
                                continue;
                            } else if (SocketUtil.usr_cli == type) {
                                // Client login: replies with the 0x5300 marker, the client's
                                // address as seen here, the current time split into high and low
                                // words, and the number of known servers, then serves the client
                                // on its own thread.
                                long t = System.currentTimeMillis();
                                SocketUtil.ByteLineOutputStream.write(socketCS.getOutputStream(), SocketUtil.type_connect, 0, new int[]{0x5300, (int) ipv, (int) (t >>> 32), (int) t, this.synSeverMap.size()});
                                new Thread(new CliLoginThread("服务器端", socketCS)).start();
                                continue;
                                // 同步连接
                            } else if (SocketUtil.usr_sevr == type) {
                                // Inbound peer sync is refused once more than four are active (at
                                // most five) and when an open outbound thread to the same address
                                // exists. Otherwise our status is sent and the thread is stored
                                // under the peer's address, replacing any earlier thread stored
                                // for it.
                                if (this.severAccessThreadList.size() > 4) {
                                    SocketUtil.ByteLineOutputStream.write(socketCS.getOutputStream(), SocketUtil.type_connect, 0, SocketUtil.err_ConnectionExceed);
                                    SocketUtil.close(socketCS);
                                    continue;
                                }
                                int isE[] = new int[1];
                                if (!this.severThreadList.isEmpty()) {
                                    // 重复请求时，主动切断
                                    this.severThreadList.forEach((i, th) -> {
                                        if (th == null || th.isClose()) {
                                            return;
                                        }
                                        if (th.getIpv4() == (int) ipv) {
                                            try {
                                                SocketUtil.ByteLineOutputStream.write(socketCS.getOutputStream(), SocketUtil.type_connect, 0, SocketUtil.err_ConnectionExceed);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            isE[0] = 1;
                                            return;
                                        }
                                    });
                                }
                                if (isE[0] != 0) {
                                    SocketUtil.close(socketCS);
                                    continue;
                                }
                                this.writeSynInfo(socketCS);
                                SynAccessThread sat = new SynAccessThread("响应同步", socketCS);
                                severAccessThreadList.put((int) ipv, sat);
                                sat.startThread(0);
                                continue;
                            } else {
                                System.out.println(new StringBuilder(128).append("不明连接").append(
                                        type).append('-').append(
                                        socketCS.getInetAddress().getHostAddress()).append(':').
                                        append(socketCS.getPort()
                                        ).append(StringUtil.toHex(connectInfo)).append(" @").append(
                                        ds.toString(System.currentTimeMillis())).append(" len=").append(' ').append(
                                        StringUtil.toHex(baCHead, 0, MathUtil.min(32, len))).toString()
                                );
                                SocketUtil.close(socketCS);
                            }
                        } else {
                            cn.addTimeLenDisable(1);
                            SocketUtil.close(socketCS);
                            continue;
                        }
                    } catch (Exception ex) {
                        // Any failure before hand-off, including the header read timeout, closes
                        // the accepted socket, and the loop goes on accepting.
                        ex.printStackTrace();
                        // 未交给线程的连接(如读取连接头超时)
                        SocketUtil.close(socketAccept);
                    }
                }
            } catch (BindException bindEx) {
                // 清除其他端口实例
                SocketUtil.sendClose("127.0.0.1", portSeverReceive);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
            // 错误后,停待300毫秒
            ThreadUtil.sleepTry(300);
        }
        this.cs = null;
    }

    // 通知服务器端状态信息
    private void writeSynInfo(Socket socketCS) throws IOException {
        // Status frame type 4 with ten ints: 0x5300, the peer's address as seen here, our clock
        // high/low, server count, registration count, last data update high/low, and buildTime
        // high/low. readSeverInfo on the other side requires at least ten ints and reads the build
        // time from positions 8–9.
        long ipv = NetLink.readIpv(socketCS.getInetAddress());
        long t = System.currentTimeMillis();
        SocketUtil.ByteLineOutputStream.write(socketCS.getOutputStream(), 4, 0, new int[]{0x5300, (int) ipv, (int) (t >>> 32), (int) t, this.synSeverMap.size(), this.regCodeMap.size(), (int) (this.updateSynDataTime >>> 32), (int) this.updateSynDataTime, (int) (this.buildTime >>> 32), (int) this.buildTime});
    }

    // 通知服务器端状态信息
    private void writeSeverInfo(Socket socketCS) throws IOException {
        // Status frame for the usr_devel type: 0x2900 followed by buildTime, timeSyn, regState,
        // registration count and timeFeedback, each long split into high and low words.
        SocketUtil.ByteLineOutputStream.write(socketCS.getOutputStream(), 4, 0, new int[]{0x2900, (int) (this.buildTime >>> 32), (int) this.buildTime, (int) (this.timeSyn >>> 32), (int) this.timeSyn, this.regState, this.regCodeMap.size(), (int) (this.timeFeedback >>> 32), (int) this.timeFeedback});
    }

    // 通知客户端状态信息
    private void writeInfo(Socket socketCS) throws IOException {
        // Strings for the usr_search type. The peak speed appears twice, as the larger of the
        // current and previous peaks. The last value divides speedTotal by 1 or 9 depending on bit
        // 3 of the tick count.
        SocketUtil.ByteLineOutputStream.write(socketCS.getOutputStream(), 11, 0, new String[]{this.nameSever,
                "<<无际中转>> 服务器端. 版本0.002, 更新日期2023/5/29.", this.regCode, StringUtil.toHex(this.buildTime),
                StringUtil.toHex(System.currentTimeMillis()), String.valueOf(MathUtil.max(this.speedMaxBck, this.speedMax)),
                String.valueOf(MathUtil.max(this.speedMaxBck, this.speedMax)), String.valueOf(this.speedTotal / ((countTime5Sec & 8) + 1)),
        });
    }

    // 用户登陆
    private final class CliLoginThread extends CliThread {
        // 是否登录成功
        private boolean isLogin;
        // 客户端登录web端口
        private boolean isReceiveLoginWeb;
        // 管理员登录
        private boolean isLoginAdmin;
        // 管理员登录错误的次数
        private int countErrLoginAdmin;

        /**
         * Logged in from the start only when no web-login password is set, and isEnable follows
         * that. The thread joins loginList during construction, before it is started.
         */
        public CliLoginThread(String name, Socket socket) throws IOException {
            super(name, socket);
            this.isLogin = ProxySever.this.passwordConnectWeb == null || ProxySever.this.passwordConnectWeb.isEmpty();
            this.isEnable = this.isLogin;
            ProxySever.this.loginList.add(this);
        }

        /**
         * Drops a client that has not passed the web login by the time this runs, and applies the
         * two-hour daily limit to unregistered or expired servers, keeping an admin session
         * connected but disabled.
         */
        @Override
        protected void timer() {
            if (!this.isLogin) {
                this.closeAll("你的上网账户或密码错误,已被断开.");
            } else if ((ProxySever.this.regiValidityTime < ProxySever.this.getTimeCurrent()
                    || ProxySever.this.regState != 37 && ProxySever.this.regState != 99)
                    && ProxySever.this.runTimeLenOnDay > 2 * 3600 * 1000) {
                String s = (ProxySever.this.regTime <= 0 ? "未注册" : "注册已过期") + "的用户,\n限制每天使用时长不大于2小时哦.";
                if (this.isLoginAdmin) {
                    this.sendNotice(s);
                    this.isEnable = false;
                } else {
                    this.closeAll(s);
                }
            }
        }

        /**
         * Leaves loginList before closing, so that the timer no longer counts or warns this
         * client.
         */
        @Override
        public void closeAll() {
            ProxySever.this.loginList.remove(this);
            super.closeAll();
        }

        /**
         * Sends the reason as a type-10 message first, so the client can show why it was
         * disconnected.
         */
        public final void closeAll(String s) {
            try {
                super.write(10, 0, new String[]{"服务器", s});
                this.closeAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        void sendNotice(String s) {
            try {
                super.write(10, 0, new String[]{"服务器", s});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 处理上网登录和管理员命令
        @Override
        void proMore(int type, byte[] baRead, int off, int len) {
            // Type 5 is the web login, type 12 the admin login and type 13 an admin command;
            // anything else is only logged.
            if (type == 5) { //登陆
                // 接收登录
                if (!this.isReceiveLoginWeb) {
                    // Handled only until one login succeeds. With no password set the client is
                    // accepted at once. Otherwise the second string must equal passwordConnectWeb:
                    // a match enables the client and sends the type-6 success reply only on the
                    // first transition, while a mismatch disables it and leaves timer() to close
                    // it.
                    if (ProxySever.this.passwordConnectWeb == null || ProxySever.this.passwordConnectWeb.isEmpty()) {
                        this.isReceiveLoginWeb = true;
                        this.isEnable = true;
                        this.isLogin = true;
                    } else {
                        try {
                            String[] ra = ProxySever.this.getLogin(baRead, off, len);
                            if (ra != null) {
                                this.use = ra[0];
                                this.password = ra[1];
                                if (ProxySever.this.passwordConnectWeb.equals(this.password)) {
                                    this.isReceiveLoginWeb = true;
                                    if (!this.isLogin) {
                                        super.write(6, 0, new String[]{"服务器", "登陆成功 "});
                                        this.isEnable = true;
                                        this.isLogin = true;
                                        System.out.println("登入成功");
                                    }
                                } else {
                                    this.isEnable = false;
                                    this.isLogin = false;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (type == 12) { // 登录
                Long t;
                try {
                    // loginAdminErrMap holds an unlock time per address; a positive remainder t
                    // means the address is locked, and the client is told how long to wait.
                    if ((t = ProxySever.this.loginAdminErrMap.get(this.getRemoteIpv())) != null && (t = t - System.currentTimeMillis()) > 0) {
                        StringUtil.StringBuilderSimple sbs = this.getSbs();
                        sbs.setF("你登陆服务器管理员输入的密码错误次数太多.\n请等候 ");
                        sbs.appendTime(t).append("后再尝试.");
                        super.write(10, 0, new String[]{"服务器", sbs.toString()});
                    } else {
                        String[] ra = ProxySever.this.getLogin(baRead, off, len);
                        if (ra != null) {
                            String pw = ra[1];
                            if (ProxySever.this.passwordAdmin.equals(pw)) {
                                this.countErrLoginAdmin = 0;
                                ProxySever.this.loginAdminErrCount.remove(this.getRemoteIpv());
                                if (!this.isLoginAdmin) {
                                    this.isLoginAdmin = true;
                                    System.out.println("管理员登入成功");
                                }
                                // Reply type 13 carries flag 0x1_0000 when unregistered or without
                                // validity and 0x3_0000 otherwise, then the web password, then
                                // "state,validity end in hex", with the end falling back to
                                // getRegValTimeEnd when the stored validity is 0.
                                super.write(13, 0, ProxySever.this.regState == 0 || ProxySever.this.regiValidityTime <= 0 ? 0x1_0000 : 0x3_0000, ProxySever.this.passwordConnectWeb,
                                        new StringBuilder().append(ProxySever.this.regState & 0xFF).append(",").append(
                                                StringUtil.toHex(ProxySever.this.regiValidityTime > 0 ? ProxySever.this.regiValidityTime : ProxySever.this.getRegValTimeEnd())).toString());
                                if (ProxySever.this.regState == 0 || ProxySever.this.regState == 57 || ProxySever.this.regState == 71) {
                                    super.write(10, 0, new String[]{"服务器", new StringBuilder().append("登陆服务器成功!\n").append(
                                            (ProxySever.this.regState == 71) ?
                                                    "你的服务器注册已经过期.\n可能部分功能会不能使用. 请续费." :
                                                    new StringBuilder().append(ProxySever.this.regState == 0 ?
                                                            "你的服务器未注册. 请尽快注册." : "你的服务器注册未通过. "
                                                    ).append(
                                                            "\n未注册用户,前7天可以免费使用.\n之后,每天只能使用2小时.\n输入注册码,并绑定,即可完成注册."
                                                    ).toString()
                                    ).toString()});
                                }
                            } else {
                                this.isLoginAdmin = false;
                                // Failures are counted per address across connections. At the
                                // fifth the address is locked for 24 hours and its count cleared;
                                // for example, the fourth wrong password replies that one try is
                                // left.
                                this.countErrLoginAdmin = ProxySever.this.loginAdminErrCount.merge(this.getRemoteIpv(), 1, Integer::sum);
                                if (this.countErrLoginAdmin >= 5) {
                                    ProxySever.this.loginAdminErrCount.remove(this.getRemoteIpv());
                                    ProxySever.this.loginAdminErrMap.put(this.getRemoteIpv(), System.currentTimeMillis() + 24 * 3600 * 1000);
                                }
                                super.write(10, 0, new String[]{"服务器", this.countErrLoginAdmin < 5 ? new StringBuilder("登陆服务器管理员密码错误.\n你今天还可以重试 ").append(5 - this.countErrLoginAdmin).append(" 次.").toString() : "登陆服务器管理员密码错误. 24小时后再登陆吧."});
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (type == 13) { // 管理员命令
                // Commands need an admin login and exactly two strings: the command name and its
                // argument.
                try {
                    if (!this.isLoginAdmin) {
                        super.write(10, 0, new String[]{"服务器", "未登陆管理员."});
                    } else {
                        String[] ra = ProxySever.this.getInputStrArray(baRead, off, len);
                        if (ra != null && ra.length == 2) {
                            // rulePassword returns an error text to reject the password, and null
                            // to accept it. The admin password is persisted and acknowledged with
                            // flag 0x8_0000.
                            if (ra[0].equals("设置管理员密码")) {
                                String info;
                                if (ra[1] != null && (info = StringUtil.rulePassword(ra[1])) != null) {
                                    super.write(10, 0, new String[]{"服务器", "设置管理员密码错误: " + info});
                                    return;
                                }
                                ProxySever.this.passwordAdmin = ra[1];
                                ProxySever.this.saveSetToFile();
                                System.out.println("设置管理员密码成功");
                                super.write(14, 0, new int[]{0x8_0000});
                            } else if (ra[0].equals("设置上网密码")) {
                                // 无注册成功
                                if (ProxySever.this.regCode == null || ProxySever.this.regiValidityTime < ProxySever.this.getTimeCurrent()) {
                                    // A web-login password is only accepted with a registration
                                    // code and an unexpired validity end; it is kept in memory
                                    // only and acknowledged with flag 0x10_0000.
                                    String s;
                                    super.write(10, 0, new String[]{"服务器",
                                            (s = new StringBuilder().append("设置上网密码未成功.\n").append(ProxySever.this.regTime <= 0 ? "请注册后,再继续." : ("注册已经过时" + ds.toString(ProxySever.this.regiValidityTime))).toString())});
                                    System.out.println(s);
                                } else {
                                    String info;
                                    if (ra[1] != null && (info = StringUtil.rulePassword(ra[1])) != null) {
                                        super.write(10, 0, new String[]{"服务器", "设置上网密码错误: " + info});
                                        return;
                                    }
                                    ProxySever.this.passwordConnectWeb = ra[1];
                                    System.out.println("设置上网密码成功");
                                    super.write(14, 0, new int[]{0x10_0000});
                                }
                            } else if (ra[0].equals("软件注册")) {
                                // The argument is the registration code, followed by the
                                // four-character marker 公网地址, followed by the public IPv4 as a
                                // decimal int; a non-numeric tail throws and is caught below, and
                                // a 0 address is ignored.
                                int ie = ra[1].indexOf("公网地址");
                                if (ie < 0) {
                                    return;
                                }
                                int ipv4 = Integer.valueOf(ra[1].substring(ie + 4));
                                if (ipv4 != 0) {
                                    ProxySever.this.updateSeverIpv4(ipv4);
                                    super.write(13, 0, new int[]{0x100000});
                                    String regcode = ra[1].substring(0, ie);
                                    // reg always returns a message in the shown code, so the
                                    // fallback text is only used if it returns null.
                                    String resultStr = this.reg(ipv4, regcode);
                                    if (resultStr != null) {
                                        write(10, 0, new String[]{"服务器", resultStr});
                                        System.out.println(resultStr);
                                    } else {
                                        super.write(10, 0, new String[]{"服务器", "注册码验证未能通过."});
                                    }
                                }
                            } else {
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                System.out.println("不明命令" + type);
            }
        }

        /**
         * Rejects codes shorter than 20 or longer than 40 characters and codes that fail
         * isUsrRegCode. Bits 0x3f0 of word 2 are cleared before any comparison, so they never
         * affect which record matches. An already-ended code is reported as expired; otherwise the
         * registration file is scanned for the code.
         */
        private String reg(int ipv4, String regcode) {
            if (regcode == null || regcode.length() < 20 || regcode.length() > 40 || !SocketUtil.isUsrRegCode(regcode)) {
                return null;
            }
            ProxySever.this.updateSeverIpv4(ipv4);
            int[] codeUsr = SocketUtil.getRegCodeUsr(regcode);
            codeUsr[2] &= ~0x3f0;
            String[] resultStrA = new String[1];
            if (SocketUtil.getRegCode_TimeEnd(codeUsr) < getTimeCurrent()) {
                resultStrA[0] = "注册码已经过期.\n有效期至" + StringUtil.dsD.toString(SocketUtil.getRegCode_TimeEnd(codeUsr));
            } else

                // 在注册文件中查找注册码
                SocketUtil.readByleLineFileToList(300000, 6, ProxySever.this.regFile, lineByteReg, (line, ba, iStart) -> {
                    // An unreadable record returns 2 and a record with a different code returns 0;
                    // the matched record is compared with word 2's flag bits cleared, then has
                    // them restored, so they are written back unchanged.
                    int[] codeFile;
                    if ((codeFile = SocketUtil.readFileRegCode(line, lineByteReg, ba, iStart)) == null) {
                        return 2;
                    } else {
                        int savedFlags = codeFile[2];
                        codeFile[2] &= ~0x3f0;
                        // 前3个相同
                        if (ListFast.eq(codeUsr, 0, codeFile, 0, 3)) {
                            codeFile[2] = savedFlags;
                        } else {
                            return 0;
                        }

                        // Record layout used throughout: words 0–2 identify the code, 5–6 hold a
                        // registration time as high/low, 7 the bound public address (0 when
                        // unbound), and 8 a check value added by addCheckCodeEnd.
                        int ipv4File = codeFile[7];
                        if (SocketUtil.isMateRegCodeF(codeUsr, codeFile)) {
                            boolean isRight = false;

                            // Without a known public address and an adopted network time,
                            // registration cannot bind. A record bound to another address is
                            // reported as used; one bound to ours is either already registered
                            // (37) or set back to verifying (99); an unbound one starts
                            // verification.
                            if (ProxySever.this.ipv4Sever == 0 || ProxySever.this.timeSyn <= 0) {
                                resultStrA[0] = "需要服务器联网才能注册.";
                            } else if (ipv4File != 0) {
                                if (ipv4File != ProxySever.this.ipv4Sever) {
                                    resultStrA[0] = "注册码已经被使用.";
                                } else {
                                    isRight = true;
                                    if (ProxySever.this.regState == 37) {
                                        resultStrA[0] = "已注册成功.\n注册时间" + StringUtil.sdfDefault.format(ProxySever.this.regTime);
                                    } else {
                                        ProxySever.this.regState = 99;
                                        resultStrA[0] = "注册码已经是提交验证中.";
                                    }
                                }
                            } else {
                                isRight = true;
                                ProxySever.this.regState = 99;
                                resultStrA[0] = "登记注册成功.\n需要至少24小时认证后,才能确认是注册成功.";
                            }
                            if (isRight) {
                                try {
                                    // regTime restarts at now for a new code or when unset. If the
                                    // record's own update time is missing or later, the file is
                                    // rewritten; if it is earlier, that earlier time is kept, so
                                    // re-registering never extends the period.
                                    long t0 = SocketUtil.getRegCode_updateTime(codeFile);
                                    long t = ProxySever.this.getTimeCurrent();
                                    boolean isUpdateFile = false;
                                    if (!regcode.equals(ProxySever.this.regCode) || ProxySever.this.regTime == 0) {
                                        ProxySever.this.regTime = t;
                                    }
                                    if (t0 <= 0 || t0 > ProxySever.this.regTime) {
                                        isUpdateFile = true;
                                    } else if (t0 < ProxySever.this.regTime) {
                                        ProxySever.this.regTime = t0;
                                    }

                                    ProxySever.this.regLine = line;
                                    ProxySever.this.regCode = regcode;
                                    ProxySever.this.regCodeA = SocketUtil.getRegCodeUsr(ProxySever.this.regCode);
                                    ProxySever.this.ipv4SeverReg = ProxySever.this.ipv4Sever;
                                    ProxySever.this.regiValidityTime = ProxySever.this.regTime + SocketUtil.getRegCode_TimeLen(codeUsr);
                                    ProxySever.this.saveSetToFile();
                                    this.isEnable = true;
                                    // codeOut is the same array as codeFile; filling in words 5–7
                                    // and appending the check makes it the record sent to peers
                                    // and written back.
                                    int[] codeOut = codeFile;
                                    codeFile[5] = (int) (ProxySever.this.regTime >>> 32);
                                    codeFile[6] = (int) (long) ProxySever.this.regTime;
                                    codeFile[7] = ProxySever.this.ipv4Sever;
                                    SocketUtil.addCheckCodeEnd(codeOut);
                                    // 存入同步列表
                                    ListFast.ListInt li = new ListFast.ListInt(45);
                                    // The queued sync frame is [35, 1, line, record…], the same
                                    // layout synRegContentList parses; it is deduplicated by
                                    // checkCode before being added to the forwarding list.
                                    li.add(35);
                                    li.add(1);
                                    li.add(line);
                                    li.add(codeOut);
                                    ListFast.ListByte da;
                                    SocketUtil.SynData sd = new SocketUtil.SynData((da = ListFast.toByteArrayComp(li)).getArray(), 0, da.size());
                                    if (ProxySever.this.synDataMap.put(sd.checkCode, sd) == null) {
                                        ProxySever.this.synDataList.add(sd);
                                    }
                                    // The map, the expiry list and the file are updated only when
                                    // the file's record changed or was still unbound.
                                    if (isUpdateFile || ipv4File == 0) {
                                        ProxySever.this.regCodeMap.put(line, codeOut);
                                        SocketUtil.removeTimeList(codeFile, ProxySever.this.regCodeTimeList);
                                        SocketUtil.putTimeList(line, codeOut, ProxySever.this.regCodeTimeList);
                                        ProxySever.this.updateRegCodeFile();
                                        ProxySever.this.updateSynDataTime = ProxySever.this.getCurrentTime();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return -1;
                    }
                });
            // No matching record was found: the code is still kept as pending verification (99)
            // when no code is held yet or the current one has not ended, and peers can later
            // confirm it through the sync traffic.
            if (resultStrA[0] == null) {
                if (ProxySever.this.regCode == null || (ProxySever.this.regTime + SocketUtil.getRegCode_TimeLen(codeUsr)) >
                        ProxySever.this.getTimeCurrent()) {
                    ProxySever.this.regCode = regcode;
                    ProxySever.this.regState = 99;
                    ProxySever.this.saveSetToFile();
                }
                resultStrA[0] = "等待验证.\n至少要24小时才有结果.";
            }
            return resultStrA[0];
        }
    }

    /**
     * Layout: a count byte (only 2–4 accepted), then per string a 2-byte big-endian length stored
     * as length + 1 (a stored 1 or 0 gives null), then that many UTF-8 bytes. The first string may
     * be at most 16 bytes and the others 64. Example: "ab" is encoded as 00 03 'a' 'b'.
     */
    private String[] getLogin(byte[] baRead, int off, int len) throws UnsupportedEncodingException {
        int size = baRead[off++] & 0xFF;
        int n = 0, line = 0;
        if (size < 2 || size > 4) {
            StringUtil.printStackTrace("字符串的数量过多,len=" + size);
            return null;
        }
        String[] ra = new String[size];
        for (; size-- != 0; line++) {
            int lenStr = (((baRead[off++] & 0xFF) << 8) | (baRead[off++] & 0xFF)) - 1;
            if (lenStr > (line == 0 ? 16 : 64)) {
                StringUtil.printStackTrace("字符串的长度过长[" + line + "].len=" + lenStr);
                return null;
            }
            if (lenStr <= 0) {
                ra[n++] = null;
            } else {
                ra[n++] = new String(baRead, off, lenStr, "utf-8");
                off += lenStr;
            }
        }
        // IPV4
        if (this.ipv4Sever == 0 && ra.length >= 3 && ra[2] != null) {
            // A third string is read as the public IPv4 in decimal, but only while our own public
            // address is still unknown.
            this.updateSeverIpv4(Integer.parseInt(ra[2]));
        }
        return ra;
    }

    /**
     * Same string encoding as getLogin, with up to four strings; the length limits (16 characters
     * for the first, 64 for the second) are checked after decoding.
     */
    private String[] getInputStrArray(byte[] baRead, int off, int len) throws UnsupportedEncodingException {
        int size = baRead[off++] & 0xFF;
        int n = 0;
        if (size > 4) {
            StringUtil.printStackTrace("字符串的数量过多,len=" + size);
            return null;
        }
        String[] ra = new String[size];
        for (; size-- != 0; ) {
            int lenStr = (((baRead[off++] & 0xFF) << 8) | (baRead[off++] & 0xFF)) - 1;
            if (lenStr <= 0) {
                ra[n++] = null;
            } else {
                ra[n++] = new String(baRead, off, lenStr, "utf-8");
                off += lenStr;
            }
        }
        if (ra[0] != null && ra[0].length() > 16 || ra[1] != null && ra[1].length() > 64) {
            StringUtil.printStackTrace("字符串的长度过长[0].len=" + ra[0].length() + ",[1].len=" + ra[1].length());
            return null;
        }
        return ra;
    }


    // 主动连接远程同步服务器的线程
    public class SynSrcThread extends SynThreadAbstract {

        // 秒,用来保持心跳用. 防止断线.
        private long timerLast;
        /**
         * Heartbeat scheduler owned by this thread; closeAll shuts it down.
         */
        private final ScheduledExecutorService scheduledThreadPool;

        /**
         * The heartbeat starts after 3 s and runs every 2.5 s, advancing timerRemoteSever and,
         * once connected, sending [73, our listening port], which the peer's requestRegList
         * answers.
         */
        public SynSrcThread(String name, String host, int port) {
            super(name);
            this.host = host;
            super.setPort(port);

            Runnable runnable = () -> {
                long t = System.currentTimeMillis();
                super.timerRemoteSever += 2500l;
                if (t - this.timerLast > 2500) {
                    if (socketRemote != null) {
                        try {
                            // timeoutCount is reset to 0 by received sync content; the values 0–3
                            // allow four heartbeats without an answer, and the fifth closes the
                            // connection (about 12.5 s of silence).
                            if (!this.isClose() && this.timeoutCount++ <= 3) {
                                writeComp(6, 0, new int[]{73, ProxySever.this.portSeverReceive});
                            } else {
                                this.closeAll();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            this.setClose();
                            this.closeAll();
                        }
                    }
                    this.timerLast = t;
                }
            };
            this.scheduledThreadPool = Executors.newScheduledThreadPool(1);
            this.scheduledThreadPool.scheduleAtFixedRate(runnable, 3000L, 2500, TimeUnit.MILLISECONDS);
        }

        /**
         * Ignores its arguments and always starts with state 0, usr_sevr and a 3000 timeout.
         */
        @Override
        public void startThread(int stateSet, int usrType, int timeout) {
            super.startThread(0, SocketUtil.usr_sevr, 3000);
        }

        @Override
        public final void closeAll() {
            // Leaves severThreadList first, so the timer can dial a replacement. A repeated close
            // of an already closed, already shut-down thread returns early.
            ProxySever.this.severThreadList.remove(this);
            if (!super.isConnect() && scheduledThreadPool.isShutdown()) {
                return;
            }
            this.scheduledThreadPool.shutdown();
            super.closeAll();
        }

        /**
         * On connecting, sends our status frame and then a type-5 login holding the fixed sync
         * name and our listening port; the peer's loinSyn records our address under that port.
         */
        @Override
        protected void sendLogin() throws IOException {
            // 要同时发送同步的数据
            ProxySever.this.writeSynInfo(socketRemote);
            super.write(5, 0, new String[]{"wuji", String.valueOf(ProxySever.this.portSeverReceive)});
        }

        /**
         * Receives only the frame types that pro() does not handle itself; type-10 messages are
         * logged, other sub-path 0 types are ignored, and other sub-paths are logged as invalid.
         */
        @Override
        protected final void proCli(int type, int inedxPth, byte[] ba, int off, int len) throws Exception {
            if (inedxPth == 0) {
                if (type == 6) {
                    StringUtil.printStackTrace("异常. 数据未处理");
                } else if (type == 10) {
                    String[] sa;
                    try {
                        sa = SocketUtil.toStringArray2(ba, off);
                        if (sa.length >= 2) {
                            System.out.println(new StringBuilder().append("来自'").append(this.host)
                                    .append(" '").append(sa[0]).append("' ").append("的消息")
                                    .append(sa[1]).toString());
                        } else {
                            System.out.println("接收信息错误" + sa.length);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                System.out.println("z接到非法数据" + type);
            }
        }

        /**
         * The low 20 bits carry a response time unless all are set (0xFFFFF). The reply is a
         * type-8 frame echoing bits 20–23, after which timeStartSend is cleared.
         */
        @Override
        protected void proHeartbeat(int timeInfo) {
            int tps=timeInfo & 0xFFFFF;
            if(tps!=0xFFFFF){
                this.timePesponse=tps;
            }
            try {
                this.write(8, ((timeInfo >>> 20) & 0xF));
                timeStartSend=0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public int getTimePesponse() {
            return this.timePesponse;
        }


    }

    // 待同步的注册数据
    private final HashMap<Integer, SocketUtil.SynData> synDataMap = new HashMap<>(32);
    /**
     * Forwarding queue for registration sync frames: synDataMap rejects duplicates by checkCode,
     * and this list fixes the round-robin order used by requestRegList. Both are always updated
     * together, and the timer's purge locks this list.
     */
    private final ListFast.ArrayListFast<SocketUtil.SynData> synDataList = new ListFast.ArrayListFast<>(32);


    /**
     * Serves a peer that connected to us. It starts disabled and is enabled by a type-5 login
     * carrying the fixed sync name.
     */
    private final class SynAccessThread extends SynThreadAbstract {
        public SynAccessThread(String name, Socket socket) throws IOException {
            super(name);
            this.isEnable = false;
            super.set(socket, 4, 4);
        }

        /**
         * The key under which the accept loop stores this thread, 0 when there is no socket;
         * closeAll removes the entry with the same value.
         */
        @Override
        public final int getIpv4() {
            return this.socketRemote == null ? 0 : (int) NetLink.readIpv(this.socketRemote.getInetAddress());
        }

        /**
         * Removes itself from the inbound table after closing, so the same peer can connect again.
         */
        @Override
        public final void closeAll() {
            super.closeAll();
            ProxySever.this.severAccessThreadList.remove(this.getIpv4());
        }

        /**
         * Forces start state 0 whatever is passed.
         */
        @Override
        public void startThread(int stateSet) {
            super.startThread(0);
        }

        // 处理接入的同步服务器的登录
        @Override
        protected final void proCli(int type, int inedxPth, byte[] ba, int off, int len) throws Exception {
            // Needs at least two strings, the first equal to the fixed sync name; any other login
            // is silently ignored and the thread stays disabled.
            if (type == 5) { //登陆
                String[] ra = ProxySever.this.getLogin(ba, off, len);
                if (ra == null || ra.length < 2 || !"wuji".equals(ra[0])) {
                    return;
                }
                loinSyn(ra[1]);
            } else {
                System.out.println("s接到非法数据" + type);
            }
        }

        /**
         * The second login string is the peer's listening port. A port in 3000–59999 combined with
         * the peer's address is recorded through putSever with the current time, so the timer can
         * dial this peer later.
         */
        private void loinSyn(String password) {
            this.isEnable = true;
            this.password = password;
            if (this.password != null && !this.password.isEmpty()) {
                try {
                    int portRemote = Integer.parseInt(this.password);
                    if (portRemote < 3000 || portRemote >= 60000) {
                        System.out.println(new StringBuilder(" 同步服务器标记的监听端口错误 port:").append(portRemote).toString());
                    } else {
                        Long portIpv4 = NetLink.toPortIpv(NetLink.readIpv(socketRemote.getRemoteSocketAddress()), portRemote);
                        ProxySever.this.putSever(portIpv4, portRemote, System.currentTimeMillis());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 用来连接在服务器端
    private abstract class SynThreadAbstract extends SocketUtil.ReadSocketLineData {
        // 秒,用来保持心跳用. 防止断线.
        private long timerRemoteSever;
        /**
         * Round-robin position in synDataList, kept per connection, so each peer is sent the
         * queued frames in turn.
         */
        int indexSynData = 0;
        /**
         * Reusable outgoing buffer. Each builder clears it, writes a type word and a 0
         * placeholder, then patches the count into position 1 with setF once the loop knows it.
         */
        final ListFast.ListInt intABuff = new ListFast.ListInt(604);
        /**
         * Counts heartbeats sent without a reply; received content and index lists reset it.
         */
        int timeoutCount;

        /**
         * Turns off the inherited printing flag for sync connections.
         */
        public SynThreadAbstract(String name) {
            super(name);
            this.isPrint = false;
        }

        // 使用网络流进行解析
        @Override
        protected final void pro(int type, int inedxPth, byte[] ba, int off, int len) {
            // Only sub-path 0 is accepted. Type-6 frames are compressed int arrays whose first
            // word selects the handler: 53 pushes new codes, 73 asks for data, 41 lists
            // index/check pairs, 49 requests records, 35 carries records and 88 carries server
            // lists. Type-4 frames with 0x5300 carry status, and other types go to proCli.
            if (inedxPth == 0) {
                try {
                    if (type == 6) {
                        if (len < 2) {
                            return;
                        } else {
                            // Any sync frame of at least two bytes lowers the read timeout to 15 s
                            // for the rest of the connection.
                            socketRemote.setSoTimeout(15000);
                        }
                        int[] ia = ListFast.compByteToIntArray(ba, off, len);
                        if (ia == null || ia.length < 2) {
                            return;
                        }
                        int datatype;

                        if ((datatype = ia[0]) == 53) {
                            addNewRegCodeList(ia, 1);
                            addSynDataList(ba, off, len);
                        } else if (datatype == 73) {
                            requestRegList();
                        } else if (datatype == 41) {
                            synRegIndexList(ia);
                        } else if (datatype == 49) {
                            requestRegContent(ia, 1);
                            // 同步时服务器端注册码的内容
                        } else if (datatype == 35) {
                            synRegContentList(ia);
                        } else if (datatype == 88) {
                            synSeverContentList(ia);
                        } else {
                            System.out.println("不明数据类型" + datatype);
                        }
                    } else if (4 == type) {
                        if (len < 2) {
                            return;
                        }
                        int[] ia;
                        try {
                            if ((ia = ListFast.compByteToIntArray(ba, off, len)) == null || ia.length < 2) {
                                return;
                            }
                            int datatype;
                            if ((datatype = ia[0]) == 0x5300) {
                                readSeverInfo(ia);
                            } else {
                                System.out.println("不明数据" + datatype);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        this.proCli(type, inedxPth, ba, off, len);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                System.out.println("非法数据" + inedxPth);
            }
        }

        void proCli(int type, int inedxPth, byte[] ba, int off, int len) throws Exception {
            System.out.println("c接到非法数据" + type);
        }

        // 客户端通知状态信息
        private void readSeverInfo(int[] ia) throws IOException {
            // Requires the ten-int layout from writeSynInfo. ia[1] is our address as the peer sees
            // it, which is how the public address is learned. A peer clock within a day of ours
            // makes the local clock the adopted time; otherwise the clock is passed to
            // updateSynTime(int, long).
            if (ia.length < 10) {
                return;
            }
            int ipv4 = ia[1];
            ProxySever.this.updateSeverIpv4(ipv4);
            this.timerRemoteSever = (((long) ia[2]) << 32) | (ia[3] & 0xFFFFFFFFl);
            if (MathUtil.pv(System.currentTimeMillis() - this.timerRemoteSever) <= (24 * 3600 * 1000)) {
                ProxySever.this.updateSynTime(System.currentTimeMillis());
            } else {
                ProxySever.this.updateSynTime(ipv4, this.timerRemoteSever);
            }
            long srcBt = MathUtil.toLong(ia[8], ia[9]);
            // When the peer's build time (ia[8..9]) lies more than a day after our synchronized
            // time, a one-entry type-88 list is sent: key = address ia[1] with port 0, time = our
            // timeSyn. The receiver's synSeverContentList hands that time to updateBuildTime when
            // the address is its own.
            if (ProxySever.this.timeSyn != 0 && srcBt > ProxySever.this.timeSyn + 24 * 3600 * 1000l) {
                this.intABuff.clear();
                this.intABuff.add(88, 1);
                this.intABuff.add(0, ipv4);
                this.intABuff.add((int) (ProxySever.this.timeSyn >>> 32), (int) ProxySever.this.timeSyn);
                this.writeComp(6, 0, this.intABuff);
            }
        }

        // 接收新增的注册码列表
        private void addNewRegCodeList(int[] ia, int i) throws IOException {
            // Layout [53, first index, count, count × 7 words] for consecutive indexes; a negative
            // count or a length other than count × 7 drops the whole frame. Adopted records are
            // copied into 9-int arrays with a fresh check, and records where ours is newer are
            // sent back as a type-35 frame.
            int index = ia[i++];
            int count = ia[i++];
            int lenD = ia.length - i;
            int cAdd = 0, cChan = 0, cBw = 0;
            if (count < 0 || lenD != ((long) count * 7)) {
                return;
            }
            int[] rcd0;
            this.intABuff.clear();
            this.intABuff.add(35, 0);
            for (int n = count, p = 3; n-- > 0; index++, p += 7) {
                rcd0 = ProxySever.this.regCodeMap.get(index);
                int isCh = 0;
                if (rcd0 == null) {
                    isCh = 2;
                } else if (!SocketUtil.isCheckCodeEnd(rcd0)) {
                    isCh = 1;
                } else {
                    // A missing local record is added (2) and one failing its check is replaced
                    // (1); otherwise arbChange decides.
                    isCh = ProxySever.this.arbChange(index, rcd0, ia, p, 7);
                }
                if (isCh > 0) {
                    int[] rca;
                    SocketUtil.addCheckCodeEnd(ListFast.copy(ia, p, rca = new int[9], 0, 7));
                    ProxySever.this.regCodeMap.put(index, rca);
                    if (rcd0 != null || isCh == 1) {
                        cChan++;
                        SocketUtil.removeTimeList(rcd0, ProxySever.this.regCodeTimeList);
                    } else {
                        cAdd++;
                    }
                    SocketUtil.putTimeList(index, rca, ProxySever.this.regCodeTimeList);
                } else if (isCh < 0) { // 自己的数据较新, 需要发回给对方
                    this.intABuff.addF(index);
                    this.intABuff.add(rcd0);
                    cBw++;
                }
            }
            if (cBw > 0) {
                intABuff.setF(1, cBw);
                this.writeComp(6, 0, intABuff);
            }
            // New indexes are written to the file at once, instead of waiting for the timer's
            // 10-second debounce.
            if (cAdd > 0) {
                ProxySever.this.updateRegCodeFile();
                ProxySever.this.updateSynDataTime = ProxySever.this.getCurrentTime();
            }
        }

        /**
         * Keeps the raw frame so it can be forwarded to other peers; a frame whose checkCode is
         * already queued is not added again, which stops it circulating.
         */
        private void addSynDataList(byte[] ba, int off, int len) {
            SocketUtil.SynData sd = new SocketUtil.SynData(ba, off, len);
            if (ProxySever.this.synDataMap.put(sd.checkCode, sd) == null) {
                ProxySever.this.synDataList.add(sd);
            }
        }

        // 发送对方请求的注册码内容
        private void requestRegContent(int[] ia, int off) throws IOException {
            // Answers [49, indexes…] with [35, count, (index, 9-word record)…], skipping negative
            // or unknown indexes.
            int n = ia.length - off;
            if (n <= 0) {
                return;
            }
            int cAdd = 0;
            this.intABuff.clear();
            this.intABuff.add(35, 0);
            for (int i = 0, index; i < n; i++) {
                index = ia[off++];
                if (index < 0) {
                    continue;
                }
                int[] da = ProxySever.this.regCodeMap.get(index);
                if (da == null) {
                    continue;
                }
                this.intABuff.addF(index);
                this.intABuff.add(da);
                // Serving our own record (regLine, or any record while regLine is unknown) that is
                // bound to our unchanged public address while verifying counts as one
                // authentication toward the timer's 99 → 37 step.
                if ((index == ProxySever.this.regLine || ProxySever.this.regLine < 0)
                        && ProxySever.this.regState == 99 && ProxySever.this.ipv4Sever != 0 && ProxySever.this.ipv4SeverReg == ProxySever.this.ipv4Sever
                        && ProxySever.this.ipv4Sever == da[7]) {
                    ProxySever.this.countRegAuthenSever++;
                }
                cAdd++;
            }
            if (cAdd != 0) {
                intABuff.setF(1, cAdd);
                this.writeComp(6, 0, this.intABuff);
            }
        }

        // 响应对方的同步请求
        private void requestRegList() throws IOException {

            // Two times in six, when frames are queued, the next one in round-robin order is
            // forwarded as raw bytes, since it is already compressed.
            if (!ProxySever.this.synDataList.isEmpty() && MathUtil.random.nextInt(6) >= 4) {
                int i, n = ProxySever.this.synDataList.size();
                for (i = 0; i < n; i++) {
                    if (++this.indexSynData >= n) {
                        this.indexSynData = 0;
                    }
                    SocketUtil.SynData sd = ProxySever.this.synDataList.getF(this.indexSynData);
                    if (sd != null) {
                        this.write(6, 0, sd.data);
                        break;
                    }
                }
                return;
            }
            int m = MathUtil.random.nextInt(10);
            // Otherwise, six times in ten, a type-41 list of (index, check word 8) pairs is sent.
            // regCodeTimeList keeps the index at odd positions, hence i * 2 + 1. Under 40 indexes
            // all are sent, otherwise random picks are made until the buffer holds 40 ints.
            if (m < 6 && !ProxySever.this.regCodeTimeList.isEmpty()) {
                int size = ProxySever.this.regCodeTimeList.size() / 2;
                this.intABuff.clear();
                if (size < 40) {
                    for (int i = size; i-- != 0; ) {
                        int index = (int) ProxySever.this.regCodeTimeList.getF(i * 2 + 1);
                        int[] da = ProxySever.this.regCodeMap.get(index);
                        if (da != null) {
                            this.intABuff.putAscendKeyvalueIndex(index, da[8]);
                        }
                    }
                } else {
                    // 随机抽取最多40个
                    for (int i = size * 3; i-- != 0 && this.intABuff.size() < 40; ) {
                        int index = (int) ProxySever.this.regCodeTimeList.getF(MathUtil.random.nextInt(size) * 2 + 1);
                        int[] da = ProxySever.this.regCodeMap.get(index);
                        if (da != null) {
                            this.intABuff.putAscendKeyvalueIndex(index, da[8]);
                        }
                    }
                }
                if (!this.intABuff.isEmpty()) {
                    this.writeComp(6, 0, 41, this.intABuff);
                    return;
                }
            }

            // The fallback, also used when the previous branches produce nothing, sends a random
            // sample of known servers as [88, count, (key high, key low, time high, time low)…];
            // random picks may repeat.
            if (!ProxySever.this.synSeverMap.isEmpty()) {
                Long portIpvL = null;
                Long bt = null;
                int cAdd = 0;
                // 请求远程服务器 同步其他服务器
                this.intABuff.clear();
                this.intABuff.add(88, 0);
                int size = ProxySever.this.synSeverIndexMap.size();
                // The loop stops once the buffer reaches 2 + 2 × min(size, 40) ints; for example,
                // 100 known servers give a limit of 82, which is 20 entries of 4 ints.
                int lenMax = 2 + MathUtil.min(size, 40) * 2;
                for (int n = size * 2; n-- != 0 && this.intABuff.size() < lenMax; ) {
                    if ((portIpvL = ProxySever.this.synSeverIndexMap.get(MathUtil.random.nextInt(size))) == null) {
                        continue;
                    }
                    if ((bt = ProxySever.this.synSeverMap.get(portIpvL)) == null) {
                        continue;
                    }
                    long portIpv, lasttime;
                    this.intABuff.add((int) ((portIpv = portIpvL) >>> 32), (int) portIpv);
                    this.intABuff.add((int) ((lasttime = bt) >>> 32), (int) lasttime);
                    cAdd++;
                }
                if (cAdd != 0) {
                    this.intABuff.setF(1, cAdd);
                    this.writeComp(6, 0, this.intABuff);
                }
            }
        }

        // 同步时服务器端注册码的 内容
        private void synRegContentList(int[] ia) throws IOException {
            // Layout [35, size, size × (index, record)] with every record the same length.
            // Example: two 9-word records give n = 22, addLen = 10 and codeLen = 9. Fewer than 10
            // ints per entry rejects the frame, and entries with a negative index or a failed
            // check are skipped.
            final int size = ia[1], n = ia.length;
            this.timeoutCount = 0;
            if (size <= 0 || (n - 2) % size != 0) {
                System.out.println(new StringBuilder().append(size).append(
                        "同步单条注册列表数据错误").append(n).toString());
                return;
            }
            int addLen = (n - 2) / size, codeLen = addLen - 1;
            if (addLen < 10) {
                System.out.println(new StringBuilder().append(size).append(
                        "同步单条注册列表数据错误").append(n).toString());
                return;
            }
            int cAdd = 0, cChan = 0, cBw = 0;
            this.intABuff.clear();
            this.intABuff.add(35, 0);
            for (int i = 2, index, is; i < n; i += addLen) {
                if ((index = ia[i]) < 0 || !SocketUtil.isCheckCodeEnd(ia, (is = i + 1), codeLen - 1)) {
                    continue;
                }
                int[] rcd0 = ProxySever.this.regCodeMap.get(index);
                int isCh = 0;
                if (rcd0 == null || !SocketUtil.isCheckCodeEnd(rcd0)) {
                    isCh = 2;
                } else {
                    isCh = ProxySever.this.arbChange(index, rcd0, ia, is, codeLen);
                }
                if (isCh > 0) {
                    int[] rca = ListFast.copy(ia, is, codeLen);
                    if (rcd0 != null || isCh == 1) {
                        cChan++;
                        // 本服务器的注册码被其他地址使用
                        if (isCh == 1 && ProxySever.this.ipv4SeverReg != 0 && ProxySever.this.regCodeA != null && ((ProxySever.this.regCodeA[2] & (~0x3f0)) == (rca[2] & (~0x3f0)))
                                && ProxySever.this.regCodeA[1] == rca[1] && ProxySever.this.regCodeA[0] == rca[0]) {
                            // An adopted record that has our code (words 0, 1 and word 2 without
                            // bits 0x3f0) but is bound to a different address marks the
                            // registration as taken elsewhere (57), clears validity and
                            // authentications, and saves.
                            if (ProxySever.this.ipv4SeverReg != rca[7]) {
                                ProxySever.this.countRegAuthenSever = 0;
                                ProxySever.this.regState = 57;
                                ProxySever.this.regiValidityTime = 0;
                                ProxySever.this.saveSetToFile();
                            }
                        }
                        SocketUtil.removeTimeList(rcd0, ProxySever.this.regCodeTimeList);
                    } else {
                        cAdd++;
                    }
                    ProxySever.this.regCodeMap.put(index, rca);
                    SocketUtil.putTimeList(index, rca, ProxySever.this.regCodeTimeList);
                } else if (isCh < 0) { // 自己的数据较新, 需要发回给对方
                    this.intABuff.addF(index);
                    this.intABuff.add(rcd0);
                    cBw++;
                }
            }
            if (cAdd > 0) {
                ProxySever.this.coutChangeRegCode += cAdd;
                // 保存
                if (ProxySever.this.coutChangeRegCode > 200) {
                    // Adds are batched: the file is rewritten here after more than 200 pending
                    // changes, and otherwise by the timer 10 s after the last one.
                    ProxySever.this.updateRegCodeFile();
                }
                ProxySever.this.updateSynDataTime = ProxySever.this.getCurrentTime();
            }
            if (cBw > 0) {
                this.intABuff.setF(1, cBw);
                this.writeComp(6, 0, this.intABuff);
            }
        }

        // 同步时服务器端注册码的索引
        private void synRegIndexList(int[] ia) throws IOException {
            // Reads [41, index, check…] pairs and replies [49, indexes…] for indexes that are
            // missing here or whose word 8 differs; negative indexes are skipped.
            int n = ia.length;
            this.intABuff.clear();
            for (int i = 1, line; i + 1 < n; i += 2) {
                if ((line = ia[i]) < 0) {
                    continue;
                }
                int[] cd0 = ProxySever.this.regCodeMap.get(line);
                if (cd0 != null && cd0[8] == ia[i + 1]) {
                    continue;
                }
                this.intABuff.add(line);
            }
            if (!this.intABuff.isEmpty()) {
                this.timeoutCount = 0;
                this.writeComp(6, 0, 49, this.intABuff);
            }
        }

        // 同步远程服务器列表
        private void synSeverContentList(int[] ia) throws IOException {
            // Layout [88, size, size × (key high, key low, time high, time low)]; any other length
            // drops the frame. Receiving content resets timeoutCount.
            final int size = ia[1], n = ia.length;
            this.timeoutCount = 0;
            if (2 + size * 4 != n) {
                System.out.println(new StringBuilder().append(size).append(
                        "同步服务器的列表数据错误").append(n).toString());
                return;
            }
            int cAdd = 0, cChan = 0, cBw = 0;
            this.intABuff.clear();
            this.intABuff.add(88, 0);
            for (int i = 2; i < n; i += 4) {
                long portIpv = MathUtil.toLong(ia[i], ia[i + 1]);
                long lasttime = MathUtil.toLong(ia[i + 2], ia[i + 3]);
                Long lasttime0 = ProxySever.this.synSeverMap.get(portIpv);
                // Same keep-earliest rule as putSever, without its port check. Example: stored
                // 1000 and received 500 replaces; stored 1000 and received 2000 is echoed back in
                // a type-88 reply.
                if (lasttime0 == null || lasttime0 >= lasttime || lasttime0 == 0) {
                    ProxySever.this.synSeverMap.put(portIpv, lasttime);
                    ProxySever.this.addSynSeverList.put(portIpv, lasttime);
                    ProxySever.this.synSeverIndexMap.put(ProxySever.this.synSeverIndexMap.size(), portIpv);
                    int ipv4=(int) portIpv;
                    // Only the low 32 bits of the key are compared with our public address; a
                    // match may move our build time earlier.
                    if (ipv4 == ProxySever.this.ipv4Sever && ProxySever.this.ipv4Sever != 0) {
                        ProxySever.this.updateBuildTime(lasttime);
                    }
                } else {
                    this.intABuff.add((int) ((portIpv) >>> 32), (int) portIpv);
                    this.intABuff.add((int) ((lasttime) >>> 32), (int) lasttime);
                    cBw++;
                }
            }
            if (cBw > 0) {
                this.intABuff.setF(1, cBw);
                this.writeComp(6, 0, this.intABuff);
            }
        }

    }

    // 对比,对方发送的注册数据与自己现有的数据, 判断仲裁更新规则
    // 1: 采用对方的数据
    // -1: 自己的数据较新, 需要发回给对方
    // 0: 相同无视
    private int arbChange(int line, int[] cd0, int[] ia, int is, int len) {
        // ia为收到的数据,
        // cd0是自己现有的数据
        long t0 = (((long) cd0[5]) << 32) | (cd0[6] & 0xFFFFFFFFl);
        // Words 5 and 6 hold a time as high/low halves; t0 is from our record and t1 from the
        // received one starting at is. The result is 1 to adopt the received record, -1 to send
        // ours back, and 0 to ignore it.
        long t1 = (((long) ia[is + 5]) << 32) | (ia[is + 6] & 0xFFFFFFFFl);
        boolean b = cd0[0] == ia[is] && cd0[1] == ia[is + 1] && (cd0[2] & (~0x3f0)) == (ia[is + 2] & (~0x3f0));
        // Same code at this index: a short received record (under 8 words) is ignored; bound beats
        // unbound; with both bound the earlier time wins. Example: ours 2000 against received 1500
        // returns 1. Equal times prefer the longer array.
        if (b) {
            if (len < 8) {
                return 0;
            } else if (cd0[7] == 0) {
                return ia[is + 7] != 0 ? 1 : cd0.length < len ? 1 : cd0.length != len ? -1 : 0;
            } else if (ia[is + 7] == 0) {
                return -1;
            }
            if (t0 == t1) {
                return cd0.length < len ? 1 : 0;
            }
            return t0 > t1 ? 1 : -1;
        }

        // Different codes at the same index: when ours is not later, it is replaced only if it has
        // already ended (its code end, plus the duration when bound), and otherwise it is sent
        // back.
        if (t0 <= t1) {
            // 判断自己的数据是否过期
            long timeEnd = cd0[7] == 0 ? SocketUtil.getRegCode_TimeEnd(cd0) : (SocketUtil.getRegCode_TimeEnd(cd0) + SocketUtil.getRegCode_TimeLen(cd0));

            if (timeEnd <= getTimeCurrent()) {
                // 旧
                return 1;
            }
            int[] rcd = cd0.clone();
            int[] src = ListFast.copy(ia, is, 7);
            rcd[2] &= ~0x3f0;
            src[2] &= ~0x3f0;
            return -1;
        } else {
            // When ours is later, an ended received record is answered with ours (-1), and a live
            // one is adopted (1).
            long timeEnd = len < 8 || ia[is + 7] == 0 ? SocketUtil.getRegCode_TimeEnd(ia, is) : (SocketUtil.getRegCode_TimeEnd(ia, is) + SocketUtil.getRegCode_TimeLen(ia, is));
            if (timeEnd <= getTimeCurrent()) {
                // 对方发过来的数据已过期, 需要发送给对方
                return -1;
            }
            // 对方为最新的同步
            return 1;
        }
    }

    /**
     * Runs a single server on the default port; start() blocks in the accept loop.
     */
    public static void main(String[] args) {
        new ProxySever(SocketUtil.portRemoteServerDefault).start();
    }
}
