/*
 * Frames binary messages over TCP sockets, stores fixed-length, digest-checked lines in files, and
 * generates and verifies registration codes, all with the same bit-mixing digests.
 * ReadSocketLineData owns one socket and writes frames through ByteLineOutputStream. Its receive
 * thread scans incoming bytes for frames and hands each one to a subclass's pro method. Its state
 * int is shared between that thread and callers. CliThreadAbstract adds a scheduled heartbeat and
 * a loopback-only, two-step shutdown handshake, whose other side is the static sendClose. Files
 * start with a 60-byte header, every line ends in a four-byte digest, and every 30th line digests
 * the 29 lines before it.
 */
package Sr;

import Cart.ProxySever;

import PaC.FileUtil;
import PaC.ListFast;
import PaC.MathUtil;
import PaC.NetLink;
import PaC.StringUtil;
import PaC.ThreadUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static members and nested types. writeRig creates an instance only to pass it to
 * ThreadUtil.getAppPath.
 */
public class SocketUtil{
    public static final String versionSever="<<无际中转>> 服务器端. 版本0.002, 更新日期2023/5/29.", versionCliWindow="<<无际中转>> 用户端. 版本0.002, 更新日期2023/5/27.";
    public static final boolean isDebug=false, isEdit=false;
    /** 默认的本地代理服务器的监听端口 */
    public static final int portLocalProxyServerDefault=8900, portRemoteServerDefault=8990;
    
    /**
     * Message type constants go into the low nibble of the frame's type byte (type|0x60), and
     * read() recovers them with b&0xf, so each must stay within 0 to 15.
     */
    public final static int type_host=1;
    /** 初始化 */
    public final static int type_init=2;
    /** 网络数据 */
    public final static int type_data=3;
    /** 发送关闭连接信令 / 通知关闭 */
    public final static int type_close=7;
    /** 心跳, 度量连接质量 */
    public final static int type_heartbeat=8;
    /** 连接创建命令 */
    public final static int type_connect=4;
    /** 登录/注册 */
    public final static int type_login=5;
    /** 超级用户登录 */
    public final static int type_loginAdmin=12;
    /** 编辑管理员信息 */
    public final static int type_EditAdmin=13;
    /** 信息 */
    public final static int type_info=11;
    /** 同步 */
    public final static int type_syn=6;
    /** 退出 */
    public final static int type_exit=9;
    /** 消息 */
    public final static int type_message=6;
    /** 通知 */
    public final static int type_notice=10;
    /** 回复 */
    public final static int type_respond=14;

    /** 注册码列表 */
    public final static int dataType_rigList=7;
    /** 数据为空 */
    public final static int dataType_empty=12;
    /** 普通的int类型, 明文无加密*/
    public final static int dataType_Int=3;
    /** 时间 */
    public final static int dataType_time=5;
    /** 验证码 */
    public final static int dataType_check=7;
    /**
     * These values are passed as the connection type to sendCreateConnect, which keeps only their
     * low byte through usrType&0xff, so each must fit in 0 to 255.
     */
    public final static int usr_cli=242;
    public final static int usr_sevr=58;
    public final static int usr_search=108;
    public final static int usr_devel=195;
    /** 连接太快 */
    public final static char err_connectFast='\u1200';
    /** 超过最大连接数 */
    public final static char err_ConnectionExceed='\u5100';
    /**
     * Error codes are two-byte values compared with the first two payload bytes of a type_connect
     * reply whose index is 0, read high byte first. read() acts only on err_connectFast and
     * err_ConnectionExceed and passes any other code on to pro.
     */
    public final static char err_infoCli='\u5300';
    public final static char err_infoSever='\u2900';
    public final static int syn_severIpv4List=88;
    /** 同步注册列表 */
    public final static int syn_regList=41;
    /** 请求同步列表 */
    public final static int syn_regListRequest=73;
    /** 注册码的信息 */
    public final static int syn_regContent=35;
    /** 请求同步注册码信息 */
    public final static int syn_regContentRequest=49;
    /** 通知注销 */
    public final static int syn_unregSever=97;
    public final static int syn_addRegList=53;
    /**
     * The low 16 state bits (stateCnt, stateTryCnt, stateEnable, stateRun and the rest up to
     * 0xffff) are changed only inside ReadSocketLineData, while setState and clrState(int) accept
     * only bits from 0x10000 upward. The masks 0xc, 0xd, 0x801 and 0x80c used below are
     * combinations of these bits.
     */
    public final static int stateCnt=1, stateCntLc=2, stateTryCnt=4, stateEnable=8, stateClose=128;
    public final static int stateRun=2048;
    /**
     * These high-bit states are the only ones callers may set or clear through setState and
     * clrState, and the ones sendAndWaitStateChange waits on.
     */
    public final static int stateLoginAdmin=65536;
    public final static int stateRegisterSever=131072;
    public final static int stateEditAdmin=262144;
    public final static int stateEditPasswordAdmin=524288;
    /** 管理员登录成功 */
    public final static int stateRegAdmin=1048576;
    /** 编辑中转程序的密码 */
    public final static int stateEditPasswordWeb=1048576;
    /** 此状态发生时,立即停止整个过程操作 */
    public final static int stateEditErr=268435456;
    /** 注册码的信息已经是最新 */
    public final static int regState_complete=37;
    /** 注册码的信息已经过期 */
    public final static int regState_outdated=71;
    /** 注册码的信息正在验证中 */
    public final static int regState_verifying=99;
    /** 注册码的信息已经被拒绝 */
    public final static int regState_refuse=57;
    /**
     * Written to byte 1 of the file header and compared by checkFileHead. fileType_sever also
     * decides whether createEmptyDataFile places its two seed address lines.
     */
    public final static int fileType_reg=6;
    public final static int fileType_sever=3;
    /**
     * readBufSize is the frame buffer size CliThreadAbstract passes to ReadSocketLineData, inside
     * the 1300 to 5200 range that constructor enforces.
     */
    public final static int readBufSize=4000;
    public final static int writeBufSize=3000;
    /** 一组数据的最多byte数 */
    public final static int MaxByteSizeOneLine=1300;
    /**
     * These values are passed in start/end pairs to the changeState hook around connecting,
     * closing the socket and closeAll, so a subclass can follow progress.
     */
    public final static int stateConnectSocketS=1;
    public final static int stateConnectSocketEnd=2;
    public final static int stateCloseSocketS=3;
    public final static int stateCloseSocketEnd=4;
    public final static int stateCloseAllS=5;
    public final static int stateCloseAllEnd=6;
    public final static int stateBindException=9;
    public final static int stateTimePesponse=10;
    public final static int disp=0;
    /**
     * Doesn't close ss. It opens a loopback connection to ss's local port and closes it at once,
     * so a thread blocked in ss.accept() receives a connection and returns. Null or already closed
     * sockets are skipped.
     */
    public final static void close(ServerSocket ss){
        if(ss==null||ss.isClosed())
            return;
        try{
            try(Socket socketLocalTmp=new Socket("127.0.0.1", ss.getLocalPort());){}
        }catch(IOException e1){
            e1.printStackTrace();
        }
    }
    /**
     * Shuts down output before input and then closes, skipping each half that is already shut
     * down. Failures are printed, not thrown.
     */
    public final static void close(Socket socket){
        if(socket!=null&&!socket.isClosed())
            try{
                if(!socket.isOutputShutdown())
                    socket.shutdownOutput();
                if(!socket.isInputShutdown())
                    socket.shutdownInput();
                socket.close();
            }catch(IOException e){
                e.printStackTrace();
            }
    }
    /** 输入以前的key,返回一个新的key, 第8到23位有效,低8位为0 */
    public final static int getKey1(int keyOld){
        // Puts a random byte v in bits 16-23 and a byte derived from it in bits 8-15, leaving the
        // low byte zero for the caller. Because ^ binds tighter than |, k is v<<3 | (v>>>1 ^
        // v>>>2). Example: v=0x10 gives k=0x80|(0x08^0x04)=0x8c, so the key is 0x108c00.
        int keyOLdH=keyOld>>>16&0xff;
        int v;
        while((v=MathUtil.random.nextInt()&0xff)==0&&v==keyOLdH);
        int k=v<<3|v>>>1^v>>>2;
        v=v<<16|(k<<8&0xff00);
        return v;
    }
    /** 判断key是否由getKey1生成 */
    public final static boolean isKey1(int key){
        // Recomputes bits 8-23 from bits 16-23 exactly as getKey1 does and compares them with key
        // minus its low byte. Example: 0x108c05 is accepted because the low byte, such as the type
        // sendCreateConnect ORs in, is ignored.
        int key0=key>>>16&0xff;
        int key1=key0<<3|key0>>>1^key0>>>2;
        int keyCheck=key0<<16|(key1<<8&0xff00);
        if((key&~0xff)==keyCheck)
            return true;
        return false;
    }
    public final static int[] getrandomKey4(){
        // Reseeds the shared MathUtil.random with the current millisecond before drawing, so two
        // calls in the same millisecond return the same key. k0 and k1 are never 0. k2=~k0 and
        // k3=k2^k1 are exactly the relations eqKey4(int[]) checks.
        long t=System.currentTimeMillis();
        MathUtil.random.setSeed(t);
        t=MathUtil.random.nextLong();
        int k0=(int)(t>>>32), k1=(int)t;
        if(k0==0)
            k0=0xe0000000;
        if(k1==0)
            k1=0xe0000000;
        int k2=~k0, k3=k2^k1;
        int[] ra={k0, k1, k2, k3};
        return ra;
    }
    /** 由前4个整数变换出4个整数 */
    public final static int[] getKey4(final int ta[]){
        // One mixing round. Each output combines two neighbouring inputs, shifted and partly
        // complemented, with two more at rotated positions. Only ta[0..3] are read, so extra
        // elements are ignored.
        if(ta==null||ta.length<4)
            StringUtil.excIndexO("内容不足.");
        int[] ra={((ta[0]>>>3|(~(ta[1]<<5)))^((ta[2]<<2)|(ta[3]>>>6))),
        ((ta[1]>>>3|(~(ta[2]<<5)))^((ta[3]<<2)|(ta[0]>>>6))),
        ((ta[2]>>>3|(~(ta[3]<<5)))^((ta[0]<<2)|(ta[1]>>>6))),
        ((ta[3]>>>3|(~(ta[0]<<5)))^((ta[1]<<2)|(ta[2]>>>6)))
        };
        return ra;
    }
    public final static int[] getKey4Array(final int v){
    	// Splits v into its four bytes, high byte first, and mixes them with getKey4(int[]).
    	int[] ta= {v>>>24, v>>>16&0xff, v>>>8&0xff, v&0xff};
        return getKey4(ta);
    }
    public final static int getKey4(final int v){
    	// Uses the same byte split as getKey4Array, but the mixing has no complements. Only the
    	// low byte of each of the four results is kept, packed high first into one int.
    	int[] ta= {v>>>24, v>>>16&0xff, v>>>8&0xff, v&0xff};
        int[] ra={((ta[0]>>>3|ta[1]<<5)^((ta[2]<<2)|(ta[3]>>>6))),
        ((ta[1]>>>3|ta[2]<<5)^((ta[3]<<2)|(ta[0]>>>6))),
        ((ta[2]>>>3|ta[3]<<5)^((ta[0]<<2)|(ta[1]>>>6))),
        ((ta[3]>>>3|ta[0]<<5)^((ta[1]<<2)|(ta[2]>>>6)))
        };
        return ((ra[0]&0xff)<<24)|(ra[1]&0xff)<<16|(ra[2]&0xff)<<8|(ra[3]&0xff);
    }
    /** 由off开始的len个整数逐个变换合成4个整数 */
    public final static int[] getKey4(final int ta[], int off, int len){
        // len becomes the end index. The first element seeds the four-int state, and each
        // following element is expanded by getKey4Array and merged through getKey4(int[],int[]).
        // len must be at least 1. isRegCode7 folds seven ints this way.
        if(ta==null||(len+=off)>ta.length)
            StringUtil.excIndexO("内容不足.");
        int[] ra=getKey4Array(ta[off++]);
        while(off!=len)
            ra=getKey4(ra, getKey4Array(ta[off++]));
        return ra;
    }
    public final static int getCheckCode(final byte[] ta, int off, int len){
        // Runs four registers from fixed start values through one update per byte. The result
        // packs the low bytes of ta0, ta1, ta2 and ta3, with ta0 on top. getCheckCodeF applies the
        // same update to ints. SynData uses this byte form.
        if(ta==null||off<0||len<=0||off+len>ta.length)
            StringUtil.excIndexO("内容不足.");
        int ta0=0xac, ta1=0x25, ta2=0xc3, ta3=0x72;
        len+=off;
        while(off<len){
            int v=ta[off++]&0xff;
            ta0=(ta1>>>3|ta2<<5)^(v<<6|~(v>>>2));
            ta1=(ta2>>>3|ta3<<5)^(v<<6|v>>>2);
            ta2=(ta3>>>3|ta0<<5)^(v<<6|v>>>2);
            ta3=(ta0>>>3|(~(ta1<<5)))^(v<<6|v>>>2);
        }
        int v=(ta0<<24)|((ta1&0xff)<<16)|((ta2&0xff)<<8)|(ta3&0xff);
        return v;
    }
    /** 检测带检验码的内容的正确性 */
    public final static boolean isCheckCodeEnd(final int ta[]){
        // The last element must equal the digest of all earlier elements, which is the layout
        // addCheckCodeEnd(int[]) produces.
        int indexLast=ta.length-1;
        if(ta[indexLast]==getCheckCodeF(ta, 0, indexLast))
            return true;
        return false;
    }
    /** 检测带检验码的内容的正确性 */
    public final static boolean isCheckCodeEnd(final int[] ta, int off, int len){
        // Needs one slot after the len-element range for the stored digest at ta[off+len]. Bad
        // bounds print a trace and return false, instead of going through excIndexO as the writer
        // does.
        if(ta==null||off<0||len<=0||off+len+1>ta.length){
            StringUtil.printStackTrace(ta==null?"ta==null.":new StringBuilder("内容不足. off ")
                    .append(off)
                    .append(", len ")
                    .append(len)
                    .append(". ta.len ")
                    .append(ta.length)
                    .toString());
            return false;
        }
        if(ta[off+len]==getCheckCodeF(ta, off, len))
            return true;
        return false;
    }
    public final static int[] addCheckCodeEnd(final int ta[]){
        // Writes the digest of all but the last element into the last slot, in place, and returns
        // the same array. readFileRegCode(...,HashMap,...) stores arrays sealed this way.
        return addCheckCodeEnd(ta, 0, ta.length-1);
    }
    public final static int[] addCheckCodeEnd(final int[] ta, int off, int len){
        if(ta==null||off<0||len<=0||off+len+1>ta.length)
            StringUtil.excIndexO("内容不足.");
        ta[off+len]=getCheckCodeF(ta, off, len);
        return ta;
    }
    /** 内容的校验码, 循环覆盖的赋密的校验码 */
    public final static int getCheckCode(final int ta[], int off, int len){
        if(ta==null||off<0||len<=0||off+len>ta.length)
            StringUtil.excIndexO("内容不足.");
        return getCheckCodeF(ta, off, len);
    }
    /**
     * Only the low 8 bits of each int enter the update (&0xff), so arrays whose elements differ
     * only above bit 7 get the same code. An empty range returns just the packed start values.
     */
    private final static int getCheckCodeF(final int ta[], int off, int len){
        int ta0=0xac, ta1=0x25, ta2=0xc3, ta3=0x72;
        len+=off;
        while(off<len){
            int v=ta[off++]&0xff;
            ta0=(ta1>>>3|ta2<<5)^(v<<6|~(v>>>2));
            ta1=(ta2>>>3|ta3<<5)^(v<<6|v>>>2);
            ta2=(ta3>>>3|ta0<<5)^(v<<6|v>>>2);
            ta3=(ta0>>>3|(~(ta1<<5)))^(v<<6|v>>>2);
        }
        int v=(ta0<<24)|((ta1&0xff)<<16)|((ta2&0xff)<<8)|(ta3&0xff);
        return v;
    }
    /** 内容的校验码, 循环覆盖的赋密的校验码 */
    public final static void putKey4(final byte[] ta, int off, int len){
        // Stores the four-byte digest of ta[off..off+len) in the four bytes right after the range.
        // Example: for a 46-byte file line, putKey4(line,0,42) covers bytes 0-41 and fills bytes
        // 42-45, which eqKey4(line,0,42) later checks.
        getKey4(ta, off, len, ta, off+len, false);
    }
    /** 内容的校验码, 循环覆盖的赋密的校验码 */
    public final static void getKey4(final byte[] ta, int off, int len, byte[] result, int off1){
        getKey4(ta, off, len, result, off1, false);
    }
    private final static boolean eqKey4(final byte[] ta, int off, int len, byte[] eqA, int off1){
        return getKey4(ta, off, len, eqA, off1, true);
    }
    /** 判断off+len后的4个字节是否是off到len的校验码 */
    public final static boolean eqKey4(final byte[] ta, int off, int len){
        return getKey4(ta, off, len, ta, off+len, true);
    }
    /** 内容的校验码, 循环覆盖的赋密的校验码 */
    public final static boolean getKey4(final byte[] ta, int off, int len, byte[] checkA, int off1, boolean isEq){
        // Unlike getCheckCode, this update uses v<<5|v>>>3 with no complements and keeps each
        // register's low byte separately, ta0 first, so the two digests differ on the same bytes.
        // In compare mode the four bytes are checked in order and the first mismatch stops the
        // check. Otherwise checkA[off1..off1+3] is overwritten, so checkA needs four bytes from
        // off1.
        if(ta==null||len<=0||off+len>ta.length)
            StringUtil.excIndexO("内容不足.");
        if(checkA==null||off1+4>checkA.length)
            StringUtil.excIndexO(new StringBuilder("off1 ").append(off1).append(",checkA.length ").append(checkA.length).toString());
        int ta0=0xac, ta1=0x25, ta2=0xc3, ta3=0x72;
        len+=off;
        while(off<len){
            int v=ta[off++]&0xff;
            ta0=(ta1>>>3|ta2<<5)^(v<<5|v>>>3);
            ta1=(ta2>>>3|ta3<<5)^(v<<5|v>>>3);
            ta2=(ta3>>>3|ta0<<5)^(v<<5|v>>>3);
            ta3=(ta0>>>3|ta1<<5)^(v<<5|v>>>3);
        }
        if(isEq){
            if(checkA[off1++]==(byte)ta0&&checkA[off1++]==(byte)ta1&&checkA[off1++]==(byte)ta2&&checkA[off1++]==(byte)ta3)
                return true;
            return false;
        }else{
            checkA[off1++]=(byte)ta0;
            checkA[off1++]=(byte)ta1;
            checkA[off1++]=(byte)ta2;
            checkA[off1++]=(byte)ta3;
            return true;
        }
    }
    /**
     * Mixes ta's neighbours with shifted, complemented words of ta1 taken at rotated positions.
     * getRegCode uses it to fold the password pair and time into a code.
     */
    public final static int[] getKey4(final int ta[], final int ta1[]){
        if(ta==null||ta.length<4)
            StringUtil.excIndexO("内容不足.");
        if(ta1==null||ta1.length<4)
            StringUtil.excIndexO("内容不足.");
        int[] ra={(ta[0]>>>3|ta[1]<<5)^((ta1[2]<<3|(~(ta1[3]>>>5)))),
        (ta[1]>>>3|ta[2]<<5)^((ta1[3]<<3|(~(ta1[0]>>>5)))),
        (ta[2]>>>3|ta[3]<<5)^((ta1[0]<<3|(~(ta1[1]>>>5)))),
        (ta[3]>>>3|ta[0]<<5)^((ta1[1]<<3|(~(ta1[2]>>>5))))
        };
        return ra;
    }
    public final static boolean eqKey4(final byte[] ba, final int off){
        // Reads four ints from ba at off, as sent from a getrandomKey4 result, and checks the
        // relation that method builds.
        return eqKey4(FileUtil.readIntArray(4, ba, off));
    }
    public final static boolean eqKey4(final int ia[]){
        // True only when ia[0] and ia[1] are nonzero, ia[2]==~ia[0] and ia[3]==ia[2]^ia[1], the
        // shape getrandomKey4 always produces.
        if(ia[0]==0||ia[1]==0||ia[0]!=~ia[2]||(ia[2]^ia[1])!=ia[3])
            return false;
        return true;
    }
    public final static int[] getKey6(final byte[] ba, final int off){
        // Reads the four ints the server sent in the first shutdown reply. sendClose's handler
        // answers with the six ints derived here.
        return getKey6(FileUtil.readIntArray(4, ba, off));
    }
    public final static int[] getKey6(final int[] ta){
        if(ta==null||ta.length<4)
            StringUtil.excIndexO("内容不足.");
        // The last four outputs use the same formulas as getKey4(int[]). The first two add a
        // left-shifted and a right-shifted variant. eqKey6 repeats all six formulas to check a
        // reply.
        int[] ra={(ta[0]<<1)^(~((ta[1]<<2)|(ta[2]>>>6))),
        (ta[3]>>>1)^(~((ta[0]<<2)|(ta[3]>>>6))),
        (ta[0]>>>3|(~(ta[1]<<5)))^((ta[2]<<2)|(ta[3]>>>6)),
        (ta[1]>>>3|(~(ta[2]<<5)))^((ta[3]<<2)|(ta[0]>>>6)),
        (ta[2]>>>3|(~(ta[3]<<5)))^((ta[0]<<2)|(ta[1]>>>6)),
        (ta[3]>>>3|(~(ta[0]<<5)))^((ta[1]<<2)|(ta[2]>>>6))
        };
        return ra;
    }
    public final static boolean eqKey6(final int[] keyA, final int[] da){
        if(keyA==null||keyA.length<4||da==null||da.length<4)
            StringUtil.excIndexO("内容不足.");
        // Recomputes the six values from da and compares them with keyA[0..5], so keyA must hold
        // six ints. receiveClose reads exactly six.
        if(!(keyA[0]==((da[0]<<1)^(~((da[1]<<2)|(da[2]>>>6))))&&
                keyA[1]==((da[3]>>>1)^((~((da[0]<<2)|(da[3]>>>6)))))&&
                keyA[2]==((da[0]>>>3|(~(da[1]<<5)))^((da[2]<<2)|(da[3]>>>6)))&&
                keyA[3]==((da[1]>>>3|(~(da[2]<<5)))^((da[3]<<2)|(da[0]>>>6)))&&
                keyA[4]==((da[2]>>>3|(~(da[3]<<5)))^((da[0]<<2)|(da[1]>>>6)))&&
                keyA[5]==((da[3]>>>3|(~(da[0]<<5)))^((da[1]<<2)|(da[2]>>>6)))))
            return false;
        return true;
    }
    /**
     * Layout: one count byte (0xff for a null array, 0 for an empty one), then for each string a
     * two-byte value equal to byte length plus 1 (high byte first, as toStringArray2 reads it, and
     * 0 for null), then its UTF-8 bytes. Example: {"ab", null} gives 02, 00 03, 'a', 'b', 00 00.
     * The capacity estimate allows 3 bytes per char plus 4 per string.
     */
    public final static byte[] toByteArray2(String ...sa){
        ListFast.ListByte buffer;
        if(sa==null){
            buffer=new ListFast.ListByte(1);
            buffer.add((byte)0xff);
        }else{
            if(sa.length==0){
                buffer=new ListFast.ListByte(1);
                buffer.add((byte)0);
            }
            else{
                int n=sa.length;
                // 0xff is reserved for a null array, so at most 0xfe strings are written. Further
                // strings are dropped after a printed trace, although the capacity loop still
                // counts them.
                if(n>=0xfe){
                    StringUtil.printStackTrace(new StringBuilder("字符数组的长度").append(n).append("需<").append(0xfe).toString());
                    n=0xfe;
                }
                int len=1;
                for(String s:sa){
                    if(s!=null)
                        len+=s.length()*3;
                    len+=4;
                }
                buffer=new ListFast.ListByte(len);
                buffer.add((byte)n);
                try{
                    for(int i=0;i!=n;i++){
                        String s=sa[i];
                        if(s==null)
                            buffer.add((char)0);
                        else{
                            byte[] ba=s.getBytes("utf-8");
                            // The stored value is length+1, so 0xfffe is the longest byte length
                            // that still fits in 16 bits. Longer UTF-8 is cut at that byte count,
                            // possibly inside a character.
                            if((len=ba.length)>0xfffe){
                                StringUtil.printStackTrace(new StringBuilder("单个字符的长度").append(len).append("需<=").append(0xfffe).toString());
                                len=0xfffe;
                            }
                            // An empty string writes 00 01. toStringArray2 turns that into length
                            // 0 and returns null, the same as for a null entry.
                            buffer.add((char)(len+1));
                            buffer.add(ba, 0, len);
                        }
                    }
                }catch(UnsupportedEncodingException e){
                    e.printStackTrace();
                }
            }
        }
        return buffer.toArrayCopy();
    }
    public final static String[] toStringArray2(final byte[] ba, int off)
        throws UnsupportedEncodingException{
        // Reads the count byte: 0xff returns null and 0 returns an empty array, mirroring
        // toByteArray2. The count and length bytes are read without bounds checks, so ba must hold
        // them. Only string bodies are checked against ba.length, and an overrun returns null.
        int size=ba[off++]&0xff, len, lenBa=ba.length;
        String[] ra;
        if(size==0xff)
            return null;
        else if(size==0)
            return new String[0];
        else{
            ra=new String[size];
            int n=0;
            while(size--!=0){
                // The stored value minus one gives the byte length, so a stored 0 or 1 yields
                // null.
                len=(((ba[off++]&0xff)<<8)|(ba[off++]&0xff))-1;
                if(len<=0){
                    ra[n++]=null;
                    continue;
                }
                if(off+len>lenBa){
                    StringUtil.printStackTrace(new StringBuilder("溢出ba. off=").append(off)
                            .append(",字符的长度").append(len).append(". ba.length=").append(ba.length).toString());
                    return null;
                }
                ra[n++]=new String(ba, off, len, "utf-8");
                off+=len;
            }
        }
        return ra;
    }
    /**
     * Same layout as the other toByteArray2, but prefixed with iden through ListByte.add(int) and
     * with tighter caps: 200 strings and 8191 bytes per string. write(type,index,iden,s1,s2) sends
     * it for type_EditAdmin.
     */
    public final static byte[] toByteArray2(int iden, String ...sa){
    	ListFast.ListByte buffer;
        if(sa==null){
            buffer=new ListFast.ListByte(5);
            buffer.add(iden);
            buffer.add((byte)0xff);
        }else{
            if(sa.length==0){
                buffer=new ListFast.ListByte(5);
                buffer.add(iden);
                buffer.add((byte)0);
            }
            else{
                int n=sa.length;
                if(n>200){
                    StringUtil.printStackTrace(new StringBuilder("字符数组的长度").append(n).
                    		append("需<=").append(200).append('.').toString());
                    n=200;
                }
                int len=5;
                for(String s:sa){
                    if(s!=null)
                        len+=s.length()*3;
                    len+=4;
                }
                buffer=new ListFast.ListByte(len);
                buffer.add(iden);
                buffer.add((byte)n);
                try{
                    for(int i=0;i!=n;i++){
                        String s=sa[i];
                        if(s==null)
                            buffer.add((char)0);
                        else{
                            byte[] ba=s.getBytes("utf-8");
                            if((len=ba.length)>8191){
                                StringUtil.printStackTrace(new StringBuilder("单个字符的长度").append(len)
                                		.append("需<=").append(8191).toString());
                                len=8191;
                            }
                            buffer.add((char)(len+1));
                            buffer.add(ba, 0, len);
                        }
                    }
                }catch(UnsupportedEncodingException e){
                    e.printStackTrace();
                }
            }
        }
        return buffer.toArrayCopy();
    }
    /**
     * Snapshot of a byte range: the bytes are copied, stamped with the creation millisecond and
     * sealed with getCheckCode, and synCount starts at 0. A non-positive len only prints a trace
     * and leaves data null and createTime 0.
     */
    public static class SynData{
        public long createTime;
        public int checkCode;
        public byte[] data;
        public int synCount=0;
        public SynData(byte[] ba, int off, int len){
            if(len<=0){StringUtil.printStackTrace("无内容");return;}
            this.createTime=System.currentTimeMillis();
            this.data=ListFast.copy(ba, off, len);
            this.checkCode=getCheckCode(ba, off, len);
        }
    }
    /** 按行格式读写数据的连接 */
    public abstract static class ReadSocketLineData extends NetLink.ProxyServerInfo{
        /**
         * Subclasses handle frames in pro and may override the changeState, sendLogin,
         * proHeartbeat and slowDown hooks. state is read and written by the receive thread and by
         * callers without a lock. Its low 16 bits are managed only by this class.
         */
        private int state=0;
        protected Socket socketRemote;
        private ByteLineOutputStream serWrite;
        private BufferedInputStream serReadBuf;
        protected boolean isPrint=true;
        /**
         * Receive buffer of sizeBuf bytes. read() keeps the unparsed bytes between pBa and count,
         * and moves them to the front when fewer than MaxByteSizeOneLine bytes remain after pBa.
         */
        private final byte[] baRead;
        private final int sizeBuf;
        /**
         * Reconnect delay in ms. It is 1000 after a successful connection, grows by half after
         * each attempt up to 2500, and is 0 when startThread forces an immediate retry.
         */
        private int timeWaitTryConnect=1000;
        /**
         * Sub-streams keyed by frame index. closeWeb closes all of them under this map's lock
         * whenever the socket closes.
         */
        protected final HashMap<Integer, InputStreamProcessInterface> webList=new HashMap<>();
        protected final StringUtil.DateString ds=new StringUtil.DateString(" @yyyy/MM/dd HH:mm:ss.SSS");
        protected final StringUtil.DateString dsD=new StringUtil.DateString("yyyy/MM/dd");
        /**
         * Bytes received since the last getRateTotalAndClr call. After each socket read, read()
         * adds count-pBa, the bytes not yet parsed.
         */
        protected int rateTotal=0;
        /**
         * Heartbeat frames received since the last timeout check in getRateTotalAndClr.
         */
        private int countHeartbeat;
        private StringUtil.StringBuilderSimple sbs;
        public long timeRemoteSever;
        /**
         * Reset to 1000 by setClose and increased by 1000 on every getRateTotalAndClr call.
         */
        private long connectTimeLen;
        /**
         * Set when a thread starts, when read() starts and after a read that returns no data.
         * freeTime() measures from it.
         */
        private long lastReceiveTime;
        /**
         * nanoTime of the last heartbeat sent. While it is 0, a received heartbeat goes to
         * proHeartbeat instead of the lost-heartbeat comparison.
         */
        protected long timeStartSend;
        public int timePesponse;
        private Thread thread;
        /**
         * The last connect key. Each sendCreateConnect derives the next key from it with getKey1,
         * which reads only bits 16-23 of the old key.
         */
        private int keyConnectCreate;
        public ReadSocketLineData(String name){
            // 3900 bytes lies inside the 1300 to 5200 range the next constructor enforces.
            this(name, 3900);
        }
        protected ReadSocketLineData(String name, int sizeBuf){
            super(name, portRemoteServerDefault);
            // A frame accepted by read() is at most 1300 bytes: 4 header bytes plus a length field
            // of up to 1296. The buffer must therefore hold at least MaxByteSizeOneLine bytes, so
            // a partial frame can be completed after compaction.
            if(sizeBuf<MaxByteSizeOneLine)
                StringUtil.excIndexO(new StringBuilder("设置缓存的大小sizeBuf ").append(sizeBuf)
                        .append(",不能小于一组数据的最多byte数MaxByteSizeOneLine=").append(MaxByteSizeOneLine).toString());
            if(sizeBuf>5200){
                StringUtil.printStackTrace(new StringBuilder("设置中转服务器 的返回数据缓存大小sizeBuf").append(sizeBuf)
                        .append(". 不宜大于").append(5200).append(". 已修正为").append(5200).toString());
                sizeBuf=5200;
            }
            this.sizeBuf=sizeBuf;
            baRead=new byte[sizeBuf];
        }
        public StringUtil.StringBuilderSimple getSbs(){
            // Returns one reused builder, cleared on each call, so a result from an earlier call
            // must be used before the next call.
            if(sbs==null)
                sbs=new StringUtil.StringBuilderSimple(128);
            else
                sbs.clear();
            return sbs;
        }
        public final void set(int host, int port){
            set(NetLink.toIpvStr(host), port);
        }
        public final void set(String host, int port){
            // Leaves host and port unchanged when NetLink.check rejects the pair.
            if(!NetLink.check(host, port))
                return;
            this.host=host;
            this.port=port;
        }
        protected void set(Socket socketRemote, int readBuffSize, int writeBuffSize)
            throws IOException{
            // When a socket was set before, the old one is closed if still open, and host and port
            // are taken from the new socket's remote address.
            if(this.socketRemote!=null){
                String host1=socketRemote.getInetAddress().getHostAddress();
                int port1=socketRemote.getPort();
                if(!this.socketRemote.isClosed()){
                    this.socketRemote.close();
                    StringUtil.printStackTrace(new StringBuilder("重复设置socket,地址更改为 ").append(host).append(":").append(port)
                            .append(" -> ").append(host1).append(":").append(port1).toString());
                }
                host=host1;
                port=port1;
            }
            this.socketRemote=socketRemote;
            // Buffer sizes are given in KB and capped at 64 KB, with floors of 2048 bytes for
            // writing and 8192 for reading. Example: set(s,16,6) gives a 6144-byte write buffer
            // and a 16384-byte read buffer.
            serWrite=new ByteLineOutputStream(socketRemote, MathUtil.max(2048, 1024*MathUtil.min(64, writeBuffSize)));
            serReadBuf=new BufferedInputStream(socketRemote.getInputStream(), MathUtil.max(8192, 1024*MathUtil.min(64, readBuffSize)));
        }
        @Override
        public final int getState(){
            return state;
        }
        /** 只能设置高16位的状态 */
        @Override
        public final void setState(int state){
            // Bits are ORed in, never replaced. Any bit in the low 16 rejects the whole call with
            // a printed trace.
            if((state&0xffff)!=0){
                StringUtil.printStackTrace(new StringBuilder("不可由外部设置. 0x").append(StringUtil.toHex(state)).toString());
                return;
            }
            this.state|=state;
        }
        /**
         * Uses the same low-16-bit guard as setState, so connection bits can only be cleared by
         * this class itself.
         */
        public final void clrState(int state){
            if((state&0xffff)!=0){
                StringUtil.printStackTrace(new StringBuilder("不可由外部设置. 0x").append(StringUtil.toHex(state)).toString());
                return;
            }
            this.state&=~state;
        }
        /**
         * Clears every bit, the internal ones included. It is used when a receive-only or client
         * run ends.
         */
        protected final void clrState(){
            state=0;
        }
        public final ByteLineOutputStream getWrite(){
            return serWrite;
        }
        public final boolean isConnect(){
            if((state&stateCnt)!=0)
                return true;
            return false;
        }
        public final boolean isTryConnect(){
            if((state&stateTryCnt)!=0)
                return true;
            return false;
        }
        public final boolean isEndThread(){
            // True when no receive thread exists, either because none was started or because the
            // thread set the field to null on exit.
            if(thread==null)
                return true;
            return false;
        }
        public final int freeTime(){
            // Milliseconds since lastReceiveTime, truncated to int.
            return (int)(System.currentTimeMillis()-lastReceiveTime);
        }
        public final void startThread(){
            // Default: retry after a disconnect (stateTryCnt) and stay enabled (stateEnable).
            startThread(stateTryCnt|stateEnable);
        }
        public void startThread(int stateSet){
            startThread(stateSet, usr_cli, 0);
        }
        public final void startThread(int stateSet, int usrType){
            startThread(stateSet, usrType, 0);
        }
        public void startThread(int stateSet, int usrType, int timeout){
            lastReceiveTime=System.currentTimeMillis();
            // A thread is started only when none exists and none of stateCnt, stateTryCnt and
            // stateEnable (mask 0xd) is set. Otherwise the else branch at the end asks the running
            // loop to retry at once.
            if(thread==null&&(state&0xd)==0){
                // A socket already given through set(Socket,...) with no host, or one still open,
                // is an accepted connection. The thread only reads, and closes everything when
                // reading ends; retry flags don't apply.
                if(host==null&&socketRemote!=null||socketRemote!=null&&!socketRemote.isClosed()){
                    if((state&stateTryCnt)!=0)
                        StringUtil.printStackTrace("只接收模式,不能是重试连接");
                    // The new thread calls notifyAll on its own Thread object as soon as it runs,
                    // so a caller waiting on that object through ThreadUtil.waitNotify can
                    // continue.
                    thread=new Thread(()->{
                        synchronized(thread){
                            thread.notifyAll();
                        }
                        state|=stateRun;
                        receiveOnly();
                    });
                }
                else{
                    if(!NetLink.check(host, port))
                        return;
                    // Only stateTryCnt and stateEnable (0xc) are kept from stateSet, and they
                    // replace all earlier state.
                    state=stateSet&0xc;
                    thread=new Thread(()->{
                        synchronized(thread){
                            thread.notifyAll();
                        }
                        state|=stateRun;
                        while(true){
                            if(isPrint)
                                System.out.print(getSbs().append('\'').append(name).append("'尝试连接服务器: ").append(host)
                                        .append(':').append(port).append(ds.toString(System.currentTimeMillis())).toString());
                            changeState(stateConnectSocketS);
                            try(Socket socketRemote=new Socket();){
                                // A non-positive timeout becomes 3000 ms for the connect attempt.
                                socketRemote.connect(new InetSocketAddress(host, port), timeout<=0?3000:timeout);
                                // After connecting, reads block with no timeout. The next call
                                // gives 16 KB read and 6 KB write buffers.
                                socketRemote.setSoTimeout(0);
                                set(socketRemote, 16, 6);
                                if(isPrint)
                                    System.out.println(new StringBuilder(" 成功 !").append(ds.toString(System.currentTimeMillis())).toString());
                                changeState(stateConnectSocketEnd);
                                try{
                                    if(timeWaitTryConnect==0)
                                        timeWaitTryConnect=1000;
                                    // use and password are cut to 32 chars before sendLogin can
                                    // send them.
                                    if(use!=null&&use.length()>32){
                                        StringUtil.printStackTrace(new StringBuilder("use ").append(use).toString());
                                        use=use.substring(0, 32);
                                    }
                                    if(password!=null&&password.length()>32){
                                        StringUtil.printStackTrace(new StringBuilder("password length ").append(password.length()).toString());
                                        password=password.substring(0, 32);
                                    }
                                    // The connect key and login go out before stateCnt is set and
                                    // read() starts, so they are the first frames sent. The second
                                    // notifyAll wakes anyone still waiting on the thread object.
                                    sendCreateConnect(usrType&0xff);
                                    sendLogin();
                                    synchronized(thread){
                                        thread.notifyAll();
                                    }
                                    // Resets the timeout and heartbeat counters, so a new
                                    // connection isn't judged on the old one's heartbeats.
                                    clrTimeout();
                                    state|=stateCnt;
                                    read();
                                }catch(ConnectException e1){
                                    if(isPrint)
                                        System.out.println(new StringBuilder(String.valueOf(name)).append("[c->s]: 无法连接服务器 ").append(host).append(":").append(port).toString());
                                }catch(SocketTimeoutException e1){
                                    if(isPrint)
                                        System.out.println(new StringBuilder(String.valueOf(name)).append("[c->s]: 服务器连接超时 ").append(host).append(":").append(port).toString());
                                }catch(SocketException e1){
                                    if(isPrint)
                                        System.out.println(new StringBuilder(String.valueOf(name)).append("[c->s]: 服务器连接被重置 ").append(host).append(":").append(port).toString());
                                }catch(IOException e1){
                                    if(isPrint)
                                        System.out.println(new StringBuilder(String.valueOf(name)).append("[c->s]: 读数据异常 ").append(host).append(":").append(port).toString());
                                }catch(Exception e1){
                                    e1.printStackTrace();
                                }finally{
                                    // Whatever ended the session, the socket is closed and
                                    // stateCnt cleared before the retry logic runs.
                                    closeSocket();
                                    state&=~stateCnt;
                                }
                                if(isPrint)
                                    System.out.println(new StringBuilder(String.valueOf(name)).append("断开连接: ").append(host).append(":").append(port)
                                            .append(ds.toString(System.currentTimeMillis())).append("\n").toString());
                            }catch(ConnectException e1){
                                if(isPrint)
                                    System.out.println(new StringBuilder("\n[c->s]: 无法连接远程服务器 ").append(host).append(":").append(port).toString());
                            }catch(SocketTimeoutException e1){
                                if(isPrint)
                                    System.out.println(new StringBuilder("\n[c->s]: 连接远程服务器超时 ").append(host).append(":").append(port).toString());
                            }catch(SocketException e1){
                                if(isPrint)
                                    System.out.println(new StringBuilder("\n[c->s]: 无法连接远程服务器 ").append(host).append(":").append(port).toString());
                            }catch(IOException e1){
                                if(isPrint)
                                    System.out.println(new StringBuilder("\n[c->s]: 连接远程服务器错误 ").append(host).append(":").append(port).toString());
                                e1.printStackTrace();
                            }catch(Exception e1){
                                if(isPrint)
                                    System.out.println(new StringBuilder("\n[c->s]: 连接远程服务器严重错误 ").append(host).append(":").append(port).toString());
                                e1.printStackTrace();
                                // Only an unexpected exception from connecting ends retrying:
                                // stateTryCnt is cleared and the loop is left.
                                state&=~stateTryCnt;
                                break;
                            }finally{
                                closeSocket();
                                setClose();
                            }
                            if(timeWaitTryConnect!=0)
                                try{
                                    // The delay grows by half per attempt and is capped at 2500
                                    // ms: 1000, 1500, 2250, then 2500. The wait runs in 30 ms
                                    // slices (2500/30 = 83 slices) and ends early once stateTryCnt
                                    // is cleared.
                                    int n=(timeWaitTryConnect=MathUtil.min(2500, timeWaitTryConnect*3/2))/30;
                                    while((state&stateEnable|stateTryCnt)!=0&&(state&stateTryCnt)!=0&&n-->0)
                                        Thread.sleep(30L);
                                }catch(InterruptedException e1){
                                    e1.printStackTrace();
                                }
                            // If stateTryCnt is still set, the loop reconnects. Without it and
                            // without stateEnable, the loop stops. Otherwise it idles in 30 ms
                            // polls until startThread sets stateTryCnt again or stateEnable is
                            // cleared.
                            if((state&stateTryCnt)!=0)
                                continue;
                            if((state&stateEnable)==0)
                                break;
                            try{
                                while((state&stateEnable)!=0&&(state&stateTryCnt)==0)
                                    Thread.sleep(30L);
                            }catch(InterruptedException e1){
                                e1.printStackTrace();
                            }
                            if((state&stateEnable)==0)
                                break;
                        }
                        // On thread exit the socket is closed, all state is cleared and thread
                        // becomes null, which lets startThread create a fresh thread.
                        closeSocket();
                        state&=~0xd;
                        thread=null;
                        setClose();
                        state=0;
                    });
                }
                thread.start();
                ThreadUtil.waitNotify(thread);
            }
            else{
                // Reached while a thread exists or connection bits are set. A zero delay plus
                // stateRun|stateTryCnt|stateEnable (0x80c) makes the running loop reconnect at
                // once instead of waiting.
                timeWaitTryConnect=0;
                state|=0x80c;
            }
        }
        /** 只接收数据,结束时关闭全部 */
        protected final void receiveOnly(){
            // An IOException ends the read and just closes the socket. Every outcome ends with
            // closeAll and all state bits cleared.
            try{
                read();
            }catch(IOException e){
                closeSocket();
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                closeAll();
                clrState();
            }
        }
        /**
         * Receives the stateConnectSocketS to stateCloseAllEnd constants. The default does
         * nothing.
         */
        protected void changeState(int state){}
        private final void sendCreateConnect(int typeConnect)
            throws IOException{
            // The connection type must fit in a byte. The frame index is the new getKey1 key in
            // bits 8-23 with the type in bits 0-7, which exactly fills the 24-bit index field that
            // write3 accepts.
            if((typeConnect&~0xff)!=0)
                StringUtil.printStackTrace(new StringBuilder("创建连接的类型 范围是0~0xFF. typeConnect=").append(typeConnect).toString());
            write(type_connect, (keyConnectCreate=SocketUtil.getKey1(keyConnectCreate))|typeConnect&0xff);
        }
        protected void sendLogin()
            throws IOException{}
        /** 读取并解析数据行: 类型, ~类型, 2字节长度, 3字节编号, 内容, 类型 */
        protected final void read()
            throws IOException, InterruptedException{
            // pBa is the next unparsed byte and count is the end of received data in baRead. Bytes
            // before pBa have already been handled.
            int pBa=0, count=0;
            // Sets stateRun and stateCnt (0x801). The loop runs while stateCnt stays set, so
            // closeSocket or setClose from another thread ends it after the current read returns.
            state|=0x801;
            lastReceiveTime=System.currentTimeMillis();
            l1: while((state&stateCnt)!=0){
                // Compaction: once fewer than MaxByteSizeOneLine bytes remain after pBa, the
                // unparsed tail moves to the front. Example: with sizeBuf 3900, pBa 2700 and count
                // 2750, 50 bytes are copied to 0..49, pBa becomes 0 and count becomes 50.
                if(pBa>sizeBuf-MaxByteSizeOneLine){
                    if(count<pBa)
                        StringUtil.printStackTrace(new StringBuilder("count").append(count).append(",").append(pBa).toString());
                    count-=pBa;
                    if(count!=0)
                        System.arraycopy(baRead, pBa, baRead, 0, count);
                    pBa=0;
                }
                int len;
                do{
                    // With fewer than 8 unparsed bytes (the smallest frame), control goes back to
                    // read more. count0 = count-7 limits the scan to start positions where a full
                    // 8-byte frame could fit.
                    if((len=serReadBuf.read(baRead, count, sizeBuf-count))>0){
                        count+=len;
                        len=count-pBa;
                        if(len<8)
                            continue l1;
                        rateTotal+=len;
                        int count0=count-7;
                        while(pBa<count0){
                            byte b=baRead[pBa++];
                            // A frame starts with a type byte whose high nibble is 6, followed by
                            // its complement. The frame is: type, ~type, 2-byte length L, 3-byte
                            // index, L-4 payload bytes, then type again. Example: type_data, index
                            // 5 and 10 payload bytes give 63 9c 00 0e 00 00 05 ... 63, 18 bytes in
                            // all.
                            if((b&0xf0)==0x60&&b==(byte)~baRead[pBa]){
                                int lenData=(baRead[++pBa]&0xff)<<8|baRead[++pBa]&0xff;
                                // A length above 1296 can't belong to a frame, so the scan resumes
                                // one byte after the candidate start.
                                if(lenData>1296){
                                    pBa-=2;
                                    continue;
                                }
                                // The frame isn't complete yet: pBa goes back to its type byte and
                                // more data is read.
                                if(lenData+1>count-pBa){
                                    pBa-=3;
                                    continue l1;
                                }
                                // A trailer that doesn't repeat the type byte rejects the
                                // candidate, and scanning resumes one byte past its start.
                                if(baRead[pBa+lenData]!=b){
                                    pBa-=2;
                                    continue;
                                }
                                int type=b&0xf;
                                int indexPth=(baRead[++pBa]&0xff)<<16|(baRead[++pBa]&0xff)<<8|baRead[++pBa]&0xff;
                                // pBa now points at the payload, which is lenData-4 bytes long.
                                pBa++;
                                if(type!=type_heartbeat){
                                    // A type_connect reply with index 0 carries a two-byte code
                                    // first. err_connectFast and err_ConnectionExceed close
                                    // everything, other codes go to pro, and a payload shorter
                                    // than 2 bytes is only printed.
                                    if(indexPth==0&&type_connect==type){
                                        if(lenData-4<2)
                                            System.out.println(new StringBuilder("错误数据").append(lenData-4<1).toString());
                                        else{
                                            int errCode=(baRead[pBa]&0xff)<<8|baRead[pBa+1]&0xff;
                                            if(errCode==err_connectFast){
                                                System.out.println("连接太快,被断开");
                                                closeAll();
                                            }
                                            else if(errCode==err_ConnectionExceed){
                                                System.out.println("服务器的连接数过多,被断开.");
                                                closeAll();
                                            }
                                            else
                                                pro(type, indexPth, baRead, pBa, lenData-4);
                                        }
                                    }
                                    else
                                        pro(type, indexPth, baRead, pBa, lenData-4);
                                }
                                else{
                                    // Heartbeats never reach pro. While timeStartSend is 0 the
                                    // 24-bit index goes to proHeartbeat. Otherwise it is compared
                                    // with indexHeartbeat's low four bits. countHeartbeat counts
                                    // every heartbeat for the timeout check.
                                    if(timeStartSend==0L)
                                        proHeartbeat(indexPth);
                                    else if((indexHeartbeat&0xf)!=indexPth)
                                        System.out.println(new StringBuilder(String.valueOf(name)).append(":").append(indexHeartbeat)
                                                .append("丢失连接").append(indexPth).toString());
                                    countHeartbeat++;
                                }
                                // Moves from the payload start past the payload and trailer to the
                                // byte after the frame.
                                pBa+=lenData-3;
                            }
                        }
                        // Any read that returns data clears isTimeout.
                        isTimeout=false;
                        continue l1;
                    }
                    // Reached when a read returns 0 or -1. A 0 loops again; -1 leaves the
                    // do-while, closes the socket and ends read().
                    lastReceiveTime=System.currentTimeMillis();
                }while(len!=-1);
                closeSocket();
                break;
            }
        }
        protected void slowDown()
            throws InterruptedException{}
        /**
         * Called on the receive thread for each non-heartbeat frame, with the type nibble, the
         * 24-bit index and the payload range inside baRead. baRead is overwritten by later reads,
         * so a payload that must be kept has to be copied.
         */
        protected abstract void pro(int type, int index, byte[] ba, int off, int len);
        protected void proHeartbeat(int timeInfo){}
        /**
         * Sends an empty type_close frame for index only while connected and while the socket's
         * output half is open.
         */
        protected final void sendClose(int index)
            throws IOException{
            if((state&stateCnt)!=0&&socketRemote!=null&&!socketRemote.isOutputShutdown())
                serWrite.write(type_close, index);
        }
        /**
         * Not connected counts as closed, and connected with an open writer counts as open.
         * Connected with a closed writer prints a trace and reports closed.
         */
        public final boolean isClose(){
            if((state&stateCnt)==0)
                return true;
            if(serWrite!=null&&!serWrite.isClose)
                return false;
            StringUtil.printStackTrace("输出流已经关闭,但标记位没有更改.");
            return true;
        }
        /**
         * Resets the counters, sets isTimeout and marks the writer closed, so later byte-payload
         * writes print and return. It doesn't touch the socket itself.
         */
        protected final void setClose(){
            state&=~stateCnt;
            countTimeout=0;
            countHeartbeat=0;
            isTimeout=true;
            timePesponse=0;
            speed=0;
            connectTimeLen=1000L;
            if(serWrite!=null)
                serWrite.isClose=true;
        }
        /**
         * Does nothing when isClose() already reports closed. Otherwise sub-streams are closed
         * first, the writer is marked closed, and the socket is half-closed and then closed,
         * between the stateCloseSocketS and stateCloseSocketEnd hook calls.
         */
        public final void closeSocket(){
            if(!isClose()){
                changeState(stateCloseSocketS);
                closeWeb();
                setClose();
                if(socketRemote!=null&&!socketRemote.isClosed())
                    try{
                        if(!socketRemote.isOutputShutdown())
                            socketRemote.shutdownOutput();
                        state&=~stateCnt;
                        if(!socketRemote.isClosed()&&!socketRemote.isInputShutdown())
                            socketRemote.shutdownInput();
                        socketRemote.close();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                changeState(stateCloseSocketEnd);
            }
        }
        /**
         * Checks for emptiness outside the lock and again inside it. Each sub-stream is closed
         * from a copy and the map is then cleared. An exception from one close skips the clear.
         */
        private final void closeWeb(){
            if(!webList.isEmpty())
                synchronized(webList){
                    if(!webList.isEmpty())
                        try{
                            HashMap<Integer, InputStreamProcessInterface> webListCopy=new HashMap<>(webList.size());
                            webListCopy.putAll(webList);
                            webListCopy.forEach((i, pth)->pth.close());
                            webListCopy.clear();
                            webList.clear();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                }
        }
        /**
         * Clears stateTryCnt and stateEnable first so the connect loop won't reconnect, then
         * closes sub-streams and the socket and clears stateCnt too.
         */
        public void closeAll(){
            changeState(stateCloseAllS);
            state&=~0xc;
            closeWeb();
            closeSocket();
            state&=~0xd;
            changeState(stateCloseAllEnd);
        }
        public final int getRemoteIpv4(){
            // Narrows NetLink.readIpv to int, keeping its low 32 bits.
            return (int)NetLink.readIpv(socketRemote);
        }
        public final long getRemoteIpv(){
            return NetLink.readIpv(socketRemote);
        }
        public final String getRemoteIpvPortStr(){
            return socketRemote.getRemoteSocketAddress().toString();
        }
        public final int sizeWeb(){
            return webList.size();
        }
        public final long getConnectTimeLen(){
            return connectTimeLen;
        }
        private int countTimeout=0;
        private boolean isTimeout;
        protected int indexHeartbeat=0;
        public void clrTimeout(){
            countTimeout=0;
            countHeartbeat=0;
            isTimeout=false;
        }
        /** 返回并清零累计的接收字节数, 每7次检查一次是否收到心跳 */
        public final int getRateTotalAndClr(){
            // countTimeout counts calls, and the check runs once it has reached 7, i.e. on every
            // eighth call. A timeout is marked when no heartbeat arrived since the previous check.
            // Each call also moves rateTotal into speed and adds 1000 ms to connectTimeLen, so
            // connectTimeLen tracks elapsed time only at one call per second.
            if(countTimeout++>6){
                countTimeout=0;
                isTimeout=countHeartbeat==0;
                countHeartbeat=0;
            }
            speed=rateTotal;
            rateTotal=0;
            connectTimeLen+=1000L;
            return speed;
        }
        public final void readTimeDelayUs(){
            // Stores NetLink.getTimeDelayUs(host, 800) in timePesponse. CliThreadAbstract's
            // heartbeat sends this value, replaced by 0xfffff when it exceeds 20 bits.
            timePesponse=NetLink.getTimeDelayUs(host, 800);
        }
        public final boolean isTimeout(){
            return isTimeout;
        }
        public final void write(int type, int index)
            throws IOException{
            serWrite.write(type, index);
        }
        public final void write(int type, int index, ListFast.ListByte bl)
            throws IOException{
            // Sends only the first size() bytes of the list's backing array.
            serWrite.write(type, index, bl.getArray(), 0, bl.size());
        }
        public final void write(int type, int index, byte[] ba)
            throws IOException{
            serWrite.write(type, index, ba, 0, ba.length);
        }
        public final void write(int type, int index, byte[] ba, int off, int len)
            throws IOException{
            serWrite.write(type, index, ba, off, len);
        }
        public final void write(int type, int index, int ...da)
            throws IOException{
            serWrite.write(type, index, da);
        }
        /**
         * Compresses the ints with ListFast.toByteArrayComp and sends them as a byte payload. The
         * dataType overload inserts its value at position 0 of da, which changes the caller's
         * list.
         */
        public final void writeComp(int type, int index, ListFast.ListInt da)
            throws IOException{
            write(type, index, ListFast.toByteArrayComp(da));
        }
        public final void writeComp(int type, int index, int dataType, ListFast.ListInt da)
            throws IOException{
            da.insert(0, dataType);
            write(type, index, ListFast.toByteArrayComp(da));
        }
        public final void writeComp(int type, int index, int ...da)
            throws IOException{
            write(type, index, ListFast.toByteArrayComp(da));
        }
        /**
         * Sends s as a type_message frame.
         */
        public final void write(int index, String s)
            throws IOException{
            write(type_message, index, s);
        }
        public final void write(int type, int index, String s)
            throws IOException{
            serWrite.write(type, index, s);
        }
        /**
         * Encodes the strings with toByteArray2. The byte writer splits an encoding longer than
         * 1280 bytes into several frames of the same type and index.
         */
        public final void write(int type, int index, String ...sa)
            throws IOException{
            serWrite.write(type, index, SocketUtil.toByteArray2(sa));
        }
        public final void write(int type, int index, int iden, String s1, String s2)
            throws IOException{
            // Only type_EditAdmin is allowed; any other type is reported through excIndexO.
            if(type_EditAdmin!=type)
                StringUtil.excIndexO(new StringBuilder("只允许发送信息 type=").append(type).toString());
            serWrite.write(type, index, SocketUtil.toByteArray2(iden, new String[]{s1, s2}));
        }
        /** 重复发送,直到状态statSet被设置或次数用完 */
        public boolean sendAndWaitStateChange(int statSet, int type, int tryCount, int waitTime, String ...sa){
            // Exactly two strings are expected. stateEditErr is added to statSet, those bits are
            // cleared, and the strings are resent every waitTime ms until another thread sets one
            // of the bits or tryCount runs out. A true result may therefore mean stateEditErr,
            // which callers must check. statSet must contain only high bits, because clrState(int)
            // rejects low ones without clearing. Example: tryCount 3 and waitTime 500 send at most
            // three times over about 1.5 s.
            if(sa==null||sa.length!=2)
                StringUtil.excIndexO("目前只能支持2个字符串发送. 多字符串,请合并后再发送.");
            clrState(statSet|=stateEditErr);
            if(tryCount>=0)
                try{
                    while((state&statSet)==0&&tryCount-->0){
                        write(type, 0, sa);
                        Thread.sleep(waitTime);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            if((state&statSet)!=0)
                return true;
            return false;
        }
        /**
         * A per-index sub-stream kept in webList. closeWeb calls close on each one when the socket
         * closes.
         */
        public interface InputStreamProcessInterface{
            boolean isClosed();
            void pro(int index, byte[] ba, int off, int len)
                throws IOException;
            void close();
        }
    }
    /** 接入的客户端, 定时发送心跳 */
    public abstract static class CliThreadAbstract extends ReadSocketLineData implements Runnable{
        private long timerLast;
        private final ScheduledExecutorService scheduledThreadPool;
        private long keySendL;
        private long keySendH;
        public CliThreadAbstract(String name, boolean isPrint)
            throws IOException{
            this(name, null, isPrint);
        }
        public CliThreadAbstract(String name, Socket socket)
            throws IOException{
            this(name, socket, true);
        }
        public CliThreadAbstract(String name, Socket socket, boolean isPrint)
            throws IOException{
            super(name, readBufSize);
            this.isPrint=isPrint;
            // An accepted socket gets an 8192-byte read buffer (6 KB is below the floor) and a
            // 16384-byte write buffer.
            if(socket!=null)
                super.set(socket, 6, 16);
            timerLast=System.currentTimeMillis();
            // timeStartSend is set here, so received heartbeats are compared with indexHeartbeat
            // instead of going to proHeartbeat, which read() calls only while the field is 0.
            timeStartSend=System.nanoTime();
            if(socketRemote==null){
                if(isPrint)
                    System.out.println(new StringBuilder("接入客户端 '").append(name).append("' 无连接")
                            .append(ds.toString(System.currentTimeMillis())).toString());
            }
            else if(isPrint)
                System.out.println(new StringBuilder("接入客户端 '").append(name).append("'&")
                        .append(host=socketRemote.getInetAddress().getHostAddress()).append(":")
                        .append(port=socketRemote.getPort()).append(ds.toString(System.currentTimeMillis())).toString());
            Runnable runnable=()->{
                // Every run zeroes keySendL and keySendH, so a shutdown confirmation must arrive
                // before the next run, at most 3 s later. A heartbeat is sent when more than 3000
                // ms have passed since the last one. Bits 20-23 carry a rolling four-bit counter,
                // and bits 0-19 carry the response time, replaced by 0xfffff when it doesn't fit.
                long t=System.currentTimeMillis();
                keySendL=0L;
                keySendH=0L;
                if(t-timerLast>3000L){
                    if(socketRemote!=null)
                        try{
                            timer();
                            if(isClose())
                                closeAll();
                            else{
                                super.serWrite.writeHeartbeat((++indexHeartbeat&0xf)<<20
                                        |((timePesponse&~0xfffff)!=0?0xfffff:timePesponse));
                                timeStartSend=System.nanoTime();
                            }
                        }catch(Exception e1){
                            e1.printStackTrace();
                            // A failed heartbeat write marks the connection closed and shuts
                            // everything down, the scheduler included.
                            setClose();
                            closeAll();
                        }
                    timerLast=t;
                }
            };
            scheduledThreadPool=Executors.newScheduledThreadPool(1);
            // The first run comes after 6 s, then one every 3 s. The strict 3000 ms check above
            // skips a run that fires slightly early.
            scheduledThreadPool.scheduleAtFixedRate(runnable, 6000L, 3000L, TimeUnit.MILLISECONDS);
        }
        protected void timer(){}
        @Override
        public void closeAll(){
            // Returns early once the connection is gone and the scheduler is already shut down, so
            // repeated calls print and close only once.
            if(!super.isConnect()&&scheduledThreadPool.isShutdown())
                return;
            scheduledThreadPool.shutdown();
            if(isPrint)
                System.out.println(new StringBuilder("关闭客户端 '").append(name).append("'&").append(host).append(":").append(port)
                        .append(ds.toString(System.currentTimeMillis())).append("\n").toString());
            super.closeAll();
        }
        @Override
        public final void run(){
            // startThread() ends in the overridden startThread(int), which reads until the
            // connection ends. All state is then cleared.
            startThread();
            clrState();
        }
        @Override
        public void startThread(int stateSet){
            // Ignores stateSet and blocks in receiveOnly on the calling thread.
            receiveOnly();
        }
        /** 处理本机发来的关闭服务器的指令, 两次确认后退出 */
        protected final void receiveClose(byte[] baRead, int off, int len)
            throws IOException{
            // Only frames from a loopback address count. Step one: a 16-byte payload that passes
            // eqKey4 makes the server reply with four ints drawn after seeding the generator with
            // the current millisecond. Step two: a 24-byte payload equal to getKey6 of those four
            // ints makes it send two fixed ints, close and exit. A 24-byte payload with no pending
            // key is ignored.
            if(len!=0&&socketRemote.getInetAddress().isLoopbackAddress()){
                if(len==16){
                    if(SocketUtil.eqKey4(baRead, off)){
                        if(isPrint)
                            System.out.println(new StringBuilder("'").append(name).append("'接收到关闭服务器指令,再次确认").toString());
                        MathUtil.random.setSeed(keySendL=System.currentTimeMillis());
                        keySendH=MathUtil.random.nextLong();
                        super.serWrite.write(type_close, 0,
                                new int[]{(int)(keySendL>>>32), (int)keySendL, (int)(keySendH>>>32), (int)keySendH});
                    }
                }
                else if(len==24&&keySendL!=0L&&keySendH!=0L){
                    int[] keyA=FileUtil.readIntArray(6, baRead, off);
                    int[] ta={(int)(keySendL>>>32), (int)keySendL, (int)(keySendH>>>32), (int)keySendH};
                    if(SocketUtil.eqKey6(keyA, ta)){
                        if(isPrint)
                            System.out.println(new StringBuilder("'").append(name).append("'接收到关闭服务器指令确认,准备关闭...")
                                    .append(ds.toString(System.currentTimeMillis())).toString());
                        // Sends the two fixed ints sendClose's handler waits for before the server
                        // exits.
                        super.serWrite.write(type_close, 0, new int[]{-861226036, -576009063});
                        exit();
                    }
                }
            }
        }
        /**
         * Closes everything and then ends the whole JVM with status 0.
         */
        protected void exit(){
            closeAll();
            System.exit(0);
        }
    }
    /** 向已运行的服务器发送关闭指令 */
    public final static void sendClose(String host, int port){
        // Drives the other side of receiveClose. An anonymous ReadSocketLineData connects once
        // without retrying, because startThread(0) keeps neither stateTryCnt nor stateEnable. It
        // answers the 16-byte challenge with getKey6 and closes on the two fixed ints.
        System.out.println(new StringBuilder("已有服务器在运行,尝试关闭: ").append(host).append(":").append(port).toString());
        if(!NetLink.check(host, port))
            return;
        ReadSocketLineData rsld=new ReadSocketLineData("xx"){
            @Override
            protected void pro(int type, int indexPth, byte[] baRead, int off, int len){
                try{
                    if(type==type_close&&indexPth==0){
                        if(len==16){
                            System.out.println(" 正在关闭现有服务器.");
                            try{
                                // Replies with six ints (24 bytes), the length receiveClose's
                                // second step expects.
                                write(type_close, 0, SocketUtil.getKey6(baRead, off));
                                ThreadUtil.sleepTry(5L);
                            }catch(IOException e){
                                e.printStackTrace();
                            }
                        }
                        else if(len==8&&-861226036==FileUtil.readInt(baRead, off)&&-576009063==FileUtil.readInt(baRead, off+4)){
                            System.out.println(" 关闭现有服务器成功.");
                            closeAll();
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
        try{
            rsld.set(host, port);
            rsld.startThread(0);
            // Waits in 30 ms steps until the client is connected or its thread has ended, which
            // happens when connecting failed.
            while((rsld.state&stateCnt)==0&&rsld.thread!=null)
                Thread.sleep(30L);
            if((rsld.state&stateCnt)!=0){
                // Sends up to six fresh getrandomKey4 keys, 30 ms apart, while connected. pro
                // closes the connection when the final reply arrives, which ends this loop.
                int count=6;
                System.out.println(" 启动指令线程成功.");
                while((rsld.state&stateCnt)!=0&&count--!=0){
                    rsld.write(type_close, 0, getrandomKey4());
                    Thread.sleep(30L);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        rsld.closeAll();
    }
    /**
     * Writes frames straight into BufferedOutputStream's protected buf and count while locking on
     * buf. A frame whose bytes don't fit first empties the buffer through flushBufferF.
     */
    public final static class ByteLineOutputStream
        extends BufferedOutputStream{
        /** 缓存的大小 */
        final int size;
        /**
         * Logical closed flag set by setClose. The underlying stream stays open.
         */
        private boolean isClose;
        public ByteLineOutputStream(Socket socket)
            throws IOException{
            this(socket, 8192);
        }
        public ByteLineOutputStream(Socket socket, int sizeBuf)
            throws IOException{
            this(socket.getOutputStream(), sizeBuf);
        }
        /** 默认的缓存大小是8k, 写入文件的输出流 */
        public ByteLineOutputStream(String file)
            throws FileNotFoundException{
            this(new File(file));
        }
        public ByteLineOutputStream(String file, int sizeBuf)
            throws IOException{
            this(new File(file), sizeBuf);
        }
        public ByteLineOutputStream(File file)
            throws FileNotFoundException{
            this(new FileOutputStream(file, false), 8192);
        }
        public ByteLineOutputStream(File file, int sizeBuf)
            throws FileNotFoundException{
            this(new FileOutputStream(file, false), sizeBuf);
        }
        public ByteLineOutputStream(OutputStream out, int sizeBuf){
            super(out, sizeBuf);
            // The buffer must exceed 64 bytes. Above 0xfff7 only a trace is printed.
            if(sizeBuf<=64)
                StringUtil.excIndexO(new StringBuilder("输出流的缓存长度").append(sizeBuf).append("的范围需大于64.").toString());
            if(sizeBuf>0xfff7)
                StringUtil.printStackTrace(new StringBuilder("输出流的缓存长度").append(sizeBuf).append("建议<= ").append(0xfff7).toString());
            this.size=this.buf.length;
        }
        /**
         * Has no bounds check of its own. Callers first make sure the bytes fit in the buffer.
         */
        private final void write4(final int v)
            throws IOException{
            buf[count++]=(byte)(v>>>24);
            buf[count++]=(byte)(v>>>16);
            buf[count++]=(byte)(v>>>8);
            buf[count++]=(byte)(v);
        }
        private final void write3(final int v)
            throws IOException{
            // The index field is 24 bits. Wider values are reported through excIndexO before the
            // low three bytes are written.
            if((v&0xff000000)!=0)
                StringUtil.excIndexO(new StringBuilder("值的内容长度超出了24位0x").append(StringUtil.toHex(v)).toString());
            buf[count++]=(byte)(v>>>16);
            buf[count++]=(byte)(v>>>8);
            buf[count++]=(byte)(v);
        }
        private final void write2(final int v)
            throws IOException{
            if((v&0xffff0000)!=0)
                StringUtil.excIndexO(new StringBuilder("值的内容长度超出了16位0x").append(StringUtil.toHex(v)).toString());
            buf[count++]=(byte)(v>>>8);
            buf[count++]=(byte)(v);
        }
        /** 发送类型type的字符串,index提供编号位置 */
        public void write(final int type, int index, String s)
            throws IOException{
            // Uses the UTF-8 bytes. An empty string produces an empty command frame through the
            // len<=0 branch.
            byte[] ba=s.getBytes("utf-8");
            write(type, index, ba, 0, ba.length);
        }
        /** 发送类型type的内容,index提供编号位置 */
        public void write(final int type, int index, byte[] ba)
            throws IOException{
            write(type, index, ba, 0, ba==null?0:ba.length);
        }
        /** 发送类型type的内容,index提供编号位置 */
        public void write(final int type, int index, byte[] ba, int off, int len)
            throws IOException{
        	// Only this byte-payload write checks isClose. The command, int and heartbeat writers
        	// don't.
        	if(isClose) {
        		StringUtil.printStackTrace("连接已经关闭 ");
        		return;
        	}
            int lenData;
            // The type byte carries 0x60 in its high bits, which is how read() recognises frame
            // starts.
            int typed=(type|0x60);
            if(len>0)
                synchronized(buf){
                    // Splits the payload into frames of at most 1280 bytes, and at most what fits
                    // after the 6 remaining header and trailer bytes. The buffer is emptied first
                    // when fewer than 100 bytes are left. Example: 3000 bytes in a 6144-byte
                    // buffer go out as frames carrying 1280, 1280 and 440 bytes, each 8 bytes
                    // larger on the wire.
                    while(len!=0){
                        if(count+100>=size)
                            flushBufferF();
                        buf[count++]=(byte)typed;
                        buf[count++]=(byte)(~typed);
                        lenData=MathUtil.min(1280, MathUtil.min(size-count-6, len));
                        write2(lenData+4);
                        write3(index);
                        System.arraycopy(ba, off, buf, count, lenData);
                        count+=lenData;
                        buf[count++]=(byte)typed;
                        len-=lenData;
                        off+=lenData;
                    }
                    // super.flush() writes out the buffer and flushes the stream once per call,
                    // not once per frame.
                    super.flush();
                }
            else
                write(type, index);
        }
        /** 写入字符 */
        public final static void write(OutputStream os, int type, int index, char code)
            throws IOException{
            // Builds a complete 10-byte frame (length field 6: index 3, code 2, trailer 1) and
            // writes it in one call. Locking on os keeps concurrent frames from interleaving.
            synchronized(os){
                byte[] ba=new byte[10];
                int v=(type|0x60);
                ba[0]=(byte)v;
                ba[1]=(byte)~v;
                FileUtil.put(ba, 2, (char)0x6);
                ba[4]=(byte)(index>>>16);
                FileUtil.put(ba, 5, (char)index);
                FileUtil.put(ba, 7, code);
                ba[9]=(byte)v;
                os.write(ba);
                os.flush();
            }
        }
        /** 写入数组 */
        public final static void write(OutputStream os, int type, int index, int ...da)
            throws IOException{
            ListFast.ListByte baList=ListFast.toByteArrayComp(da);
            write(os, type, index, baList.getArray(), 0, baList.size());
        }
        /** 写入内容 */
        public final static void write(DataOutput os, int type, int index, byte[] ba)
            throws IOException{
            write(new FileUtil.Output(os), type, index, ba, 0, ba.length);
        }
        public final static void write(DataOutput os, int type, int index, byte[] ba, int off, int len)
            throws IOException{
            write(new FileUtil.Output(os), type, index, ba, off, len);
        }
        /** 写入内容 */
        public final static void write(OutputStream os, int type, int index, byte[] ba)
            throws IOException{
            write(os, type, index, ba, 0, ba.length);
        }
        /** 写入内容 */
        public final static void write(OutputStream os, int type, int index, byte[] baD, int off, int len)
            throws IOException{
            synchronized(os){
                // The payload is limited to 1270 bytes. The 7-byte header, the payload and the
                // trailing type byte are all written under the lock on os.
                if(len>MathUtil.min(0xffffe1, 1270))
                    StringUtil.excIndexO(new StringBuilder("暂不支持写入int[]长度>").append((MathUtil.min(0xffffe1, 1280)-8)/8).toString());
                byte[] ba=new byte[2+3+2];
                int v=(type|0x60);
                ba[0]=(byte)v;
                ba[1]=(byte)~v;
                FileUtil.put(ba, 2, (char)(4+len));
                ba[4]=(byte)(index>>>16);
                FileUtil.put(ba, 5, (char)index);
                os.write(ba);
                if(len!=0)
                    os.write(baD, off, len);
                os.write((byte)v);
                os.flush();
            }
        }
        /** 写入字符串 */
        public final static void write(OutputStream os, int type, int index, String ...code)
            throws IOException{
            // The encoded strings must fit in 1270 bytes, the limit of the byte writer it calls.
            byte[] baStr=SocketUtil.toByteArray2(code);
            if(baStr.length>1270)
                StringUtil.excIndexO(new StringBuilder("String[]的长度").append(baStr.length).append(" 需<= ").append(1270).toString());
            synchronized(os){
                write(os, type, index, baStr);
            }
        }
        /** 发送命令 */
        public final void write(final int type, int index)
            throws IOException{
            // An empty command frame: 8 bytes with length field 4 and no payload.
            synchronized(buf){
                if(count+8>size)
                    flushBufferF();
                int typed=(type|0x60);
                buf[count++]=(byte)typed;
                buf[count++]=(byte)(~typed);
                write2(4);
                write3(index);
                buf[count++]=(byte)typed;
                super.flush();
            }
        }
        /** 发送类型type的内容,index提供编号位置, 发送数组 */
        public final void write(final int type, int index, int ...da)
            throws IOException{
            synchronized(buf){
                int n=da.length;
                // Each int takes 4 bytes, high first, so the length field is 4n+4 and the frame is
                // 4n+8 bytes. The 1280 cap allows at most 319 ints. Example: two ints give length
                // 12 and a 16-byte frame.
                int lenData=4*n+4;
                if(lenData>MathUtil.min(0xffffe1, 1280)){
                    StringUtil.excIndexO(new StringBuilder("暂不支持写入int[]长度>").append((MathUtil.min(0xffffe1, 1280)-8)/8).toString());
                }
                if(count+lenData+8>size)
                    flushBufferF();
                int typed=(type|0x60);
                buf[count++]=(byte)typed;
                buf[count++]=(byte)(~typed);
                write2(lenData);
                write3(index);
                for(int i=0;i!=n;i++)
                    write4(da[i]);
                buf[count++]=(byte)typed;
                super.flush();
            }
        }
        /** 写入缓存,不立即发送 */
        public final void writeBuff(int type, int index, int ...da)
            throws IOException{
            // Builds the same frame as write(int,int,int...), but leaves it in the buffer until a
            // later flushing write sends it.
            synchronized(buf){
                int n=da.length;
                int lenData=4*n+4;
                if(lenData>MathUtil.min(0xffffe1, 1280))
                    StringUtil.excIndexO(new StringBuilder("暂不支持写入int[]长度>").append((MathUtil.min(0xffffe1, 1280)-8)/8).toString());
                if(count+lenData+8>size)
                    flushBufferF();
                int typed=(type|0x60);
                buf[count++]=(byte)typed;
                buf[count++]=(byte)(~typed);
                write2(lenData);
                write3(index);
                for(int i=0;i!=n;i++)
                    write4(da[i]);
                buf[count++]=(byte)typed;
            }
        }
        /** 发送心跳, 带应答时间和当前时间 */
        public final void writeHeartbeat(int timePesponse)
            throws IOException{
            // Writes a 16-byte frame. The 24-bit index field carries timePesponse, and the payload
            // is the current millisecond as eight bytes, high first.
            synchronized(buf){
                if(count+18>size)
                    flushBufferF();
                int type=type_heartbeat|0x60;
                buf[count++]=(byte)type;
                buf[count++]=(byte)(~type);
                write2(12);
                long t=System.currentTimeMillis();
                write3(timePesponse);
                write4((int)(t>>>32));
                write4((int)t);
                buf[count++]=(byte)type;
                super.flush();
            }
        }
        /** 写入输入流的内容, 每段以0x03,0xfc开始,以0x03结束 */
        public void write(int index, InputStream in)
            throws IOException{
            // Copies the stream in chunks of at most 1180 bytes read directly into the buffer. The
            // 7 header bytes are reserved first, then the chunk is read, and the length (len+4)
            // and index are filled in behind it. The type byte is 0x03, without the 0x60 marker
            // the other writers add. End of stream rewinds count to drop the unused header and
            // returns. A zero-byte read rewinds and tries again. The buffer lock is held until the
            // stream ends.
            synchronized(buf){
                int p, len, lenData;
                while(true){
                    if(count+200>=size)
                        flushBufferF();
                    p=count;
                    buf[count++]=(byte)0x3;
                    buf[count++]=(byte)0xfc;

                    count+=5;
                    if((len=in.read(buf, count, MathUtil.min(1180, size-count-20)))<0){
                        count=p;
                        return;
                    }
                    else if(len==0)
                    {count=p;continue;}
                    lenData=(len+4);
                    p+=2;
                    buf[p++]=(byte)(lenData>>>8);
                    buf[p++]=(byte)(lenData);
                    buf[p++]=(byte)(index>>>16);
                    buf[p++]=(byte)(index>>>8);
                    buf[p++]=(byte)(index);
                    count+=len;
                    buf[count++]=(byte)0x3;
                    super.flush();
                }
            }
        }
        private void flushBufferF()
            throws IOException{
            // Writes the buffered bytes to the underlying stream without flushing it, freeing room
            // for the next frame.
            if(count>0){
                out.write(buf, 0, count);
                count=0;
            }
        }
        public boolean isClose(){
            return isClose;
        }
        public int size(){
            return size;
        }
    }
    /** 生成注册码列表 minTime>60000 */
    public final static ListFast.ListInt newRegCodeArray(File file, int size, int minTime, long maxLastTime){
        // minTime is a duration in seconds and must lie in 60001 to 0x3ffffff. It is stored as
        // minTime<<4 in bits 11-31 of the second int, so its low 7 bits are lost. Example:
        // 31968000 s (370 days) is a multiple of 128 and reads back exactly.
        if(minTime<=60000||minTime>0x3ffffff)
            StringUtil.excIndexO(new StringBuilder("设置有效时长错误 ").append(new StringUtil.StringBuilderSimple(38).appendTime(minTime*1000)).toString());
        long t=System.currentTimeMillis();
        minTime=minTime<<4&0xfffff800;
        StringBuilder sb=new StringBuilder(size*80);
        long t1;
        int ran, ran1;
        String keyUsr, keyPublic;
        int[] keyAsrc;
        int indexSever=0, indexNew, timeEndH, timeEndL;
        List<String> usrRegCodeList=new ArrayList<>(size*8);
        ListFast.ListInt usrPwList=new ListFast.ListInt(size*2);
        ListFast.ListInt publicRigCodeList=new ListFast.ListInt(size*8);
        // For each code, the first three ints hold: the end-time high word; the duration plus
        // index bits 4-14; and the end-time low word, to 1024 ms, plus index bits 0-3. Every 16th
        // code moves the base time 1 s later.
        for(int i=size;i--!=0;){
            indexSever++;
            if((indexSever&0xf)==0)
                t+=1000;
            // The index is 14 bits, so bit 0x4000, which getRegCodeInfo reads as the used flag,
            // starts clear.
            indexNew=indexSever&0x3fff;
            t1=t+maxLastTime;
            timeEndH=(int)(t1>>>32);
            timeEndL=((int)t1)&0xfffffc00|(indexNew&0xf);
            // Shifting an int by 32 leaves it unchanged in Java, so the first element is just
            // timeEndH.
            keyAsrc=new int[]{timeEndH>>>0|timeEndH<<32,
                minTime|((indexNew>>>4)&0x7ff), timeEndL, 0, 0, 0, 0, 0};
            System.out.print(new StringBuilder().append("原始信息").append(StringUtil.toHex(keyAsrc, 0, 3)).toString());
            // Two random ints per code form the user's password pair, kept in usrPwList.
            // getRegCode is called with time 0, so new public records read as unused to
            // isNewUsrCode.
            ran=MathUtil.random.nextInt();
            ran1=MathUtil.random.nextInt();
            usrPwList.add(ran);
            usrPwList.add(ran1);
            keyUsr=getRegCode(keyAsrc, ran, ran1, 0);
            usrRegCodeList.add(keyUsr);
            System.out.print(new StringBuilder().append(" , 用户 ").append(keyUsr).append(" ").append(keyUsr.length()).toString());
            sb.append("注册码").append(keyUsr);
            keyPublic=StringUtil.toChar64(keyAsrc, 0, 7);
            publicRigCodeList.add(keyAsrc, 0, 7);
            System.out.print(new StringBuilder().append(" ,公开 ").append(keyPublic).append(" ").append(keyPublic.length()).toString());
            sb.append(" .公开密匙").append(keyPublic).append(',');
            System.out.println(keyPublic=getRegCodeInfo(keyUsr));
            sb.append("信息").append(keyPublic).append("\r\n");
        }
        int n1=publicRigCodeList.size();
        final int[] ia=publicRigCodeList.getArray();
        int[] da;
        // rigCodeMap is a static, unsynchronized map. It is keyed by the char64 of the first three
        // ints with check bits 0x3f0 cleared, the same key changePublicCode and isMateRegCode
        // build from a user code. In this class only this method fills it, and
        // changePublicCode(int[]) updates its entries in place.
        for(int i=0;i<n1;i+=7){
            da=publicRigCodeList.getArray(i, 3);
            da[2]=da[2]&(~(0x3f0));
            rigCodeMap.put(StringUtil.toChar64(da),
                new int[]{da[0], da[1], da[2], ia[i+3], ia[i+4], ia[i+5], ia[i+6]});
        }
        // Self-test: every generated user code is matched against the map. Then code 2 is renewed
        // five times, 10 ms apart, through both changePublicCode steps.
        usrRegCodeList.forEach(v->{System.out.println(isMateRegCode(v));});
        int n=2;
        String key, usrRegCode=usrRegCodeList.get(n);
        da=usrPwList.getArray(n*2, 2);
        key=StringUtil.toChar64(da);
        int l=5;
        int[] usrcode;
        t=System.currentTimeMillis();
        while(l--!=0){
            System.out.println(StringUtil.toChar64(usrcode=changePublicCode(usrRegCode, key, t+=10)));
            if(usrcode!=null){
                changePublicCode(usrcode);
            }
        }
        System.out.println(sb);
        if(file!=null)
            FileUtil.writeFile(file.toString(), sb.toString(), true);
        // Returns seven ints per code, in generation order.
        return publicRigCodeList;
    }
    /** 公开的注册码信息工具 返回注册码的编号,时长,有效期 */
    public final static String getRegCodeInfo(String keyUsr){
        // Undoes the character substitution getRegCode applied, then reads three fields. The first
        // is a 15-bit number: a 14-bit index plus the 0x4000 used flag. The second is the duration
        // in seconds. The third is the end time, whose low 10 bits are dropped because they hold
        // index and check bits.
        int[] infoIA=StringUtil.getChar64IntArray(StringUtil.interchange(keyUsr, 'L', 'v', 'l', '#'));
        int indexRead=((infoIA[1]&0x7ff)<<4)|(infoIA[2]&0xf);
        long timeLenRead=((((infoIA[1]&0xfffff800)>>>4)&0xffffffffL)*1000L);
        long timeEndRead=(((infoIA[0]<<0|infoIA[0]>>>32)&0xffffffffL)<<32)|(infoIA[2]&0xfffffc00&0xffffffffL);
        final StringUtil.StringBuilderSimple sbs=new StringUtil.StringBuilderSimple(38);
        return new StringBuilder(" ")
                .append(isRegCode4(infoIA)?"是注册码":"是错的码")
                .append((indexRead&0x4000)==0?" 未使用":" 已使用")
                .append(",编号").append(indexRead&0x3fff)
                .append(" 时长").append(sbs.clearR().appendTime(timeLenRead))
                .append(" 有效期").append(StringUtil.dsD.toString(timeEndRead))
                .toString();
    }
    /** 给用户看的注册码信息: 时长(天),有效期 */
    public final static String getRegCodeInfoUsr(String keyUsr){
        // Prints the duration in whole days. Example: 31968000 s prints as 370.
        int[] infoIA=StringUtil.getChar64IntArray(StringUtil.interchange(keyUsr, 'L', 'v', 'l', '#'));
        int indexRead=((infoIA[1]&0x7ff)<<4)|(infoIA[2]&0xf);
        long timeLenRead=((((infoIA[1]&0xfffff800)>>>4)&0xffffffffL)*1000L);
        long timeEndRead=(((infoIA[0]<<0|infoIA[0]>>>32)&0xffffffffL)<<32)|(infoIA[2]&0xfffffc00&0xffffffffL);
        return new StringBuilder("时长").append(timeLenRead/(60*60*24*1000)).append("天, 有效期").append(StringUtil.dsD.toString(timeEndRead)).append(". 请进行注册认证").toString();
    }
    public final static boolean isUsrRegCode(String usrCode){
        // Strings shorter than 5 chars, and any decoding exception, count as invalid.
        if(usrCode==null||usrCode.length()<5)
            return false;
        try{
            return isRegCode4(StringUtil.getChar64IntArray(StringUtil.interchange(usrCode, 'L', 'v', 'l', '#')));
        }catch(Exception e1){}
        return false;
    }
    /**
     * Needs exactly five ints. Bits 4-9 of keyA[2] hold a 6-bit check over keyA[0..3], computed
     * with those bits zeroed, so keyA[4] isn't covered. keyA[2] is restored before returning.
     */
    private final static boolean isRegCode4(int[] keyA){
        if(keyA==null||keyA.length!=5)
            return false;
        int checkCode=keyA[2]&0x3f0;
        keyA[2]&=0xfffffc0f;
        boolean b=((getKey4(keyA)[3]&0x3f0)==checkCode);
        keyA[2]|=checkCode;
        return b;
    }
    /**
     * Uses the same check bits, but computed by folding the first seven ints, the public record
     * form getRegCode produces.
     */
    public final static boolean isRegCode7(int[] keyA){
        if(keyA==null||keyA.length<7)
            return false;
        int checkCode=keyA[2]&0x3f0;
        keyA[2]&=0xfffffc0f;
        boolean b=((getKey4(keyA, 0, 7)[3]&0x3f0)==checkCode);
        keyA[2]|=checkCode;
        return b;
    }
    /** 公开注册码表, 键是前3个整数的char64, 值是7个整数 */
    final static Map<String, int[]> rigCodeMap=new HashMap<>(64);
    /**
     * Header length in bytes. Registration line n starts at 60 + n*lenByteLine.
     */
    final static int sizeFileHeadByte=60;
    /** 用用户密匙更新注册码 */
    public final static int[] changePublicCode(String usrRegCode, String usrKey, long newTime){
        // Renews in two phases. First, the user code must pass isRegCode4 and have a public entry,
        // and regenerating with the password pair and the entry's stored time must reproduce
        // public ints 3 and 4. Second, a fresh record for newTime is built and returned, leaving
        // the map unchanged. usrKey must decode to exactly two ints.
        usrRegCode=StringUtil.interchange(usrRegCode, 'L', 'v', 'l', '#');
        try{
            int[] infoUsrA=StringUtil.getChar64IntArray(usrRegCode);
            if(!isRegCode4(infoUsrA))
                return null;
            infoUsrA[2]&=0xfffffc0f;
            int[] keyUsrA=StringUtil.getChar64IntArray(usrKey);
            if(keyUsrA==null||keyUsrA.length!=2){
                System.out.println(" 用户密匙错误 ");
                return null;
            }
            final int pw1=keyUsrA[0], pw2=keyUsrA[1];
            int[] codePublic=rigCodeMap.get(StringUtil.toChar64(infoUsrA, 0, 3));
            if(codePublic==null||codePublic.length<7){
                System.out.println(new StringBuilder(" 不存在从注册码 ").append(StringUtil.toHex(infoUsrA)));
                return null;
            }
            long lasttime=(((long)codePublic[5])<<32)|(codePublic[6]&0xffffffffL);
            int[] keyAsrc=new int[]{infoUsrA[0], infoUsrA[1], infoUsrA[2]&0xfffffc0f, 0, 0, 0, 0, 0};
            getRegCode(keyAsrc, pw1, pw2, lasttime);
            if(keyAsrc[3]!=codePublic[3]||keyAsrc[4]!=codePublic[4]){
                System.out.println(" 验证码错误");
                return null;
            }
            keyAsrc[3]=0;
            keyAsrc[2]&=0xfffffc0f;
            if(getRegCode(keyAsrc, pw1, pw2, newTime)==null)
                return null;
            return keyAsrc;
        }catch(Exception e1){
            e1.printStackTrace();
        }
        return null;
    }
    /** 用较新的用户码更新公开注册码表, 返回1已更新,0不是更新的,-1错误 */
    public final static int changePublicCode(int[] usrCode){
        // Validates a seven-int record and clears its check bits in the caller's array. Ints 3-6
        // are copied into the map entry only when the record's time is strictly later. Returns 1
        // when updated, 0 when not newer, and -1 when invalid or unknown.
        if(!isRegCode7(usrCode)){
            System.out.println(" 更新用户信息: 数据错误 ");
            return -1;
        }
        usrCode[2]&=0xfffffc0f;
        String key=StringUtil.toChar64(usrCode, 0, 3);
        int[] codePublic=rigCodeMap.get(key);
        if(codePublic==null||codePublic.length<7){
            System.out.println(new StringBuilder(" 不存在从注册码 ").append(StringUtil.toHex(usrCode)));
            return -1;
        }
        long lasttime=(((long)codePublic[5])<<32)|(codePublic[6]&0xffffffffL);
        long newTime=(((long)usrCode[5])<<32)|(usrCode[6]&0xffffffffL);
        if(newTime<=lasttime)
            return 0;
        System.arraycopy(usrCode, 3, codePublic, 3, 4);
        System.out.println(new StringBuilder(" 更新 ").append(StringUtil.toChar64(usrCode, 0, 3)).append(" ")
            .append(StringUtil.dsS3.toString(lasttime)).append(" -> ")
            .append(StringUtil.dsS3.toString(newTime)));
        return 1;
    }
    public final static boolean isEmptyUsrCode(int[] codeA){
        // Null, fewer than 9 ints, or a zero time in slots 5 and 6 all count as empty.
        if(codeA!=null&&codeA.length>=9&&(codeA[5]!=0||codeA[6]!=0))
            return false;
        return true;
    }
    public final static boolean isNewUsrCode(int[] codeA){
        // A zero time means the record was never renewed, which is how newRegCodeArray leaves it.
        if(codeA[5]==0&&codeA[6]==0)
            return true;
        return false;
    }
    public final static boolean isNewUsrCode(int[] codeA, int off){
        if(codeA[off+5]==0&&codeA[off+6]==0)
            return true;
        return false;
    }
    public final static long getRegTime(int[] codeA, int off){
        // Slots 5 and 6 are the high and low halves of the last renewal time, with the low half
        // read unsigned.
        return (((long)codeA[off+5])<<32)|(codeA[off+6]&0xffffffffL);
    }
    public final static int[] getRegCodePublic(String regCodePublic){
        // Public codes are plain char64 text, without the character substitution user codes get.
        return StringUtil.getChar64IntArray(regCodePublic);
    }
    public final static int[] getRegCodeUsr(String regCodeUsr){
        if(regCodeUsr==null||regCodeUsr.isEmpty())
            return null;
        return StringUtil.getChar64IntArray(StringUtil.interchange(regCodeUsr, 'L', 'v', 'l', '#'));
    }
    /** 由keyAsrc的前3个整数生成用户注册码, keyAsrc[3]到[6]写入公开信息 */
    private final static String getRegCode(int[] keyAsrc, int pw1, int pw2, long newTime){
        // Phase one builds the user code. Three getKey4 rounds over ints 0-3, mixed with the
        // password pair and newTime, give ints 3 and 4. A check over ints 0-3 goes into bits 4-9
        // of int 2, and ints 0-4 become the text. Phase two makes keyAsrc the public record: three
        // rounds over those user ints 0-3 give ints 3 and 4, newTime fills 5 and 6, and the check
        // bits are recomputed over all seven ints.
        keyAsrc[3]=0;
        keyAsrc[2]&=0xfffffc0f;
        int[] ka=keyAsrc;
        for(int j=3;j--!=0;)
            ka=getKey4(ka);
        int[] keyCliA={pw1, pw2, (int)(newTime>>>32), (int)newTime};
        ka=getKey4(ka, keyCliA);
        keyAsrc[3]=ka[1];
        keyAsrc[4]=ka[3];
        keyAsrc[2]=keyAsrc[2]&0xfffffc0f|(getKey4(keyAsrc)[3]&0x3f0);
        String keyUsr=StringUtil.interchange(StringUtil.toChar64(keyAsrc, 0, 5), 'L', 'v', 'l', '#');
        keyAsrc[2]&=0xfffffc0f;
        ka=getKey4(keyAsrc);
        for(int j=2;j--!=0;)
            ka=getKey4(ka);
        keyAsrc[3]=ka[2];
        keyAsrc[4]=ka[3];
        keyAsrc[5]=(((int)(newTime>>>32)));
        keyAsrc[6]=((int)newTime);
        keyAsrc[2]=keyAsrc[2]&0xfffffc0f|(getKey4(keyAsrc, 0, 7)[3]&0x3f0);
        return keyUsr;
    }
    /**
     * Private variant used by newRegCodeArray's self-test. A decoding exception counts as no
     * match.
     */
    private final static boolean isMateRegCode(String keyUsr){
        String keyUsr1=StringUtil.interchange(keyUsr, 'L', 'v', 'l', '#');
        try{
            int[] infoUsrA=StringUtil.getChar64IntArray(keyUsr1);
            if(!isRegCode4(infoUsrA))
                return false;
            infoUsrA[2]&=0xfffffc0f;
            int[] codePublic=rigCodeMap.get(StringUtil.toChar64(infoUsrA, 0, 3));
            if(codePublic==null)
                return false;
            return isMateRegCodeF(infoUsrA, codePublic);
        }catch(Exception e1){
            e1.printStackTrace();
        }
        return false;
    }
    /**
     * Clears codeUsr's check bits in place after verifying them.
     */
    public final static boolean isMateRegCode(int[] codeUsr, int[] codePublic){
        if(!isRegCode4(codeUsr))
            return false;
        codeUsr[2]&=0xfffffc0f;
        return isMateRegCodeF(codeUsr, codePublic);
    }
    /**
     * Repeats getRegCode's phase two on ints 0-3 of the user code. A match with public ints 3 and
     * 4 ties the code to its record without needing the password.
     */
    public final static boolean isMateRegCodeF(int[] codeUsr, int[] codePublic){
        codeUsr[2]&=0xfffffc0f;
        int[] ka=getKey4(codeUsr);
        for(int j=2;j--!=0;)
            ka=getKey4(ka);
        if(codePublic[3]!=ka[2]||codePublic[4]!=ka[3])
            return false;
        return true;
    }
    /** 文件头60字节: [0]=5, [1]文件类型, [2]写入时间8字节, 最后4字节是校验码 */
    public final static void writeFileHead(int fileType, BufferedOutputStream bos)
        throws IOException{
        // Byte 1 holds fileType and bytes 2-9 the write time. Bytes 56-59 get the digest of bytes
        // 0-55, which checkFileHead verifies.
        final byte[] baRHead=new byte[60];
        baRHead[0]=5;
        baRHead[1]=(byte)fileType;
        FileUtil.put(baRHead, 2, System.currentTimeMillis());
        FileUtil.put(baRHead, 10, 0);
        putKey4(baRHead, 0, 56);
        bos.write(baRHead);
    }
    public final static boolean createEmptyDataFile(int lenByteLine, String f, int size, int fileType){
        return createEmptyDataFile(lenByteLine, new File(f), size, fileType);
    }
    /** 创建空的中转服务器的本地同步文件或空注册码文件 */
    public final static boolean createEmptyDataFile(int lenByteLine, File file, int size, int fileType){
        // Writes the header, then size lines. Every 30th line is a batch line (type 7) holding the
        // time, the number of address lines in its batch, and the digest of the 29 preceding lines
        // at bytes 13-16. The other lines are filler: type 12, random bytes, and 12 again at
        // lenByteLine-5. An existing file is truncated and overwritten.
        if(size%30!=0)
            StringUtil.excIndexO(new StringBuilder("行数").append(size).append(" 需是30的倍数.").toString());
        if(lenByteLine<23)
            StringUtil.excIndexO(new StringBuilder("每行的byte数至少>=23. lenByteLine=").append(lenByteLine).toString());
        int i=1;
        byte[] baW=new byte[lenByteLine];
        final ListFast.ListByte bl30=new ListFast.ListByte(lenByteLine*30);
        // nAdd is the number of seed address lines a server-type file receives.
        int countIpv=2, countC=0, nAdd=countIpv;
        // 设置 relay.seeds=host:port[,host:port] 代替内置的种子服务器
        final String[] seeds=System.getProperty("relay.seeds")==null?null:System.getProperty("relay.seeds").split(",");
        if(!file.exists())
            try{
                FileUtil.createNewFile(file);
            }catch(IOException e1){
                e1.printStackTrace();
                return false;
            }
        try(BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(file), 512*1024);){
            writeFileHead(fileType, bos);
            while(i<=size){
                if(i%30==0){
                    baW[0]=7;
                    FileUtil.put(baW, 1, System.currentTimeMillis());
                    // countC counts the seed lines of this batch and is reset after the batch line
                    // is written.
                    FileUtil.put(baW, 9, countC);
                    getKey4(bl30.getArray(), 0, bl30.size(), baW, 13);
                    putKey4(baW, 0, lenByteLine-4);
                    bos.write(baW);
                    bl30.clear();
                    countC=0;
                }
                else{
                    if(i%(size/nAdd)!=size/nAdd-3||fileType!=fileType_sever){
                        baW[0]=12;
                        for(int n=lenByteLine-5, p1=1;p1<n;)
                            baW[p1++]=(byte)MathUtil.random.nextInt();
                        baW[lenByteLine-5]=12;
                        putKey4(baW, 0, lenByteLine-4);
                    }
                    else
                    {
                        countC++;
                        if(seeds!=null){
                            // countIpv counts down from 2 to 1 to 0, so seeds are used from the
                            // end of the list, and a single seed fills both lines. Each entry's
                            // port is the text after its first colon.
                            String seed=seeds[--countIpv%seeds.length].trim();
                            writeIpv4Port(baW, NetLink.toPortIpv(NetLink.readIpv4(seed), Integer.parseInt(seed.substring(seed.indexOf(':')+1))), System.currentTimeMillis());
                        }
                        else if(--countIpv==1)
                            writeIpv4PortNeg(baW, System.currentTimeMillis(), (char)8990,
                                3939, 0x21f, 0x4c0, 3886);
                        else if(countIpv==0)
                            writeIpv4PortNeg(baW, System.currentTimeMillis(), (char)8990,
                                3930, 0x4fc, 0x2fd, 1721);
                    }
                    // Every non-batch line joins bl30, so the batch digest covers all 29 lines.
                    bl30.add(baW);
                    bos.write(baW);
                }
                i++;
            }
            bos.flush();
        }catch(IOException e){
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /** 校验每行最后4字节的校验码 */
    public final static boolean isLineCheck(int lenByteLine, byte[] ba, final int iStart){
        // The last four bytes of the line hold the digest of the bytes before them.
        return eqKey4(ba, iStart, lenByteLine-4);
    }
    /** 在每行最后4字节写入校验码 */
    private final static void addLineCheckCode(int lenByteLine, byte[] ba){
        getKey4(ba, 0, lenByteLine-4, ba, lenByteLine-4);
    }
    /** 向文件中写入有变化的注册码, -1表示文件错误 */
    public final static int writeRegCodeFile(int lenByteLine, File file,
        int sizeMax, int fileType, HashMap<Integer, int[]> regCodeList){
        // Updates lines in place. Each map key is a line number counted from the header, with
        // batch lines included in the count. A line is rewritten only when it isn't a valid data
        // line or differs from the entry. Entries with an out-of-range key, fewer than 9 ints or a
        // bad end digest are removed from the caller's map. Returns 0 on completion and -1 on an
        // exception.
        try{
            if(!file.exists()){
                createEmptyDataFile(lenByteLine, file.toString(), sizeMax, fileType);
            }
            final HashSet<Integer> indexChangeBatchArray=new HashSet<>(128);
            int co=0;
            try(RandomAccessFile raf=new RandomAccessFile(file, "rw");){
                long lenFile=raf.length();
                if(lenFile<sizeFileHeadByte+lenByteLine*sizeMax)
                    StringUtil.printStackTrace(new StringBuilder("文件内容长度错误. 现有").append(lenFile).append(",目标").append(sizeFileHeadByte+lenByteLine*sizeMax).append(". 创建空文件.").toString());
                else if(!checkFileHead(fileType, raf)){
                    System.out.println(new StringBuilder("读文件的信息错误. 新建空文件 ").append(file.getName()).toString());
                    createEmptyDataFile(lenByteLine, file.toString(), sizeMax, fileType);
                }
                int line=0, cwr=0, len, index;
                byte[] baR=new byte[lenByteLine];
                int[] rcFile;
                long p;
                System.out.println(new StringBuilder("写入文件").append(regCodeList.size()).append(" '")
                        .append(file.getName()).append("' lenFile=").append(lenFile>>>10).append("kb.").toString());
                // The map's lock is held for the whole pass, because iterator.remove may change
                // the map while the file is written.
                synchronized(regCodeList){
                    for(Iterator<Map.Entry<Integer, int[]>> iterator=regCodeList.entrySet().iterator();iterator.hasNext();){
                        Map.Entry<Integer, int[]> emty=iterator.next();
                        index=emty.getKey();
                        int[] codeA=emty.getValue();
                        line++;
                        if(index<0||index>=sizeMax)
                        {StringUtil.printStackTrace(new StringBuilder("输入的注册码的编号").append(index).append(" 溢出, sizeMax=").append(sizeMax).toString());iterator.remove();continue;}
                        if(codeA==null||codeA.length<9){
                            StringUtil.printStackTrace(new StringBuilder(String.valueOf(line)).append(codeA==null?" 输入的注册码是null":new StringBuilder(" 输入的注册码的长度错误len=").append(codeA.length).toString()).toString());
                            iterator.remove();continue;
                        }
                        if(!isCheckCodeEnd(codeA)){
                            StringUtil.printStackTrace(new StringBuilder(String.valueOf(line)).append(" 注册码的验证码错误.len=").append(codeA.length).toString());
                            iterator.remove();continue;
                        }
                        p=sizeFileHeadByte+((long)index)*lenByteLine;
                        raf.seek(p);
                        if((len=raf.read(baR, 0, lenByteLine))!=lenByteLine){StringUtil.printStackTrace(new StringBuilder(String.valueOf(index)).append(" 读文件数据错误 长度").append(len).append(",不足").append(lenByteLine).toString());continue;}
                        boolean isW=false;
                        // A type byte other than 3 means the line holds no code, so it is written.
                        if((baR[0]&0xff)!=3){isW=true;}
                        else{
                            if(!isLineCheck(lenByteLine, baR, 0)){
                                isW=true;
                                System.out.println(new StringBuilder(String.valueOf(index)).append(" 原文件的校验码错误 ").append(len));
                            }
                            else if((rcFile=readFileRegCode(index, lenByteLine, baR, 0))==null){
                                isW=true;
                            }
                            else if(rcFile.length!=codeA.length||!ListFast.eqD(rcFile, codeA))
                            {isW=true;}
                        }
                        if(isW){
                            //需要更新的注册码
                            writeFileRegCode(baR, index, codeA);
                            raf.seek(p);
                            raf.write(baR);
                            indexChangeBatchArray.add(index/30);
                            cwr++;
                        }
                    }
                }
            }catch(IOException e){
                e.printStackTrace();
                return -1;
            }
            return co;
        }catch(Exception e){
            e.printStackTrace();
            return -1;
        }
    }
    /** 写入服务器地址, -1表示文件不存在或文件输出错误 */
    public final static int writeSeverPortIpvFile(int lenByteLine, File file, int sizeMax, int fileType,
        HashMap<Long, Long> synSeverList, boolean isAppend){
        // A missing file is created empty and -1 is returned. The map is copied under its lock, so
        // the file I/O runs without holding the lock. In append mode every entry goes at the end.
        // Otherwise each entry tries up to sizeMax random lines (the index+index/30 term adds one
        // line per 30) and overwrites the first empty one, type 12. If no empty line is found, the
        // entry isn't written.
        try{
            if(!file.exists()){createEmptyDataFile(lenByteLine, file.toString(), sizeMax, fileType);return -1;}
            try(RandomAccessFile raf=new RandomAccessFile(file, "rw");){
                long lenFile=raf.length();
                if(!checkFileHead(fileType, raf))
                    createEmptyDataFile(lenByteLine, file.toString(), sizeMax, fileType);
                if(isAppend){
                    raf.seek(lenFile);
                }
                if(synSeverList.isEmpty())
                    return 0;
                final HashMap<Long, Long> copyList;
                synchronized(synSeverList){
                    if(synSeverList.isEmpty())
                        return 0;
                    copyList=new HashMap<>(synSeverList);
                }
                int line=0, indexIpv;
                byte[] baW=new byte[lenByteLine], baR=new byte[lenByteLine];
                long portIpv4, p;
                for(Iterator<Map.Entry<Long, Long>> iterator=copyList.entrySet().iterator();iterator.hasNext();){
                    final Map.Entry<Long, Long> enty=iterator.next();
                    portIpv4=enty.getKey();
                    line++;
                    writeIpv4Port(baW, portIpv4, enty.getValue());
                    if(isAppend){
                        raf.write(baW);
                        continue;
                    }
                    for(int i=sizeMax, len;i--!=0;){
                        indexIpv=MathUtil.random.nextInt(sizeMax);
                        p=sizeFileHeadByte+((long)(indexIpv+indexIpv/30))*lenByteLine;
                        raf.seek(p);
                        if((len=raf.read(baR, 0, lenByteLine))!=lenByteLine){StringUtil.printStackTrace(new StringBuilder(String.valueOf(indexIpv)).append(" 读文件数据错误 长度").append(len).append(",不足").append(lenByteLine).toString());continue;}
                        if((baR[0]&0xff)==12){
                            raf.seek(p);
                            raf.write(baW);
                            break;
                        }
                    }
                }
            }catch(IOException e){
                e.printStackTrace();
                return -1;
            }
        }catch(Exception e){
            e.printStackTrace();
            return -1;
        }
        return 0;
    }
    /** 写入IPv4地址, 总占21字节   */
    private final static void writeIpv4Port(byte[] baW, long portIpv4, long lasttime){
        // Key layout: the port in bits 48-63 and the IPv4 address in bits 0-31. The octets are
        // complemented before they are stored.
        char port=(char)(portIpv4>>>48);
        int ipv4=(int)portIpv4;
        writeIpv4PortNeg(baW, lasttime, port,
            ~(ipv4>>>24), ~((ipv4>>>16)&0xff), ~((ipv4>>>8)&0xff), ~(ipv4&0xff));
    }
    /** 写入取反的IPv4地址和端口, 总占21字节 */
    private final static void writeIpv4PortNeg(byte[] baW, long lasttime, char port, int ... ipv4){
        // Line layout: bytes 0 and baLen-5 are 3. The already complemented octets sit at bytes 3,
        // 7, 1 and 6, in address order. The port is split into decimal pairs across bytes 4, 2 and
        // 5, bytes 8-15 hold lasttime, and the rest up to baLen-5 is random. Example: port 8990
        // gives byte 4 = 0, byte 2 = 89 and byte 5 = 90. Ports outside 2000 to 60000 turn the line
        // into an empty one.
        final int baLen=baW.length;
        if(baLen<21)
        {StringUtil.printStackTrace(new StringBuilder("内容不足. baW.length ").append(baLen).append(",至少需 ").append(21).toString());return;}
        if(port<2000||port>60000||ipv4.length<4){
            StringUtil.printStackTrace(ipv4.length<4?"ipv4的地址长度不足":new StringBuilder("端口错误. ").append(NetLink.toIpvStr(ipv4)).append(":").append((int)port).toString());
            baW[baLen-5]=12;
            baW[0]=12;
        }
        else{
            baW[5]=(byte)(port%100);
            baW[1]=(byte)ipv4[2];
            baW[0]=3;
            baW[7]=(byte)ipv4[1];
            baW[4]=(byte)(port/10000);
            baW[2]=(byte)((port/100)%100);
            baW[6]=(byte)ipv4[3];
            baW[3]=(byte)ipv4[0];
            FileUtil.put(baW, 8, lasttime);
            for(int n=baLen-5, p=16;p<n;)
                baW[p++]=(byte)MathUtil.random.nextInt();
            baW[baLen-5]=3;
        }
        // The digest is written in both branches, so even a rejected address leaves a line that
        // passes its line check.
        putKey4(baW, 0, baLen-4);
    }
    /** 读取、检验IPV地址 */
    private final static int[] readIpv4Port(int lenByteLine, byte[] baW, final int off){
        // Returns {port, octet0..octet3}. Each octet is complemented back, and the port is rebuilt
        // as 89*100 + 90 + 0*10000 = 8990 for the example stored by writeIpv4PortNeg.
        if(lenByteLine<21)
        {StringUtil.printStackTrace(new StringBuilder("内容不足.lenByteLine ").append(lenByteLine).append(",至少需 ").append(21).toString());return null;}
        if(off+lenByteLine>baW.length)
        {StringUtil.printStackTrace(new StringBuilder("内容不足off ").append(off).append(",baW.length ").append(baW.length).toString());return null;}
        if(baW[off]!=3)
        {StringUtil.printStackTrace(new StringBuilder("内容不是值 ").append(StringUtil.toHex(baW[off])).toString());return null;}
        if(!SocketUtil.eqKey4(baW, off, lenByteLine-4))
        {System.out.println("校验码不正确");return null;}
        int port;
        int[] ra=new int[5];
        ra[1]=((~baW[off+3])&0xff);
        port=(baW[off+2]&0xff)*100;
        ra[4]=((~baW[off+6])&0xff);
        ra[3]=((~baW[off+1])&0xff);
        port+=(baW[off+5]&0xff)%100;
        ra[2]=((~baW[off+7])&0xff);
        port+=(baW[off+4]&0xff)*10000;
        ra[0]=port;
        return ra;
    }
    /** 写入一行注册码, 至少9个整数 */
    private final static void writeFileRegCode(byte[] baW, int index, int[] regCodeA){
        // Layout: type 3, the line index (4 bytes), the int count (4 bytes), the ints, type 3
        // again at lenBa-5, then the digest. Needs 9 + 4n + 5 bytes, so 9 ints need a 50-byte
        // line.
        int lenBa=baW.length, lenInta=regCodeA.length;
        if(lenInta<9||lenBa<9+lenInta*4+5){
            StringUtil.printStackTrace(lenInta<9?new StringBuilder("注册码的内容长度不足").append(lenInta).toString():new StringBuilder("baW的容量不足 baW.len=").append(lenBa).append(",regcode.len=").append(lenInta).append(". 需byte[]至少长度").append(9+lenInta*4+5).toString());
            baW[lenBa-5]=12;
            baW[0]=12;
        }
        else{
            baW[0]=3;
            FileUtil.put(baW, 1, index);
            FileUtil.put(baW, 5, lenInta);
            FileUtil.put(baW, 9, regCodeA, 0, lenInta);
            baW[lenBa-5]=3;
        }
        putKey4(baW, 0, lenBa-4);
    }
    /** 读取、检验一行注册码 */
    public final static int[] readFileRegCode(int line, int lenByteLine, byte[] baR, int off){
        // Mirrors writeFileRegCode. The line must have type 3, a valid digest, the expected index,
        // at least 9 ints that fit, and a valid end digest in its last int. Any failure prints and
        // returns null.
        if(off+lenByteLine>baR.length)
        {StringUtil.printStackTrace(new StringBuilder("内容不足off ").append(off).append(", baW.length ").append(baR.length).append(",size ").append(lenByteLine).toString());return null;}
        if(baR[off]!=3)
        {StringUtil.printStackTrace(new StringBuilder("文件内容不是值 ").append(StringUtil.toHex(baR[off])).toString());return null;}
        if(!SocketUtil.eqKey4(baR, off, lenByteLine-4))
        {StringUtil.printStackTrace("文件内容的校验码不正确");return null;}
        int index=FileUtil.readInt(baR, (off+=1)), readIntLen;
        int[] resultA;
        if(index!=line){System.out.println(new StringBuilder("内容错误 line").append(line).append(", index ").append(index).toString());return null;}
        if((readIntLen=FileUtil.readInt(baR, (off+=4)))<9)
        {StringUtil.printStackTrace(new StringBuilder("存储注册码结果的数组长度不足").append(readIntLen).toString());return null;}
        if(9+readIntLen*4+5>lenByteLine)
        {StringUtil.printStackTrace(new StringBuilder("内容不足off ").append(off).append(", baW.length ").append(baR.length).append(",size ").append(lenByteLine).append(". readIntLen ").append(readIntLen).toString());return null;}
        resultA=new int[readIntLen];
        if(!FileUtil.read(baR, (off+=4), resultA, 0, resultA.length))
        {return null;}
        if(!isCheckCodeEnd(resultA))
            {StringUtil.printStackTrace(new StringBuilder("内容的最末校验码不正确. len=").append(resultA.length).toString());return null;}
        return resultA;
    }
    private final static void getBatchInfo(byte[] baR, int off){
        if((baR[off]&0xff)!=7)
            System.out.println(new StringBuilder("不是多行的检验数据,").append(StringUtil.toHex(baR[off])).toString());
        long lastTime=FileUtil.readLong(baR, (off+=1));
        int indexBatch=FileUtil.readInt(baR, (off+=8));
        int checkCodeSrc=FileUtil.readInt(baR, (off+=4));
    }
    /** 读文件的ipv地址的信息, 返回1表示新增, 0表示重复, 2表示错误 */
    public final static int readFileSeverIpv4(int lenByteLine, byte[] ba, final int off,
        HashMap<Long, Long> synSeverList){
        // Rebuilds the port<<48 | IPv4 key used by writeIpv4Port. Returns 1 when the key was new,
        // 0 when an earlier time was replaced, and 2 when the line is invalid.
        final int[] ia=readIpv4Port(lenByteLine, ba, off);
        if(ia==null)
            return 2;
        long portipv=((((long)ia[0])<<48)|((ia[1]<<24|ia[2]<<16|ia[3]<<8|ia[4])&0xffffffffL));
        long lasttime=FileUtil.readLong(ba, off+8);
        return synSeverList.put(portipv, lasttime)==null?1:0;
    }
    /** 读文件的ipv地址的信息, 返回1表示新增, 0表示重复, 2表示错误 */
    public final static int readFileUsrSever(int lenByteLine, byte[] ba, final int off,
        HashMap<Integer, Long> synSeverList){
        // Uses a different layout: bytes 1-4 hold the complemented IPv4 address and bytes 5-12 the
        // time.
        if(lenByteLine<5)
        {StringUtil.printStackTrace(new StringBuilder("内容不足lenByteLine ").append(lenByteLine).toString());return 2;}
        if(off+lenByteLine>ba.length)
        {StringUtil.printStackTrace(new StringBuilder("内容不足off ").append(off).append(",baW.length ").append(ba.length).toString());return 2;}
        if(ba[off]!=3)
        {StringUtil.printStackTrace(new StringBuilder("内容不是值 ").append(StringUtil.toHex(ba[off])).toString());return 2;}
        if(!SocketUtil.eqKey4(ba, off, lenByteLine-4))
        {System.out.println("校验码不正确");return 2;}
        int ipv4=~FileUtil.readInt(ba, off+1);
        long lastTime=FileUtil.readLong(ba, off+1+4);
        return synSeverList.put(ipv4, lastTime)==null?1:0;
    }
    /**
     * Stores the line's ints under its line number, with the end digest rewritten in place, and
     * keeps regCodeTimeList in step: a replaced array's time key is removed before the new one is
     * added. Returns -1 when invalid, 0 when replaced and 1 when new.
     */
    public final static int readFileRegCode(int line, int lenByteLine, byte[] ba, final int off,
        HashMap<Integer, int[]> regList, ListFast.LongList regCodeTimeList){
        int[] ia=readFileRegCode(line, lenByteLine, ba, off),
        ia0;
        if(ia==null)
            return -1;
        if((ia0=regList.put(line, addCheckCodeEnd(ia)))!=null)
            removeTimeList(ia0, regCodeTimeList);
        putTimeList(line, ia, regCodeTimeList);
        return ia0!=null?0:1;
    }
    /** 中转服的注册码同步信息 */
    public final static void putTimeList(final int index, int[] ia,
       ListFast.LongList regCodeTimeList){
        // The sort key is the last renewal time or, for a code never renewed, the derived creation
        // time. removeTimeList computes the same key, so an array must not change between being
        // added and removed.
        long t=getRegCode_LastTime(ia);
        if(t==0)
            t=getRegCode_createTime(ia);
        regCodeTimeList.addAscendKeyvalueIndex(t, index);
    }
    /** 中转服的注册码同步信息 */
    public final static boolean removeTimeList(final int[] ia,
       ListFast.LongList regCodeTimeList){
        long t=getRegCode_LastTime(ia);
        if(t==0)
            t=getRegCode_createTime(ia);
        return regCodeTimeList.removeAscendKeyvalueIndex(t);
    }
    public final static long getRegCode_LastTime(int[] ia){
        return (((long)ia[5])<<32)|(ia[6]&0xffffffffL);
    }
    public final static long getRegCode_TimeLen(int[] ia){
        return ia==null?0:getRegCode_TimeLen(ia, 0);
    }
    public final static long getRegCode_TimeLen(int[] ia, int off){
        // The duration in seconds is stored in bits 11-31 as value<<4. It is shifted back and
        // turned into ms.
        return ((((ia[1+off]&0xfffff800)>>>4)&0xffffffffL)*1000L);
    }
    public final static long getRegCode_TimeEnd(int[] ia){
        return ia==null?0:getRegCode_TimeEnd(ia, 0);
    }
    public final static long getRegCode_TimeEnd(int[] ia, int off){
        // The first term equals ia[off], since shifting an int by 32 leaves it unchanged. The low
        // word loses its bottom 10 bits, giving 1024 ms resolution.
        return (((ia[0+off]<<0|ia[0+off]>>>32)&0xffffffffL)<<32)|(ia[2+off]&0xfffffc00&0xffffffffL);
    }
    public final static long getRegCode_createTime(int[] ia){
        // End time minus 1.5 times the duration. Example: a 370-day code ending at E yields E
        // minus 555 days.
        return getRegCode_TimeEnd(ia)-getRegCode_TimeLen(ia)*3/2;
    }
    public final static long getRegCode_updateTime(int[] ia){
        return (((long)ia[5])<<32)|(ia[6]&0xffffffffL);
    }
    public final static long getRegCode_updateTime(int[] ia, int off){
        return (((long)ia[5+off])<<32)|(ia[6+off]&0xffffffffL);
    }
    /** ip地址的信息*/
    public final static int getRegCode_ipv4(int[] ia){
        // Slot 7 holds an IPv4 address, outside the seven ints the check bits cover.
        return ia[7];
    }
    /** ip地址的信息*/
    public final static void setRegCode_ipv4(int ipv4, int[] ia){
        ia[7]=ipv4;
    }
    /** 读按行存储的同步文件, 返回数据行数，重复的行数，失败的行数 */
    public final static int[] readByleLineFileToList(int sizeCreateEmptyFile, int fileType, File file,
        int lenByteLine, ReadByteLineToMapInterface rblm){
        // Reads the lines after the header in 30-line chunks, so each batch line is the last line
        // of its chunk. Data lines (type 3) go to rblm.put with their line number: a negative
        // result stops reading, 2 counts as failed, 0 as repeated, and anything else as added.
        // Returns {data lines, repeated, failed}. A missing file is created empty and null is
        // returned.
        if(lenByteLine<23)
        {StringUtil.printStackTrace(new StringBuilder("每行的byte数至少>=23. lenByteLine=").append(lenByteLine).toString());return null;}
        try{
            if(!file.exists()){
                createEmptyDataFile(lenByteLine, file, sizeCreateEmptyFile, fileType);
                return null;
            }
            int line=0;
            try(RandomAccessFile raf=new RandomAccessFile(file, "r");){
                int pBa=0, type, len, baRLen=lenByteLine*30;
                int co=0, cAdd=0, cErr=0, state;
                byte[] baCheck, baR=new byte[baRLen];
                if(!checkFileHead(fileType, raf)){
                    line=-1;
                }
                else l1: while((len=raf.read(baR))>0){
                    for(pBa=0;pBa<len;pBa+=lenByteLine){
                        if((type=(baR[pBa]&0xff))==3){
                            co++;
                            state=rblm.put(line, baR, pBa);
                            if(state<0)
                                break l1;
                            else if(state==2)
                                cErr++;
                            else if(state!=0){
                                cAdd++;
                            }
                        }
                        else if(type==5){
                            if(line!=0){
                                System.out.println(new StringBuilder(String.valueOf(line))
                                        .append("时间需放在文件的第一行."));
                            }
                        }
                        else if(type==7){
                            // A batch line must close a full chunk. Otherwise the rest of the
                            // chunk is skipped and line is advanced past it.
                            if(pBa!=baR.length-lenByteLine){
                                System.out.println(new StringBuilder(String.valueOf(line)).append(" 验证码应该在最后一行 "));
                                line+=(len-(pBa+1))/lenByteLine;
                                break;
                            }
                            else if(len-pBa!=lenByteLine){
                                System.out.println(new StringBuilder(String.valueOf(line)).append(" 验证码行的内容不足 "));
                                line+=(len-(pBa+1))/lenByteLine;
                                break;
                            }
                            else if(!SocketUtil.eqKey4(baR, pBa, lenByteLine-4))
                                System.out.println(new StringBuilder(String.valueOf(line)).append(" 行校验码不正确"));
                            else if(!eqKey4(baR, 0, pBa, baR, pBa+13)){
                                baCheck=new byte[4];
                                getKey4(baR, 0, pBa, baCheck, 0);
                                System.err.println(new StringBuilder(String.valueOf(line))
                                    .append(" 警告:多行的验证码不正确 ")
                                    .append(StringUtil.toHex(baR, len-4, 4)).append(",")
                                    .append(StringUtil.toHex(baCheck, 0, 4)));
                            }
                        }
                        else if(type!=12)
                            System.out.println(new StringBuilder(String.valueOf(line)).append(" 不明的数据类型").append(type));
                        line++;
                    }
                }
                return new int[]{co, co-(cAdd+cErr), cErr};
            }catch(IOException e){
                e.printStackTrace();
                if(line<0){//不是同步文件,需要重写文件
                    createEmptyDataFile(lenByteLine, file.toString(), sizeCreateEmptyFile, fileType);
                    return null;
                }
                return null;
            }
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Reads 60 bytes from the current position, so it must run with the file pointer at 0. It
     * leaves the pointer at the first line.
     */
    private final static boolean checkFileHead(int fileType, RandomAccessFile raf)
        throws IOException{
        int len;
        byte[] baRHead=new byte[sizeFileHeadByte];
        boolean isPrint=false;
        long t;
        if((len=raf.read(baRHead, 0, sizeFileHeadByte))!=sizeFileHeadByte)
        {StringUtil.printStackTrace(new StringBuilder("文件说明错误,长度= ").append(len).toString());return false;}
        else if((baRHead[0]&0xff)!=5)
        {StringUtil.printStackTrace("第一行需是时间");return false;}
        else if((baRHead[1]&0xff)!=fileType){StringUtil.printStackTrace(new StringBuilder("文件类型不正确 ")
                .append(StringUtil.toHex(baRHead[1]))
                .append(" != ").append(StringUtil.toHex(fileType)).toString());
            return false;}
        if(isPrint){
            System.out.println(fileType==fileType_sever?"是服务器地址文件":"是注册码文件");
        }
        if(!eqKey4(baRHead, 0, len-4))
        {StringUtil.printStackTrace("0 行校验码不正确");return false;}
        t=FileUtil.readLong(baRHead, 2);
        if(isPrint){
            System.out.println(new StringBuilder("文件更新时间 ")
            .append(StringUtil.dsS3.toString(t)));
        }
        return true;
    }
    /** 生成测试注册码并写入运行路径下的syn.data */
    public final static void writeRig(){
        // Test helper. Builds an empty 30000-line registration file of 46-byte lines and five
        // codes lasting 31968000 s (370 days), with end times 42336000000 ms (490 days) ahead.
        try{
            SocketUtil su=new SocketUtil();
            int lenByteLine=46;
            int fileType=fileType_reg;
            String filePath=ThreadUtil.getAppPath(su);
            System.out.println(new StringBuilder("运行路径 ").append(filePath).toString());
            final File file=new File(new StringBuilder(String.valueOf(filePath)).append("/syn.data").toString());
            createEmptyDataFile(lenByteLine, file.toString(), 30000, fileType);
            int n=5;
            final ListFast.ListInt publicRigCodeList=newRegCodeArray(null, n, 31968000, 42336000000L);
            System.out.println(new StringBuilder("生成注册码,数量=").append(n).append(",内容长度").append(publicRigCodeList.size()).toString());
            int countRig=n, pRc=0;
            try(RandomAccessFile raf=new RandomAccessFile(file, "rw");){
                long lenFile=raf.length();
                int line=0, co=0, pBa, len;
                byte[] baR=new byte[1380];
                byte[] baCheck=new byte[4];
                System.out.println(new StringBuilder("lenFile ").append(lenFile>>>10).toString());
                if((len=raf.read(baR, 0, lenByteLine))!=lenByteLine){
                    System.out.println(new StringBuilder("数据错误 ").append(len).toString());
                    return;
                }
                if(!checkFileHead(fileType, raf))
                    return;
                line++;
                while(lenFile>0&&(len=raf.read(baR))>0){
                    for(pBa=0;pBa<len;pBa+=lenByteLine){
                        int type=baR[pBa]&0xff;
                        if(type==3)
                            co++;
                        else if(type==5){
                            if(line!=0){
                                System.out.println(new StringBuilder("第一行需是时间").append(line).toString());
                            }
                            else{
                                long t=FileUtil.readLong(baR, pBa+1);
                                System.out.println(new StringBuilder("文件更新时间 ")
                                    .append(StringUtil.dsS3.toString(t)).toString());
                            }
                        }
                        else if(type==7){
                            if(pBa!=baR.length-lenByteLine)
                            {System.out.println(new StringBuilder(String.valueOf(line)).append("验证码应该在最后一行 ").toString());break;}
                            if(len-pBa!=lenByteLine)
                            {System.out.println(new StringBuilder(String.valueOf(line)).append("验证码行的内容不足 ").toString());break;}
                            if(!eqKey4(baR, 0, len-4))
                            {System.out.println(new StringBuilder(String.valueOf(line)).append("行校验码不正确").toString());return;}
                            getKey4(baR, 0, len-lenByteLine, baCheck, 0);
                            int j=4;
                            while(j--!=0&&baR[pBa+13+j]==baCheck[j]);
                            if(j>=0){
                                System.out.println(new StringBuilder(String.valueOf(len)).append(",").append(line).append("验证码不正确 ")
                                        .append(StringUtil.toHex(baR, len-4, 4)).append(",")
                                        .append(StringUtil.toHex(baCheck, 0, 4)).toString());
                                break;
                            }
                        }
                        else if(countRig>0){
                            countRig--;
                            ListFast.ListByte bl=ListFast.toByteArrayComp(publicRigCodeList.getArray(), pRc, 7);
                            pRc+=7;
                            long p=raf.getFilePointer();
                            raf.seek(raf.getFilePointer()-len);
                            raf.write(3);
                            raf.write(bl.getArray(), 0, bl.size());
                            raf.seek(p);
                        }
                        line++;
                    }
                }
            }catch(IOException e){
                e.printStackTrace();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public static void main(String[] s){
        ProxySever sc=new ProxySever(8991);
        sc.addSynSever("127.0.0.1", portRemoteServerDefault);
        sc.start();
    }
    /**
     * put receives a line number, a 30-line chunk and the line's offset in that chunk.
     * readByleLineFileToList treats a negative result as stop, 2 as failed, 0 as repeated and
     * anything else as added.
     */
    public interface ReadByteLineToMapInterface{
        public int put(int index, byte[] ba, int off);
    }
}
