/*
 * Entry point of the application: constructing it stores itself and the canvas in static fields
 * and puts the canvas on screen, and the pause, start and destroy callbacks forward to the
 * canvas's pause, resume and shutdown.
 */
package com.ixtatec.media;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口类
 */
public class DDW2 extends MIDlet {
	// 提供公共访问权限
	public static DDW2 instance;

	// 游戏画布
	private static GameCanvas game;

	// 构造函数
	public DDW2() {
		// The platform calls this constructor, so it creates the canvas here.
		this(new GameCanvas());
	}

	/**
	 * 构造函数
	 * 
	 * @param canvas
	 *            游戏画布
	 */
	public DDW2(GameCanvas canvas) {
		// 保存游戏入口类实例，并提供静态访问
		DDW2.instance = this;

		// 保存游戏画布，并提供静态访问
		DDW2.game = canvas;
		// 画布显示到屏幕
		Display.getDisplay(this).setCurrent(DDW2.game);
	}

	// MIDLet回调函数：游戏暂停
	protected void pauseApp() {
		DDW2.game.pause();
	}

	// MIDLet回调函数：游戏开始
	protected void startApp() {
		DDW2.game.resume();
	}

	// MIDLet回调函数：游戏结束
	protected void destroyApp(boolean unconditional) {
		DDW2.game.shutdown();
	}
}
