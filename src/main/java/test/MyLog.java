/*
 * Appends one line per record to tsatest.log in the working directory, opening the file for each
 * record and closing it afterwards, with writes from every instance serialised by one class-wide
 * lock.
 */
package test;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * 系统运行日志: 每条记录追加一行(日期时间 级别 信息)到工作目录下的 tsatest.log
 */
public class MyLog {

	public void info(String msg) {
		write("INFO", msg);
	}

	public void error(String msg) {
		write("ERROR", msg);
	}

	// 多个测试线程同时写日志, 逐行加锁
	private static synchronized void write(String level, String msg) {
		try (FileWriter writer = new FileWriter("tsatest.log",
				StandardCharsets.UTF_8, true)) {
			writer.write(String.format("%tF %<tT %s %s%n", new Date(), level, msg));
		} catch (IOException ex) {
			// A failed write goes only to stderr, so callers never see it.
			System.err.println("tsatest.log: " + ex.toString());
		}
	}
}
