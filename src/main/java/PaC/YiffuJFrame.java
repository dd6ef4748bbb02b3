/*
 * A download window: the top button calls the subclass's pause() while isRun() is true and run()
 * otherwise, and the log's warning area below shows the progress.
 */
package PaC;

import Commodity.Config;

import java.awt.BorderLayout;

import javax.swing.JFrame;

/**
 * 下载的窗口. jbPause 显示下载的状态(由子类设置文字), 点击时运行中则暂停, 否则启动; 其下是日志的警告栏, 显示下载的进度.
 */
@SuppressWarnings("serial")
public abstract class YiffuJFrame extends JFrame {
	protected final JPanelPub.JButtonC jbPause = new JPanelPub.JButtonC("开始", e -> {
		if (isRun())
			pause();
		else
			run();
	});

	public YiffuJFrame() {
		super("下载");
		add(jbPause, BorderLayout.NORTH);
		add(Config.log.getWarnTextArea(), BorderLayout.CENTER);
		setSize(520, 400);
		// Whether the frame shows at all is decided by Config.isVisibleJFrame.
		setVisible(Config.isVisibleJFrame);
	}

	public abstract boolean isRun();

	public abstract void pause();

	public abstract void run();
}
