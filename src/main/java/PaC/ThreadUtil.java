/*
 * Static helpers for threads and the desktop: finding the program's folder, sleeping and waiting
 * that print interrupts instead of throwing, copying to the clipboard, a counting latch, a Swing
 * timer that merges repeated requests, and a runtime exception type.
 */
package PaC;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.net.URISyntaxException;

import javax.swing.Timer;

public class ThreadUtil{
	/** 程序所在的文件夹: 放jar或classes的文件夹, 末尾不带'/' */
	public static final String getAppPath(Object o) {
		try{
			final File f=new File(o.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
			// A jar file gives its parent folder, while a classes directory is returned as is.
			return (f.isFile()?f.getParentFile():f).getPath();
		}catch(URISyntaxException e){
			e.printStackTrace();
			return System.getProperty("user.dir");
		}
	}
	public static final void sleep(long ms) {sleepTry(ms);}
	public static final void sleepTry(long ms) {
		try{
			Thread.sleep(ms);
		}catch(InterruptedException e){
			// The interrupt is printed and the method returns early, without rethrowing.
			e.printStackTrace();
		}
	}
	/** 等待o.notify, 最多100ms: 通知可能已经发出过了 */
	public static final void waitNotify(Object o) {
		synchronized(o){
			try{
				// The wait is timed, so a notify sent before this call cannot block it forever; it
				// returns after at most 100 ms either way.
				o.wait(100);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
	}
	public static final void copytoClipboard(String s) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(s),null);
	}
	public static final void excIllArg(String s) {throw new IllegalArgumentException(s);}
	/** 计数: increment加1, countDown减1, await等到0 */
	public static class CountLatch{
		private int count;
		public synchronized void increment() {count++;}
		public synchronized void countDown() {
			// Using <= also wakes waiters when the count goes negative. For example, countDown
			// with no increment leaves -1, and await then returns at once.
			if(--count<=0)
				notifyAll();
		}
		public synchronized void await() throws InterruptedException{
			// The loop rechecks the count after every wakeup, including spurious ones.
			while(count>0)
				wait();
		}
	}
	/** 两次运行至少间隔ms: task()后ms毫秒在事件线程运行一次, 其间多次task()只运行一次 */
	public static class MinIntervalTimer{
		private final Timer timer;
		public MinIntervalTimer(int ms,Runnable run) {
			timer=new Timer(ms,e->run.run());
			timer.setRepeats(false);
		}
		public void task() {
			// A call while the timer is pending is ignored. With ms=200 and calls at 0, 50 and
			// 150, run executes once, at about 200.
			if(!timer.isRunning())
				timer.start();
		}
		public void close() {timer.stop();}
	}
	public static class ExceptionMall extends RuntimeException{
		private static final long serialVersionUID=-2957161329154420386L;
		public ExceptionMall(String s) {super(s);}
		public static final void fail(String s) {throw new ExceptionMall(s);}
	}
}
