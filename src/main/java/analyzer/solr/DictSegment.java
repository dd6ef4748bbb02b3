package analyzer.solr;

import Commodity.Config;

import PaC.InterfacePub;
import PaC.ListFast;
import PaC.StringUtil;
import PaC.WindowUtil;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * 
 * 词典树分段, 表示词典树的一个分枝. (内存优化)
 * 
 */
public class DictSegment implements InterfacePub.GetIntInterface {
   // 低16位为字符, 16-27位为使用次数, 第30位为起始标记, 第31位为词尾标记
   private int nodeChar;
   private final ListFast.ArrayListFast<DictSegment> li = new ListFast.ArrayListFast<>(2);

   public DictSegment(char nodeChar) {
      // 虽然char的最小值是'\u0000'（也就是0），允许char和int做运算，计算使用的是int的0
      if (nodeChar < 0) {
         throw new IllegalArgumentException("参数为空异常，字符不能为空.");
      }
      this.nodeChar = nodeChar;
   }

   private DictSegment getDictSegment(final char keyChar) {
      final int i = li.searchIndex(keyChar);
      return i < 0 ? null
            : li.getF(i);
   }

   @Override
   public int getInt() {
      return nodeChar & 0xFFFF;
   }

   /**
    * 匹配词段 Hit 匹配结果
    */
   public Hit match(final char[] charArray) {
      return match(charArray, 0, charArray.length, null);
   }

   /**
    * 匹配词段 Hit 匹配结果
    */
   public Hit match(final char[] charArray, final int begin, final int length) {
      return match(charArray, begin, length, null);
   }

   /**
    * 匹配词段 Hit 匹配结果
    */
   public Hit match(final char[] charArray, final int begin, final int length, Hit searchHit) {
      if (length <= 0) {
         StringUtil.excIndexO("(length<=0 " + length);
      }
      if (searchHit == null) {// 创建Hit对象
         searchHit = new Hit();
         searchHit.setBegin(begin);
      }
      else {// 重置不必创建
         searchHit.setUnmatch();
      }
      searchHit.setEnd(begin);
      DictSegment ds = this;
      for (int i = begin, len = length - 1;; ++i, len--) {
         ds = ds.getDictSegment(charArray[i]);
         if (ds == null) {
            break;
         }
         if (len == 0) {
            if (ds.isEnd()) {// 匹配词段
               searchHit.setMatch();
            }
            if (!ds.li.isEmpty()) {// 前缀匹配词段
               searchHit.setPrefix();
               searchHit.setMatchedDictSegment(ds);
            }
            break;
         }
         searchHit.setEnd(i + 1);
      }
      return searchHit;
   }

   /**
    * 添加词段
    */
   public void addSegment(final String s) {
      final char[] ca = s.toCharArray();
      addSegment(ca, 0, ca.length);
   }

   /**
    * 添加词段
    */
   public void addSegment(final char[] charArray) {
      addSegment(charArray, 0, charArray.length);
   }

   /**
    * 添加词段
    */
   private synchronized void addSegment(final char[] charArray, int begin, int length) {
      DictSegment ds = this;
      while (length-- != 0) {
         ds = ds.lookforSegment(charArray[begin++]);
      }
      ds.setEnd();
   }

   private DictSegment lookforSegment(final char keyChar) {
      final int i = li.searchIndex(keyChar);
      DictSegment ds;
      if (i < 0) {
         ds = new DictSegment(keyChar);
         li.addAscending(ds);
      }
      else {
         ds = li.getF(i);
      }
      return ds;
   }

   private char getchar() {
      return (char) (nodeChar & 0xFFFF);
   }

   private void setStart() {
      nodeChar |= 0x40000000;
   }

   private void setEnd() {
      nodeChar |= 0x80000000;
   }

   private boolean isStart() {
      return (nodeChar & 0x40000000) != 0;
   }

   private boolean isEnd() {
      return (nodeChar & 0x80000000) != 0;
   }

   public int getUseCount() {
      return (nodeChar & 0xFFF0000) >>> 16;
   }

   public void setUseCount(final int c) {
      nodeChar = nodeChar & ~0xFFF0000 | (c & 0xFFF) << 16;
   }

   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder(li.size() * 6 + 6);
      sb.append((char) (nodeChar & 0xFFFF)).append("[").append(nodeChar < 0 ? -li.size() : li.size()).append("] ");
      getString(sb);
      return sb.toString();
   }

   public void getString(StringBuilder sb) {
      for (DictSegment ds : li) {
         sb.append(ds.getchar());
         if (ds.nodeChar < 0) {
            sb.append(',');
         }
         ds.getString(sb);
      }
   }

   public static final ConnectSegment loadConnectDict(ConnectSegment ds, final String file) {
      if (ds == null) {
         ds = new ConnectSegment('\0');
      }
      InputStream is = Dictionary.class.getResourceAsStream(file);
      if (is == null) {
         Config.log.err("file not found!!! " + file);
      }
      else {
         try {
            final BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"), 512);
            String theWord = null;
            boolean isFirst = false;
            do {
               theWord = br.readLine();
               if (theWord != null && !(theWord = theWord.trim()).isEmpty()) {
                  ds.addSegment(theWord);
                  if (isFirst == false) {// 首个词再添加一次
                     isFirst = true;
                     ds.addSegment(theWord);
                  }
               }
            } while (theWord != null);
         }
         catch (IOException ioe) {
            System.err.println(" loading exception. " + file);
            ioe.printStackTrace();
         }
         finally {
            try {
               if (is != null) {
                  is.close();
                  is = null;
               }
            }
            catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
      return ds;
   }

   public static final class ConnectSegmentList {
      StringUtil.AscendingFirstStringList<StringUtil.AscendingStringListAbstract.GetString> ss = new StringUtil.AscendingFirstStringList<StringUtil.AscendingStringListAbstract.GetString>(3);
      final char nodeChar;

      public ConnectSegmentList(char nodeChar) {
         if (nodeChar <= 0) {
            throw new IllegalArgumentException("参数为空异常，字符不能为空.");
         }
         this.nodeChar = nodeChar;
      }

      public void add(String s) {
         if (s.length() <= 1) {
            StringUtil.excIndexO("s.length()<=1 " + s);
         }
         ss.add(s);

      }

      @Override
      public String toString() {
         return ss.toString();
      }
   }

   public static final class ConnectSegment implements InterfacePub.GetIntInterface {
      private int nodeChar;
      private final ListFast.ArrayListFast<ConnectSegment> liUp = new ListFast.ArrayListFast<>(1);// 上级
      private final ListFast.ArrayListFast<ConnectSegment> li = new ListFast.ArrayListFast<>(1);// 下级
      boolean isAdd;
      ConnectSegment dsb;

      public ConnectSegment(char nodeChar) {
         this.nodeChar = nodeChar;
      }

      @Override
      public int getInt() {
         return nodeChar & 0xFFFF;
      }

      private char getchar() {
         return (char) (nodeChar & 0xFFFF);
      }

      private void setStart() {
         nodeChar |= 0x40000000;
      }

      private void setEnd() {
         nodeChar |= 0x80000000;
      }

      private boolean isStart() {
         return (nodeChar & 0x40000000) != 0;
      }

      private boolean isEnd() {
         return (nodeChar & 0x80000000) != 0;
      }

      public int getUseCount() {
         return (nodeChar & 0xFFF0000) >>> 16;
      }

      public void setUseCount(final int c) {
         nodeChar = nodeChar & ~0xFFF0000 | (c & 0xFFF) << 16;
      }

      public void addSegment(String... segments) {
         for (final String s : segments) {
            addSegment(s);
         }
      }

      /**
       * 添加词段 start end
       */
      public void addSegment(String s) {
         // 词的前和后空格去掉
         s = s.trim();
         ConnectSegment ds = this;
         ConnectSegment prevDs = null;
         int begin = 0;
         ds.setStart();
         char key;
         int len = s.length();
         for (int i = len; i-- != 0; begin++) {
            ds = ds.lookforSegment(key = s.charAt(begin));
            if (len > 1) {
               ConnectSegmentList csg = charMap.get(key);
               if (csg == null) {
                  charMap.put(key, csg = new ConnectSegmentList(key));
               }
               csg.add(s);
            }

            if (begin != 0) {
               ds.liUp.addAscending(prevDs);
            }
            prevDs = ds;
         }
         ds.setEnd();
      }

      private ConnectSegment lookforSegment(final char key) {
         final int i = li.searchIndex(key, o -> o.nodeChar & 0xFFFF);
         ConnectSegment ds;
         if (i < 0) {
            ds = new ConnectSegment(key);
            li.addAscending(ds);
         }
         else {
            ds = li.getF(i);
            isAdd = true;
            this.dsb = ds;
         }
         return ds;
      }
   }

   public static final class Hit {
      private static final int UNMATCH = 0x00;
      private static final int MATCH = 0x01;
      private static final int PREFIX = 0x10;

      private int hitState = UNMATCH;

      private DictSegment matchedDictSegment;

      private int begin;

      private int end;

      public boolean isMatch() {
         return (hitState & MATCH) != 0;
      }

      public void setMatch() {
         this.hitState |= MATCH;
      }

      public boolean isPrefix() {
         return (this.hitState & PREFIX) != 0;
      }

      public void setPrefix() {
         this.hitState |= PREFIX;
      }

      public boolean isUnmatch() {
         return this.hitState == UNMATCH;
      }

      public void setUnmatch() {
         this.hitState = UNMATCH;
      }

      public DictSegment getMatchedDictSegment() {
         return matchedDictSegment;
      }

      public void setMatchedDictSegment(DictSegment matchedDictSegment) {
         this.matchedDictSegment = matchedDictSegment;
      }

      public int getBegin() {
         return begin;
      }

      public void setBegin(int begin) {
         this.begin = begin;
      }

      public int getEnd() {
         return end;
      }

      public void setEnd(int end) {
         this.end = end;
      }
   }

   private static final Map<Character, ConnectSegmentList> charMap = new HashMap<>(8191, 0.95f);

   static String get(String s) {
      if (s == null || s.isEmpty()) {
         return null;
      }
      char c = s.charAt(0);
      ConnectSegmentList cons = charMap.get(c);
      if (cons == null) {
         return null;
      }
      StringUtil.AscendingFirstStringList<StringUtil.AscendingStringListAbstract.GetString> gli = cons.ss;
      ListFast.ArrayListFast<String> sli = new ListFast.ArrayListFast<>(gli.size());
      gli.toString(sli);
      for (int i = 1, len = s.length(); i < len; i++) {
         c = s.charAt(i);
         for (int j = sli.size(); j-- != 0;) {
            if (sli.getF(j) != null && sli.getF(j).indexOf(c) < 0) {
               sli.setF(j, null);
            }
         }
      }
      final StringBuilder sb = new StringBuilder();
      sli.forEach(o -> {
         if (o != null)
            sb.append(o).append(',');
      });
      return sb.toString();
   }

   static void jframe() {
      try {
         UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      int width = WindowUtil.wScreen * 2 / 3;
      int height = WindowUtil.hScreen / 2;
      WindowUtil.JFrameClosing jframe = new WindowUtil.JFrameClosing(() -> {
         return true;
      });
      JTabbedPane tabbedPane = new JTabbedPane();
      tabbedPane.setTabLayoutPolicy(javax.swing.JTabbedPane.SCROLL_TAB_LAYOUT);
      tabbedPane.addTab("所有消息", null, Config.log, "查看所有消息");
      JLabel labelb1 = new JLabel();
      JLabel labelb2 = new JLabel();
      tabbedPane.addTab("  错误  ", null, Config.log.getErrTextArea(), "点击查看选项卡C");
      tabbedPane.addTab("  警告  ", null, Config.log.getWarnTextArea(), "点击查看选项卡B");
      jframe.add(tabbedPane, BorderLayout.CENTER);
      jframe.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
      jframe.setBounds(200, 200, 500, 400);
      jframe.setVisible(true);

   }

   public static void main(final String[] args) throws Exception {
      jframe();
      String testString = "18岁那年，有个自称算命先生看了我的手相后说先 生，此生你将注定与男人纠缠不清。我说怎么可能，我不漂亮，也无贪欲。我不想要太多，一生只想爱一次，只要一个爱我的丈夫，然后我是他的好妻子。为他做饭、洗衣带孩子。我要和他相伴到老。 算命先生还说我曾有快乐的童年，但这说明不了什么，未来每一天都在变，没有长久的苦难，当然也没有长久的幸福。听到这话的时候，我感觉自己从里到外开始发冷。那么多年，我一直企图摆脱这个咒语一样的预言，却总是徒劳无功。我碰到过很多男人，不是他爱我我不爱他就是我爱他而他不爱我，还有就是我们彼此相爱却因为有缘无份而不得不分开。他们都说我是好姑娘，结果是我至今仍孑然一身。";
      IKSegmentation ikSeg = new IKSegmentation(testString, false);
      ikSeg.reset(testString);
      Lexeme l = null;
      while ((l = ikSeg.next()) != null) {
         Config.log.out(l.getLexemeText() + " ");
      }
      Config.log.out();

      loadConnectDict(null, Configuration.EXT_DICT_yifu);
      Config.log.out(get("束"));
   }
}
