package com.iflytek.croods.geo;

/**
 * <p>
 * 定义整个应用程序所使用到的所有资源id
 * 按这样的方式定义:
 * <pre>
 * public static final class drawable {
 *  	public static final int ic_launcher = 0x7f020000;
 *  }
 * </pre>
 */
public final class R {


	private R() {
	}


	public static final class string {
		public static final int app_name = 0x7f0c0028;

		private string() {
		}
	}
}
